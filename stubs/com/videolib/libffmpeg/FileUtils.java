// Replacement for the ffmpeg helper library's FileUtils (com.videolib.libffmpeg, not served here):
// the app's working folders, and getFFmpeg hands on to the ffmpeg program on the PATH (Debian's).
package com.videolib.libffmpeg;

import android.content.Context;

import java.io.File;

public class FileUtils {
    // Under the temp folder that the platform gives the process (the app's cache on a device), so
    // that the path stays usable for as long as the process runs.
    private static final File APP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "PhotoSlideshow");
    public static final File TEMP_IMG_DIRECTORY = new File(APP_DIRECTORY, ".temp_images");
    public static final File TEMP_DIRECTORY_AUDIO = new File(APP_DIRECTORY, ".temp_audio");

    static {
        TEMP_IMG_DIRECTORY.mkdirs();
        TEMP_DIRECTORY_AUDIO.mkdirs();
    }

    public static String getAppDirectory() {
        APP_DIRECTORY.mkdirs();
        return APP_DIRECTORY.getAbsolutePath();
    }

    public static String getFFmpeg(Context context) {
        return "ffmpeg";
    }

    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
