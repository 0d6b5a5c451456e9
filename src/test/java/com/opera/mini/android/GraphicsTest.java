/*
 * Robolectric tests of the Android drawing layer: each test launches the app, then draws into a
 * fresh 40x30 AndroidImage through AndroidGraphics and reads pixels back through at. One test puts
 * a proxy SurfaceHolder into the running render thread's view to see which rectangle the loop
 * locks and posts after markDirty. The others check clip intersection, shapes and tiles drawn
 * inside a clip, and font sizes, widths and small-character drawing.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LaunchTest.start;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BreamApp;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

    /**
     * Opaque ARGB values, the form in which both the image pixels and the bitmap's getPixel are
     * compared.
     */
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    private AndroidImage image;
    private AndroidGraphics g;

    @Before
    public void launch() {
        // Runs before every test, so image and g are new for each test and the app is already
        // started.
        start(new Intent(Intent.ACTION_MAIN));
        image = new AndroidImage(40, 30);
        g = new AndroidGraphics(image);
    }

    private int at(int x, int y) {
        // Pixels are row-major, so (5, 5) in a 40-wide image is index 5 * 40 + 5 = 205.
        return image.pixels[y * image.getWidth() + x];
    }

    @Test
    public void loopPaintsDirtyAreaCopiesAndPosts() throws Exception {
        // A one-element array so the anonymous handler can write it; it is also the monitor the
        // test waits on.
        final Rect[] posted = {null};
        // Only lockCanvas and unlockCanvasAndPost are handled; every other SurfaceHolder call
        // returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("lockCanvas")) {
                    // Keeps a copy of the rectangle the loop asks to lock, which the test compares
                    // later.
                    posted[0] = new Rect((Rect) args[0]);
                    return new Canvas();
                }
                if (method.getName().equals("unlockCanvasAndPost")) {
                    synchronized (posted) {
                        // Wakes the test waiting below once a frame is posted.
                        posted.notifyAll();
                    }
                }
                return null;
            }
        });
        // The first frame comes by itself
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the first frame shows white at (5, 5).
        while (MiniView.getBitmap().getPixel(5, 5) != WHITE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(WHITE, MiniView.getBitmap().getPixel(5, 5));
        // The loop posts to the surface of the view that started it
        MiniView view = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(MiniView.class, "renderThread"), "view");
        ReflectionHelpers.setField(view, "surfaceHolder", holder);
        AndroidImage screen = MiniView.getImage();
        // Blackens the screen image, so only the area repainted after markDirty turns white again.
        Arrays.fill(screen.pixels, BLACK);
        // The lock is held from before markDirty until wait, so the post's notifyAll cannot arrive
        // unseen.
        synchronized (posted) {
            view.markDirty(10, 10, 20, 20);
            // markDirty takes x, y, width, height, so (10, 10, 20, 20) is posted as Rect(10, 10,
            // 30, 30); the deadline is the same one used for the first frame.
            while (!new Rect(10, 10, 30, 30).equals(posted[0]) && System.currentTimeMillis() < end) {
                posted.wait(100);
            }
        }
        assertEquals(new Rect(10, 10, 30, 30), posted[0]);
        // Inside the dirty area both the image and the bitmap are white again; outside they stay
        // black.
        assertEquals(WHITE, screen.pixels[15 * screen.getWidth() + 15]);
        assertEquals(BLACK, screen.pixels[5 * screen.getWidth() + 5]);
        assertEquals(WHITE, MiniView.getBitmap().getPixel(15, 15));
        assertEquals(BLACK, MiniView.getBitmap().getPixel(5, 5));
    }

    @Test
    public void clipRectIntersectsAsCommented() {
        AndroidGraphics big = new AndroidGraphics(new AndroidImage(200, 200));
        big.setClip(0, 0, 100, 100);
        // The intersection of (0, 0, 100, 100) and (50, 80, 100, 50) spans x 50 to 100 and y 80 to
        // 100, giving width 50 and height 20.
        big.clipRect(50, 80, 100, 50);
        assertEquals(Arrays.asList(50, 80, 50, 20), Arrays.asList(big.getClipX(), big.getClipY(), big.getClipWidth(), big.getClipHeight()));
        big.clipRect(0, 0, 10, 10);
        // (0, 0, 10, 10) does not overlap the current clip, so the width comes out empty.
        assertTrue(big.getClipWidth() <= 0);
    }

    @Test
    public void shapesDrawWhereAskedInsideClip() {
        g.setClip(5, 5, 20, 20);
        // Only the clip (x and y from 5 to 24) is filled; the colour is stored opaque as
        // 0xffff0000, and pixels outside stay 0.
        g.fillRect(0, 0, 40, 30, 0xff0000);
        assertEquals(0xffff0000, at(5, 5));
        assertEquals(0xffff0000, at(24, 24));
        assertEquals(0, at(4, 5));
        assertEquals(0, at(25, 24));
        g.drawLine(5, 10, 24, 10, 0x0000ff);
        assertEquals(0xff0000ff, at(20, 10));
        g.drawRect(6, 6, 4, 4, 0x00ff00);
        assertEquals(0xff00ff00, at(10, 10));
        // drawRect(6, 6, 4, 4) outlines only, so its edge at x and y 10 is green while the inside
        // at (8, 8) keeps the red fill.
        assertEquals(0xffff0000, at(8, 8));
        g.fillArc(12, 12, 3, 3, 0, 360, 0x123456);
        assertEquals(0xff123456, at(14, 14));
        AndroidImage tile = new AndroidImage(2, 1);
        tile.pixels[0] = WHITE;
        tile.pixels[1] = BLACK;
        g.setClip(0, 0, 40, 30);
        // The 2x1 tile repeats across the four pixels from x 30, so x 32 is white again and x 33
        // black.
        g.drawImageTiled(tile, 30, 0, 4, 1, 0, 0);
        assertEquals(WHITE, at(32, 0));
        assertEquals(BLACK, at(33, 0));
    }

    @Test
    public void fontsMeasureAndSmallCharsPickPath() {
        assertEquals(6, BreamApp.fonts.length);
        for (int i = 0; i < 6; i++) {
            assertNotNull(BreamApp.fonts[i]);
        }
        int small = ((AndroidFont) BreamApp.fonts[0]).getSize();
        int large = ((AndroidFont) BreamApp.fonts[4]).getSize();
        // Font 0 is smaller and font 4 larger than font 2.
        assertTrue(small < ((AndroidFont) BreamApp.fonts[2]).getSize() && large > ((AndroidFont) BreamApp.fonts[2]).getSize());
        assertEquals(3 * BreamApp.fonts[4].charWidth('x'), BreamApp.stringWidth(4, "abc"));
        // Offset 1 and length 2 measure "bc".
        assertEquals(BreamApp.stringWidth(4, "bc"), BreamApp.charsWidth(4, "abc".toCharArray(), 1, 2));
        assertEquals(BreamApp.fonts[4].getHeight(), BreamApp.lineHeight(4));
        char[] x = {'x'};
        AndroidGraphics screen = new AndroidGraphics(image = new AndroidImage(80, 80));
        screen.drawSmallChars(0, x, 0, 1, 0, 0, 0x0000ff, false, 100, 100, 100);
        // The glyph drawn at y 0 reaches row small - 1 but not row small.
        assertEquals(0xff0000ff, at(0, small - 1));
        assertEquals(0, at(0, small));
        screen.drawSmallChars(0, x, 0, 1, 40, 0, 0x0000ff, false, 200, 50, 100);
        // With 200 and 50 instead of 100 and 100, the glyph reaches row 2 * small - 1.
        assertEquals(0xff0000ff, at(40, 2 * small - 1));
    }
}
