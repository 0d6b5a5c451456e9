/*
 * Wraps a natively held font. The constructor unpacks style bits, and the width, height and
 * baseline queries all go to native code. Line height equals the native height, since leading is
 * always zero.
 */
package com.opera.mini.android;

import com.opera.mini.generic.FontAdapter;

public class AndroidFont implements FontAdapter {

    private long nativeData;

    private native void initFont(int face, int size, boolean bold, boolean italic, boolean monospace);

    public AndroidFont(int face, int style, int size, boolean monospace) {
        // Style bit 1 selects bold and bit 2 selects italic, so style 3 gives both and style 0
        // gives neither.
        this.initFont(face, size, (style & 1) != 0, (style & 2) != 0, monospace);
    }

    @Override
    public native int stringWidth(String text);

    @Override
    public native int charWidth(char ch);

    @Override
    public native int charsWidth(char[] chars, int offset, int length);

    @Override
    public native int getHeight();

    @Override
    public native int getBaselinePosition();

    @Override
    public final int getLineHeight() {
        return this.getHeight();
    }

    @Override
    public final int getLeading() {
        return 0;
    }

    public native int getSize();

    @Override
    public native void finalize();
}
