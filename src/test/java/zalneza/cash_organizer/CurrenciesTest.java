/*
 * Tests the currency screens reached from the More tab. Currencies are added from the ISO list,
 * edited, deleted, made the default, and given exchange rates entered through the calculator.
 * add() runs the path most tests share: the list's New currency menu, then the filtered ISO
 * picker, then a result back to the list, then a lookup of the stored row by ISO code. The checks
 * cover the rows shown, the Currency and Currency_exchange tables, and the Default_currency
 * preference.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.PayeesTest.id;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import zalneza.cash_organizer.currency.Iso4217Currency;

@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

	/**
	 * The database is taken from the static Cash_Organizer.db once the app has started.
	 */
	DBAdapter db;
	/**
	 * Database id of the US Dollar row, which is the default currency in every test here.
	 */
	long usd;

	/** An account in US dollars, made as AccountCreate makes the first one (its currency is the default). */
	@Before
	public void start() {
		// The first build creates the database so currencies and accounts can be inserted.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
		usd = db.insertCurrency("US Dollar", "USD", "$", 2);
		db.insertAccount("Cash", "", usd, 0, 0, 0, false, 0);
		// The preference is committed before the second build so that the restarted app reads USD
		// as its default currency.
		Cash_Organizer.app_preferences.edit().putLong("Default_currency", usd).commit();
		Robolectric.buildActivity(Cash_Organizer.class).setup();
	}

	/**
	 * Reads a TextView's text by view id, for comparing with a String.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * More row 4 opens CurrenciesList. Flow.next builds the screen from the intent More started.
	 */
	CurrenciesList openList() {
		More more = Tabs.open(4);
		Flow.tapRow(more, 4);
		return Flow.next(more);
	}

	/** Picks a currency from the ISO list through the list's New currency menu. */
	long add(CurrenciesList list, String typed, String code) {
		// Menu id 1 is passed directly; the id's name is given only in the inline comment.
		list.onOptionsItemSelected(new RoboMenuItem(1 /* NEW_CURRENCY_REQUEST */));
		CurrencySelectList pick = Flow.next(list);
		Flow.filter(pick, typed);
		// Row 0 is the first match after filtering, so the typed text must pick out the wanted
		// currency first.
		Flow.tapRow(pick, 0);
		// The picker returns the enum ordinal as _id, and the -1 default makes a missing extra
		// fail.
		assertEquals(Iso4217Currency.valueOf(code).ordinal(), shadowOf(pick).getResultIntent().getLongExtra("_id", -1));
		Flow.back(list, pick);
		// The returned value is the database id, found by ISO code once the list has added the
		// picked currency.
		return id(db.getCurrencyByISOcode(code));
	}

	/** More -> Currencies: new from the ISO list, edit, delete, set as default. */
	@Test
	public void currenciesFromMoreTab() {
		CurrenciesList list = openList();
		long jpy = add(list, "yen", "JPY");
		Cursor c = db.getCurrency(jpy);
		c.moveToFirst();
		// Columns 1 to 4 are name, code, symbol and decimals, filled from the ISO entry; JPY gets
		// 0 decimals.
		assertEquals("Japanese Yen|JPY|¥|0", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4));
		// Two rows: the USD from start() plus the new JPY.
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Japanese Yen", ((TextView) Flow.row(list, 1).findViewById(R.id.btitle)).getText().toString());

		Flow.tapRow(list, 1);
		CurrencyCreate edit = Flow.next(list);
		assertEquals("JPY", text(edit, R.id.TextViewISOcode));
		Flow.click(edit, R.id.SymbolLinearLayout);
		Flow.type("Yen");
		Flow.click(edit, R.id.DigitsLinearLayout);
		// Item 2 of the decimals dialog gives 2 decimals, which is read back below as "Yen|2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((TextView) edit.findViewById(R.id.TextViewCurrDesc)).setText("Yen JP");
		Flow.click(edit, R.id.bOK);
		Flow.back(list, edit);
		assertEquals("Yen JP", ((TextView) Flow.row(list, 1).findViewById(R.id.btitle)).getText().toString());
		c = db.getCurrency(jpy);
		c.moveToFirst();
		assertEquals("Yen|2", c.getString(3) + "|" + c.getInt(4));
		// Editing leaves the default currency as it was.
		assertEquals(usd, Cash_Organizer.app_preferences.getLong("Default_currency", 0));

		long eur = add(list, "euro", "EUR");
		// EUR sits at row 2 and no account uses it, so the delete goes through and the list is
		// back to two rows.
		Flow.longPress(list, 2, 2 /* DELETE_CURRENCY */);
		assertFalse(db.getCurrency(eur).moveToFirst());
		assertEquals(2, list.getListAdapter().getCount());

		Flow.longPress(list, 1, 5 /* DEFAULT_CURRENCY */);
		assertEquals(jpy, Cash_Organizer.app_preferences.getLong("Default_currency", 0));
		// Setting a new default restarts Cash_Organizer with FLAG_ACTIVITY_CLEAR_TOP, checked by
		// the bit mask below.
		Intent restart = shadowOf(list).getNextStartedActivity();
		assertEquals(Cash_Organizer.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** The picker's ids index Iso4217Currency.values(): ordered by code, each known to java.util.Currency with 0-2 decimals. */
	@Test
	public void isoListIsOrderedAndKnown() {
		// "" compares lower than any non-empty name, so the first constant passes. Strictly rising
		// names also rule out duplicates.
		String prev = "";
		for (Iso4217Currency cur : Iso4217Currency.values()) {
			assertTrue(cur.name().compareTo(prev) > 0);
			// getInstance throws for a code the JDK does not know, which fails the test with that
			// exception.
			int digits = java.util.Currency.getInstance(cur.name()).getDefaultFractionDigits();
			assertTrue(cur.name(), digits >= 0 && digits <= 2);
			prev = cur.name();
		}
	}

	/** The default currency offers no Delete or Set as default; a currency in use is not deleted. */
	@Test
	public void defaultAndUsedCurrencyStay() {
		CurrenciesList list = openList();
		long gbp = add(list, "gbp", "GBP");
		// A real menu builder is used, so findItem returns null for items onCreateContextMenu did
		// not add.
		ContextMenu menu = new ContextMenuBuilder(list);
		// Row 0 is USD, passed with usd as its id, so the menu is built for the default currency.
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(Flow.row(list, 0), 0, usd));
		assertNull(menu.findItem(2 /* DELETE_CURRENCY */));
		assertNull(menu.findItem(5 /* DEFAULT_CURRENCY */));
		assertNotNull(menu.findItem(4 /* CURRENCY_RATE */));

		// The new Savings account uses GBP, so the delete below must refuse and show the in-use
		// message.
		db.insertAccount("Savings", "", gbp, 0, 0, 0, false, 0);
		Flow.longPress(list, 1, 2 /* DELETE_CURRENCY */);
		assertTrue(db.getCurrency(gbp).moveToFirst());
		assertEquals(list.getString(R.string.This_currency_in_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A currency's exchange rates to another: new through the calculator, edit, delete. */
	@Test
	public void exchangeRates() {
		CurrenciesList list = openList();
		long jpy = add(list, "yen", "JPY");
		// The rate screen is opened from row 0, the USD row, so USD is the from-currency.
		Flow.longPress(list, 0, 4 /* CURRENCY_RATE */);
		CurrencyExchangeList rates = Flow.next(list);
		// With one other currency it is taken as the target without asking.
		assertEquals("USD", text(rates, R.id.TextViewFromCurr));
		assertEquals("JPY", text(rates, R.id.TextViewToCurr));

		rates.onOptionsItemSelected(new RoboMenuItem(1 /* NEW_CURRENCY_EXCHANGE_REQUEST */));
		CurrencyExchange rate = Flow.next(rates);
		Flow.click(rate, R.id.ll_to_curr);
		Amount_Input calc = Flow.next(rate);
		// Keys 1, 5 and 0 enter 150 in the to-currency field.
		Flow.click(calc, R.id.b1);
		Flow.click(calc, R.id.b5);
		Flow.click(calc, R.id.b0);
		Flow.click(calc, R.id.bOK);
		Flow.back(rate, calc);
		Flow.click(rate, R.id.bOK);
		Flow.back(rates, rate);
		// Saving one rate stores both directions, 150 for USD to JPY and 1/150 for JPY to USD.
		assertEquals(150.0, db.getCurrencyRate(usd, jpy), 1e-9);
		assertEquals(1 / 150.0, db.getCurrencyRate(jpy, usd), 1e-9);
		assertEquals(1, rates.getListAdapter().getCount());
		// The list row shows the rate with two decimals.
		assertEquals("150.00", ((TextView) Flow.row(rates, 0).findViewById(R.id.TextView02)).getText().toString());

		Flow.tapRow(rates, 0);
		rate = Flow.next(rates);
		// Setting the from side to 2 while the to side stays 150 gives 150 / 2 = 75.0, and the
		// rate is updated in place, so there is still one row.
		Flow.click(rate, R.id.ll_from_curr);
		calc = Flow.next(rate);
		Flow.click(calc, R.id.b2);
		Flow.click(calc, R.id.bOK);
		Flow.back(rate, calc);
		Flow.click(rate, R.id.bOK);
		Flow.back(rates, rate);
		assertEquals(75.0, db.getCurrencyRate(usd, jpy), 1e-9);
		assertEquals(1, rates.getListAdapter().getCount());

		Flow.longPress(rates, 0, 2 /* DELETE_CURRENCY_EXCHANGE */);
		AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
		// The delete waits for the confirmation dialog's positive button. idle() then lets the
		// list reload.
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.idle();
		assertEquals(0, rates.getListAdapter().getCount());
		assertEquals(0, db.getAllCurrencyRate().getCount());

		// Of two rates, the long-pressed one goes, though the list redraws its rows under the dialog.
		db.insertCurrencyRate(usd, jpy, 100, 0);
		// A second USD to JPY rate, dated 86,400,000 ms (one day) after the first.
		db.insertCurrencyRate(usd, jpy, 120, 86400000);
		Flow.longPress(list, 0, 4 /* CURRENCY_RATE */);
		rates = Flow.next(list);
		Flow.longPress(rates, 0, 2 /* DELETE_CURRENCY_EXCHANGE */);
		// Drawing row 1 after the long press on row 0 checks that the delete acts on the pressed
		// row and not on the last row drawn.
		Flow.row(rates, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Flow.idle();
		assertEquals(1, rates.getListAdapter().getCount());
		// The remaining rate is 120, the later one, so the first row's rate was the one removed.
		assertEquals(120.0, db.getCurrencyRate(usd, jpy), 1e-9);
	}
}
