/*
 * Stand-in for the VMAX ad SDK's ad view (an ad service, not rebuilt here). A blank placeholder that starts GONE;
 * cacheAd and loadAd report an ad ready through onAdReady, and showAd of an interstitial starts and ends at once.
 */
package com.vmax.android.ads.api;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vmax.android.ads.common.VmaxAdListener;

public class VmaxAdView extends FrameLayout {

    public static final int UX_BANNER = 0;

    public static final int UX_INTERSTITIAL = 1;

    public enum AdState { STATE_AD_NOT_REQUESTED, STATE_AD_READY }

    private int ux = UX_BANNER;

    private AdState adState = AdState.STATE_AD_NOT_REQUESTED;

    private VmaxAdListener adListener;

    public VmaxAdView(Context context, String adspotId, int ux) {
        super(context);
        this.ux = ux;
        setVisibility(GONE);
    }

    public VmaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** One view an adspot, kept by AdContainer, on a context that can be pointed at another activity. */
    public static VmaxAdView getMutableInstance(Context context, String adspotId, int ux) {
        VmaxAdView adView = new VmaxAdView(new MutableContextWrapper(context), adspotId, ux);
        AdContainer.getInstance().putAdView(adspotId, adView);
        return adView;
    }

    public void setAdListener(VmaxAdListener adListener) {
        this.adListener = adListener;
    }

    public void setRefresh(boolean refresh) {
    }

    public AdState getAdState() {
        return adState;
    }

    public void cacheAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adState = AdState.STATE_AD_READY;
                if (adListener != null) {
                    adListener.onAdReady(VmaxAdView.this);
                }
            }
        });
    }

    public void loadAd() {
        cacheAd();
    }

    public void showAd() {
        if (ux != UX_INTERSTITIAL || adListener == null) {
            return;
        }
        adState = AdState.STATE_AD_NOT_REQUESTED;
        adListener.onAdStarted(this);
        adListener.onAdEnd(true, 0);
        adListener.onAdDismissed(this);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onBackPressed() {
    }

    public void onDestroy() {
    }
}
