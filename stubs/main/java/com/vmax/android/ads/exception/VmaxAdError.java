/* Stand-in for the VMAX ad SDK's error (an ad service, not rebuilt here). */
package com.vmax.android.ads.exception;

public class VmaxAdError {

    private final String errorDescription;

    public VmaxAdError(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
