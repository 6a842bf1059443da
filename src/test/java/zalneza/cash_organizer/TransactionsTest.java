/*
 * Robolectric tests of the account register TransList, the TransTabs editor with split lines,
 * transfers and currency conversion, the register's long-press menu, the older Trans editor with
 * SplitList, and DBAdapter's running balances. Each test launches Cash_Organizer for its database
 * and creates Cash with 10000 and Bank with 0, both USD. Amounts are in hundredths, so 10000 shows
 * as 100.00. Screens are stepped with the AccountScreens helpers, and results are read through
 * balance, row and raw queries.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.AccountScreens.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/** The register, TransTabs (transfers, splits), its long-press menu and Trans. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

	/**
	 * The database that Cash_Organizer opened at launch; tests use it directly to set up rows and
	 * check results.
	 */
	DBAdapter db;
	/**
	 * Ids of the two accounts created in startApp.
	 */
	long cash, bank;

	@Before
	public void startApp() {
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
		cash = account("Cash", "USD", 10000);
		bank = account("Bank", "USD", 0);
	}

	/** The Records tab on `account`, loaded as when its window gets focus. */
	TransList register(long account) {
		// The Records tab takes its account from the "Account" preference, so the preference is
		// committed before the tab opens.
		Cash_Organizer.app_preferences.edit().putLong("Account", account).commit();
		TransList list = Tabs.open(1);
		list.onWindowFocusChanged(true);
		return list;
	}

	TransTabs newTrans(long account, String keys) {
		// An _id of -1 opens the editor on a new record for the given account.
		TransTabs edit = start(TransTabs.class, new Intent().putExtra("_id", -1).putExtra("_Account_id", account));
		edit.findViewById(R.id.AmountLinearLayout).performClick();
		amount(edit, keys);
		return edit;
	}

	static Intent category(long id, long type) {
		return new Intent().putExtra("_id", id).putExtra("_cat_acc", type);
	}

	/** A split line made with TransTabs' New button and the Split editor (and the rate, if given). */
	void splitLine(TransTabs edit, String keys, Intent category, String... rate) {
		edit.findViewById(R.id.ButtonNew).performClick();
		Split line = next(edit, Split.class);
		tap(line.getListView(), 1);
		amount(line, keys);
		tap(line.getListView(), 2);
		pick(line, category);
		line.findViewById(R.id.bOK).performClick();
		// When a rate is given, OK on the Split screen opens CurrencyExchange, which must be
		// answered before going back to TransTabs.
		if (rate.length > 0) {
			CurrencyExchange x = next(line, CurrencyExchange.class);
			x.findViewById(R.id.ll_to_curr).performClick();
			amount(x, rate[0]);
			x.findViewById(R.id.bOK).performClick();
			back(line, x);
		}
		back(edit, line);
	}

	/** Duplicates the last row of `account`'s register and presses OK on the copy. */
	void duplicateLast(long account) {
		TransList list = register(account);
		menu(list, 4, list.getListView().getAdapter().getCount() - 1);
		next(list, TransTabs.class).findViewById(R.id.bOK).performClick();
	}

	long linkedTo(String table, String from, long id) {
		// Returns the To_Transaction_id linked from id in Transfers or SplitTransfers, or 0 when
		// there is no link.
		Cursor c = db.db().rawQuery("SELECT To_Transaction_id FROM " + table + " WHERE " + from + "=?", new String[] { String.valueOf(id) });
		return c.moveToFirst() ? c.getLong(0) : 0;
	}

	@Test
	public void registerListsRowsAndPendingOccurrencesAndSwitchesAccount() {
		// A -2500 record at time 1000, and a template at time 2000 whose -700 occurrence at time
		// 3000 shows in the register.
		db.insertTrans(1000, 0, -2500, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		long template = db.insertScheduledTrans(2000, 0, -700, cash, 0, 0, "", "", "", -2, 0, 0, 0);
		db.insertTransException(3000, template, -700, 0);
		TransList list = register(cash);
		assertEquals("Cash (USD)", text(list, R.id.FilterTextView));
		// Worked: 10000 - 2500 gives 75.00, so the pending -700 is not in the total. The
		// occurrence row's running balance is 7500 - 700 = 6800.
		assertEquals("75.00U", text(list, R.id.TextViewTotal));
		ListView rows = list.getListView();
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals(0, rows.getAdapter().getItemId(2));
		// A pending occurrence is told apart by its negated template id.
		assertEquals(-template, rows.getAdapter().getItemId(3));
		assertEquals(6800, ((TransListAdapter.itemdata) rows.getAdapter().getItem(3)).balamount);

		list.findViewById(R.id.LinearLayoutFilter).performClick();
		// The second item of the account dialog is Bank; the focus call reloads the register, and
		// the choice ends up in the preference.
		shadowOf(dialog()).clickOnItem(1);
		list.onWindowFocusChanged(true);
		assertEquals(bank, Cash_Organizer.app_preferences.getLong("Account", 0));
		assertEquals("Bank (USD)", text(list, R.id.FilterTextView));
	}

	@Test
	public void newTransactionSavesItsFieldsAndTheBalance() {
		long food = db.insertCategory("Food", 1, 0, 2, 1);
		long shop = db.insertPayee("Shop", "", 0);
		TransList list = register(cash);
		list.findViewById(R.id.ButtonNew).performClick();
		TransTabs edit = next(list, TransTabs.class);
		edit.findViewById(R.id.AmountLinearLayout).performClick();
		amount(edit, "25");
		edit.findViewById(R.id.PayeeLinearLayout).performClick();
		pick(edit, new Intent().putExtra("_id", shop));
		edit.findViewById(R.id.CatLinearLayout).performClick();
		pick(edit, category(food, 2));
		edit.findViewById(R.id.DescLinearLayout).performClick();
		// The description dialog offers three entries, and the second is picked.
		assertEquals(3, dialog().getListView().getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(1);
		edit.findViewById(R.id.NoteLinearLayout).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("milk");
		yes();
		edit.findViewById(R.id.bOK).performClick();
		back(list, edit);

		Cursor t = db.getTransRaw(list.getListView().getAdapter().getItemId(1));
		assertTrue(t.moveToFirst());
		assertEquals(shop, t.getLong(2));
		// The typed 25 is saved as -2500 with payee Shop, category Food and note "milk", and Cash
		// falls from 10000 to 7500.
		assertEquals(-2500, t.getLong(3));
		assertEquals(food, t.getLong(5));
		assertEquals("milk", t.getString(9));
		assertEquals(1, t.getInt(10));
		assertEquals(7500, balance(cash));
		assertEquals(2, list.getListView().getAdapter().getCount());
	}

	@Test
	public void transferWritesBothRowsAndLinksAndConvertsAnotherCurrency() {
		TransTabs edit = newTrans(cash, "30");
		edit.findViewById(R.id.CatLinearLayout).performClick();
		// Picking an account, with 0 as "_cat_acc", makes this a transfer: 3000 leaves Cash and
		// reaches Bank.
		pick(edit, category(bank, 0));
		edit.findViewById(R.id.bOK).performClick();
		assertEquals(7000, balance(cash));
		assertEquals(3000, balance(bank));
		Cursor t = db.getTransByAccount(bank);
		t.moveToFirst();
		// The two rows link to each other in Transfers, one entry in each direction.
		long to = t.getLong(0), back = linkedTo("Transfers", "From_Transaction_id", to);
		assertEquals(to, linkedTo("Transfers", "From_Transaction_id", back));
		assertEquals("-3000@" + cash + ":-1", row(back));

		long euro = account("Euro", "EUR", 0);
		edit = newTrans(cash, "50");
		edit.findViewById(R.id.CatLinearLayout).performClick();
		pick(edit, category(euro, 0));
		edit.findViewById(R.id.bOK).performClick();
		// A cancelled rate screen leaves no row behind; OK asks again.
		CurrencyExchangeTrans rate = next(edit, CurrencyExchangeTrans.class);
		// Its date row opens the date picker; a converted amount of 0 gives no rate.
		rate.findViewById(R.id.DateLinearLayout).performClick();
		// The date is set on the picker and the main looper idled, so the screen's date text is
		// updated before it is read.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2011, 0, 5);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2011, 0, 5).getTime()), text(rate, R.id.DateTextView));
		rate.findViewById(R.id.ll_amount).performClick();
		amount(rate, "c0");
		assertEquals("1.00U", text(rate, R.id.TextViewFromCurrAmount));
		rate.findViewById(R.id.bCancel).performClick();
		back(edit, rate);
		assertEquals(3, count("Transactions"));
		edit.findViewById(R.id.bOK).performClick();
		rate = next(edit, CurrencyExchangeTrans.class);
		// The rate screen receives the transfer amount, -5000, as "_amount".
		assertEquals(-5000, rate.getIntent().getLongExtra("_amount", 0));
		rate.findViewById(R.id.ll_to_curr).performClick();
		amount(rate, "c0.57");
		// Worked: 50.00 at a rate of 0.57 gives 28.50 in euro, so the screen shows -28.50E and
		// Euro gets 2850, while Cash falls from 7000 to 2000.
		assertEquals("-28.50E", text(rate, R.id.TextViewToCurrFullAmount));
		rate.findViewById(R.id.bOK).performClick();
		back(edit, rate);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(2000, balance(cash));
		assertEquals(2850, balance(euro));
		assertEquals(0.57, db.getCurrencyRate(1, 2), 1e-9);

		// Its duplicate's counterpart keeps the converted amount.
		duplicateLast(cash);
		// The copy books the same 2850 without asking for a rate, so Euro doubles to 5700 and Cash
		// falls to -3000.
		assertEquals(5700, balance(euro));

		// A new amount whose rate is cancelled, then Cancel, leaves the transfer as it was.
		t = db.getTransByAccount(cash);
		t.moveToLast();
		edit = start(TransTabs.class, new Intent().putExtra("_id", t.getLong(0)));
		edit.findViewById(R.id.AmountLinearLayout).performClick();
		amount(edit, "60");
		edit.findViewById(R.id.bOK).performClick();
		rate = next(edit, CurrencyExchangeTrans.class);
		rate.findViewById(R.id.bCancel).performClick();
		back(edit, rate);
		edit.findViewById(R.id.bCancel).performClick();
		assertEquals(-3000, balance(cash));
		assertEquals(5700, balance(euro));
	}

	@Test
	public void splitLinesMakeTheAmountAndATransferLineKeepsItsCounterpart() {
		long food = db.insertCategory("Food", 1, 0, 2, 1);
		TransTabs edit = start(TransTabs.class, new Intent().putExtra("_id", -1).putExtra("_Account_id", cash));
		// Lines of 20 to Food and 15 to Bank make -35.00. On OK, Cash drops to 6500 and Bank gets
		// the 1500 of the transfer line.
		splitLine(edit, "20", category(food, 2));
		splitLine(edit, "15", category(bank, 0));
		assertEquals("-35.00U", text(edit, R.id.SplitTotalTextView));
		assertEquals(2, ((ListView) edit.findViewById(R.id.split_list)).getAdapter().getCount());
		edit.findViewById(R.id.bOK).performClick();
		assertEquals(6500, balance(cash));
		assertEquals(1500, balance(bank));

		// Editing the transfer line moves its counterpart along.
		Cursor line = db.db().rawQuery("SELECT _id, Transaction_id FROM SplitTransactions WHERE Category_id=?", new String[] { String.valueOf(-bank) });
		assertTrue(line.moveToFirst());
		long counterpart = linkedTo("SplitTransfers", "From_Split_id", line.getLong(0));
		Split split = start(Split.class, new Intent().putExtra("_id", line.getLong(0)).putExtra("Transaction_id", line.getLong(1)));
		tap(split.getListView(), 1);
		amount(split, "10");
		split.findViewById(R.id.bOK).performClick();
		// The edited line keeps the same counterpart row, which now holds 1000 in Bank.
		assertEquals(counterpart, linkedTo("SplitTransfers", "From_Split_id", line.getLong(0)));
		assertEquals(1000 + "@" + bank + ":-1", row(counterpart));
		assertEquals(1000, balance(bank));

		// A new date on the split transaction reaches the counterpart.
		TransTabs parent = start(TransTabs.class, new Intent().putExtra("_id", line.getLong(1)));
		parent.findViewById(R.id.DateLinearLayout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2025, 0, 5);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		parent.findViewById(R.id.bOK).performClick();
		// The rows with a negative category, the split record and its counterpart, now share one
		// date.
		assertEquals(1, db.db().rawQuery("SELECT DISTINCT Datetime FROM Transactions WHERE Category_id<0", null).getCount());

		// The counterpart edited from Bank's register updates its split line, not a new transfer.
		TransTabs other = start(TransTabs.class, new Intent().putExtra("_id", counterpart));
		other.findViewById(R.id.AmountLinearLayout).performClick();
		amount(other, "12");
		other.findViewById(R.id.bOK).performClick();
		// The counterpart is linked only through SplitTransfers, so Transfers stays empty. Cash
		// becomes 10000 - 2000 - 1200 = 6800, and Bank 1200.
		assertEquals(0, count("Transfers"));
		assertEquals(6800, balance(cash));
		assertEquals(1200, balance(bank));

		// A line to another currency books the rounded converted amount; a duplicate keeps it.
		long euro = account("Euro", "EUR", 0);
		edit = start(TransTabs.class, new Intent().putExtra("_id", -1).putExtra("_Account_id", cash));
		splitLine(edit, "50", category(euro, 0), "c0.57");
		edit.findViewById(R.id.bOK).performClick();
		assertEquals(2850, balance(euro));
		duplicateLast(cash);
		// 50 at 0.57 again books 2850, and the copy doubles Euro to 5700.
		assertEquals(5700, balance(euro));

		// A line deleted in the Split tab comes back with its counterpart on Cancel.
		parent = start(TransTabs.class, new Intent().putExtra("_id", line.getLong(1)));
		menu(parent, 3002, 1);
		yes();
		parent.findViewById(R.id.bCancel).performClick();
		assertEquals(2, db.getTransSplitByTrans(line.getLong(1)).getCount());
		assertEquals(1200, balance(bank));

		// The transfer line given a category instead drops its counterpart.
		line = db.db().rawQuery("SELECT _id, Transaction_id FROM SplitTransactions WHERE Category_id=?", new String[] { String.valueOf(-bank) });
		assertTrue(line.moveToFirst());
		split = start(Split.class, new Intent().putExtra("_id", line.getLong(0)).putExtra("Transaction_id", line.getLong(1)));
		tap(split.getListView(), 2);
		pick(split, category(food, 2));
		split.findViewById(R.id.bOK).performClick();
		// With Food as its category the line is no longer a transfer: Bank returns to 0 and the
		// SplitTransfers link is gone.
		assertEquals(0, balance(bank));
		assertEquals(0, db.getSplitTransfBySplit(line.getLong(0)).getCount());
	}

	@Test
	public void longPressEditsDuplicatesAndDeletes() {
		long t = db.insertTrans(1000, 0, -2500, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		long template = db.insertScheduledTrans(2000, 0, -700, cash, 0, 0, "", "", "", -2, 0, 0, 0);
		db.insertTransException(3000, template, -700, 0);
		TransList list = register(cash);
		// Long-press on row 3, the pending occurrence, opens SchedulExcepTransTabs for the
		// template rather than TransTabs.
		menu(list, 3, 3);
		Intent occurrence = shadowOf(list).getNextStartedActivity();
		assertEquals(SchedulExcepTransTabs.class.getName(), occurrence.getComponent().getClassName());
		assertEquals(template, occurrence.getLongExtra("_id", 0));

		menu(list, 3, 1);
		TransTabs edit = next(list, TransTabs.class);
		edit.findViewById(R.id.AmountLinearLayout).performClick();
		amount(edit, "4");
		edit.findViewById(R.id.bOK).performClick();
		back(list, edit);
		// Row 1 is the -2500 record; entering 4 rewrites it to -400 and brings Cash to 9600.
		assertEquals("-400@" + cash + ":0", row(t));
		assertEquals(9600, balance(cash));

		menu(list, 4, 1);
		TransTabs copy = next(list, TransTabs.class);
		copy.findViewById(R.id.bCancel).performClick();
		back(list, copy);
		// The cancelled copy adds no record.
		assertEquals(2, db.getTransByAccount(cash).getCount());
		menu(list, 4, 1);
		copy = next(list, TransTabs.class);
		copy.findViewById(R.id.bOK).performClick();
		back(list, copy);
		// The confirmed copy books another -400, bringing Cash to 9200.
		assertEquals(9200, balance(cash));

		menu(list, 2, 1);
		yes();
		// Deleting row 1 removes the original record t and gives back its 400, bringing Cash to
		// 9600.
		assertEquals(9600, balance(cash));
		assertFalse(db.getTransRaw(t).moveToFirst());
		menu(list, 2, list.getListView().getAdapter().getCount() - 1);
		yes();
		// Deleting the last row, the occurrence, removes its TransException row.
		assertEquals(0, count("TransException"));
	}

	@Test
	public void oldEditorSavesANewRecordAndOpensItsSplitList() {
		long shop = db.insertPayee("Shop", "", 0);
		Trans old = start(Trans.class, new Intent().putExtra("_id", -1).putExtra("_Account_id", cash));
		tap(old.getListView(), 0);
		pick(old, new Intent().putExtra("_id", shop));
		tap(old.getListView(), 3);
		amount(old, "12");
		old.findViewById(R.id.SplitButton).performClick();
		SplitList splits = next(old, SplitList.class);
		shadowOf(splits).clickMenuItem(5);
		Split line = next(splits, Split.class);
		tap(line.getListView(), 1);
		amount(line, "9");
		tap(line.getListView(), 2);
		pick(line, category(db.insertCategory("Food", 1, 0, 2, 1), 2));
		line.findViewById(R.id.bOK).performClick();
		back(splits, line);
		ListView rows = splits.getListView();
		// The split list shows the new line as -9.00.
		assertEquals("-9.00", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.TextView02)).getText().toString());
		splits.findViewById(R.id.bOK).performClick();
		back(old, splits);
		old.findViewById(R.id.bOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());
		// Saving the old editor's 12 brings Cash to 11200.
		assertEquals(11200, balance(cash));
		Cursor t = db.getTransByAccount(cash);
		t.moveToLast();
		assertEquals(shop, t.getLong(2));
		// The split line belongs to the saved record.
		assertEquals(1, db.getTransSplitByTrans(t.getLong(0)).getCount());

		// Cancel takes back the record inserted for the splits.
		old = start(Trans.class, new Intent().putExtra("_id", -1).putExtra("_Account_id", cash));
		old.findViewById(R.id.SplitButton).performClick();
		old.findViewById(R.id.bCancel).performClick();
		assertEquals(2, count("Transactions"));
	}

	@Test
	public void balancesRunInDateOrderAfterInsertUpdateAndDelete() {
		// The later-dated row is inserted first, so the balances below follow date order rather
		// than insert order.
		long late = db.insertTrans(3000, 0, -1000, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		long early = db.insertTrans(2000, 0, -500, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		Cursor t = db.getTransByAccount(cash);
		t.moveToLast();
		assertEquals(late, t.getLong(0));
		// Column 11 is the running balance. Worked: 10000 - 500 (early) - 1000 (late) gives 8500
		// on the later-dated row, and the account balance matches.
		assertEquals(8500, t.getLong(11));
		assertEquals(8500, balance(cash));

		// Moving early to Bank changes both accounts: Cash becomes 9000 and Bank -500.
		db.updateTrans(early, 2000, 0, -500, bank, 0, 0, "", "", "", 0, 0, 0, 0);
		assertEquals(9000, balance(cash));
		assertEquals(-500, balance(bank));
		db.deleteTrans(late);
		assertEquals(10000, balance(cash));
		// recalcAccountBalance does not count the Bank template's -200, so Bank stays -500.
		db.insertScheduledTrans(2000, 0, -200, bank, 0, 0, "", "", "", -2, 0, 0, 0);
		db.recalcAccountBalance(bank);
		assertEquals(-500, balance(bank));

		// Rows of one date run in id order, and an earlier-dated row may have the larger id.
		long first = db.insertTrans(4000, 0, -100, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		long second = db.insertTrans(4000, 0, -200, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		long back = db.insertTrans(3500, 0, -300, cash, 0, 0, "", "", "", 0, 0, 0, 0);
		db.deleteTrans(first);
		t = db.getTransRaw(second);
		t.moveToFirst();
		// Worked, after first is deleted: 10000 - 300 (back, dated 3500) - 200 gives 9500 on
		// second.
		assertEquals(9500, t.getLong(11));
		db.updateTransAmount(back, -500);
		t = db.getTransRaw(second);
		t.moveToFirst();
		// Changing back to -500 lowers second's running balance, and Cash's balance, to 9300.
		assertEquals(9300, t.getLong(11));
		assertEquals(9300, balance(cash));
	}
}
