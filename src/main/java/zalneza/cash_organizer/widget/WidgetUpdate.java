package zalneza.cash_organizer.widget;

import android.content.Context;
import android.database.Cursor;

import zalneza.cash_organizer.DBAdapter;

/**
 * Refreshes the home-screen widget from outside WidgetInfo (TransTabs, CO_AlarmService). It runs
 * WidgetInfo's own counting on the caller's context and open database, without showing the
 * screen, and sends the two lines to CO_WidgetProvider. The work is done in the constructor.
 */
public class WidgetUpdate extends WidgetInfo {

	// Read from the preference, since the process may have started without Cash_Organizer.
	private long _defaultcurrency;

	public WidgetUpdate(Context context, DBAdapter _db) {
		attachBaseContext(context.getApplicationContext());
		db = _db;
		init();
		_defaultcurrency = app_preferences.getLong("Default_currency", 0);

		fillAccountData();
		fillBudgetData();
		fillScheduledData();
		updateWidget();
	}

	@Override
	protected double get_curr_rate(long __accid) {
		Cursor ac = db.getAccout(__accid);
		double d = 0;
		if (ac.moveToFirst()) {
			long __curid = ac.getLong(3);
			d = (__curid != _defaultcurrency) ? (db.getCurrencyRate(__curid, _defaultcurrency)) : 1;
		}

		return d;
	}
}
