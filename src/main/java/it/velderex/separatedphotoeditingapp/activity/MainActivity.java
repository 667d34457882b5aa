/*
 * Hosts the photo collage flow in one fragment container and drives a single banner ad across its
 * screens. A multi-choice gallery starts the flow; goToPictureEditorFragment adds an editor on
 * top, goToPictureSharingFragment adds a sharing screen, and returnToBeginning pops back to the
 * gallery, while back presses pass through the editor's own states first. The ad is cached,
 * attached to whichever gallery or editor is on top when ready, and requested again on a 30-second
 * cycle driven by REENABLE_ADCACHE messages, with adCacheError and isAdInCachingProcess gating
 * each request. A static Uri-keyed bitmap cache and a list of captured photo files are shared
 * state released in onDestroy.
 */
package it.velderex.separatedphotoeditingapp.activity;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.callback.ActivityStateCallback;
import it.velderex.separatedphotoeditingapp.fragment.GalleryChooserFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureEditorFragment;
import it.velderex.separatedphotoeditingapp.fragment.PictureSharingFragment;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;
import it.velderex.separatedphotoeditingapp.utils.KeyboardUtils;
import it.velderex.separatedphotoeditingapp.utils.Stopwatch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ActivityStateCallback navigation methods and offers analytics, keyboard and
 * bitmap cache helpers to the fragments it hosts.
 */
public class MainActivity extends DefaultActivity implements ActivityStateCallback {

    public String chosenBucket = "All";

    private static final String TAG = "MainActivity";

    private static final int PERM_READ_EXTERNAL = 100;

    private VmaxAdView adView;

    /**
     * Banner height in pixels, set in onCreate from 50 density-independent pixels, so a density of
     * 2.0 gives 100. Being static, it holds the value of the most recently created activity.
     */
    public static int adViewHeight = 0;

    /**
     * Set when a cache request fails; while true, cacheAdCatchError requests nothing until a
     * REENABLE_ADCACHE message clears it 30 seconds later.
     */
    private boolean adCacheError = false;

    /**
     * Message code for adRecacheHandler; handling it clears the error flag and tries a new request
     * or show.
     */
    private static final int REENABLE_ADCACHE = 10;

    /**
     * Message code for the once-a-second stopwatch log in adDebuggingHandler.
     */
    private static final int UPDATE_STOPWATCH = 9;

    private static final int CACHE_AFTER_THIRTY = 11;

    /**
     * True from cacheAd until onAdReady or onAdError, so a second request cannot start while one
     * is in flight.
     */
    private boolean isAdInCachingProcess = false;

    /**
     * Wall-clock time of the last onAdReady; zero until then, so the first resumeAdCachingTimer
     * finds more than 30 seconds elapsed.
     */
    private long lastCacheTime;

    private Handler adRecacheHandler;

    private Handler adDebuggingHandler;

    private TextView adDebugText;

    private static final int STATE_GALLERY_CHOOSER = 0;

    private static final int STATE_PICTURE_EDITOR = 1;

    private static final int STATE_PICTURE_FINISH = 2;

    private int currentState;

    private Fragment currentFragment;

    /**
     * File URIs of captured photos, collected by listPhotoURItoDeleteLater and deleted in
     * onDestroy.
     */
    private ArrayList<Uri> capturePhotoUriList;

    private MixpanelAPI mixpanelAPI;

    /**
     * Static bitmap cache keyed by Uri, created in onCreate and nulled in recycleAndClearCache, so
     * addBitmapToCache must only run in between. limitCache caps its size.
     */
    public static TreeMap<Uri,Bitmap> cachedImages;

    private static HashMap<Uri,Bitmap> pendingRemovalImages;

