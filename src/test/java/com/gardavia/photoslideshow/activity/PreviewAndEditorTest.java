/*
 * Covers PreviewActivity's slideshow and menu and EditSelecteImageActivity's flip. The first test
 * runs the real chain: ImageEditActivity composes three photos, its done action yields the intent
 * that starts PreviewActivity, and the song set through choose is the one the preview plays.
 * choose puts a SongItem with only a path into MyApplication as the selected music. assertShows
 * reads the centre pixel of the view's bitmap and fails on the cast unless the view holds a
 * BitmapDrawable.
 */
package com.gardavia.photoslideshow.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.model.SongItem;
import com.gardavia.photoslideshow.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void choose(String path) {
        SongItem song = new SongItem();
        song.setPath(path);
        MyApplication.getInstance().setSelectedMusic(song);
    }

    private static void assertShows(ImageView view, int colour) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(Host.near(colour, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    @Test
    public void showsThePhotosInTurnWhileTheChosenSongPlays() throws Exception {
        ImageEditActivity arrange = Robolectric.buildActivity(ImageEditActivity.class,
                Host.pickPhotos(folder.getRoot(), Color.RED, Color.GREEN, Color.BLUE)).setup().get();
        arrange.loadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) arrange.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
        // Device music points at the temp root before the song clip is made there.
        Host.deviceMusic(folder.getRoot());
        String song = Host.clip(folder.getRoot(), "song.mp3");
        choose(song);
        // The preview starts from the exact intent the arrange screen sent.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, shadowOf(arrange).getNextStartedActivity()).setup();
        PreviewActivity preview = controller.get();
        ImageView view = (ImageView) preview.findViewById(R.id.iv_preview);
        // Idling shows the current slide and idleFor moves the clock one slide on; red comes back
        // fourth because after the third slide the show starts again at the first.
        for (int colour : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.RED}) {
            shadowOf(Looper.getMainLooper()).idle();
            assertShows(view, colour);
            shadowOf(Looper.getMainLooper()).idleFor(PreviewActivity.SLIDE_MS, TimeUnit.MILLISECONDS);
        }
        assertTrue(preview.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(song), shadowOf(preview.mediaPlayer).getDataSource());

        // Back from the arrange screen, with the first and last photo swapped, and from a song screen.
        controller.pause();
        // Sets the same flags a drag sets in ImageEditActivity, with position 0 as the lowest
        // changed, so the resumed preview takes up the new order.
        Collections.swap(MyApplication.getInstance().getSelectedImages(), 0, 2);
        MyApplication.getInstance().orderChanged = true;
        MyApplication.getInstance().minChangedPosition = 0;
        String other = Host.clip(folder.getRoot(), "other.mp3");
        choose(other);
        // On resume the first slide is the swapped-in blue photo and the newly chosen song plays.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(view, Color.BLUE);
        assertEquals(DataSource.toDataSource(other), shadowOf(preview.mediaPlayer).getDataSource());
        assertTrue(preview.mediaPlayer.isPlaying());
    }

    @Test
    public void menuOpensTheArrangeAndSongScreens() {
        // Built with no intent extras.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_arrange, 0);
        ShadowActivity.IntentForResult arrange = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(ImageEditActivity.class.getName(), arrange.intent.getComponent().getClassName());
        // Opened for a result with extra_from_preview, so its done action returns here instead of
        // opening another preview.
        assertTrue(arrange.intent.hasExtra("extra_from_preview"));
        menu.performIdentifierAction(R.id.menu_song_device, 0);
        assertEquals(NewSongEditActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_song_online, 0);
        Intent online = shadowOf(preview).getNextStartedActivity();
        assertEquals(ListSongsActivity.class.getName(), online.getComponent().getClassName());
        // The online song screen gets the id 15, the same id ListSongsActivityTest passes.
        assertEquals("15", online.getStringExtra("id"));
    }

    @Test
    public void theEditorFlipsThePhotoInPlaceAndReturnsItsPosition() throws Exception {
        // A video-sized image, red on the left half and blue on the right, from the middle column
        // to the edge.
        Bitmap halves = Bitmap.createBitmap(MyApplication.videoWidth, MyApplication.videoHeight, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(MyApplication.videoWidth / 2, 0, MyApplication.videoWidth, MyApplication.videoHeight, blue);
        File photo = folder.newFile("composed.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Even at quality 100 JPEG is lossy, so the checks below use Host.near.
        halves.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // Position 2 is only carried: the editor must hand it back unchanged in its result.
        Intent intent = new Intent().putExtra("IMAGE_SOURCE", photo.getPath()).putExtra("IMAGE_POS", 2);
        EditSelecteImageActivity editor = Robolectric.buildActivity(EditSelecteImageActivity.class, intent).setup().get();
        // The flip mirrors the image left to right and done writes it over the same file at the
        // same size, so the left side turns blue and the right red; sampling 10 pixels in from
        // each edge keeps clear of the seam.
        editor.findViewById(R.id.btn_flip).performClick();
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
        Bitmap flipped = BitmapUtils.decode(photo.getPath());
        assertEquals(MyApplication.videoWidth, flipped.getWidth());
        assertEquals(MyApplication.videoHeight, flipped.getHeight());
        assertTrue(Host.near(Color.BLUE, flipped.getPixel(10, 10)));
        assertTrue(Host.near(Color.RED, flipped.getPixel(MyApplication.videoWidth - 10, 10)));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(2, shadowOf(editor).getResultIntent().getIntExtra("IMAGE_POS", -1));
    }
}
