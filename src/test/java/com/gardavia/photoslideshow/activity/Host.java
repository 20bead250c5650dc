package com.gardavia.photoslideshow.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.gardavia.photoslideshow.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the device gives the app, set up for Robolectric: the picker's answer, the media store and media info. */
public class Host {
    /** Every clip here is a copy of the raw clip _1, six seconds long. */
    public static final int CLIP_MS = 6000;

    /** Opens the launcher, picks one photo per colour and returns the intent it starts. */
    public static Intent pickPhotos(File folder, int... colours) throws IOException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.btn_pick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        ClipData photos = null;
        for (int i = 0; i < colours.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(300 - 100 * (i % 2), 200 + 100 * (i % 2), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            File file = new File(folder, "photo" + i + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (photos == null) {
                photos = new ClipData("photos", new String[]{"image/png"}, item);
            } else {
                photos.addItem(item);
            }
        }
        Intent answer = new Intent();
        answer.setClipData(photos);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, answer);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Copies the raw clip _1 to folder/name; returns its path. */
    public static String clip(File folder, String name) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.copy(new File("src/main/res/raw/_1.mp3").toPath(), file.toPath());
        return file.getAbsolutePath();
    }

    /** MediaPlayer plays whatever it is given as one of the clips. */
    public static void clipsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
    }

    /** The media store lists the files in folder as music, by title, and they play. */
    public static void deviceMusic(final File folder) {
        clipsPlay();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                File[] files = folder.listFiles();
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    String title = files[i].getName().replaceFirst("\\.[^.]*$", "");
                    Object[] row = {i + 1, title, files[i].getAbsolutePath(), files[i].getName(), CLIP_MS};
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** Whether two colours differ by little more than JPEG's rounding. */
    public static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper until done answers true (background work may take a while). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (shadowOf(Looper.getMainLooper()).idle(); !done.call(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
