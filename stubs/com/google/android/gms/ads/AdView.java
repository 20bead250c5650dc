// Stand-in for the Google Mobile Ads SDK's banner AdView (not served here). There is no ad
// service: every load is logged under the tag "Ads" and reported to the listener as a failure.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // There is no check here, whereas the SDK throws IllegalStateException if the ad size or
        // unit ID is unset before loadAd.
        reportNoFill("banner", adUnitId, adListener);
    }

    /**
     * This is empty in this stub, whereas the SDK's pause and resume halt and restart the ad's
     * refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }

    /** Like the SDK, the result reaches the listener later, on the main thread. */
    static void reportNoFill(String kind, String unitId, final AdListener listener) {
        Log.i("Ads", kind + " " + unitId + ": no ad service, load failed");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }
}
