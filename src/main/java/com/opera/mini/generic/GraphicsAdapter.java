/*
 * Drawing calls a painter makes on the screen, with colours as ints and fonts and images passed
 * through FontAdapter and ImageAdapter. The implementation keeps a clip rectangle that can be set,
 * narrowed and read back.
 */
package com.opera.mini.generic;

public interface GraphicsAdapter {

    /**
     * The repaint loop calls setClip with the whole image first and then this with the dirty area.
     */
    void clipRect(int x, int y, int width, int height);

    void drawChar(char ch, int x, int y, FontAdapter font, int color);

    void drawChars(char[] chars, int offset, int length, int x, int y, FontAdapter font, int color);

    void drawImage(ImageAdapter image, int x, int y);

    void drawImageRegionTiled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height);

    void drawImageRegionTiledScaled(ImageAdapter image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int scaledWidth, int scaledHeight);

    void drawImageTiled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY);

    void drawImageTiledScaled(ImageAdapter image, int x, int y, int width, int height, int offsetX, int offsetY, int scaledWidth, int scaledHeight);

    void drawLine(int x1, int y1, int x2, int y2, int color);

    void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha);

    void drawRect(int x, int y, int width, int height, int color);

    void drawRegion(ImageAdapter image, int srcX, int srcY, int width, int height, int x, int y);

    void drawSmallChars(int fontIndex, char[] chars, int offset, int length, int x, int y, int color, boolean selected, int style, int fontSize, int targetSize);

    void drawString(String text, int x, int y, FontAdapter font, int color);

    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color);

    void fillRect(int x, int y, int width, int height, int color);

    void fillRectAlpha(int x, int y, int width, int height, int argb);

    void fillRectGradient(int x, int y, int width, int height, int startColor, int endColor);

    /**
     * The repaint loop reads the clip back through these four getters after narrowing it, and the
     * result becomes the rectangle it locks and posts on the surface.
     */
    int getClipHeight();

    int getClipWidth();

    int getClipX();

    int getClipY();

    void setClip(int cx, int cy, int cw, int ch);
}
