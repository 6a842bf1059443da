/*
 * Robolectric tests that post pending scheduled occurrences through SchedulExcepTransTabs, reached
 * by clicking the first row of ScheduledTransList's Scheduled view. They then check the balances,
 * split lines and transfer links that the posting writes, using the shared db and account ids that
 * Planner.setUp prepares.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static zalneza.cash_organizer.Planner.*;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulExcepTransTabsTest {

	@Before
	public void setUp() {
		Planner.setUp();
	}

	/** The Planner's Scheduled view after the daily pass. */
	private static ScheduledTransList scheduled() {
		ScheduledTransList list = open();
		list.findViewById(R.id.ButtonScheduled).performClick();
		return list;
	}

	/**
	 * Clicks row 0, checks the amount the occurrence screen shows, and presses OK to book it.
	 * Amounts are hundredths written as text, so -1500 shows as "-15.00E".
	 */
	private static void post(ScheduledTransList list, String amount) {
		list.getListView().performItemClick(null, 0, 0);
		run(list, SchedulExcepTransTabs.class, t -> {
			assertEquals(amount, ((TextView) t.findViewById(R.id.AmountTextView)).getText().toString());
			t.findViewById(R.id.bOK).performClick();
		});
	}

	@Test
	public void postsAnOccurrenceWithItsSplitsAndTransferLine() {
		// A split template of -1500, daily from yesterday with a count of 1, so exactly one
		// occurrence is pending. Its lines are -1000 to expence and -500 to -bank; a negated
		// account id marks a transfer line.
		long templ = template(-1500, -2, 0, daysAgo(1), 1, 1, 1);
		db.insertTransSlit(templ, -1000, expence, 0, "");
		db.insertTransSlit(templ, -500, -bank, 0, "");
		ScheduledTransList list = scheduled();
		post(list, "-15.00E");
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(-1500, balance(cash));
		// Worked: cash loses the whole -1500, while the -500 transfer line moves 500 into bank.
		assertEquals(500, balance(bank));
		Cursor rec = db.getTransByAccount(cash);
		rec.moveToFirst();
		Cursor splits = db.getTransSplitByTrans(rec.getLong(0));
		assertEquals(2, splits.getCount());
		// The transfer line is linked to its record in Bank.
		splits.moveToPosition(1);
		Cursor link = db.getSplitTransfBySplit(splits.getLong(0));
		link.moveToFirst();
		Cursor to = db.getTransRaw(link.getLong(1));
		to.moveToFirst();
		assertEquals(bank, to.getLong(4));
	}

	@Test
	public void postsATransferOccurrenceOrSkipsIt() {
		// A transfer template of -300 to bank, daily from yesterday with a count of 2, so
		// yesterday and today are both pending.
		long templ = template(-300, -1, bank, daysAgo(1), 1, 2, 1);
		ScheduledTransList list = scheduled();
		assertEquals(2, list.getListAdapter().getCount());
		post(list, "-3.00E");
		assertEquals(-300, balance(cash));
		assertEquals(300, balance(bank));
		Cursor rec = db.getTransByAccount(cash);
		rec.moveToFirst();
		// The posted record gets exactly one Transfers link, to its bank counterpart.
		assertEquals(1, db.getTransfByTrans(rec.getLong(0)).getCount());
		// Skip the other.
		menu(list, 15, 0);
		yes();
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(0, pending(templ).size());
		assertEquals(-300, balance(cash));
	}
}
