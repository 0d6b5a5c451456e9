/*
 * Checks how the browser accounts for memory and frees it. setup derives its limits from the heap.
 * freeMemory drops decoded images, first those outside the view and then all of a hidden window's
 * images. A document's usage combines its page bytes with the shared image cache. Each test
 * relaunches the activity and then builds windows through window(). That loads a two-image page,
 * paints it once so both images are requested, waits for the loader's event 52 and narrows the
 * viewport so that only the top image stays in view.
 */
package com.opera.mini.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.opera.mini.android.AndroidGraphics;
import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.MiniView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BreamApp;
import unnamed.BrowserActivity;
import unnamed.LaunchTest;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    /**
     * Usage one decoded image adds in these tests, the 20 by 20 size of its node; the assertions
     * treat a document's usage as page bytes plus this for each image kept.
     */
    static final int IMAGE = 20 * 20;

    /**
     * The window made current during freeMemory; hidden is the other, which may lose all its
     * images.
     */
    BreamApp shown;
    BreamApp hidden;

    @Before
    public void launch() {
        // A fresh launch, so BrowserActivity.application and the vm event queue exist before any
        // window is built.
        LaunchTest.start(new Intent(Intent.ACTION_MAIN));
    }

    /** A window with a page of two images, one at the top and one out of the view below; both loaded. */
    static BreamApp window(int index) throws Throwable {
        BreamApp window = new BreamApp(BrowserActivity.application, index);
        Page p = new Page();
        p.header(200, 300, "", new byte[0], "http://host/", "images", 0);
        p.blocks(8, 0, 0, 300);
        Page s = new Page();
        int top = s.image(PaintTest.png(0x00ff00));
        int below = s.image(PaintTest.png(0x0000ff));
        // Image offsets count from just after the 4-byte skipped header (tag byte plus u24 length)
        // written next, so base is where the bytes of s begin in the page.
        int base = p.pos() + 4;
        p.skipped(s.pos());
        p.out.write(s.toByteArray());
        // The top image sits at y 10, and the other at y 250 falls outside the view once the
        // viewport narrows at the end.
        p.imageNode(10, 10, 20, 20, 0, base + top);
        p.imageNode(10, 250, 20, 20, 0, base + below);
        byte[] page = p.toByteArray();
        Document doc = new Document(null, true, window);
        window.document = doc;
        doc.load(LoadTest.stream(Page.response(0, new byte[0], page.length, page)));
        // Painting with the full viewport makes both image nodes visible, so both are requested;
        // waiting for event 52 ensures both are decoded before usage is measured.
        doc.setViewport(300, 200, 0, 0);
        doc.paint(new AndroidGraphics(new AndroidImage(200, 300)), 0, 0, 200);
        assertNotNull(LaunchTest.awaitEvent(52, 5000));
        // Narrowed to 100, so the node at y 250 is out of view while the one at y 10 stays in it.
        doc.setViewport(100, 200, 0, 0);
        return window;
    }

    @Test
    public void setupTakesLimitsFromHeapAndMakesScreen() {
        BreamApp app = BrowserActivity.application;
        // With reserve 100 the limit is twice the max heap over 10240, minus the reserve. For
        // example, a 536870912-byte heap gives 1073741824 / 10240 = 104857, so the limit is 104757
        // and the chunk size is 104757 / 5 = 20951.
        app.memoryReserve = 100;
        app.setup(120, 80);
        int limit = (int) ((Runtime.getRuntime().maxMemory() << 1) / 10240) - 100;
        assertEquals(limit, app.memoryLimit);
        assertEquals(limit / 5, app.chunkSize);
        assertEquals(120, MiniView.getImage().getWidth());
        assertEquals(80, MiniView.getImage().getHeight());
    }

    @Test
    public void freeMemoryDropsImagesOutOfViewThenAllOfHiddenWindows() throws Throwable {
        shown = window(1);
        hidden = window(2);
        BreamApp.currentApp = shown;
        // Usage apart from decoded images; both windows load the same page, so the hidden one
        // starts at the same total.
        int page = shown.document.getMemoryUsage() - 2 * IMAGE;
        assertEquals(page + 2 * IMAGE, hidden.document.getMemoryUsage());
        // Without the flag each window loses only its image below the view, the hidden window
        // included.
        BrowserActivity.application.freeMemory(false);
        assertEquals(page + IMAGE, shown.document.getMemoryUsage());
        assertEquals(page + IMAGE, hidden.document.getMemoryUsage());
        // With the flag the hidden window also loses its visible image, while the current window
        // keeps its one.
        BrowserActivity.application.freeMemory(true);
        assertEquals(page + IMAGE, shown.document.getMemoryUsage());
        assertEquals(page, hidden.document.getMemoryUsage());
    }

    @Test
    public void usageCountsPageBytesAndSharedCache() throws Throwable {
        shown = window(1);
        Document doc = shown.document;
        int usage = doc.getMemoryUsage();
        // The budget shifted left by 10 (times 1024) is passed to computeMemory, which yields the
        // same figure getMemoryUsage reports.
        assertEquals(usage, doc.computeMemory(BreamApp.memoryBudget << 10));
        // With tracking off, usage leaves out the page bytes and reports only the two cached
        // images; the static flag is restored in finally for later tests.
        BreamApp.trackMemory = false;
        try {
            assertEquals(2 * IMAGE, doc.getMemoryUsage());
        } finally {
            BreamApp.trackMemory = true;
        }
        // A child of doc in the same window; per the assertions its usage already counts at least
        // two images' worth.
        Document child = new Document(doc, false, shown);
        byte[] page = LoadTest.page();
        child.load(LoadTest.stream(Page.response(0, new byte[0], page.length, page)));
        assertEquals(child.computeMemory(BreamApp.memoryBudget << 10) , child.getMemoryUsage());
        assertTrue(child.getMemoryUsage() >= 2 * IMAGE);
        // tryRelease succeeds once, taking usage below two images, and then reports false when it
        // has nothing more to release.
        assertTrue(child.tryRelease());
        assertTrue(child.getMemoryUsage() < 2 * IMAGE);
        assertFalse(child.tryRelease());
    }
}
