/*
 * Drives the account screens with Robolectric, through the AccountScreens helpers, against the
 * database in Cash_Organizer.db. Before each test the main screen is started fresh. Each test then
 * creates accounts either through AccountCreate or directly with AccountScreens.account, and
 * checks both the rows the lists draw and what the database holds. Screens are chained as a user
 * would see them: next starts whatever the previous screen asked for, and back hands its result to
 * that screen.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.AccountScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zalneza.cash_organizer.currency.Iso4217Currency;

/** New account, account list, groups, account picker, About. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * The main screen started before each test; later calls read the screens it asked for.
	 */
	Cash_Organizer main;

	@Before
	public void startApp() {
		// setup takes the screen through create, start and resume; the static database and
		// preferences the tests read afterwards are the ones in use after this start.
		main = Robolectric.buildActivity(Cash_Organizer.class).setup().get();
	}

	/**
	 * Builds the row view straight from the adapter with no recycled view and joins its two texts
	 * with a space, for example "Cash 100.00$".
	 */
	static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.TextView01)).getText() + " " + ((TextView) v.findViewById(R.id.TextView02)).getText();
	}

	@Test
	public void firstAccountGetsItsOpeningBalanceAndDefaultCurrencyAndIsListed() {
		// Kept as a controller, not a bare activity, so the tab can be paused and resumed after
		// AccountCreate returns.
		ActivityController<AccountList> tab = Robolectric.buildActivity(AccountList.class, Tabs.spec(0).getContentAsIntent()).setup();
		// next asserts that the freshly started main screen's last request was AccountCreate.
		AccountCreate create = next(main, AccountCreate.class);
		EditText name = (EditText) shadowOf(dialog()).getView();
		// Stored as "Cash" (asserted below), so the spaces and the semicolon are stripped from the
		// typed name.
		name.setText(" Cash; ");
		yes();
		tap(create.getListView(), 1);
		CurrencySelectList currencies = next(create, CurrencySelectList.class);
		// Tapping at USD's ordinal relies on the picker listing currencies in Iso4217Currency
		// order.
		tap(currencies.getListView(), Iso4217Currency.USD.ordinal());
		back(create, currencies);
		tap(create.getListView(), 2);
		// Keys "100" on the calculator; the account stores it in hundredths, 10000.
		amount(create, "100");
		create.findViewById(R.id.bOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		Cursor acc = Cash_Organizer.db.getAllAccouts(true);
		assertTrue(acc.moveToFirst());
		assertEquals("Cash", acc.getString(1));
		assertEquals(10000, acc.getLong(4));
		long usd = acc.getLong(3);
		// The first account's currency becomes the Default_currency preference.
		assertEquals(usd, Cash_Organizer.app_preferences.getLong("Default_currency", 0));
		Cursor opening = Cash_Organizer.db.getTransByAccount(acc.getLong(0));
		assertTrue(opening.moveToFirst());
		assertEquals(10000, opening.getLong(3));
		// The Accounts tab was open under AccountCreate; it lists the account when it comes back.
		tab.pause().resume();
		assertEquals("Cash 100.00$", row(tab.get().getListView(), 0));

		// A second "Cash" is refused and writes no opening record.
		shadowOf(tab.get()).clickMenuItem(2001);
		create = next(tab.get(), AccountCreate.class);
		((EditText) shadowOf(dialog()).getView()).setText("Cash");
		yes();
		tap(create.getListView(), 2);
		amount(create, "5");
		create.findViewById(R.id.bOK).performClick();
		// The count is still 1, the first account's opening record, so the refused duplicate wrote
		// nothing.
		assertEquals(1, count("Transactions"));
	}

	@Test
	public void listShowsClosedAndMinimumFlagAndEditsAndDeletes() {
		// The helper creates the currency row from the code, with its first letter as symbol, so
		// these rows end in "U" and "E" rather than "$".
		long cash = account("Cash", "USD", 10000);
		long bank = account("Bank", "EUR", -500);
		// Marks Bank closed, so its row gains "(closed)" while its balance still shows -5.00E.
		Cash_Organizer.db.updateAccount(bank, "Bank", "", 2, 0, 0, 100, true, 0);
		AccountList list = Tabs.open(0);
		ListView rows = list.getListView();
		assertEquals("Cash 100.00U", row(rows, 0));
		assertEquals("Bank (closed) -5.00E", row(rows, 1));
		// Reads the solid colour of each row's Flag_ll background: red for Bank and white for
		// Cash, as asserted below.
		int red = ((GradientDrawable) rows.getAdapter().getView(1, null, rows).findViewById(R.id.Flag_ll).getBackground()).getColor().getDefaultColor();
		int white = ((GradientDrawable) rows.getAdapter().getView(0, null, rows).findViewById(R.id.Flag_ll).getBackground()).getColor().getDefaultColor();
		assertEquals(0xffd32f2f, red);
		assertEquals(0xffffffff, white);

		shadowOf(list).clickMenuItem(2001);
		// The new-account form has six rows.
		assertEquals(6, next(list, AccountCreate.class).getListView().getAdapter().getCount());
		// Menu item 3 on row 1 edits Bank; the started AccountCreate carries Bank's id in "_id".
		menu(list, 3, 1);
		AccountCreate edit = next(list, AccountCreate.class);
		assertEquals(bank, edit.getIntent().getLongExtra("_id", 0));
		// The Closed row shows its box ticked; unticked, the box stays unticked when the list redraws.
		ListView fields = edit.getListView();
		// Row 4 of the form holds the Closed checkbox.
		CheckBox closed = (CheckBox) fields.getAdapter().getView(4, null, fields).findViewById(R.id.CheckBox01);
		assertEquals(View.VISIBLE, closed.getVisibility());
		assertTrue(closed.isChecked());
		closed.performClick();
		assertFalse(((CheckBox) fields.getAdapter().getView(4, null, fields).findViewById(R.id.CheckBox01)).isChecked());
		// Ticked again, so the account is still closed when saved, as the row checked further down
		// shows.
		closed.performClick();
		// Row 0 opens the name dialog.
		tap(edit.getListView(), 0);
		((EditText) shadowOf(dialog()).getView()).setText("Savings");
		yes();
		edit.findViewById(R.id.bOK).performClick();
		// Handing the editor's result back makes the open list show the new name.
		back(list, edit);
		assertEquals("Savings (closed) -5.00E", row(rows, 1));

		// Menu item 2 on row 0 deletes Cash; its opening record goes with it.
		menu(list, 2, 0);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(0, Cash_Organizer.db.getTransByAccount(cash).getCount());
	}

	@Test
	public void groupsAreSavedRenamedReorderedPickedAndDeleted() {
		// Zero openings, so no transactions are written.
		account("Cash", "USD", 0);
		account("Card", "USD", 0);
		// The extra names the group currently selected.
		Intent groups = new Intent().putExtra(AccountGroupSelectList.SELECTEDACCGROUP, "All accounts");
		AccountGroupSelectList select = start(AccountGroupSelectList.class, groups);
		select.findViewById(R.id.ManageButton).performClick();
		AccountGroupList edit = next(select, AccountGroupList.class);
		ListView rows = edit.getListView();
		// Equal sorts keep the Accounts tab's order.
		assertEquals("Cash (USD)", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.TextView02)).getText().toString());
		// After tapping row 1 and answering menu items 2 and 3, the database holds one group,
		// Home, containing only Cash, and none named Daily.
		tap(rows, 1);
		shadowOf(edit).clickMenuItem(2);
		((EditText) shadowOf(dialog()).getView()).setText("Daily");
		yes();
		shadowOf(edit).clickMenuItem(3);
		((EditText) shadowOf(dialog()).getView()).setText("Home");
		yes();
		Cursor g = Cash_Organizer.db.getAccoutsGroup("Home");
		assertTrue(g.moveToFirst());
		assertEquals(1, g.getCount());
		assertEquals("Cash", Cash_Organizer.accountMap.get((int) g.getLong(2)));
		assertFalse(Cash_Organizer.db.getAccoutsGroup("Daily").moveToFirst());

		// Menu item 1001 on row 1 moves Card ahead; after OK, the full account list starts with
		// Card.
		menu(edit, 1001, 1);
		edit.findViewById(R.id.bOK).performClick();
		Cursor sorted = Cash_Organizer.db.getAllAccouts(true);
		sorted.moveToFirst();
		assertEquals("Card", sorted.getString(1));
		back(select, edit);
		// Receiving the editor's result finishes the group picker.
		assertTrue(select.isFinishing());

		select = start(AccountGroupSelectList.class, groups);
		// Two rows, and tapping row 1 returns "Home".
		assertEquals(2, select.getListView().getAdapter().getCount());
		tap(select.getListView(), 1);
		assertEquals("Home", shadowOf(select).getResultIntent().getStringExtra(AccountGroupSelectList.SELECTEDACCGROUP));

		edit = start(AccountGroupList.class, new Intent());
		// The filter row opens a dialog of groups; item 1 selects Home, and menu item 4, once
		// confirmed, deletes it.
		edit.findViewById(R.id.LinearLayoutFilter).performClick();
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(edit).clickMenuItem(4);
		yes();
		assertFalse(Cash_Organizer.db.getAccoutsGroup("Home").moveToFirst());
	}

	@Test
	public void pickerLeavesOutTheGivenAccountAndReturnsThePick() {
		long cash = account("Cash", "USD", 0);
		long bank = account("Bank", "EUR", 0);
		// The "_id" extra names the account to leave out, so only Bank is listed.
		AccountSelectList picker = start(AccountSelectList.class, new Intent().putExtra("_id", cash));
		ListView rows = picker.getListView();
		assertEquals(1, rows.getAdapter().getCount());
		tap(rows, 0);
		assertEquals(bank, shadowOf(picker).getResultIntent().getLongExtra("_id", 0));

		// Clearing the typed text shows the accounts in their own order again, not sorted by name.
		picker = start(AccountSelectList.class, new Intent().putExtra("_id", -1L));
		Flow.filter(picker, "a");
		Flow.filter(picker, "");
		assertEquals(cash, picker.getListView().getAdapter().getItemId(0));
		assertEquals(bank, picker.getListView().getAdapter().getItemId(1));
	}

	@Test
	public void aboutOpensFromTheMainMenuAndOkClosesIt() {
		// Takes away the screen main requested at startup, so next sees only the About request.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(1);
		About about = next(main, About.class);
		about.findViewById(R.id.bOK).performClick();
		assertTrue(about.isFinishing());
	}
}
