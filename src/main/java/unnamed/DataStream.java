/*
 * Implements InputStream and DataInput with behaviour chosen by mode: a buffered wrapper over
 * another stream, a DEFLATE decompressor writing into a circular window, a stream filled by the
 * application through BreamApp, a base-128 integer reader, or a bounded reader over one entry of
 * the bundled resource data. Fields are reused per mode. For a resource entry, state is the entry
 * length and windowSize the bytes consumed. In buffered mode, they are the read position and fill
 * level of window. The decompressor takes bytes from srcBuf and calls owner.fetchInput when it
 * runs dry, so owner must be bound first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DataStream extends InputStream implements DataInput {
	public BreamApp owner;

	/**
	 * Items array of an application-filled stream; release sets it to null, which isDetached then
	 * reports.
	 */
	public Object[] slots;

	public DataStream next;

	/**
	 * For the decompressor, the final-block bit of the current block. For an application-filled
	 * stream, the requested length, then the count that signalReady delivers.
	 */
	public int pending;

	public InputStream source;

	public DataInputStream dataIn;

	public byte[] srcBuf;

	/**
	 * Unread compressed input is srcBuf from srcPos up to srcEnd; an application-filled read
	 * stores its destination offset in srcPos.
	 */
	public int srcPos, srcEnd;

	/**
	 * Huffman trees, stored as a pair of child slots per node with the root at 0; a leaf holds
	 * 0x8000 | symbol.
	 */
	public short[] litLenCodes, distCodes;

	/**
	 * Scratch code lengths for building tables. An application-filled read instead parks the
	 * caller's buffer here, and signalReady clears it to mark completion.
	 */
	public byte[] codeLengths;

	public byte[] window;

	/**
	 * In the decompressor, outPos is the write position in window, matchPos and matchLeft describe
	 * a back-reference still to copy, and limit is where the current read stops. state is the
	 * block step: 6 reads a header, 0/3 stored, 1/4 fixed codes, 2/5 dynamic codes, 7 done.
	 */
	public int outPos, windowSize, bitBuf, matchPos, matchLeft, limit, state,
			bitCount, bytesRead;

	/** 流类型: -1 缓冲输入; 1 解压; 2 由应用填充; 3 变长整数输入; 0 资源数据 */
	public int mode;

	public Hashtable attributes;

	public boolean aborted, finished;

	public int[] flags;

	public long startTime;

	public static int[] lengthBase = new int[29], distBase = new int[30];

	public DataStream() {
	}

	/**
	 * The argument is unused; this builds a decompressor over a new 32 KiB window.
	 */
	public DataStream(int n) {
		this(new byte[32768]);
	}

	/**
	 * state and windowSize both start at 0, so the first read refills the 1024-byte buffer.
	 */
	public DataStream(InputStream is) {
		mode = -1;
		source = is;
		window = new byte[1024];
	}

	public DataStream(InputStream is, int n) {
		mode = 3;
		source = is;
	}

	public DataStream(byte[] w) {
		mode = 1;
		state = 6;
		litLenCodes = new short[287 << 1];
		distCodes = new short[31 << 1];
		codeLengths = new byte[288];
		window = w;
		windowSize = w.length;
		// The tables are filled once, detected by distBase[0] still being 0. Traced: i=4 gives
		// distBase[5] = 4 + 2 + 1 = 7. Lengths step by 1 for codes 0-7 (3 to 10), then by 2 from
		// code 8 (11, 13, ...), and the last is fixed at 258.
		if (distBase[0] == 0) {
			int i = 0;
			distBase[0] = 1;
			distBase[1] = 2;
			for (i = 1; i < 29; i++) {
				distBase[i + 1] = (1 << (i >> 1)) + (1 << ((i - 1) >> 1)) + 1;
			}
			i = 3;
			for (int k = 0; k < 28; k++) {
				lengthBase[k] = i;
				i += k < 8 ? 1 : 1 << ((k - 4) >> 2);
			}
			lengthBase[28] = 258;
		}
	}

	/**
	 * Entry 9 of items moves into attributes and is cleared in the array. flags[46] starts at 0
	 * for isFlagged, and the one-byte srcBuf serves read().
	 */
	public DataStream(Object[] items, int[] flags) {
		mode = 2;
		srcBuf = new byte[1];
		slots = items;
		this.flags = flags;
		flags[46] = 0;
		attributes = (Hashtable) items[9];
		items[9] = null;
	}

	/**
	 * Returns count bits least-significant first, pulling in a byte whenever bitBuf is empty; for
	 * example, pending bits 1, 0, 1 give 1 + 0*2 + 1*4 = 5.
	 */
	private int readBits(int count) throws IOException {
		int result = 0, i;
		for (i = 0; i < count; i++) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}
			result |= (bitBuf & 1) << i;
			bitBuf >>>= 1;
			bitCount--;
		}
		return result;
	}

	/**
	 * Walks the tree one bit at a time, taking slot pos or pos+1. A leaf is stored as a negative
	 * short, which ends the loop, and its low 12 bits are the symbol.
	 */
	private int decodeSymbol(short[] table) throws IOException {
		int pos = 0;
		while (pos >= 0) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}
			pos = table[pos + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;
		}
		return pos & 0xfff;
	}

	/**
	 * Resource layout: a short count of bytes to skip, a short entry count, one 6-byte record
	 * (short, int length) per entry, then the data. start ends as the table bytes after entry
	 * index plus the lengths of all earlier entries; for example, count 3, index 1 and a first
	 * length of 10 give 12 + 10 - 6 = 16 = 6 + 10.
	 */
	public static DataStream open(int index) throws IOException {
		DataStream code = new DataStream();
		index &= 0x7fff;
		code.dataIn = new DataInputStream(
				new ByteArrayInputStream(BreamApp.resourceData()));
		BreamApp.skip(code.dataIn, code.dataIn.readShort());
		int count = code.dataIn.readShort(), start = (count - 1) * 6;
		for (int i = 0; i < index; i++) {
			code.dataIn.readShort();
			start += code.dataIn.readInt() - 6;
		}
		code.dataIn.readShort();
		code.state = code.dataIn.readInt();
		BreamApp.skip(code.dataIn, start);
		return code;
	}

	/**
	 * Builds a canonical Huffman tree. Codes are numbered by increasing length, then by symbol
	 * order within a length, and each code is inserted most-significant bit first, allocating
	 * child pairs as needed. Symbols with length 0 get no code.
	 */
	private static void buildTable(byte[] lengths, int count, short[] output) {
		for (int i = 0; i < output.length; i++) {
			output[i] = 0;
		}
		// 节点成对分配, 每个内部节点占两个槽
		int codeWord = 0, nextNode = 2, i = 0;
		for (i = 1; i <= 16; i++) {
			for (int s = 0; s < count; s++) {
				if (lengths[s] == i) {
					int n = 0;
					// Descends along the code's bits; the last bit selects the slot that receives
					// the leaf.
					for (int w = i - 1;; w--) {
						if ((1 << w & codeWord) != 0) {
							n++;
						}
						if (w == 0) {
							break;
						}
						if (output[n] == 0) {
							output[n] = (short) nextNode;
							nextNode += 2;
						}
						n = output[n];
					}
					output[n] = (short) (0x8000 | s);
					codeWord++;
				}
			}
			codeWord <<= 1;
		}
	}

	private byte[] readCodeLengths(short[] table, int count) throws IOException {
		byte[] result = new byte[count];
		int i = 0;
		while (i < count) {
			int sym = decodeSymbol(table);
			if (sym < 16) {
				result[i++] = (byte) sym;
			} else {
				// 16 repeats the previous length, 17 and 18 repeat zero.
				byte v = sym > 16 ? 0 : result[i - 1];
				// The extra-bit count sym - 14 is 2 for symbol 16 and 3 for symbol 17, and their
				// repeat count is the extra value plus 3. Symbol 18 reads 7 bits and adds 11, so
				// 18 with extra 0 writes 11 zeros.
				sym = readBits(sym == 18 ? 7 : sym - 14) + 3
						+ (sym == 18 ? 8 : 0);
				while (sym-- > 0) {
					result[i++] = (byte) v;
				}
			}
		}
		return result;
	}

	/**
	 * Blocks in owner.fetchInput until input is available; bytesRead counts the bytes consumed
	 * during the current read call.
	 */
	private int nextByte() throws IOException {
		while (srcPos >= srcEnd) {
			owner.fetchInput(true);
		}
		bytesRead++;
		return srcBuf[srcPos++] & 0xff;
	}

	/**
	 * Copies byte by byte so that a match longer than its distance repeats bytes it has just
	 * written. matchPos wraps around the ring; outPos cannot pass the end because limit never
	 * exceeds windowSize. Returns true when limit is hit mid-match, leaving matchLeft for the next
	 * call.
	 */
	private boolean copyMatch() {
		while (matchLeft-- > 0) {
			window[outPos++] = window[matchPos++];
			if (matchPos == windowSize) {
				matchPos = 0;
			}
			if (limit == outPos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resumes an unfinished match, then decodes literals and matches. Returns false at
	 * end-of-block (symbol 256) and true when limit is reached.
	 */
	private boolean decodeBlock() throws IOException {
		if (matchLeft > 0 && copyMatch()) {
			return true;
		}
		while (true) {
			int sym = decodeSymbol(litLenCodes);
			if (sym == 256) {
				return false;
			}
			if (sym > 256) {
				sym -= 257;
				matchLeft = lengthBase[sym];
				// Codes 8-27 carry (sym >> 2) - 1 extra bits; for example, code 8 adds 1 bit to
				// base 11. Code 28 is fixed at 258.
				if (sym > 7 && sym != 28) {
					matchLeft += readBits((sym >> 2) - 1);
				}
				sym = decodeSymbol(distCodes);
				matchPos = distBase[sym];
				// Distance codes above 3 carry (sym >> 1) - 1 extra bits; for example, code 4 adds
				// 1 bit to base 5.
				if (sym > 3) {
					matchPos += readBits((sym >> 1) - 1);
				}
				matchPos = outPos - matchPos;
				if (matchPos < 0) {
					matchPos += windowSize;
				}
				if (copyMatch()) {
					return true;
				}
			} else {
				window[outPos++] = (byte) sym;
			}
			if (limit == outPos) {
				return true;
			}
		}
	}

	private int readRaw() throws IOException {
		int r = source.read();
		if (r == -1) {
			throw new EOFException();
		}
		return r;
	}

	/**
	 * Big-endian base-128, where each byte with the high bit set is followed by another; for
	 * example, 0x81 0x00 gives (1 << 7) | 0 = 128.
	 */
	private int readVarInt() throws IOException {
		int v = readRaw(), r = v & 0x7F;
		while ((v & 0x80) != 0) {
			v = readRaw();
			r = (r << 7) | (v & 0x7F);
		}
		return r;
	}

	public final void advance(int len) {
		bytesRead += len;
	}

	public final boolean isDetached() {
		return slots == null;
	}

	public final boolean isFlagged() {
		return flags[46] != 0;
	}

	/**
	 * Returns -1 without reading once windowSize reaches the entry length held in state;
	 * readShortOrEof does the same when fewer than 2 bytes remain.
	 */
	public final int readByteOrEof() throws IOException {
		if (windowSize == state) {
			return -1;
		}
		windowSize++;
		return dataIn.readByte();
	}

	/**
	 * When code is another node, unlinks it and returns this as the head. When code is this head,
	 * detaches it and returns the successor as the new head. A code not in the list leaves the
	 * list unchanged.
	 */
	public final DataStream relink(DataStream code) {
		if (code != this) {
			DataStream parent = this;
			while (parent.next != null) {
				if (parent.next == code) {
					parent.next = code.next;
					code.next = null;
					break;
				}
				parent = parent.next;
			}
			return this;
		}
		DataStream c = next;
		next = null;
		return c;
	}

	public final Hashtable takeAttributes(boolean steal) {
		Hashtable result = attributes;
		if (steal) {
			attributes = null;
		}
		return result;
	}

	public final void bind(BreamApp app, int b) {
		owner = app;
		bitCount = b;
	}

	/**
	 * The third argument is a length, so the readable range runs from pos to pos + end.
	 */
	public final void setInput(byte[] b, int pos, int end) {
		srcBuf = b;
		srcPos = pos;
		srcEnd = pos + end;
	}

	public final int readShortOrEof() throws IOException {
		if (windowSize + 2 > state) {
			return -1;
		}
		windowSize += 2;
		return dataIn.readShort();
	}

	/**
	 * Clamps n to the bytes left in the entry and returns the amount actually skipped.
	 */
	public final int skipSafe(int n) throws IOException {
		n = Math.min(n, state - windowSize);
		BreamApp.skip(dataIn, n);
		windowSize += n;
		return n;
	}

	public final void release() {
		slots = null;
		flags = null;
	}

	/**
	 * A pending application-filled read then throws IOException, or returns -1 if markFinished was
	 * called.
	 */
	public final void abort(int length) {
		aborted = true;
		srcEnd = length;
	}

	public final void unbind() {
		owner = null;
	}

	/**
	 * Completes an application-filled read: clearing codeLengths ends its loop, and pending 0
	 * makes it retry the whole request.
	 */
	public final synchronized void signalReady(int length) {
		pending = length;
		codeLengths = null;
		notifyAll();
	}

	public final void markFlagged() {
		flags[46] = 1;
	}

	public final void markFinished() {
		finished = true;
	}

	public final boolean ownerStopped() {
		return owner.stopped;
	}

	public final void close() {
		try {
			switch (mode) {
			case 3:
				source.close();
				break;
			case 1:
				super.close();
				break;
			case 2:
				BreamApp.closeStream(this, false);
				break;
			case -1:
				source.close();
				break;
			default:
				dataIn.close();
				dataIn = null;
			}
		} catch (Throwable e) {
			// Checked exceptions from closing are rethrown unchecked through sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	public final void markStart() {
		startTime = System.currentTimeMillis();
	}

	public final int elapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public final int read() throws IOException {
		int result = -1;
		switch (mode) {
		case 3:
			result = source.read();
			break;
		case 1:
			// After the final block nothing more is inflated.
			if (read(null, 0, 1) > 0) {
				// The byte just inflated is the last one written to window.
				result = window[outPos - 1] & 0xff;
			}
			break;
		case 2:
			result = read(srcBuf, 0, 1);
			if (result < 0) {
				result = -1;
			} else {
				result = srcBuf[0] & 0xff;
			}
			break;
		case -1:
			// In buffered mode, state is the read position and windowSize the fill level; when the
			// two meet, the buffer refills.
			if (state == windowSize) {
				windowSize = source.read(window);
				if (windowSize < 0) {
					// Stays empty, so the next read asks the source again.
					windowSize = state;
					return -1;
				}
				state = 0;
			}
			result = window[state++] & 0xff;
			break;
		default:
			result = dataIn.read();
			if (result < 0) {
				result = -1;
			} else {
				windowSize++;
			}
		}
		return result;
	}

	public final int read(byte[] dst, int off, int len) throws IOException {
		int result = 0;
		switch (mode) {
		case 3:
			result = super.read(dst, off, len);
			break;
		case 1:
			bytesRead = 0;
			final int start;
			if (outPos == windowSize) {
				outPos = 0;
			}
			// Clamps the request so it never crosses the end of the ring, keeping the output
			// contiguous for the copy below; for example, outPos 32000 in a 32768-byte window caps
			// len at 768.
			len = Math.min(len, windowSize - outPos);
			limit = outPos + len;
			start = outPos;
			// 主解压循环
			label: while (limit != outPos) {
				switch (state) {
				case 0: // 存储块
					// Stored block: drops the rest of the current byte, reads LEN, then reads NLEN
					// without using it.
					bitCount = 0;
					matchLeft = readBits(16);
					readBits(16);
					state = 3;
				case 3:
					while (matchLeft > 0) {
						matchLeft--;
						window[outPos++] = (byte) nextByte();
						if (limit == outPos) {
							break label;
						}
					}
					break;
				case 1: { // 静态霍夫曼代码
					int codeIndex;
					// Fixed code lengths are 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and 8
					// for 280-287, with 5 bits for all 32 distances.
					for (codeIndex = 0; codeIndex < 144; codeIndex++) {
						codeLengths[codeIndex] = 8;
					}
					while (codeIndex < 256) {
						codeLengths[codeIndex++] = 9;
					}
					while (codeIndex < 280) {
						codeLengths[codeIndex++] = 7;
					}
					while (codeIndex < 288) {
						codeLengths[codeIndex++] = 8;
					}
					buildTable(codeLengths, 288, litLenCodes);
					for (codeIndex = 0; codeIndex < 32; codeIndex++) {
						codeLengths[codeIndex] = 5;
					}
					buildTable(codeLengths, 32, distCodes);
				}
					state = 4;
				case 4:
					if (decodeBlock()) {
						break label;
					}
					break;
				case 2: { // 动态霍夫曼代码
					int literalCount = readBits(5) + 257;
					int distanceCount = readBits(5) + 1;
					int codeLengthCount = readBits(4) + 4;
					int i;
					// Maps read order i to a symbol index, giving 16, 17, 18, 0, 8, 7, 9, 6, 10,
					// 5, ... 1, 15; lengths past codeLengthCount stay 0.
					for (i = 0; i < 19; i++) {
						int index;
						if (i < 3) {
							index = i + 16;
						} else if (i == 3) {
							index = 0;
						} else {
							index = (i & 1) == 1 ? 7 - ((i - 5) >>> 1)
									: ((i - 4) >>> 1) + 8;
						}
						codeLengths[index] = (byte) (i < codeLengthCount ? readBits(3)
								: 0);
					}
					// 19 symbols need at most 18 internal nodes of 2 slots each.
					short[] codeLengthCodes = new short[36];
					buildTable(codeLengths, 19, codeLengthCodes);
					// One run of lengths: a repeat may cross from literals into distances.
					byte[] literalLengths = readCodeLengths(codeLengthCodes,
							literalCount + distanceCount);
					buildTable(literalLengths, literalCount, litLenCodes);
					byte[] distanceLengths = new byte[distanceCount];
					System.arraycopy(literalLengths, literalCount, distanceLengths, 0, distanceCount);
					buildTable(distanceLengths, distanceCount, distCodes);
				}
					state = 5;
				case 5:
					if (decodeBlock()) {
						break label;
					}
					break;
				case 7:
					return 0;
				}
				// A finished block whose final bit was set ends the stream; state 7 makes later
				// reads return 0.
				if (pending == 1) {
					state = 7;
					break;
				}
				// Reads the next block header: one final bit, then the 2-bit block type that
				// selects the case above.
				pending = readBits(1);
				state = readBits(2);
			}
			// read() passes null and takes the byte straight from window.
			if (dst != null) {
				System.arraycopy(window, start, dst, off, outPos - start);
			}
			result = outPos - start;
			break;
		case 2:
			// Posts the request to BreamApp, then alternates between servicing it through a bound
			// owner and calling BreamApp.waitOn(this, 1000) until signalReady or abort.
			srcPos = off;
			pending = len;
			codeLengths = dst;
			BreamApp.submit(this);
			while (true) {
				BreamApp app = owner;
				if (app != null) {
					app.serviceStream(this);
				}
				if (aborted) {
					if (!finished) {
						throw new IOException();
					}
					return -1;
				}
				if (codeLengths == null) {
					if (pending == 0) {
						return read(dst, off, len);
					}
					return pending;
				}
				BreamApp.waitOn(this, 1000);
			}
		case -1:
			if (dst == null) {
				throw new NullPointerException();
			}
			if (off < 0 || len < 0 || off + len > dst.length) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return 0;
			}
			// With the buffer empty, one read() refills it and supplies the first byte. The call
			// then returns at most what is buffered, which may be fewer bytes than len.
			if (state == windowSize) {
				int b = read();
				if (b < 0) {
					return -1;
				}
				dst[off] = (byte) b;
				off++;
				result = 1;
				len--;
			}
			int copyLength = Math.min(windowSize - state, len);
			if (copyLength > 0) {
				System.arraycopy(window, state, dst, off, copyLength);
				state += copyLength;
			}
			result += copyLength;
			break;
		default:
			// Resource entry: returns -1 at the entry end, and otherwise reads no more than the
			// bytes left in it.
			if (windowSize == state && len > 0) {
				result = -1;
			} else {
				result = dataIn.read(dst, off, Math.min(len, state - windowSize));
				windowSize += result;
			}
		}
		return result;
	}

	public final boolean readBoolean() throws IOException {
		return readRaw() != 0;
	}

	public final byte readByte() throws IOException {
		return (byte) readRaw();
	}

	/**
	 * readChar, readShort and readUnsignedShort always decode a base-128 value from source;
	 * readInt does so only in mode 3.
	 */
	public final char readChar() throws IOException {
		return (char) readVarInt();
	}

	public final double readDouble() {
		return 0;
	}

	public final float readFloat() {
		return 0;
	}

	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public final void readFully(byte[] b, int o, int l) throws IOException {
		// A source may hand over fewer bytes than asked for in one read.
		for (int n; l > 0; o += n, l -= n) {
			if ((n = source.read(b, o, l)) < 0) {
				throw new EOFException();
			}
		}
	}

	public final int readInt() throws IOException {
		if (mode == 3) {
			return readVarInt();
		}
		if (windowSize + 4 > state) {
			return -1;
		}
		windowSize += 4;
		return dataIn.readInt();
	}

	public final String readLine() {
		return null;
	}

	public final long readLong() {
		try {
			if (mode == 3) {
				return -1;
			}
			if (windowSize + 8 > state) {
				return -1;
			}
			windowSize += 8;
			return dataIn.readLong();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final short readShort() throws IOException {
		return (short) readVarInt();
	}

	public final String readUTF() {
		return null;
	}

	public final int readUnsignedByte() throws IOException {
		return readRaw();
	}

	public final int readUnsignedShort() throws IOException {
		return readVarInt();
	}

	public final int skipBytes(int n) throws IOException {
		return (int) skip(n);
	}

	/** 不声明地重新抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any Throwable leaves without a throws clause;
		// the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
