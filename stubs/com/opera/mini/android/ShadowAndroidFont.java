package com.opera.mini.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AndroidFont's native metrics: every character is half the size wide, and the
 * height is the size plus a quarter for descent.
 */
@Implements(AndroidFont.class)
public class ShadowAndroidFont {

    private int size;

    @Implementation
    protected void initFont(int face, int size, boolean bold, boolean italic, boolean monospace) {
        this.size = size;
    }

    @Implementation
    protected int charWidth(char ch) {
        return Math.max(1, size / 2);
    }

    @Implementation
    protected int charsWidth(char[] chars, int offset, int length) {
        return length * charWidth(' ');
    }

    @Implementation
    protected int stringWidth(String text) {
        return text.length() * charWidth(' ');
    }

    @Implementation
    protected int getHeight() {
        return size + size / 4;
    }

    @Implementation
    protected int getBaselinePosition() {
        return size;
    }

    @Implementation
    protected int getSize() {
        return size;
    }

    @Implementation
    protected void finalize() {
    }
}
