/*
 * Robolectric tests of the cash organizer's home-screen widget and its setup screen. The widget's
 * texts travel in the last broadcast of the widget-update action, and lines() reads that
 * broadcast's "msg" and "msg1" extras as the widget's two lines. The first test creates a widget,
 * runs the alarm service that the widget starts, and checks the widget's text and tap targets. The
 * second picks accounts, budgets and schedules through WidgetInfo's menu. The third calls
 * WidgetUpdate directly after each change to the watched rows, the scheduled-line preference, or
 * account and budget values.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import zalneza.cash_organizer.widget.CO_WidgetProvider;
import zalneza.cash_organizer.widget.WidgetInfo;
import zalneza.cash_organizer.widget.WidgetUpdate;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends BudgetData {

	// WidgetInfo's setup menu
	private static final int ACCOUNTS = 1000, BUDGETS = 1002, SCHEDULED = 1003;

	/**
	 * Its shadow records the started services, started activities and sent broadcasts that the
	 * tests and lines() read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The two lines of the last broadcast to the widget. */
	private List<String> lines() {
		// Only the last broadcast counts, so each check must come after the update it expects;
		// with no broadcast at all, get(-1) throws.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		// Fails if the last broadcast was anything other than a widget update.
		assertEquals(CO_WidgetProvider.ACTION_WIDGET_UPDATE_FROM_ACTIVITY, last.getAction());
		return Arrays.asList(last.getStringExtra("msg"), last.getStringExtra("msg1"));
	}

	/** Picks a row of the account or budget picker that WidgetInfo's setup menu opens. */
	private static void setup(WidgetInfo info, int item, int row) {
		info.onOptionsItemSelected(new RoboMenuItem(item));
		// Selecting the menu item makes WidgetInfo start the picker; taking it from the shadow
		// also removes it from the queue of started activities.
		Intent started = shadowOf(info).getNextStartedActivity();
		ListActivity picker = start(started);
		// Clicks the given row of the picker's list, then confirms with its OK button.
		shadowOf(picker.getListView()).performItemClick(row);
		picker.findViewById(R.id.bOK).performClick();
		back(info, started, picker);
	}

	/** As on Android, an update for the provider goes to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdate extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the id-array overload with every widget id registered for the provider,
			// so getViewFor(id) sees the views the provider sets.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Adds a scheduled transaction for cash and food at the current time, then an exception row
	 * for it with the same amount and the given flags; amounts are hundredths, so -1200 lists as
	 * -12.00$. In the counting test, exceptions with flags 0 count as pending and the one with -1
	 * does not.
	 */
	private void pending(long amount, long flags) {
		long now = System.currentTimeMillis();
		db.insertTransException(now, db.insertScheduledTrans(now, 0, amount, cash, food, 0, "", "", "", -2, 0, 0, 0), amount, flags);
	}

	@Test
	@Config(shadows = ProviderUpdate.class)
	public void widgetStartsTheServiceForItsTextsAndItsTapsOpenTheScreens() {
		// A row with Account_id set to cash and an empty Desc puts the Cash account on the
		// widget's list.
		ContentValues picked = new ContentValues();
		picked.put("Account_id", cash);
		picked.put("Desc", "");
		db.db().insert("WidgetAccountsBudgets", null, picked);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Each update replaces the widget's views whole, as on Android.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// Creating the widget makes the provider start the alarm service, which is checked next.
		int id = widgets.createWidget(CO_WidgetProvider.class, R.layout.appwidget_provider);

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CO_AlarmService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service on its own, so it is built and given its
		// start command here; idle() then lets the broadcast it sends reach the provider.
		Robolectric.buildService(CO_AlarmService.class, service).create().startCommand(0, 1);
		idle();
		assertEquals(Arrays.asList("Budgets and accounts are normal", ""), lines());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The provider receives that broadcast, which is how the texts reach the widget view.
		assertTrue(shadowOf(app).getReceiversForIntent(sent.get(sent.size() - 1)).get(0) instanceof CO_WidgetProvider);
		View widget = widgets.getViewFor(id);
		assertEquals("Budgets and accounts are normal", ((TextView) widget.findViewById(R.id.appwidget_text1)).getText().toString());

		// The first layout opens WidgetInfo; the second opens the record screen, where an amount
		// of -10 USD is returned from the amount screen and saved.
		widget.findViewById(R.id.linearLayout1).performClick();
		assertEquals(WidgetInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.linearLayout2).performClick();
		TransTabs record = start(shadowOf(app).getNextStartedActivity());
		record.findViewById(R.id.AmountLinearLayout).performClick();
		shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", "-10").putExtra("_curcode", "USD"));
		record.findViewById(R.id.bOK).performClick();
		// Saving the record sends a new widget update, delivered here.
		idle();
		// Cash falls to 30.00$, below its minimum.
		assertEquals(Arrays.asList("1 Account need attention", ""), lines());
	}

	@Test
	public void widgetInfoSetupPicksAccountsBudgetsAndSchedulesAndListsThem() {
		// One pending schedule of -12.00$, which the schedules row shows and the widget counts as
		// "1 Schedulers".
		pending(-1200, 0);
		db.insertBudget("Home", -1, 3000, 4, "Home", cash);
		ActivityController<WidgetInfo> screen = Robolectric.buildActivity(WidgetInfo.class,
				new Intent(app, WidgetInfo.class).setAction(CO_WidgetProvider.ACTION_WIDGET_RECEIVER)).setup();
		WidgetInfo info = screen.get();
		assertEquals(0, rows(info).size());

		// Picks the first row of each picker, then turns the schedules section on; the list holds
		// accounts, then budgets, then scheduled transactions.
		setup(info, ACCOUNTS, 0);
		setup(info, BUDGETS, 0);
		info.onOptionsItemSelected(new RoboMenuItem(SCHEDULED));
		List<String> rows = rows(info);
		assertEquals(Arrays.asList("Accounts", "Cash 40.00$", "Budgets", "Home -20.00$ of 90.00$ All accounts",
				"Food -20.00$ of 60.00$ 33%", "[Cash] 0.00$ of 30.00$ 0%", "Scheduled Transactions"), rows.subList(0, 7));
		// Only the schedule row's amount is pinned, not its full text.
		assertTrue(rows.get(7), rows.get(7).contains("-12.00$"));
		// Pausing the screen sends the widget update that lines() reads.
		screen.pause();
		assertEquals(Arrays.asList("Budgets and accounts are normal", "1 Schedulers"), lines());
	}

	@Test
	public void widgetCountsAccountsBelowMinimumBudgetsAtTheirLimitAndPendingSchedules() {
		// With no picked rows, the update asks for setup.
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("Please set up the widget", ""), lines());

		ContentValues picked = new ContentValues();
		picked.put("Account_id", cash);
		picked.put("Desc", "");
		db.db().insert("WidgetAccountsBudgets", null, picked);
		// Account_id 0 with a Desc picks a budget group by its name instead of an account.
		picked.put("Account_id", 0);
		picked.put("Desc", "Home");
		db.db().insert("WidgetAccountsBudgets", null, picked);
		// Turns on the widget's second line; with no pending schedules it reads "No schedulers".
		Cash_Organizer.app_preferences.edit().putLong("WidgetShowScheduled", 1).commit();
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("Budgets and accounts are normal", "No schedulers"), lines());

		// Two of the three exceptions have flags 0 and are counted; the one with -1 is not.
		pending(-1200, 0);
		pending(-300, 0);
		pending(-300, -1);
		// With 4500 as the seventh argument, Cash needs attention; setting it back to 0 further
		// down clears the account count.
		db.updateAccount(cash, "Cash", "", usd, 0, 5000, 4500, false, 0);
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("1 Account need attention", "2 Schedulers"), lines());

		// As in a fresh process, Cash_Organizer holds no default currency; the preference's
		// converts Lunch's 5.00 EUR to 10.00$, so Food has spent 20.00$ of 18.00$.
		Cash_Organizer._defaultcurrency = 0;
		android.database.Cursor entry = db.getAllBudgetByGroup("Home");
		entry.moveToFirst();
		db.updateBudget(entry.getLong(0), "Home", food, 1800, 4, "Home", -1);
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("1 Account and 1 Budget need attention", "2 Schedulers"), lines());
		db.updateAccount(cash, "Cash", "", usd, 0, 5000, 0, false, 0);
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("1 Budget need attention", "2 Schedulers"), lines());

		// Home now watches only the euro account, which is then closed.
		db.deleteBudgetGroup("Home");
		db.insertBudgetGroup("Home", 0, euro);
		db.updateAccount(euro, "Euro", "", eur, 0, 0, 0, true, 1);
		new WidgetUpdate(app, db);
		assertEquals(Arrays.asList("1 Budget need attention", "2 Schedulers"), lines());
	}
}
