/*
 * Backs a RecyclerView of collage layout previews for the images the user has picked. Images enter
 * `collageImages` through `addBitmap` (at most nine), and `startLayoutingTimer` picks the row of
 * `layoutTemplate` that matches the image count. It then feeds that row's layout strings into
 * `layoutStringsToLoad` one at a time through delayed Handler messages, inserting one item per
 * message. Each bound item draws its layout string in an `ImageFrameView` using the current images
 * and aspect scales. A tap records `chosenIndex` and reaches the caller's listener with the layout
 * string and one URI string per image.
 */
package it.velderex.separatedphotoeditingapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.imageeditor.ImageFrameView;
import it.velderex.separatedphotoeditingapp.model.CollageImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GalleryCollageAdapter extends RecyclerView.Adapter {

    private static final String LOG_TAG = "GalleryCollageAdapter";

    /**
     * Message code for a Handler message that appends the next template layout and inserts one
     * adapter item.
     */
    private static final int MSG_ADD_LAYOUT = 2;

    /**
     * Created by `initHandlerForLayoutPopulate` on the thread that calls `startLayoutingTimer`,
     * and bound to that thread's Looper.
     */
    private Handler incrementLayoutLoadHandler;
    /**
     * Layouts shown so far, backing `getItemCount` and `onBindViewHolder`; it grows by one entry
     * per handler message.
     */
    private ArrayList<String> layoutStringsToLoad;
    /**
     * The `layoutTemplate` row chosen for the current image count, read entry by entry by the
     * handler.
     */
    private String[] incrementLayoutBase;
    /**
     * Next index into `incrementLayoutBase`; it also serves as the insert position passed to
     * `notifyItemInserted`.
     */
    private int layoutLoadHandlerIndex = 0;
    /**
     * A Vector, so its single operations are synchronized; index `size() - 1` of this list selects
     * the template row.
     */
    private List<CollageImage> collageImages = new Vector<>();

    // this will keep track of which collage was selected
    static int chosenIndex = 0;

    /**
     * Rows are indexed by image count minus one, so row 0 is used for one image and row 8 for
     * nine. In these strings each sibling group splits its parent by numbers such as
     * F-33,F-34,F-33, which sum to 100. `ImageFrameView.loadSavedLayout` parses the strings in
     * `onBindViewHolder`.
     */
    private String[][] layoutTemplate = {
            // 1 images
            {
                    // Hor & Ver split
                    "H-100{F-100}",
                    "H-100{F-100(90,0,90,0)}",
                    "H-100{F-100(0,90,0,90)}",
                    // Left Right split
                    "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}",
                    "V-100{F-50(2,2,2,45),F-50(2,45,2,2)}",
                    // 2 Equal split
                    "H-100{F-50,F-50}",
                    "V-100{F-50,F-50}",
                    // 2 Split positive angle
                    "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}",
                    // 2 Split negative angle
                    "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}",
                    // 3 Equal split vertical & horizontal
                    "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}",
                    "H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}",

                    // Combination of Split merge
                    "H-100{F-50,V-50{F-50,F-50}}",
                    "H-100{V-50{F-50,F-50},F-50}",
                    "V-100{F-50,H-50{F-50,F-50}}",
                    "V-100{H-50{F-50,F-50},F-50}",
                    "V-100{F-33,F-34,F-33}",
                    "H-100{F-33,F-34,F-33}",
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}",
                    "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}",
            },
            // 2 images
            {
                    // Split positive angle
                    "V-100{F-50(2,2,2,45),F-50(2,45,2,2)}",
                    "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}",
                    "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}",
                    // Split negative angle
                    "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}",
                    // 2 Equal split vertical & horizontal
                    "H-100{F-50,F-50}",
                    "V-100{F-50,F-50}",
                    // Combination of Split merge
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}",
                    "V-100{F-50(2,30,2,150),F-50(2,150,2,30)}",
                    "V-100{F-50(2,150,2,30),F-50(2,30,2,150)}",
            },
            // 3 images
            {
                    "H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}",
                    "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}",

                    "V-100{F-33(2,2,2,120),F-34(2,60,2,60),F-33(2,120,2,2)}",
                    "H-100{F-33(120,2,2,0),F-34(60,2,60,2),F-33(2,2,120,2)}",
                    "V-100{F-33(2,120,2,2),F-34(2,60,2,60),F-33(2,2,2,120)}",
                    "H-100{F-33(2,2,120,0),F-34(60,2,60,2),F-33(120,2,2,2)}",
                    "H-100{F-33(60,2,60,2),F-34(2,2,2,2),F-33(60,2,60,2)}",
                    "V-100{F-33(2,60,2,60),F-34(2,2,2,2),F-33(2,60,2,60)}",

                    "H-100{F-50,V-50{F-50,F-50}}",
                    "H-100{V-50{F-50,F-50},F-50}",
                    "H-100{F-33,F-34,F-33}",
                    "V-100{F-50,H-50{F-50,F-50}}",
                    "V-100{H-50{F-50,F-50},F-50}",
                    "V-100{F-33,F-34,F-33}",
                    "V-100{H-66{F-66,F-34},F-34}",
            },
            // 4 images
            {
                    "V-100{F-33(2,60,2,60),H-34{F-50,F-50},F-33(2,60,2,60)}",
                    "H-100{F-33(60,2,60,2),V-34{F-50,F-50},F-33(60,2,60,2)}",
                    "V-100{F-33(2,120,2,120),H-34{F-50(2,60,2,2),F-50(2,2,2,60)},F-33(2,120,2,120)}",
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}",
                    "H-100{F-25,V-50{F-50,F-50},F-25}",
                    "V-100{F-25,H-50{F-50,F-50},F-25}",
                    "H-100{F-34,V-66{F-33,F-34,F-33}}",
                    "H-100{V-34{F-33,F-34,F-33},F-66}",
                    "V-100{F-34,H-66{F-33,F-34,F-33}}",
                    "V-100{H-34{F-33,F-34,F-33},F-66}",
                    "H-100{F-25,F-25,F-25,F-25}",
                    "V-100{F-25,F-25,F-25,F-25}",
            },
            // 5 images
            {
                    "V-100{F-33(2,120,2,120),H-34{F-33,F-34,F-33},F-33(2,120,2,120)}",
                    "H-100{V-30{F-50(45,2,2,2),F-50(2,2,45,2)},F-40,V-30{F-50(45,2,2,2),F-50(2,2,45,2)}}",
                    "V-100{F-25,H-50{F-25,F-50,F-25},F-25}",
                    "V-100{F-33,H-34{F-33,F-34,F-33},F-33}",
                    "V-100{H-50{F-50,F-50},H-50{F-33,F-34,F-33}}",
                    "V-100{F-20,F-20,F-20,F-20,F-20}",
                    "V-100{F-34,H-66{F-25,F-25,F-25,F-25}}",
                    "V-100{H-34{F-25,F-25,F-25,F-25},F-66}",
                    "V-100{H-25{F-50,F-50},F-50,H-25{F-50,F-50}}",
                    "H-100{F-25,V-50{F-25,F-50,F-25},F-25}",
                    "H-100{F-33,V-34{F-33,F-34,F-33},F-33}",
                    "H-100{V-50{F-50,F-50},V-50{F-33,F-34,F-33}}",
                    "H-100{F-20,F-20,F-20,F-20,F-20}",
                    "H-100{F-34,V-66{F-25,F-25,F-25,F-25}}",
                    "H-100{V-34{F-25,F-25,F-25,F-25},F-66}",
                    "H-100{V-25{F-50,F-50},F-50,V-25{F-50,F-50}}",
            },
            // 6 images
            {
                    "H-100{V-33{F-50,F-50},V-34{F-50,F-50},V-33{F-50,F-50}}",
                    "H-100{V-50{F-50,F-50},V-50{F-25,F-25,F-25,F-25}}",
                    "H-100{F-66,V-34{F-20,F-20,F-20,F-20,F-20}}",
                    "H-100{V-34{F-33,F-33,F-34},V-66{F-66,H-34{F-50,F-50}}}",
                    "H-100{V-34{F-33,F-33,F-34},V-66{H-34{F-50,F-50},F-66}}",

                    "V-100{H-33{F-50,F-50},H-34{F-50,F-50},H-33{F-50,F-50}}",
                    "V-100{H-50{F-50,F-50},H-50{F-25,F-25,F-25,F-25}}",
                    "V-100{F-66,H-34{F-20,F-20,F-20,F-20,F-20}}",
                    "V-100{H-34{F-33,F-33,F-34},H-66{F-66,V-34{F-50,F-50}}}",
                    "V-100{H-34{F-33,F-33,F-34},H-66{V-34{F-50,F-50},F-66}}",

                    "H-100{F-20,V-30{F-50,F-50},V-30{F-50,F-50},F-20}",
            },
            // 7 images
            {
                    "H-100{V-25{F-33,F-34,F-33},F-50,V-25{F-33,F-34,F-33}}",
                    "H-100{V-33{F-50,F-50},V-34{F-33,F-34,F-33},V-33{F-50,F-50}}",
                    "H-100{V-50{F-33,F-34,F-33},V-50{F-25,F-25,F-25,F-25}}",
                    "H-100{V-25{F-50,F-50},V-50{F-25,F-50,F-25},V-25{F-50,F-50}}",

                    "V-100{H-25{F-33,F-34,F-33},F-50,H-25{F-33,F-34,F-33}}",
                    "V-100{H-33{F-50,F-50},H-34{F-33,F-34,F-33},H-33{F-50,F-50}}",
                    "V-100{H-50{F-33,F-34,F-33},H-50{F-25,F-25,F-25,F-25}}",
                    "V-100{H-25{F-50,F-50},H-50{F-25,F-50,F-25},H-25{F-50,F-50}}",
            },
            // 8 images
            {
                    "H-100{V-25{F-33,F-34,F-33},V-50{F-50,F-50},V-25{F-33,F-34,F-33}}",
                    "H-100{V-25{F-50,F-50},H-50{V-50{F-50,F-50},V-50{F-50,F-50}},V-25{F-50,F-50}}",
                    "H-100{F-40,V-35{F-50,F-50},V-25{F-20,F-20,F-20,F-20,F-20}}",
                    "H-100{V-25{F-35,F-65},V-25{F-45,F-55},V-25{F-55,F-45},V-25{F-65,F-35}}",

                    "V-100{H-25{F-33,F-34,F-33},H-50{F-50,F-50},H-25{F-33,F-34,F-33}}",
                    "V-100{H-25{F-50,F-50},V-50{H-50{F-50,F-50},H-50{F-50,F-50}},H-25{F-50,F-50}}",
                    "V-100{F-40,H-35{F-50,F-50},H-25{F-20,F-20,F-20,F-20,F-20}}",
                    "V-100{H-25{F-35,F-65},H-25{F-45,F-55},H-25{F-55,F-45},H-25{F-65,F-35}}",
            },
            // 9 images
            {
                    "H-100{V-25{F-25,F-25,F-25,F-25},F-50,V-25{F-25,F-25,F-25,F-25}}",
                    "H-100{V-33{F-23,F-34,F-43},V-34{F-33,F-34,F-33},V-33{F-43,F-34,F-23}}",
                    "H-100{V-33{F-33,F-34,F-33},V-34{F-25,F-50,F-25},V-33{F-33,F-34,F-33}}",

                    "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}",
                    "V-100{H-25{F-25,F-50,F-25},H-50{F-25,F-50,F-25},H-25{F-25,F-50,F-25}}",
                    "V-100{H-25{F-25,F-25,F-25,F-25},F-50,H-25{F-25,F-25,F-25,F-25}}",
                    "V-100{H-33{F-23,F-34,F-43},H-34{F-33,F-34,F-33},H-33{F-43,F-34,F-23}}",
                    "V-100{H-33{F-33,F-34,F-33},H-34{F-25,F-50,F-25},H-33{F-33,F-34,F-33}}",
            },
    };

    /**
     * Pixel size of one square preview, used for the item bounds and the editor size.
     */
    private int framePreviewSize;
    private int borderSize;
    /**
     * Static and set in `onCreateViewHolder`; `onBindViewHolder` uses it to load the selection
     * drawable.
     */
    private static Context context;

    /**
     * Internal listener handed to every ViewHolder; it turns a tap into a call to `otherListener`
     * carrying the image URIs.
     */
    private CollageSelectedListener mListener;
    private CollageSelectedListener otherListener;
    private int[] aspectRatioNums;
    /**
     * Width and height factors from `parseDimScales`; the starting value {1, 1} gives a square
     * preview.
     */
    private float[] dimensionScales;
    private float density;

    /**
     * The no-argument Handler constructor uses the current thread's Looper, so the messages are
     * handled on the thread that started the timer.
     */
    private void initHandlerForLayoutPopulate() {
        incrementLayoutLoadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ADD_LAYOUT) {
                    Log.i("collage_images_size", "" + collageImages.size());
                    // Appends before notifying, so `getItemCount` already counts the new row when
                    // RecyclerView reacts to the insert.
                    layoutStringsToLoad.add(incrementLayoutBase[layoutLoadHandlerIndex]);
                    // Post-increment, so the insert position is the index just read and the next
                    // message reads the following entry.
                    notifyItemInserted(layoutLoadHandlerIndex++);
                }
            }
        };
    }

    public void startLayoutingTimer() {
        // Needs one to nine images, because the nine rows are indexed by size minus one; zero
        // images would give index -1.
        incrementLayoutBase = layoutTemplate[collageImages.size() - 1];
        initHandlerForLayoutPopulate();
        for (int i = 0; i < incrementLayoutBase.length; i++) {
            // Message i fires after i*100 ms, so a twelve-entry row shows its last preview after
            // 1100 ms.
            incrementLayoutLoadHandler.sendEmptyMessageDelayed(MSG_ADD_LAYOUT, i * 100);
        }
    }

    /**
     * Resets the static `chosenIndex` to 0, so a new adapter starts with its first preview
     * highlighted.
     */
    public GalleryCollageAdapter(int previewSize, int borderPx, CollageSelectedListener listener) {
        framePreviewSize = previewSize;
        borderSize = borderPx;
        otherListener = listener;
        chosenIndex = 0;

        layoutStringsToLoad = new ArrayList<>();
        aspectRatioNums = new int[]{1, 1};
        dimensionScales = new float[]{1f, 1f};

        // The `mediaUri` argument from the holder is ignored; the paths are rebuilt here from the
        // current images.
        this.mListener = new CollageSelectedListener() {
            @Override
            public void onCollageSelected(String layoutStr, String[] mediaUri) {
                if (otherListener != null) {
                    // The array is sized to every image, but `j` only advances for images that
                    // have an id or a URI, so unfilled slots stay null at the end.
                    String[] filePaths = new String[collageImages.size()];
                    // Rebinding every item here moves the highlight to the newly set
                    // `chosenIndex`; this runs only when a caller listener exists.
                    notifyDataSetChanged();
                    int j = 0;
                    for (CollageImage collageImg : collageImages) {
                        if (collageImg.getMediaId() != null) {
                            // A MediaStore id becomes an external-images content URI with the id
                            // appended as its last path segment; this form takes precedence over a
                            // stored URI.
                            filePaths[j++] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, collageImg.getMediaId().toString()).toString();
                        } else if (collageImg.getMediaUri() != null) {
                            filePaths[j++] = collageImg.getMediaUri().toString();
                        }
                    }
                    otherListener.onCollageSelected(layoutStr, filePaths);
                }
            }
        };
    }

    /**
     * Matches by MediaStore id; a null id never matches, so it returns false.
     */
    private boolean containsMedia(Long mediaId) {
        if (mediaId != null) {
            for (CollageImage collageImg : collageImages) {
                if (mediaId.equals(collageImg.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsMedia(Uri mediaUri) {
        if (mediaUri != null) {
            for (CollageImage collageImg : collageImages) {
                if (mediaUri.equals(collageImg.getMediaUri())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cap of nine matches the nine rows of `layoutTemplate`; returns false when full or when
     * the id is already present.
     */
    public boolean addBitmap(Long mediaId, Bitmap thumbBitmap, String filePath) {

        if (collageImages.size() < 9) {
            return addMediaBitmap(mediaId, thumbBitmap, filePath);
        }

        return false;
    }

    private boolean addMediaBitmap(Long mediaId, Bitmap thumbBitmap, String filePath) {
        // Duplicate ids are rejected, but a null id passes this check, so several id-less images
        // can be added.
        if (!containsMedia(mediaId)) {
            CollageImage newImg = new CollageImage();
            newImg.setMediaId(mediaId);
            newImg.setThumbBitmap(thumbBitmap);
            newImg.setFilePath(filePath);
            collageImages.add(newImg);
            return true;
        }
        return false;
    }

    public void clearBitmap() {
        collageImages.clear();
    }

    /**
     * The URI variant applies only the nine-image cap; it does not check for an equal URI already
     * in the list.
     */
    public boolean addBitmap(Uri mediaUri, Bitmap thumbBitmap, String filePath) {
        if (collageImages.size() < 9) {
            CollageImage newImg = new CollageImage();
            newImg.setMediaUri(mediaUri);
            newImg.setThumbBitmap(thumbBitmap);
            newImg.setFilePath(filePath);
            collageImages.add(newImg);
            return true;
        }
        return false;
    }

    /**
     * Removes only the first image whose MediaStore id matches; returns false for a null id or
     * when nothing matches.
     */
    public boolean removeBitmap(Long mediaId) {
        if (mediaId != null) {
            for (CollageImage collageImg : collageImages) {
                if (mediaId.equals(collageImg.getMediaId())) {
                    // Returning right after the removal ends the for-each before its iterator
                    // advances, which would otherwise throw ConcurrentModificationException.
                    collageImages.remove(collageImg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the backing list itself, so changes made through it change what later binds render.
     */
    public List<CollageImage> getCollageImages() {
        return collageImages;
    }

    @Override
    public int getItemCount() {
        // Shows nothing while there are no images, even if layouts were loaded earlier;
        // `clearBitmap` does not notify, so the view refreshes on a later notify.
        return collageImages.size() > 0 ? layoutStringsToLoad.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Log.i(GalleryCollageAdapter.class.getName(), "onCreateViewHolder");
        // Stored for `onBindViewHolder`, which runs only on holders created here.
        context = parent.getContext();

        density = parent.getContext().getResources().getDisplayMetrics().density;
        ImageFrameView frameView = new ImageFrameView(parent.getContext(), null);
        frameView.setImageScrollable(false);
        frameView.setEditorSize(framePreviewSize);

        LinearLayout baseLayout = new LinearLayout(parent.getContext());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(framePreviewSize, framePreviewSize);

        // thin borders get a wider margin
        int nMargins = borderSize / density < 2 ? borderSize * 4 : borderSize * 2;

        // `borderSize / density` is float division, e.g. 2 px at density 2.0 gives 1 dp, so
        // margins are 2*4 = 8 px, while 8 px gives 4 dp and 8*2 = 16 px.
        layoutParams.leftMargin = nMargins;
        layoutParams.rightMargin = nMargins;

        baseLayout.setLayoutParams(layoutParams);

        baseLayout.setPadding(borderSize, borderSize, borderSize, borderSize);

        baseLayout.setBackgroundColor(Color.WHITE);

        baseLayout.addView(frameView);

        RelativeLayout higherLevelBaseLayout = new RelativeLayout(parent.getContext());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(framePreviewSize, framePreviewSize);
        // The outer container uses twice the inner margin on each side, e.g. 16 px for an inner
        // margin of 8.
        lp.setMargins(nMargins * 2, 0, nMargins * 2, 0);
        higherLevelBaseLayout.setLayoutParams(lp);
        higherLevelBaseLayout.setBackgroundColor(Color.TRANSPARENT);

        higherLevelBaseLayout.addView(baseLayout);

        // The ViewHolder reads `frameView.getParent()`, so `frameView` must already be inside
        // `baseLayout` at this point.
        return new ViewHolder(higherLevelBaseLayout, frameView, mListener);
    }

    /**
     * Holds one preview: the frame view, the layout string set on each bind, and the container
     * whose size `onBindViewHolder` adjusts.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageFrameView frameView;
        CollageSelectedListener selectedListener;
        String layout;
        LinearLayout frameViewContainerLayout;

        public ViewHolder(View itemView, ImageFrameView mFrmView, CollageSelectedListener mListener) {
            super(itemView);
            frameView = mFrmView;
            frameView.setOnClickListener(this);
            selectedListener = mListener;

            // This is the `baseLayout` LinearLayout; its parent is the RelativeLayout item view
            // whose background marks the selection.
            frameViewContainerLayout = (LinearLayout) frameView.getParent();
        }

        @Override
        public void onClick(View v) {
            Log.i(LOG_TAG, "frameView:" + this + ", onclick, layout:" + layout);

            // set the particular index position as the chosen one
            chosenIndex = getAdapterPosition();
            Log.i("chosen_index", "" + chosenIndex);

            // `chosenIndex` is static, so every adapter instance shares one selection;
            // `getAdapterPosition` can return -1 (NO_POSITION) while the item is being changed.
            if (selectedListener != null) {
                selectedListener.onCollageSelected(layout, null);
            }
        }
    }

    /**
     * `mediaUri` is null when a ViewHolder calls and is filled with one URI string per image when
     * forwarded to the caller.
     */
    public interface CollageSelectedListener {
        void onCollageSelected(String gridResult, String[] mediaUri);
    }

    /**
     * Scales the larger side to 1 and the other in proportion, e.g. {4, 3} gives max 4 and scales
     * {1.0, 0.75}.
     */
    private float[] parseDimScales(int aspectRatioNums[]) throws Exception {
        float[] _dimensionScales = new float[2];

        // Throws for any length other than two, and `updateDimensionScales` catches it.
        if (aspectRatioNums.length != 2) {
            throw new Exception("the aspectRatioNums array has to have exactly 2 elements, the width and height");
        }

        if (aspectRatioNums[0] == 1 && aspectRatioNums[1] == 1) {
            _dimensionScales[0] = 1f;
            _dimensionScales[1] = 1f;
        } else {
            // `max` is a float, so the divisions below are floating point and do not truncate,
            // e.g. 3/4 gives 0.75 and not 0.
            float max = Math.max(aspectRatioNums[0], aspectRatioNums[1]);
            _dimensionScales[0] = aspectRatioNums[0] / max;
            _dimensionScales[1] = aspectRatioNums[1] / max;
        }

        return _dimensionScales;
    }

    /**
     * Reads settings only from strings that start with "{": the text up to the first "}" is parsed
     * as JSON and the rest is treated as the layout.
     */
    private void loadLayout(String strLayout, int cornerSize, int newBorderSize) {
        if (strLayout.startsWith("{")) {
            // `indexOf` finds the first "}", so the JSON prefix must be flat, with no nested
            // object.
            String frameInfo = strLayout.substring(0, strLayout.indexOf("}") + 1);
            String displayedLayout = strLayout.substring(strLayout.indexOf("}") + 1, strLayout.length());

            Log.i(LOG_TAG, "frameInfo:" + frameInfo);
            Log.i(LOG_TAG, "strLayout:" + displayedLayout);

            try {
                // The cast assumes the prefix is a JSON object; a ClassCastException or a missing
                // key falls into the catch blocks and is only logged.
                JSONObject objFrameInfo = (JSONObject) new JSONTokener(frameInfo).nextValue();
                if (objFrameInfo.has("roundedw")) {
                    Log.i(LOG_TAG, "roundedw:" + objFrameInfo.getInt("roundedw"));
                    cornerSize = objFrameInfo.getInt("roundedw");
                }

                if (objFrameInfo.has("borderw")) {
                    Log.i(LOG_TAG, "borderw:" + objFrameInfo.getInt("borderw"));
                    newBorderSize = objFrameInfo.getInt("borderw");
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Binding sets the holder's layout string, which a later tap reports to the listener, then
     * renders the layout and sets the selection background.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final ViewHolder vh = (ViewHolder) holder;
        String strLayout = layoutStringsToLoad.get(position);
        vh.layout = strLayout;

        // Posting runs the resize on a later Looper pass instead of during the current bind.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // The container takes the aspect shape, e.g. a 300 px preview with scales {1,
                // 0.75} becomes 300 by 225 px, centred in the item.
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) (framePreviewSize * dimensionScales[0]), (int) (framePreviewSize * dimensionScales[1]));

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // These margins are fixed raw pixels and do not scale with screen density.
                layoutParams.setMargins(4, 4, 4, 4);
                vh.frameViewContainerLayout.setLayoutParams(layoutParams);
            }
        });

        int cornerSize = 0;
        int newBorderSize = borderSize;

        // `cornerSize` and `newBorderSize` are passed by value, so the values used in the lines
        // below stay 0 and `borderSize`.
        loadLayout(strLayout, cornerSize, newBorderSize);

        vh.itemView.setPadding(newBorderSize, newBorderSize, newBorderSize, newBorderSize);
        // The editor gets the preview size minus both borders, e.g. 300 - 2*3 = 294 px.
        vh.frameView.setEditorSize(framePreviewSize - 2 * newBorderSize);
        vh.frameView.loadSavedLayout(strLayout, newBorderSize, cornerSize, null, collageImages, dimensionScales);

        ViewGroup viewGroup = (ViewGroup) vh.frameViewContainerLayout.getParent();
        // Setting null for other positions clears a highlight left on a recycled holder from an
        // earlier bind.
        viewGroup.setBackground(position == chosenIndex
                ? context.getResources().getDrawable(R.drawable.bg_rectangle_selected_blue)
                : null);
    }

    /**
     * A null array fails at the log line, outside the try; an array of the wrong length is caught
     * and printed.
     */
    public void updateDimensionScales(int[] aspectRatioNums) {
        Log.i("scales_xy", aspectRatioNums[0] + " " + aspectRatioNums[1]);
        try {
            // This field is assigned before parsing, so on failure it holds the new array while
            // `dimensionScales` keeps the previous values.
            this.aspectRatioNums = aspectRatioNums;

            dimensionScales = parseDimScales(this.aspectRatioNums);

            // Rebinds all items so each one resizes its container to the new scales.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
