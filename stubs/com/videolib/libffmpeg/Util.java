// Replacement for the ffmpeg helper library's Util (com.videolib.libffmpeg, not served here):
// the process checks that the app makes around its ffmpeg runs.
package com.videolib.libffmpeg;

public class Util {
    public static boolean isProcessCompleted(Process process) {
        try {
            if (process == null) {
                return true;
            }
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException stillRunning) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
