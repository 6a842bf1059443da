/*
 * Robolectric tests of SchedulePeriod, which edits the repeat row of the template named by the
 * "_Transaction_id" extra, and of ScheduledTrans, which lists a template's dates. Repeat rows are
 * compared as the three values that repeatRow returns.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.Planner.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulePeriodTest {

	@Before
	public void setUp() {
		Planner.setUp();
	}

	private static SchedulePeriod period(long templ) {
		return Robolectric.buildActivity(SchedulePeriod.class, new Intent().putExtra("_Transaction_id", templ)).setup().get();
	}

	@Test
	public void editsATemplatesRepeatRow() {
		// Starts as type 7 with flags 1. After list item 3 is chosen and row 5 is clicked, the row
		// reads type 3 and flags 3, and its middle value is unchanged.
		long templ = template(-100, expence, 0, daysAgo(14), 7, (1 << 16) | 3, 1);
		SchedulePeriod p = period(templ);
		// Weekly, created automatically.
		p.getListView().performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(3);
		p.getListView().performItemClick(null, 5, 5);
		p.findViewById(R.id.bOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertArrayEquals(new long[] { 3, (1 << 16) | 3, 3 }, repeatRow(templ));

		p = period(templ);
		p.getListView().performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		// Cancel discards the type picked in the reopened screen, so the row keeps type 3.
		p.findViewById(R.id.bCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(3, repeatRow(templ)[0]);

		// A template without a repeat row gets one: monthly, enabled, no count limit.
		long bare = db.insertScheduledTrans(System.currentTimeMillis(), payee, -100, cash, expence, 0, "", "", "", -2, 0, 0, 0);
		period(bare).findViewById(R.id.bOK).performClick();
		assertArrayEquals(new long[] { 7, (1 << 16) | 1, 5 }, repeatRow(bare));
	}

	@Test
	public void scheduledTransListsATemplatesDatesUpToNow() {
		// Weekly from 14 days ago with a count of 3 gives three rows: 14 days ago, 7 days ago and
		// today.
		long templ = template(-100, expence, 0, daysAgo(14), 3, 3, 1);
		ScheduledTrans s = Robolectric.buildActivity(ScheduledTrans.class,
				new Intent().putExtra("_id", templ).putExtra("_Account_id", cash)).setup().get();
		assertEquals(3, s.getListAdapter().getCount());
	}
}
