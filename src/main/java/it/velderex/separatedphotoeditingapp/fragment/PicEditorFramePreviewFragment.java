/*
 * Shows a preview of one shop frame chosen by id, caches its image, and lets the user use it, buy
 * it or unlock it by watching an ad. onCreateView reads the id and category arguments, and
 * onViewCreated starts two server calls: loadData and setMyCredit. loadData fills myFrame, vPrice,
 * LocPrice and the ad-unlock flag, then either shows the cached image or has cachedFile download
 * it, save it and insert a row. Both paths end in frameReady, which shows the button and picks its
 * label. onClick acts on that label text, so frameReady, enableDownload and onClick must agree on
 * the same three string resources.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vmax.android.ads.api.VmaxAdView;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.activity.PicEditorFramesActivity;
import it.velderex.separatedphotoeditingapp.data.ShopMyFrame;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsParams;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;
import it.velderex.separatedphotoeditingapp.utils.FileCache;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by PicEditorFramesActivity, because frameReady and onClick cast getActivity() to
 * that class to read the ad state and start the reward video.
 */
public class PicEditorFramePreviewFragment extends DefaultFragment implements View.OnClickListener {
    /**
     * Used as the log tag and as the request tag on the GET calls.
     */
    public static final String TAG = "PicEditorFramePreview";

    /**
     * The price starts as "0" and is replaced by the server value in loadData; an empty one, which
     * means free, stays "0".
     */
    private String LocItemName = "", LocPrice = "0";

    private ImageView image;
    private TextView title, author, price, credit, congratsText;
    private LinearLayout titlePriceLayout;
    /**
     * Built from the preview response plus categoryid. It is inserted into the content provider
     * after a download and returned as the "frame" extra. The button stays hidden until
     * frameReady, so this is set before any click can read it.
     */
    private ContentValues myFrame;
    private Button btnUseFrame;
    /**
     * Raw price string from the server; it may be empty. Both "" and "0" count as free for the
     * price text and the purchase label.
     */
    String vPrice;
    /**
     * True only when the response's unlockedWithAds is 1. frameReady also needs a ready ad and a
     * zero LocPrice before it offers the ad button.
     */
    private boolean unlockThisFrameAfterWatchingAd;
    private String _id, category;

    /**
     * The "id" and "category" keys must match the ones onCreateView reads back.
     */
    public static PicEditorFramePreviewFragment newInstance(String id, String category) {
        Bundle bundle = new Bundle();
        PicEditorFramePreviewFragment fragment = new PicEditorFramePreviewFragment();
        bundle.putString("id", id);
        bundle.putString("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, so the fragment must be created through newInstance or given
        // the same keys.
        _id = getArguments().getString("id");
        category = getArguments().getString("category");
        return inflater.inflate(R.layout.frame_preview_no_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        titlePriceLayout = (LinearLayout) view.findViewById(R.id.title_price_layout);
        congratsText = (TextView) view.findViewById(R.id.watch_ad_info_text);

        image = (ImageView) view.findViewById(R.id.banner);
        title = (TextView) view.findViewById(R.id.title);
        author = (TextView) view.findViewById(R.id.author);
        price = (TextView) view.findViewById(R.id.price);
        credit = (TextView) view.findViewById(R.id.credit);
        btnUseFrame = (Button) view.findViewById(R.id.button);
        // Hidden until frameReady runs, so it cannot be pressed before myFrame and the label
        // exist.
        btnUseFrame.setVisibility(View.GONE);
        btnUseFrame.setOnClickListener(this);
        setTitle(getString(R.string.frame_preview));
        btnUseFrame.setText(getString(R.string.use_frame));
        // Makes the image square and as wide as the screen less the margin on both sides; for
        // example, a 1080 px display with a 16 px margin gives 1048 × 1048.
        int w = VeldeRexApp.sDisplayWidth - getResources().getDimensionPixelSize(R.dimen.activity_margin) * 2;
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = w;
        params.height = w;

        // loadData and setMyCredit are both asynchronous, so their responses may arrive in either
        // order.
        loadData();

        setMyCredit();
    }

    /**
     * Requests the profile with the photo and popular flags set to 0. A "000" status only triggers
     * an isActivityActive check, and failures are only logged.
     */
    private void setMyCredit() {
        RequestParams params = new RequestParams();
        params.put("photo", 0);
        params.put("popular", 0);
        VolleyRestClientUtils.get(getString(R.string.PATH_PROFILE), TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.d(TAG, "response = " + response);
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        isActivityActive();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String response) {
                Log.d(TAG, "Failed, " + response);
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBytes) {
                Log.d(TAG, "Failed, " + error);
            }
        });
    }


