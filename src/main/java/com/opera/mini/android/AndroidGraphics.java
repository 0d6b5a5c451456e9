/*
 * Draws onto an `AndroidImage`, keeping the clip rectangle in Java fields while every drawing
 * primitive is native. The clip starts at the origin with the target's full size. `clipRect`
 * narrows it by intersection, whereas `setClip` replaces it outright. `drawSmallChars` looks up a
 * font by index and picks either the plain or the scaled text path.
 */
package com.opera.mini.android;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import unnamed.BreamApp;

public class AndroidGraphics implements GraphicsAdapter {

    /**
     * Clip origin and size in target coordinates, read back through the getters and by callers
     * that pass the clip to native painting.
     */
    private int cx;
    private int cy;
    private int cw;
    private int ch;

    private AndroidImage target;

    public AndroidGraphics(AndroidImage target) {
        this.target = target;
        this.cw = target.getWidth();
        this.ch = target.getHeight();
    }

    public static native void clearFontData();

    public static native void slimOutFontData();

    @Override
    public void clipRect(int x, int y, int width, int height) {
        // Intersects the current clip with the request: clip (0,0,100,100) and request
        // (50,80,100,40) give x 50, y 80, width min(100,150)-50 = 50 and height min(100,120)-80 =
        // 20.
        int clipX = Math.max(this.cx, x);
        int clipY = Math.max(this.cy, y);
        int clipWidth = Math.min(this.cx + this.cw, x + width) - clipX;
        int clipHeight = Math.min(this.cy + this.ch, y + height) - clipY;
        // Disjoint rectangles yield zero or negative sizes, which are stored as they are.
        this.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public native void drawChar(char ch, int x, int y, FontAdapter font, int color);

    @Override
    public native void drawChars(char[] chars, int offset, int length, int x, int y, FontAdapter font, int color);

    public native void drawChars2(char[] chars, int offset, int length, int x, int y, int color, FontAdapter font, int fontSize, int style, int targetSize, boolean oddFont);

    @Override
    public native void drawImage(ImageAdapter image, int x, int y);

    @Override
    public native void drawImageRegionTiled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height);

    @Override
    public native void drawImageRegionTiledScaled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int scaledWidth, int scaledHeight);

    @Override
    public native void drawImageTiled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY);

    @Override
    public native void drawImageTiledScaled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY, int scaledWidth, int scaledHeight);

    @Override
    public native void drawLine(int x1, int y1, int x2, int y2, int color);

    @Override
    public native void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha);

    @Override
    public native void drawRect(int x, int y, int width, int height, int color);

    @Override
    public native void drawRegion(ImageAdapter image, int srcX, int srcY, int width, int height, int x, int y);

    @Override
    public void drawSmallChars(int fontIndex, char[] chars, int offset, int length, int x, int y, int color, boolean selected, int style, int fontSize, int targetSize) {
        // The font table entry must be an `AndroidFont`, otherwise the cast throws; an index
        // outside the table throws before that.
        AndroidFont font = (AndroidFont) BreamApp.fonts[fontIndex];
        // Only when the requested size differs from the target size is the scaled path used, with
        // the font's native size passed along.
        if (fontSize != targetSize) {
            // The last argument is true for odd indexes, so index 3 gives true and index 4 gives
            // false.
            this.drawChars2(chars, offset, length, x, y, color, font, font.getSize(), style, targetSize, fontIndex % 2 != 0);
        } else {
            this.drawChars(chars, offset, length, x, y, font, color);
        }

    }

    @Override
    public native void drawString(String text, int x, int y, FontAdapter font, int color);

    @Override
    public native void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color);

    @Override
    public native void fillRect(int x, int y, int width, int height, int color);

    @Override
    public native void fillRectAlpha(int x, int y, int width, int height, int argb);

    @Override
    public native void fillRectGradient(int x, int y, int width, int height, int startColor, int endColor);

    @Override
    public int getClipHeight() {
        return this.ch;
    }

    @Override
    public int getClipWidth() {
        return this.cw;
    }

    @Override
    public int getClipX() {
        return this.cx;
    }

    @Override
    public int getClipY() {
        return this.cy;
    }

    @Override
    public void setClip(int cx, int cy, int cw, int ch) {
        this.cx = cx;
        this.cy = cy;
        this.cw = cw;
        this.ch = ch;
    }
}