    /**
     * Collage layout strings indexed by picture count minus one, nine rows in all.
     * goToPictureEditorFragment takes the first string of a row, so three pictures use the first
     * entry of row 2.
     */
    private String[][] layoutTemplate = {
            {"H-100{F-100}","H-100{F-100(90,0,90,0)}","H-100{F-100(0,90,0,90)}" , "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}", "V-100{F-50(2,2,2,45),F-50(2,45,2,2)}", "H-100{F-50,F-50}", "V-100{F-50,F-50}", "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}", "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}", "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}", "H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}", "H-100{F-50,V-50{F-50,F-50}}", "H-100{V-50{F-50,F-50},F-50}", "V-100{F-50,H-50{F-50,F-50}}", "V-100{H-50{F-50,F-50},F-50}", "V-100{F-33,F-34,F-33}", "H-100{F-33,F-34,F-33}", "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}", "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}"},
            {"V-100{F-50(2,2,2,45),F-50(2,45,2,2)}", "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}", "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}", "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}", "H-100{F-50,F-50}", "V-100{F-50,F-50}", "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}", "V-100{F-50(2,30,2,150),F-50(2,150,2,30)}", "V-100{F-50(2,150,2,30),F-50(2,30,2,150)}"},
            {"H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}", "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}", "V-100{F-33(2,2,2,120),F-34(2,60,2,60),F-33(2,120,2,2)}", "H-100{F-33(120,2,2,0),F-34(60,2,60,2),F-33(2,2,120,2)}", "V-100{F-33(2,120,2,2),F-34(2,60,2,60),F-33(2,2,2,120)}", "H-100{F-33(2,2,120,0),F-34(60,2,60,2),F-33(120,2,2,2)}", "H-100{F-33(60,2,60,2),F-34(2,2,2,2),F-33(60,2,60,2)}", "V-100{F-33(2,60,2,60),F-34(2,2,2,2),F-33(2,60,2,60)}", "H-100{F-50,V-50{F-50,F-50}}", "H-100{V-50{F-50,F-50},F-50}", "H-100{F-33,F-34,F-33}", "V-100{F-50,H-50{F-50,F-50}}", "V-100{H-50{F-50,F-50},F-50}", "V-100{F-33,F-34,F-33}", "V-100{H-66{F-66,F-34},F-34}" },
            {"V-100{F-33(2,60,2,60),H-34{F-50,F-50},F-33(2,60,2,60)}", "H-100{F-33(60,2,60,2),V-34{F-50,F-50},F-33(60,2,60,2)}", "V-100{F-33(2,120,2,120),H-34{F-50(2,60,2,2),F-50(2,2,2,60)},F-33(2,120,2,120)}" , "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}", "H-100{F-25,V-50{F-50,F-50},F-25}", "V-100{F-25,H-50{F-50,F-50},F-25}", "H-100{F-34,V-66{F-33,F-34,F-33}}", "H-100{V-34{F-33,F-34,F-33},F-66}", "V-100{F-34,H-66{F-33,F-34,F-33}}", "V-100{H-34{F-33,F-34,F-33},F-66}", "H-100{F-25,F-25,F-25,F-25}", "V-100{F-25,F-25,F-25,F-25}" },
            {"V-100{F-33(2,120,2,120),H-34{F-33,F-34,F-33},F-33(2,120,2,120)}", "H-100{V-30{F-50(45,2,2,2),F-50(2,2,45,2)},F-40,V-30{F-50(45,2,2,2),F-50(2,2,45,2)}}", "V-100{F-25,H-50{F-25,F-50,F-25},F-25}", "V-100{F-33,H-34{F-33,F-34,F-33},F-33}", "V-100{H-50{F-50,F-50},H-50{F-33,F-34,F-33}}", "V-100{F-20,F-20,F-20,F-20,F-20}", "V-100{F-34,H-66{F-25,F-25,F-25,F-25}}", "V-100{H-34{F-25,F-25,F-25,F-25},F-66}", "V-100{H-25{F-50,F-50},F-50,H-25{F-50,F-50}}" , "H-100{F-25,V-50{F-25,F-50,F-25},F-25}", "H-100{F-33,V-34{F-33,F-34,F-33},F-33}", "H-100{V-50{F-50,F-50},V-50{F-33,F-34,F-33}}", "H-100{F-20,F-20,F-20,F-20,F-20}", "H-100{F-34,V-66{F-25,F-25,F-25,F-25}}", "H-100{V-34{F-25,F-25,F-25,F-25},F-66}", "H-100{V-25{F-50,F-50},F-50,V-25{F-50,F-50}}"},
            {"H-100{V-33{F-50,F-50},V-34{F-50,F-50},V-33{F-50,F-50}}", "H-100{V-50{F-50,F-50},V-50{F-25,F-25,F-25,F-25}}", "H-100{F-66,V-34{F-20,F-20,F-20,F-20,F-20}}", "H-100{V-34{F-33,F-33,F-34},V-66{F-66,H-34{F-50,F-50}}}", "H-100{V-34{F-33,F-33,F-34},V-66{H-34{F-50,F-50},F-66}}", "V-100{H-33{F-50,F-50},H-34{F-50,F-50},H-33{F-50,F-50}}", "V-100{H-50{F-50,F-50},H-50{F-25,F-25,F-25,F-25}}", "V-100{F-66,H-34{F-20,F-20,F-20,F-20,F-20}}", "V-100{H-34{F-33,F-33,F-34},H-66{F-66,V-34{F-50,F-50}}}", "V-100{H-34{F-33,F-33,F-34},H-66{V-34{F-50,F-50},F-66}}" , "H-100{F-20,V-30{F-50,F-50},V-30{F-50,F-50},F-20}" },
            {"H-100{V-25{F-33,F-34,F-33},F-50,V-25{F-33,F-34,F-33}}", "H-100{V-33{F-50,F-50},V-34{F-33,F-34,F-33},V-33{F-50,F-50}}", "H-100{V-50{F-33,F-34,F-33},V-50{F-25,F-25,F-25,F-25}}", "H-100{V-25{F-50,F-50},V-50{F-25,F-50,F-25},V-25{F-50,F-50}}", "V-100{H-25{F-33,F-34,F-33},F-50,H-25{F-33,F-34,F-33}}", "V-100{H-33{F-50,F-50},H-34{F-33,F-34,F-33},H-33{F-50,F-50}}", "V-100{H-50{F-33,F-34,F-33},H-50{F-25,F-25,F-25,F-25}}", "V-100{H-25{F-50,F-50},H-50{F-25,F-50,F-25},H-25{F-50,F-50}}"},
            {"H-100{V-25{F-33,F-34,F-33},V-50{F-50,F-50},V-25{F-33,F-34,F-33}}", "H-100{F-25,H-50{V-50{F-50,F-50},V-50{F-50,F-50}},F-25}", "H-100{F-40,V-35{F-50,F-50},V-25{F-20,F-20,F-20,F-20,F-20}}", "H-100{V-25{F-35,F-65},V-25{F-45,F-55},V-25{F-55,F-45},V-25{F-65,F-35}}" , "V-100{H-25{F-33,F-34,F-33},H-50{F-50,F-50},H-25{F-33,F-34,F-33}}", "V-100{F-25,V-50{H-50{F-50,F-50},H-50{F-50,F-50}},F-25}", "V-100{F-40,H-35{F-50,F-50},H-25{F-20,F-20,F-20,F-20,F-20}}", "V-100{H-25{F-35,F-65},H-25{F-45,F-55},H-25{F-55,F-45},H-25{F-65,F-35}}" },
            {"H-100{V-25{F-25,F-25,F-25,F-25},F-50,V-25{F-25,F-25,F-25,F-25}}", "H-100{V-33{F-23,F-34,F-43},V-34{F-33,F-34,F-33},V-33{F-43,F-34,F-23}}","H-100{V-33{F-33,F-34,F-33},V-34{F-25,F-50,F-25},V-33{F-33,F-34,F-33}}", "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}", "V-100{H-25{F-25,F-50,F-25},H-50{F-25,F-50,F-25},H-25{F-25,F-50,F-25}}", "V-100{H-25{F-25,F-25,F-25,F-25},F-50,H-25{F-25,F-25,F-25,F-25}}", "V-100{H-33{F-23,F-34,F-43},H-34{F-33,F-34,F-33},H-33{F-43,F-34,F-23}}","V-100{H-33{F-33,F-34,F-33},H-34{F-25,F-50,F-25},H-33{F-33,F-34,F-33}}"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_activity);
        // Each REENABLE_ADCACHE ends a 30-second cool-down; handling it reruns the request gate,
        // which either caches a new ad or shows a ready one and schedules the next cycle.
        adRecacheHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == REENABLE_ADCACHE) {
                    adCacheError = false;
                    cacheAdCatchError();
                }
            }
        };
        // Logs the stopwatch every second by posting the same message again;
        // removeMessages(UPDATE_STOPWATCH) is the only thing that ends the loop.
        adDebuggingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == UPDATE_STOPWATCH) {
                    Log.i("vmax_ad_timer_debug",Stopwatch.getElapsedTime()+"");
                    adDebuggingHandler.sendEmptyMessageDelayed(msg.what,1000);
                }
            }
        };
        // Fresh maps on each creation replace any left by an earlier instance, since these fields
        // are static.
        cachedImages = new TreeMap<>();
        pendingRemovalImages = new HashMap<>();
        adViewHeight = Math.round(50*getResources().getDisplayMetrics().density);
        Log.i("ad_view_height",adViewHeight+"");
        currentState = STATE_GALLERY_CHOOSER;
        capturePhotoUriList = new ArrayList<>();

        // Initialize the Mixpanel Api Object for the entire application
        mixpanelAPI = MixpanelAPI.getInstance(this,"YOUR_MIXPANEL_TOKEN");

        // Initialize the Fragment object
        currentFragment = GalleryChooserFragment.newInstance(GalleryChooserFragment.MULTIPLE_CHOICE_MODE);
        // replace with no back stack entry makes the gallery the bottom screen, so a back press
        // from it leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,currentFragment)
                .commit();
        adView = new VmaxAdView(this, "YOUR_VMAX_AD_SPOT_ID", VmaxAdView.UX_BANNER);
        adView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReady(VmaxAdView adView) {
                Log.i("ad_ready","ad_ready");
                // Records when the ad became ready, the base from which resumeAdCachingTimer
                // measures the cool-down.
                lastCacheTime = System.currentTimeMillis();
                adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
                Stopwatch.stop();
                isAdInCachingProcess = false;
                // The ad goes to whichever screen is on top now; on any other screen it is only
                // made visible and no REENABLE_ADCACHE is scheduled here.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if(fragment instanceof GalleryChooserFragment) {
                    ((GalleryChooserFragment)fragment).setAdView(adView);
                    adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                    adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE, 30000);
                    Stopwatch.start();
                    adDebuggingHandler.sendEmptyMessage(UPDATE_STOPWATCH);
                }
                else if(fragment instanceof PictureEditorFragment) {
                    ((PictureEditorFragment)fragment).setAdView(adView);
                    adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                    adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE, 30000);
                    Stopwatch.start();
                    adDebuggingHandler.sendEmptyMessage(UPDATE_STOPWATCH);
                }
                adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdError(VmaxAdError adError) {
                Log.i("ad_ready",adError.getErrorDescription());
                isAdInCachingProcess = false;
                // A failed request blocks new ones for 30 seconds; the REENABLE_ADCACHE message
                // then clears the block and tries again.
                adCacheError = true;
                adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE, 30000);
            }
            @Override
            public void onAdDismissed(VmaxAdView adView) {

            }
            @Override
            public void onAdStarted(VmaxAdView adView) {

            }
            @Override
            public void onAdEnd(boolean videoCompletedOrSkipped, long watchTime) {

            }
        });
        // Automatic refresh is off, so new ads come only from the 30-second REENABLE_ADCACHE
        // cycle.
        adView.setRefresh(false);
        // Starts the first request. onResume then calls resumeAdCachingTimer, which sees a zero
        // lastCacheTime and calls the gate again, but isAdInCachingProcess makes that second call
        // do nothing.
        cacheAdCatchError();
    }

    /**
     * Gate for every ad request: with no error and no request in flight, it caches a new ad or
     * shows one already cached. The show path schedules the next cycle itself; the cache path
     * waits for onAdReady or onAdError to do so.
     */
    private void cacheAdCatchError() {
        Log.i("ad_cache_blocks",adCacheError+" "+isAdInCachingProcess);
        if(!adCacheError && !isAdInCachingProcess) {
            if(adView.getAdState() != VmaxAdView.AdState.STATE_AD_READY) {
                adView.cacheAd();
                isAdInCachingProcess = true;
            }
            else {
                showVmaxAd();
            }
        }
        // A cool-down whose REENABLE_ADCACHE message was removed (on stop, or on a move between
        // screens) is given a new one, or the error flag would never be cleared.
        else if(adCacheError && !adRecacheHandler.hasMessages(REENABLE_ADCACHE)) {
            adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE, 30000);
        }
    }

    /**
     * Sends an analytics event through AnalyticsUtils with this activity's client;
     * goToPictureEditorFragment passes null for superProperties.
     */
    public void trackEvent(String eventID, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI,eventID,properties,superProperties,this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(adView!=null) {
            adView.onResume();
        }

        // Restarts the 30-second cycle that onStop paused, counting from the last ready ad.
        resumeAdCachingTimer();
    }

    /**
     * Past 30 seconds since lastCacheTime it requests at once; otherwise it schedules
     * REENABLE_ADCACHE for the rest of the current 30-second period.
     */
    public void resumeAdCachingTimer() {
        if(System.currentTimeMillis()-lastCacheTime > 30000) {
            cacheAdCatchError();
        }
        else {
            // Example: 12 seconds after the last ready ad, 30000 - 12000 % 30000 gives 18000 ms.
            // At exactly 30000 ms elapsed the modulo is 0 and a full 30000 ms more is scheduled.
            long remainder = 30000-((System.currentTimeMillis()-lastCacheTime)%30000);
            Log.i("vmax_ad_timer_remainder",remainder+"");
            adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE, remainder);
            adDebuggingHandler.sendEmptyMessage(UPDATE_STOPWATCH);
            Stopwatch.start();
        }
    }

    /**
     * Drops the pending recache and the debug log loop; adCacheError and isAdInCachingProcess keep
     * their values.
     */
    public void pauseAdCachingTimer() {
        adRecacheHandler.removeMessages(REENABLE_ADCACHE);
        adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
        Stopwatch.stop();
    }



    @Override
    protected void onPause() {
        super.onPause();

        if(adView!=null) {
            adView.onPause();
        }
    }

    @Override
    public void onBackPressed() {

        // The ad view sees the back press before any fragment handles it.
        if(adView!=null) {
            adView.onBackPressed();
        }

        // Get the current fragment to see the type
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFrag instanceof PictureEditorFragment) {
            PictureEditorFragment peFrag = (PictureEditorFragment)currentFrag;
            // The submenu and post-layout states are handled inside the fragment and pop nothing.
            // Any other state clears the ad, stops both timers, requests a new ad and then leaves
            // the editor.
            if(peFrag.getCurrentState() == PictureEditorFragment.STATE_SUBMENU_VISIBLE) {
                peFrag.forceRestoreMainMenu();
            }
            else if(peFrag.getCurrentState()==PictureEditorFragment.STATE_POST_LAYOUT){
                peFrag.goToPreLayoutingMenu();
            }
            else {
                peFrag.clearAdView();
                adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
                cacheAdCatchError();
                super.onBackPressed();
            }
        }
        else {
            // The same clearing runs for the multi-choice and the single-choice gallery; the pop
            // then returns to the screen below or, with an empty back stack, finishes the
            // activity.
            if(currentFrag instanceof GalleryChooserFragment) {
                ((GalleryChooserFragment)currentFrag).clearAdView();
                adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
                cacheAdCatchError();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void goToPictureEditorFragment(String[] collageImages) {
        // Forces the in-flight flag off so the request at the end runs even if an earlier cacheAd
        // has not yet answered.
        isAdInCachingProcess=false;

        // collageImages needs 1 to 9 entries, since its length minus one selects one of the nine
        // rows.
        String layoutString = layoutTemplate[collageImages.length-1][0];

        //Pass image number
        JSONObject props;
        // A JSONException only skips the event; the screen change still goes ahead.
        try {
            props = new JSONObject();
            props.put("Number of Pictures Used", collageImages.length);
            trackEvent(AnalyticsUtils.EVENT_GO_TO_PICTURE_EDITOR,props,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        currentFragment = PictureEditorFragment.newInstance(layoutString,collageImages);
        // add keeps the gallery beneath. The tag is what onFinishSingleGallery looks up, and the
        // back stack name is what returnToBeginning pops to.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,currentFragment,"PictureEditorFragment")
                .addToBackStack("PictureEditorFragment")
                .commit();
        // The gallery's timers stop before the new request, whose onAdReady restarts them for the
        // top screen.
        adRecacheHandler.removeMessages(REENABLE_ADCACHE);
        adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
        Stopwatch.stop();
        cacheAdCatchError();
    }

    @Override
    public void goToPictureSharingFragment(String filePath) {
        // The editor must be on top when this is called. Its ad is cleared and the cycle stopped,
        // and no new request is made, as onAdReady attaches ads only to gallery or editor screens.
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((PictureEditorFragment)currentFrag).clearAdView();

        currentFragment = PictureSharingFragment.newInstance(filePath);
        adRecacheHandler.removeMessages(REENABLE_ADCACHE);
        adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
        Stopwatch.stop();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,currentFragment,"PictureSharingFragment")
                .addToBackStack("PictureSharingFragment")
                .commit();
    }

    @Override
    public void returnToBeginning() {
        // Pops the editor entry and everything above it, such as the sharing screen, leaving the
        // gallery on top.
        getSupportFragmentManager().popBackStack(
                "PictureEditorFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop runs later on the main thread; posting this defers the lookup until after it, so
        // the gallery is found on top.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if(currentFragment instanceof GalleryChooserFragment) {
                    ((GalleryChooserFragment)currentFragment).resetRecyclerView();
                }
                // Restarts the ad cycle for the gallery now shown.
                adRecacheHandler.removeMessages(REENABLE_ADCACHE);
                adDebuggingHandler.removeMessages(UPDATE_STOPWATCH);
                Stopwatch.stop();
                cacheAdCatchError();
            }
        });
    }

    /**
     * Stacks a single-choice gallery above the editor under an unnamed back stack entry;
     * onFinishSingleGallery or a back press removes it.
     */
    public void goToSingleGallerySelector() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,GalleryChooserFragment.newInstance(GalleryChooserFragment.SINGLE_CHOICE_MODE))
                .addToBackStack(null)
                .commit();
    }

    public void onFinishSingleGallery(String chosenPath) {
        // Pops the single-choice gallery, then passes the chosen path to the editor found by its
        // tag; if no such fragment is found, the path is dropped.
        getSupportFragmentManager().popBackStack();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
        if(fragment instanceof PictureEditorFragment)
            ((PictureEditorFragment)fragment).replaceActiveViewImage(chosenPath);
    }

    public void listPhotoURItoDeleteLater(Uri inputUri) {
        Log.i("input_uri",""+inputUri);
        capturePhotoUriList.add(inputUri);
    }

    /**
     * Deletes each listed file that exists; the list itself is kept.
     */
    public void deleteAllCapturedPhotos() {
        Log.i(TAG,"deleting all photos");
        for(int i=0; i<capturePhotoUriList.size(); i++) {
            File file = new File(capturePhotoUriList.get(i).getPath());
            if(file.exists()) {
                file.delete();
            }
            // Scans even when the file was already gone, so the media store drops the path either
            // way.
            MediaScannerConnection.scanFile(this, new String[]{capturePhotoUriList.get(i).getPath()}, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(adView!=null) {
            adView.onDestroy();
        }

        // Captured photos and cached bitmaps last only as long as this activity.
        deleteAllCapturedPhotos();
        recycleAndClearCache();
    }

    public MixpanelAPI getMixpanelAPI() {
        return mixpanelAPI;
    }

    /**
     * Needs onCreate to have run, as adView is used without a null check.
     */
    public boolean isAdViewVisible() {
        return adView.getVisibility() == View.VISIBLE;
    }

    /**
     * Recycles every cached bitmap not already recycled, then nulls both static maps, so later
     * cache calls need a new onCreate first.
     */
    public void recycleAndClearCache() {
        for(Map.Entry<Uri,Bitmap> entry : cachedImages.entrySet()) {
            if(entry.getValue()!=null) {
                if(!entry.getValue().isRecycled()) {
                    entry.getValue().recycle();
                    entry.setValue(null);
                }
            }
        }
        cachedImages.clear();
        cachedImages = null;
        for(Map.Entry<Uri,Bitmap> entry : pendingRemovalImages.entrySet()) {
            if(entry.getValue()!=null) {
                if(!entry.getValue().isRecycled()) {
                    entry.getValue().recycle();
                    entry.setValue(null);
                }
            }
        }
        pendingRemovalImages.clear();
        pendingRemovalImages = null;
        System.gc();
    }

    /**
     * Evicts one entry once the map holds more than 15; called before each put, so the map peaks
     * at 16: from 16 it drops to 15, then the put makes 16 again.
     */
    private static void limitCache() {
        if(cachedImages.size() > 15) {
            // TreeMap orders keys by Uri's natural ordering, so the entry evicted is the lowest
            // Uri, not the oldest inserted.
            // Evicted bitmaps are not recycled here, as a frame may still show one. They are only
            // dropped from the cache, and freed once no view holds them.
            cachedImages.remove(cachedImages.firstKey());
        }
    }

    /**
     * A put under a Uri already cached replaces its bitmap without growing the map, yet limitCache
     * may still have evicted another entry first.
     */
    public static void addBitmapToCache(Uri uri, Bitmap bitmap) {
        limitCache();
        cachedImages.put(uri,bitmap);
    }

    /**
     * Shows an ad already cached and starts the next 30-second period, as onAdReady does for a new
     * one.
     */
    private void showVmaxAd() {
        adView.showAd();
        adRecacheHandler.removeMessages(REENABLE_ADCACHE);
        adRecacheHandler.sendEmptyMessageDelayed(REENABLE_ADCACHE,30000);
        Stopwatch.start();
        adDebuggingHandler.sendEmptyMessage(UPDATE_STOPWATCH);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses the cycle while hidden; onResume calls resumeAdCachingTimer to pick it up again.
        pauseAdCachingTimer();
    }

    public boolean isKeyboardShown() {
        return KeyboardUtils.isKeyboardShown(this);
    }

    /**
     * Forwards the keyboard done action only when the editor is the top screen; otherwise it is
     * ignored.
     */
    public void executeDoneBtnOClick() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof PictureEditorFragment) {
            ((PictureEditorFragment)fragment).imeActionCallTextDoneOClick();
        }
    }

    /**
     * Passes the keyboard toolbar change to the editor only when it is the top screen.
     */
    public void keyboardShowingToolbarStateChange() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof PictureEditorFragment) {
            ((PictureEditorFragment)fragment).keyboardShowingToolbarStateChange();
        }
    }
}
