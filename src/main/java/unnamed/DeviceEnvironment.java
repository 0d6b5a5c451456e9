/*
 * Static holder for device data recorded by BrowserActivity (display metrics, language, lowercase
 * country), plus helpers for intent lookup and the shared font table.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.opera.mini.generic.FontAdapter;

public final class DeviceEnvironment extends BreamApp {
	public static DisplayMetrics metrics;

	public static String language;

	public static String country;

	public DeviceEnvironment() {
		super(0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	public static boolean hasActivity(Context ctx, String action) {
		return ctx.getPackageManager().queryIntentActivities(new Intent(action),
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Clears fontCache, then builds six fonts in pairs with first argument 0 and 1, for second
	 * arguments 8, 0 and 16.
	 */
	public static void initFonts() {
		fontCache = null;
		fonts = new FontAdapter[6];
		BreamApp app = BreamApp.current();
		fonts[0] = app.createFont(0, 8);
		fonts[1] = app.createFont(1, 8);
		fonts[2] = app.createFont(0, 0);
		fonts[3] = app.createFont(1, 0);
		fonts[4] = app.createFont(0, 16);
		fonts[5] = app.createFont(1, 16);
	}
}
