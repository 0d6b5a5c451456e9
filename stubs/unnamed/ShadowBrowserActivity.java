package unnamed;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for BrowserActivity's static block, which loads the native library "om": there is
 * no such library here, so nothing is loaded.
 */
@Implements(BrowserActivity.class)
public class ShadowBrowserActivity extends ShadowActivity {

	@Implementation
	protected static void __staticInitializer__() {
	}
}
