/*
 * Removes a global layout listener with removeOnGlobalLayoutListener from Jelly Bean (API 16) on,
 * and with the older removeGlobalOnLayoutListener on earlier versions.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.os.Build;
import android.view.ViewTreeObserver;

public class ViewGlobalLayoutCleanupHelper {

    public static void removeGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                vto.removeOnGlobalLayoutListener(listener);
        } else {
            vto.removeGlobalOnLayoutListener(listener);
        }
    }

}
