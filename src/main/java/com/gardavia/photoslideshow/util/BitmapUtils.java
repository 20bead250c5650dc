package com.gardavia.photoslideshow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapUtils {
    public static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The photo itself, scaled to cover the whole w x h frame, cropped to it and dimmed. */
    public static Bitmap createBackground(Bitmap bitmap, int w, int h) {
        if (bitmap == null) {
            return null;
        }
        Bitmap background = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        canvas.drawBitmap(bitmap, null, centred(bitmap, w, h, Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight())), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(0x99000000);
        return background;
    }

    /** A w x h frame: the background (black without one) with the whole photo fitted and centred on it. */
    public static Bitmap compose(Bitmap bitmap, Bitmap background, int w, int h) {
        Bitmap composed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (background != null) {
            canvas.drawBitmap(background, null, new RectF(0, 0, w, h), paint);
        } else {
            canvas.drawColor(Color.BLACK);
        }
        canvas.drawBitmap(bitmap, null, centred(bitmap, w, h, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight())), paint);
        return composed;
    }

    private static RectF centred(Bitmap bitmap, int w, int h, float scale) {
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        return new RectF((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
    }
}
