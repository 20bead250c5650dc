/*
 * Builds LauncherActivity under Robolectric, prints the text of every visible TextView in its
 * window and draws the window to a PNG file.
 */
package com.gardavia.photoslideshow.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The start: `mvn -q test -Dtest=StartApp` opens LauncherActivity, prints what it shows and draws it to target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup runs the activity through create, start and resume, so the window is measured and
        // laid out; a zero width or height would make createBitmap throw.
        View screen = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        FileOutputStream out = new FileOutputStream("target/launcher.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("LauncherActivity drawn to target/launcher.png");
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE returns at once, so its whole subtree
     * is skipped, and TextView subclasses such as Button print under their own class names.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
