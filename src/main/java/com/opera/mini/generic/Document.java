package com.opera.mini.generic;

import com.opera.bream.vm.BreamVM;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BreamApp;
import unnamed.DataStream;
import unnamed.ServerErrorException;
import unnamed.ServerInfo;

public class Document {
    private static final char[] tempChars = new char[512];
    private static final BreamApp sharedLayout = new BreamApp(0, 0);
    public static ImageAdapter[] imageSlots = new ImageAdapter[1];
    private static int[] imageSizes = new int[3];
    public static ImageAdapter[] altImageSlots = new ImageAdapter[1];
    private static String[] linkKeywords = new String[]{"\u4e0b\u9875", "\u4e0b\u4e00\u9875", "\u4e0b\u4e00\u5f20", "\u4e0b\u7ae0", "\u4e0b\u4e00\u7ae0", "\u4e0b\u8282"};
    private int dirtyY;
    public int flagsType;
    public byte tagFlags;
    private int dirtyWidth;
    private int dirtyHeight;
    private boolean blocksLoaded;
    private int[] blocks;
    private int blockCount;
    public int contentLength;
    private int blockMargin;
    private int layoutOffset;
    private int focusStart;
    private int focusEnd;
    private int[] areaRects;
    private int bodyStart;
    private int loadedLength;
    private int recordStart;
    private String submitFieldName;
    private String secondaryFieldName;
    private int anchorX;
    private int anchorY;
    private int scriptOffset;
    public int tagIndex;
    private boolean locallyLoaded;
    private int pendingPos;
    private int targetX;
    private int targetY;
    private int targetWidth;
    private int targetHeight;
    private String selectedValue;
    private int elementCount;
    private Vector matchRects;
    private Hashtable matchIndex;
    private Vector savedMatchRects;
    private Hashtable savedMatchIndex;
    public int scrollX;
    public int scrollY;
    private byte[] data;
    public int viewWidth;
    public int viewHeight;
    public int refreshTime;
    public int refreshDelay;
    public boolean formMode;
    public int staticHeight;
    public int layoutMode;
    private int nodeHeight;
    private int nodeWidth;
    private int nodeX;
    private int nodeY;
    public int dirtyCount;
    private int paintWidth;
    private int pos;
    private String documentName;
    private String baseUrl;
    private int headerEnd;
    private int fieldStart;
    private byte[] extraData;
    private String[] metaData;
    private int totalHeight;
    private int width;
    private boolean wideLayout;
    private boolean overlayMode;
    private int dirtyX;
    public int renderMode = 1;
    private Hashtable formValues = new Hashtable();
    private Vector disabledFields = new Vector();
    private BreamApp cache = new BreamApp(0, 0, 0, 0, 0, 0);
    private boolean cacheEnabled = true;
    public Document parent;
    public BreamApp parentCache;
    public final boolean primary;
    public final BreamApp context;
    public int revision;

    public Document(Document parent, boolean primary, BreamApp context) {
        this.parent = parent;
        if (parent != null) {
            this.parentCache = parent.cache;
        }
        this.primary = primary;
        this.context = context;
        this.revision = context.getRevision();
        if (parent != null && this.revision != parent.revision) {
            parent.updateImageCache(true);
        }
    }

    private synchronized void pushDirtyRect() {
        BreamApp.vm.ipush(this.dirtyX);
        BreamApp.vm.ipush(this.dirtyY);
        BreamApp.vm.ipush(this.dirtyWidth);
        BreamApp.vm.ipush(this.dirtyHeight);
        this.dirtyWidth = 0;
    }

    private int readInt24(DataInput input) throws IOException {
        return input.readUnsignedByte() << 16 | input.readUnsignedShort();
    }

    private static int readInt24(byte[] bs, int i) {
        return ((bs[i] & 255) << 16) + ((bs[i + 1] & 255) << 8) + (bs[i + 2] & 255);
    }

    private static int checkPrefixedString(byte[] bs, int i, int limit) {
        int length;
        if (limit < 2) {
            length = -1;
        } else {
            length = BreamApp.uint16At(bs, i);
            if (length + 2 > limit) {
                length = -1;
            } else if (!BreamApp.isValidUtf8(bs, i + 2, length)) {
                length = -1;
            } else {
                length += 2;
            }
        }
        return length;
    }

    private ImageAdapter loadImageWithRetry(int key, int ref, int mode, int width, int height, int x, int y) {
        ImageAdapter[] slots = imageSlots;
        int attempt;
        if (!this.cache.canAllocate(256)) {
            slots = null;
            attempt = 0;
        } else {
            attempt = 0;
        }
        ImageAdapter adapter;
        while (true) {
            if (attempt <= 2) {
                try {
                    adapter = decodeImage(ref, mode, width, height, x, y, slots);
                    break;
                } catch (Throwable e) {
                    imageSlots[0] = null;
                    if (attempt <= 1) {
                        if ((this.primary || attempt > 0) && this.parentCache != null) {
                            dropParentCache();
                        }
                        if (attempt > 0) {
                            this.cacheEnabled = false;
                        }
                        if (attempt == 0) {
                            releaseImages(false);
                            slots = null;
                            attempt++;
                            continue;
                        }
                        markAllImagesDirty();
                        slots = null;
                        attempt++;
                        continue;
                    }
                }
            }
            adapter = null;
            break;
        }
        if (adapter != null && !this.cache.storeImage(key, mode == 256, adapter, imageSlots[0])) {
            releaseImages(false);
        }
        imageSlots[0] = null;
        return adapter;
    }

    private synchronized ImageAdapter resolveImage(int key, int ref, int x, int y, int areaWidth, int areaHeight, int mode, int width, int height) {
        int index = this.cache.slotFor(key);
        ImageAdapter[] images;
        if (mode == 256) {
            images = this.cache.fullImages;
        } else {
            images = this.cache.scaledImages;
        }
        if (this.cache.hasKey(index, key)) {
            if (images[index] != null) {
                return images[index];
            }
        } else {
            this.cache.assignSlot(index, key, ref);
        }
        ImageAdapter adapter;
        if (this.parentCache != null && this.parentCache.shareImage(key, mode, this.cache, index) && images[index] != null) {
            adapter = images[index];
        } else {
            this.cache.setSlotGeometry(index, x, y, areaWidth, areaHeight, width < 0 ? 0 : width, height < 0 ? 0 : height);
            adapter = (this.cache.slotData[index * 6 + 2] & Integer.MIN_VALUE) != 0 && isValidImageRef(ref) ? loadImageWithRetry(index, ref, mode, width, height, x, y) : null;
        }
        return adapter;
    }

    private ImageAdapter decodeImage(int ref, int mode, int width, int height, int x, int y, ImageAdapter[] adapters) throws Throwable {
        int noSize = 0;
        ImageAdapter[] adapters1;
        if (this.cacheEnabled && width <= 0 && height <= 0) {
            adapters1 = adapters;
        } else {
            adapters1 = null;
        }
        if (width > 0 && height > 0) {
            if (mode < 256 && mode > 0) {
                width = Math.max(1, toLogicalY(x + width) - toLogicalY(x));
                height = Math.max(1, toLogicalY(y + height) - toLogicalY(y));
            }
        } else {
            noSize = 1;
        }
        return noSize != 0 ? BreamApp.platform.imageDecoder().decodeScaled(this.data, ref + 2, BreamApp.uint16At(this.data, ref), mode, adapters1) : BreamApp.platform.imageDecoder().decodeSized(this.data, ref + 2, BreamApp.uint16At(this.data, ref), width, height, adapters1);
    }

    private void paintBlocks(GraphicsAdapter adapter, int x, int y, int contentStart, int contentEnd) throws Throwable {
        int block = findBlock(contentStart, 5);
        int runStart = block;
        while (!BreamApp.passedPaintTimeLimit()) {
            if (block == this.blockCount) {
                paintLineRange(adapter, x, y, runStart, block - 1);
                break;
            }
            this.blocks[block * 6 + 3] = this.blocks[block * 6 + 2];
            if ((this.blocks[block * 6 + 4] & 1) == 0) {
                paintLineRange(adapter, x, y, runStart, block - 1);
                do {
                    runStart++;
                    if (runStart == this.blockCount) {
                        return;
                    }
                } while ((this.blocks[runStart * 6 + 4] & 1) == 0);
                block = runStart - 1;
            } else if (this.blocks[block * 6 + 5] > contentEnd) {
                paintLineRange(adapter, x, y, runStart, block - 1);
                return;
            }
            block++;
        }
    }

    private void drawWrappedText(GraphicsAdapter adapter, char[] cs, int len, int color, int font, int height) {
        int max = Math.max(height / BreamApp.lineHeight(font), 1);
        int lines = 1;
        int newline;
        int scan;
        for (scan = 0; scan < len && lines <= max; scan++, lines = newline + lines) {
            newline = cs[scan] == '\n' ? 1 : 0;
        }
        int remaining = lines;
        int lineStart;
        // lines are drawn from the last one upwards
        for (; scan > 0; scan = lineStart - 1) {
            int baseY = this.nodeY;
            remaining--;
            int lineY = baseY + toDeviceY(height * remaining / lines);
            if (remaining != 0) {
                lineStart = scan;
                scan = 0;
                while (cs[lineStart - 1] != '\n') {
                    scan++;
                    if (--lineStart == 0) {
                        break;
                    }
                }
            } else {
                lineStart = 0;
            }
            if (scan > 0 && cs[lineStart + scan - 1] == '\r') {
                scan--;
            }
            adapter.drawSmallChars(font, cs, lineStart, scan, this.nodeX, lineY, color, this.overlayMode, this.context.screenWidth, this.paintWidth, this.width);
        }
    }

