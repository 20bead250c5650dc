/*
 * Runs NewSongEditActivity over device music that Host builds from temp folders, checking the
 * sorted and checked song list, switching songs, the bundled clips used when the device has none,
 * the empty case, closing while songs load, and trimming on save. open makes a music folder,
 * points device music at it and waits until mediaPlayer is set, which marks the end of loading.
 * seconds runs ffprobe and is also used by ListSongsActivityTest, so both need ffprobe on the
 * PATH.
 */
package com.gardavia.photoslideshow.activity;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import io.apptik.widget.MultiSlider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSongEditActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NewSongEditActivity open(String... songs) throws Exception {
        // TemporaryFolder.newFolder throws if the folder exists, so open can be called once per
        // test.
        File music = folder.newFolder("music");
        for (String song : songs) {
            Host.clip(music, song);
        }
        Host.deviceMusic(music);
        final NewSongEditActivity activity = Robolectric.buildActivity(NewSongEditActivity.class).setup().get();
        Host.waitFor(() -> activity.mediaPlayer != null);
        return activity;
    }

    /**
     * Each row's itemView is a CheckBox whose text is the song name and whose check marks the song
     * being played.
     */
    private static CheckBox row(NewSongEditActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMusicList);
        return (CheckBox) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The length of an audio file in seconds, as ffprobe reads it. */
    static double seconds(String path) throws Exception {
        // Logs only errors and prints the format duration alone, without a key, so the first line
        // is just the seconds; if ffprobe prints nothing, readLine returns null and parseDouble
        // throws.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
        return Double.parseDouble(new BufferedReader(new InputStreamReader(ffprobe.getInputStream())).readLine());
    }

    @Test
    public void listsDeviceMusicByTitleAndPlaysThePickedSong() throws Exception {
        // The files are given out of order and listed by title, so a.mp3 comes first.
        NewSongEditActivity activity = open("b.mp3", "a.mp3");
        assertEquals("a.mp3", row(activity, 0).getText().toString());
        assertEquals("b.mp3", row(activity, 1).getText().toString());
        // The first row is checked and its file starts playing.
        assertTrue(row(activity, 0).isChecked());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(new File(folder.getRoot(), "music/a.mp3").getPath()), shadowOf(activity.mediaPlayer).getDataSource());

        row(activity, 1).performClick();
        // The check moves after the click has been handled, so the test polls for the old row to
        // clear.
        Host.waitFor(() -> !row(activity, 0).isChecked());
        assertTrue(row(activity, 1).isChecked());
        assertEquals("b.mp3", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());
        assertEquals(DataSource.toDataSource(new File(folder.getRoot(), "music/b.mp3").getPath()), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void withNoDeviceMusicListsTheBundledClips() throws Exception {
        // With no device music the four bundled clips are listed and copied into the app
        // directory, each non-empty.
        NewSongEditActivity activity = open();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rvMusicList)).getAdapter().getItemCount());
        for (int n = 1; n <= 4; n++) {
            assertEquals("Basic_audio_" + n, row(activity, n - 1).getText().toString());
            assertTrue(new File(FileUtils.getAppDirectory() + "/audio_basic_" + n + ".mp3").length() > 0);
        }
    }

    @Test
    public void withNoSongsAtAllTheScreenLoadsEmptyAndSavesNothing() throws Exception {
        File app = new File(FileUtils.getAppDirectory());
        // A plain file at the app directory's path stops the bundled clips from being written, and
        // device music is empty, so nothing can be listed.
        FileUtils.deleteFile(app);
        app.createNewFile();
        try {
            Host.deviceMusic(folder.newFolder("music"));
            NewSongEditActivity activity = Robolectric.buildActivity(NewSongEditActivity.class).setup().get();
            Dialog loading = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> !loading.isShowing());
            // With nothing to play, no player is made.
            assertNull(activity.mediaPlayer);
            // Saving with no song closes its dialog, keeps the activity open and sets no music
            // path.
            activity.findViewById(R.id.save_file_audio).performClick();
            Dialog saving = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> !saving.isShowing());
            assertFalse(activity.isFinishing());
            assertNull(MyApplication.getInstance().getMusicData().getPath());
        } finally {
            // The temp image and audio directories are recreated whether or not the test passed,
            // since later tests write into them.
            app.delete();
            FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
            FileUtils.TEMP_DIRECTORY_AUDIO.mkdirs();
        }
    }

    @Test
    public void closingWhileSongsLoadStartsNoPlayer() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Holds the song load so it can run only after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Host.deviceMusic(folder.newFolder("music"));
        ActivityController<NewSongEditActivity> controller = Robolectric.buildActivity(NewSongEditActivity.class).setup();
        controller.pause().stop().destroy();
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // A load that finishes after destroy makes no player.
        assertNull(controller.get().mediaPlayer);
    }

    @Test
    public void saveCutsTheTrimmedRangeForThePreview() throws Exception {
        NewSongEditActivity activity = open("a.mp3");
        MultiSlider slider = (MultiSlider) activity.findViewById(R.id.rangeSeekbar);
        // The thumbs take milliseconds: 1000 shows as 00:01 and 4000 as 00:04.
        slider.getThumb(0).setValue(1000);
        slider.getThumb(1).setValue(4000);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.stop_time)).getText().toString());
        activity.findViewById(R.id.save_file_audio).performClick();
        Host.waitFor(activity::isFinishing);
        String saved = MyApplication.getInstance().getMusicData().getPath();
        assertEquals(new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3").getPath(), saved);
        // The cut keeps 4000 − 1000 = 3000 ms, so ffprobe must read 3 seconds within 0.3.
        assertEquals(3, seconds(saved), 0.3);
    }
}
