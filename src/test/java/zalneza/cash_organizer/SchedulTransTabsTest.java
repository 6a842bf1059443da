/*
 * Robolectric tests of SchedulTransTabs, the template editor opened from ScheduledTransList. They
 * cover creating a template with splits and a repeat, editing it, cancelling, deleting its last
 * split, and filling it from a payee's last record. On OK the editor returns the saved template id
 * in its result intent under "_id", and saved reads it back. Templates are checked to leave
 * account balances untouched.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.Planner.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulTransTabsTest {
	/**
	 * The list that every test drives, opened fresh in setUp after Planner.setUp has reset the
	 * shared data.
	 */
	private ScheduledTransList list;

	@Before
	public void setUp() {
		Planner.setUp();
		list = open();
	}

	/**
	 * Returns the raw Transactions row of a template, with the cursor already on its record; the
	 * assertions read its columns by index.
	 */
	private static Cursor row(long id) {
		Cursor c = db.getTransRaw(id);
		c.moveToFirst();
		return c;
	}

	private long saved(SchedulTransTabs t) {
		return shadowOf(t).getResultIntent().getLongExtra("_id", -1);
	}

	@Test
	public void newTemplateWithSplitsAndRepeatIsSavedAndEdited() {
		list.findViewById(R.id.ButtonNew).performClick();
		SchedulTransTabs t = run(list, SchedulTransTabs.class, e -> {
			assertNotNull(shadowOf(e.tabHost).getSpecByTag("Period"));
			pick(e, R.id.AcountLinearLayout, id(cash, 0));
			date(e, R.id.DateLinearLayout, daysAgo(1));
			split(e, "-10", id(expence, 1));
			split(e, "-5", id(bank, 0));
			repeat(e, 1, 5, false);
			e.findViewById(R.id.bOK).performClick();
			// A template books nothing.
			long templ = saved(e);
			// Worked: the -10 line to expence and the -5 line to bank make the -1500 amount.
			// Columns 5 and 10 hold -2, the same value the split record in the payee test is
			// given.
			assertEquals(-1500, row(templ).getLong(3));
			assertEquals(-2, row(templ).getLong(5));
			assertEquals(-2, row(templ).getLong(10));
			assertEquals(2, db.getTransSplitByTrans(templ).getCount());
			// The stored repeat row, compared with the values set through repeat(e, 1, 5, false).
			assertArrayEquals(new long[] { 1, (1 << 16) | 5, 1 }, repeatRow(templ));
			assertEquals(0, balance(cash) + balance(bank));
		});
		long templ = saved(t);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		assertEquals(templ, list.getListAdapter().getItemId(0));
		// Daily from yesterday leaves two pending dates, yesterday and today.
		assertEquals(2, pending(templ).size());

		// Edit: a new date becomes the next date.
		list.getListView().performItemClick(null, 0, 0);
		run(list, SchedulTransTabs.class, e -> {
			// The editor reopens on the saved template and shows its -1500 as "-15.00E".
			assertEquals("-15.00E", ((TextView) e.findViewById(R.id.AmountTextView)).getText().toString());
			date(e, R.id.DateLinearLayout, daysAgo(-5));
			e.findViewById(R.id.bOK).performClick();
		});
		assertEquals(day(daysAgo(-5).getTimeInMillis()), day(db.getTransExceptionLastDate(templ)));
	}

	@Test
	public void cancelDropsTheRowMadeForNewSplits() {
		list.findViewById(R.id.ButtonNew).performClick();
		SchedulTransTabs t = run(list, SchedulTransTabs.class, e -> {
			pick(e, R.id.AcountLinearLayout, id(cash, 0));
			split(e, "-10", id(expence, 1));
			e.findViewById(R.id.bCancel).performClick();
		});
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
		// Cancel also removes the row the editor inserted to hold the new split, so no
		// Transactions row remains.
		assertEquals(0, db.getAllTrans().getCount());
	}

	@Test
	public void deletingTheLastSplitLeavesNoCategory() {
		list.findViewById(R.id.ButtonNew).performClick();
		SchedulTransTabs t = run(list, SchedulTransTabs.class, e -> {
			pick(e, R.id.AcountLinearLayout, id(cash, 0));
			split(e, "-10", id(expence, 1));
			menu(e, 3002, 0);
			yes();
			e.findViewById(R.id.bOK).performClick();
		});
		// With its only split deleted, the template's column 5 is 0 rather than the split value
		// -2.
		assertEquals(0, row(saved(t)).getLong(5));
	}

	@Test
	public void payeesLastRecordFillsANewTemplateWithoutBooking() {
		// The payees' last records, as TransTabs keeps them: a split record and a transfer.
		long now = System.currentTimeMillis();
		// insertTrans takes -2 in its fifth argument for a split record and -1 for a transfer,
		// whose other account goes in the twelfth argument; insertPayeeTemplate makes each record
		// its payee's last one.
		long rec = db.insertTrans(now, payee, -1500, cash, -2, 0, "", "", "", 0, 0, 0, 0);
		db.insertTransSlit(rec, -1000, expence, 0, "");
		db.insertTransSlit(rec, -500, expence, 0, "");
		db.insertPayeeTemplate(payee, rec);
		long saving = db.insertPayee("Saving", "", 0);
		long from = db.insertTrans(now, saving, -300, cash, -1, 0, "", "", "", 0, 0, bank, 0);
		long to = db.insertTrans(now, saving, 300, bank, -1, 0, "", "", "", 0, 0, cash, 0);
		db.insertTransf(from, to);
		db.insertTransf(to, from);
		db.insertPayeeTemplate(saving, from);
		long cashBalance = balance(cash);

		list.findViewById(R.id.ButtonNew).performClick();
		SchedulTransTabs t = run(list, SchedulTransTabs.class, e -> {
			pick(e, R.id.AcountLinearLayout, id(cash, 0));
			pick(e, R.id.PayeeLinearLayout, new Intent().putExtra("_id", payee));
			e.findViewById(R.id.bOK).performClick();
		});
		// The split payee's record lends the template both lines and the -1500 amount, and cash
		// keeps the balance it had before.
		assertEquals(2, db.getTransSplitByTrans(saved(t)).getCount());
		assertEquals(-1500, row(saved(t)).getLong(3));
		assertEquals(cashBalance, balance(cash));

		list.findViewById(R.id.ButtonNew).performClick();
		t = run(list, SchedulTransTabs.class, e -> {
			pick(e, R.id.AcountLinearLayout, id(cash, 0));
			pick(e, R.id.PayeeLinearLayout, new Intent().putExtra("_id", saving));
			e.findViewById(R.id.bOK).performClick();
		});
		// The transfer payee's record gives the template -1 in column 5 and bank in column 12.
		assertEquals(-1, row(saved(t)).getLong(5));
		assertEquals(bank, row(saved(t)).getLong(12));
	}
}
