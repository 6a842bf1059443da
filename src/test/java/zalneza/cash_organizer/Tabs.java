package zalneza.cash_organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost only records the tab specs, so a test opens a tab the way TabHost would:
 * it starts the activity of the tab's intent.
 */
final class Tabs {

	static ShadowTabHost.ShadowTabSpec spec(int tab) {
		Cash_Organizer.mTabHost.setCurrentTab(tab);
		return shadowOf(shadowOf(Cash_Organizer.mTabHost).getCurrentTabSpec());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int tab) {
		Intent intent = spec(tab).getContentAsIntent();
		return (T) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
