package zalneza.cash_organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.widgets.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Data shared by the budget and widget tests: US dollars by default, Cash opened with 50.00$ and a
 * minimum of 35.00$, a euro account at rate 2, Food with its subcategory Lunch, this month's
 * -10.00$ on Food (Cash) and -5.00 EUR on Lunch (Euro), and the group Home with a monthly 60.00$ on
 * Food.
 */
abstract class BudgetData {
	DBAdapter db;
	long usd, eur, cash, euro, food, lunch;

	@Before
	public void setUpData() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
		usd = db.insertCurrency("US Dollar", "USD", "$", 2);
		eur = db.insertCurrency("Euro", "EUR", "E", 2);
		cash = db.insertAccount("Cash", "", usd, 5000, 5000, 3500, false, 0);
		Cash_Organizer.app_preferences.edit().putLong("Default_currency", usd).putLong("Account", cash).commit();
		euro = db.insertAccount("Euro", "", eur, 0, 0, 0, false, 1);
		db.insertCurrencyRate(eur, usd, 2.0, 0);
		Cursor root = db.getCategoryId("Expence");
		root.moveToFirst();
		food = db.insertCategory("Food", root.getLong(0), 0, 2, 1);
		lunch = db.insertCategory("Lunch", food, 0, 2, 2);
		long now = System.currentTimeMillis();
		db.insertTrans(now, 0, -1000, cash, food, 0, "", "", "", 0, 0, 0, 0);
		db.insertTrans(now, 0, -500, euro, lunch, 0, "", "", "", 0, 0, 0, 0);
		db.insertBudgetGroup("Home", 0, -1);
		db.insertBudget("Home", food, 6000, 4, "Home", -1);
		// A second start loads the maps and the default currency of this data.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent i) {
		try {
			return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the result of the finished screen back to the screen that started it. */
	static void back(Activity caller, Intent started, Activity done) {
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The visible texts of each list row, joined by spaces. */
	static List<String> rows(ListActivity a) {
		ListView l = a.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			rows.add(texts(l.getAdapter().getView(i, null, l)).trim());
		return rows;
	}

	static TextProgressBar bar(ListActivity a, int row) {
		ListView l = a.getListView();
		return (TextProgressBar) l.getAdapter().getView(row, null, l).findViewById(R.id.ProgressBar01);
	}

	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextProgressBar)
			return ((TextProgressBar) v).getText() + " ";
		if (v instanceof TextView)
			return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " ";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
