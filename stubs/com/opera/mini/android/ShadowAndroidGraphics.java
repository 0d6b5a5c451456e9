/*
 * Every drawing call ends in plot, which drops pixels outside the clip or the target image. For
 * alpha below 255, plot mixes each channel as (new·a + old·(255−a)) / 255, so red at alpha 128
 * over white becomes (255, 127, 127).
 */
package com.opera.mini.android;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.ImageAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for AndroidGraphics' native primitives: each writes opaque pixels (colours are
 * 0xRRGGBB) into the target AndroidImage, inside the clip. An arc is drawn as its filled box and
 * a character as one solid cell of the font's width and ascent. The stand-in keeps no font data,
 * so clearFontData and slimOutFontData have nothing to drop.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

    @RealObject
    private AndroidGraphics real;

    @Implementation
    protected static void clearFontData() {
    }

    @Implementation
    protected static void slimOutFontData() {
    }

    private AndroidImage target() {
        return ReflectionHelpers.getField(real, "target");
    }

    /** Blends argb over the pixel at (x, y) when it lies inside the clip and the image. */
    private void plot(int x, int y, int argb) {
        AndroidImage image = target();
        if (x < real.getClipX() || y < real.getClipY() || x >= real.getClipX() + real.getClipWidth()
                || y >= real.getClipY() + real.getClipHeight() || x < 0 || y < 0
                || x >= image.getWidth() || y >= image.getHeight()) {
            return;
        }
        int alpha = argb >>> 24;
        int i = y * image.getWidth() + x;
        if (alpha != 255) {
            int old = image.pixels[i];
            int r = ((argb >> 16 & 255) * alpha + (old >> 16 & 255) * (255 - alpha)) / 255;
            int g = ((argb >> 8 & 255) * alpha + (old >> 8 & 255) * (255 - alpha)) / 255;
            int b = ((argb & 255) * alpha + (old & 255) * (255 - alpha)) / 255;
            argb = r << 16 | g << 8 | b;
        }
        image.pixels[i] = 0xff000000 | argb;
    }

    private void fill(int x, int y, int width, int height, int argb) {
        int left = Math.max(x, real.getClipX());
        int top = Math.max(y, real.getClipY());
        int right = Math.min(x + width, real.getClipX() + real.getClipWidth());
        int bottom = Math.min(y + height, real.getClipY() + real.getClipHeight());
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                plot(px, py, argb);
            }
        }
    }

    @Implementation
    protected void fillRect(int x, int y, int width, int height, int color) {
        fill(x, y, width, height, 0xff000000 | color);
    }

    @Implementation
    protected void fillRectAlpha(int x, int y, int width, int height, int argb) {
        fill(x, y, width, height, argb);
    }

    /** Top to bottom, from startColor to endColor. */
    @Implementation
    protected void fillRectGradient(int x, int y, int width, int height, int startColor, int endColor) {
        for (int row = 0; row < height; row++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = startColor >> shift & 255;
                int to = endColor >> shift & 255;
                color |= (from + (to - from) * row / Math.max(1, height - 1)) << shift;
            }
            fill(x, y + row, width, 1, 0xff000000 | color);
        }
    }

    @Implementation
    protected void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color) {
        fillRect(x, y, width, height, color);
    }

    /** The outline covers width + 1 by height + 1 pixels. */
    @Implementation
    protected void drawRect(int x, int y, int width, int height, int color) {
        fillRect(x, y, width + 1, 1, color);
        fillRect(x, y + height, width + 1, 1, color);
        fillRect(x, y, 1, height + 1, color);
        fillRect(x + width, y, 1, height + 1, color);
    }

    @Implementation
    protected void drawLine(int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            plot(x1, y1, 0xff000000 | color);
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int e2 = 2 * error;
            if (e2 >= dy) {
                error += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                error += dx;
                y1 += sy;
            }
        }
    }

    @Implementation
    protected void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[offset + row * scanLength + col];
                plot(x + col, y + row, processAlpha ? argb : 0xff000000 | argb);
            }
        }
    }

    /** The source region scaled to scaledWidth x scaledHeight, repeated over the area from offset. */
    private void tile(ImageAdapter adapter, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int offsetX, int offsetY, int scaledWidth, int scaledHeight) {
        AndroidImage image = (AndroidImage) adapter;
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return;
        }
        for (int row = 0; row < height; row++) {
            int ty = Math.floorMod(row + offsetY, scaledHeight);
            for (int col = 0; col < width; col++) {
                int tx = Math.floorMod(col + offsetX, scaledWidth);
                int argb = image.pixels[(srcY + ty * srcHeight / scaledHeight) * image.getWidth() + srcX + tx * srcWidth / scaledWidth];
                plot(x + col, y + row, argb);
            }
        }
    }

    @Implementation
    protected void drawImage(ImageAdapter image, int x, int y) {
        AndroidImage img = (AndroidImage) image;
        drawRegion(image, 0, 0, img.getWidth(), img.getHeight(), x, y);
    }

    @Implementation
    protected void drawRegion(ImageAdapter image, int srcX, int srcY, int width, int height, int x, int y) {
        tile(image, srcX, srcY, width, height, x, y, width, height, 0, 0, width, height);
    }

    @Implementation
    protected void drawImageTiled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY) {
        AndroidImage img = (AndroidImage) image;
        tile(image, 0, 0, img.getWidth(), img.getHeight(), x, y, width, height, offsetX, offsetY, img.getWidth(), img.getHeight());
    }

    @Implementation
    protected void drawImageTiledScaled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY, int scaledWidth, int scaledHeight) {
        AndroidImage img = (AndroidImage) image;
        tile(image, 0, 0, img.getWidth(), img.getHeight(), x, y, width, height, offsetX, offsetY, scaledWidth, scaledHeight);
    }

    @Implementation
    protected void drawImageRegionTiled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height) {
        tile(image, srcX, srcY, srcWidth, srcHeight, x, y, width, height, 0, 0, srcWidth, srcHeight);
    }

    @Implementation
    protected void drawImageRegionTiledScaled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int scaledWidth, int scaledHeight) {
        tile(image, srcX, srcY, srcWidth, srcHeight, x, y, width, height, 0, 0, scaledWidth, scaledHeight);
    }

    /** One cell a character from (x, y), its top; spaces leave their cell empty. */
    private void cells(char[] chars, int offset, int length, int x, int y, int cellWidth, int cellHeight, int color) {
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(chars[offset + i])) {
                fillRect(x + i * cellWidth, y, Math.max(1, cellWidth - 1), cellHeight, color);
            }
        }
    }

    @Implementation
    protected void drawChar(char ch, int x, int y, FontAdapter font, int color) {
        drawChars(new char[]{ch}, 0, 1, x, y, font, color);
    }

    @Implementation
    protected void drawChars(char[] chars, int offset, int length, int x, int y, FontAdapter font, int color) {
        cells(chars, offset, length, x, y, font.charWidth(' '), font.getBaselinePosition(), color);
    }

    @Implementation
    protected void drawString(String text, int x, int y, FontAdapter font, int color) {
        drawChars(text.toCharArray(), 0, text.length(), x, y, font, color);
    }

    /** The font's cells scaled by style / targetSize (the screen's width over the page's). */
    @Implementation
    protected void drawChars2(char[] chars, int offset, int length, int x, int y, int color, FontAdapter font, int fontSize, int style, int targetSize, boolean oddFont) {
        int scaledSize = Math.max(1, fontSize * style / Math.max(1, targetSize));
        cells(chars, offset, length, x, y, Math.max(1, scaledSize / 2), scaledSize, color);
    }
}
