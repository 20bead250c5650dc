/*
 * Drives ImageEditActivity under Robolectric with one solid-colour photo per colour and checks the
 * list it builds, the composed temp JPEGs, dragging, zooming, the editor round trip, the done,
 * home and back flows, and ad loading. Almost every test goes through open, which builds the
 * activity from Host.pickPhotos, waits on the activity's loadTask and then drains the main looper
 * so the task's posted results reach the RecyclerView. The selection is MyApplication's shared
 * list, read through images(), so assertions inspect that list rather than the activity's fields.
 * Tests that break TEMP_IMG_DIRECTORY rebuild it before they end, because later tests write their
 * composed JPEGs there.
 */
package com.gardavia.photoslideshow.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.model.ImageData;
import com.gardavia.photoslideshow.util.AdHelper;
import com.gardavia.photoslideshow.util.BitmapUtils;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {
    /**
     * Gives each test a fresh root for the picked photos, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so a test can drive the lifecycle after open, as backAndHomeAndResume does with pause
     * and resume; each call to open overwrites it, so only the latest activity can be driven.
     */
    private ActivityController<ImageEditActivity> controller;

    /**
     * fromPreview adds extra_from_preview, which the done and home tests show makes the activity
     * return RESULT_OK and finish instead of opening the preview; colours gives one photo per
     * value, in order.
     */
    private ImageEditActivity open(boolean fromPreview, int... colours) throws Exception {
        Intent intent = Host.pickPhotos(folder.getRoot(), colours);
        if (fromPreview) {
            intent.putExtra("extra_from_preview", true);
        }
        controller = Robolectric.buildActivity(ImageEditActivity.class, intent).setup();
        ImageEditActivity activity = controller.get();
        // Blocks until the background composing ends; without the idle after it the results posted
        // to the main looper would not yet be applied and the list would still be empty.
        activity.loadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the shared list itself, so changes made by the activity show here at once and test
     * edits reach the activity.
     */
    private static ArrayList<ImageData> images() {
        return MyApplication.getInstance().getSelectedImages();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out; the tests only
     * ask for rows of short lists, all of which are bound after open.
     */
    private static RecyclerView.ViewHolder row(ImageEditActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void eachPhotoBecomesARowWithItsComposedJpeg() throws Exception {
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvVideoAlbum);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child count equal to item count shows every row was laid out, which row() relies on.
        assertEquals(3, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_horizontal).getVisibility());
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            File jpeg = new File(images().get(i).getImagePath());
            // The composed JPEG lives in the temp directory, apart from the picked original.
            assertEquals(FileUtils.TEMP_IMG_DIRECTORY, jpeg.getParentFile());
            Bitmap composed = BitmapUtils.decode(jpeg.getPath());
            assertEquals(MyApplication.videoWidth, composed.getWidth());
            assertEquals(MyApplication.videoHeight, composed.getHeight());
            // The centre pixel keeps the photo's own colour; Host.near is used rather than
            // equality because JPEG output is lossy.
            assertTrue(Host.near(colours[i], composed.getPixel(MyApplication.videoWidth / 2, MyApplication.videoHeight / 2)));
        }
        // The upright photo leaves room at the sides: its own colour, dimmed, fills it.
        assertTrue(Host.near(0xff006600, BitmapUtils.decode(images().get(1).getImagePath()).getPixel(10, 10)));
    }

    @Test
    public void fewerThanThreePhotosRestartTheLauncher() throws Exception {
        // Two photos are below the three this screen needs, so the activity starts
        // LauncherActivity with restartRequested set; building the launcher from that intent
        // clears the flag and empties the selection.
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(LauncherActivity.restartRequested);
        Robolectric.buildActivity(LauncherActivity.class, restart).setup();
        assertFalse(LauncherActivity.restartRequested);
        assertTrue(images().isEmpty());
    }

    @Test
    public void draggingARowSwapsThePhotos() throws Exception {
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        String first = images().get(1).getOriginalPath();
        String second = images().get(2).getOriginalPath();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvVideoAlbum);
        // Calls the drag callback directly with the holders at 1 and 2, skipping the gesture; it
        // swaps the two entries, records 1 as the lowest moved position and sets orderChanged, the
        // flags PreviewActivity reads when it resumes.
        activity.touchCallback.onMoved(list, row(activity, 1), 1, row(activity, 2), 2, 0, 0);
        assertEquals(second, images().get(1).getOriginalPath());
        assertEquals(first, images().get(2).getOriginalPath());
        assertEquals(1, MyApplication.getInstance().minChangedPosition);
        assertTrue(MyApplication.getInstance().orderChanged);
    }

    @Test
    public void tappingAPhotoZoomsItUntilClosed() throws Exception {
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        // The tap opens a dialog, which getLatestDialog returns; tv_close dismisses it.
        row(activity, 0).itemView.findViewById(R.id.iv_photo).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        zoom.findViewById(R.id.tv_close).performClick();
        assertFalse(zoom.isShowing());
    }

    @Test
    public void theEditorsResultRemakesAMissingTempImage() throws Exception {
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        // The temp path is what the editor receives as IMAGE_SOURCE, so it edits the composed
        // image, not the original.
        String temp = images().get(1).getImagePath();
        row(activity, 1).itemView.findViewById(R.id.iv_edit).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditSelecteImageActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The result only reaches the activity's handler if this request code matches the one it
        // checks.
        assertEquals(1357, editor.requestCode);
        assertEquals(temp, editor.intent.getStringExtra("IMAGE_SOURCE"));
        assertEquals(1, editor.intent.getIntExtra("IMAGE_POS", -1));
        // Deleting the temp image before the result comes back makes the handler compose a new
        // one, so the path changes and the new file again has the video width.
        new File(temp).delete();
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("IMAGE_POS", 1));
        assertNotEquals(temp, images().get(1).getImagePath());
        assertEquals(MyApplication.videoWidth, BitmapUtils.decode(images().get(1).getImagePath()).getWidth());

        // A temp image that can't be written leaves the edited photo's path as it was, and the
        // one before it alone.
        String first = images().get(0).getImagePath();
        String edited = images().get(1).getImagePath();
        row(activity, 1).itemView.findViewById(R.id.iv_edit).performClick();
        editor = shadowOf(activity).getNextStartedActivityForResult();
        FileUtils.deleteFile(FileUtils.TEMP_IMG_DIRECTORY);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("IMAGE_POS", 1));
        // Rebuilt before the assertions, which only read stored paths, so later tests can write
        // here.
        FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
        assertEquals(first, images().get(0).getImagePath());
        assertEquals(edited, images().get(1).getImagePath());
    }

    @Test
    public void photosThatCantBeWrittenStillGetTheirRowsAndTheTaskEnds() throws Exception {
        // The photos are picked while the directory still exists, so only the composed writes
        // fail.
        Intent intent = Host.pickPhotos(folder.getRoot(), Color.RED, Color.GREEN, Color.BLUE);
        FileUtils.deleteFile(FileUtils.TEMP_IMG_DIRECTORY);
        // A plain file at the directory's path makes every write under it fail, and File.mkdirs
        // cannot turn that path back into a directory while the file is there.
        FileUtils.TEMP_IMG_DIRECTORY.createNewFile();
        try {
            ImageEditActivity activity = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
            // The timeout turns a task that never ends into a failure after 20 seconds instead of
            // a hung run.
            activity.loadTask.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum)).getAdapter().getItemCount());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_horizontal).getVisibility());
            // The failed photo keeps its row, with its image path left empty.
            assertEquals("", images().get(0).getImagePath());
        } finally {
            // Runs even when an assertion fails: the blocking file goes and the directory comes
            // back for later tests.
            FileUtils.TEMP_IMG_DIRECTORY.delete();
            FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
        }
    }

    /**
     * Fires menu_done through the toolbar's menu, as a tap on the item would.
     */
    private static void done(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
    }

    @Test
    public void doneEndsOrOpensThePreview() throws Exception {
        // With two photos, done shows the select_more_than_2_image toast, sets RESULT_OK and
        // finishes.
        ImageEditActivity two = open(false, Color.RED, Color.GREEN);
        done(two);
        assertEquals(two.getString(R.string.select_more_than_2_image), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(two).getResultCode());
        assertTrue(two.isFinishing());

        // Opened from the preview, done only returns RESULT_OK and finishes.
        ImageEditActivity fromPreview = open(true, Color.RED, Color.GREEN, Color.BLUE);
        done(fromPreview);
        assertEquals(Activity.RESULT_OK, shadowOf(fromPreview).getResultCode());
        assertTrue(fromPreview.isFinishing());

        // Three photos not from the preview: the activity stays open and starts PreviewActivity.
        ImageEditActivity three = open(false, Color.RED, Color.GREEN, Color.BLUE);
        done(three);
        assertFalse(three.isFinishing());
        assertEquals(PreviewActivity.class.getName(), shadowOf(three).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndHomeAndResume() throws Exception {
        ImageEditActivity fromPreview = open(true, Color.RED, Color.GREEN, Color.BLUE);
        // The home item is sent straight to onOptionsItemSelected as a RoboMenuItem; from the
        // preview it returns RESULT_OK.
        fromPreview.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(fromPreview).getResultCode());

        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        // A fourth entry added after loading is picked up on resume, which starts a new loadTask;
        // waiting on the field waits on that new task, which composes a temp file for the added
        // photo.
        images().add(new ImageData(images().get(0).getOriginalPath()));
        controller.pause().resume();
        activity.loadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rvVideoAlbum)).getAdapter().getItemCount());
        assertTrue(new File(images().get(3).getImagePath()).exists());
        // Back marks the activity cancelled and finishes it.
        activity.onBackPressed();
        assertTrue(activity.cancelled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsFallBackThroughThreeUnitsAndKeepTheirGap() throws Exception {
        ImageEditActivity activity = open(false, Color.RED, Color.GREEN, Color.BLUE);
        List<String> loads = new ArrayList<>();
        // Each message on the Ads tag begins with the ad kind and unit, ahead of a colon, and only
        // that part is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            loads.add(item.msg.split(":")[0]);
        }
        // Six loads: three banner units and three interstitial units, each tried once; with every
        // unit tried, both retry counters are back at zero and no interstitial is kept.
        assertEquals(6, loads.size());
        for (int unit = 0; unit < 3; unit++) {
            assertTrue(loads.contains("banner banner-common-" + unit));
            assertTrue(loads.contains("interstitial interstitial-go-preview-" + unit));
        }
        assertEquals(0, activity.bannerRetries);
        assertEquals(0, activity.interstitialRetries);
        assertNull(activity.interstitialAd);

        // With an interstitial time saved as now, a second open adds three logs rather than six,
        // so that recent time cuts the loads the activity makes.
        AdHelper.saveInterstitialTime(activity, System.currentTimeMillis());
        open(false, Color.RED, Color.GREEN, Color.BLUE);
        assertEquals(9, ShadowLog.getLogsForTag("Ads").size());
    }
}
