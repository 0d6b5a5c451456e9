package com.opera.mini.generic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Writes page bytes as Document's readers read them: the header, the block table (77/67), nodes
 * placed by their deltas from the previous node, focus records and their index (76), and the
 * response around a page (markers, records, size, data).
 */
public class Page {

    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final DataOutputStream out = new DataOutputStream(bytes);
    private int anchorX;
    private int anchorY;

    public int pos() {
        return bytes.size();
    }

    public Page u8(int v) throws IOException {
        out.writeByte(v);
        return this;
    }

    public Page u16(int v) throws IOException {
        out.writeShort(v);
        return this;
    }

    public Page u24(int v) throws IOException {
        out.writeByte(v >> 16);
        out.writeShort(v);
        return this;
    }

    /** A u16 length, then UTF-8. */
    public Page str(String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeShort(b.length);
        out.write(b);
        return this;
    }

    /** Version 15, then width, height, the field string, extra bytes, base URL, name, flags. */
    public Page header(int width, int height, String field, byte[] extra, String base, String name, int flags) throws IOException {
        u8(15).u16(width).u24(height).u8(0).u8(0).u8(0).u16(0).str(field).u16(extra.length);
        out.write(extra);
        return str(base).str(name).u8(flags).u8(0).u24(0);
    }

    /** The block table: heights, each block visible and scaled (flags 3), room for entries a block. */
    public Page blocks(int entries, int refreshTime, int refreshDelay, int... heights) throws IOException {
        u8(77).u8(67).u24(8 + heights.length * 6).u16(entries * heights.length).u8(0).u16(refreshTime).u24(refreshDelay);
        for (int h : heights) {
            u24(h).u8(3).u16(entries);
        }
        return this;
    }

    /** A node's tag and bounds, as deltas from the previous node. */
    public int node(int tag, int x, int y, int w, int h) throws IOException {
        int at = pos();
        u8(tag).u16(x - anchorX).u24(y - anchorY).u16(w).u24(h);
        anchorX = x;
        anchorY = y;
        return at;
    }

    public int box(int x, int y, int w, int h, int color) throws IOException {
        int at = node(66, x, y, w, h);
        out.writeInt(color);
        return at;
    }

    public int text(int x, int y, int w, int h, int color, int font, String s) throws IOException {
        int at = node(84, x, y, w, h);
        u24(color).u8(0).u8(font).str(s);
        return at;
    }

    /** A form field: type 'x' text, 'p' password, 'c' checkbox, 'r' radio, 's' select. */
    public int field(int x, int y, int w, int h, int color, int type, int flags, String name, String value, int options) throws IOException {
        int at = node(70, x, y, w, h);
        u24(color).u8(0).u8(type).u8(flags).str(name).str(value).u24(options);
        return at;
    }

    /** Select options: a count, then value and label of each. */
    public int options(String... valuesAndLabels) throws IOException {
        int at = pos();
        u24(valuesAndLabels.length / 2);
        for (String s : valuesAndLabels) {
            str(s);
        }
        return at;
    }

    /** Starts a skipped run (tag 83) of the given length. */
    public Page skipped(int length) throws IOException {
        return u8(83).u24(length);
    }

    /** A focus record: kind, rects (x, y, w, h each), a payload, then attributes (type, value). */
    public int focus(int kind, int[] rects, byte[] payload, Object... attributes) throws IOException {
        int at = pos();
        u8(kind).u8(rects.length / 4);
        for (int i = 0; i < rects.length; i += 4) {
            u16(rects[i]).u24(rects[i + 1]).u16(rects[i + 2]).u24(rects[i + 3]);
        }
        out.write(payload);
        u8(attributes.length / 2);
        for (int i = 0; i < attributes.length; i += 2) {
            u8((Integer) attributes[i]).str((String) attributes[i + 1]);
        }
        return at;
    }

    /** A string as bytes: a u16 length, then UTF-8. */
    public static byte[] string(String s) throws IOException {
        return new Page().str(s).toByteArray();
    }

    /** Image data for an image node: a u16 length, then the bytes. */
    public int image(byte[] encoded) throws IOException {
        int at = pos();
        u16(encoded.length);
        out.write(encoded);
        return at;
    }

    /** An image node showing the image data at offset, at its natural size when w and h are -1. */
    public int imageNode(int x, int y, int w, int h, int flags, int offset) throws IOException {
        int at = node(73, x, y, w, h);
        u8(flags).u24(offset).u16(w).u16(h).u8(0).u8(0).u8(0);
        return at;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    /** A response: a 255 marker with extra, the records, the page's size and the bytes sent of it. */
    public static byte[] response(int extra, byte[] records, int size, byte[] sent) throws IOException {
        Page r = new Page();
        r.u8(255).u8(extra).u8(0).u16(records.length + sent.length + 6).u24(records.length);
        r.out.write(records);
        r.u24(size);
        r.out.write(sent);
        return r.toByteArray();
    }

    /** Record: type, u16 length, content. */
    public Page record(int type, byte[] content) throws IOException {
        u8(type).u16(content.length);
        out.write(content);
        return this;
    }

    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        while (!deflater.finished()) {
            out.write(b, 0, deflater.deflate(b));
        }
        return out.toByteArray();
    }
}
