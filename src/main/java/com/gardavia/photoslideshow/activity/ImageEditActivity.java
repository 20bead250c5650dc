/*
 * Shows the app-wide list of selected images as a vertical list that can be reordered by dragging,
 * and builds a composed JPEG in a temp directory for each image that lacks one. Setup runs in
 * onCreate, which binds the views, builds the list and starts ThumbnailTask; the task writes image
 * paths into the shared MyApplication list and publishes one progress step per index, and each
 * step adds a row to the adapter. Dragging swaps adapter items and records the lowest changed
 * index and an order-changed flag on the application. Tapping an item can open the editor or a
 * zoom dialog, and done or back either returns RESULT_OK to the caller or moves on to
 * PreviewActivity. Banner and interstitial ads are loaded from three unit ids in turn, falling
 * back to the next one after each load failure.
 */
package com.gardavia.photoslideshow.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.videolib.libffmpeg.FileUtils;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.AppConfig;
import com.gardavia.photoslideshow.adapters.ImageEditAdapter;
import com.gardavia.photoslideshow.util.AdHelper;
import com.gardavia.photoslideshow.util.BitmapUtils;
import com.gardavia.photoslideshow.util.UiUtils;
import com.gardavia.photoslideshow.view.EmptyRecyclerView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Every piece of state below lives on the UI thread except the selected-image list, which
 * ThumbnailTask also reads and writes from its worker thread.
 */
public class ImageEditActivity extends AppCompatActivity {
    /**
     * Counts banner fallback loads made so far, from 0 to 2; it is reset after a successful load
     * or once all three units have failed.
     */
    int bannerRetries;
    /**
     * Set by back navigation to stop the generation loop between images; onPreExecute clears it
     * for each new run.
     */
    boolean cancelled;
    LinearLayout bannerContainer;
    ItemTouchHelper.Callback touchCallback;
    RequestManager imageLoader;
    public boolean fromPreview;
    /**
     * Row image size in pixels, computed in setUpList from the screen width and the two row button
     * icons.
     */
    public int itemSize;
    ProgressBar progressBar;
    /**
     * The current generation task; onResume reads its running flag so that two runs don't overlap.
     */
    ThumbnailTask loadTask;
    int screenWidth;
    private Toast toast;
    private EmptyRecyclerView recyclerView;
    private ImageEditAdapter adapter;
    public MyApplication myApp;
    private Toolbar toolbar;
    /**
     * Counts interstitial fallback loads, from 0 to 2, in the same way as bannerRetries.
     */
    int interstitialRetries;
    /**
     * Set while the editor activity is open so that a second tap can't launch it again.
     */
    boolean editing;
    int editPosition;
    InterstitialAd interstitialAd;
    private AdView bannerAd;

    /**
     * An editPosition of -1 means no image is being edited; the drag callback is created here so
     * that setUpList can attach it.
     */
    public ImageEditActivity() {
        this.touchCallback = new DragSortCallback();
        this.fromPreview = false;
        this.itemSize = 0;
        this.bannerContainer = null;
        this.bannerRetries = 0;
        this.cancelled = false;
        this.editPosition = -1;
        this.editing = false;
    }

