/* Stand-in for the VMAX ad SDK's container of reusable ad views (an ad service, not rebuilt here). */
package com.vmax.android.ads.api;

import java.util.HashMap;
import java.util.Map;

public class AdContainer {

    private static final AdContainer INSTANCE = new AdContainer();

    private final Map<String, VmaxAdView> adViews = new HashMap<>();

    public static AdContainer getInstance() {
        return INSTANCE;
    }

    public VmaxAdView getAdView(String adspotId) {
        return adViews.get(adspotId);
    }

    void putAdView(String adspotId, VmaxAdView adView) {
        adViews.put(adspotId, adView);
    }
}