    /**
     * Fetches the preview for _id. A success fills the views and state, then either uses the
     * cached file or starts a download. Every failure path closes the dialog and shows the
     * load-failed toast.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        params.put("frameid", _id);
        String msg = getString(R.string.loading_s, getString(R.string.frame_info));
        // One dialog is shared by both stages. It is closed here on a cache hit or on failure;
        // otherwise cachedFile takes it over and closes it in onPostExecute.
        ProgressDialog dialog = showProgressDialog(null, msg);
        VolleyRestClientUtils.get(getString(R.string.PATH_SHOP_PREVIEW), TAG, params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        if (isActivityActive()) {
                            // categoryid is added so that the inserted row and the returned extra
                            // carry the category passed to newInstance.
                            myFrame = ShopMyFrame.fromJSONObject(response, String.valueOf(1));
                            myFrame.put("categoryid", category);
                            String path = response.getString("file");
                            title.setText(response.getString("title") + " : " + response.getString("desc"));
                            author.setText(getString(R.string.by) + " " + response.getString("author"));
                            vPrice = response.getString("price");
                            LocPrice = vPrice.equals("") ? "0" : vPrice;
                            LocItemName = response.getString("title");
                            // Any other non-numeric price throws here. The outer catch then reports
                            // a failed frame load, and the rest of the view is not filled.
                            if (Integer.valueOf(LocPrice) != 0) titlePriceLayout.setVisibility(View.VISIBLE);
                            // A missing key makes getInt throw, and the outer catch then treats
                            // the whole load as failed.
                            unlockThisFrameAfterWatchingAd = (response.getInt("unlockedWithAds") == 1 ? true : false);
                            Log.i("unlock_after_ad", "" + unlockThisFrameAfterWatchingAd);

                            FileCache fileCache = new FileCache(getContext());
                            // The cache file is keyed by the "file" path from the response, so a
                            // frame downloaded before is shown without a network call.
                            File frameFile = fileCache.getFile(path);
                            Log.d(TAG, "path file = " + frameFile.getPath());
                            if (frameFile.exists()) {
                                Log.d(TAG, "path file exist");
                                frameReady(frameFile);
                                dismissProgressDialog(dialog);
                            } else {
                                String msg = getString(R.string.downloading_s, getString(R.string.frame));
                                // Only the dialog text changes; cachedFile dismisses the dialog
                                // after the download ends.
                                dialog.setMessage(msg);
                                cachedFile(path, dialog);
                            }

                            // This runs after frameReady on a cache hit, but only the price text
                            // is set here. For example, "50" shows 50 and, through the earlier
                            // check, makes the title/price row visible, while "" or "0" shows the
                            // free string.
                            if (vPrice.equals("0") || vPrice.equals("")) {
                                price.setText(getString(R.string.free));
                            }else{
                                price.setText(vPrice);
                            }
                        }
                    } else {
                        // A non-"000" status, like the transport and JSON errors below, closes the
                        // dialog and shows the load-failed toast.
                        Log.i("fail_status", "" + status);
                        dismissProgressDialog(dialog);
                        frameDownloadFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgressDialog(dialog);
                    frameDownloadFailed();
                }
            }

            @Override
            public void onJSONError(String response) {
                Log.d(TAG, "Failed = " + response);
                dismissProgressDialog(dialog);
                frameDownloadFailed();
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBytes) {
                Log.d(TAG, "Failed code : " + statusCode + ", error : " + error);
                dismissProgressDialog(dialog);
                frameDownloadFailed();
            }
        });
    }

    /**
     * Downloads and decodes the image off the main thread. onPostExecute runs on the main thread,
     * saves the bitmap into the cache file, inserts myFrame, and calls frameReady.
     */
    private void cachedFile(final String filePath, final ProgressDialog dialog) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    Log.d(TAG, "path file not exist, downloading");
                    URL url = new URL(filePath);
                    try (InputStream in = url.openConnection().getInputStream()) {
                        // decodeStream returns null for data it cannot decode, which onPostExecute
                        // reports as a failed download.
                        return BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
                // Errors are only logged; a null bitmap is the single failure signal passed on.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Closed before the result is checked, so both success and failure leave no dialog
                // open.
                dismissProgressDialog(dialog);
                if (bitmap != null) {
                    if (isActivityActive()) {
                        FileOutputStream out = null;
                        try {
                            FileCache fileCache = new FileCache(getContext());
                            File frameFile = fileCache.getFile(filePath);
                            out = new FileOutputStream(frameFile);
                            // PNG is lossless, so the quality value 80 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                            ContentResolver cr = getContext().getContentResolver();

                            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
                            // Records the frame in the local content provider. Batch failures are
                            // only logged, and frameReady still runs with the saved file.
                            contentProviderOperations.add(ContentProviderOperation.newInsert(ShopMyFrame.CONTENT_URI)
                                    .withValues(myFrame)
                                    .build());
                            try {
                                cr.applyBatch("it.velderex.separatedphotoeditingapp.contentprovider", contentProviderOperations);
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException:" + e.getMessage());
                            } catch (OperationApplicationException e) {
                                Log.e(TAG, "OperationApplicationException:" + e.getMessage());
                            }

                            frameReady(frameFile);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // Reached when the download or decode failed; no file is written and the
                    // button stays hidden.
                    frameDownloadFailed();
                }
            }
        }.execute();
    }

