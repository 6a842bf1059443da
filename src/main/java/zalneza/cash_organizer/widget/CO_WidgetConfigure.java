package zalneza.cash_organizer.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the per-widget title preference; CO_WidgetProvider.onDeleted drops it for each removed
 * widget.
 */
public class CO_WidgetConfigure {

	private static final String PREFS_NAME = "zalneza.cash_organizer.widget.CO_WidgetProvider";
	private static final String PREF_PREFIX_KEY = "prefix_";

	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}
}
