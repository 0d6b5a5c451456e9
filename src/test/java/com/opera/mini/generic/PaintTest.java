/*
 * Renders a generated page through Document.paint into a 200 by 200 AndroidImage and checks single
 * pixels of the result. load() builds one page holding a box, two lines of text, four form fields
 * and an image node. Its option list and image data sit in a skipped run at the start, so the
 * nodes can point to them by offset. paint() draws into the shared screen buffer and at() reads it
 * back. Images are not decoded during paint: the first paint shows a gray placeholder and requests
 * the image, awaitDirty() waits for event 52, and only the next paint draws the decoded pixels.
 */
package com.opera.mini.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.opera.mini.android.AndroidGraphics;
import com.opera.mini.android.AndroidImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BreamApp;
import unnamed.BrowserActivity;
import unnamed.LaunchTest;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {

    /**
     * Opaque ARGB values as read from screen.pixels; GRAY is what an image node shows before, or
     * without, a decoded image.
     */
    static final int RED = 0xffff0000;
    static final int BLUE = 0xff0000ff;
    static final int GREEN = 0xff00ff00;
    static final int WHITE = 0xffffffff;
    static final int GRAY = 0xffcccccc;

    BreamApp window;
    Document doc;
    int textNode;
    /**
     * The target of every paint in a test; its pixels are row-major with a stride of 200, which
     * at() relies on.
     */
    AndroidImage screen = new AndroidImage(200, 200);

    @Before
    public void launch() {
        LaunchTest.start(new Intent(Intent.ACTION_MAIN));
        // Window 1 is made current before any document is loaded into it.
        window = new BreamApp(BrowserActivity.application, 1);
        BreamApp.currentApp = window;
    }

    /**
     * A 4 by 4 PNG filled with rgb; image nodes scale it to their own size, as the 20 by 20 green
     * area in the decode test shows.
     */
    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A box, two lines of text, a text field, a checkbox, a radio button, a select, an image. */
    void load(byte[] image, int imageSize) throws Exception {
        Page p = new Page();
        p.header(200, 200, "", new byte[0], "http://host/", "form", 0);
        p.blocks(8, 0, 0, 200);
        byte[] skipped;
        Page s = new Page();
        int options = s.options("1", "one", "2", "two", "3", "three");
        int picture = s.image(image);
        skipped = s.toByteArray();
        // Offsets stored in nodes count from after the 4-byte skipped header, so base plus a
        // position within s is an offset in the page.
        int base = p.pos() + 4;
        p.skipped(skipped.length);
        p.out.write(skipped);
        p.box(0, 0, 200, 20, 0xff0000);
        textNode = p.text(10, 25, 100, 50, 0x0000ff, 2, "line one\nline two");
        p.field(10, 80, 80, 20, 0x0000ff, 'x', 0, "q", "abc", 0);
        p.field(100, 80, 20, 20, 0, 'c', 2, "c", "on", 0);
        p.field(130, 80, 20, 20, 0, 'r', 2, "r", "a", 0);
        p.field(10, 110, 80, 30, 0x0000ff, 's', 0, "s", "2", base + options);
        // imageSize sets both the width and height of the node, 20 or 40 in these tests.
        p.imageNode(100, 110, imageSize, imageSize, 0, base + picture);
        byte[] page = p.toByteArray();
        doc = new Document(null, true, window);
        window.document = doc;
        doc.load(LoadTest.stream(Page.response(0, new byte[0], page.length, page)));
        LoadTest.events();
        doc.setViewport(200, 200, 0, 0);
    }

    void paint() throws Throwable {
        doc.paint(new AndroidGraphics(screen), 0, 0, 200);
    }

    /**
     * The pixel at column x, row y.
     */
    int at(int x, int y) {
        return screen.pixels[y * 200 + x];
    }

    /** The values of the next event 52, the dirty area, once the image loader is done. */
    static Object[] awaitDirty() throws InterruptedException {
        return LaunchTest.awaitEvent(52, 5000);
    }

    @Test
    public void paintsEveryNodeKindWhereItsBytesPutIt() throws Throwable {
        load(png(0x00ff00), 20);
        paint();
        // The red box covers rows 0 to 19, so row 22 shows the white background.
        assertEquals(RED, at(5, 5));
        assertEquals(WHITE, at(5, 22));
        // Blue at rows 25 and 50 and white at 75 place the text's pixels inside its node box.
        assertEquals(BLUE, at(10, 25));
        assertEquals(BLUE, at(10, 50));
        assertEquals(WHITE, at(10, 75));
        // The text field's blue, the black checkbox frame at 101,81 and the dark gray radio at
        // 132,84.
        assertEquals(BLUE, at(10, 80));
        assertEquals(0xff000000, at(101, 81));
        assertEquals(0xff404040, at(132, 84));
        assertEquals(BLUE, at(10, 110));
        // Before its image is decoded, the image node shows the gray placeholder.
        assertEquals(GRAY, at(105, 115));
        // Saves the rendered screen as target/page.png for inspection; the target directory must
        // already exist.
        ImageIO.write(toPng(), "png", new File("target/page.png"));
    }

    BufferedImage toPng() {
        BufferedImage png = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 200, 200, screen.pixels, 0, 200);
        return png;
    }

    @Test
    public void imageIsRequestedDecodedAndDrawnNextPaint() throws Throwable {
        load(png(0x00ff00), 20);
        paint();
        Object[] dirty = awaitDirty();
        assertNotNull(dirty);
        // The dirty area sent with event 52 must overlap the image node's 20 by 20 box at 100,110.
        assertTrue(BreamApp.intersects(100, 110, 20, 20, (Integer) dirty[0], (Integer) dirty[1], (Integer) dirty[2], (Integer) dirty[3]));
        paint();
        // The scaled image fills the node from 105,115 to 119,129, and 121,131 just past it stays
        // white.
        assertEquals(GREEN, at(105, 115));
        assertEquals(GREEN, at(119, 129));
        assertEquals(WHITE, at(121, 131));
    }

    @Test
    public void undecodableImageAndFullCacheKeepPlaceholder() throws Throwable {
        // Five bytes that do not decode as an image: after the load attempt, the next paint still
        // shows the placeholder.
        load(new byte[]{1, 2, 3, 4, 5}, 20);
        paint();
        awaitDirty();
        paint();
        assertEquals(GRAY, at(105, 115));
        // A full cache keeps no image: it is decoded for each paint
        int budget = BreamApp.memoryBudget;
        // With memoryBudget 1, even a 40 by 40 image is not kept, so usage is unchanged after two
        // paints; the static budget is restored in finally.
        BreamApp.memoryBudget = 1;
        try {
            load(png(0x00ff00), 40);
            int usage = doc.getMemoryUsage();
            paint();
            awaitDirty();
            paint();
            assertEquals(GREEN, at(105, 115));
            assertEquals(usage, doc.getMemoryUsage());
        } finally {
            BreamApp.memoryBudget = budget;
        }
    }

    @Test
    public void selectionAndFocusPaintOverTheirText() throws Throwable {
        load(png(0x00ff00), 20);
        // Selection start and end both set to the text node select that node, and focusing it
        // draws focusColor just outside its left edge at x 8.
        window.selectionStart = window.selectionEnd = textNode;
        window.focusedNode = textNode;
        paint();
        // selectionColor is made opaque where the selection fills, and the glyph pixel at 10,25
        // stays blue, so the text is drawn over the selection.
        assertEquals(0xff000000 | window.selectionColor, at(55, 30));
        assertEquals(BLUE, at(10, 25));
        assertEquals(0xff000000 | window.focusColor, at(8, 26));
    }

    @Test
    public void paintStopsPastItsTimeOnly() throws Throwable {
        load(png(0x00ff00), 20);
        // A start older than paintTimeLimit by a second makes paint stop before drawing, so even
        // the box at 5,5 stays white; 0 is restored in finally so the stale start does not carry
        // on.
        BreamApp.paintStarted = System.currentTimeMillis() - BreamApp.paintTimeLimit - 1000;
        try {
            paint();
        } finally {
            BreamApp.paintStarted = 0;
        }
        assertEquals(WHITE, at(5, 5));
        // A start of now is within the limit, so the same paint draws the red box.
        BreamApp.paintStarted = System.currentTimeMillis();
        try {
            paint();
        } finally {
            BreamApp.paintStarted = 0;
        }
        assertEquals(RED, at(5, 5));
    }
}
