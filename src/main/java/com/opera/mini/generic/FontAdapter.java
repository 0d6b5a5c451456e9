/*
 * Font measuring for layout: text and character widths, plus the font's vertical metrics.
 */
package com.opera.mini.generic;

public interface FontAdapter {

    int stringWidth(String text);

    int charWidth(char ch);

    int charsWidth(char[] chars, int offset, int length);

    int getHeight();

    int getBaselinePosition();

    int getLineHeight();

    int getLeading();

    void finalize();
}