    private void frameDownloadFailed() {
        showToast(getFormattedString(R.string.err_load_s, R.string.frame), Toast.LENGTH_SHORT);
    }

    /**
     * Same message as a load failure; a duration of 0 equals Toast.LENGTH_SHORT.
     */
    private void buyItemFailed() {
        showToast(getFormattedString(R.string.err_load_s, R.string.frame), 0);
    }

    /**
     * Shows the button and sets the label that onClick acts on, then loads the image from the
     * file. If bought is 1, the label is use_frame and the price row is hidden. Otherwise, with
     * the ad flag set, an ad ready and LocPrice "0", the label is watch_ad_before. Otherwise a
     * vPrice of "50" gives purchase, while "" or "0" gives use_frame.
     */
    private void frameReady(File file) {
        try {
            btnUseFrame.setVisibility(View.VISIBLE);
            // getAsInteger returns an Integer. If "bought" is absent, unboxing throws, the catch
            // logs it, and the button stays visible with its earlier label and no image.
            int bought = myFrame.getAsInteger("bought");
            Log.i(TAG, "bought:" + bought);
            if (bought == 1) {
                titlePriceLayout.setVisibility(View.GONE);
                btnUseFrame.setText(R.string.use_frame);
            } else {
                Log.i(TAG, "ad unlock params - " + unlockThisFrameAfterWatchingAd + " " + (((PicEditorFramesActivity)getActivity()).getAdState() == VmaxAdView.AdState.STATE_AD_READY) + " " + (Integer.valueOf(LocPrice) == 0));
                // Integer.valueOf(LocPrice) throws on a non-numeric price, which the catch below
                // logs; the image is not set in that case.
                if ((unlockThisFrameAfterWatchingAd) && (((PicEditorFramesActivity)getActivity()).getAdState() == VmaxAdView.AdState.STATE_AD_READY) && (Integer.valueOf(LocPrice) == 0)) {
                    btnUseFrame.setText(R.string.watch_ad_before);
                } else if (!vPrice.equals("0") && !vPrice.equals("")) {
                    btnUseFrame.setText(R.string.purchase);
                } else {
                    btnUseFrame.setText(R.string.use_frame);
                }
            }
            Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            image.setImageBitmap(bm);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows the reward text and switches the label to use_frame, so the next click returns the
     * frame instead of starting another ad.
     */
    public void enableDownload(){
                congratsText.setVisibility(View.VISIBLE);
                enableDownloadBtnText();
    }


    public void enableDownloadBtnText(){
        btnUseFrame.setText(R.string.use_frame);
    }

    /**
     * Tags a purchase event with the item name, LocPrice as credits and the Frame category, then
     * posts the buy request for _id. The status code decides whether the frame is returned, a
     * top-up is offered, or a failure toast is shown.
     */
    private void doBuy() {
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put("Event Name", "Shop Purchase");
        analyticsParams.put("Name", LocItemName);
        analyticsParams.put("Credits", LocPrice);

        RequestParams params = new RequestParams();
        analyticsParams.put("Category", "Frame");
        params.put("frameid", _id);

        String msg = getFormattedString(R.string.downloading_s, R.string.frame);
        final ProgressDialog dialog = showProgressDialog(null, msg);

        try {
            JSONObject eventArgs = new JSONObject();
            eventArgs.put("Mixcredit Category", "Frame");
            eventArgs.put("Item ID", _id);
            eventArgs.put("MixCredit Spent", vPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);

        VolleyRestClientUtils.post(getString(R.string.PATH_SHOP_BUY_ITEM), params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Closed before parsing, so every outcome below runs without the dialog.
                dismissProgressDialog(dialog);
                Log.i(TAG, "buy item response:" + response);
                try {
                    String status = response.getString("status");
                    Log.i("status", "" + status);
                    if ("000".equals(status)) {
                        // On "000" the credit request is sent again, and the frame goes back to
                        // the caller as the RESULT_OK extra before the activity finishes.
                        setMyCredit();
                        if (myFrame.size() > 0) {
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.putExtra("frame", myFrame);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    } else if ("003".equals(status)) {
                        showToast(getString(R.string.itemnotfound), 0);
                    } else if ("012".equals(status)) {
                        // Status "012" asks whether to top up. Yes opens MainActivity with isTopUp
                        // true and finishes this activity; No only closes the prompt.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.request_topup))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(getActivity(), MainActivity.class).putExtra("isTopUp", true));
                                        getActivity().finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else if ("013".equals(status)) {
                        // Status "013" returns the frame in the same way as "000", but without
                        // refreshing the credit.
                        if (myFrame.size() > 0) {
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.putExtra("frame", myFrame);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    } else {
                        // Any other status, and any exception while handling the response, shows
                        // the generic failure toast.
                        buyItemFailed();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    buyItemFailed();
                }
            }

            @Override
            public void onJSONError(String response) {
                Log.d(TAG, "onJSONError:" + response);
                dismissProgressDialog(dialog);
                buyItemFailed();
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBytes) {
                Log.d(TAG, "Failed code : " + statusCode + ", error : " + error);
                dismissProgressDialog(dialog);
                buyItemFailed();
            }
        });
    }

    /**
     * The current button text decides the action, so a label set from a string other than these
     * three resources does nothing on click.
     */
    @Override
    public void onClick(View v) {
        if (v == btnUseFrame) {
            if(btnUseFrame.getText().equals(getString(R.string.watch_ad_before))){
                ((PicEditorFramesActivity)getActivity()).showRewardVideo();
            }
            else if (btnUseFrame.getText().equals(getString(R.string.use_frame))) {
                Intent intent;
                    // An empty myFrame leaves the screen open and sets no result.
                    if (myFrame.size() > 0) {
                        // The intent carries only the result extra back to the activity that
                        // started this one; it starts nothing.
                        intent = new Intent();
                        intent.putExtra("frame", myFrame);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
            } else if (btnUseFrame.getText().equals(getString(R.string.purchase))) {
                doBuy();
            }
        }
    }
}
