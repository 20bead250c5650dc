package com.gardavia.photoslideshow;

import android.app.Application;

import com.gardavia.photoslideshow.model.ImageData;
import com.gardavia.photoslideshow.model.SongItem;

import java.util.ArrayList;

public class MyApplication extends Application {
    // The slideshow's frame: 3:2, the shape of the arrange screen's zoom dialog.
    public static int videoWidth = 720;
    public static int videoHeight = 480;
    private static MyApplication instance;
    private final ArrayList<ImageData> selectedImages = new ArrayList<>();
    private SongItem selectedMusic = new SongItem();
    public int screenWidth;
    public int screenHeight;
    // The first position that a drag on the arrange screen moved, and whether any moved, until the
    // preview has shown the new order.
    public int minChangedPosition = Integer.MAX_VALUE;
    public boolean orderChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public ArrayList<ImageData> getSelectedImages() {
        return selectedImages;
    }

    /** The song that the preview plays: the one that either song screen handed over last. */
    public SongItem getMusicData() {
        return selectedMusic;
    }

    public void setSelectedMusic(SongItem song) {
        selectedMusic = song;
    }
}
