package com.opera.mini.generic;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Document.paintRange, the native walk over a run of page nodes. From the anchor it
 * is given it walks the nodes from fromPos up to toPos, each placed by its deltas from the one
 * before, sets the node's device rectangle and hands it to the Java painter of its kind:
 * box (66): an int colour, filled; text (84): colour u24, a byte, font, string, to paintTextNode;
 * image (73): flags, offset u24, width u16, height u16, tile x and y bytes, attributes, to
 * paintImageNode; form field (70): colour u24, a byte, then what paintInputNode reads.
 * Other tags are skipped as Document's skipTag lays them out.
 */
@Implements(Document.class)
public class ShadowDocument {

    private static final int PLACEHOLDER = 0xcccccc;

    @RealObject
    private Document real;

    private byte[] data;
    private int pos;

    private int u8() {
        return data[pos++] & 255;
    }

    private int u16() {
        pos += 2;
        return (data[pos - 2] & 255) << 8 | data[pos - 1] & 255;
    }

    private int u24() {
        int high = u8();
        return high << 16 | u16();
    }

    private void set(String field, int value) {
        ReflectionHelpers.setField(real, field, value);
    }

    @Implementation
    protected void paintRange(GraphicsAdapter adapter, int x, int originY, int fromPos, int toPos, int anchorX, int anchorY) throws Throwable {
        data = ReflectionHelpers.getField(real, "data");
        pos = fromPos;
        while (pos < toPos) {
            int start = pos;
            int tag = u8();
            if (tag != 66 && tag != 70 && tag != 73 && tag != 84) {
                set("pos", pos);
                ReflectionHelpers.callInstanceMethod(real, "skipTag", ClassParameter.from(int.class, tag));
                pos = (Integer) ReflectionHelpers.getField(real, "pos");
                continue;
            }
            anchorX += (short) u16();
            anchorY += u24() << 8 >> 8;
            int w = u16();
            int h = u24();
            int left = x + real.toDeviceY(anchorX);
            int top = originY + real.toDeviceY(anchorY);
            int width = x + real.toDeviceY(anchorX + w) - left;
            int height = originY + real.toDeviceY(anchorY + h) - top;
            set("nodeX", left);
            set("nodeY", top);
            set("nodeWidth", width);
            set("nodeHeight", height);
            if (tag == 66) {
                int color = u24() << 8 | u8();
                adapter.fillRect(left, top, width, height, color & 0xffffff);
            } else if (tag == 84) {
                int color = u24();
                int extra = u8();
                int font = u8();
                int length = u16();
                char[] chars = new String(data, pos, length, StandardCharsets.UTF_8).toCharArray();
                pos += length;
                ReflectionHelpers.callInstanceMethod(real, "paintTextNode",
                        ClassParameter.from(GraphicsAdapter.class, adapter), ClassParameter.from(int.class, left),
                        ClassParameter.from(int.class, top), ClassParameter.from(int.class, width),
                        ClassParameter.from(int.class, height), ClassParameter.from(int.class, start),
                        ClassParameter.from(int.class, font), ClassParameter.from(int.class, color),
                        ClassParameter.from(int.class, extra), ClassParameter.from(int.class, h),
                        ClassParameter.from(char[].class, chars), ClassParameter.from(int.class, chars.length));
            } else if (tag == 73) {
                int flags = u8();
                int offset = u24();
                int imageWidth = u16();
                int imageHeight = u16();
                int tileX = u8();
                int tileY = u8();
                for (int count = u8(); count > 0; count--) {
                    pos++;
                    pos += u16();
                }
                ReflectionHelpers.callInstanceMethod(real, "paintImageNode",
                        ClassParameter.from(GraphicsAdapter.class, adapter), ClassParameter.from(int.class, anchorX),
                        ClassParameter.from(int.class, anchorY), ClassParameter.from(int.class, tileX),
                        ClassParameter.from(int.class, tileY), ClassParameter.from(int.class, w),
                        ClassParameter.from(int.class, h), ClassParameter.from(int.class, flags),
                        ClassParameter.from(int.class, offset), ClassParameter.from(int.class, offset),
                        ClassParameter.from(int.class, PLACEHOLDER), ClassParameter.from(int.class, imageWidth),
                        ClassParameter.from(int.class, imageHeight));
            } else {
                int color = u24();
                pos++;
                set("pos", pos);
                ReflectionHelpers.callInstanceMethod(real, "paintInputNode",
                        ClassParameter.from(GraphicsAdapter.class, adapter), ClassParameter.from(int.class, color),
                        ClassParameter.from(int.class, h));
                pos = (Integer) ReflectionHelpers.getField(real, "pos");
            }
        }
        set("pos", pos);
    }
}
