package com.gardavia.photoslideshow.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.model.ImageData;
import com.gardavia.photoslideshow.util.BitmapUtils;
import com.gardavia.photoslideshow.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Shows the arranged photos one after another while the chosen song plays. */
public class PreviewActivity extends AppCompatActivity {
    static final int SLIDE_MS = 2000;
    private static final int REQUEST_ARRANGE = 1;
    // The song category that the online songs screen lists.
    private static final String ONLINE_SONGS_ID = "15";
    private MyApplication myApp;
    private ImageView imageView;
    MediaPlayer mediaPlayer;
    // The song's path and file time, so that a song saved again under the same path plays anew.
    private String playing;
    private int position;
    private final Handler handler = new Handler();
    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            ArrayList<ImageData> images = myApp.getSelectedImages();
            if (!images.isEmpty()) {
                position = position < images.size() ? position : 0;
                imageView.setImageBitmap(BitmapUtils.decode(images.get(position++).getImagePath()));
            }
            handler.postDelayed(this, SLIDE_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        myApp = MyApplication.getInstance();
        imageView = (ImageView) findViewById(R.id.iv_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.preview);
        UiUtils.styleTitle(this, title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a drag on the arrange screen the show goes on from the first photo that moved.
        if (myApp.orderChanged) {
            position = myApp.minChangedPosition;
            myApp.orderChanged = false;
            myApp.minChangedPosition = Integer.MAX_VALUE;
        }
        handler.post(nextSlide);
        playSong();
    }

    private void playSong() {
        String path = myApp.getMusicData().getPath();
        if (path == null) {
            return;
        }
        String song = path + "@" + new File(path).lastModified();
        if (song.equals(playing)) {
            mediaPlayer.start();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setLooping(true);
            player.prepare();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = player;
            playing = song;
            mediaPlayer.start();
        } catch (IOException e) {
            player.release();
            Crashlytics.log("PreviewActivity, can't play " + path + ": " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(nextSlide);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_arrange) {
            startActivityForResult(new Intent(this, ImageEditActivity.class).putExtra("extra_from_preview", true), REQUEST_ARRANGE);
        } else if (itemId == R.id.menu_song_device) {
            startActivity(new Intent(this, NewSongEditActivity.class));
        } else if (itemId == R.id.menu_song_online) {
            startActivity(new Intent(this, ListSongsActivity.class).putExtra("id", ONLINE_SONGS_ID));
        }
        return super.onOptionsItemSelected(item);
    }
}
