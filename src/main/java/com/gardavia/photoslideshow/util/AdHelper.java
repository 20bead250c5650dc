package com.gardavia.photoslideshow.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
    public static InterstitialAd loadInterstitial(Context context, String unitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    public static AdView loadBanner(Context context, String unitId, AdListener listener) {
        AdView banner = new AdView(context);
        banner.setAdUnitId(unitId);
        banner.setAdListener(listener);
        banner.loadAd(new AdRequest.Builder().build());
        return banner;
    }

    /** Adds the loaded banner to the container, once. */
    public static void addBanner(LinearLayout container, AdView banner) {
        if (banner.getParent() == null) {
            container.addView(banner);
        }
    }
}
