package it.velderex.separatedphotoeditingapp.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import it.velderex.separatedphotoeditingapp.R;

/**
 * For activities that stack their fragments in R.id.fragment_container, each back stack entry named
 * after its fragment's tag.
 */
public class CurrentFragmentHelper {

    /**
     * The fragment on top of the container: the one added last, or the root when the back stack is
     * empty.
     */
    public static Fragment getActiveFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The stacked fragment that one back press uncovers, or null when fewer than two entries are on
     * the back stack.
     */
    public static Fragment getBackPressDestination(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count < 2) {
            return null;
        }
        return fm.findFragmentByTag(fm.getBackStackEntryAt(count - 2).getName());
    }
}
