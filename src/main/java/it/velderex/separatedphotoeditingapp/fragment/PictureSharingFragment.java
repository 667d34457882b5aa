/*
 * Shows a three-second progress bar, then reveals the saved-picture and share layouts, and loads
 * an ad view alongside. The progress is driven by threeSecondTimerHandler messages: onViewCreated
 * starts them, the elapsed time is measured from MSG_START_TIMER, and onDestroyView drops any
 * still queued. Each share button maps to a SHARE_ code for handleSharing. handleSharing turns the
 * path from the fragment arguments into a FileProvider content URI and sends it through the tweet
 * composer, to a specific app package when that app is installed, or through the system chooser.
 * The return button hands control back to MainActivity.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;

import java.io.File;
import java.util.Locale;

public class PictureSharingFragment extends Fragment implements View.OnClickListener {

    /**
     * Message codes for threeSecondTimerHandler. onViewCreated sends MSG_START_TIMER.
     */
    private static final int MSG_START_TIMER = 0;
    /**
     * Sent every REFRESH_RATE ms until 3000 ms have passed since the start.
     */
    private static final int MSG_UPDATE_TIMER = 1;
    /**
     * Sent once when the time is up; it ends the updates and swaps in the result layouts.
     */
    private static final int MSG_STOP_TIMER = 2;

    /**
     * Milliseconds between progress updates, about 300 updates over the three seconds.
     */
    private static final int REFRESH_RATE = 10;

    /**
     * When the save progress started. The progress keeps its own clock: MainActivity's ad timers
     * stop and restart Stopwatch while this screen shows.
     */
    private long saveStartTime;

    private VmaxAdView vmaxAdView;

    private CardView returnToStartBtn;

    /**
     * fauxSaveLayout holds the progress bar and shows first; realSaveLayout and afterSaveLayout
     * start GONE and appear together when the timer stops.
     */
    private RelativeLayout fauxSaveLayout;
    private LinearLayout realSaveLayout;
    private RelativeLayout afterSaveLayout;

    private RelativeLayout adPlacementLayout;

    private ProgressBar fauxSaveProgbar;

    private RelativeLayout shareToTwitter;
    private RelativeLayout shareToVelderex;
    private RelativeLayout shareToFacebook;
    private RelativeLayout shareToInstagram;
    private RelativeLayout shareToWhatsapp;
    private RelativeLayout shareToGeneric;

    /**
     * Path of the saved picture, read from the arguments in onCreateView; handleSharing builds a
     * File from it.
     */
    private String filePath;

    /**
     * Destination codes passed from onClick to handleSharing's switch; only their distinctness
     * matters.
     */
    private static final  int SHARE_TW = 0;
    private static final  int SHARE_VELDEREX = 1;
    private static final  int SHARE_FB = 2;
    private static final  int SHARE_INST = 3;
    private static final  int SHARE_WA = 4;
    private static final  int SHARE_GEN = 5;

    private static final int ENABLE_ADCACHE = 100;

    /**
     * Stores the path under "file_path", the key onCreateView reads, so the fragment must be built
     * here to have its path.
     */
    public static PictureSharingFragment newInstance(String filePath) {
        Bundle args = new Bundle();
        args.putString("file_path", filePath);
        PictureSharingFragment fragment = new PictureSharingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Records a page view each time the view is created.
        AnalyticsUtils.trackPage("Picture Sharing Fragment");
        filePath = getArguments().getString("file_path");
        return inflater.inflate(R.layout.fragment_picture_sharing, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView savePictureTextView = view.findViewById(R.id.pic_save_success_textview);

        // The one-argument Html.fromHtml is used below Android N, where the two-argument form
        // taking FROM_HTML_MODE_LEGACY is not available; both render the same markup string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            savePictureTextView.setText(Html.fromHtml(getString(R.string.picture_save_success)));
        }
        else {
            savePictureTextView.setText(
                    (Html.fromHtml(
                        getString(R.string.picture_save_success), Html.FROM_HTML_MODE_LEGACY)));
        }

        fauxSaveLayout = (RelativeLayout) view.findViewById(R.id.faux_save_layout);
        fauxSaveProgbar = (ProgressBar) view.findViewById(R.id.faux_save_progbar);
        TextView savingLabel = (TextView) view.findViewById(R.id.faux_save_label);
        // Fills the saving_s format string with "Picture", using the English locale for
        // formatting.
        savingLabel.setText(String.format(Locale.ENGLISH, getString(R.string.saving_s), "Picture"));

        realSaveLayout = (LinearLayout) view.findViewById(R.id.real_save_layout);
        realSaveLayout.setVisibility(View.GONE);

        afterSaveLayout = (RelativeLayout) view.findViewById(R.id.after_save_layout);
        afterSaveLayout.setVisibility(View.GONE);

        adPlacementLayout = (RelativeLayout) view.findViewById(R.id.ad_placement_layout);
        vmaxAdView = (VmaxAdView) view.findViewById(R.id.billboard_adview);
        // Makes the ad view visible when the ad is ready or starts; errors are only logged and
        // change nothing on screen.
        vmaxAdView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReady(VmaxAdView vmaxAdView) {
                Log.i("vmax_ready", "vmax_ready");
                vmaxAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdError(VmaxAdError vmaxAdError) {
                Log.i("vmax_error", vmaxAdError.getErrorDescription());
            }

            @Override
            public void onAdStarted(VmaxAdView vmaxAdView) {
                vmaxAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdDismissed(VmaxAdView vmaxAdView) {

            }

            @Override
            public void onAdEnd(boolean videoCompletedOrSkipped, long watchTime) {

            }
        });
        // Called after the listener is set, so the callbacks above receive this load's events.
        vmaxAdView.loadAd();

        returnToStartBtn = (CardView) view.findViewById(R.id.return_to_beginning_btn);
        returnToStartBtn.setOnClickListener(this);

        shareToTwitter = (RelativeLayout) view.findViewById(R.id.share_to_twitter);
        shareToVelderex = (RelativeLayout) view.findViewById(R.id.share_to_velderex);
        shareToFacebook = (RelativeLayout) view.findViewById(R.id.share_to_facebook);
        shareToInstagram = (RelativeLayout) view.findViewById(R.id.share_to_instagram);
        shareToWhatsapp = (RelativeLayout) view.findViewById(R.id.share_to_wa);
        shareToGeneric = (RelativeLayout) view.findViewById(R.id.share_to_generic);

        shareToTwitter.setOnClickListener(this);
        shareToVelderex.setOnClickListener(this);
        shareToFacebook.setOnClickListener(this);
        shareToInstagram.setOnClickListener(this);
        shareToWhatsapp.setOnClickListener(this);
        shareToGeneric.setOnClickListener(this);


        // Starts the three-second save animation.
        threeSecondTimerHandler.sendEmptyMessage(MSG_START_TIMER);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The save animation's queued messages go with this view; a rebuilt view starts its own.
        threeSecondTimerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {

        // Matches the clicked view by identity against the stored buttons; any other view does
        // nothing.
        if (v == returnToStartBtn) {

            ((MainActivity) getActivity()).returnToBeginning();
        } else if (v == shareToTwitter) {

            handleSharing(SHARE_TW);
        } else if (v == shareToVelderex) {

            handleSharing(SHARE_VELDEREX);
        } else if (v == shareToFacebook) {

            handleSharing(SHARE_FB);
        } else if (v == shareToInstagram) {

            handleSharing(SHARE_INST);
        } else if (v == shareToWhatsapp) {

            handleSharing(SHARE_WA);
        } else if (v == shareToGeneric) {

            handleSharing(SHARE_GEN);
         }
    }

    /**
     * Handles a part of the sharing process
     * @param dst The sharing destination
     */
    private void handleSharing(int dst) {
        // The wildcard lets receivers accept any image format.
        String type = "image/*";

        File media = new File(filePath);

        // Builds a content URI under the authority "<package>.provider"; a FileProvider with that
        // authority and a path covering the file must be declared, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getApplicationContext().getPackageName()
                        + ".provider", media);

        // One ACTION_SEND intent serves the package-targeted and chooser cases; the tweet composer
        // takes the URI directly instead.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM,fileUri);
        share.setType(type);

        switch (dst) {
            case SHARE_TW:
                new TweetComposer.Builder(getActivity())
                        .image(fileUri)
                        .show();
                break;
            case SHARE_VELDEREX:
                // Each targeted destination follows one pattern: record an analytics event, check
                // that the package exists, then send; otherwise a short toast asks the user to
                // install it.
                AnalyticsUtils.trackEvent("Share", "VeldeRex", "Share to VeldeRex");
                if (isPackageInstalled("com.velderex.mobile",
                        getActivity().getPackageManager())) {

                    startSendAct(share, "com.velderex.mobile", fileUri);

                } else {

                    Toast.makeText(getActivity(), "Install VeldeRex First!", Toast.LENGTH_SHORT).show();
                }

                break;
            case SHARE_FB:
                AnalyticsUtils.trackEvent("Share", "Facebook", "Share to Facebook");
                if (isPackageInstalled("com.facebook.katana",
                        getActivity().getPackageManager())) {

                    startSendAct(share, "com.facebook.katana", fileUri);

                } else {

                    Toast.makeText(getActivity(), "Install Facebook First!", Toast.LENGTH_SHORT).show();
                }

                break;
            case SHARE_INST:
                AnalyticsUtils.trackEvent("Share", "Instagram", "Share to Instagram");
                if (isPackageInstalled("com.instagram.android",
                        getActivity().getPackageManager())) {

                    startSendAct(share, "com.instagram.android", fileUri);
                } else {

                    Toast.makeText(getActivity(), "Install Instagram First!", Toast.LENGTH_SHORT).show();
                }

                break;
            case SHARE_WA:
                AnalyticsUtils.trackEvent("Share", "Whatsapp", "Share to WhatsApp");
                if (isPackageInstalled("com.whatsapp",
                        getActivity().getPackageManager())) {

                    startSendAct(share, "com.whatsapp", fileUri);

                } else {

                    Toast.makeText(getActivity(), "Install Whatsapp First!", Toast.LENGTH_SHORT).show();
                }
                break;
            case SHARE_GEN:
                AnalyticsUtils.trackEvent("Share", "Generic", "Share to Generic");
                share.setType(type);
                // With no package set, the system chooser lists every app that accepts an image
                // send, under the send_to title.
                startActivity(Intent.createChooser(share, getResources().getText(R.string.send_to)));
                break;
         }
    }

    /**
     * Limits the intent to dstPkg and grants that package read and write access to the URI,
     * because the intent itself carries no grant flags; share is changed in place.
     */
    private void startSendAct(Intent share, String dstPkg, Uri fileUri) {
        share.setPackage(dstPkg);
        getContext().grantUriPermission(dstPkg, fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(share);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
     * false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    // fake three-second save progress
    private Handler threeSecondTimerHandler = new Handler() {

        // The no-argument Handler constructor binds to the looper of the thread that creates the
        // fragment, so these messages run there and may touch views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Records the start time, then queues the first update at once, so the bar begins
                // moving without delay.
                case MSG_START_TIMER:
                    saveStartTime = System.currentTimeMillis(); //start the timer
                    threeSecondTimerHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                case MSG_UPDATE_TIMER:
                    // Progress is the elapsed share of 3000 ms scaled to the bar's maximum.
                    // Example: max 100 and 1500 ms elapsed give 1500 / 3000 * 100 = 50; the last
                    // update, at or after 3000 ms, gives at least the maximum.
                    fauxSaveProgbar.setProgress((int) ((System.currentTimeMillis() - saveStartTime) /
                      3000.0F * fauxSaveProgbar.getMax()));
                    // Reschedules itself until 3000 ms have passed, then sends a single stop
                    // message instead.
                    if ((System.currentTimeMillis() - saveStartTime) < 3000L) {

                        threeSecondTimerHandler.sendEmptyMessageDelayed(
                                MSG_UPDATE_TIMER, REFRESH_RATE); //progress bar is updated every 10 ms
                    } else {
                        threeSecondTimerHandler.sendEmptyMessage(MSG_STOP_TIMER);

                    }
            break;
                case MSG_STOP_TIMER:
                    threeSecondTimerHandler.removeMessages(MSG_UPDATE_TIMER); // no more updates.
                    // Hiding the progress layout and showing both result layouts undoes the
                    // visibility set in onViewCreated.
                    fauxSaveLayout.setVisibility(View.GONE);

                    realSaveLayout.setVisibility(View.VISIBLE);
                    afterSaveLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

}
