package com.gardavia.photoslideshow.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Locale;

public class UiUtils {
    /** mm:ss */
    public static String formatTime(long ms) {
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** The look of every screen's toolbar title. */
    public static void styleTitle(Activity activity, TextView textView) {
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
    }
}
