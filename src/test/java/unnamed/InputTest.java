/*
 * Drives MiniView's key, touch, trackball and size handlers as Android would and checks what each
 * queues on BreamApp.vm. Each test relaunches the activity, takes MiniView.current and calls a
 * handler directly. It then awaits an event with a given code through LaunchTest.awaitEvent, or
 * uses takeEvent to show that nothing was queued. Return values are checked too, since they tell
 * Android whether the view consumed the input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LaunchTest.awaitEvent;
import static unnamed.LaunchTest.start;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.opera.mini.android.MiniView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private MiniView view;

	@Before
	public void launch() {
		start(new Intent(Intent.ACTION_MAIN));
		// The view the launch installed; the handlers are called on it directly.
		view = MiniView.current;
	}

	private static KeyEvent key(int action, int code, int repeat) {
		// Down time 100 and event time 1234; the event time reappears among the values of the key
		// events.
		return new KeyEvent(100, 1234, action, code, repeat);
	}

	@Test
	public void keyPressAndReleaseReachVm() throws Exception {
		// Key input also changes BreamApp.entropy, which the last assertion checks.
		long entropy = BreamApp.entropy;
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		// Event 28 carries the character code (97 for 'a', 50 for '2'), the key code, its text,
		// the event time and its label; the remaining fields are compared as sent.
		assertArrayEquals(new Object[]{97, 0, KeyEvent.KEYCODE_A, 0, "a", 1234, "A"}, awaitEvent(28, 1000));
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_2, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0)));
		assertArrayEquals(new Object[]{50, 0, KeyEvent.KEYCODE_2, 7, "2", 1234, "2"}, awaitEvent(28, 1000));
		// A release goes out as event 29 with the key code and the time.
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0)));
		assertArrayEquals(new Object[]{1, KeyEvent.KEYCODE_DPAD_UP, 1234}, awaitEvent(29, 1000));
		assertTrue(BreamApp.entropy != entropy);
	}

	@Test
	public void reservedAndRepeatedKeysSendNothing() throws Exception {
		// onKeyDown returns false for the volume key and onKeyUp returns false for shift, leaving
		// them to Android; a repeated center press is consumed but queues nothing, as the null
		// takeEvent shows.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		assertFalse(view.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0)));
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1)));
		assertNull(BreamApp.vm.takeEvent(300));
	}

	@Test
	public void backCancelsActiveRequest() throws Exception {
		// A pending request, so Back has something to cancel; it is cleared at the end because
		// activeRequest is static.
		BreamApp.activeRequest = new BreamApp(0, 0);
		view.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(BreamApp.activeRequest.cancelRequested);
		// Besides setting cancelRequested, Back queues event 28 with -5 as its first value.
		assertEquals(-5, awaitEvent(28, 1000)[0]);
		BreamApp.activeRequest = null;
	}

	@Test
	public void touchesAndTrackballReachVm() throws Exception {
		// Down, move and up go out as events 30, 32 and 31, each with x, y and the event time.
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertArrayEquals(new Object[]{10, 20, 40}, awaitEvent(30, 1000));
		view.onTouchEvent(MotionEvent.obtain(0, 41, MotionEvent.ACTION_MOVE, 12, 22, 0));
		assertArrayEquals(new Object[]{12, 22, 41}, awaitEvent(32, 1000));
		view.onTouchEvent(MotionEvent.obtain(0, 42, MotionEvent.ACTION_UP, 13, 23, 0));
		assertArrayEquals(new Object[]{13, 23, 42}, awaitEvent(31, 1000));
		// Trackball motion is event 33: the deltas, the time as a long, and a trailing 4.
		assertTrue(view.onTrackballEvent(MotionEvent.obtain(0, 43, MotionEvent.ACTION_MOVE, 1, -1, 0)));
		assertArrayEquals(new Object[]{1, -1, 43L, 4}, awaitEvent(33, 1000));
	}

	@Test
	public void twoFingerMoveSendsPointsAndDistance() throws Exception {
		// Two pointers with ids 0 and 1, at 0,0 and 3,4.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		points[1].x = 3;
		points[1].y = 4;
		view.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
		// A move with both pointers down sends event 66 with both points and their distance: 5 for
		// the 3-4-5 triangle.
		assertArrayEquals(new int[]{0, 0, 3, 4, 5}, (int[]) awaitEvent(66, 1000)[0]);
	}

	@Test
	public void inputWhileNotRunningIsConsumedUnsent() throws Exception {
		// While not running, touch and trackball input is still consumed but key down returns
		// false, and the queue stays empty.
		BreamApp.running = false;
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(view.onTrackballEvent(MotionEvent.obtain(0, 43, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		assertNull(BreamApp.vm.takeEvent(300));
	}

	@Test
	public void newSizeReachesAppAndKeyboardShiftsLandscape() throws Exception {
		// A plain size change rebuilds the screen image at 200 by 300 and queues nothing within
		// 100 ms.
		view.onSizeChanged(200, 300, view.getWidth(), view.getHeight());
		assertEquals(200, MiniView.getImage().getWidth());
		assertEquals(300, MiniView.getImage().getHeight());
		assertNull(BreamApp.vm.takeEvent(100));
		MiniView.landscapeMode = true;
		try {
			// In landscape, a height drop from 300 to 180 is taken as the soft keyboard: the
			// offset becomes 300 - 180 = 120, event 16 comes with no values, and the image keeps
			// its height of 300.
			view.onSizeChanged(200, 180, 200, 300);
			assertEquals(120, MiniView.keyboardOffset);
			assertArrayEquals(new Object[0], awaitEvent(16, 1000));
			assertEquals(300, MiniView.getImage().getHeight());
		} finally {
			// Static state reset so later tests start in portrait with no offset.
			MiniView.landscapeMode = false;
			MiniView.keyboardOffset = 0;
		}
	}
}
