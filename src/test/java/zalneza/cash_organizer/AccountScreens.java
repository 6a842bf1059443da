package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the account and transaction tests do as a user: start screens with their callers' extras,
 * hand results back, tap rows, long-press menus, dialogs and the calculator.
 */
final class AccountScreens {

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that `from` asked for last. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Hands the result of `screen` back to the screen that started it. */
	static void back(Activity from, Activity screen) {
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Answers a picker that `from` started with the extras the picker returns. */
	static void pick(Activity from, Intent result) {
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Keys the calculator that `from` opened (by their labels), presses OK and returns the result. */
	static void amount(Activity from, String keys) {
		Amount_Input calc = next(from, Amount_Input.class);
		press(calc, keys);
		calc.findViewById(R.id.bOK).performClick();
		back(from, calc);
	}

	static void press(Amount_Input calc, String keys) {
		for (char key : keys.toCharArray()) {
			int id = 0;
			for (int b : Amount_Input.buttons)
				if (((TextView) calc.findViewById(b)).getText().charAt(0) == key)
					id = b;
			assertTrue("no key " + key, id != 0);
			calc.findViewById(id).performClick();
		}
	}

	/** Chooses a long-press menu item on a list row. */
	static boolean menu(Activity a, int item, int position) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		return a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void yes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An account as AccountCreate writes it: currency row, account, opening-balance record. */
	static long account(String name, String code, long opening) {
		DBAdapter db = Cash_Organizer.db;
		Cursor cur = db.getCurrencyByISOcode(code);
		long currency = cur.moveToFirst() ? cur.getLong(0) : db.insertCurrency(code, code, code.substring(0, 1), 2);
		long id = db.insertAccount(name, "", currency, opening, 0, 0, false, 0);
		if (opening != 0)
			db.insertTrans_raw(0, 0, opening, id, 0, 0, "", "", "", 2, opening, 0, 0);
		Cash_Organizer.accountMap.put((int) id, name);
		return id;
	}

	static long balance(long account) {
		Cursor c = Cash_Organizer.db.getAccout(account);
		c.moveToFirst();
		return c.getLong(4);
	}

	/** Amount, account and category of a transaction row. */
	static String row(long trans) {
		Cursor c = Cash_Organizer.db.getTransRaw(trans);
		c.moveToFirst();
		return c.getLong(3) + "@" + c.getLong(4) + ":" + c.getLong(5);
	}

	static long count(String table) {
		Cursor c = Cash_Organizer.db.db().rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		return c.getLong(0);
	}
}
