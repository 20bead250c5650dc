// Stand-in for the Google Mobile Ads SDK's AdRequest (not served here): a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** No ad service answers here, so every load fails with this code (the SDK's "no fill"). */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * This Builder has only build(), whereas the SDK's Builder also takes keywords and test
     * devices.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
