package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/**
 * Shared steps of the Planner tests: accounts Cash and Bank in one currency, a payee, and the
 * screens of the Planner tab driven the way a user drives them.
 */
final class Planner {
	static DBAdapter db;
	static long cash, bank, payee, expence;

	static void setUp() {
		// The list loads in an AsyncTask; run its background part at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
		long cur = db.insertCurrency("Euro", "EUR", "E", 2);
		Cash_Organizer.app_preferences.edit().putLong("Default_currency", cur).commit();
		cash = db.insertAccount("Cash", "", cur, 0, 0, 0, false, 0);
		bank = db.insertAccount("Bank", "", cur, 0, 0, 0, false, 0);
		payee = db.insertPayee("Landlord", "", 0);
		Cursor c = db.getCategoryId("Expence");
		c.moveToFirst();
		expence = c.getLong(0);
		// A second start reloads the shared maps with the new rows.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
	}

	static ScheduledTransList open() {
		ScheduledTransList list = Tabs.open(3);
		list.onWindowFocusChanged(true);
		idle();
		return list;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that from started, lets act use it, and hands its result back. */
	static <T extends Activity> T run(Activity from, Class<T> screen, Consumer<T> act) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, i).setup().get();
		act.accept(a);
		shadowOf(from).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
		return a;
	}

	/** Clicks a view that opens a picker and answers the picker with data. */
	static void pick(Activity a, int view, Intent data) {
		a.findViewById(view).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, data);
	}

	/** Chooses item of the long-press menu of list row pos. */
	static void menu(Activity a, int item, int pos) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, 0);
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static Intent id(long id, long catAcc) {
		return new Intent().putExtra("_id", id).putExtra("_cat_acc", catAcc);
	}

	static Intent amount(String a) {
		return new Intent().putExtra("result", a).putExtra("_curcode", "EUR");
	}

	/** The dialog on top, leaving out the list's loading dialog. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1;; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
	}

	static void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void type(String text) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		yes();
	}

	static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	/** Picks day in the date dialog that the date row opens. */
	static void date(Activity a, int row, Calendar day) {
		a.findViewById(row).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Adds a split line in the Split tab of an editor: amount and a category or an account. */
	static void split(SchedulExcepTransTabs t, String am, Intent target) {
		t.findViewById(R.id.ButtonNew).performClick();
		run(t, ScheduledTransSplit.class, s -> {
			s.getListView().performItemClick(null, 1, 1);
			shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, amount(am));
			s.getListView().performItemClick(null, 2, 2);
			shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, target);
			s.findViewById(R.id.bOK).performClick();
		});
	}

	/** Sets the repeat tab: period type, repeats, and turns Always off and/or auto on. */
	static void repeat(SchedulTransTabs t, int type, int count, boolean auto) {
		ListView rows = (ListView) t.findViewById(R.id.period_list);
		rows.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(type);
		rows.performItemClick(null, 2, 2);
		type(String.valueOf(count));
		rows.performItemClick(null, 3, 3);
		if (auto)
			rows.performItemClick(null, 5, 5);
	}

	/** New in the Planner: a template for Cash with amount and category, from day on. */
	static SchedulTransTabs newTemplate(ScheduledTransList list, String am, Calendar day, int type, int count, boolean auto) {
		list.findViewById(R.id.ButtonNew).performClick();
		return run(list, SchedulTransTabs.class, t -> {
			pick(t, R.id.AcountLinearLayout, id(cash, 0));
			pick(t, R.id.AmountLinearLayout, amount(am));
			pick(t, R.id.CatLinearLayout, id(expence, 1));
			date(t, R.id.DateLinearLayout, day);
			repeat(t, type, count, auto);
			t.findViewById(R.id.bOK).performClick();
		});
	}

	/** A template for Cash as SchedulTransTabs saves it: Desc -2, its repeat row and next date. */
	static long template(long am, long cat, long transf, Calendar start, int type, long word, long flags) {
		long id = db.insertScheduledTrans(start.getTimeInMillis(), payee, am, cash, cat, 0, "", "", "", -2, 0, transf, 0);
		db.insertScheduledTransRepeat(id, type, word, flags);
		db.setTransExceptionLastDate(id, start.getTimeInMillis());
		return id;
	}

	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(ms);
	}

	/** The dates of a template's pending occurrences. */
	static List<String> pending(long templ) {
		List<String> r = new ArrayList<String>();
		Cursor c = db.getTransExceptionByTransId(templ);
		while (c.moveToNext())
			if (c.getLong(4) >= 0)
				r.add(day(c.getLong(1)));
		return r;
	}

	static long balance(long acc) {
		Cursor c = db.getAccout(acc);
		c.moveToFirst();
		return c.getLong(4);
	}

	static long[] repeatRow(long templ) {
		Cursor c = db.getScheduledTransRepeat(templ);
		c.moveToFirst();
		return new long[] { c.getLong(2), c.getLong(3), c.getLong(4) };
	}
}