    /**
     * Returns without loading when ads are off or AdHelper refuses an interstitial now; on success
     * the ad is only kept, and openPreview decides when to show it.
     */
    private void loadInterstitialAd(final String unitId) {
        if (AppConfig.adsEnabled) {
            if (!AdHelper.canShowInterstitial(this)) {
                return;
            }
            this.interstitialAd = AdHelper.loadInterstitial(this, unitId, new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the ad is what moves the user on to the preview, so showing the ad
                    // in openPreview replaces the direct startActivity call.
                    ImageEditActivity.this.getActivityContext().startActivity(new Intent(ImageEditActivity.this.getActivityContext(), PreviewActivity.class));
                }

                public void onAdFailedToLoad(final int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The first failure loads unit 1 and the second loads unit 2; a third failure
                    // drops the ad and resets the count, so openPreview then starts the preview
                    // directly.
                    if (ImageEditActivity.this.interstitialRetries < 2) {
                        ++ImageEditActivity.this.interstitialRetries;
                        if (ImageEditActivity.this.interstitialRetries == 1) {
                            ImageEditActivity.this.loadInterstitialAd(ImageEditActivity.this.getString(R.string.inter_go_preview_1));
                        } else {
                            if (ImageEditActivity.this.interstitialRetries != 2) {
                                return;
                            }
                            ImageEditActivity.this.loadInterstitialAd(ImageEditActivity.this.getString(R.string.inter_go_preview_2));
                        }
                    } else {
                        ImageEditActivity.this.interstitialAd = null;
                        ImageEditActivity.this.interstitialRetries = 0;
                    }
                }

                public void onAdOpened() {
                    super.onAdOpened();
                    // Stores the moment the ad opened through AdHelper, which is the same helper
                    // that canShowInterstitial consults.
                    AdHelper.saveInterstitialTime(ImageEditActivity.this.getActivityContext(), System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Unlike the interstitial, the banner is not gated by a timing check, only by the global ads
     * flag.
     */
    private void loadBannerAd(final String unitId) {
        if (AppConfig.adsEnabled) {
            this.bannerAd = AdHelper.loadBanner(this, unitId, new AdListener() {
                public void onAdFailedToLoad(final int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Hides the failed view so that no empty space stays in the layout while the
                    // next unit loads.
                    if (ImageEditActivity.this.bannerAd != null) {
                        ImageEditActivity.this.bannerAd.setVisibility(View.GONE);
                    }
                    if (ImageEditActivity.this.bannerRetries < 2) {
                        ++ImageEditActivity.this.bannerRetries;
                        if (ImageEditActivity.this.bannerRetries == 1) {
                            ImageEditActivity.this.loadBannerAd(ImageEditActivity.this.getString(R.string.banner_common_1));
                        } else {
                            if (ImageEditActivity.this.bannerRetries != 2) {
                                return;
                            }
                            ImageEditActivity.this.loadBannerAd(ImageEditActivity.this.getString(R.string.banner_common_2));
                        }
                    } else {
                        // After the third failure the count returns to 0 and no further load is
                        // attempted here.
                        ImageEditActivity.this.bannerRetries = 0;
                    }
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    ImageEditActivity.this.bannerRetries = 0;
                    if (ImageEditActivity.this.bannerAd != null) {
                        ImageEditActivity.this.bannerAd.setVisibility(View.VISIBLE);
                    }
                    // The banner is added to the bottom container only after it has loaded.
                    AdHelper.addBanner(ImageEditActivity.this.bannerContainer, ImageEditActivity.this.bannerAd);
                }
            });
        }
    }

    /**
     * Must run before setUpList, which uses recyclerView, toolbar and progressBar.
     */
    private void bindViews() {
        this.recyclerView = (EmptyRecyclerView) this.findViewById(R.id.rvVideoAlbum);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_horizontal);
    }

    private void setUpList() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        final Drawable arrangeIcon = this.getResources().getDrawable(R.drawable.btn_arrange);
        final Drawable editIcon = this.getResources().getDrawable(R.drawable.btn_edit);
        // Leaves room for the two icons and a 40dp margin, then takes two thirds of the rest, with
        // the multiplication done before the integer division; for example, a width of 1080 with
        // two 96px icons and 40dp = 120px gives (1080 - 96 - 96 - 120) * 2 / 3 = 512.
        this.itemSize = (this.screenWidth - arrangeIcon.getIntrinsicWidth() - editIcon.getIntrinsicWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getResources().getDisplayMetrics())) * 2 / 3;
        this.adapter = new ImageEditAdapter(this, !this.fromPreview, true);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setEmptyView(this.findViewById(R.id.list_empty));
        // The adapter holds the helper so that rows can start drags, and the helper is attached
        // only after the adapter is set.
        final ItemTouchHelper helper = new ItemTouchHelper(this.touchCallback);
        this.adapter.setTouchHelper(helper);
        this.recyclerView.setAdapter(this.adapter);
        helper.attachToRecyclerView(this.recyclerView);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        final TextView textView = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
        textView.setText(this.getString(R.string.arrange_images));
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        UiUtils.styleTitle(this, textView);
        (this.loadTask = new ThumbnailTask()).execute();
        this.bannerContainer = (LinearLayout) this.findViewById(R.id.ll_banner_bottom);
        // The first banner load uses unit 0, and the failure listener moves on to units 1 and 2.
        this.loadBannerAd(this.getString(R.string.banner_common_0));
    }

    /**
     * Coming from preview, or with two images or fewer, the activity hands RESULT_OK back and
     * closes; with three or more images and no preview caller, for example 5 images, it goes on to
     * the preview.
     */
    private void finishOrPreview() {
        if (this.fromPreview || this.myApp.getSelectedImages().size() <= 2) {
            this.setResult(RESULT_OK);
            this.finish();
        } else {
            this.openPreview();
        }
    }

    /**
     * If a loaded interstitial is shown, its onAdClosed listener opens PreviewActivity; otherwise
     * the preview opens at once.
     */
    private void openPreview() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        } else {
            this.startActivity(new Intent(this, PreviewActivity.class));
        }
    }

    /**
     * Lets the anonymous ad listeners reach this activity as a Context.
     */
    public Context getActivityContext() {
        return this;
    }

    /**
     * Ignored while editing is true; the flag is cleared in onActivityResult on RESULT_OK and in
     * onResume.
     */
    public void openEditor(final int editPosition) {
        if (!this.editing) {
            this.editing = true;
            this.editPosition = editPosition;
            final Intent intent = new Intent(this, EditSelecteImageActivity.class);
            intent.putExtra("IMAGE_SOURCE", this.myApp.getSelectedImages().get(editPosition).getImagePath());
            intent.putExtra("IMAGE_POS", this.editPosition);
            // onActivityResult acts on resultCode and the IMAGE_POS extra returned by the editor,
            // not on this request code.
            this.startActivityForResult(intent, 1357);
        }
    }

    /**
     * Posting to the view's queue makes the refresh run on the UI thread after the current
     * message, so callers outside a safe point in the layout can use it.
     */
    public void refreshItems() {
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ImageEditActivity.this.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens a modal, untitled dialog that can only be closed with its close button.
     */
    public void showZoomDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.zoom_image);
        final WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        attributes.copyFrom(dialog.getWindow().getAttributes());
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.CENTER;
        final float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getResources().getDisplayMetrics());
        // The image is screen width minus 40dp wide and two thirds of that tall; for example, 1080
        // - 120 = 960 wide and 640 tall.
        final int zoomHeight = (int) ((this.screenWidth - margin) * 2.0f / 3.0f);
        dialog.getWindow().setAttributes(attributes);
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.im_zoom);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams((int) (this.screenWidth - margin), zoomHeight));
        // A temp image that is already written is loaded through Glide; otherwise a composed
        // bitmap is built from the original on the UI thread and only displayed, not saved.
        if (!this.myApp.getSelectedImages().get(position).getImagePath().equals("") && new File(this.myApp.getSelectedImages().get(position).getImagePath()).exists()) {
            this.imageLoader.load(this.myApp.getSelectedImages().get(position).getImagePath()).into(imageView);
        } else {
            final Bitmap bitmap = BitmapUtils.decode(this.myApp.getSelectedImages().get(position).getOriginalPath());
            final Bitmap background = BitmapUtils.createBackground(bitmap, MyApplication.videoWidth, MyApplication.videoHeight);
            imageView.setImageBitmap(BitmapUtils.compose(bitmap, background, MyApplication.videoWidth, MyApplication.videoHeight));
            // The source and background are freed once composing is done; the composed bitmap
            // stays with the ImageView.
            if (background != null && !background.isRecycled()) {
                background.recycle();
            }
            bitmap.recycle();
        }
        ((ImageView) dialog.findViewById(R.id.tv_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the composed temp JPEG for one position synchronously on the calling thread and
     * stores its path on that image once written. The decoded source and background are recycled
     * at the end.
     */
    public void saveTempImage(int position) {
        final Bitmap bitmap = BitmapUtils.decode(this.myApp.getSelectedImages().get(position).getOriginalPath());
        final Bitmap background = BitmapUtils.createBackground(bitmap, MyApplication.videoWidth, MyApplication.videoHeight);
        final Bitmap composed = BitmapUtils.compose(bitmap, background, MyApplication.videoWidth, MyApplication.videoHeight);
        // The file name is the current time in milliseconds; this method does not create the temp
        // directory, which ThumbnailTask creates when it is missing.
        final File file = new File(FileUtils.TEMP_IMG_DIRECTORY, System.currentTimeMillis() + ".jpg");
        try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            composed.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            // The path is set only after the JPEG has been written, so after a failure the image
            // keeps its previous path.
            this.myApp.getSelectedImages().get(position).setImagePath(file.getAbsolutePath());
        } catch (Exception ex) {
            // Only the position is logged; the method then goes on to free the bitmaps.
            com.crashlytics.android.Crashlytics.log("ImageEditActivity, createNewTempBitmap i:" + position);
        }
        bitmap.recycle();
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
    }

    /**
     * Results other than RESULT_OK leave editing set until onResume clears it.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The position comes from the result extras, so the editor decides which row to
            // refresh.
            this.editPosition = data.getExtras().getInt("IMAGE_POS");
            this.editing = false;
            // Regenerates the temp image only when the image has no path or its file is gone, so
            // an image the editor saved keeps its path.
            if (this.myApp.getSelectedImages().get(this.editPosition).getImagePath() == null || !new File(this.myApp.getSelectedImages().get(this.editPosition).getImagePath()).exists()) {
                this.saveTempImage(this.editPosition);
            }
            this.adapter.notifyItemChanged(this.editPosition);
        }
    }

    /**
     * From preview, back acts like done; otherwise it stops any running generation loop before
     * leaving.
     */
    public void onBackPressed() {
        if (this.fromPreview) {
            this.finishOrPreview();
        } else {
            this.cancelled = true;
            super.onBackPressed();
        }
    }

    protected void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_movie_album);
        // Only the presence of the extra matters, not its value.
        this.fromPreview = this.getIntent().hasExtra("extra_from_preview");
        this.myApp = MyApplication.getInstance();
        // With fewer than 3 images, the launcher is restarted in a cleared task and a static flag
        // is set; the setup below still runs in this activity.
        if (this.myApp.getSelectedImages().isEmpty() || this.myApp.getSelectedImages().size() < 3) {
            LauncherActivity.restartRequested = true;
            final Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }
        this.bindViews();
        this.setUpList();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ImageEditActivity.this.loadInterstitialAd(ImageEditActivity.this.getString(R.string.inter_go_preview_0));
            }
        };
        final Handler handler = new Handler();
        // A delay of 0 still defers the interstitial load until after onCreate has returned.
        handler.postDelayed(runnable, 0);
        // A Glide manager tied to this activity, used by showZoomDialog.
        this.imageLoader = Glide.with(this);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Publishes the screen size on the application object for other code to read.
        this.myApp.screenWidth = displayMetrics.widthPixels;
        this.myApp.screenHeight = displayMetrics.heightPixels;
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        // Reuses the selection menu but removes its clear action.
        this.getMenuInflater().inflate(R.menu.menu_selection, menu);
        menu.removeItem(R.id.menu_clear);
        return super.onCreateOptionsMenu(menu);
    }

    @Nullable
    public View onCreateView(final View parent, final String name, Context context, final AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Nullable
    public View onCreateView(final String name, Context context, final AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
    }

    /**
     * The home button with no preview caller goes back without setting cancelled, unlike
     * onBackPressed; done shows a warning with two images or fewer and then still calls
     * finishOrPreview, which returns RESULT_OK.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.menu_done) {
                if (this.myApp.getSelectedImages().size() <= 2) {
                    this.toast = Toast.makeText(this, this.getString(R.string.select_more_than_2_image), Toast.LENGTH_SHORT);
                    this.toast.show();
                }
                this.finishOrPreview();
            }
        } else if (!this.fromPreview) {
            super.onBackPressed();
        } else {
            this.finishOrPreview();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void onRestoreInstanceState(final Bundle bundle, final PersistableBundle persistableBundle) {
        super.onRestoreInstanceState(bundle, persistableBundle);
    }

    /**
     * Refreshes all rows, and starts a new generation run when the list length has changed while
     * no run is active.
     */
    protected void onResume() {
        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }
        super.onResume();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if (this.adapter.getItemCount() != this.myApp.getSelectedImages().size() && !this.loadTask.running) {
                (this.loadTask = new ThumbnailTask()).execute();
            }
        }
        // Clearing editing here lets the editor be reopened after a return that was not RESULT_OK.
        this.editing = false;
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AdHelper.onResumed(this);
    }

    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    protected void onStop() {
        super.onStop();
        if (this.bannerAd != null) {
            this.bannerAd.pause();
        }
    }

    /**
     * Enables dragging in all four directions and no swipe flags, so onSwiped is never reached.
     */
    class DragSortCallback extends ItemTouchHelper.Callback {
        public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
            // Accepting every target makes the helper call onMoved for each step of a drag.
            return true;
        }

        public void onMoved(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final int fromPos, final RecyclerView.ViewHolder target, final int toPos, final int x, final int y) {
            ImageEditActivity.this.adapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Keeps the lowest index touched by any move; for example, moving 5 to 2 when the
            // stored minimum is 4 lowers it to 2.
            ImageEditActivity.this.myApp.minChangedPosition = Math.min(ImageEditActivity.this.myApp.minChangedPosition, Math.min(fromPos, toPos));
            MyApplication.getInstance().orderChanged = true;
        }

        /**
         * When a drag ends the helper goes idle, and a full refresh is posted so that it runs
         * after the helper finishes its own handling.
         */
        public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && ImageEditActivity.this.adapter != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ImageEditActivity.this.adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        }
    }

    /**
     * Catches the IndexOutOfBoundsException a layout pass can throw, logs it and skips that pass;
     * predictive item animations are turned off.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException ex) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }

        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Created fresh for each run, because an AsyncTask can be executed only once.
     */
    public class ThumbnailTask extends AsyncTask<Bitmap, Void, Void> {
        /**
         * True from onPreExecute until onTaskFinished; onResume reads it.
         */
        boolean running = false;
        /**
         * The list size when the run began, used to shift the index if images are removed
         * meanwhile.
         */
        int startSize;
        /**
         * Counts write failures over the whole run, not per position.
         */
        int failures;

        /**
         * Runs on the worker thread and walks the shared list until its end or until cancelled is
         * set; images whose temp file already exists are skipped but still counted as progress.
         */
        protected Void generateTempImages(final Bitmap... params) {
            for (int i = 0; i < ImageEditActivity.this.myApp.getSelectedImages().size() && !ImageEditActivity.this.cancelled; ++i) {

                if (ImageEditActivity.this.myApp.getSelectedImages().get(i).getImagePath() == null ||
                        !new File(ImageEditActivity.this.myApp.getSelectedImages().get(i).getImagePath()).exists()) {
                    final Bitmap bitmap = BitmapUtils.decode(ImageEditActivity.this.myApp.getSelectedImages().get(i).getOriginalPath());
                    final Bitmap background = BitmapUtils.createBackground(bitmap, MyApplication.videoWidth, MyApplication.videoHeight);
                    final Bitmap composed = BitmapUtils.compose(bitmap, background, MyApplication.videoWidth, MyApplication.videoHeight);
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Creates the temp directory on first use, before building the file inside it.
                    if (!FileUtils.TEMP_IMG_DIRECTORY.exists()) {
                        FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
                    }
                    final File file = new File(FileUtils.TEMP_IMG_DIRECTORY, currentTimeMillis + ".jpg");
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            composed.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        }
                    } catch (Exception ex) {
                        com.crashlytics.android.Crashlytics.log("ImageEditActivity, doInBackground i:" + i + " e message: " + ex.getMessage());
                        // step back so the loop increment retries the same position, three times in
                        // a run at most; after that a position that can't be written gets no path
                        if (++this.failures <= 3) {
                            --i;
                            continue;
                        }
                        file.delete();
                    }
                    // For example, a run that began with 10 images, now with 8 left, writes index
                    // 5 to position 5 - (10 - 8) = 3.
                    if (file.exists() && !ImageEditActivity.this.cancelled && ImageEditActivity.this.myApp.getSelectedImages().size() > 0) {
                        // shift the index by the number of images removed since the task started
                        ImageEditActivity.this.myApp.getSelectedImages().get(i - (this.startSize - ImageEditActivity.this.myApp.getSelectedImages().size())).setImagePath(file.getAbsolutePath());
                    }
                    bitmap.recycle();
                    if (background != null && !background.isRecycled()) {
                        background.recycle();
                    }
                }
                // One step per index, skipped ones included, but not for a retry, because continue
                // jumps past this call.
                this.publishProgress();
            }
            return null;
        }

        protected void onPostExecute(final Void result) {
            this.onTaskFinished(result);
        }

        /**
         * Runs on the UI thread before the worker starts, so the reset of cancelled and the saved
         * size are in place for the loop.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            this.running = true;
            ImageEditActivity.this.cancelled = false;
            this.startSize = ImageEditActivity.this.myApp.getSelectedImages().size();
            ImageEditActivity.this.progressBar.setVisibility(View.VISIBLE);
            ImageEditActivity.this.progressBar.setMax(ImageEditActivity.this.myApp.getSelectedImages().size());
        }

        protected void onProgressUpdate(final Void[] values) {
            this.onTaskProgress(values);
        }

        /**
         * Clearing running lets onResume start another run.
         */
        protected void onTaskFinished(final Void result) {
            super.onPostExecute(result);
            this.running = false;
            ImageEditActivity.this.progressBar.setVisibility(View.GONE);
        }

        /**
         * Each step tells the adapter to resize and inserts its last row; when the count reaches
         * 3, rows 0 and 1 are also rebound, and the bar shows the current row count.
         */
        protected void onTaskProgress(final Void[] values) {
            super.onProgressUpdate(values);
            ImageEditActivity.this.adapter.setSize();
            ImageEditActivity.this.adapter.notifyItemInserted(ImageEditActivity.this.adapter.getItemCount() - 1);
            if (ImageEditActivity.this.adapter.getItemCount() == 3) {
                ImageEditActivity.this.adapter.notifyItemChanged(0);
                ImageEditActivity.this.adapter.notifyItemChanged(1);
            }
            ImageEditActivity.this.progressBar.setProgress(ImageEditActivity.this.adapter.getItemCount());
        }

        /**
         * Hands off to generateTempImages, which does the work on the worker thread.
         */
        protected Void doInBackground(final Bitmap... params) {
            return this.generateTempImages(params);
        }
    }
}
