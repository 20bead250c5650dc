package com.gardavia.photoslideshow.adapters;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.activity.ImageEditActivity;
import com.gardavia.photoslideshow.model.ImageData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A row per photo: its arrange handle, its composed temp image and its edit button. The rows grow
 * one at a time, as ImageEditActivity's ThumbnailTask makes each photo ready.
 */
public class ImageEditAdapter extends RecyclerView.Adapter<ImageEditAdapter.Holder> {
    private final ImageEditActivity activity;
    private final boolean editable;
    private final boolean draggable;
    private final ArrayList<ImageData> images;
    private ItemTouchHelper touchHelper;
    private int size;

    /**
     * editable shows each row's edit button (the arrange screen passes false when the preview opened
     * it only to reorder); draggable shows the arrange handle.
     */
    public ImageEditAdapter(ImageEditActivity activity, boolean editable, boolean draggable) {
        this.activity = activity;
        this.editable = editable;
        this.draggable = draggable;
        this.images = MyApplication.getInstance().getSelectedImages();
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /** One row more, for the photo that has just been made ready, up to the number of photos. */
    public void setSize() {
        size = Math.min(size + 1, images.size());
    }

    public void swap(int from, int to) {
        Collections.swap(images, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return Math.min(size, images.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_image_edit, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.arrange.setVisibility(draggable ? View.VISIBLE : View.GONE);
        // The editor writes over the same file, so nothing of it is cached.
        Glide.with(activity).load(images.get(position).getImagePath()).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.photo);
    }

    public class Holder extends RecyclerView.ViewHolder {
        final ImageView arrange;
        final ImageView photo;
        final ImageView edit;

        Holder(View view) {
            super(view);
            arrange = (ImageView) view.findViewById(R.id.iv_arrange);
            photo = (ImageView) view.findViewById(R.id.iv_photo);
            edit = (ImageView) view.findViewById(R.id.iv_edit);
            photo.getLayoutParams().width = activity.itemSize;
            photo.getLayoutParams().height = activity.itemSize * MyApplication.videoHeight / MyApplication.videoWidth;
            arrange.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(Holder.this);
                    }
                    return false;
                }
            });
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showZoomDialog(getAdapterPosition());
                }
            });
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openEditor(getAdapterPosition());
                }
            });
        }
    }
}
