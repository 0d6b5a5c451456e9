/*
 * Tests DataStream's read paths against inputs built in memory. The inputs are raw DEFLATE made by
 * java.util.zip.Deflater and handed to an owner as its connection, entries cut from the static
 * BreamApp.resources table, a stream filled from another thread through codeLengths and
 * signalReady, and plain or byte-at-a-time InputStream sources. Each test checks the exact bytes,
 * then how the end shows up: -1, 0, EOFException or IOException. Two static BreamApp skip helpers
 * are checked alongside.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	/** Raw DEFLATE: a stored part, a short fixed-code part, a long dynamic part, then a far repeat. */
	static byte[] deflate(byte[][] parts) {
		// true selects raw DEFLATE with no zlib header or checksum, so the stream sees bare
		// blocks.
		Deflater deflater = new Deflater(0, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		// Part i is compressed at levels[i % 4], so the four parts of the first test get 0, 1, 9
		// and 9; level 0 writes stored blocks.
		int[] levels = {0, 1, 9, 9};
		for (int i = 0; i < parts.length; i++) {
			deflater.setLevel(levels[i % levels.length]);
			deflater.setInput(parts[i]);
			if (i == parts.length - 1) {
				deflater.finish();
			}
			// Every part but the last is drained with SYNC_FLUSH, which pushes out all its input
			// on a byte boundary before the level changes; only the last, after finish(), ends
			// with the final block. The loop stops when deflate returns 0.
			for (int n; (n = deflater.deflate(b, 0, b.length, i == parts.length - 1 ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH)) > 0; ) {
				out.write(b, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** An inflating stream fed by an owner reading this connection. */
	static DataStream inflating(byte[] compressed, int pieceSize) {
		BreamApp owner = new BrowserSession();
		owner.connection = new ByteArrayInputStream(compressed);
		owner.pieceSize = pieceSize;
		DataStream stream = new DataStream(0);
		stream.bind(owner, 0);
		owner.input = stream;
		return stream;
	}

	@Test
	public void inflatesStoredFixedDynamicAndFarMatchesInSmallPieces() throws IOException {
		Random random = new Random(7);
		byte[] stored = new byte[3000];
		random.nextBytes(stored);
		byte[] text = new byte[40000];
		for (int i = 0; i < text.length; i++) {
			text[i] = (byte) "etaoin shrdlu".charAt(random.nextInt(13));
		}
		byte[] far = new byte[300];
		System.arraycopy(text, 100, far, 0, far.length);
		byte[][] parts = {stored, "abcabcabc".getBytes(), text, far};
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part);
		}
		// The four parts back to back: 3000 + 9 + 40000 + 300 = 43309 bytes.
		byte[] expected = all.toByteArray();
		DataStream stream = inflating(deflate(parts), 7);
		byte[] actual = new byte[expected.length];
		// readFully keeps calling read until actual is full, and throws EOFException if the stream
		// ends first.
		new DataInputStream(stream).readFully(actual);
		assertArrayEquals(expected, actual);
		assertTrue(stream.ownerStopped());
	}

	@Test
	public void inflatingPastTheInputFails() throws IOException {
		DataStream stream = inflating(deflate(new byte[][]{new byte[10], new byte[10]}), 3);
		stream.read(new byte[20], 0, 20);
		// At the end a bulk read returns 0, while the single-byte read below returns -1.
		assertEquals(0, stream.read(new byte[5], 0, 5));
		assertEquals(-1, stream.read());
		// 0x04 has the final bit 0 and block type 2, a dynamic-Huffman header, and then the input
		// stops, so the read must throw EOFException.
		DataStream cut = inflating(new byte[]{0x04}, 3);
		try {
			cut.read(new byte[5], 0, 5);
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void resourceEntriesReadAloneAndStopAtTheirEnd() throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		// Layout: a short 3 and its 3 bytes, then the entry count, then a short 0 and an int
		// length per entry, then all entry bodies back to back.
		out.writeShort(3);
		out.write(new byte[]{9, 9, 9});
		byte[][] entries = {{1, 2, 3}, {4, 5}, {0, 6, 0, 7, 8}};
		out.writeShort(entries.length);
		for (byte[] entry : entries) {
			out.writeShort(0);
			out.writeInt(entry.length);
		}
		for (byte[] entry : entries) {
			out.write(entry);
		}
		BreamApp.resources = file.toByteArray();
		DataStream first = DataStream.open(0);
		byte[] b = new byte[10];
		assertEquals(3, first.read(b, 0, 10));
		assertEquals(-1, first.read(b, 0, 10));
		DataStream second = DataStream.open(1);
		assertEquals(4, second.readByteOrEof());
		// Entry 1 has only one byte (5) left, so skipSafe(5) skips 1 and returns that count.
		assertEquals(1, second.skipSafe(5));
		assertEquals(-1, second.readByteOrEof());
		DataStream third = DataStream.open(2);
		assertEquals(6, third.readShortOrEof());
		assertEquals(7, third.readShortOrEof());
		// Entry 2 is {0,6,0,7,8}; after shorts 6 and 7 one byte is left, so readShortOrEof gives
		// -1 without taking it, and read() still returns 8.
		assertEquals(-1, third.readShortOrEof());
		assertEquals(8, third.read());
		assertEquals(-1, third.read());
	}

	static DataStream appFilled() {
		Object[] items = new Object[10];
		items[9] = new Hashtable();
		return new DataStream(items, new int[47]);
	}

	@Test
	public void appFilledReadsFromOwnerThenEnds() throws IOException {
		DataStream stream = appFilled();
		BreamApp owner = new BrowserSession();
		owner.connection = new ByteArrayInputStream(new byte[]{1, 2, 3});
		stream.bind(owner, 0);
		byte[] b = new byte[8];
		// Reading at offset 2 puts the three connection bytes at b[2..4], so b[4] is 3.
		assertEquals(3, stream.read(b, 2, 6));
		assertEquals(3, b[4]);
		assertEquals(-1, stream.read(b, 0, 8));
	}

	@Test
	public void appFilledWaitsForFillOrAbort() throws Exception {
		final DataStream filled = appFilled();
		new Thread() {
			public void run() {
				// Spins until codeLengths is non-null, since the write below would throw
				// NullPointerException while it is null.
				while (filled.codeLengths == null) {
					Thread.yield();
				}
				// The byte goes at srcPos and signalReady(1) marks one byte ready; the read
				// blocked in the main thread returns it as 42.
				filled.codeLengths[filled.srcPos] = 42;
				filled.signalReady(1);
			}
		}.start();
		assertEquals(42, filled.read());
		final DataStream aborted = appFilled();
		new Thread() {
			public void run() {
				while (aborted.codeLengths == null) {
					Thread.yield();
				}
				// abort(0) must make the waiting read throw IOException.
				aborted.abort(0);
			}
		}.start();
		try {
			aborted.read();
			fail();
		} catch (IOException e) {
		}
		aborted.close();
		assertTrue(aborted.isDetached());
	}

	@Test
	public void skipsExactlyOrFails() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[]{1, 2, 3, 4});
		BreamApp.skipBytes(in, 3);
		assertEquals(4, in.read());
		try {
			// Skipping 3 bytes from a 2-byte stream must throw EOFException rather than stop
			// short.
			BreamApp.skip(new DataInputStream(new ByteArrayInputStream(new byte[2])), 3);
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void bufferedAndVarintModesRead() throws IOException {
		byte[] data = new byte[3000];
		new Random(1).nextBytes(data);
		DataStream buffered = new DataStream(new ByteArrayInputStream(data));
		byte[] b = new byte[3000];
		assertEquals(data[0] & 255, buffered.read());
		int n = 1;
		// Bulk reads may return fewer bytes than asked, so the counts are added until all 3000 are
		// in.
		while (n < data.length) {
			n += buffered.read(b, n, data.length - n);
		}
		// The loop starts at index 1, so b[0] is filled from data before the arrays are compared.
		b[0] = data[0];
		assertArrayEquals(data, b);
		assertEquals(-1, buffered.read());
		assertEquals(-1, buffered.read());
		DataStream varint = new DataStream(new ByteArrayInputStream(new byte[]{(byte) 0x81, 0x00, 0x05, 1, 7}), 0);
		// The test expects 0x81 0x00 to give 128, as with 7-bit groups high first: (0x81 & 0x7f)
		// << 7 | 0 = 128.
		assertEquals(128, varint.readInt());
		assertEquals(5, varint.readShort());
		assertTrue(varint.readBoolean());
		assertEquals(7, varint.readByte());
		try {
			varint.readByte();
			fail();
		} catch (EOFException e) {
		}
		// A network source hands over a byte at a time.
		DataStream trickle = new DataStream(new ByteArrayInputStream(data) {
			// Caps every read at one byte, so the DataStream must loop to fill b.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}, 0);
		trickle.readFully(b);
		assertArrayEquals(data, b);
	}
}
