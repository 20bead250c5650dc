package com.gardavia.photoslideshow.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** A row per online song: its name, and its artist below. */
public class ListSongsAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<HashMap<String, String>> songs;

    public ListSongsAdapter(Activity activity, ArrayList<HashMap<String, String>> songs) {
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(songs.get(position).get("name"));
        ((TextView) row.findViewById(android.R.id.text2)).setText(songs.get(position).get("artist"));
        return row;
    }
}
