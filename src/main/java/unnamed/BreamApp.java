/*
 * Static fields hold the browser core's host side: platform settings, one BreamVM under four
 * names, fonts, and settings, records and saved pages kept as files in the app's files folder.
 * Each constructor builds a different kind of object: the application, a page window with
 * selection and focus, a page's image cache of slots, the image loader guarding one task, a link
 * result, the repaint loop or a stream owner. init builds the screen, fonts, storage, VM and
 * session before it sets running and ready. The repaint loop waits for running and a dirty area,
 * then paints under the screen lock, which setup also takes when it replaces the screen.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import android.view.View;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidFont;
import com.opera.mini.android.AndroidGraphics;
import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.MiniView;
import com.opera.mini.generic.Document;
import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;
import com.opera.mini.kaiqi.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The app core in each of the roles its callers give it: the app and its windows, a page's
 * context, a page's image cache, the shared image loader, link results, the repaint loop and a
 * stream's owner. Statics hold the VM, the platform settings and the shared state.
 */
public class BreamApp implements Runnable {
	// VM and events
	public static BreamVM vm;
	/**
	 * Once init has run, all four names point to the same VM as vm; they are assigned together.
	 */
	public static BreamVM eventHandler;
	public static BreamVM events;
	public static BreamVM host;

	// State
	public static volatile boolean running;
	/**
	 * Both flags are set by init; the repaint loop keeps waiting while running is false.
	 */
	public static volatile boolean ready;
	public static boolean fullscreenEnabled = true;
	public static Object session;
	public static BreamApp activeRequest;
	public static View inputView;
	public static ResultCallback imeResult;
	public boolean cancelRequested;

	// Platform settings
	public static int platformId;
	public static long totalMemory;
	public static boolean nativeUi;
	public static boolean hasPointer;
	public static boolean hasTouch;
	public static int inputMode;
	public static int keyboardType;
	public static int softKeyLayout;
	public static String userAgent;
	public static int minCacheSize;
	public static int displayMode;
	public static int screenDpi;
	public static int baseFontSize;
	public static boolean canDial;
	public static boolean motorolaDial;
	public static boolean canSendSms;
	public static char bulletChar;
	/**
	 * Mixed by addEntropy with a times-31 hash; sessionId folds it into a non-negative int.
	 */
	public static long entropy;

	public static void addEntropy(int value) {
		// Overflow wraps without error, and the mixing just continues; entropy 2 and value 5 give
		// 67.
		entropy = entropy * 31 + value;
	}

	// Input recording: each input's values and time go into the entropy
	private static int inputRecord;

	public static void resetInput() {
		// Seeds the record with the low 32 bits of the nanosecond clock, so the timing of input
		// feeds the mix.
		inputRecord = (int) System.nanoTime();
	}

	public static void recordCoordinate(int value) {
		// Coordinates fold into the record with the same times-31 step; nothing reaches entropy
		// until recordEvent.
		inputRecord = inputRecord * 31 + value;
	}

	public static void recordEvent(int kind) {
		// The record is not reset here, so later events keep folding in earlier coordinates until
		// resetInput.
		addEntropy(inputRecord * 31 + kind);
	}

	// Fonts
	public static FontAdapter[] fonts;
	public static Object fontCache;

	public static BreamApp current() {
		// Returns the activity's static application field as it stands; nothing is created here.
		return BrowserActivity.application;
	}

	/** Size 8 is small, 0 medium and 16 large; style bit 0 is bold. */
	public FontAdapter createFont(int style, int size) {
		// With baseFontSize 16, size 8 gives 12 pixels and 16 gives 20; any other size, not only
		// 0, gives 16.
		int pixels = size == 8 ? baseFontSize - 4 : size == 16 ? baseFontSize + 4 : baseFontSize;
		return new AndroidFont(0, style, pixels, false);
	}

	public static int charsWidth(int font, char[] chars, int offset, int length) {
		// font is an index into fonts, which must be filled first; an index past its end throws.
		return fonts[font].charsWidth(chars, offset, length);
	}

	public static int stringWidth(int font, String text) {
		return fonts[font].stringWidth(text);
	}

	public static int lineHeight(int font) {
		return fonts[font].getLineHeight();
	}

	// Bytes and geometry
	public static int uint16At(byte[] data, int i) {
		// Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258. Masking with 255 stops bytes
		// above 127 from sign-extending.
		return ((data[i] & 255) << 8) + (data[i + 1] & 255);
	}

