package com.opera.mini.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BreamApp;
import unnamed.BrowserActivity;
import unnamed.DataStream;
import unnamed.LaunchTest;
import unnamed.ServerErrorException;
import unnamed.ServerInfo;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    static final String TEXT = "Hello world";

    BreamApp window;

    @Before
    public void launch() {
        LaunchTest.start(new Intent(Intent.ACTION_MAIN));
        window = new BreamApp(BrowserActivity.application, 1);
    }

    /** Header, two visible blocks, a box, a line of text, a text field and a script. */
    static byte[] page() throws IOException {
        Page p = new Page();
        p.header(200, 100, "f", new byte[]{1, 2}, "http://host/", "\u0000page", 1);
        p.blocks(4, 5, 7, 60, 40);
        p.box(0, 0, 200, 20, 0xff0000);
        p.text(10, 25, 100, 20, 0x000000, 2, TEXT);
        p.field(10, 70, 100, 20, 0x000000, 'x', 0, "q", "v", 0);
        p.u8(77).u8(116).u24(3).u8(1).u8(2).u8(3);
        return p.toByteArray();
    }

    /** Reads the response through an inflating stream fed by the app's session in small pieces. */
    static DataStream stream(byte[] response) {
        BreamApp owner = (BreamApp) BreamApp.session;
        owner.connection = new ByteArrayInputStream(Page.deflate(response));
        owner.pieceSize = 50;
        DataStream stream = new DataStream(0);
        stream.bind(owner, 0);
        owner.input = stream;
        return stream;
    }

    /** The events queued so far: code, then values. */
    static Vector events() throws InterruptedException {
        Vector all = new Vector();
        Object[] event;
        while ((event = BreamApp.vm.takeEvent(50)) != null) {
            Vector one = new Vector(Arrays.asList((Object[]) event[2]));
            one.insertElementAt(event[0], 0);
            all.addElement(one);
        }
        return all;
    }

    static Page utf(Page p, String... strings) throws IOException {
        for (String s : strings) {
            p.out.writeUTF(s);
        }
        return p;
    }

    static byte[] records() throws IOException {
        Page r = new Page();
        r.record(47, new byte[]{2});
        r.record(76, new byte[]{1, 0, 9});
        Page req = new Page().u8(3);
        req.u16(1).u8(4).out.writeInt(11);
        utf(req.u16(0), "req");
        req.u16(1).u8(3).out.writeInt(5);
        req.u16(1).u8(9);
        req.u16(1).u8(6).out.writeInt(12);
        req.u16(1).u8(7);
        r.record(99, req.toByteArray());
        r.record(102, new byte[0]);
        r.record(43, new Page().u24(77).toByteArray());
        r.record(68, utf(new Page(), "a", "b", "c").toByteArray());
        Page pref = new Page().u8(3);
        r.record(75, utf(pref, "pref").toByteArray());
        r.record(87, utf(utf(new Page(), "", "", "user", "pass").u8(1), "off").toByteArray());
        r.record(103, new byte[0]);
        Page info = new Page();
        info.out.writeInt(42);
        r.record(108, info.toByteArray());
        r.record(111, new Page().u16(404).toByteArray());
        r.record(112, utf(new Page(), "server says").toByteArray());
        Page request = new Page().u8(2);
        request.u8(1).u16(2).u8('h').u8('i');
        utf(request, "key", "value").out.writeInt(21);
        request.u8(12).u16(0);
        utf(request, "", "").out.writeInt(22);
        r.record(35, request.toByteArray());
        r.record(200, new byte[]{1, 2, 3});
        return r.toByteArray();
    }

    @Test
    public void loadsResponseRecordsAndPage() throws Exception {
        byte[] page = page();
        Document doc = new Document(null, true, window);
        doc.load(stream(Page.response(100, records(), page.length, page)));
        Vector events = events();
        assertEquals("[[12, req], [13, 6, 12, [7]], [63, 77], [56, 0, a, b, c, null, null, null], [15], [14, 21, 0, key, value, [104, 105]], "
                + "[48, 200, 100, f, http://host/page, [1, 2], 1], [49, 5, 7], [50]]", deepString(events));
        assertEquals(Arrays.asList(22), BreamApp.vm.discarded);
        assertEquals(4, window.loadState);
        assertEquals(100, window.protocolFlags);
        assertEquals(page.length, window.documentSize);
        assertEquals(2, BreamApp.dataMode);
        assertEquals(11, BreamApp.requestId);
        assertEquals(9, doc.tagIndex);
        assertEquals(42, ServerInfo.value);
        assertEquals(404, window.status);
        assertTrue(doc.isFullyLoaded());
        File files = BrowserActivity.instance.getFilesDir();
        assertTrue(new File(files, "record5").isFile());
        assertTrue(new File(files, "settings").isFile());
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) BreamApp.vm.load(doc.getScriptData()));
        // A record of kind 0: one entry of two names and two strings; a name with a NUL and 0xff is refused
        byte[] record = {1, 0, 4, 'a', 'b', 0, -1, 0, 1, 'v', 0, 0, 0, 0};
        assertFalse(Document.isValidRecord(0, record, record.length));
        record[5] = 'c';
        record[6] = 'd';
        assertTrue(Document.isValidRecord(0, record, record.length));
    }

    static String deepString(Vector events) {
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < events.size(); i++) {
            Object[] values = ((Vector) events.elementAt(i)).toArray();
            String s = Arrays.deepToString(values);
            b.append(i > 0 ? ", " : "").append(s);
        }
        return b.append("]").toString();
    }

    @Test
    public void pageWithParentCopiesRanges() throws Exception {
        byte[] page = page();
        Document parent = new Document(null, true, window);
        parent.load(stream(Page.response(0, new byte[0], page.length, page)));
        events();
        int kept = 40;
        Page copy = new Page().u8(0).u24(0).u24(0).u24(kept);
        byte[] records = new Page().record(79, copy.toByteArray()).toByteArray();
        Document child = new Document(parent, true, window);
        child.load(stream(Page.response(0, records, page.length, Arrays.copyOfRange(page, kept, page.length))));
        assertEquals("[48, 200, 100, f, http://host/page, [1, 2], 1]", Arrays.deepToString(((Vector) events().elementAt(0)).toArray()));
        Document bad = new Document(parent, true, window);
        records = new Page().record(79, new Page().u8(0).u24(page.length).u24(0).u24(kept).toByteArray()).toByteArray();
        try {
            bad.load(stream(Page.response(0, records, page.length, page)));
            fail();
        } catch (IOException e) {
            assertEquals("Invalid copy range", e.getMessage());
        }
    }

    @Test
    public void serverErrorRecordThrowsItsText() throws Exception {
        byte[] records = new Page().record(114, utf(new Page(), "no such host").toByteArray()).toByteArray();
        try {
            new Document(null, true, window).load(stream(Page.response(0, records, 1, new byte[1])));
            fail();
        } catch (ServerErrorException e) {
            assertEquals("no such host", e.getMessage());
        }
    }

    @Test
    public void savedPageOpensAgainAndMissingOneFails() throws Exception {
        byte[] page = page();
        Document doc = new Document(null, true, window);
        doc.load(stream(Page.response(0, new byte[0], page.length, page)));
        int id = doc.generateUniqueId();
        assertTrue(id > 0);
        Vector loaded = events();
        // A saved page asks for no refresh
        loaded.removeElementAt(1);
        Document again = new Document(null, true, window);
        again.loadFrom("page" + id);
        assertEquals(5, window.loadState);
        assertEquals(deepString(loaded), deepString(events()));
        new Document(null, true, window).loadFrom("page1");
        assertEquals(7, window.loadState);
        assertEquals("[[3]]", deepString(events()));
        BreamApp.storage.savePage(new byte[]{1, 2}, "page2");
        window.loadState = 0;
        new Document(null, true, window).loadFrom("page2");
        assertEquals(7, window.loadState);
    }
}
