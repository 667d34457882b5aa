/*
 * Shows a three-column grid of device media from a cursor the parent supplies, plus a list of
 * media buckets that slides up from below the grid. The bucket panel is hidden by giving its
 * container a negative bottom margin equal to its height, and shown by animating that margin to 0.
 * Grid clicks work in one of two ways: in multiple-choice mode they add or remove items in the
 * parent GalleryChooserFragment's shared id and path lists, capped at 9; otherwise they send one
 * path back to the picture editor. Clicking a bucket restarts the parent's loader for that bucket
 * and closes the panel. onViewCreated must run before the adapters are used, and
 * stubLayoutBucketList sets the panel height that the slide animation relies on.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.adapter.GalleryChooserAdapter;
import it.velderex.separatedphotoeditingapp.adapter.ImageGalleryGroupsListAdapter;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;
import it.velderex.separatedphotoeditingapp.utils.ViewGlobalLayoutCleanupHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryChooserAllImagesRVFragment extends Fragment implements GalleryChooserAdapter.MediaClickedListener,
    ImageGalleryGroupsListAdapter.ElementClickedListener{

    /**
     * Null until onViewCreated runs; checkAdapterNotNull lets callers test for this.
     */
    private GalleryChooserAdapter galleryAdapter;
    private RecyclerView gridGallery;
    private FrameLayout gridGalleryGroupsListLayout;
    private RelativeLayout gridGalleryGroupsListPlswaitLayout;
    private FrameLayout.LayoutParams gglParams;
    /**
     * Layout params of the bucket-panel container, kept and changed in place. Its bottomMargin is
     * the panel position: -storedHeight means hidden and 0 means fully shown.
     */
    private RelativeLayout.LayoutParams gglLayoutParams;
    private RecyclerView gridGalleryGroupsList;
    private ImageGalleryGroupsListAdapter gridGalleryGroupsListAdapter;
    /**
     * Holds the target state of the last toggle that started, set when the animation begins rather
     * than when it ends.
     */
    private boolean groupsListVisible;
    private float density;
    /**
     * Bucket panel height in pixels, set by stubLayoutBucketList. It stays 0 until then, so an
     * earlier toggle animates from 0 to 0 and nothing moves.
     */
    private int storedHeight;
    private final int ANIMATION_DURATION_MILLIS = 300;
    private boolean animationIsRunning = false;

    public GalleryChooserAllImagesRVFragment(){

    }

    public static GalleryChooserAllImagesRVFragment newInstance(){
        return new GalleryChooserAllImagesRVFragment();
    }

    /**
     * Precondition: onViewCreated has run, otherwise galleryAdapter is null.
     */
    public void updateAdapter(){
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here for the dp-to-pixel conversion in stubLayoutBucketList, whose layout
        // callback always runs after this.
        density = getResources().getDisplayMetrics().density;
        return inflater.inflate(R.layout.fragment_gallery_chooser_all_images_rv, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset whenever the view is created, so a recreated view starts with the panel hidden.
        groupsListVisible= false;
        gridGallery = (RecyclerView) view.findViewById(R.id.recycler);
        gridGallery.setHasFixedSize(false);
        gridGalleryGroupsListLayout = (FrameLayout)view.findViewById(R.id.pics_gallery_groups_list_layout);
        gridGalleryGroupsListPlswaitLayout = (RelativeLayout)view.findViewById(R.id.pics_gallery_groups_list_plswait_layout);
        // The wait indicator stays visible until resetBucketList delivers the bucket names.
        gridGalleryGroupsListPlswaitLayout.setVisibility(RelativeLayout.VISIBLE);
        gridGalleryGroupsList = (RecyclerView)view.findViewById(R.id.pics_gallery_groups_list);

        // Starts with no data; resetBucketList fills it through swapDataset.
        gridGalleryGroupsListAdapter = new ImageGalleryGroupsListAdapter(null, this);
        gridGalleryGroupsList.setAdapter(gridGalleryGroupsListAdapter);

        gglParams = (FrameLayout.LayoutParams) gridGalleryGroupsList.getLayoutParams();
        gglLayoutParams = (RelativeLayout.LayoutParams) gridGalleryGroupsListLayout.getLayoutParams();

        // One-shot: after the first layout the container's measured height is known, so the panel
        // can be pushed fully below the bottom edge. The listener removes itself first, so later
        // layouts, including the one caused by its own setLayoutParams, do not run it again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(view.getViewTreeObserver(), this);
                gglLayoutParams.bottomMargin = -gridGalleryGroupsListLayout.getMeasuredHeight();
                gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
            }
        });

        LinearLayoutManager gglLM = new LinearLayoutManager(getParentFragment().getActivity(), LinearLayoutManager.VERTICAL, false);
        gridGalleryGroupsList.setLayoutManager(gglLM);

        final int spacing = (int)getResources().getDimension(R.dimen.grid_spacing);

        // The parent's selected-id list goes in as is, so the adapter sees the same list that
        // mediaClicked changes. The parent's mode decides between single and multiple choice.
        galleryAdapter = new GalleryChooserAdapter(getActivity(), null, 3, this,
                ((GalleryChooserFragment)getParentFragment()).getSelectedMediaIds(),
                ((GalleryChooserFragment)getParentFragment()).getMode());

        // Stable ids let RecyclerView match items across the notifyDataSetChanged calls made by
        // updateAdapter and onElementClicked.
        galleryAdapter.setHasStableIds(true);
        gridGallery.setAdapter(galleryAdapter);

        // The column count here must match the 3 spans of the layout manager and adapter.
        gridGallery.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacing, true));

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        gridGallery.setLayoutManager(mLayoutManager);
    }

    /**
     * Lets callers check that the view exists before calling swapCursor or updateAdapter.
     */
    public boolean checkAdapterNotNull(){
        return galleryAdapter != null;
    }

    /**
     * Sizes the panel for bucketCount rows before the names arrive, and does nothing while there
     * is no view. Example: with density 2 and 5 buckets, 5*48*2 = 480 px; if the fragment is only
     * 400 px tall, the height becomes 400.
     */
    public void stubLayoutBucketList(final int bucketCount){
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(getView().getViewTreeObserver(), this);
                    // 48dp per bucket row, capped to the fragment's height; kept hidden below the bottom edge
                    storedHeight = (int) (bucketCount * 48 * density > getView().getHeight() ? getView().getHeight() : bucketCount * 48 * density);
                    gglLayoutParams.height = storedHeight;
                    gglLayoutParams.bottomMargin = -storedHeight;
                    gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
                }
            });
        }
    }

    /**
     * Hands the bucket names to the panel. It posts to a Handler on the calling thread's looper
     * and retries every 100 ms until the adapter and both containers exist, that is, until
     * onViewCreated has run. Then it swaps the data, highlights the active bucket, hides the wait
     * indicator and puts the panel back in its hidden position.
     */
    public void resetBucketList(final ArrayList<String> bucketList){
        final Handler handle = new Handler();
        handle.post(new Runnable() {
            @Override
            public void run() {
                if (gridGalleryGroupsListAdapter != null && gridGalleryGroupsListPlswaitLayout  != null &&
                        gridGalleryGroupsListLayout != null) {
                    gridGalleryGroupsListAdapter.swapDataset(bucketList);
                    gridGalleryGroupsListAdapter.notifyDataSetChanged();
                    // Runs after the data swap, so the highlighted key refers to the new list.
                    adapterInitActiveKey();
                    gridGalleryGroupsListPlswaitLayout.setVisibility(RelativeLayout.GONE);
                    gglLayoutParams.height = storedHeight;
                    gglLayoutParams.bottomMargin = -storedHeight;
                    gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
                    // Clears any pending copy of this runnable; since nothing is posted again, the
                    // retry loop ends here.
                    handle.removeCallbacks(this);
                } else {
                    handle.postDelayed(this, 100);
                }
            }
        });

    }

    /**
     * Ignored before onViewCreated, so a cursor delivered that early is not shown.
     */
    public void swapCursor(Cursor data){
        if (galleryAdapter != null) {
            galleryAdapter.swapCursor(data);
        }
    }

    public boolean isGroupsListVisible(){
        return groupsListVisible;
    }

    //MediaClicked interface and helper methods
    @Override
    public boolean mediaClicked(Long mediaId, String mediaPath) {
        boolean used = true;
        Log.i(getClass().getName(), "mediaClicked:" + mediaId);
        GalleryChooserFragment gcf = (GalleryChooserFragment) getParentFragment();
        if(galleryAdapter == null) {
            used = false;
        } else {
            if (((GalleryChooserFragment) getParentFragment()).getMode() == GalleryChooserFragment.MULTIPLE_CHOICE_MODE){
                used = false;
                // This is the parent's own list, changed in place; the path list is kept in step
                // by path.
                List<Long> selectedMediaIds = gcf.getSelectedMediaIds();
                if (selectedMediaIds.contains(mediaId)){
                    // mediaId is a Long, so remove(Object) runs and removes by value, not by
                    // index.
                    selectedMediaIds.remove(mediaId);
                    gcf.getSelectedFilePaths().remove(mediaPath);
                }else {
                    // The selection is limited to 9 items; the 10th new item is refused.
                    if (selectedMediaIds.size() <9 ){
                        used = true;
                        Log.i("used", used +"");
                        if (used) {
                            selectedMediaIds.add(mediaId);
                            gcf.getSelectedFilePaths().add(mediaPath);
                        }
                    } else{
                        showToast(getString(R.string.collage_limit_reached), Toast.LENGTH_SHORT);
                    }
                }
                // Runs after every multiple-choice click, even one that changed nothing, so the
                // parent always recomputes its empty or populated state.
                gcf.updateSelectedIdsList();
                if (selectedMediaIds.size() == 0) {
                    gcf.listEmpty();
                } else {
                    gcf.listPopulated();
                }
            } else {
                Log.i("mode", ((GalleryChooserFragment) getParentFragment()).getMode() + " " + mediaPath);
                gcf.returnToPictureEditor(mediaPath);
            }
        }
        return used;
    }

    //ElementClicked interface from ImageGalleryGroupsListAdapter and helper methods
    @Override
    public void onElementClicked(String key) {
        GalleryChooserFragment gcf = (GalleryChooserFragment) getParentFragment();
        gcf.restartLoader(key);
        gcf.changeTabName(key);
        gcf.animateTabArrow();
        toggleGroupsListVisibility(false);
        galleryAdapter.notifyDataSetChanged();
        gridGalleryGroupsListAdapter.setActiveKey(key);
    }

    public void adapterInitActiveKey(){
        if (gridGalleryGroupsListAdapter != null) {
            // Casts the host activity to MainActivity and uses its chosenBucket as the key to
            // highlight.
            String key = ((MainActivity)getParentFragment().getActivity()).chosenBucket;
            gridGalleryGroupsListAdapter.setActiveKey(key);
        }
    }

    /**
     * Flips the panel between shown and hidden.
     */
    public void onReselected(){
        Log.i("groups_list", groupsListVisible +"");
        toggleGroupsListVisibility(!groupsListVisible);
    }

    private void showToast(String message, int toastLenType) {
        Toast.makeText(getParentFragment().getActivity(), message, toastLenType).show();
    }

    /**
     * Animates the panel's bottomMargin over 300 ms and applies the layout params on each frame.
     * Example: with storedHeight 480, showing goes from -480 to 0 and hiding goes from 0 to -480.
     */
    public void toggleGroupsListVisibility(boolean isGListVisible){
        ValueAnimator animator = null;
        if (isGListVisible){
            animator = ValueAnimator.ofInt(-storedHeight, 0);
        } else {
            animator = ValueAnimator.ofInt(0, (0 - storedHeight));
        }
        animator.setDuration(ANIMATION_DURATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedVal = (int) valueAnimator.getAnimatedValue();
                gglLayoutParams.bottomMargin = animatedVal;
                gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (!animationIsRunning) {
            animator.start();
            groupsListVisible = isGListVisible;
        }
    }

    /**
     * Jumps to the first grid item with no smooth scroll.
     */
    public void resetRecyclerView(){
        gridGallery.scrollToPosition(0);
    }
}
