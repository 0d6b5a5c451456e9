/*
 * Hosts the browser on Android. onCreate records device traits (touch, display density, locale,
 * user agent, random entropy) into static fields of BreamApp and DeviceEnvironment, then creates
 * the application and passes any launch URL to a LoaderThread. Later lifecycle callbacks, focus
 * changes and new intents reach the engine through BreamApp.events, and each is guarded by
 * BreamApp.running. The static instance field is set in onCreate, and onConfigurationChanged reads
 * it. The activity also becomes the default uncaught-exception handler and chains to the handler
 * it replaced.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.opera.mini.android.AndroidApplication;
import com.opera.mini.android.MiniView;
import com.opera.mini.kaiqi.R;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class BrowserActivity extends Activity implements Thread.UncaughtExceptionHandler {
	public static BrowserActivity instance;

	public static BreamApp application;

	private Thread.UncaughtExceptionHandler defaultHandler;

	static {
		System.loadLibrary("om");
	}

	private void handleIntent(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			String url = intent.getDataString();
			if (url != null) {
				if (url.startsWith("operamini:")) {
					url = url.substring(10);
				}
				if (url.length() > 0) {
					new LoaderThread(url).start();
				}
			}
		}
	}

	/**
	 * Sets the fullscreen flag only when both BreamApp.fullscreenEnabled and the argument are
	 * true, and clears it otherwise. setAttributes is called only when the flags actually changed.
	 */
	public final void applyFullscreen(boolean enable) {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		int flags = p.flags;
		if (BreamApp.fullscreenEnabled & enable) {
			p.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			p.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		if (flags != p.flags) {
			getWindow().setAttributes(p);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MiniView.landscapeMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// In landscape with an input view present, the soft keyboard is hidden; the ResultCallback
		// is created once and then reused.
		if (MiniView.landscapeMode && BreamApp.inputView != null) {
			if (BreamApp.imeResult == null) {
				BreamApp.imeResult = new ResultCallback(MiniView.current.getHandler(), 0);
			}
			InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(BreamApp.inputView.getWindowToken(), 0, BreamApp.imeResult);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		applyFullscreen(true);
		// Keeps the previous handler so that uncaughtException can chain to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		BreamApp.platformId = 2;
		BreamApp.totalMemory = Runtime.getRuntime().totalMemory();
		BreamApp.nativeUi = true;
		BreamApp.hasPointer = BreamApp.hasTouch = instance.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
		BreamApp.inputMode = 1;
		BreamApp.keyboardType = 0;
		BreamApp.softKeyLayout = 3;
		// This WebView exists only to read the platform's default user agent and is destroyed
		// right after.
		WebView web = new WebView(instance.getApplicationContext());
		BreamApp.userAgent = web.getSettings().getUserAgentString();
		web.destroy();
		Random seed = new SecureRandom();
		BreamApp.addEntropy(seed.nextInt());
		BreamApp.addEntropy(seed.nextInt());
		BreamApp.addEntropy(seed.nextInt());
		// Raises the cache minimum to at least 160 and keeps any larger value already set.
		BreamApp.minCacheSize = Math.max(BreamApp.minCacheSize, 160);
		BreamApp.displayMode = 1;
		DeviceEnvironment.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(DeviceEnvironment.metrics);
		BreamApp.screenDpi = (int) DeviceEnvironment.metrics.ydpi;
		BreamApp.baseFontSize = 20;
		BreamApp.canDial = true;
		// The Motorola dial flag needs both actions to resolve to an activity.
		if (DeviceEnvironment.hasActivity(this, "motorola.intent.action.DIAL_GROUP") &&
			DeviceEnvironment.hasActivity(this, "motorola.intent.action.DIAL_PRIVATE"))
			BreamApp.motorolaDial = true;
		BreamApp.canSendSms = true;
		BreamApp.bulletChar = '\u2022';
		Locale locale = Locale.getDefault();
		DeviceEnvironment.language = locale.getLanguage();
		DeviceEnvironment.country = locale.getCountry().toLowerCase();
		application = new AndroidApplication(new BreamApp(this));
		handleIntent(getIntent());
	}

	public void onDestroy() {
		super.onDestroy();
		System.out.println(">>>>>>>>>>>>>>>>>  OnDestroy!");
		((BrowserSession) BreamApp.session).close();
		System.exit(0);
	}

	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	public void onPause() {
		super.onPause();
	}

	public void onRestart() {
		super.onRestart();
		// Signals 65 once running; onStop also requires ready before it signals 64.
		if (BreamApp.running) {
			BreamApp.events.wake();
			BreamApp.events.signal(65);
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
		if (BreamApp.running && BreamApp.ready) {
			BreamApp.events.wake();
			BreamApp.events.signal(64);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if (BreamApp.running) {
			BreamApp.events.wake();
			// Wakes the event loop first, then posts 39 on gaining focus or 40 on losing it.
			if (hasFocus) {
				BreamApp.events.post(0, 39);
			} else {
				BreamApp.events.post(0, 40);
			}
		}
	}

	public void uncaughtException(Thread t, Throwable ex) {
		System.out.println("Uncaught excpetion. Thread = " + t + ".\nException = " + ex);
		ex.printStackTrace();
		// Logs the error and finishes the activity before handing over to the previous handler.
		finish();
		// The platform's handler ends the process.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, ex);
		}
	}
}
