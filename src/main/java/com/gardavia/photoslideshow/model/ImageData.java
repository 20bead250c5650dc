package com.gardavia.photoslideshow.model;

public class ImageData {
    private final String originalPath;
    // The composed temp JPEG; empty until the arrange screen has made it.
    private String imagePath = "";

    public ImageData(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
