package zalneza.cash_organizer.widget;

import android.content.Context;

import zalneza.cash_organizer.DBAdapter;

/**
 * Refreshes the home-screen widget from outside WidgetInfo (TransTabs, CO_AlarmService). It runs
 * WidgetInfo's own counting on the caller's context and open database, without showing the
 * screen, and sends the two lines to CO_WidgetProvider. The work is done in the constructor.
 */
public class WidgetUpdate extends WidgetInfo {

	public WidgetUpdate(Context context, DBAdapter _db) {
		attachBaseContext(context.getApplicationContext());
		db = _db;
		init();

		fillAccountData();
		fillBudgetData();
		fillScheduledData();
		updateWidget();
	}
}
