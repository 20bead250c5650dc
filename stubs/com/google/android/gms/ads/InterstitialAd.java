// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served here). There is no ad
// service: every load fails (see AdView), so isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // There is no check here, whereas the SDK throws IllegalStateException if setAdUnitId was
        // never called before loadAd.
        AdView.reportNoFill("interstitial", adUnitId, adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "interstitial " + adUnitId + ": show() before it loaded");
    }
}