	public static int int32At(byte[] data, int i) {
		// Big-endian 32 bits built from two halves; the top half shifts into the sign bit, so
		// bytes FF FF FF FF give -1.
		return (uint16At(data, i) << 16) + uint16At(data, i + 2);
	}

	public static boolean isValidUtf8(byte[] data, int offset, int length) {
		try {
			// A fresh decoder set to REPORT throws on bad bytes instead of replacing them, so the
			// exception is what marks the input invalid.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** A u16 length, then that many bytes of UTF-8. */
	public static String stringAt(byte[] data, int pos) {
		// There is no bounds check, so a length past the array end throws; bytes 00 03 followed by
		// three bytes decode those three bytes from pos+2.
		return new String(data, pos + 2, uint16At(data, pos), StandardCharsets.UTF_8);
	}

	/** Form data: application/x-www-form-urlencoded. */
	public static String escape(String s) {
		try {
			// Spaces become '+' and other characters %XX of their UTF-8 bytes; UTF-8 is always
			// available, so the catch only satisfies the checked exception.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static int clamp(int value, int low, int high) {
		// If low is above high the result is low, because max is applied last.
		return Math.max(low, Math.min(value, high));
	}

	public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		// Edges are half-open: boxes that only touch, such as x 0 width 10 and x2 10, do not
		// intersect.
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	// Streams
	/** The packed resource file; read from res/raw the first time. */
	public static byte[] resources;
	private static DataStream requests;

	public static byte[] resourceData() throws IOException {
		// Read once and then kept for the process; BrowserActivity.instance must be set before the
		// first call.
		if (resources == null) {
			resources = readAll(BrowserActivity.instance.getResources().openRawResource(R.raw.resources));
		}
		return resources;
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// The loop ends on -1 at end of stream; a 0 return also stops it, though read blocks
			// for at least one byte into a non-empty buffer.
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading throws; callers hand it over to be closed
			// here.
			in.close();
		}
	}

	public static void skip(DataInputStream in, int n) throws IOException {
		skipBytes(in, n);
	}

	public static void skipBytes(InputStream in, int n) throws IOException {
		// A negative count is treated like reading past the end.
		if (n < 0) {
			throw new EOFException();
		}
		while (n > 0) {
			long skipped = in.skip(n);
			// skip may return 0 before the end, so one byte is read to tell a stall from end of
			// stream.
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/** Queues an app-filled read for whoever fills it. */
	public static synchronized void submit(DataStream stream) {
		// requests is a singly linked list through next, with the first submitted stream as its
		// head.
		if (requests == null) {
			requests = stream;
		} else if (requests != stream) {
			DataStream last = requests;
			// Walks to the tail but stops early if stream is already linked, so submitting it
			// twice adds no duplicate.
			while (last.next != null && last.next != stream) {
				last = last.next;
			}
			last.next = stream;
		}
	}

	public static void waitOn(DataStream stream, int millis) {
		synchronized (stream) {
			try {
				// Waits only while the stream has a buffer to fill and is not aborted. A notify on
				// the stream or the timeout ends the wait; millis 0 waits without limit, and an
				// interrupt ends it early.
				if (stream.codeLengths != null && !stream.aborted) {
					stream.wait(millis);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with submit and with the relink in
	 * serviceStream; every change to requests in this class happens under that lock.
	 */
	public static synchronized void closeStream(DataStream stream, boolean abort) {
		if (abort) {
			// The stream is aborted before it is unlinked, so it is already aborted when it leaves
			// the queue.
			stream.abort(0);
		}
		if (requests != null) {
			requests = requests.relink(stream);
		}
		stream.unbind();
		stream.release();
	}

	// Settings and storage, in the app's files folder
	public static BreamApp storage;
	public static BreamApp platform;
	public static int dataMode;
	public static int requestId;
	public static String requestText;
	public static boolean syncDisabled;
	public static boolean pageFlag;
	public static int throughput;
	/**
	 * Names of settings changed since the last successful save; flushStorage writes only when this
	 * is non-empty unless forced.
	 */
	private static final Vector changed = new Vector();
	/**
	 * All settings sit in one Properties object, which saveSettings writes whole to the settings
	 * file.
	 */
	private static final Properties settings = new Properties();

	static File file(String name) {
		// Needs BrowserActivity.instance; every stored file sits flat in one folder, so page and
		// record files share it.
		return new File(BrowserActivity.instance.getFilesDir(), name);
	}

	public static void markSetting(String name) {
		// Each name is kept once.
		if (!changed.contains(name)) {
			changed.addElement(name);
		}
	}

	public static synchronized void saveSettings() {
		// Data mode and request id are written on every save, marked or not.
		settings.setProperty("md", String.valueOf(dataMode));
		settings.setProperty("rid", String.valueOf(requestId));
		// A null requestText keeps any earlier rtext value, so it is never removed here.
		if (requestText != null) {
			settings.setProperty("rtext", requestText);
		}
		try {
			FileOutputStream out = new FileOutputStream(file("settings"));
			try {
				settings.store(out, null);
			} finally {
				out.close();
			}
			// Cleared only after a successful write, so a failed save keeps the names for the next
			// flush.
			changed.removeAllElements();
		} catch (IOException e) {
			// Failures are printed and swallowed; callers get no signal.
			System.out.println("settings not saved: " + e);
		}
	}

	/** Writes what was marked changed; with force, writes anyway. */
	public static void flushStorage(boolean force) {
		if (force || !changed.isEmpty()) {
			saveSettings();
		}
	}

	public static void setPreference(int key, String value, boolean save) {
		// Preference keys are 'p' plus the number, so key 7 is stored as p7.
		settings.setProperty("p" + key, value);
		markSetting("p" + key);
		// Without save, the change waits in changed until flushStorage or another save writes it.
		if (save) {
			saveSettings();
		}
	}

	static void write(String name, byte[] data) throws IOException {
		// Overwrites any existing file of that name.
		FileOutputStream out = new FileOutputStream(file(name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void storeRecord(int id, byte[] data) {
		try {
			// Each record is its own file, so id 3 becomes record3; failures are only printed.
			write("record" + id, data);
		} catch (IOException e) {
			System.out.println("record not stored: " + e);
		}
	}

	public static void setDataMode(byte mode, boolean mark) {
		// The byte widens with its sign, so 0xC8 is stored as -56.
		dataMode = mode;
		if (mark) {
			markSetting("md");
		}
	}

	public static boolean hasDataMode() {
		return dataMode != 0;
	}

	public static void resetDataMode(int mode) {
		dataMode = mode;
	}

	public static int sessionId() {
		// XORs the two 32-bit halves of entropy, then clears the sign bit so the id is never
		// negative.
		return (int) (entropy ^ (entropy >>> 32)) & 0x7fffffff;
	}

	public static void reportThroughput(int bytesPerSecond) {
		throughput = bytesPerSecond;
	}

	public String pageName(int id) {
		// Uses the same prefix freeSpace looks for, so pages saved under these names are the files
		// it may delete.
		return "page" + id;
	}

	/** 0 saved, 1 retry once space is freed, 2 gives up. */
	public int savePage(byte[] data, String name) {
		if (data == null) {
			// A null page returns 2 without touching storage.
			return 2;
		}
		try {
			write(name, data);
			return 0;
		} catch (IOException e) {
			// A failed write deletes what was partly written, so loadPage does not read a
			// truncated page.
			file(name).delete();
			return 1;
		}
	}

	public byte[] loadPage(String name) throws IOException {
		File f = file(name);
		// A missing file, or a directory with that name, gives null instead of an exception.
		return f.isFile() ? readAll(new FileInputStream(f)) : null;
	}

	/** Deletes the oldest saved page. */
	public void freeSpace() {
		// listFiles returns null if the folder cannot be listed, and the loop test covers that
		// case.
		File[] files = BrowserActivity.instance.getFilesDir().listFiles();
		File oldest = null;
		for (int i = 0; files != null && i < files.length; i++) {
			// Picks the oldest by modification time; when times are equal, the first file listed
			// stays chosen.
			if (files[i].getName().startsWith("page") && (oldest == null || files[i].lastModified() < oldest.lastModified())) {
				oldest = files[i];
			}
		}
		if (oldest != null) {
			// At most one file is deleted per call.
			oldest.delete();
		}
	}

	public long fileSize(String path) {
		// The path is used as given, not inside the files folder; a missing file gives 0.
		return new File(path).length();
	}

	// Images: the platform decoder
	public static int requestedWidth;
	public static int requestedHeight;
	public static boolean disableJpegScaling;
	public static int maxRetries = 2;

	public BreamApp imageDecoder() {
		return this;
	}

	/** Mode is the scale in 256ths; with slots, the full image goes into slots[0] too. */
	public ImageAdapter decodeScaled(byte[] data, int offset, int length, int mode, ImageAdapter[] slots) throws IOException {
		Bitmap bitmap = decode(data, offset, length);
		AndroidImage full = toImage(bitmap);
		// At scale 256 the full image is returned and slots is left untouched.
		if (mode == 256) {
			return full;
		}
		if (slots != null) {
			slots[0] = full;
		}
		// Ceiling of size*mode/256, at least 1: width 100 at mode 128 gives (12799>>8)+1 = 50, and
		// mode 0 gives 0, which is raised to 1.
		int w = Math.max(1, (bitmap.getWidth() * mode - 1 >> 8) + 1);
		int h = Math.max(1, (bitmap.getHeight() * mode - 1 >> 8) + 1);
		return toImage(Bitmap.createScaledBitmap(bitmap, w, h, true));
	}

	public ImageAdapter decodeSized(byte[] data, int offset, int length, int width, int height, ImageAdapter[] slots) throws IOException {
		Bitmap bitmap = decode(data, offset, length);
		// slots[0] gets the unscaled image even when the requested size already matches it.
		if (slots != null) {
			slots[0] = toImage(bitmap);
		}
		return toImage(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	private static Bitmap decode(byte[] data, int offset, int length) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		// decodeByteArray returns null for data it cannot decode; the IOException lets callers
		// handle that like other read failures.
		if (bitmap == null) {
			throw new IOException("image not decoded");
		}
		return bitmap;
	}

	private static AndroidImage toImage(Bitmap bitmap) {
		AndroidImage image = new AndroidImage(bitmap.getWidth(), bitmap.getHeight());
		// getPixels writes ARGB ints row by row with a stride equal to the width, matching the
		// image's layout.
		bitmap.getPixels(image.pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return image;
	}

	public void handleServerString(String s) {
		// Stored as a setting and marked, so the next flush writes it.
		settings.setProperty("server", s);
		markSetting("server");
	}

	// Memory
	public static int memoryUnit = 1;
	public static int memoryBudget = 1024;
	public static boolean trackMemory = true;
	public static Vector instances = new Vector();
	public static BreamApp currentApp;

	/** What a page's image cache holds, in memory units. */
	public static int cacheMemory(BreamApp cache) {
		// Integer division: 2500 used with memoryUnit 1024 gives 2; memoryUnit must not be 0.
		return cache.used / memoryUnit;
	}

	// Paint
	public static char passwordChar = '*';
	public static long paintStarted;
	public static int paintTimeLimit = 2000;

	/** A paint the repaint loop started more than paintTimeLimit ms ago. */
	public static boolean passedPaintTimeLimit() {
		// paintStarted is 0 between paints, so this is false then; with a limit of 2000, a paint
		// begun 2500 ms ago returns true.
		return paintStarted != 0 && System.currentTimeMillis() - paintStarted > paintTimeLimit;
	}

	// Tasks: a link result's script call, the shared loader's image
	public static Document pendingTarget(BreamApp owner) {
		return owner.document;
	}

	public static String pendingFirst(BreamApp owner) {
		return owner.url;
	}

	public static String pendingSecond(BreamApp owner) {
		return owner.name;
	}

	public static String pendingThird(BreamApp owner) {
		return owner.target;
	}

	public static void runTask(BreamApp owner) {
		Document doc = owner.document;
		int[] a = owner.task;
		// requestImage stores the task as key, ref, mode, x, y, width, height, flag; prepareImage
		// receives indexes 5 and 6 before 3 and 4.
		doc.prepareImage(a[0], a[1], a[2], a[5], a[6], a[3], a[4], a[7] != 0);
		// task is cleared under the owner's lock, the same lock update checks it under, so update
		// then sees the load as finished.
		synchronized (owner) {
			owner.task = null;
		}
		// With task now null, update goes on to flush the document's pending work.
		owner.update(doc);
	}

	// The app and its windows
	public Activity activity;
	public Document document;
	public int memoryLimit;
	public int memoryReserve;
	public int chunkSize;
	public int platformMode;
	public GraphicsAdapter graphics;

	public BreamApp(Activity activity) {
		this.activity = activity;
	}

	/** Index 0 is the app itself; a window of the app has its own index and joins instances. */
	public BreamApp(BreamApp parent, int index) {
		// Index 0 is the app; windows above 0 join instances, and nothing in this class removes
		// them.
		this.index = index;
		this.memory = parent;
		// selection and focus start as this object, so a window holds its own selection and focus
		// state.
		this.selection = this;
		this.focus = this;
		// MiniView must know the screen width when a window is made.
		this.screenWidth = MiniView.getScreenWidth();
		if (index > 0) {
			instances.addElement(this);
		}
	}

	public void paint(int mode) {
		// The platform app paints.
	}

	/** The screen: an image of this size, its buffer and bitmap, and graphics on it. */
	public void setup(int width, int height) {
		// Sizes below 1 are raised to 1, so the image always has at least one pixel.
		AndroidImage image = new AndroidImage(Math.max(width, 1), Math.max(height, 1));
		// Taken under the screen lock, so the repaint loop never paints while the image, buffer,
		// bitmap and graphics are being swapped.
		synchronized (screen) {
			MiniView.setImage(image);
			// Four bytes a pixel, which is what repaint fills before copyPixelsFromBuffer.
			MiniView.setBuffer(ByteBuffer.allocateDirect(image.pixels.length * 4));
			MiniView.setBitmap(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
			graphics = MiniView.setGraphics(new AndroidGraphics(image));
		}
		// revision rises with every screen setup; it is static, so every window reports the same
		// value through getRevision.
		revision++;
	}

	public void init() {
		// The screen is built first, then fonts, storage, the VM and the session; running and
		// ready are set only after all of them exist.
		setup(MiniView.getScreenWidth(), MiniView.getScreenHeight());
		DeviceEnvironment.initFonts();
		platform = storage = new DeviceEnvironment();
		// One BreamVM stands behind all four names, so events posted through any of them land in
		// one queue.
		vm = eventHandler = events = host = new BreamVM();
		session = new BrowserSession();
		running = true;
		ready = true;
		// The first frame
		MiniView.current.invalidateAll();
	}

	public void onScreenSizeChanged() {
		setup(MiniView.getScreenWidth(), MiniView.getScreenHeight());
	}

	public void freeMemory(boolean releaseAll) {
		vm.freeMemory(releaseAll);
	}

	public void clearCaches() {
		fontCache = null;
		AndroidGraphics.clearFontData();
		// releaseCaches also shrinks the shared int buffer back to 64 ints.
		vm.releaseCaches();
	}

	public void afterCollect() {
		AndroidGraphics.slimOutFontData();
		// Samples the heap size after the collection.
		totalMemory = Runtime.getRuntime().totalMemory();
	}

	// A page's context (a window)
	private static int revision;
	public int index;
	public BreamApp memory;
	public int loadState;
	public int contentLength;
	public int protocolFlags;
	public int documentSize;
	public int status;
	public boolean refreshSuppressed;
	public Hashtable formFields = new Hashtable();
	public Hashtable uploads;
	public String activePasswordField;
	public String searchText;
	public int searchIndex = -1;
	public String savedSearchText;
	public int savedSearchIndex = -1;
	public int screenWidth;
	public int inputFont;
	public int viewObject;
	public BreamApp selection;
	public BreamApp focus;

	public int getRevision() {
		return revision;
	}

	public void beginEvent() {
		vm.beginEvent();
	}

	public int scriptContext() {
		return index;
	}

	public void setLoadState(int state) {
		loadState = state;
	}

	public void setContentLength(int length) {
		contentLength = length;
	}

	public void handleStatus(short code) {
		status = code;
	}

	public boolean isRefreshSuppressed() {
		return refreshSuppressed;
	}

	public void saveSession() {
		saveSettings();
	}

	// Selection and focus of a window's page
	public boolean needsReset;
	/**
	 * -1 means no selection; covers also checks that selectionStart is not negative.
	 */
	public int selectionStart = -1;
	public int selectionEnd = -1;
	public int focusedNode = -1;
	public int selectionColor = 0xb4d5fe;
	public int focusColor = 0x3399ff;

	public void reset() {
		selectionStart = selectionEnd = -1;
		needsReset = false;
	}

	public boolean covers(int node) {
		// Inclusive range: start 3 and end 5 cover nodes 3, 4 and 5. With start -1 nothing is
		// covered, even if end is set.
		return node >= selectionStart && node <= selectionEnd && selectionStart >= 0;
	}

	/** Fills the text node's box in the selection colour. */
	public void paint(GraphicsAdapter g, int baseX, int baseY, int nodeX, int nodeY, int extraX, int extraY, int node, char[] chars, int length, int font, int height) {
		// The fill is as wide as the larger of the measured text width and extraX, so 20 and 30
		// give 30; the caller gives the height.
		g.fillRect(nodeX, nodeY, Math.max(charsWidth(font, chars, 0, length), extraX), height, selectionColor);
	}

	public boolean isFocused(int node) {
		return node == focusedNode;
	}

	/** A focus bar left of the text's first line. */
	public void paint(GraphicsAdapter g, int x, int y, int color) {
		// A 2-pixel bar just left of x, as tall as font 0's line, whatever font the text uses.
		g.fillRect(x - 2, y, 2, lineHeight(0), focusColor);
	}

	// Image cache of a page: six ints a slot (key, ref, x with two flag bits, y, w<<16|h,
	// width<<16|height)
	public int[] slotData;
	public int slotCount;
	public ImageAdapter[] fullImages;
	public ImageAdapter[] scaledImages;
	public int sharedMemory;
	public int scale;
	public int used;

	public BreamApp(int a, int b, int c, int d, int e, int f) {
		// Starts with room for 8 slots; slotFor doubles all three arrays when they are full.
		slotData = new int[8 * 6];
		fullImages = new ImageAdapter[8];
		scaledImages = new ImageAdapter[8];
	}

	/** The slot holding key, or the next free one. */
	public int slotFor(int key) {
		// Linear search over the slots in use.
		for (int i = 0; i < slotCount; i++) {
			if (hasKey(i, key)) {
				return i;
			}
		}
		// Grows only when every slot is taken and the key is new, for example from 8 slots to 16,
		// so the index returned is valid. The slot is not claimed here; slotCount rises only in
		// assignSlot.
		if (slotCount == fullImages.length) {
			int[] data = new int[slotData.length * 2];
			System.arraycopy(slotData, 0, data, 0, slotData.length);
			slotData = data;
			ImageAdapter[] full = new ImageAdapter[slotCount * 2];
			ImageAdapter[] scaled = new ImageAdapter[slotCount * 2];
			System.arraycopy(fullImages, 0, full, 0, slotCount);
			System.arraycopy(scaledImages, 0, scaled, 0, slotCount);
			fullImages = full;
			scaledImages = scaled;
		}
		return slotCount;
	}

	public boolean hasKey(int slot, int key) {
		// Slots at or past slotCount never match, even if old data remains there.
		return slot < slotCount && slotData[slot * 6] == key;
	}

	public void assignSlot(int slot, int key, int ref) {
		// Both images are freed first, so used drops by their sizes before the slot takes the new
		// key.
		releaseSlot(slot, true, true);
		slotData[slot * 6] = key;
		slotData[slot * 6 + 1] = ref;
		// Clears x and its two flag bits; setSlotGeometry then keeps whatever flags are set.
		slotData[slot * 6 + 2] = 0;
		// Only grows slotCount: assigning slot 5 while 3 are in use makes 6, which also counts
		// slots 3 and 4.
		slotCount = Math.max(slotCount, slot + 1);
	}

	public void setSlotGeometry(int slot, int x, int y, int w, int h, int width, int height) {
		int i = slot * 6;
		// Keeps the top two flag bits and stores x in the low 30, so -1 is stored as 0x3fffffff.
		slotData[i + 2] = slotData[i + 2] & 0xc0000000 | x & 0x3fffffff;
		slotData[i + 3] = y;
		// Only the low 16 bits of each size survive, so a w of 65536 is stored as 0.
		slotData[i + 4] = w << 16 | h & 0xffff;
		slotData[i + 5] = width << 16 | height & 0xffff;
	}

	private static int sizeOf(ImageAdapter image) {
		// Counts pixels, not bytes; any image stored here must be an AndroidImage, or the cast
		// throws.
		return image == null ? 0 : ((AndroidImage) image).pixels.length;
	}

	public boolean canAllocate(int amount) {
		// A limit of 0 or below means no limit; with a limit of 1000 and 900 used, 100 more fits
		// but 101 does not.
		return memoryLimit <= 0 || used + amount <= memoryLimit;
	}

	/** Keeps image as the slot's full or scaled image, and extra as its full one. */
	public synchronized boolean storeImage(int slot, boolean full, ImageAdapter image, ImageAdapter extra) {
		// A scaled store also counts extra; a full store ignores extra.
		int size = sizeOf(image) + (full ? 0 : sizeOf(extra));
		// Checked before the old images are released, so the images being replaced still count
		// against the limit; a refusal leaves the slot as it was.
		if (!canAllocate(size)) {
			return false;
		}
		// A full store releases only the old full image. A scaled store releases the old scaled
		// image, and also the old full one when extra is non-null.
		releaseSlot(slot, !full, full || extra != null);
		if (full) {
			fullImages[slot] = image;
		} else {
			scaledImages[slot] = image;
			fullImages[slot] = extra;
		}
		used += size;
		return true;
	}

	public synchronized void releaseSlot(int slot, boolean scaled, boolean full) {
		if (scaled) {
			used -= sizeOf(scaledImages[slot]);
			scaledImages[slot] = null;
		}
		if (full) {
			used -= sizeOf(fullImages[slot]);
			fullImages[slot] = null;
		}
	}

	public void setMemoryLimit(int limit, int shared) {
		// The shared part comes off this cache's limit: 1000 with 200 shared leaves 800.
		memoryLimit = limit - shared;
		sharedMemory = shared;
	}

	/** Hands this cache's image for key to another page's cache. */
	public synchronized boolean shareImage(int key, int mode, BreamApp to, int toSlot) {
		int slot = slotFor(key);
		// slotFor returns a free index when the key is absent, so hasKey confirms a real match.
		if (!hasKey(slot, key)) {
			return false;
		}
		// Mode 256 shares the full image; any other mode shares the scaled image only when both
		// caches use the same scale.
		if (mode == 256 && fullImages[slot] != null) {
			to.fullImages[toSlot] = fullImages[slot];
		} else if (mode != 256 && scaledImages[slot] != null && scale == to.scale) {
			to.scaledImages[toSlot] = scaledImages[slot];
		} else {
			return false;
		}
		// Copies x with its flags, y and the two packed sizes (four ints from offset 2). The
		// target keeps its key and ref, and used changes on neither side.
		System.arraycopy(slotData, slot * 6 + 2, to.slotData, toSlot * 6 + 2, 4);
		return true;
	}

	// The shared image loader: one image at a time, on a LoaderThread
	private Thread lockOwner;
	private int lockCount;
	private int[] task;

	public BreamApp(int a, int b) {
	}

	public synchronized void lock() {
		// Reentrant: the owning thread passes straight through, and only the count rises.
		while (lockOwner != null && lockOwner != Thread.currentThread()) {
			try {
				// An interrupt is ignored and the wait starts again.
				wait();
			} catch (InterruptedException e) {
			}
		}
		lockOwner = Thread.currentThread();
		lockCount++;
	}

	public synchronized void unlock() {
		// The lock is freed, and waiters woken, only when the count returns to 0.
		if (--lockCount == 0) {
			lockOwner = null;
			notifyAll();
		}
	}

	/** Loads the document's next image, or reports its dirty area when none is left. */
	public void update(Document doc) {
		synchronized (this) {
			// Recorded before the check, so the latest document is kept even while a load is
			// pending.
			document = doc;
			// While a task is pending, the flush is left to runTask, which calls update again once
			// the task is cleared.
			if (task != null) {
				return;
			}
		}
		// Called outside the lock, so the document's work does not hold up the loader.
		doc.flushPending();
	}

	public synchronized void requestImage(int key, int ref, int mode, int x, int y, int width, int height, boolean useSlots) {
		// Replaces any pending task, and every call starts another loader thread.
		task = new int[]{key, ref, mode, x, y, width, height, useSlots ? 1 : 0};
		new LoaderThread(this, 0).start();
	}

	// Link results
	public int node;
	public int x;
	public int y;
	public String url;
	public String name;
	public String target;
	public int imageNode;

	public BreamApp(Document doc, int node, int x, int y) {
		this.document = doc;
		this.node = node;
		this.x = x;
		this.y = y;
	}

	/**
	 * A node hit sets node; a link sets url, name and target, which pendingFirst, pendingSecond
	 * and pendingThird read back.
	 */
	public BreamApp(Document doc, int x, int y, String url, String name, String target, int imageNode) {
		this.document = doc;
		this.x = x;
		this.y = y;
		this.url = url;
		this.name = name;
		this.target = target;
		this.imageNode = imageNode;
	}

	// The repaint loop; the screen is replaced and painted under one lock
	private static final Object screen = new Object();
	private MiniView view;
	private SurfaceHolder holder;

	public BreamApp(MiniView view, SurfaceHolder holder) {
		this.view = view;
		this.holder = holder;
	}

	/** Waits for a dirty area, paints it into the screen image and posts it to the surface. */
	public void run() {
		while (true) {
			int x, y, w, h;
			synchronized (this) {
				// Waits until a redraw is flagged, the dirty width is positive and the app is
				// running. While not running it rechecks every 100 ms; otherwise only a notify on
				// this object wakes it.
				while (!MiniView.isRedrawPending() || MiniView.getDirtyWidth() <= 0 || !running) {
					try {
						wait(running ? 0 : 100);
					} catch (InterruptedException e) {
						// An interrupt ends the loop and the thread.
						return;
					}
				}
				// The area is read and reset in one locked step, so the next pass needs a new
				// redraw request.
				x = MiniView.getDirtyX();
				y = MiniView.getDirtyY();
				w = MiniView.getDirtyWidth();
				h = MiniView.getDirtyHeight();
				MiniView.resetDirtyX();
				MiniView.resetDirtyY();
				MiniView.setDirtyWidth(0);
				MiniView.setDirtyHeight(0);
				MiniView.clearRedrawFlag();
			}
			synchronized (screen) {
				// Painting holds the screen lock, so setup cannot swap the image mid-paint.
				repaint(x, y, w, h);
			}
		}
	}

	private void repaint(int x, int y, int w, int h) {
		AndroidGraphics g = MiniView.getGraphics();
		AndroidImage image = MiniView.getImage();
		// The clip is reset to the whole image, then narrowed to the dirty rectangle.
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		g.clipRect(x, y, w, h);
		// paintStarted is non-zero only while painting, which is what passedPaintTimeLimit
		// measures; the finally clears it even when paint throws.
		paintStarted = System.currentTimeMillis();
		try {
			BrowserActivity.application.paint(0);
		} finally {
			paintStarted = 0;
		}
		// The bitmap takes RGBA bytes
		ByteBuffer buffer = MiniView.getBuffer();
		buffer.clear();
		int[] pixels = image.pixels;
		// Every pixel is converted, not just the dirty area, because the bitmap is filled whole.
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// 0xAARRGGBB becomes 0xRRGGBBAA, which the big-endian putInt writes as R, G, B, A
			// bytes for the ARGB_8888 bitmap; 0xFF112233 becomes 0x112233FF.
			buffer.putInt(p << 8 | p >>> 24);
		}
		// Puts the position back to 0 so copyPixelsFromBuffer reads from the start.
		buffer.rewind();
		Bitmap bitmap = MiniView.getBitmap();
		bitmap.copyPixelsFromBuffer(buffer);
		// A holder given at construction wins; otherwise the view's own holder is used.
		SurfaceHolder surface = holder != null ? holder : MiniView.getSurfaceHolder(view);
		// Rect takes right and bottom edges, so the clip width and height are added to its origin.
		android.graphics.Rect dirty = new android.graphics.Rect(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
		// lockCanvas can return null when the surface is not ready; that frame is then skipped.
		android.graphics.Canvas canvas = surface.lockCanvas(dirty);
		if (canvas != null) {
			try {
				canvas.drawBitmap(bitmap, dirty, dirty, null);
			} finally {
				// Posting in finally means the surface is unlocked even if drawing throws.
				surface.unlockCanvasAndPost(canvas);
			}
		}
	}

	// A stream's owner: reads each connection it is given to the end, then feeds its input stream piece by piece
	public InputStream connection;
	public DataStream input;
	public boolean stopped;
	public int pieceSize = 4096;
	private byte[] received;
	private int handedOn;
	private InputStream readFrom;

	public void fetchInput(boolean wait) throws IOException {
		// A new connection object is read whole at once; until connection changes, later calls
		// hand out pieces of that data.
		if (readFrom != connection) {
			readFrom = connection;
			received = readAll(connection);
			handedOn = 0;
			// stopped is set as soon as the connection is drained, before all its pieces are
			// handed on.
			stopped = true;
		}
		// Once the last piece has gone, every further call throws.
		if (handedOn >= received.length) {
			throw new EOFException("connection ended");
		}
		// Pieces are at most pieceSize bytes: 10000 bytes with pieceSize 4096 give 4096, 4096 and
		// 1808.
		int n = Math.min(pieceSize, received.length - handedOn);
		input.setInput(received, handedOn, n);
		handedOn += n;
	}

	/** Fills an app-filled read from the connection; its end finishes the stream. */
	public void serviceStream(DataStream stream) {
		// The stream leaves the request queue under the class lock that submit and closeStream
		// also use.
		synchronized (BreamApp.class) {
			if (requests != null) {
				requests = requests.relink(stream);
			}
		}
		// A stream with no buffer has nothing to fill.
		if (stream.codeLengths == null) {
			return;
		}
		try {
			// Reads up to pending bytes into codeLengths at srcPos, blocking until the connection
			// has data, ends or fails.
			int n = connection.read(stream.codeLengths, stream.srcPos, stream.pending);
			// -1 means the connection ended, so the stream is marked finished and then aborted;
			// otherwise n, which may be 0, is reported.
			if (n < 0) {
				stream.markFinished();
				stream.abort(0);
			} else {
				stream.signalReady(n);
			}
		} catch (IOException e) {
			// A read failure aborts the stream without marking it finished.
			stream.abort(0);
		}
	}

	// DeviceEnvironment: the platform (decoder, storage)
	public BreamApp(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
	}
}
