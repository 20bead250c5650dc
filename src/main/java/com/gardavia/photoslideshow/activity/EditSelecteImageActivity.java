package com.gardavia.photoslideshow.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.util.BitmapUtils;
import com.gardavia.photoslideshow.util.UiUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/** Flips the photo at IMAGE_SOURCE left to right; Done writes it back and returns IMAGE_POS. */
public class EditSelecteImageActivity extends AppCompatActivity {
    private String imagePath;
    private int imagePosition;
    private Bitmap bitmap;
    private boolean flipped;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.edit_image);
        UiUtils.styleTitle(this, title);
        imagePath = getIntent().getStringExtra("IMAGE_SOURCE");
        imagePosition = getIntent().getIntExtra("IMAGE_POS", -1);
        bitmap = BitmapUtils.decode(imagePath);
        imageView = (ImageView) findViewById(R.id.iv_image);
        imageView.setImageBitmap(bitmap);
        findViewById(R.id.btn_flip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix mirror = new Matrix();
                mirror.preScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
                imageView.setImageBitmap(bitmap);
                flipped = !flipped;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        menu.removeItem(R.id.menu_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            if (flipped) {
                try (FileOutputStream out = new FileOutputStream(imagePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    Crashlytics.log("EditSelecteImageActivity, write of " + imagePath + " failed: " + e.getMessage());
                }
            }
            setResult(RESULT_OK, new Intent().putExtra("IMAGE_POS", imagePosition));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
