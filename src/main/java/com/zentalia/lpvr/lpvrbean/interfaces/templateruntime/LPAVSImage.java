package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * An image of a display card; width and height are 0 when the card gives no size.
 */
public class LPAVSImage {
    private String url;
    private int width;
    private int height;

    public LPAVSImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
