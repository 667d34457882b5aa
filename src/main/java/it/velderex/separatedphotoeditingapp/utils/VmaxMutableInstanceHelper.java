package it.velderex.separatedphotoeditingapp.utils;

import android.app.Activity;
import android.content.MutableContextWrapper;

import com.vmax.android.ads.api.AdContainer;
import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

public class VmaxMutableInstanceHelper {

    public static final String REWARD_VIDEO_ADSPOT = "YOUR_ADSPOT_ID";

    /**
     * Returns the VmaxAdView held by the shared AdContainer for the given adspot.
     *
     * @param adspotID    a unique identifier that is associated with each adspot.
     * @return            the ad view for that adspot.
     */
    public static VmaxAdView getUniqueMutableInstance(String adspotID){
        AdContainer adContainer  = AdContainer.getInstance();
        return adContainer.getAdView(adspotID);
    }

    /**
     * Lets a destroyed activity go of the shared ad view: unless a newer activity has taken it over,
     * the view gets the application context and an empty listener, so it neither holds nor calls
     * into the destroyed one.
     */
    public static void release(VmaxAdView vmaxAdView, Activity activity){
        MutableContextWrapper context = (MutableContextWrapper) vmaxAdView.getContext();
        if (context.getBaseContext() == activity) {
            context.setBaseContext(activity.getApplicationContext());
            assignEmptyListener(vmaxAdView);
        }
    }

    public static void assignEmptyListener(VmaxAdView vmaxAdView){
        // Used to set ad listener
        vmaxAdView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReady(VmaxAdView vmaxAdView) {

            }

            @Override
            public void onAdError(VmaxAdError vmaxAdError) {

            }

            @Override
            public void onAdDismissed(VmaxAdView vmaxAdView) {
            }

            @Override
            public void onAdEnd(boolean status, long totalAdWatched) {
            }
        });
    }
}
