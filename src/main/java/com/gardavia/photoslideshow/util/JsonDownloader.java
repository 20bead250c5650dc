package com.gardavia.photoslideshow.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public class JsonDownloader {
    /** The body of the answer to a GET of url, or null when the request fails. */
    public String fetchJson(String url) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            AdHelper.copy(new URL(url).openConnection().getInputStream(), body);
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e("JsonDownloader", "GET " + url + " failed", e);
            return null;
        }
    }
}
