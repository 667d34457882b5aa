/*
 * Lets the user pick device images from MediaStore, either one picture (single-choice layout with
 * a folder selector) or several (a pager with an all-images tab and a selected tab). Nothing is
 * wired until read-storage permission is held. Then onViewCreated and onActivityCreated, or
 * onRequestPermissionsResult once permission is granted, set up the views, build a query selection
 * from MainActivity.chosenBucket and start the CursorLoader. Each finished load hands the cursor
 * to the all-images child fragment and starts PopulateFolderListTask, which collects bucket
 * display names, caches them in a serialized file and refreshes the child's folder list.
 * restartLoader switches buckets, and the Next button turns selectedMediaIds into content URIs for
 * MainActivity.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vmax.android.ads.api.VmaxAdView;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.adapter.AllOrChosenRVsPagerAdapter;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;
import it.velderex.separatedphotoeditingapp.utils.FileCache;
import it.velderex.separatedphotoeditingapp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class GalleryChooserFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
     /**
      * The mode is passed as the "choice_mode" argument by newInstance and read back in
      * onCreateView, which picks the layout from it.
      */
     public static final int MULTIPLE_CHOICE_MODE = 1;
     public static final int SINGLE_CHOICE_MODE = 0;
     private int mode;
     public static final String TAG = "GalleryChooserFragment";
     private static final int PERM_READ_EXTERNAL = 100;

    // LOADER ID
     private int LOADER_ID = 10000;

    // CHOSEN PICTURES
     private List<Long> selectedMediaIds = new Vector<>();
     private List<String> selectedFilePaths = new Vector<>();


    // FOLDER LIST DATA

     private LinkedHashMap<String, Integer> datasetForFolderListAdapter = new LinkedHashMap<>();
     /**
      * Kept as a field across task runs, so names accumulate, with "All" inserted at index 0 once
      * any bucket is found.
      */
     private ArrayList<String> bucketNameList = new ArrayList<>();
     /**
      * Set to false by the folder task once it finds at least one bucket; the shown code never
      * sets it back to true.
      */
     private boolean bucketNameListIsEmpty = true;

    // BUCKET LIST FILE
     private String bucketListDir;

    // CURSOR PARAM

     private String cursorSelectionParam = "All";
     /**
      * Null when no bucket filter applies, otherwise a one-element array that fills the single "?"
      * in the selection.
      */
     private String[] cursorSelectionArgs;

    //SINGLE GALLERY VIEW

     private FrameLayout fragmentPlaceholder;
     private RelativeLayout folderSelector;
     private TextView folderSelectorLabel;
     private ImageView folderSelectorArrow;
     private int pagerHeight;




    // OTHERS
     public static GalleryChooserFragment newInstance(int mode){
        Bundle arg = new Bundle();
        arg.putInt("choice_mode", mode);
        GalleryChooserFragment fragment = new GalleryChooserFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    public int getMode() {
        return mode;
    }

    private PopulateFolderListTask populateFolderListTask;

    private TabLayout recyclerViewPagerTabLayout;
    private ViewPager recyclerViewPager;
     private TextView btnNext;
     private TextView frameDesc;
     private RelativeLayout adPlacementLayout;

    /* COMMON NORMAL METHODS */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        AnalyticsUtils.trackPage("Gallery Fragment");
        // getArguments() must be non-null here, which holds when the fragment is built through
        // newInstance.
        mode = getArguments().getInt("choice_mode");
        View view;
        if(mode == MULTIPLE_CHOICE_MODE)
            view = inflater.inflate(R.layout.gallery_chooser_fragment, container, false);
        else
            view = inflater.inflate(R.layout.gallery_single_chooser_fragment, container, false);
        // With "/" as the separator this yields _data NOT LIKE '%/cache/.%'. In LIKE the dot is
        // literal, so /sd/x/cache/.thumb.jpg is excluded while /sd/x/cache/a.jpg stays.
        cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%'";
        setHasOptionsMenu(true);

        return view;
    }

    /* LIFE CYCLE METHODS */



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without permission, view setup and the loader start are both left to
        // onRequestPermissionsResult, which repeats these steps; until then btnNext and the other
        // view fields stay null.
        if(!Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            // The request code PERM_READ_EXTERNAL is what onRequestPermissionsResult checks to
            // recognise this request.
            Utils.requestPermission(null, this, Manifest.permission.READ_EXTERNAL_STORAGE, PERM_READ_EXTERNAL, true);
        }
        else
        {
            // Action Next in the toolbar
            btnNext = (TextView)view.findViewById(R.id.action_next);


            // SET MENU AND TITLE
            Toolbar toolbar = view.findViewById(R.id.toolbar);


            if(mode == SINGLE_CHOICE_MODE)
                toolbar.setTitle(R.string.choose_photo);
            else
                toolbar.setTitle(R.string.choose_photos);

            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // Posting defers the read until after layout, when the toolbar has a real height; the
            // value is only logged.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("toolbar_measured_height", toolbar.getHeight()+"");
                }
            });
            if(mode == SINGLE_CHOICE_MODE)
                initSingleChoiceMode(view);
            else
             {
                 initMultipleChoiceMode(view);
                 // Next starts grey and without a click listener; listPopulated has to be called
                 // before it reacts.
                 listEmpty();
            }
        }
    }


    private void initSingleChoiceMode(View view){
        fragmentPlaceholder = view.findViewById(R.id.all_folders_fragment_placeholder);
        // The tag is how every later lookup finds this child. The commit is asynchronous, so an
        // immediate findFragmentByTag can return null, a case the retry in onLoadFinished covers.
        getChildFragmentManager().beginTransaction()
                .add(R.id.all_folders_fragment_placeholder, GalleryChooserAllImagesRVFragment.newInstance(),
                        "GalleryChooserAllImagesRVFragment").commit();
        folderSelector = view.findViewById(R.id.folder_selector_layout);
        folderSelectorLabel = view.findViewById(R.id.folder_selector_label);
        folderSelectorArrow = view.findViewById(R.id.folder_selector_icon);
        // Clicks on the selector reach onClick, which rotates the arrow and calls the child's
        // onReselected.
        folderSelector.setOnClickListener(this);
    }

    private void initMultipleChoiceMode(View view){
        frameDesc = view.findViewById(R.id.desc_frame);
        adPlacementLayout = view.findViewById(R.id.ad_placement_layout);
        recyclerViewPagerTabLayout = view.findViewById(R.id.all_or_chosen_recyclerviews_tablayout);
        recyclerViewPager = view.findViewById(R.id.all_or_chosen_recyclerviews_pager);
        // The child fragment manager makes the pager pages children of this fragment; position 0
        // is used as the all-images page and 1 as the selected page throughout.
        recyclerViewPagerAdapter = new AllOrChosenRVsPagerAdapter(getChildFragmentManager());
        recyclerViewPager.setAdapter(recyclerViewPagerAdapter);
        pagerHeight = recyclerViewPager.getMeasuredHeight();
        recyclerViewPagerTabLayout.setupWithViewPager(recyclerViewPager);
        // Tab 0 gets a custom view so that animateTabArrow can look up its icon by
        // android.R.id.icon and rotate it.
        recyclerViewPagerTabLayout.getTabAt(0).setCustomView(R.layout.custom_tab_layout_for_gallery).setText(getString(R.string.all)).setIcon(R.drawable.dropdown_up);
        recyclerViewPagerTabLayout.getTabAt(1).setText("SELECTED");
        recyclerViewPagerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Only reselecting tab 0 drives the folder list; a first selection of a tab just
            // switches the page.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Fragment fragment = recyclerViewPagerAdapter.getItem(0);
                if (fragment instanceof GalleryChooserAllImagesRVFragment) {
                    GalleryChooserAllImagesRVFragment allImagesRV = (GalleryChooserAllImagesRVFragment) fragment;
                    if(tab.getPosition() == 0) {
                        animateTabArrow();
                        allImagesRV.onReselected();
                    }
                }
            }
        });

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        // Skipped without permission; onRequestPermissionsResult performs the same steps after a
        // grant.
        if(Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            bucketListDir = new FileCache(getActivity()).getCacheDir();

            // restartLoader writes this key, so the last chosen bucket is applied again here. It
            // must be non-null, because equals is called on it.
            String actSavedKey = ((MainActivity) getActivity()).chosenBucket;
            changeTabName(actSavedKey);
            // Any key other than "All" is passed as the argument of an equality test on the bucket
            // display name. "All" means no bucket filter.
            String bucketNameSelector = !actSavedKey.equals("All") ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?" : null;
            cursorSelectionArgs = bucketNameSelector != null ? new String[]{actSavedKey} : null;
            // For key "Camera" the selection becomes _data NOT LIKE '%/cache/.%' AND
            // bucket_display_name = ? with arguments {"Camera"}; for "All" only the cache
            // exclusion remains.
            if (bucketNameSelector == null)
                cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%'";
            else
                cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%' AND " + bucketNameSelector;

            // initLoader reuses an existing loader with this id and delivers its last cursor
            // again, so the selection set above only counts when the loader is first created.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The selection is read from fields here, so callers must assign cursorSelectionParam and
     * cursorSelectionArgs before initLoader or restartLoader. Rows come newest first by
     * DATE_ADDED.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // SQL Query Projections
        String[] projections = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections,
                cursorSelectionParam, cursorSelectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");

    }

    private AllOrChosenRVsPagerAdapter recyclerViewPagerAdapter;
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        final Fragment fragment;
        if(mode == MULTIPLE_CHOICE_MODE)
            fragment = recyclerViewPagerAdapter.getItem(0);
        else
            fragment = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        if (fragment instanceof GalleryChooserAllImagesRVFragment){
            final GalleryChooserAllImagesRVFragment allImagesRVFragment = (GalleryChooserAllImagesRVFragment) fragment;
            // checkAdapterNotNull guards against handing the cursor over before the child's
            // adapter exists.
            if (allImagesRVFragment != null && allImagesRVFragment.checkAdapterNotNull()) {
                // A running task is cancelled first; a cancelled AsyncTask does not run
                // onPostExecute, so an older run cannot overwrite the folder list after a newer
                // load.
                if (populateFolderListTask != null) {
                    if (populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING)
                        populateFolderListTask.cancel(true);
                }
                populateFolderListTask = new PopulateFolderListTask(data, allImagesRVFragment);
                populateFolderListTask.execute();

                // The child receives the same cursor the folder task holds, so both work from this
                // one load.
                allImagesRVFragment.swapCursor(data);
            } else {
                // Retry until the adapter of the all images fragment is ready
                final Handler handler = new Handler();
                // Runs on the main thread and posts itself again every 100 ms until the child and
                // its adapter exist, then performs the same three steps as above. There is no
                // retry limit.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = mode == MULTIPLE_CHOICE_MODE ? recyclerViewPagerAdapter.getItem(0)
                                : getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
                        final GalleryChooserAllImagesRVFragment allImagesRVFragment = (GalleryChooserAllImagesRVFragment) fragment;
                        if (allImagesRVFragment != null && allImagesRVFragment.checkAdapterNotNull()) {
                            if (populateFolderListTask != null) {
                                if (populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING)
                                    populateFolderListTask.cancel(true);
                            }

                            populateFolderListTask = new PopulateFolderListTask(data, allImagesRVFragment);
                            populateFolderListTask.execute();

                            allImagesRVFragment.swapCursor(data);
                            // This run does not post again, so the polling ends; removeCallbacks
                            // also drops any copy still queued.
                            handler.removeCallbacks(this);
                        }
                        else {
                            handler.postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }



    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, TAG+" onStop");
    }

    /**
     * Public so that other code can switch Next on once pictures are chosen: blue text and this
     * fragment as click listener.
     */
    public void listPopulated()
    {
        btnNext.setTextColor(getContext().getResources().getColor(R.color.dark_toolbar_action_defaultblue));
        btnNext.setOnClickListener(this);
    }

    /**
     * Removing the listener means Next ignores clicks, not just looks disabled.
     */
    public void listEmpty()
    {
        btnNext.setTextColor(Color.parseColor("#CCCCCC"));
        btnNext.setOnClickListener(null);
    }

     // Refresh the selected and all images lists
    public void updateSelectedIdsList(){
        // Works only in multiple mode, because recyclerViewPagerAdapter is created only by
        // initMultipleChoiceMode.
        Fragment selectedFragment = recyclerViewPagerAdapter.getItem(1);
        Fragment allFragment = recyclerViewPagerAdapter.getItem(0);
        if (selectedFragment instanceof GalleryChooserSelectedImagesRVFragment) {
            GalleryChooserSelectedImagesRVFragment selectedImagesRVFragment = (GalleryChooserSelectedImagesRVFragment) selectedFragment;
            selectedImagesRVFragment.selectedIdsAdapter.notifyDataSetChanged();
        }
        if (allFragment instanceof GalleryChooserAllImagesRVFragment) {
            GalleryChooserAllImagesRVFragment allImagesRVFragment = (GalleryChooserAllImagesRVFragment) allFragment;
            allImagesRVFragment.updateAdapter();
        }
    }



    // Restart the Loader according to Bucket Content
    public void restartLoader(String key){
        ((MainActivity)getActivity()).chosenBucket = key;
        String bucketNameSelector = !key.equals("All") ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?" : null;
        cursorSelectionArgs = bucketNameSelector != null ? new String[]{key} : null;
        if (bucketNameSelector == null)
            cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%'";
        else
            cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%' AND " + bucketNameSelector;
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }


    /**
     * The direction comes from the child's current folder-list visibility: visible rotates -180 to
     * 0, hidden rotates 0 to -180 over 300 ms. Both callers run it just before
     * allImagesRV.onReselected().
     */
    public void animateTabArrow(){

        Log.i("animate","tab_arrow");
        Fragment fragment;
        if(mode == MULTIPLE_CHOICE_MODE)
            fragment =  recyclerViewPagerAdapter.getItem(0);
        else
            fragment = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        if (fragment instanceof GalleryChooserAllImagesRVFragment) {
            GalleryChooserAllImagesRVFragment allImagesRVFragment = (GalleryChooserAllImagesRVFragment) fragment;
            if(mode ==  MULTIPLE_CHOICE_MODE) {
                // The icon belongs to the custom tab view set in initMultipleChoiceMode; in single
                // mode the folderSelectorArrow view rotates instead.
                final ImageView arrowImgView = recyclerViewPagerTabLayout.getTabAt(0).getCustomView().findViewById(android.R.id.icon);
                int initialVal = allImagesRVFragment.isGroupsListVisible() ? -180 : 0;
                ValueAnimator arrowRotateAnim = ValueAnimator.ofInt(initialVal, allImagesRVFragment.isGroupsListVisible() ? 0 : -180);
                arrowRotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        arrowImgView.setRotation((Integer) valueAnimator.getAnimatedValue());
                    }
                });
                arrowRotateAnim.setDuration(300);
                arrowRotateAnim.start();
            }
            else{
                int initialVal = allImagesRVFragment.isGroupsListVisible() ? -180 : 0;
                ValueAnimator arrowRotateAnim = ValueAnimator.ofInt(initialVal, allImagesRVFragment.isGroupsListVisible() ? 0 : -180);
                arrowRotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        folderSelectorArrow.setRotation((Integer) valueAnimator.getAnimatedValue());
                    }
                });
                arrowRotateAnim.setDuration(300);
                arrowRotateAnim.start();
            }
        }
    }

    /**
     * The bucket name is shown as tab 0's text in multiple mode and as the folder selector label
     * in single mode.
     */
    public void changeTabName(String key)
    {
        if(mode ==  MULTIPLE_CHOICE_MODE)
            recyclerViewPagerTabLayout.getTabAt(0).setText(key);
        else
            folderSelectorLabel.setText(key);

    }


    // Cancel the folder list task if it is running
    public void cancelLoadFolderListTask(){
        if(populateFolderListTask != null)
            if(populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING)
                populateFolderListTask.cancel(true);
    }

    /**
     * Returns false when the child fragment can't be found or is of another type.
     */
    public boolean isGroupsListVisible(){

        boolean visible = false;
        Fragment item;
        if(mode == MULTIPLE_CHOICE_MODE)
            item = recyclerViewPagerAdapter.getItem(0);
        else
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        if(item instanceof GalleryChooserAllImagesRVFragment){
            return((GalleryChooserAllImagesRVFragment) item).isGroupsListVisible();
        }
        return visible;
    }


    // FORCE CLOSING THE GROUPS LIST
    public void closeGroupsList(){
        Fragment item;
        if(mode == MULTIPLE_CHOICE_MODE)
            item = recyclerViewPagerAdapter.getItem(0);
        else
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        if(item instanceof GalleryChooserAllImagesRVFragment){
            ((GalleryChooserAllImagesRVFragment) item).toggleGroupsListVisibility(false);
        }
    }


    /**
     * The task is an inner class and so holds a reference to this fragment; the lint warning about
     * that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
     private class PopulateFolderListTask extends AsyncTask<Void, Integer, Void> {
        Cursor data;
         ArrayList<String> savedBucketList;
         GalleryChooserAllImagesRVFragment allImagesRVFragment;
        public PopulateFolderListTask(Cursor data, GalleryChooserAllImagesRVFragment allImagesRVFragment){
            this.data = data;
            this.allImagesRVFragment = allImagesRVFragment;
        }

        @Override
        protected void onPreExecute() {
            // Read on the main thread before the query starts; null when there is no cache file or
            // it can't be read, and then nothing is shown until onPostExecute.
            savedBucketList = readBucketList();
            if(savedBucketList != null && allImagesRVFragment != null) {
                // The stub is sized to the cached count before the names are set.
                allImagesRVFragment.stubLayoutBucketList(savedBucketList.size());
                allImagesRVFragment.resetBucketList(savedBucketList);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the fragment is detached nothing is queried and bucketNameList keeps its
            // previous contents.
            if (getActivity() != null){
                long start = System.currentTimeMillis();

                String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
                // Selection trick that yields WHERE (1) GROUP BY 1,(2), one row per bucket
                String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
                // MAX over the grouped rows orders buckets by their most recently taken photo.
                String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

                Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor cur = getActivity().getContentResolver().query(images,
                        projection, // Which columns to return
                        BUCKET_GROUP_BY,       // Selection, grouping the rows by bucket
                        null,       // Selection arguments (none)
                        BUCKET_ORDER_BY // Ordering
                );

                // An empty result adds no names, so the "All" entry and the empty-flag change
                // below are skipped.
                if (cur.moveToFirst()) {
                    String bucket;

                    int bucketColumn = cur.getColumnIndex(
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    do {
                        bucket = cur.getString(bucketColumn);
                        // Each display name is kept only once, so two buckets with different
                        // BUCKET_ID but the same display name show as a single entry. The list is
                        // a field, so names from earlier runs stay in it, and this check also
                        // stops them being added again. Pictures with no bucket name (at the
                        // storage root) have no folder to list.
                        if (bucket != null && !bucketNameList.contains(bucket))
                            bucketNameList.add(bucket);

                    } while (cur.moveToNext());

                }
                cur.close();
                // For buckets Camera and Screenshots the list becomes [All, Camera, Screenshots];
                // the contains check keeps a second "All" out on later runs, because the list
                // persists.
                if(bucketNameList.size() > 0) {

                    if(!bucketNameList.contains("All"))
                        bucketNameList.add(0, "All");

                    bucketNameListIsEmpty = false;
                }
                Log.i("cursor_operation_time",(System.currentTimeMillis()-start)+"");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing is saved or shown once the fragment is detached.
            if (getActivity() != null && !datasetForFolderListAdapter.equals(savedBucketList)){
                // Saving here is what gives the next run's onPreExecute a list to show right away.
                writeBucketList(bucketNameList);
                allImagesRVFragment.stubLayoutBucketList(bucketNameList.size());

                allImagesRVFragment.resetBucketList(bucketNameList);
            }
        }
    }

    /**
     * Stores the list with Java serialization in the FileCache directory. An IOException is only
     * printed, so a failed write can leave no file, and the next read then returns null.
     */
    private void writeBucketList(ArrayList<String> dataset){
        try {
            // The old file is deleted first because the stream below opens in append mode. Without
            // the delete, each write would add another serialized list after the old one, and
            // readBucketList would keep returning the first, stale list.
            File oldFile = new File(bucketListDir + "/bucketList.map");
            if(oldFile.exists())
                oldFile.delete();
            FileOutputStream fos = new FileOutputStream(new File(bucketListDir + "/bucketList.map"), true);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(dataset);
            // Closing the object stream flushes it and closes the underlying file stream.
            oos.close();

            } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes both streams. A missing file raises FileNotFoundException, an
     * IOException, so the method returns null, as it does for corrupt data or an object that is
     * not an ArrayList.
     */
    private ArrayList<String> readBucketList(){
        ArrayList<String> dataset = null;
        Log.i("reading_hashmap","true");
        try (FileInputStream fileInputStream = new FileInputStream(new File(bucketListDir + "/bucketList.map"));
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            dataset = (ArrayList<String>) objectInputStream.readObject();
        } catch (ClassNotFoundException | IOException | ClassCastException e) {
            e.printStackTrace();
        }
        return dataset;
    }


    /**
     * These getters return the live fields, not copies, so callers share and change the selection
     * state.
     */
    public List<Long> getSelectedMediaIds() {
        return selectedMediaIds;
    }

    public List<String> getSelectedFilePaths() {
        return selectedFilePaths;
    }

    public LinkedHashMap<String, Integer> getDatasetForFolderListAdapter() {
        return datasetForFolderListAdapter;
    }

    /**
     * The folder task is cancelled so it doesn't keep working after the single chosen path is
     * handed to MainActivity.
     */
    public void returnToPictureEditor(String chosenMediaPath) {

        if(populateFolderListTask != null)
            if(populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING)
                populateFolderListTask.cancel(true);
        ((MainActivity)getActivity()).onFinishSingleGallery(chosenMediaPath); // Send chosen path to Picture Editor Fragment
    }

    @Override
    public void onClick(View v) {
        // Folder-selector clicks count only in single mode; execution then falls through to the
        // Next check, which doesn't match that view.
        if(mode == SINGLE_CHOICE_MODE) {
            if (v == folderSelector) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
                if (fragment instanceof GalleryChooserAllImagesRVFragment) {
                    GalleryChooserAllImagesRVFragment allImagesRV = (GalleryChooserAllImagesRVFragment) fragment;
                    animateTabArrow();
                    allImagesRV.onReselected();

                }
            }
        }
        if(v.equals(btnNext))
        {
            String[] arrCollageImages = new String[selectedMediaIds.size()];
            int i = 0;
            for(Long id: selectedMediaIds)
            {
                if(selectedMediaIds != null) {
                    arrCollageImages[i++] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()).toString();
                }
                else if(selectedFilePaths != null) {
                    arrCollageImages[i] = selectedFilePaths.get(++i);
                }
            }
            // The ad is removed from the placement layout before leaving for the editor.
            clearAdView();
            ((MainActivity)getActivity()).goToPictureEditorFragment(arrCollageImages);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are only passed to super.
        if (requestCode == PERM_READ_EXTERNAL) {

            // On a denial or an empty result array, nothing is set up and the screen stays without
            // views wired or a loader.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Repeats the work of onViewCreated and onActivityCreated, which both skipped it
                // while permission was missing.
                View view = getView();
                // Action Next in the toolbar
                btnNext = (TextView)view.findViewById(R.id.action_next);


                // SET MENU AND TITLE
                Toolbar toolbar = view.findViewById(R.id.toolbar);


                if(mode == SINGLE_CHOICE_MODE)
                    toolbar.setTitle(R.string.choose_photo);
                else
                    toolbar.setTitle(R.string.choose_photos);

                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(false);
                if(mode == SINGLE_CHOICE_MODE)
                    initSingleChoiceMode(view);
                else
                    initMultipleChoiceMode(view);
                

                bucketListDir = new FileCache(getActivity()).getCacheDir();

                String actSavedKey = ((MainActivity) getActivity()).chosenBucket;
                changeTabName(actSavedKey);
                String bucketNameSelector = !actSavedKey.equals("All") ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?" : null;
                cursorSelectionArgs = bucketNameSelector != null ? new String[]{actSavedKey} : null;
                if (bucketNameSelector == null)
                    cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%'";
                else
                    cursorSelectionParam = "_data NOT LIKE '%" + File.separator + "cache" + File.separator + ".%' AND " + bucketNameSelector;

                getLoaderManager().initLoader(LOADER_ID, null, this);

            }
        }
    }
    /**
     * Clears the all-images child, empties the selected child, disables Next and returns the pager
     * to tab 0; like updateSelectedIdsList it relies on the pager adapter from multiple mode.
     */
    public void resetRecyclerView(){
        Fragment allFragment = recyclerViewPagerAdapter.getItem(0);
        if (allFragment instanceof GalleryChooserAllImagesRVFragment){
            GalleryChooserAllImagesRVFragment allImagesRVFragment = (GalleryChooserAllImagesRVFragment) allFragment;
            allImagesRVFragment.resetRecyclerView();
        }
        Fragment selectedFragment = recyclerViewPagerAdapter.getItem(1);
        if (selectedFragment instanceof GalleryChooserSelectedImagesRVFragment){
            GalleryChooserSelectedImagesRVFragment selectedImagesRVFragment = (GalleryChooserSelectedImagesRVFragment) selectedFragment;
            selectedImagesRVFragment.clearAllMediaClicked();
        }
        listEmpty();
        if(recyclerViewPagerTabLayout.getSelectedTabPosition() != 0)
            recyclerViewPagerTabLayout.getTabAt(0).select();
    }

    /**
     * adPlacementLayout is looked up only in multiple mode, so in single mode the ad is ignored.
     * Removing old views first keeps a single ad in the slot.
     */
    public void setAdView(VmaxAdView adView){
        if(adPlacementLayout != null){
            adPlacementLayout.removeAllViews();
            adPlacementLayout.addView(adView);
            adView.showAd();
        }

    }

    /**
     * Does nothing when the placement layout was never found, as in single mode.
     */
    public void clearAdView(){
        if(adPlacementLayout != null){
            adPlacementLayout.removeAllViews();
        }
    }
}
