package com.gardavia.photoslideshow.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.model.ImageData;
import com.gardavia.photoslideshow.util.AdHelper;
import com.gardavia.photoslideshow.util.UiUtils;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LauncherActivity extends AppCompatActivity {
    /** Set by ImageEditActivity with too few photos: the launcher starts anew with none. */
    public static boolean restartRequested;
    private static final int PICK_IMAGES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        UiUtils.styleTitle(this, title);
        if (restartRequested) {
            restartRequested = false;
            MyApplication.getInstance().getSelectedImages().clear();
        }
        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, PICK_IMAGES);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Each picked image is copied to a file of the app's own, which the arrange screen decodes.
        ArrayList<ImageData> images = MyApplication.getInstance().getSelectedImages();
        images.clear();
        for (int i = 0; i < uris.size(); i++) {
            File file = new File(FileUtils.getAppDirectory(), "picked_" + System.currentTimeMillis() + "_" + i);
            try {
                AdHelper.copy(getContentResolver().openInputStream(uris.get(i)), new FileOutputStream(file));
                images.add(new ImageData(file.getAbsolutePath()));
            } catch (IOException e) {
                Crashlytics.log("LauncherActivity, copy of " + uris.get(i) + " failed: " + e.getMessage());
            }
        }
        startActivity(new Intent(this, ImageEditActivity.class));
    }
}
