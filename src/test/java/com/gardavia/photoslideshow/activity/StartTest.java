/*
 * Runs under Robolectric and checks three things after Host.pickPhotos is given a scratch folder
 * and three colours: the returned intent targets ImageEditActivity, the application singleton then
 * holds three selected images, and each image's original path decodes to a non-null result.
 */
package com.gardavia.photoslideshow.activity;

import android.graphics.Color;
import android.content.Intent;

import com.gardavia.photoslideshow.MyApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so files written in
     * one run never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedPhotosReachTheArrangeScreen() throws Exception {
        Intent next = Host.pickPhotos(folder.getRoot(), Color.RED, Color.GREEN, Color.BLUE);
        assertEquals(ImageEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, MyApplication.getInstance().getSelectedImages().size());
        for (int i = 0; i < 3; i++) {
            assertNotNull(com.gardavia.photoslideshow.util.BitmapUtils.decode(MyApplication.getInstance().getSelectedImages().get(i).getOriginalPath()));
        }
    }
}
