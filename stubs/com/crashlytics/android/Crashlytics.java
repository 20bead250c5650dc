// Stand-in for Crashlytics (not served here): log(String) writes the message to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        // This only writes to logcat, whereas the real Crashlytics.log(String) keeps the message
        // for the next crash report.
        Log.i("Crashlytics", message);
    }
}