    public static boolean isValidRecord(int type, byte[] bs, int len) {
        Throwable error;
        switch (type) {
            case 0:
                try {
                    if (len != 0) {
                        int count = bs[0] & 255;
                        int p = 1;
                        for (int k = 0; k < count; k++) {
                            int l1 = checkUtf8Length(bs, p, len - p);
                            if (l1 < 0) {
                                return false;
                            }
                            int q = p + l1;
                            int l2 = checkUtf8Length(bs, q, len - q);
                            if (l2 <= 2) {
                                return false;
                            }
                            int r = q + l2;
                            int l3 = checkPrefixedString(bs, r, len - r);
                            if (l3 < 0) {
                                return false;
                            }
                            int s = r + l3;
                            int l4 = checkPrefixedString(bs, s, len - s);
                            if (l4 < 0) {
                                return false;
                            }
                            p = s + l4;
                        }
                        if (p == len) {
                            return true;
                        }
                    }
                    return false;
                } catch (Throwable ex) {
                    error = ex;
                    break;
                }
            case 1:
            case 2:
                try {
                    if (len != 0) {
                        int count = bs[0] & 255;
                        int p = 1;
                        for (int k = 0; k < count; k++) {
                            int l1 = checkUtf8Length(bs, p, len - p);
                            if (l1 < 0) {
                                return false;
                            }
                            int q = p + l1;
                            int l2 = checkUtf8Length(bs, q, len - q);
                            if (l2 <= 2) {
                                return false;
                            }
                            int r = q + l2;
                            if (r == len) {
                                return false;
                            }
                            p = r + 1;
                            if (bs[r] != 0) {
                                int l3 = checkPrefixedString(bs, p, len - p);
                                if (l3 < 0) {
                                    return false;
                                }
                                p = l3 + p;
                            }
                        }
                        if (p == len) {
                            return true;
                        }
                    }
                    return false;
                } catch (Throwable ex) {
                    error = ex;
                    break;
                }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
        return false;
    }

    // Skips a list of attributes, each a type byte followed by a length-prefixed value.
    private void skipAttributes() {
        for (int count = nextByte(); count > 0; count--) {
            this.pos++;
            this.pos = nextShort() + this.pos;
        }
    }

    private synchronized void saveSearchState() {
        this.savedMatchRects = this.matchRects;
        this.savedMatchIndex = this.matchIndex;
        this.context.savedSearchText = this.context.searchText;
        this.context.savedSearchIndex = this.context.searchIndex;
    }

    private synchronized void restoreSearchState() {
        this.matchRects = this.savedMatchRects;
        this.matchIndex = this.savedMatchIndex;
        this.context.searchText = this.context.savedSearchText;
        this.context.searchIndex = this.context.savedSearchIndex;
        this.savedMatchRects = null;
        this.savedMatchIndex = null;
        this.context.savedSearchText = null;
        this.context.savedSearchIndex = -1;
    }

    private static int checkUtf8Length(byte[] bs, int i, int limit) {
        int length;
        if (limit < 2) {
            length = -1;
        } else {
            length = BreamApp.uint16At(bs, i);
            if (length + 2 <= limit) {
                int p = i + 2;
                int end = p + length;
                while (p < end) {
                    if (bs[p] > 0) {
                        p++;
                        continue;
                    }
                    if (bs[p] == 0) {
                        return -1;
                    }
                    if (bs[p] <= -63 || bs[p] >= -11) {
                        return -1;
                    }
                    if (bs[p] <= -33) {
                        if (p + 2 > end) {
                            return -1;
                        }
                        p++;
                        if ((bs[p] & 192) != 128) {
                            return -1;
                        }
                        p++;
                    } else {
                        if (bs[p] > -17) {
                            if (p + 4 > end) {
                                return -1;
                            }
                            if ((bs[p + 1] & 192) == 128 && (bs[p + 2] & 192) == 128 && (bs[p + 3] & 192) == 128) {
                                if ((bs[p] & 4) == 0) {
                                    return -1;
                                }
                                if ((bs[p] & 3) == 0 && (bs[p + 1] & 48) == 0) {
                                    p += 4;
                                    continue;
                                }
                                return -1;
                            }
                            return -1;
                        }
                        if (p + 3 > end) {
                            return -1;
                        }
                        if ((bs[p + 1] & 192) != 128 || (bs[p + 2] & 192) != 128) {
                            return -1;
                        }
                        if ((bs[p] & 15) == 0 && (bs[p + 1] & 63) < 32) {
                            return -1;
                        }
                        p += 3;
                    }
                }
                return length + 2;
            }
            length = -1;
        }
        return length;
    }

    private void paintLineRange(GraphicsAdapter adapter, int x, int y, int first, int last) throws Throwable {
        if (last >= 0) {
            int lineY = toDeviceY(this.blocks[first * 6 + 5]) + y;
            int clipX = adapter.getClipX();
            int clipY = adapter.getClipY();
            int clipWidth = adapter.getClipWidth();
            int clipHeight = adapter.getClipHeight();
            adapter.clipRect(x, lineY, this.width, this.blocks[last * 6 + 0] + this.blocks[last * 6 + 1]);
            int originY = lineY - toDeviceY(this.blocks[first * 6 + 0]);
            this.pos = 0;
            int segOffset = 0;
            int segValue = 0;
            while (!BreamApp.passedPaintTimeLimit()) {
                int nextPos = Integer.MAX_VALUE;
                for (int b = first; b <= last; b++) {
                    int entry = this.blocks[b * 6 + 3];
                    while (this.blocks[entry] != 0) {
                        this.blocks[b * 6 + 3] = entry;
                        if (this.blocks[entry + 1] <= this.pos) {
                            entry += 4;
                            continue;
                        }
                        nextPos = BreamApp.clamp(nextPos, this.pos, this.blocks[entry]);
                        if (this.blocks[entry] == nextPos) {
                            segOffset = this.blocks[entry + 2];
                            segValue = this.blocks[entry + 3];
                        }
                        break;
                    }
                }
                if (nextPos == Integer.MAX_VALUE) {
                    break;
                }
                int startPos = nextPos;
                // extend the range while other blocks have overlapping entries
                while (true) {
                    int endPos = startPos;
                    for (int b = first; b <= last; b++) {
                        int idx = this.blocks[b * 6 + 3];
                        for (; this.blocks[idx] != 0 && this.blocks[idx] <= this.blockMargin + endPos; endPos = Math.max(endPos, this.blocks[idx + 1]), idx += 4) {
                            this.blocks[b * 6 + 3] = idx;
                        }
                    }
                    if (startPos == endPos) {
                        paintRange(adapter, x, originY, nextPos, endPos, segOffset, segValue);
                        break;
                    }
                    startPos = endPos;
                }
            }
            adapter.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    private int findBlock(int value, int column) {
        int hi = this.blockCount - 1;
        int lo = 0;
        do {
            int mid = lo + hi >> 1;
            if (this.blocks[mid * 6 + column] > value) {
                hi = mid - 1;
            } else {
                if (this.blocks[mid * 6 + column] + this.blocks[mid * 6 + 1] > value) {
                    return mid;
                }
                lo = mid + 1;
            }
        } while (lo <= hi);
        throw new RuntimeException("Error in findContentBlock.");
    }

    private int setBlockEntry(int index, int start, int length) {
        this.blocks[index + 0] = start;
        this.blocks[index + 1] = length;
        this.blocks[index + 2] = this.anchorX;
        this.blocks[index + 3] = this.anchorY;
        return index;
    }

    private void markDirty(int x, int y, int w, int h) {
        int contentY = toContentY(y);
        if (contentY >= 0 && BreamApp.intersects(x, contentY, w, h, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
            if (this.dirtyWidth > 0) {
                int oldRight = this.dirtyX + this.dirtyWidth;
                this.dirtyX = Math.min(this.dirtyX, x);
                this.dirtyWidth = Math.max(x + w, oldRight) - this.dirtyX;
                int oldBottom = this.dirtyY + this.dirtyHeight;
                this.dirtyY = Math.min(this.dirtyY, contentY);
                this.dirtyHeight = Math.max(contentY + h, oldBottom) - this.dirtyY;
            } else {
                this.dirtyX = x;
                this.dirtyY = contentY;
                this.dirtyWidth = w;
                this.dirtyHeight = h;
            }
        }
    }

    private void releaseImages(boolean keepLoaded) {
        int slot = 0;
        int offset = 0;
        while (slot < this.cache.slotCount) {
            if (this.wideLayout) {
                if (this.cache.fullImages[slot] != null && !isNodeVisible(offset)) {
                    this.cache.releaseSlot(slot, true, true);
                } else {
                    this.cache.releaseSlot(slot, true, false);
                }
            } else if (this.cache.scaledImages[slot] != null && !isNodeVisible(offset)) {
                this.cache.releaseSlot(slot, true, true);
            } else if (!keepLoaded && this.cache.fullImages[slot] != null) {
                this.cache.releaseSlot(slot, false, true);
            }
            slot++;
            offset += 6;
        }
    }

    private static void clearImageCaches() {
        BreamApp.host.releaseCaches();
    }

    private int scriptContext() {
        return this.context.scriptContext();
    }

    private void readHeader() {
        synchronized (this) {
            this.pos = 0;
            nextByte();
            this.width = nextShort();
            this.totalHeight = nextInt24();
            nextByte();
            nextByte();
            nextByte();
            nextShort();
            this.fieldStart = this.pos;
            this.pos = nextShort() + this.pos;
            int extraLength = nextShort();
            if (extraLength > 0) {
                this.extraData = new byte[extraLength];
                System.arraycopy(this.data, this.pos, this.extraData, 0, extraLength);
                this.pos = extraLength + this.pos;
            }
            this.headerEnd = this.pos;
            this.baseUrl = readString();
            this.documentName = readName();
            int flags = nextByte();
            this.formMode = (flags & 1) != 0;
            this.renderMode = (flags & 6) >>> 1;
            if (!this.locallyLoaded) {
                BreamApp.pageFlag = (flags & 8) != 0;
            }
            this.layoutMode = nextByte();
            this.layoutOffset = nextInt24();
            this.bodyStart = this.pos;
            return;
        }
    }

    private void markAllImagesDirty() {
        int slot = 0;
        int offset = 0;
        while (slot < this.cache.slotCount) {
            if (this.cache.fullImages[slot] != null || this.cache.scaledImages[slot] != null) {
                this.cache.slotData[offset + 2] |= Integer.MIN_VALUE;
                this.cache.releaseSlot(slot, true, true);
            }
            slot++;
            offset += 6;
        }
    }

    private synchronized boolean loadNextImage() {
        ImageAdapter[] adapters = this.wideLayout ? this.cache.fullImages : this.cache.scaledImages;
        int i;
        if (this.wideLayout) {
            i = 256;
        } else {
            i = zoomScale();
        }
        int i1 = 0;
        int i2 = 0;
        while (i2 < this.cache.slotCount) {
            l1:
            {
                // the top bit of a slot's third entry marks an image that could not be loaded
                if (adapters[i2] == null && (this.cache.slotData[i1 + 2] & Integer.MIN_VALUE) == 0 && isNodeVisible(i1) && isValidImageRef(this.cache.slotData[i1 + 1])) {
                    boolean z;
                    if (this.cacheEnabled && this.cache.slotData[i1 + 5] == 0) {
                        z = true;
                    } else {
                        z = false;
                    }
                    if (this.cache.memoryLimit > 0) {
                        int i3 = this.cache.slotData[i1 + 1];
                        int i4 = this.cache.slotData[i1 + 5] >>> 16;
                        int i5 = this.cache.slotData[i1 + 5] & 0xffff;
                        int[] sizes = imageSizes;
                        byte[] data = this.data;
                        int i6 = i3 + 2;
                        int len = BreamApp.uint16At(this.data, i3);
                        if (i4 == 0) {
                            i4 = -1;
                        }
                        if (i5 == 0) {
                            i5 = -1;
                        }
                        int i7 = i4 != -1 && i5 != -1 ? 1 : 0;
                        if (len >= 4 && data[i6] == 82 || data[i6] == 67 || data[i6] == 88) {
                            if (data[i6] == 88) {
                                sizes[0] = data[i6 + 1] << 3 | (data[i6 + 2] >>> 5 & 7) * ((data[i6 + 2] & 31) << 6) | data[i6 + 3] >>> 2 & 63;
                            } else {
                                sizes[0] = data[i6 + 1] * data[i6 + 2];
                            }
                            sizes[1] = sizes[2] = sizes[0];
                            BreamApp.requestedHeight = 0;
                            BreamApp.requestedWidth = 0;
                        } else {
                            int c;
                            int c1;
                            int i8;
                            if (len >= 23 && data[i6] == -119) {
                                c1 = BreamApp.int32At(data, i6 + 16);
                                i6 += 20;
                                c = BreamApp.int32At(data, i6);
                                i8 = 0;
                            } else if (data[i6] == -1 && data[i6 + 1] == -40) {
                                int i9 = 2;
                                while (true) {
                                    if (i9 < len && data[i6 + i9] == -1) {
                                        i9++;
                                        if (data[i6 + i9] == -1) {
                                            continue;
                                        }
                                        if (data[i6 + i9] != 0) {
                                            if (data[i6 + i9] != 1 && (data[i6 + i9] < -48 || data[i6 + i9] > -41)) {
                                                if (data[i6 + i9] != -64 && data[i6 + i9] != -62) {
                                                    i9++;
                                                    i9 += BreamApp.uint16At(data, i6 + i9);
                                                    continue;
                                                }
                                                c1 = BreamApp.uint16At(data, i6 + i9 + 6);
                                                c = BreamApp.uint16At(data, i6 + i9 + 4);
                                                break;
                                            }
                                            i9++;
                                            continue;
                                        }
                                    }
                                    c = 0;
                                    c1 = 0;
                                    break;
                                }
                                int i10;
                                if (i7 != 0) {
                                    i10 = i5 * 256 / c1;
                                } else {
                                    i10 = i;
                                }
                                if (!BreamApp.disableJpegScaling && i10 < 256) {
                                    for (i8 = 8; 256 / i8 <= i10; i8 >>= 1) {
                                    }
                                } else {
                                    i8 = 0;
                                }
                            } else {
                                i8 = 0;
                                c = 0;
                                c1 = 0;
                            }
                            BreamApp.requestedHeight = i5;
                            BreamApp.requestedWidth = i4;
                            sizes[1] = i5 * i4;
                            if (i != 256) {
                                sizes[0] = ((i4 * i - 1 >> 8) + 1) * ((i5 * i - 1 >> 8) + 1);
                                if (i8 > 0) {
                                    int i9 = sizes[0];
                                    sizes[2] = c * c1 / i8 + i9;
                                } else {
                                    sizes[2] = sizes[0] + sizes[1];
                                }
                            } else {
                                sizes[0] = sizes[2] = sizes[1];
                            }
                        }
                        if (!this.cache.canAllocate(imageSizes[2])) {
                            this.cache.slotData[i1 + 2] |= Integer.MIN_VALUE;
                            markNodeDirty(i1);
                            break l1;
                        }
                        if (z && i != 256 && !this.cache.canAllocate(imageSizes[0] + imageSizes[1])) {
                            z = false;
                        }
                    }
                    BreamApp layout = sharedLayout;
                    int i3 = this.cache.slotData[i1 + 0];
                    int i4 = this.cache.slotData[i1 + 1];
                    int i5 = this.cache.slotData[i1 + 2] & 0x3fffffff;
                    int i6 = this.cache.slotData[i1 + 3];
                    int i7 = this.cache.slotData[i1 + 5] >>> 16;
                    int[] slotData = this.cache.slotData;
                    i1 += 5;
                    layout.requestImage(i3, i4, i, i5, i6, i7, slotData[i1] & 0xffff, z);
                    return true;
                }
            }
            i2++;
            i1 += 6;
        }
        return false;
    }

    private void paintImageNode(GraphicsAdapter adapter, int imgX, int imgY, int tileX, int tileY, int imgW, int imgH, int flags, int keyBase, int offset, int color, int imageWidth, int imageHeight) {
        int key = (imageHeight << 10) + keyBase + imageWidth;
        ImageAdapter adapter1;
        if (imageWidth != -1 && imageHeight != -1) {
            if (this.overlayMode) {
                adapter1 = resolveImage(key, this.layoutOffset + offset, imgX, imgY, imgW, imgH, 256, imageWidth, imageHeight);
            } else if ((flags & 8) == 0) {
                if ((flags & 2) != 0) {
                    return;
                }
                adapter1 = resolveImage(key, this.layoutOffset + offset, imgX, imgY, imgW, imgH, zoomScale(), imageWidth, imageHeight);
            } else {
                adapter1 = null;
            }
        } else if (this.overlayMode) {
            adapter1 = resolveImage(key, this.layoutOffset + offset, imgX, imgY, imgW, imgH, 256, -1, -1);
        } else if ((flags & 8) == 0) {
            if ((flags & 2) != 0) {
                return;
            }
            adapter1 = resolveImage(key, this.layoutOffset + offset, imgX, imgY, imgW, imgH, zoomScale(), -1, -1);
        } else {
            adapter1 = null;
        }
        if (adapter1 != null) {
            adapter.drawImageTiled(adapter1, this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight, tileX, tileY);
        } else {
            adapter.fillRect(this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight, color);
        }
    }

    private void paintInputNode(GraphicsAdapter adapter, int color, int height) {
        int type = nextByte();
        int flags = nextByte();
        String name = readString();
        String value = readString();
        int listPos = nextInt24();
        if (!this.disabledFields.contains(name)) {
            String key0 = Integer.toString(0);
            String key1 = Integer.toString(1);
            if (name.equals(this.submitFieldName) && this.context.formFields.get(name) == null && this.formValues.containsKey(key0)) {
                setFormValue(name, (String) this.formValues.remove(key0));
            } else if (type == 112 && name.equals(this.secondaryFieldName) && this.formValues.containsKey(key1)) {
                this.context.activePasswordField = name;
                if (this.context.formFields.get(name) == null) {
                    setFormValue(name, (String) this.formValues.remove(key1));
                }
            } else if (this.formValues.containsKey(name) && this.context.formFields.get(name) == null) {
                setFormValue(name, (String) this.formValues.remove(name));
            }
        }
        String current = (String) this.context.formFields.get(name);
        String text;
        if (current == null) {
            text = value;
        } else {
            text = current;
        }
        char[] chars;
        switch (type) {
            case 83:
            case 85:
            case 120:
                chars = text.toCharArray();
                break;
            case 97:
                {
                    chars = text.toCharArray();
                    int i2 = 1;
                    int i3 = 0;
                    // wrap words that do not fit the field width
                    for (int i4 = 0; i4 < chars.length; i4++) {
                        if (chars[i4] == '\n') {
                            i3 = 0;
                        } else if (i4 == 0 || chars[i4] == ' ') {
                            for (; i4 + i2 < chars.length && chars[i4 + i2] != ' '; i2++) {
                            }
                            int i5 = BreamApp.charsWidth(0, chars, i4, i2);
                            if (i3 + i5 > this.nodeWidth) {
                                chars[i4] = '\n';
                                i3 = 0;
                            }
                            i3 = i5 + i3;
                            i2 = 1;
                        }
                    }
                    break;
                }
            case 99:
                if ((current != null) != ((flags & 2) != 0)) {
                    adapter.drawLine(this.nodeX + 1, this.nodeY + 1, (this.nodeX + this.nodeWidth) - 2, (this.nodeY + this.nodeHeight) - 2, 0);
                    adapter.drawLine(this.nodeX + 1, (this.nodeY + this.nodeHeight) - 2, (this.nodeX + this.nodeWidth) - 2, this.nodeY + 1, 0);
                    chars = null;
                    break;
                }
                chars = null;
                break;
            case 102:
                if (this.context.uploads != null && this.context.uploads.containsKey(name)) {
                    String s4 = (String) ((Object[]) this.context.uploads.get(name))[0];
                    int lastIndexOf = s4.lastIndexOf(47);
                    if (lastIndexOf >= 0 && lastIndexOf < s4.length()) {
                        lastIndexOf++;
                        s4 = s4.substring(lastIndexOf);
                    }
                    chars = s4.toCharArray();
                    break;
                }
                chars = null;
                break;
            case 112:
                chars = new char[text.length()];
                for (int i2 = 0; i2 < chars.length; i2++) {
                    chars[i2] = BreamApp.passwordChar;
                }
                break;
            case 114:
                if (current != null ? current.equals(value) : (flags & 2) != 0) {
                    adapter.fillArc(this.nodeX + 1, this.nodeY + 1, this.nodeWidth - 3, this.nodeHeight - 3, -90, 360, 4210752);
                    chars = null;
                    break;
                }
                chars = null;
                break;
            case 115:
                {
                    int savedPos = this.pos;
                    this.pos = listPos;
                    int count = nextInt24();
                    String key = "\u0000" + text + "\u0000";
                    StringBuffer buffer = new StringBuffer();
                    for (; count > 0; count--) {
                        String s5 = readString();
                        String s6 = readString();
                        int i2;
                        if (key.indexOf("\u0000" + s5 + "\u0000") >= 0) {
                            i2 = 1;
                        } else {
                            i2 = 0;
                        }
                        if ((flags & 4) == 0) {
                            if (i2 != 0) {
                                buffer.append(s6).append("\n");
                                break;
                            }
                        } else {
                            if (i2 != 0) {
                                buffer.append("*");
                            }
                            buffer.append(s6).append("\n");
                        }
                    }
                    this.pos = savedPos;
                    chars = buffer.toString().toCharArray();
                    break;
                }
            default:
                chars = null;
                break;
        }
        if (chars != null) {
            int clipX = adapter.getClipX();
            int clipY = adapter.getClipY();
            int clipWidth = adapter.getClipWidth();
            int clipHeight = adapter.getClipHeight();
            adapter.clipRect(this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight);
            drawWrappedText(adapter, chars, chars.length, color, this.context.inputFont, height);
            adapter.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private native void paintRange(GraphicsAdapter adapter, int x, int originY, int fromPos, int toPos, int anchorX, int anchorY) throws Throwable;

    private void paintTextNode(GraphicsAdapter adapter, int baseX, int baseY, int extraX, int extraY, int nodeId, int font, int color, int extra, int height, char[] cs, int len) {
        if (this.overlayMode) {
            if (this.context.selection.covers(nodeId)) {
                this.context.selection.paint(adapter, baseX, baseY, this.nodeX, this.nodeY, extraX, extraY, nodeId, cs, len, font, height);
            }
            if (this.context.focus.isFocused(nodeId)) {
                this.context.focus.paint(adapter, baseX, baseY, color);
            }
        }
        drawWrappedText(adapter, cs, len, color, font, height);
        if (this.matchIndex != null) {
            int[] is = (int[]) this.matchIndex.get(new Integer(nodeId + 1 + 10));
            if (is != null) {
                for (int m = 0; m < is.length; m++) {
                    boolean current = is[m] == this.context.searchIndex;
                    int background = current ? 61030 : 16772710;
                    int textColor = current ? 16777215 : 0;
                    int[] match = (int[]) this.matchRects.elementAt(is[m]);
                    int matchX = this.nodeX + toDeviceY(match[0]);
                    int matchY = this.nodeY + toDeviceY(match[1]);
                    adapter.fillRect(matchX, matchY, toDeviceY(match[2]), toDeviceY(match[3]), background);
                    adapter.drawChars(cs, match[7], this.context.searchText.length(), matchX, matchY + BreamApp.fonts[font].getBaselinePosition(), BreamApp.fonts[font], textColor);
                }
            }
        }
    }

    private void dropParentCache() {
        if (this.cache.memoryLimit > 0 && this.cache.sharedMemory > 0) {
            this.cache.setMemoryLimit(this.cache.memoryLimit + this.cache.sharedMemory, 0);
        }
        this.parentCache = null;
    }

    private int nextInt24() {
        this.pos += 3;
        return readInt24(this.pos - 3);
    }

    private boolean isValidImageRef(int ref) {
        return ref + 2 <= this.loadedLength && BreamApp.uint16At(this.data, ref) + ref <= this.loadedLength;
    }

    private int nextShort() {
        this.pos += 2;
        return readUint16(this.pos - 2);
    }

    private boolean isNodeVisible(int slot) {
        int x = this.cache.slotData[slot + 2] & 0x3fffffff;
        int y = toContentY(this.cache.slotData[slot + 3]);
        int width = this.cache.slotData[slot + 4] >>> 16;
        int height = this.cache.slotData[slot + 4] & 0xffff;
        return y >= 0 && BreamApp.intersects(x, y, width, height, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
    }

    private int nextByte() {
        return readUnsignedByteAt(this.pos++);
    }

    private void markNodeDirty(int slot) {
        markDirty(this.cache.slotData[slot + 2] & 0x3fffffff, this.cache.slotData[slot + 3], this.cache.slotData[slot + 4] >>> 16, this.cache.slotData[slot + 4] & 0xffff);
    }

    private int readUtf8At(int i) {
        return BreamApp.vm.wrapUTF8String(this.data, i + 2, BreamApp.uint16At(this.data, i));
    }

    private void readBounds() {
        this.nodeX = nextShort();
        this.nodeY = nextInt24();
        this.nodeWidth = nextShort();
        this.nodeHeight = nextInt24();
    }

    private synchronized int parseContent(int pos) {
        this.pos = pos;
        while (this.pos < this.data.length && this.loadedLength == this.data.length || this.pos < this.loadedLength - 16) {
            int pos1 = this.pos;
            int tag = nextByte();
            switch (tag) {
                case 76:
                    {
                        nextInt24();
                        this.focusStart = nextInt24();
                        this.focusEnd = nextInt24();
                        break;
                    }
                case 77:
                    {
                        int kind = nextByte();
                        int length = nextInt24();
                        if (this.pos + length > this.loadedLength) {
                            return pos;
                        }
                        switch (kind) {
                            case 67:
                                {
                                    this.blockCount = (length - 8) / 6;
                                    this.blocks = new int[(nextShort() << 2) + this.blockCount * 7];
                                    this.blockMargin = nextByte();
                                    this.refreshTime = nextShort();
                                    this.refreshDelay = nextInt24();
                                    this.blocksLoaded = true;
                                    int i = this.blockCount * 6;
                                    int i1 = 0;
                                    for (int i2 = 0; i2 / 6 < this.blockCount; i2 += 6) {
                                        int r1 = nextInt24();
                                        this.blocks[i2 + 0] = i1;
                                        this.blocks[i2 + 1] = r1;
                                        this.blocks[i2 + 2] = i;
                                        this.blocks[i2 + 4] = nextByte();
                                        i += nextShort() * 4 + 1;
                                        i1 += r1;
                                    }
                                    computeBlockOffsets();
                                    break;
                                }
                            case 83:
                                this.metaData = new String[7];
                                for (int i = 0; i < 7; i++) {
                                    this.metaData[i] = readString();
                                }
                                break;
                            case 84:
                                this.areaRects = new int[length / 12 << 2];
                                for (int i = 0; i < this.areaRects.length; i += 4) {
                                    this.areaRects[i] = nextInt24();
                                    this.areaRects[i + 1] = nextInt24();
                                    this.areaRects[i + 2] = nextInt24() - this.areaRects[i];
                                    this.areaRects[i + 3] = nextInt24() - this.areaRects[i + 1];
                                }
                                break;
                            case 116:
                                this.scriptOffset = this.pos - 2;
                                this.pos += length;
                                break;
                            default:
                                this.pos += length;
                                break;
                        }
                        break;
                    }
                case 83:
                    this.pos = nextInt24() + this.pos;
                    break;
                default:
                    readSignedBounds();
                    skipTag(tag);
                    if (this.pos <= this.loadedLength) {
                        this.nodeX += this.anchorX;
                        this.nodeY += this.anchorY;
                        int pos2 = this.pos;
                        int i = findBlock(this.nodeY, 0);
                        do {
                            int i1;
                            for (i1 = this.blocks[i * 6 + 2]; this.blocks[i1 + 4] != 0; i1 += 4) {
                            }
                            if (this.blocks[i1 + 0] == 0) {
                                setBlockEntry(i1, pos1, pos2);
                            } else if (this.blocks[i1 + 1] + this.blockMargin >= pos1) {
                                this.blocks[i1 + 1] = pos2;
                            } else {
                                i1 += 4;
                                setBlockEntry(i1, pos1, pos2);
                            }
                            i++;
                        } while (i < this.blockCount && this.nodeY + this.nodeHeight > this.blocks[i * 6 + 0]);
                        this.anchorX = this.nodeX;
                        this.anchorY = this.nodeY;
                        markDirty(this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight);
                        break;
                    }
                    return pos;
            }
            pos = this.pos;
        }
        return pos;
    }

    private void readSignedBounds() {
        this.nodeX = (short) nextShort();
        this.nodeY = nextInt24() << 8 >> 8;
        this.nodeWidth = nextShort();
        this.nodeHeight = nextInt24();
    }

    private void skipBlock() {
        this.pos = nextShort() + this.pos;
    }

    private void skipTag(int tag) {
        switch (tag) {
            case 66:
                this.pos += 4;
                break;
            case 70:
                this.pos += 6;
                this.pos = nextShort() + this.pos;
                this.pos = nextShort() + this.pos + 3;
                break;
            case 73:
                this.pos += 10;
                skipAttributes();
                break;
            case 76:
                this.pos += 9;
                break;
            case 77:
                this.pos++;
                this.pos = nextInt24() + this.pos;
                break;
            case 83:
                this.pos = nextInt24() + this.pos;
                break;
            case 84:
                this.pos += 5;
                this.pos = nextShort() + this.pos;
                break;
            default:
                break;
        }
    }

    private int fromDeviceY(int y) {
        return this.width * y / this.paintWidth;
    }

    private String readString() {
        String s = readStringAtOffset(this.pos);
        skipBlock();
        return s;
    }

    private int toLogicalY(int y) {
        return ((y + 1) * this.context.screenWidth - 1) / this.width;
    }

    // A leading NUL marks a value relative to the base URL.
    private String readName() {
        String s = readString();
        return s != null && s.length() > 0 && s.charAt(0) == '\u0000' ? this.baseUrl + s.substring(1) : s;
    }

    private int seekRecord(int i) {
        this.pos = i + 1 + 1 + this.data[i + 1] * 10;
        this.pos += 2;
        return this.pos = nextInt24();
    }

    private void computeBlockOffsets() {
        int block = 0;
        this.staticHeight = 0;
        int offset = 0;
        for (; block < this.blockCount; block++) {
            this.blocks[block * 6 + 5] = offset;
            if ((this.blocks[block * 6 + 4] & 1) != 0) {
                offset += this.blocks[block * 6 + 1];
                if ((this.blocks[block * 6 + 4] & 2) == 0) {
                    this.staticHeight += this.blocks[block * 6 + 1];
                }
            }
        }
        this.totalHeight = offset;
    }

    public final synchronized BreamApp findAnchorBefore(int i) {
        int i1 = 0;
        BreamApp f1 = null;
        int pos = this.pos;
        int nx = this.nodeX;
        int ny = this.nodeY;
        this.pos = this.bodyStart;
        int i2 = 0;
        int i3 = 0;
        int i4 = -1;
        int i5 = 0;
        while (this.pos < i) {
            int tag = nextByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    readSignedBounds();
                    i2 += this.nodeX;
                    i5 += this.nodeY;
                    if (tag == 84) {
                        i4 = this.pos - 1 - 10;
                        i3 = i2;
                        i1 = i5;
                    }
                    break;
                default:
                    break;
            }
            skipTag(tag);
        }
        BreamApp f2 = i4 > 0 ? new BreamApp(this, i4, i3, i1) : f1;
        this.nodeX = nx;
        this.nodeY = ny;
        this.pos = pos;
        return f2;
    }

    public final boolean tryRelease() {
        boolean z;
        if (this.parentCache != null) {
            synchronized (this) {
                dropParentCache();
                z = true;
            }
        } else {
            z = false;
        }
        return z;
    }

    public final int toDeviceY(int y) {
        return ((y + 1) * this.paintWidth - 1) / this.width;
    }

    public final synchronized void syncCache() {
        sharedLayout.update(this);
    }

    public final int readInt24(int i) {
        return readInt24(this.data, i);
    }

    public final int collectAreas(int x, int y, int width, int height, int append) {
        int i5;
        if (this.areaRects == null) {
            i5 = 0;
        } else {
            int i6 = 0;
            for (int i7 = 0; i7 < this.areaRects.length; i7 += 4) {
                int a = toContentY(this.areaRects[i7 + 1]);
                i6 = a >= 0 && BreamApp.intersects(x, y, width, height, this.areaRects[i7], a, this.areaRects[i7 + 2], this.areaRects[i7 + 3]) ? i6 + 1 : i6;
            }
            if (append == 0) {
                BreamApp.vm.beginIntArray(i6 << 2);
            } else {
                BreamApp.vm.beginIntArrayAppend(i6 << 2);
            }
            int i7 = 0;
            for (int i8 = 0; i8 < this.areaRects.length; i8 += 4) {
                int a = toContentY(this.areaRects[i8 + 1]);
                if (a >= 0 && BreamApp.intersects(x, y, width, height, this.areaRects[i8], a, this.areaRects[i8 + 2], this.areaRects[i8 + 3])) {
                    BreamVM.buffer[i7++] = this.areaRects[i8];
                    BreamVM.buffer[i7++] = a;
                    BreamVM.buffer[i7++] = this.areaRects[i8 + 2];
                    BreamVM.buffer[i7++] = this.areaRects[i8 + 3];
                }
            }
            i5 = BreamApp.vm.endIntArray();
        }
        return i5;
    }

    public final synchronized int findText(String text, int searchMode, int[] rect) {
        int i1;
        if (text != null && text.length() != 0) {
            String s1 = text.toLowerCase();
            if (s1.equals(this.context.searchText) && this.matchRects != null) {
                if (this.context.searchIndex == -1) {
                    i1 = 0;
                } else {
                    int size = this.matchRects.size();
                    this.context.searchIndex++;
                    if (this.context.searchIndex == size) {
                        this.context.searchIndex = 0;
                    }
                    if (rect != null) {
                        int[] is1 = (int[]) this.matchRects.elementAt(this.context.searchIndex);
                        rect[0] = is1[0] + is1[4];
                        rect[1] = toContentY(is1[1] + is1[5]);
                        rect[2] = is1[2];
                        rect[3] = is1[3];
                    }
                    i1 = this.context.searchIndex == 0 ? 2 : 1;
                }
            } else {
                if (this.matchRects != null) {
                    resetMatches();
                }
                this.context.searchText = s1;
                this.matchRects = new Vector();
                this.pos = this.bodyStart;
                int i2 = 0;
                int i3 = 0;
                while (this.pos < this.data.length) {
                    int tag = nextByte();
                    if (tag == 84 || tag == 66 || tag == 73 || tag == 70) {
                        readSignedBounds();
                        this.nodeX = i2 + this.nodeX;
                        this.nodeY = i3 + this.nodeY;
                        i2 = this.nodeX;
                        i3 = this.nodeY;
                    }
                    if (tag == 84) {
                        int pos = this.pos;
                        this.pos += 4;
                        int font = nextByte();
                        String s2 = readString();
                        String s3 = s2.toLowerCase();
                        if (s3.indexOf(s1) >= 0) {
                            int i4 = 0;
                            for (int i5 = 0; i5 < s2.length(); i5++) {
                                if (s2.charAt(i5) == '\n') {
                                    i4++;
                                }
                            }
                            int i5 = 0;
                            int i6 = 0;
                            int i7 = 0;
                            for (int i8 = 0; i8 < s3.length(); i8++) {
                                if (s3.charAt(i8) == '\n') {
                                    i6++;
                                    i5 = i8 + 1;
                                    i7 = 0;
                                } else {
                                    if (i7 < s1.length() && s3.charAt(i8) == s1.charAt(i7)) {
                                        i7++;
                                    } else {
                                        i8 -= i7;
                                        i7 = 0;
                                    }
                                    if (i7 == s1.length()) {
                                        int i9 = BreamApp.stringWidth(font, s2.substring(i5, i8 - s1.length() + 1));
                                        int i10 = BreamApp.stringWidth(font, s2.substring(i5, i8 + 1));
                                        int[] is1 = new int[]{i9, this.nodeHeight / (i4 + 1) * i6, i10 - i9, this.nodeHeight / (i4 + 1), this.nodeX, this.nodeY, pos, i8 - s1.length() + 1};
                                        int i11 = is1[1] + is1[5];
                                        int i12;
                                        // keep matches sorted by vertical position
                                        for (i12 = this.matchRects.size() - 1; i12 > -1; i12--) {
                                            int[] is2 = (int[]) this.matchRects.elementAt(i12);
                                            if (i11 >= is2[1] + is2[5]) {
                                                break;
                                            }
                                        }
                                        this.matchRects.insertElementAt(is1, i12 + 1);
                                        i7 = 0;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    skipTag(tag);
                }
                this.matchIndex = new Hashtable();
                for (int i4 = 0; i4 < this.matchRects.size(); i4++) {
                    int[] is1 = (int[]) this.matchRects.elementAt(i4);
                    Integer integer = new Integer(is1[6]);
                    int[] is2 = new int[]{i4};
                    if (this.matchIndex.containsKey(integer)) {
                        int[] is3 = (int[]) this.matchIndex.get(integer);
                        is2 = new int[is3.length + 1];
                        is2[is3.length] = i4;
                        System.arraycopy(is3, 0, is2, 0, is3.length);
                    }
                    this.matchIndex.put(integer, is2);
                }
                if (this.matchRects.size() > 0) {
                    if (this.context.searchIndex == -1) {
                        this.context.searchIndex = 0;
                    }
                    if (rect != null) {
                        int[] is1 = (int[]) this.matchRects.elementAt(this.context.searchIndex);
                        rect[0] = is1[0] + is1[4];
                        rect[1] = toContentY(is1[1] + is1[5]);
                        rect[2] = is1[2];
                        rect[3] = is1[3];
                    }
                    i1 = 1;
                } else {
                    i1 = 0;
                }
            }
        } else {
            i1 = -1;
        }
        return i1;
    }

    public final synchronized BreamApp findNearestArea(int x, int y) {
        int pos = this.pos;
        int nx = this.nodeX;
        int ny = this.nodeY;
        int index;
        if (this.areaRects != null) {
            index = 0;
            int bestIndex = -1;
            int bestDist = Integer.MAX_VALUE;
            while (true) {
                if (index >= this.areaRects.length) {
                    index = bestIndex;
                    break;
                }
                int areaX = this.areaRects[index];
                int areaY = toContentY(this.areaRects[index + 1]);
                int areaW = this.areaRects[index + 2];
                int areaH = this.areaRects[index + 3];
                if (BreamApp.intersects(x, y, 1, 1, areaX, areaY, areaW, areaH)) {
                    break;
                }
                int ox = BreamApp.clamp(x, areaX, areaX + areaW - 1);
                int oy = BreamApp.clamp(y, areaY, areaY + areaH - 1);
                int dx = x - ox;
                int dy = y - oy;
                int dist;
                int best = dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestIndex = index;
                } else {
                    best = bestDist;
                }
                index += 4;
                bestDist = best;
            }
        } else {
            index = -1;
        }
        int areaWidth = this.width;
        int heightLimit = this.totalHeight;
        int areaX;
        int areaY;
        if (index >= 0) {
            areaX = this.areaRects[index];
            areaY = toContentY(this.areaRects[index + 1]);
            areaWidth = this.areaRects[index + 2];
            heightLimit = this.areaRects[index + 3];
        } else {
            areaX = 0;
            areaY = 0;
        }
        this.pos = this.bodyStart;
        int i4 = 0;
        int i5 = 0;
        int i6 = -1;
        boolean z = false;
        int i7 = 0;
        int i8 = Integer.MAX_VALUE;
        int i9 = Integer.MAX_VALUE;
        int i10 = 0;
        while (true) {
            if (this.pos >= this.data.length) {
                i5 = i7;
                i4 = i10;
                break;
            }
            int tag = nextByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    readSignedBounds();
                    i4 += this.nodeX;
                    i5 += this.nodeY;
                    break;
                default:
                    break;
            }
            boolean z1;
            int i11;
            int i12;
            if (tag == 84) {
                int a1 = toContentY(i5);
                int nw = this.nodeWidth;
                int nh = this.nodeHeight;
                if (x < i4) {
                    i11 = i4 - x;
                } else if (x >= i4 + nw) {
                    i11 = x - i4 - nw + 1;
                } else {
                    i11 = 0;
                }
                if (y < a1) {
                    i12 = a1 - y;
                } else if (y >= a1 + nh) {
                    i12 = y - a1 - nh + 1;
                } else {
                    i12 = 0;
                }
                if (i11 == 0 && i12 == 0) {
                    i6 = this.pos - 10 - 1;
                    break;
                }
                z1 = BreamApp.intersects(areaX, areaY, areaWidth, heightLimit, i4, a1, nw, nh);
                int i13;
                if (i12 >= i9 && (i12 != i9 || i11 >= i8)) {
                    i13 = 0;
                } else {
                    i13 = 1;
                }
                if (!z && (z1 || i13 != 0) || z && z1 && i13 != 0) {
                    i6 = this.pos - 10 - 1;
                    i7 = i5;
                    i10 = i4;
                } else {
                    z1 = z;
                    i12 = i9;
                    i11 = i8;
                }
            } else {
                z1 = z;
                i12 = i9;
                i11 = i8;
            }
            skipTag(tag);
            i9 = i12;
            i8 = i11;
            z = z1;
        }
        this.nodeX = nx;
        this.nodeY = ny;
        this.pos = pos;
        return i6 > 0 ? new BreamApp(this, i6, i4, i5) : null;
    }

    public final synchronized BreamApp findLinkFrom(int node, int x, int y) {
        BreamApp f1 = null;
        int pos = this.pos;
        int nx = this.nodeX;
        int ny = this.nodeY;
        this.pos = node + 1 + 10;
        skipTag(84);
        while (this.pos < this.data.length) {
            int tag = nextByte();
            switch (tag) {
                case 66:
                case 70:
                case 73:
                case 84:
                    readSignedBounds();
                    x += this.nodeX;
                    y += this.nodeY;
                    break;
                default:
                    break;
            }
            if (tag == 84) {
                f1 = new BreamApp(this, this.pos - 1 - 10, x, y);
                break;
            }
            skipTag(tag);
        }
        this.nodeX = nx;
        this.nodeY = ny;
        this.pos = pos;
        return f1;
    }

    public final synchronized void setViewport(int height, int width, int scrollY, int scrollX) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.viewWidth = width;
        this.viewHeight = height;
        sharedLayout.update(this);
    }

    public final void prepareImage(int key, int ref, int mode, int width, int height, int x, int y, boolean useSlots) {
        int attempt;
        ImageAdapter[] slots;
        if (useSlots) {
            slots = altImageSlots;
            attempt = 0;
        } else {
            attempt = 0;
            slots = null;
        }
        ImageAdapter adapter;
        while (true) {
            if (attempt <= BreamApp.maxRetries) {
                try {
                    adapter = decodeImage(ref, mode, width, height, x, y, slots);
                    break;
                } catch (Throwable e) {
                    altImageSlots[0] = null;
                    if (attempt != BreamApp.maxRetries) {
                        if (this.primary && this.parentCache != null) {
                            dropParentCache();
                        }
                        clearImageCaches();
                        this.context.memory.freeMemory(attempt > 0);
                        BreamApp.host.resumeAfterRelease();
                        attempt++;
                        slots = null;
                        continue;
                    }
                }
            }
            adapter = null;
            break;
        }
        if (adapter != null || attempt > 0) {
            synchronized (this) {
                int slot = this.cache.slotFor(key);
                if (adapter == null || !this.cache.storeImage(slot, mode == 256, adapter, altImageSlots[0])) {
                    this.cache.slotData[slot * 6 + 2] |= Integer.MIN_VALUE;
                }
                markNodeDirty(slot * 6);
            }
        }
        altImageSlots[0] = null;
    }

    public final synchronized void applyInputValue(int node, String value) {
        seekRecord(node);
        this.pos += 15;
        int type = nextByte();
        int flags = nextByte();
        String s1 = readString();
        String s2 = readString();
        if ((flags & 8) != 0) {
            s2 = "";
        }
        switch (type) {
            case 83:
            case 85:
            case 97:
            case 112:
            case 120:
                {
                    if (type == 112 && s1.equals(this.secondaryFieldName)) {
                        this.context.activePasswordField = s1;
                    }
                    setFormValue(s1, value);
                    break;
                }
            case 99:
                {
                    setFormValue(s1, this.context.formFields.get(s1) != null ? null : s2);
                    break;
                }
            case 114:
                {
                    setFormValue(s1, s2);
                    break;
                }
            case 115:
                {
                    String s3 = " " + value + " ";
                    this.pos = nextInt24();
                    this.elementCount = nextInt24();
                    this.recordStart = this.pos;
                    int i1 = 0;
                    String s4 = "";
                    while (this.elementCount > 0) {
                        String s5 = BreamApp.stringAt(this.data, this.pos);
                        if (s3.indexOf(" " + i1 + " ") >= 0) {
                            if (s4 == "") {
                                s4 = s5;
                            } else {
                                s4 = s4 + "\u0000" + s5;
                            }
                        }
                        advanceElement();
                        i1++;
                    }
                    setFormValue(s1, s4);
                    break;
                }
            default:
                break;
        }
    }

    public final void load(DataStream source) throws ServerErrorException, IOException {
        DataInputStream stream = new DataInputStream(source);
        int startRead = source.bytesRead;
        int extra = 0;
        int marker;
        while (true) {
            marker = stream.readUnsignedByte();
            if (marker != 255) {
                break;
            }
            extra = stream.readUnsignedByte();
            if (this.primary) {
                this.context.setLoadState(2);
            }
            this.context.protocolFlags = extra;
        }
        int length = marker << 16 | stream.readUnsignedShort();
        this.contentLength = source.bytesRead - startRead + length;
        this.context.setContentLength(this.contentLength);
        this.context.setLoadState(3);
        int startBytes = source.bytesRead;
        long startTime = System.currentTimeMillis();
        int recordCount = readInt24(stream);
        int[] copyRanges = null;
        int sawMd = 0;
        int copyCount = 0;
        int recordLen;
        for (int offset = 0; offset < recordCount; offset += recordLen + 3) {
            byte type = stream.readByte();
            recordLen = stream.readUnsignedShort();
            switch (type) {
                case 35:
                    {
                        byte count = stream.readByte();
                        int k = 0;
                        while (k < count) {
                            byte kind = stream.readByte();
                            int dataLen = stream.readUnsignedShort();
                            byte[] bytes = null;
                            if (dataLen > 0) {
                                bytes = new byte[dataLen];
                                stream.readFully(bytes);
                            }
                            String key = stream.readUTF();
                            String value = stream.readUTF();
                            int intValue = stream.readInt();
                            if (kind >= 1 && kind <= 9 && (value.length() <= 0 && key.length() <= 0 && dataLen <= 0 || value.length() != 0 && bytes != null && BreamApp.isValidUtf8(bytes, 0, dataLen))) {
                                this.context.beginEvent();
                                BreamApp.vm.ipush(intValue);
                                BreamApp.vm.ipush(kind - 1);
                                BreamApp.vm.apush(BreamApp.vm.wrapString(key));
                                BreamApp.vm.apush(BreamApp.vm.wrapString(value));
                                BreamApp.vm.apush(dataLen > 0 ? BreamApp.vm.wrapNativeByteArrayData(bytes, 0, dataLen) : 0);
                                BreamApp.host.postEvent(scriptContext(), 14);
                                k++;
                                continue;
                            }
                            BreamApp.host.discardRequest(intValue);
                            k++;
                        }
                        break;
                    }
                case 47:
                    sawMd = 1;
                    BreamApp.setDataMode(stream.readByte(), true);
                    BreamApp.markSetting("md");
                    if (!BreamApp.hasDataMode()) {
                        BreamApp.resetDataMode(0);
                        this.context.saveSession();
                    }
                    break;
                case 76:
                    this.tagFlags = stream.readByte();
                    this.tagIndex = stream.readShort();
                    break;
                case 99:
                    {
                        byte count = stream.readByte();
                        int k = 0;
                        while (k != count) {
                            byte kind;
                            if (stream.readShort() == 1) {
                                kind = stream.readByte();
                            } else {
                                kind = -1;
                            }
                            int intValue = stream.readInt();
                            int dataLen = stream.readUnsignedShort();
                            if (kind == 4) {
                                BreamApp.requestId = intValue;
                                BreamApp.requestText = stream.readUTF();
                                BreamApp.markSetting("md");
                                BreamApp.saveSettings();
                                this.context.beginEvent();
                                BreamApp.vm.apush(BreamApp.vm.wrapString(BreamApp.requestText));
                                BreamApp.host.postEvent(scriptContext(), 12);
                                k++;
                                continue;
                            }
                            byte[] bs = new byte[dataLen];
                            stream.readFully(bs);
                            if (kind == 3) {
                                BreamApp.storeRecord(intValue, bs);
                                BreamApp.saveSettings();
                                k++;
                                continue;
                            }
                            BreamApp.host.releaseCaches();
                            BreamApp.vm.ipush(kind);
                            BreamApp.vm.ipush(intValue);
                            BreamApp.vm.apush(isValidRecord(kind, bs, bs.length) ? BreamApp.vm.wrapNativeByteArrayData(bs, 0, bs.length) : 0);
                            BreamApp.host.postEvent(0, 13);
                            k++;
                        }
                        break;
                    }
                case 102:
                    {
                        int priority = Thread.currentThread().getPriority();
                        Thread.currentThread().setPriority(1);
                        this.context.saveSession();
                        BreamApp.flushStorage(true);
                        Thread.currentThread().setPriority(priority);
                        break;
                    }
                default:
                    if (source.ownerStopped()) {
                        switch (type) {
                            case 43:
                                {
                                    int k = readInt24(stream);
                                    this.context.beginEvent();
                                    BreamApp.vm.ipush(k);
                                    BreamApp.host.postEvent(0, 63);
                                    continue;
                                }
                            case 67:
                                this.flagsType = stream.readUnsignedByte();
                                continue;
                            case 68:
                                {
                                    String s = stream.readUTF();
                                    String s1 = stream.readUTF();
                                    String s2 = stream.readUTF();
                                    this.context.beginEvent();
                                    BreamApp.vm.ipush(0);
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
                                    BreamApp.vm.apush(0);
                                    BreamApp.vm.apush(0);
                                    BreamApp.vm.apush(0);
                                    BreamApp.host.postEvent(scriptContext(), 56);
                                    continue;
                                }
                            case 70:
                                {
                                    String s = stream.readUTF();
                                    long readLong = stream.readLong();
                                    String s1 = stream.readUTF();
                                    String s2 = stream.readUTF();
                                    byte count = stream.readByte();
                                    String s3 = null;
                                    String s4 = null;
                                    for (int k = 0; k < count; k++) {
                                        char c = (char) stream.readByte();
                                        String s5 = stream.readUTF();
                                        switch (c) {
                                            case 'o':
                                                s4 = s5;
                                                break;
                                            case 's':
                                                s3 = s5;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    this.context.beginEvent();
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s));
                                    BreamApp.vm.ipush(BreamApp.sessionId());
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
                                    BreamApp.vm.apush(s4 != null ? BreamApp.vm.wrapString(s4) : 0);
                                    BreamApp.vm.apush(s3 != null ? BreamApp.vm.wrapString(s3) : 0);
                                    BreamApp.vm.apush(BreamApp.vm.wrapLong(readLong));
                                    BreamApp.host.postEvent(scriptContext(), 54);
                                    continue;
                                }
                            case 72:
                                {
                                    String s = stream.readUTF();
                                    String s1 = stream.readUTF();
                                    String s2 = stream.readUTF();
                                    String s3 = stream.readUTF();
                                    if (s3.equals("") && s2 != null) {
                                        int k = s2.indexOf("auth_server=");
                                        if (k > -1) {
                                            int start = "auth_server=".length() + k;
                                            int end = s2.indexOf('&', start);
                                            if (end > start) {
                                                s3 = s2.substring(start, end);
                                            }
                                        }
                                    }
                                    this.context.beginEvent();
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s3));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
                                    BreamApp.host.postEvent(scriptContext(), 53);
                                    continue;
                                }
                            case 75:
                                BreamApp.setPreference(stream.readUnsignedByte(), stream.readUTF(), true);
                                continue;
                            case 78:
                                {
                                    String s = stream.readUTF();
                                    String s1 = stream.readUTF();
                                    String s2 = stream.readUTF();
                                    String s3 = stream.readUTF();
                                    String s4 = stream.readUTF();
                                    this.context.beginEvent();
                                    BreamApp.vm.ipush(1);
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s4));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s3));
                                    BreamApp.vm.apush(0);
                                    BreamApp.host.postEvent(scriptContext(), 56);
                                    continue;
                                }
                            case 79:
                                {
                                    // ranges copied from the parent document: source, target, length
                                    copyCount = (recordLen - 1) / 9;
                                    copyRanges = new int[copyCount * 3];
                                    stream.readUnsignedByte();
                                    byte[] bs = new byte[copyCount * 9];
                                    stream.readFully(bs);
                                    for (int k = 0; k < copyCount; k++) {
                                        copyRanges[k * 3 + 0] = readInt24(bs, k * 9 + 0);
                                        copyRanges[k * 3 + 1] = readInt24(bs, k * 9 + 3);
                                        copyRanges[k * 3 + 2] = readInt24(bs, k * 9 + 6);
                                    }
                                    continue;
                                }
                            case 80:
                                {
                                    String s = stream.readUTF();
                                    String s1 = stream.readUTF();
                                    String s2 = stream.readUTF();
                                    String s3 = stream.readUTF();
                                    String s4 = stream.readUTF();
                                    String s5 = stream.readUTF();
                                    this.context.beginEvent();
                                    BreamApp.vm.ipush(2);
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s5));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s3));
                                    BreamApp.vm.apush(BreamApp.vm.wrapString(s4));
                                    BreamApp.host.postEvent(scriptContext(), 56);
                                    continue;
                                }
                            case 87:
                                {
                                    stream.readUTF();
                                    stream.readUTF();
                                    this.submitFieldName = stream.readUTF();
                                    this.secondaryFieldName = stream.readUTF();
                                    byte count = stream.readByte();
                                    for (int k = 0; k < count; k++) {
                                        String s2 = stream.readUTF();
                                        this.disabledFields.addElement(s2);
                                    }
                                    continue;
                                }
                            case 103:
                                if (!BreamApp.syncDisabled) {
                                    BreamApp.host.resetInput();
                                    this.context.beginEvent();
                                    BreamApp.host.postEvent(scriptContext(), 15);
                                }
                                continue;
                            case 108:
                                ServerInfo.update(stream.readInt());
                                continue;
                            case 111:
                                {
                                    short readShort = stream.readShort();
                                    if (this.primary) {
                                        this.context.handleStatus(readShort);
                                    }
                                    continue;
                                }
                            case 112:
                                {
                                    BreamApp.platform.handleServerString(stream.readUTF());
                                    continue;
                                }
                            case 114:
                                {
                                    String s = stream.readUTF();
                                    throw new ServerErrorException(s);
                                }
                            default:
                                BreamApp.skipBytes(stream, recordLen);
                                continue;
                        }
                    }
                    BreamApp.skipBytes(stream, recordLen);
                    break;
            }
        }
        if (sawMd == 0) {
            BreamApp.dataMode = 0;
        }
        int sizeHigh = stream.readUnsignedByte() << 16;
        int dataSize = stream.readUnsignedShort() + sizeHigh;
        this.context.documentSize = dataSize;
        int retries = this.parent != null ? 3 : 2;
        int attempt = 0;
        while (attempt <= retries) {
            try {
                this.data = new byte[dataSize];
            } catch (Throwable e2) {
                BreamApp.host.releaseCaches();
                this.context.memory.freeMemory(attempt > 0);
                if (attempt == 0) {
                    if (this.parent != null) {
                        this.parent.updateImageCache(false);
                    }
                    BreamApp.host.resumeAfterRelease();
                    attempt++;
                    continue;
                }
                if (attempt <= 2 && this.parent != null && this.parent.dirtyCount == 0) {
                    this.parent.clearData();
                    this.parent.updateImageCache(true);
                    BreamApp.host.resumeAfterRelease();
                    attempt++;
                    continue;
                }
                BreamApp.vm.ipush(1);
                BreamApp.host.postEvent(0, 45);
                retries = attempt;
                attempt++;
                continue;
            }
            break;
        }
        if (this.parent != null && copyCount > 0 && this.parent.data == null) {
            this.data = null;
            throw new OutOfMemoryError();
        }
        if (this.data == null) {
            this.data = new byte[dataSize];
        }
        int copiedEnd = 0;
        for (int i9 = 0; i9 < copyCount; i9++) {
            Document parentDoc = this.parent;
            byte[] dst = this.data;
            int dstPos = copyRanges[i9 * 3 + 1];
            int srcPos = copyRanges[i9 * 3 + 0];
            int len = copyRanges[i9 * 3 + 2];
            if (parentDoc == null || parentDoc.data == null || srcPos < 0 || dstPos < copiedEnd || len < 0 || srcPos > parentDoc.data.length - len || dstPos > dst.length - len) {
                this.data = null;
                throw new IOException("Invalid copy range");
            }
            System.arraycopy(parentDoc.data, srcPos, dst, dstPos, len);
            copiedEnd = dstPos + len;
        }
        this.parent = null;
        computeMemory(BreamApp.memoryBudget << 10);
        this.loadedLength = 0;
        int copyIdx = 0;
        int paintPos = 0;
        while (this.loadedLength < dataSize) {
            int chunkStart = this.loadedLength;
            // read up to 1 KB, skipping ranges already copied from the parent
            while (this.loadedLength - chunkStart < 1024 && this.loadedLength < dataSize) {
                int min = Math.min(1024, Math.min(copyIdx < copyCount ? copyRanges[copyIdx * 3 + 1] - this.loadedLength : 1024, dataSize - this.loadedLength));
                if (copyIdx < copyCount && this.loadedLength == copyRanges[copyIdx * 3 + 1]) {
                    this.loadedLength += copyRanges[copyIdx * 3 + 2];
                    copyIdx++;
                    continue;
                }
                this.loadedLength += source.read(this.data, this.loadedLength, min);
            }
            if (this.primary) {
                if (this.bodyStart == 0 && (this.loadedLength >= 2000 || this.loadedLength == dataSize)) {
                    readHeader();
                    paintPos = this.bodyStart;
                    refreshLayout();
                    this.cache.scale = zoomScale();
                }
                if (this.bodyStart > 0) {
                    syncCache();
                    paintPos = parseContent(paintPos);
                }
                if (this.blocksLoaded) {
                    this.blocksLoaded = false;
                    if (this.formMode && !this.context.isRefreshSuppressed()) {
                        this.context.beginEvent();
                        BreamApp.vm.ipush(this.refreshTime);
                        BreamApp.vm.ipush(this.refreshDelay);
                        BreamApp.host.postEvent(scriptContext(), 49);
                    }
                }
            }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed != 0) {
            BreamApp.reportThroughput((int) ((long) (source.bytesRead - startBytes) * 1000 / elapsed));
        }
        if (!this.primary) {
            readHeader();
            this.cache.scale = zoomScale();
            parseContent(this.bodyStart);
        }
        if (this.scriptOffset != 0) {
            this.context.beginEvent();
            BreamApp.host.postEvent(scriptContext(), 50);
        }
        if (extra == 100) {
            this.context.setLoadState(4);
        }
    }

    public final void loadFrom(String name) {
        int retries = this.parent != null ? 3 : 2;
        this.locallyLoaded = true;
        int attempt = 0;
        while (attempt < retries) {
            try {
                this.data = BreamApp.storage.loadPage(name);
                if (this.data == null) {
                    clearImageCaches();
                    BreamApp.host.postEvent(0, 3);
                    this.context.setLoadState(7);
                    return;
                }
            } catch (Throwable e) {
                BreamApp.host.releaseCaches();
                this.context.memory.freeMemory(attempt > 0);
                if (attempt == 0) {
                    if (this.parent != null) {
                        this.parent.updateImageCache(false);
                    }
                    BreamApp.host.resumeAfterRelease();
                    attempt++;
                    continue;
                }
                if (attempt <= 2 && this.parent != null && this.parent.dirtyCount == 0) {
                    this.parent.clearData();
                    this.parent.updateImageCache(true);
                    BreamApp.host.resumeAfterRelease();
                    attempt++;
                    continue;
                }
                BreamApp.vm.ipush(1);
                BreamApp.host.postEvent(0, 45);
                retries = attempt;
                attempt++;
                continue;
            }
            break;
        }
        if (this.data == null) {
            this.context.setLoadState(7);
        } else {
            try {
                if (readUnsignedByteAt(0) != 15) {
                    this.context.setLoadState(7);
                } else {
                    this.loadedLength = this.data.length;
                    readHeader();
                    refreshLayout();
                    parseContent(this.bodyStart);
                    if (this.scriptOffset != 0) {
                        this.context.beginEvent();
                        BreamApp.host.postEvent(scriptContext(), 50);
                    }
                    this.context.setLoadState(5);
                }
            } catch (Throwable e) {
                this.context.setLoadState(7);
            }
        }
    }

    public final void invokeScript(String s, String s1, String s2) {
        this.context.beginEvent();
        BreamApp.vm.ipush(BreamApp.sessionId());
        BreamApp.vm.apush(BreamApp.vm.wrapString(s));
        BreamApp.vm.apush(BreamApp.vm.wrapString(s1));
        BreamApp.vm.apush(BreamApp.vm.wrapString(s2));
        BreamApp.host.postEvent(scriptContext(), 55);
    }

    public final void pushLayout(boolean newEvent) {
        if (newEvent) {
            this.context.beginEvent();
        }
        BreamApp.vm.ipush(this.width);
        BreamApp.vm.ipush(this.totalHeight);
        BreamApp.vm.apush(readUtf8At(this.fieldStart));
        BreamApp.vm.apush(BreamApp.vm.wrapString(this.documentName));
        BreamApp.vm.apush(BreamApp.vm.wrapByteArray(this.extraData));
        BreamApp.vm.ipush(this.formMode ? 1 : 0);
        BreamApp.host.postEvent(scriptContext(), 48);
    }

    public final boolean isFullyLoaded() {
        return this.loadedLength == this.data.length;
    }

    public final synchronized boolean paint(GraphicsAdapter adapter, int x, int y, int paintWidth) throws Throwable {
        sharedLayout.lock();
        try {
            if (this.blocks == null || this.data == null) {
                this.paintWidth = paintWidth;
                if (this.width != 0) {
                    adapter.fillRect(x, y, paintWidth, toDeviceY(this.totalHeight), 16777215);
                    return true;
                }
                return false;
            }
            int clipX = adapter.getClipX();
            int clipY = adapter.getClipY();
            int clipWidth = adapter.getClipWidth();
            int clipHeight = adapter.getClipHeight();
            adapter.clipRect(x, y, this.width, this.totalHeight);
            if (adapter.getClipWidth() > 0 && adapter.getClipHeight() > 0) {
                adapter.fillRect(adapter.getClipX(), adapter.getClipY(), adapter.getClipWidth(), adapter.getClipHeight(), 16777215);
                if (this.context.selection.needsReset) {
                    this.context.selection.reset();
                }
                this.wideLayout = paintWidth > this.width >> 1;
                // the unscaled header part is painted at full width first
                if (this.staticHeight > 0) {
                    adapter.fillRect(x, y, paintWidth, this.staticHeight, 16777215);
                    this.paintWidth = this.width;
                    this.overlayMode = true;
                    int min = Math.min(adapter.getClipY() - y, this.totalHeight - 1);
                    paintBlocks(adapter, x, y, min, Math.min(adapter.getClipHeight() + min - 1, this.staticHeight - 1));
                    this.paintWidth = paintWidth;
                    y = this.staticHeight - toDeviceY(this.staticHeight) + y;
                }
                this.paintWidth = paintWidth;
                this.overlayMode = this.wideLayout;
                int min = Math.min(Math.max(this.staticHeight, fromDeviceY(adapter.getClipY() - y)), this.totalHeight - 1);
                paintBlocks(adapter, x, y, min, Math.min(fromDeviceY(adapter.getClipHeight() - 1) + min, this.totalHeight - 1));
            }
            adapter.setClip(clipX, clipY, clipWidth, clipHeight);
            sharedLayout.update(this);
        } finally {
            sharedLayout.unlock();
        }
        return true;
    }

    public final boolean setFormValue(String name, String value) {
        if (value == null) {
            this.context.formFields.remove(name);
        } else {
            this.context.formFields.put(name, value);
        }
        return true;
    }

    public final int readUint16(int i) {
        return ((this.data[i] & 255) << 8) + (this.data[i + 1] & 255);
    }

    public final synchronized BreamApp linkAt(int x, int y) {
        BreamApp f1;
        if (this.focusStart == 0) {
            f1 = new BreamApp(this, x, y, null, null, null, 0);
        } else {
            this.pos = this.focusStart;
            int i2 = 0;
            int i3 = 0;
            String s = null;
            String s1 = null;
            String s2 = null;
            while (this.pos <= this.focusEnd) {
                int pos = this.pos;
                int kind = nextByte();
                int count = nextByte();
                while (count > 0) {
                    readBounds();
                    this.nodeY = toContentY(this.nodeY);
                    if (this.nodeY < 0 || !BreamApp.intersects(x, y, 1, 1, this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight)) {
                        count--;
                        continue;
                    }
                    this.pos += (count - 1) * 10;
                    int pos1 = this.pos;
                    switch (kind) {
                        case 73:
                            if (i3 == 0) {
                                i3 = pos;
                            }
                            break;
                        case 76:
                            if (s2 == null) {
                                s2 = readName();
                            }
                            break;
                        case 78:
                            if (s2 == null) {
                                this.pos += 7;
                                s2 = this.documentName + "#" + readString();
                            }
                            break;
                        case 83:
                            if (i2 == 0) {
                                i2 = pos;
                            }
                            break;
                        case 105:
                            {
                                s1 = s1 == null ? readName() : s1;
                                int attrs = nextByte();
                                while (attrs > 0 && s == null) {
                                    if (nextByte() == 116) {
                                        s = readString();
                                        attrs--;
                                        continue;
                                    }
                                    this.pos = nextShort() + this.pos;
                                    attrs--;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    this.pos = pos1;
                    break;
                }
                this.pos = nextShort() + this.pos;
                skipAttributes();
            }
            if (i3 != 0 || i2 != 0) {
                s1 = null;
                s2 = null;
            }
            f1 = new BreamApp(this, x, y, s2, s1, s, i3);
        }
        return f1;
    }

    public final void refreshLayout() {
        pushLayout(true);
    }

    public final synchronized void pushFormData(int y, int x, int node) {
        BreamApp.vm.allocateNativeArrayData((this.context.formFields.size() << 1) + 6);
        BreamApp.vm.addString("x");
        BreamApp.vm.addString(String.valueOf(x));
        BreamApp.vm.addString("y");
        int i3 = findBlock(y, 5);
        BreamApp.vm.addString(String.valueOf(this.blocks[i3 * 6 + 0] + y - this.blocks[i3 * 6 + 5]));
        if (readUnsignedByteAt(node) == 83) {
            this.pos = node + 2 + this.data[node + 1] * 10;
            String s = BreamApp.escape(readString());
            BreamApp.vm.addString(s);
            int i4 = BreamApp.vm.nullValue();
            for (int count = nextByte(); count > 0; count--) {
                if (nextByte() == 116) {
                    i4 = BreamApp.vm.wrapString(BreamApp.escape(readString()));
                    break;
                }
                this.pos += nextShort();
            }
            BreamApp.vm.nativeArrayDataAdd(i4);
        }
        Enumeration enumeration = this.context.formFields.keys();
        while (enumeration.hasMoreElements()) {
            String s = (String) enumeration.nextElement();
            if (!s.startsWith("o:")) {
                BreamApp.vm.addString(BreamApp.escape(s));
                BreamApp.vm.addString(BreamApp.escape(this.context.formFields.get(s).toString()));
            }
        }
        BreamApp.vm.apush(BreamApp.vm.wrapNativeArrayData());
    }

    public final void setFocusTarget(int x, int y, int width, int height) {
        if (this.focusStart == 0) {
            this.pendingPos = -1;
        } else {
            this.pendingPos = this.focusStart;
            this.targetX = x;
            this.targetY = y;
            this.targetWidth = width;
            this.targetHeight = height;
        }
    }

    public final void registerResource(String path, String name) {
        if (this.context.uploads == null) {
            this.context.uploads = new Hashtable();
        }
        long size = BreamApp.storage.fileSize(path);
        this.context.uploads.put(name, new Object[]{path, new Integer((int) size)});
    }

    public final void updateImageCache(boolean releaseAll) {
        synchronized (this) {
            if (releaseAll) {
                markAllImagesDirty();
            } else {
                releaseImages(true);
            }
        }
    }

    public final String readStringAtOffset(int i) {
        return BreamApp.stringAt(this.data, i);
    }

    public final void flushPending() {
        if (!loadNextImage() && this.dirtyWidth > 0) {
            this.context.beginEvent();
            pushDirtyRect();
            BreamApp.host.postEvent(scriptContext(), 52);
        }
    }

    public final int zoomScale() {
        return this.context.screenWidth * 256 / this.width;
    }

    public final int readUnsignedByteAt(int i) {
        return this.data[i] & 255;
    }

    public final int getScriptData() {
        int handle;
        if (this.scriptOffset != 0 && this.data != null) {
            int length = (this.data[this.scriptOffset] & 255) << 8 | this.data[this.scriptOffset + 1] & 255;
            handle = BreamApp.vm.wrapNativeByteArrayData(this.data, this.scriptOffset + 2, length);
        } else {
            handle = this.parent != null ? this.parent.getScriptData() : 0;
        }
        return handle;
    }

    public final int toContentY(int y) {
        int block = findBlock(y, 0);
        int contentY;
        if ((this.blocks[block * 6 + 4] & 1) == 0) {
            contentY = -1;
        } else {
            int offset = y - this.blocks[block * 6 + 0];
            contentY = this.blocks[block * 6 + 5] + offset;
        }
        return contentY;
    }

    public final synchronized int advanceFocus(int target) {
        int i;
        if (this.pendingPos == -1) {
            i = 0;
        } else {
            BreamApp.vm.tmp1 = target;
            this.pos = this.pendingPos;
            while (this.pos <= this.focusEnd) {
                this.pendingPos = this.pos;
                nextByte();
                for (int count = nextByte(); count > 0; count--) {
                    readBounds();
                    this.nodeY = toContentY(this.nodeY);
                    if (this.nodeY < 0) {
                        this.pos += (count - 1) * 10;
                        break;
                    }
                    if (BreamApp.intersects(this.targetX, this.targetY, this.targetWidth, this.targetHeight, this.nodeX, this.nodeY, this.nodeWidth, this.nodeHeight)) {
                        this.pos = this.pendingPos;
                        nextByte();
                        int t3 = nextByte();
                        BreamApp.vm.beginIntArray(t3 << 2);
                        int i1 = 0;
                        while (t3-- > 0) {
                            readBounds();
                            BreamVM.buffer[i1++] = this.nodeX;
                            BreamVM.buffer[i1++] = toContentY(this.nodeY);
                            BreamVM.buffer[i1++] = this.nodeWidth;
                            BreamVM.buffer[i1++] = this.nodeHeight;
                        }
                        this.pos = nextShort() + this.pos;
                        skipAttributes();
                        BreamApp.vm.iputField(BreamApp.vm.tmp1, 3, this.pendingPos);
                        BreamApp.vm.iputField(BreamApp.vm.tmp1, 4, 9);
                        BreamApp.vm.iputField(BreamApp.vm.tmp1, 5, 0);
                        BreamApp.vm.aputField(BreamApp.vm.tmp1, 2, BreamApp.vm.endIntArray());
                        BreamApp.vm.tmp1 = 0;
                        this.pendingPos = this.pos;
                        return 1;
                    }
                }
                this.pos = nextShort() + this.pos;
                skipAttributes();
            }
            BreamApp.vm.tmp1 = 0;
            i = 0;
        }
        return i;
    }

    public final void tryPushDirty() {
        BreamApp.vm.putField(this.context.viewObject, 6, this.dirtyX);
        BreamApp.vm.putField(this.context.viewObject, 7, this.dirtyY);
        BreamApp.vm.putField(this.context.viewObject, 8, this.dirtyWidth);
        BreamApp.vm.putField(this.context.viewObject, 9, this.dirtyHeight);
        this.dirtyWidth = 0;
    }

    public final synchronized void resetPending() {
        this.dirtyCount = 0;
    }

    public final void readFormValues(int i) {
        int nativeArraySize = BreamApp.vm.getNativeArraySize(i);
        BreamApp.vm.loadNativeArray(i, nativeArraySize);
        for (int i1 = 0; i1 < nativeArraySize; i1 += 2) {
            this.formValues.put(BreamApp.vm.loadString(BreamVM.buffer[i1]), BreamApp.vm.loadString(BreamVM.buffer[i1 + 1]));
        }
    }

    public final synchronized int advanceElement() {
        int i;
        if (--this.elementCount <= 0) {
            i = -1;
        } else {
            this.pos = this.recordStart;
            skipBlock();
            skipBlock();
            this.recordStart = this.pos;
            i = 0;
        }
        return i;
    }

    public final String getFocusName(int i) {
        String s;
        switch (i) {
            case 0:
                if (this.context.activePasswordField != null) {
                    s = this.submitFieldName;
                    break;
                }
            default:
                s = null;
                break;
            case 1:
                s = this.context.activePasswordField;
                break;
        }
        return s;
    }

    public final synchronized int readCurrentString() {
        return readUtf8At(BreamApp.uint16At(this.data, this.recordStart) + this.recordStart + 2);
    }

    public final void updateBlockFlags(int i) {
        int start = this.data[i + 1] * 10 + 2 + i;
        int end = readUint16(start) + start + 2;
        int p = start + 2;
        while (p < end) {
            int flags = readUnsignedByteAt(p);
            p++;
            int block = readUint16(p);
            p += 2;
            this.blocks[block * 6 + 4] = flags | this.blocks[block * 6 + 4] & -2;
        }
        computeBlockOffsets();
    }

    public final synchronized int getSelectionCode() {
        String s = BreamApp.stringAt(this.data, this.recordStart);
        return this.selectedValue.indexOf("\u0000" + s + "\u0000") >= 0 ? 3 : 2;
    }

    public final int readRawByte(int i) {
        return this.data[i];
    }

    public final int readValueAt(int i) {
        int tag = readUnsignedByteAt(i);
        int offset = i + (this.data[i + 1] * 10 + 2);
        int handle;
        if (tag != 78) {
            int length = BreamApp.uint16At(this.data, offset);
            if (length > 0 && this.data[offset + 2] == 0) {
                int prefixLength = BreamApp.uint16At(this.data, this.headerEnd);
                handle = BreamApp.vm.wrapUTF8String2(this.data, this.headerEnd + 2, prefixLength, this.data, offset + 3, length - 1);
            } else {
                handle = BreamApp.vm.wrapUTF8String(this.data, offset + 2, length);
            }
        } else {
            handle = readUtf8At(offset + 2 + 2 + 3);
        }
        return handle;
    }

    public final synchronized void resetMatches() {
        this.matchRects = null;
        this.matchIndex = null;
        this.context.searchText = null;
        this.context.searchIndex = -1;
    }

    public final int generateUniqueId() {
        int attempt = 0;
        int id;
        while (attempt < 5) {
            id = (this.documentName.hashCode() ^ Long.hashCode(System.currentTimeMillis())) % 100000000;
            if (id < 0) {
                id = -id;
            }
            if (id == 0) {
                attempt++;
                continue;
            }
            String s = BreamApp.storage.pageName(id);
            int result = BreamApp.storage.savePage(this.data, s);
            if (result == 0) {
                return id;
            }
            if (result == 2) {
                id = 0;
                return id;
            }
            BreamApp.storage.freeSpace();
            attempt++;
        }
        id = 0;
        return id;
    }

    public final int readNodeWidth(int i) {
        return readUint16(this.data[i + 1] * 10 + 2 + i + 2);
    }

    public final int readNodeId(int i) {
        return readInt24(this.data[i + 1] * 10 + 2 + i + 4);
    }

    public final void clearData() {
        this.data = null;
        this.pendingPos = -1;
        this.focusStart = 0;
    }

    public final int getMemoryUsage() {
        int i = 0;
        if (BreamApp.trackMemory && this.data != null) {
            i = this.data.length / BreamApp.memoryUnit;
            if (this.blocks != null) {
                i += (this.blocks.length << 2) / BreamApp.memoryUnit;
            }
        }
        return this.parentCache != null ? i + BreamApp.cacheMemory(this.cache) + this.cache.sharedMemory : i + BreamApp.cacheMemory(this.cache);
    }

    public final synchronized int readLinkTarget(int i) {
        this.pos = i + 1;
        this.pos = nextByte() * 10 + this.pos;
        this.pos = nextShort() + this.pos;
        int u;
        for (int count = nextByte(); count > 0; count--) {
            if (nextByte() == 116) {
                u = readUtf8At(this.pos);
                return u;
            }
            this.pos = nextShort() + this.pos;
        }
        u = 0;
        return u;
    }

    public final synchronized int readNodeState(int i) {
        seekRecord(i);
        this.pos += 15;
        return this.data[this.pos];
    }

    public final String findFocusedValue() {
        String s;
        try {
            int[] is = new int[]{0, 0, 0, 0};
            saveSearchState();
            s = null;
            int i = 0;
            l1:
            while (i < linkKeywords.length) {
                resetMatches();
                l2:
                do {
                    if (findText(linkKeywords[i], 0, is) != 1) {
                        i++;
                        continue l1;
                    }
                    if (this.focusStart > 0 && this.focusEnd > 0) {
                        int pos = this.pos;
                        this.pos = this.focusStart;
                        while (this.pos <= this.focusEnd) {
                            int kind = nextByte();
                            int count = nextByte();
                            if (kind == 76) {
                                for (int i1 = 0; i1 < count; i1++) {
                                    readBounds();
                                    int i2 = is[0];
                                    int i3 = is[1];
                                    int i4 = is[2];
                                    int i5 = is[3];
                                    int nx = this.nodeX;
                                    int ny = toContentY(this.nodeY);
                                    int nw = this.nodeWidth;
                                    int nh = this.nodeHeight;
                                    if (i2 >= nx && i2 + i4 <= nx + nw && i3 >= ny && i3 + i5 <= ny + nh) {
                                        this.pos -= (i1 + 1) * 10 + 2;
                                        this.pos++;
                                        this.pos = nextByte() * 10 + this.pos;
                                        s = readName();
                                        this.pos = pos;
                                        continue l2;
                                    }
                                }
                            } else {
                                this.pos += count * 10;
                            }
                            this.pos = nextShort() + this.pos;
                            skipAttributes();
                        }
                        this.pos = pos;
                        s = null;
                    } else {
                        System.out.println("no focus data");
                        s = null;
                    }
                } while (s == null);
                break;
            }
            restoreSearchState();
            return s;
        } catch (Throwable e) {
            restoreSearchState();
            s = null;
        }
        return s;
    }

    public final synchronized int readInputState(int i) {
        int z = seekRecord(i);
        this.pos++;
        readSignedBounds();
        this.pos += 4;
        int type = nextByte();
        int flags = nextByte();
        int i1 = flags & 8;
        String s = readString();
        String s1 = readString();
        this.selectedValue = (String) this.context.formFields.get(s);
        if (this.selectedValue == null) {
            this.selectedValue = s1;
        } else {
            i1 = 0;
        }
        this.selectedValue = "\u0000" + this.selectedValue + "\u0000";
        int i2 = flags & 1;
        int i3;
        switch (type) {
            case 83:
            case 85:
            case 97:
            case 112:
            case 120:
                BreamApp.vm.beginIntArray(3);
                BreamVM.buffer[0] = i2;
                BreamVM.buffer[1] = i1;
                BreamVM.buffer[2] = -1;
                i3 = BreamApp.vm.endIntArray();
                break;
            case 99:
            case 114:
                BreamApp.vm.beginIntArray(1);
                BreamVM.buffer[0] = i2;
                i3 = BreamApp.vm.endIntArray();
                break;
            case 115:
                {
                    this.pos = nextInt24();
                    this.elementCount = nextInt24();
                    BreamApp.vm.beginIntArray(8);
                    int nx = this.nodeX;
                    int ny = this.nodeY;
                    int pos = this.pos;
                    int nw = this.nodeWidth;
                    int nh = this.nodeHeight;
                    this.pos = this.bodyStart;
                    int i4 = 0;
                    int i5 = 0;
                    while (this.pos < z) {
                        int tag = nextByte();
                        switch (tag) {
                            case 66:
                            case 70:
                            case 73:
                            case 84:
                                readSignedBounds();
                                i4 += this.nodeX;
                                i5 += this.nodeY;
                                break;
                            default:
                                break;
                        }
                        skipTag(tag);
                    }
                    this.nodeX = nx + i4;
                    this.nodeY = ny + i5;
                    this.nodeWidth = nw;
                    this.nodeHeight = nh;
                    this.pos = pos;
                    BreamVM.buffer[0] = i2;
                    BreamVM.buffer[1] = i1;
                    BreamVM.buffer[2] = this.elementCount;
                    BreamVM.buffer[3] = (flags & 4) == 0 ? 2 : 1;
                    BreamVM.buffer[4] = this.nodeX;
                    BreamVM.buffer[5] = toContentY(this.nodeY);
                    BreamVM.buffer[6] = this.nodeWidth;
                    BreamVM.buffer[7] = this.nodeHeight;
                    i3 = BreamApp.vm.endIntArray();
                    break;
                }
            default:
                i3 = 0;
                break;
        }
        return i3;
    }

    public final synchronized void seekToNode(int i) {
        seekRecord(i);
        this.pos += 15;
        nextByte();
        nextByte();
        skipBlock();
        skipBlock();
        this.pos = nextInt24();
        this.elementCount = nextInt24();
        this.recordStart = this.pos;
    }

    public final synchronized String readFieldValue(int i) {
        seekRecord(i);
        this.pos += 15;
        int type = nextByte();
        int flags = nextByte();
        String s = readString();
        String s1 = (String) this.context.formFields.get(s);
        switch (type) {
            case 83:
            case 85:
            case 97:
            case 112:
            case 115:
            case 120:
                if (s1 == null) {
                    s1 = readString();
                }
                break;
            case 99:
                if ((s1 != null) != ((flags & 2) != 0)) {
                    s1 = "1";
                    break;
                }
                s1 = "0";
                break;
            default:
                s1 = "";
                break;
        }
        return s1;
    }

    public final synchronized String readNodeValue(int i) {
        seekRecord(i);
        this.pos += 17;
        return readString();
    }

    public final String getMetaData(int i) {
        return i > -1 && i < this.metaData.length ? this.metaData[i] : "";
    }

    public final int computeMemory(int i) {
        int i1;
        if (BreamApp.trackMemory && i > 0 && this.data != null) {
            i1 = this.data.length / BreamApp.memoryUnit;
            if (this.blocks != null) {
                i1 += (this.blocks.length << 2) / BreamApp.memoryUnit;
            }
            i = Math.max(1, i - i1);
        } else {
            i1 = 0;
        }
        int i2;
        if (this.parentCache != null) {
            this.cache.setMemoryLimit(i, BreamApp.cacheMemory(this.parentCache));
            i2 = i1 + BreamApp.cacheMemory(this.cache) + this.cache.sharedMemory;
        } else {
            this.cache.setMemoryLimit(i, 0);
            i2 = i1 + BreamApp.cacheMemory(this.cache);
        }
        return i2;
    }
}
