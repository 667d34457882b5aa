/* Stand-in for the VMAX ad SDK's listener (an ad service, not rebuilt here). */
package com.vmax.android.ads.common;

import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.exception.VmaxAdError;

public abstract class VmaxAdListener {

    public abstract void onAdReady(VmaxAdView adView);

    public abstract void onAdError(VmaxAdError adError);

    public abstract void onAdDismissed(VmaxAdView adView);

    public abstract void onAdEnd(boolean completed, long watchTime);

    public void onAdStarted(VmaxAdView adView) {
    }
}
