/*
 * Provides the launch and event-wait helpers the other tests share, and checks what a launch sets
 * up. start() clears the static app state a new process would not have, builds the activity
 * through Robolectric and runs the main looper until idle. awaitEvent() then reads BreamApp.vm's
 * queue. The tests check the screen image, graphics, buffer, fonts and vm after a plain launch. A
 * view intent's URL must reach the vm as event 2 unless it is empty or the intent comes from
 * history.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.opera.mini.android.AndroidFont;
import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.MiniView;
import com.opera.mini.kaiqi.KaiqiBrowser;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the activity as Android would, with this intent, and lays it out. */
	public static ActivityController<KaiqiBrowser> start(Intent intent) {
		// A new process: no app state left from an earlier launch
		BreamApp.running = false;
		BreamApp.ready = false;
		BreamApp.instances.removeAllElements();
		BreamApp.currentApp = null;
		ActivityController<KaiqiBrowser> controller = Robolectric.buildActivity(KaiqiBrowser.class, intent).setup();
		// Runs what creation posted to the main looper, so the view is laid out when start
		// returns.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The next event with this code, its values; null when none comes within the time. */
	public static Object[] awaitEvent(int code, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Waits only for the time left; events with other codes are taken and dropped, so any
			// queued before the wanted one are lost to later waits.
			Object[] event = BreamApp.vm.takeEvent(end - System.currentTimeMillis());
			if (event != null && ((Integer) event[0]).intValue() == code) {
				// An event holds its code at index 0 and its values array at index 2.
				return (Object[]) event[2];
			}
		}
		// Reached only once the time has run out.
		return null;
	}

	@Before
	public void clear() {
		// Cleared so that the launch test can show start created a vm.
		BreamApp.vm = null;
	}

	@Test
	public void launchSetsUpScreenFontsAndVm() {
		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(BreamApp.running && BreamApp.ready);
		assertEquals(2, BreamApp.platformId);
		assertNotNull(BreamApp.userAgent);
		AndroidImage screen = MiniView.getImage();
		assertEquals(MiniView.current.getWidth(), screen.getWidth());
		assertEquals(MiniView.current.getHeight(), screen.getHeight());
		assertEquals(screen.getWidth(), MiniView.getGraphics().getClipWidth());
		// The buffer holds 4 bytes per screen pixel.
		assertEquals(screen.pixels.length * 4, MiniView.getBuffer().capacity());
		// Six fonts, the last taller than the first.
		assertEquals(6, BreamApp.fonts.length);
		AndroidFont large = (AndroidFont) BreamApp.fonts[5];
		assertTrue(large.getHeight() > ((AndroidFont) BreamApp.fonts[0]).getHeight());
		assertNotNull(BreamApp.vm);
	}

	@Test
	public void intentUrlReachesVmAsEventTwo() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("operamini:http://host/page")));
		// The scheme prefix is stripped, and the rest is the single value of event 2.
		assertEquals(Arrays.asList("http://host/page"), Arrays.asList(awaitEvent(2, 5000)));
	}

	@Test
	public void emptyUrlAndHistoryRelaunchSendNothing() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("operamini:")));
		// An empty URL sends no event 2 within 700 ms, and neither does a relaunch flagged as
		// coming from history, even with a URL.
		assertNull(awaitEvent(2, 700));
		Intent relaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("operamini:http://host/old"));
		relaunch.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		start(relaunch);
		assertNull(awaitEvent(2, 700));
	}
}
