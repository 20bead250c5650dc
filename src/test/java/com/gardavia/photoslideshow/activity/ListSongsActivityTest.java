/*
 * Runs ListSongsActivity against a local SongsServer that serves clips from the temp folder,
 * checking the song list, playback, error toasts, closing while songs load, and saving a trimmed
 * song. Before each test two clips are made under the folder 15, the server starts on a free port
 * and its URL goes into AppConfig.songsServer, which the activity reads, and the server is stopped
 * after each test. The id extra 15 matches the clips' folder, so the list for that id holds both
 * clips.
 */
package com.gardavia.photoslideshow.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardavia.photoslideshow.AppConfig;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.sun.net.httpserver.HttpServer;
import com.videolib.libffmpeg.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import io.apptik.widget.MultiSlider;
import songsserver.SongsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListSongsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SongsServer server;

    @Before
    public void startTheSongsServer() throws Exception {
        // Each name is split on the dash into artist and title, as the row assertions show: Ann
        // below First.
        Host.clip(folder.getRoot(), "15/Ann - First.mp3");
        Host.clip(folder.getRoot(), "15/Bob - Second.mp3");
        // Port 0 lets the system pick a free port, and getUrl reports the one chosen.
        server = new SongsServer(0, folder.getRoot());
        AppConfig.songsServer = server.getUrl();
        Host.clipsPlay();
    }

    @After
    public void stopTheSongsServer() {
        server.stop();
    }

    private static ListSongsActivity open() throws Exception {
        final ListSongsActivity activity = Robolectric.buildActivity(ListSongsActivity.class, new Intent().putExtra("id", "15")).setup().get();
        // The list arrives from a network task, so the test polls until the adapter is set.
        Host.waitFor(() -> ((ListView) activity.findViewById(R.id.list_song)).getAdapter() != null);
        return activity;
    }

    /**
     * The URL the activity is expected to stream: the files path under the server, with spaces
     * encoded as %20.
     */
    private String media(String name) {
        return server.getUrl() + "/files/15/" + name.replace(" ", "%20");
    }

    @Test
    public void listsTheServersSongsAndPlaysTheTappedOne() throws Exception {
        ListSongsActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list_song);
        assertEquals(2, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("First", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Ann", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("First", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());
        // The first song starts playing once the list loads.
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(media("Ann - First.mp3")), shadowOf(activity.mediaPlayer).getDataSource());

        // Taps position 1; idling runs the posted work that switches the title and the player's
        // source.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());
        assertEquals(DataSource.toDataSource(media("Bob - Second.mp3")), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void aBadAnswerOrNoAnswerShowsItsToast() throws Exception {
        // A loopback server on a free port that answers every path with 200 and a body that is not
        // JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        bad.start();
        AppConfig.songsServer = "http://127.0.0.1:" + bad.getAddress().getPort();
        open();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error"));
        // After stop(0) nothing listens on that port, so the second open cannot connect and shows
        // the other toast.
        bad.stop(0);
        open();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't get json from server"));
    }

    @Test
    public void aSongThatCantBeDownloadedIsNotSaved() throws Exception {
        ListSongsActivity activity = open();
        // Removing the clip after the list loads makes the download behind save fail.
        new File(folder.getRoot(), "15/Ann - First.mp3").delete();
        activity.findViewById(R.id.save_file_audio).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // The saving dialog closes, but the activity stays open and no music path is set.
        Host.waitFor(() -> !saving.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(MyApplication.getInstance().getMusicData().getPath());
    }

    @Test
    public void closingWhileSongsLoadFreesThePlayerAndStartsNoSong() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the song load can be held until the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<ListSongsActivity> controller = Robolectric.buildActivity(ListSongsActivity.class, new Intent().putExtra("id", "15")).setup();
        controller.pause().stop().destroy();
        // Running the held load after destroy leaves the player released, in the END state, with
        // no song started.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controller.get().mediaPlayer).getState());
    }

    @Test
    public void saveDownloadsAndCutsTheTrimmedRange() throws Exception {
        ListSongsActivity activity = open();
        MultiSlider slider = (MultiSlider) activity.findViewById(R.id.rangeSeekbar);
        // The thumbs take milliseconds: 1000 and 4000 give a 3000 ms range, which ffprobe must
        // read as 3 seconds within 0.3.
        slider.getThumb(0).setValue(1000);
        slider.getThumb(1).setValue(4000);
        activity.findViewById(R.id.save_file_audio).performClick();
        // The activity finishes only after the download and cut are done.
        Host.waitFor(activity::isFinishing);
        String saved = MyApplication.getInstance().getMusicData().getPath();
        assertEquals(new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3").getPath(), saved);
        assertEquals(3, NewSongEditActivityTest.seconds(saved), 0.3);
    }
}
