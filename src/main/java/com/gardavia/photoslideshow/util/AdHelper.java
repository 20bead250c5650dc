package com.gardavia.photoslideshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.videolib.libffmpeg.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    // The least time between two interstitials.
    static final long INTERSTITIAL_GAP_MS = 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    public static boolean canShowInterstitial(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong("last_interstitial", 0) >= INTERSTITIAL_GAP_MS;
    }

    public static void saveInterstitialTime(Context context, long time) {
        prefs(context).edit().putLong("last_interstitial", time).apply();
    }

    /** Leaves a breadcrumb in the crash log that the screen came back to the front. */
    public static void onResumed(Activity activity) {
        Crashlytics.log(activity.getClass().getSimpleName() + " resumed");
    }

    /** Copies the raw clip rawId to the bundled song songNumber that NewSongEditActivity lists. */
    public static void copyRawAudio(Context context, int rawId, int songNumber) throws IOException {
        copy(context.getResources().openRawResource(rawId), new FileOutputStream(FileUtils.getAppDirectory() + "/audio_basic_" + songNumber + ".mp3"));
    }

    /** Writes all of in to out, and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
