/*
 * Checks how KaiqiBrowser's lifecycle callbacks reach the vm and the window: focus changes, stop
 * and restart, rotation with the soft keyboard, the fullscreen flag, uncaught exceptions and
 * destroy. Each test starts from a fresh launch through LaunchTest.start and drives the activity
 * through its ActivityController. Destroy ends the process, so it runs in a separate JVM started
 * by destroyEndsProcessAfterClosingSession. That test reads the child's output and exit status to
 * tell whether the session's connection was closed after the settings were written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LaunchTest.awaitEvent;
import static unnamed.LaunchTest.start;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.opera.mini.android.MiniView;
import com.opera.mini.kaiqi.KaiqiBrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	private ActivityController<KaiqiBrowser> controller;
	private KaiqiBrowser activity;

	@Before
	public void launch() {
		controller = start(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
	}

	@Test
	public void focusStopAndRestartReachVm() throws Exception {
		activity.onWindowFocusChanged(true);
		// Gaining and losing window focus queue events 39 and 40.
		assertNotNull(awaitEvent(39, 1000));
		activity.onWindowFocusChanged(false);
		assertNotNull(awaitEvent(40, 1000));
		// With ready false, pause and stop queue nothing; once ready again, restart queues 65 and
		// a later stop queues 64.
		BreamApp.ready = false;
		controller.pause().stop();
		assertNull(BreamApp.vm.takeEvent(200));
		BreamApp.ready = true;
		controller.restart();
		assertNotNull(awaitEvent(65, 1000));
		controller.stop();
		assertNotNull(awaitEvent(64, 1000));
	}

	@Test
	public void rotationHidesSoftKeyboardOnlyWithInputView() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(MiniView.current, 0);
		// Rotating to landscape sets landscapeMode but leaves the keyboard up while no inputView
		// is set.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertTrue(MiniView.landscapeMode);
		assertTrue(Shadows.shadowOf(imm).isSoftInputVisible());
		// With an input view set, the next configuration change hides the keyboard and stores an
		// imeResult; finally restores portrait for later tests.
		BreamApp.inputView = MiniView.current;
		try {
			controller.configurationChange();
			assertFalse(Shadows.shadowOf(imm).isSoftInputVisible());
			assertNotNull(BreamApp.imeResult);
		} finally {
			BreamApp.inputView = null;
			RuntimeEnvironment.setQualifiers("+port");
			controller.configurationChange();
		}
	}

	@Test
	public void fullscreenFollowsSettingAndSetsOnlyChanges() {
		final int[] changes = {0};
		final Window.Callback callback = activity.getWindow().getCallback();
		// A proxy counts onWindowAttributesChanged calls and forwards every call to the original
		// callback, so the window keeps behaving as before.
		activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Window.Callback.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("onWindowAttributesChanged")) {
					changes[0]++;
				}
				return method.invoke(callback, args);
			}
		}));
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Launch sets FLAG_FULLSCREEN, and applying fullscreen again with the setting on changes
		// no attributes.
		assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
		activity.applyFullscreen(true);
		assertEquals(0, changes[0]);
		BreamApp.fullscreenEnabled = false;
		try {
			// With the setting off the flag is cleared through exactly one attribute change.
			activity.applyFullscreen(true);
			assertEquals(0, activity.getWindow().getAttributes().flags & flag);
			assertEquals(1, changes[0]);
		} finally {
			// fullscreenEnabled is static, so it is restored for later tests.
			BreamApp.fullscreenEnabled = true;
		}
	}

	@Test
	public void uncaughtExceptionFinishesActivity() {
		// An uncaught exception reported to the activity makes it finish.
		activity.uncaughtException(Thread.currentThread(), new RuntimeException("test"));
		assertTrue(activity.isFinishing());
	}

	/** Run in a JVM of its own by destroyEndsProcessAfterClosingSession: it ends that JVM. */
	@RunWith(RobolectricTestRunner.class)
	public static class Destroy {
		/**
		 * Runs the test below; reaching exit(3) means destroy did not end the JVM, which the
		 * parent sees as a non-zero status.
		 */
		public static void main(String[] args) {
			JUnitCore.runClasses(Destroy.class);
			System.exit(3);
		}

		@Test
		public void destroy() {
			ActivityController<KaiqiBrowser> controller = start(new Intent(Intent.ACTION_MAIN));
			// Checked from inside close, so the output shows whether the settings file existed
			// when the connection was closed.
			final File settings = new File(controller.get().getFilesDir(), "settings");
			((BrowserSession) BreamApp.session).connection = new ByteArrayInputStream(new byte[1]) {
				public void close() {
					System.out.println("connection closed, settings saved " + settings.isFile());
				}
			};
			// Pause, stop and destroy in the order Android uses when finishing.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void destroyEndsProcessAfterClosingSession() throws Exception {
		// Starts the same java binary with the same classpath, turns off preinstrumented jars for
		// the child, and merges stderr into the output that is read.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
				Destroy.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		// Reads until the child closes its output, then requires exit status 0 and the close
		// message with settings saved true, using the output as the failure message.
		for (int b; (b = in.read()) >= 0; ) {
			out.write(b);
		}
		String output = out.toString();
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("connection closed, settings saved true"));
	}
}
