/*
 * Robolectric tests of ScheduledTransList. They cover its group filter with
 * ScheduledTransGroupSelectList, copying, moving and deleting templates from the long-press menu,
 * and the daily pass that turns templates into pending dates. Templates the pass must see are
 * inserted before open(), and pending then reads their outstanding dates. A second check_new on
 * the same day finds nothing new.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.Planner.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTransListTest {

	@Before
	public void setUp() {
		Planner.setUp();
	}

	private static int rows(ScheduledTransList list) {
		return list.getListAdapter().getCount();
	}

	private static String text(ScheduledTransList list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	@Test
	public void groupFilterPicksCreatesRenamesAndDeletesGroups() {
		ScheduledTransList list = open();
		newTemplate(list, "-10", daysAgo(0), 7, 1, false);
		list.findViewById(R.id.Ll_filter).performClick();
		run(list, ScheduledTransGroupSelectList.class, g -> {
			g.findViewById(R.id.ManageButton).performClick();
			// A group created from Manage is selected as the filter at once, which hides the
			// template made before it.
			type("Rent");
		});
		assertEquals("Rent", text(list, R.id.FilterTextView));
		assertEquals(0, rows(list));
		// A new template joins the group shown.
		newTemplate(list, "-20", daysAgo(0), 7, 1, false);
		assertEquals(1, rows(list));
		list.findViewById(R.id.Ll_filter).performClick();
		run(list, ScheduledTransGroupSelectList.class, g -> g.findViewById(R.id.AllAccountsRadioButton).performClick());
		// Choosing All shows both templates again.
		assertEquals(2, rows(list));

		list.findViewById(R.id.Ll_filter).performClick();
		run(list, ScheduledTransGroupSelectList.class, g -> {
			// A scheduler group's name in use is refused, for a new group and for a rename.
			g.findViewById(R.id.ManageButton).performClick();
			type("Rent");
			assertEquals("This name is in use", shadowOf(dialog()).getMessage());
			menu(g, 2, 0);
			type("Rent");
			// The duplicate rename is refused, so the selector stays open.
			assertFalse(g.isFinishing());
			// A rename left with No leaves nothing typed for the next one.
			menu(g, 2, 0);
			((EditText) shadowOf(dialog()).getView()).setText("Other");
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			menu(g, 2, 0);
			assertEquals("Rent", ((EditText) shadowOf(dialog()).getView()).getText().toString());
			type("Home");
		});
		assertEquals("Home", text(list, R.id.FilterTextView));
		assertEquals(1, rows(list));

		// Deleting a group deletes its templates.
		list.findViewById(R.id.Ll_filter).performClick();
		run(list, ScheduledTransGroupSelectList.class, g -> {
			menu(g, 3, 0);
			yes();
			// Deleting the only group empties the group list.
			assertEquals(0, g.getListAdapter().getCount());
		});
		// The filter falls back to All, and its label with it.
		assertEquals("All schedulers", text(list, R.id.FilterTextView));
		// One template remains: the one in Home was deleted with its group, and the other one
		// stays.
		assertEquals(1, rows(list));
	}

	@Test
	public void copiesMovesAndDeletesTemplates() {
		ScheduledTransList list = open();
		newTemplate(list, "-10", daysAgo(0), 7, 1, false);
		menu(list, 4, 0);
		// The copy is saved with OK, and its id comes from the editor's result intent; its repeat
		// row must equal the original's.
		long copy = shadowOf(run(list, SchedulTransTabs.class, t -> t.findViewById(R.id.bOK).performClick()))
				.getResultIntent().getLongExtra("_id", -1);
		assertEquals(2, rows(list));
		assertArrayEquals(repeatRow(list.getListAdapter().getItemId(0)), repeatRow(copy));
		// A copy left with Cancel is offered for deletion.
		menu(list, 4, 0);
		run(list, SchedulTransTabs.class, t -> t.findViewById(R.id.bCancel).performClick());
		yes();
		assertEquals(2, rows(list));

		db.insertScheduledTransGroup("Rent", -1);
		// Moves the first template into the group just inserted by picking the first dialog item.
		menu(list, 16, 0);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(1, db.getAllScheduledTransByGroup("Rent").getCount());
		// Deleting the first template, once confirmed, leaves one template.
		menu(list, 5, 0);
		yes();
		assertEquals(1, rows(list));
	}

	@Test
	public void dailyPassListsPendingOccurrencesWithTheForecastTotal() {
		// A deleted account takes its template along but leaves the repeat row; the others still count.
		long gone = db.insertScheduledTrans(daysAgo(40).getTimeInMillis(), payee, -100, bank, expence, 0, "", "", "", -2, 0, 0, 0);
		db.insertScheduledTransRepeat(gone, 7, 1, 1);
		db.deleteAccount(bank);
		// Monthly with a count of 1, so this template gives one occurrence of -1.00.
		template(-100, expence, 0, daysAgo(40), 7, 1, 1);
		ScheduledTransList list = open();
		newTemplate(list, "-10", daysAgo(2), 1, 5, false);
		list.findViewById(R.id.ButtonScheduled).performClick();
		// Worked: the monthly template gives one -1.00, and the daily -10 template from two days
		// ago gives three (two days ago, yesterday and today). That makes 4 rows totalling
		// -31.00E; the deleted account's template adds nothing.
		assertEquals(4, rows(list));
		assertEquals("-31.00E", text(list, R.id.TextViewTotal));
		// With no date picked, the filter label shows today in the short date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), text(list, R.id.FilterTextView));
		// Up to three days ahead the two repeats left are added.
		date(list, R.id.Ll_filter, daysAgo(-3));
		assertEquals("-51.00E", text(list, R.id.TextViewTotal));
		// Skip one.
		menu(list, 15, 0);
		yes();
		assertEquals(3, rows(list));
	}

	@Test
	public void dailyPassStepsEachPeriodTypeCountsDownAndCreatesAutomatically() throws Exception {
		// Period type, start, the two occurrences a count of 2 allows, and the next date after them.
		String[][] cases = {
			{ "1", "2023-01-10", "2023-01-10", "2023-01-11", "2023-01-12" },
			{ "2", "2023-01-10", "2023-01-10", "2023-01-13", "2023-01-16" },
			{ "3", "2023-01-10", "2023-01-10", "2023-01-17", "2023-01-24" },
			{ "4", "2023-01-10", "2023-01-10", "2023-01-24", "2023-02-07" },
			{ "5", "2023-01-10", "2023-01-10", "2023-01-25", "2023-02-10" },
			{ "5", "2023-01-20", "2023-01-20", "2023-02-05", "2023-02-20" },
			{ "6", "2023-01-10", "2023-01-10", "2023-02-07", "2023-03-07" },
			{ "7", "2023-01-31", "2023-01-31", "2023-02-28", "2023-03-31" },
			{ "8", "2023-01-10", "2023-01-31", "2023-02-28", "2023-03-31" },
			{ "9", "2022-12-31", "2022-12-31", "2023-02-28", "2023-04-30" },
			{ "10", "2022-11-30", "2022-11-30", "2023-02-28", "2023-05-30" },
			{ "11", "2022-08-31", "2022-08-31", "2023-02-28", "2023-08-31" },
			{ "12", "2024-02-29", "2024-02-29", "2025-02-28", "2026-02-28" } };
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long[] ids = new long[cases.length];
		Calendar c = Calendar.getInstance();
		// Each case becomes a template with a count of 2 in the low 16 bits and 3 above them. Read
		// from the table: type 1 steps a day, 2 three days, 3 a week, 4 two weeks and 5 twice a
		// month. Type 6 steps four weeks, and 7 a month, clamped to short months (Jan 31, Feb 28,
		// Mar 31). Type 8 uses month ends even from Jan 10, 9 two months, 10 three months, 11 six
		// months, and 12 a year, with Feb 29 becoming Feb 28.
		for (int i = 0; i < cases.length; i++) {
			c.setTime(f.parse(cases[i][1] + " 12:00"));
			ids[i] = template(-100, expence, 0, c, Integer.parseInt(cases[i][0]), (3 << 16) | 2, 1);
		}
		// A one-off template (type 0, count 1), dated like the last case because c still holds
		// 2024-02-29 at noon.
		long once = template(-100, expence, 0, c, 0, 1, 1);
		// Weekly, created automatically.
		long auto = template(-100, 0, 0, daysAgo(10), 3, 5, 1 | 2);
		ScheduledTransList list = open();

		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][0], Arrays.asList(cases[i][2], cases[i][3]), pending(ids[i]));
			assertEquals(cases[i][0], cases[i][4], day(db.getTransExceptionLastDate(ids[i])));
			// The count has run down to 0; the day gap stays.
			assertEquals(3 << 16, repeatRow(ids[i])[1]);
		}
		assertEquals(Arrays.asList(cases[12][1]), pending(once));
		// After its single date, the one-off's repeat row is cleared to zeros.
		assertArrayEquals(new long[] { 0, 0, 0 }, repeatRow(once));
		assertEquals(0, pending(auto).size());
		// The automatic weekly template from ten days ago booked two records, ten and three days
		// ago. That gives two cash rows and -200, leaves nothing pending, and drops its count of 5
		// to 3.
		assertEquals(2, db.getTransByAccount(cash).getCount());
		assertEquals(-200, balance(cash));
		assertEquals(3, repeatRow(auto)[1]);
		// The pass runs once a day.
		list.check_new();
		// The repeated check_new adds no dates to the first template.
		assertEquals(2, pending(ids[0]).size());
	}
}
