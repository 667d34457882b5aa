package it.velderex.separatedphotoeditingapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserAllImagesRVFragment;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserSelectedImagesRVFragment;

/**
 * The two gallery pages: all pictures and the chosen ones. getItem hands back the same live page
 * every time, because the gallery reaches the pages through it.
 */
public class AllOrChosenRVsPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] pages = new Fragment[2];

    public AllOrChosenRVsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            if (position == 0)
                pages[position] = GalleryChooserAllImagesRVFragment.newInstance();
            else
                pages[position] = GalleryChooserSelectedImagesRVFragment.newInstance();
        }
        return pages[position];
    }

    /**
     * Keeps the page actually attached, which after a re-creation is the one the FragmentManager
     * restored rather than the one getItem made.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "All" : "SELECTED";
    }
}
