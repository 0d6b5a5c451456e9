package com.opera.mini.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.opera.bream.vm.BreamVM;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BreamApp;
import unnamed.BrowserActivity;
import unnamed.LaunchTest;
import unnamed.LoaderThread;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    BreamApp window;
    BreamVM vm;
    Document doc;
    int first, second, next, textNode, link1, link2, imageLink, nextLink, textField, password, select, checkbox, hidden, submit;

    /** Two links, an image link, a "next page" link, two areas, and a form with five fields. */
    @Before
    public void load() throws Exception {
        LaunchTest.start(new Intent(Intent.ACTION_MAIN));
        window = new BreamApp(BrowserActivity.application, 1);
        vm = BreamApp.vm;
        Page p = new Page();
        p.header(200, 300, "", new byte[0], "http://host/", "form", 0);
        p.blocks(8, 0, 0, 300);
        p.u8(77).u8(84).u24(24).u24(0).u24(0).u24(200).u24(40).u24(0).u24(200).u24(100).u24(260);
        Page s = new Page();
        int options = s.options("1", "one", "2", "two", "3", "three");
        int base = p.pos() + 4;
        p.skipped(s.pos());
        p.out.write(s.toByteArray());
        first = p.text(10, 10, 80, 20, 0, 2, "first link");
        second = p.text(10, 40, 80, 20, 0, 2, "second link");
        p.imageNode(100, 10, 40, 40, 8, 0);
        next = p.text(10, 70, 120, 20, 0, 2, "\u4e0b\u4e00\u9875 next");
        int q = p.field(10, 100, 80, 20, 0, 'x', 0, "q", "abc", 0);
        int pw = p.field(10, 130, 80, 20, 0, 'p', 0, "pw", "", 0);
        int sel = p.field(10, 160, 80, 20, 0, 's', 0, "s", "2", base + options);
        int check = p.field(100, 160, 20, 20, 0, 'c', 0, "c", "on", 0);
        int hid = p.field(100, 190, 20, 20, 0, 'h', 0, "h", "x", 0);
        p.text(10, 220, 110, 20, 0, 2, "Mississippi");
        Page f = new Page();
        base = p.pos() + 4;
        link1 = base + f.focus(76, new int[]{10, 10, 80, 20}, Page.string("http://a/1"), 116, "_blank");
        link2 = base + f.focus(76, new int[]{10, 40, 80, 20}, Page.string("\u0000two"));
        imageLink = base + f.focus(73, new int[]{100, 10, 40, 40}, new Page().u16(5).u16(40).u24(7).toByteArray());
        nextLink = base + f.focus(76, new int[]{10, 70, 30, 20}, Page.string("http://a/next"));
        textField = base + f.focus(70, new int[]{10, 100, 80, 20}, new Page().u16(3).u24(q).toByteArray());
        password = base + f.focus(70, new int[]{10, 130, 80, 20}, new Page().u16(3).u24(pw).toByteArray());
        select = base + f.focus(70, new int[]{10, 160, 80, 20}, new Page().u16(3).u24(sel).toByteArray());
        checkbox = base + f.focus(70, new int[]{100, 160, 20, 20}, new Page().u16(3).u24(check).toByteArray());
        hidden = base + f.focus(70, new int[]{100, 190, 20, 20}, new Page().u16(3).u24(hid).toByteArray());
        submit = base + f.focus(83, new int[]{150, 100, 40, 20}, Page.string("go"), 116, "Go!");
        p.skipped(f.pos());
        p.out.write(f.toByteArray());
        p.u8(76).u24(0).u24(link1).u24(submit);
        byte[] page = p.toByteArray();
        byte[] records = new Page().record(87, LoadTest.utf(new Page(), "", "", "q", "pw").u8(0).toByteArray()).toByteArray();
        doc = new Document(null, true, window);
        window.document = doc;
        doc.load(LoadTest.stream(Page.response(0, records, page.length, page)));
        LoadTest.events();
    }

    @Test
    public void vmValuesComeBack() {
        vm.beginIntArray(2);
        BreamVM.buffer[0] = 1;
        BreamVM.buffer[1] = 2;
        vm.endIntArray();
        vm.beginIntArrayAppend(1);
        BreamVM.buffer[0] = 3;
        assertArrayEquals(new int[]{1, 2, 3}, (int[]) vm.load(vm.endIntArray()));
        vm.allocateNativeArrayData(2);
        vm.addString("a");
        vm.nativeArrayDataAdd(vm.wrapLong(5));
        int array = vm.wrapNativeArrayData();
        assertEquals(2, vm.getNativeArraySize(array));
        vm.loadNativeArray(array, 2);
        assertEquals("a", vm.loadString(BreamVM.buffer[0]));
        assertEquals(5L, vm.load(BreamVM.buffer[1]));
        byte[] utf = "x\u00e9y".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        assertEquals("\u00e9y", vm.loadString(vm.wrapUTF8String(utf, 1, 3)));
        assertEquals("x\u00e9y", vm.loadString(vm.wrapUTF8String2(utf, 0, 1, utf, 1, 3)));
        assertArrayEquals(new byte[]{-61, -87}, (byte[]) vm.load(vm.wrapNativeByteArrayData(utf, 1, 2)));
        assertNull(vm.load(vm.nullValue()));
        int object = vm.wrap(new Object[4]);
        vm.putField(object, 0, 7);
        vm.aputField(object, 1, vm.wrapString("s"));
        assertArrayEquals(new Object[]{7, "s", null, null}, (Object[]) vm.load(object));
    }

    @Test
    public void findTextFirstNextWrapNoneEmpty() {
        int[] rect = new int[4];
        assertEquals(1, doc.findText("LINK", 0, rect));
        assertArrayEquals(new int[]{70, 10, 40, 20}, rect);
        assertEquals(1, doc.findText("link", 0, rect));
        assertArrayEquals(new int[]{80, 40, 40, 20}, rect);
        assertEquals(2, doc.findText("link", 0, rect));
        assertArrayEquals(new int[]{70, 10, 40, 20}, rect);
        assertEquals(1, doc.findText("issip", 0, rect));
        assertArrayEquals(new int[]{50, 220, 50, 20}, rect);
        // Matches do not overlap: one "issi"
        assertEquals(1, doc.findText("issi", 0, rect));
        assertEquals(2, doc.findText("issi", 0, rect));
        assertEquals(0, doc.findText("nowhere", 0, rect));
        assertEquals(-1, doc.findText("", 0, rect));
    }

    @Test
    public void linksAndAreasAnswerFromTheirBytes() throws Exception {
        BreamApp hit = doc.linkAt(20, 15);
        assertEquals(Arrays.asList("http://a/1", null, 0), Arrays.asList(hit.url, hit.name, hit.imageNode));
        assertEquals("http://host/two", doc.linkAt(20, 45).url);
        hit = doc.linkAt(110, 20);
        assertEquals(Arrays.asList(null, imageLink), Arrays.asList(hit.url, hit.imageNode));
        assertEquals(40, doc.readNodeWidth(imageLink));
        assertEquals(7, doc.readNodeId(imageLink));
        assertEquals("_blank", vm.loadString(doc.readLinkTarget(link1)));
        assertEquals(0, doc.readLinkTarget(link2));
        assertEquals("http://host/two", vm.loadString(doc.readValueAt(link2)));
        assertArrayEquals(new int[]{0, 200, 100, 60}, (int[]) vm.load(doc.collectAreas(0, 150, 200, 100, 0)));
        assertArrayEquals(new int[]{0, 0, 200, 40, 0, 200, 100, 60}, (int[]) vm.load(doc.collectAreas(0, 0, 200, 300, 0)));
        hit = doc.findNearestArea(15, 45);
        assertEquals(Arrays.asList(second, 10, 40), Arrays.asList(hit.node, hit.x, hit.y));
        hit = doc.findLinkFrom(first, 10, 10);
        assertEquals(Arrays.asList(second, 10, 40), Arrays.asList(hit.node, hit.x, hit.y));
        hit = doc.findAnchorBefore(next);
        assertEquals(Arrays.asList(second, 10, 40), Arrays.asList(hit.node, hit.x, hit.y));
        assertEquals("http://a/next", doc.findFocusedValue());
        // Below a hidden block of 50, the first keyword's match is found in its own link
        Page h = new Page();
        h.header(200, 300, "", new byte[0], "http://host/", "hidden", 0);
        h.u8(77).u8(67).u24(20).u16(16).u8(0).u16(0).u24(0).u24(50).u8(2).u16(8).u24(250).u8(3).u16(8);
        h.text(10, 60, 80, 20, 0, 2, "\u4e0b\u4e00\u9875");
        h.text(10, 110, 80, 20, 0, 2, "\u4e0b\u9875");
        Page hf = new Page();
        int at = h.pos() + 4;
        int one = at + hf.focus(76, new int[]{10, 60, 80, 20}, Page.string("http://a/one"));
        int two = at + hf.focus(76, new int[]{10, 110, 80, 20}, Page.string("http://a/two"));
        h.skipped(hf.pos());
        h.out.write(hf.toByteArray());
        h.u8(76).u24(0).u24(one).u24(two);
        byte[] page = h.toByteArray();
        Document hidden = new Document(null, true, window);
        hidden.load(LoadTest.stream(Page.response(0, new byte[0], page.length, page)));
        assertEquals("http://a/two", hidden.findFocusedValue());
        LoaderThread call = new LoaderThread(doc.linkAt(20, 15));
        call.start();
        call.join();
        assertEquals(Arrays.asList(BreamApp.sessionId(), "http://a/1", null, null), Arrays.asList(LaunchTest.awaitEvent(55, 1000)));
    }

    @Test
    public void focusAdvancesOverRecordsInTarget() {
        int object = vm.wrap(new Object[6]);
        doc.setFocusTarget(0, 95, 200, 50);
        assertEquals(1, doc.advanceFocus(object));
        Object[] fields = (Object[]) vm.load(object);
        assertEquals(textField, fields[3]);
        assertArrayEquals(new int[]{10, 100, 80, 20}, (int[]) fields[2]);
        assertEquals(1, doc.advanceFocus(object));
        assertEquals(password, ((Object[]) vm.load(object))[3]);
        assertEquals(1, doc.advanceFocus(object));
        assertEquals(submit, ((Object[]) vm.load(object))[3]);
        assertEquals(0, doc.advanceFocus(object));
    }

    @Test
    public void noFocusDataAnswersNothing() throws Exception {
        Document plain = new Document(null, true, window);
        byte[] page = LoadTest.page();
        plain.load(LoadTest.stream(Page.response(0, new byte[0], page.length, page)));
        assertNull(plain.findFocusedValue());
        assertNull(plain.linkAt(20, 30).url);
        plain.setFocusTarget(0, 0, 200, 100);
        assertEquals(0, plain.advanceFocus(vm.wrap(new Object[6])));
    }

    @Test
    public void fieldsTakeValuesByType() {
        doc.applyInputValue(textField, "typed");
        assertEquals("typed", doc.readFieldValue(textField));
        doc.applyInputValue(password, "secret");
        assertEquals("pw", doc.getFocusName(1));
        assertEquals("q", doc.getFocusName(0));
        assertEquals("0", doc.readFieldValue(checkbox));
        doc.applyInputValue(checkbox, null);
        assertEquals("1", doc.readFieldValue(checkbox));
        doc.applyInputValue(checkbox, null);
        assertEquals("0", doc.readFieldValue(checkbox));
        doc.applyInputValue(select, "0 2");
        assertEquals("1\u00003", doc.readFieldValue(select));
        doc.applyInputValue(hidden, "ignored");
        assertEquals("", doc.readFieldValue(hidden));
        assertEquals(0, doc.readInputState(hidden));
        assertEquals("q", doc.readNodeValue(textField));
        assertEquals('p', doc.readNodeState(password));
        assertArrayEquals(new int[]{0, 0, -1}, (int[]) vm.load(doc.readInputState(textField)));
    }

    @Test
    public void selectOptionsWalkWithSelection() {
        assertArrayEquals(new int[]{0, 0, 3, 2, 10, 160, 80, 20}, (int[]) vm.load(doc.readInputState(select)));
        doc.seekToNode(select);
        String[] labels = new String[3];
        int[] codes = new int[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = vm.loadString(doc.readCurrentString());
            codes[i] = doc.getSelectionCode();
            assertEquals(i < 2 ? 0 : -1, doc.advanceElement());
        }
        assertArrayEquals(new String[]{"one", "two", "three"}, labels);
        assertArrayEquals(new int[]{2, 3, 2}, codes);
    }

    @Test
    public void formDataAndUploadsGoToVm() throws Throwable {
        doc.setFormValue("q", "a b");
        doc.setFormValue("o:skip", "x");
        doc.pushFormData(7, 5, submit);
        vm.dispatchEvent(1);
        Object[] data = (Object[]) LaunchTest.awaitEvent(1, 1000)[0];
        assertEquals(Arrays.asList("x", "5", "y", "7", "go", "Go%21", "q", "a+b"), Arrays.asList(data));
        File upload = new File(BrowserActivity.instance.getFilesDir(), "upload.txt");
        FileOutputStream out = new FileOutputStream(upload);
        out.write(new byte[12]);
        out.close();
        doc.registerResource(upload.getPath(), "file");
        assertEquals(12, ((Object[]) window.uploads.get("file"))[1]);
        vm.allocateNativeArrayData(2);
        vm.addString("q");
        vm.addString("restored");
        doc.readFormValues(vm.wrapNativeArrayData());
        window.formFields = new Hashtable();
        doc.paint(new com.opera.mini.android.AndroidGraphics(new com.opera.mini.android.AndroidImage(200, 300)), 0, 0, 200);
        assertEquals("restored", window.formFields.get("q"));
    }
}
