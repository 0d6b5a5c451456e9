package com.opera.mini.android;

import com.opera.mini.generic.ImageAdapter;

/**
 * Pixels as 0xAARRGGBB, row by row: the screen that AndroidGraphics draws into, or a decoded
 * page image.
 */
public class AndroidImage implements ImageAdapter {

    public final int[] pixels;
    private final int width;
    private final int height;

    public AndroidImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
