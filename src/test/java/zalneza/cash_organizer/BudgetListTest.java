/*
 * Tests the Budgets tab on BudgetData's shared data. The tab shows a row per group and per entry,
 * with the amount spent out of the budget for the chosen period, a percentage and a coloured bar.
 * Each test opens tab 2 and drives long-press menu items, pickers and dialogs, hands results back
 * with back, and reads what is shown with rows and bar. Spent amounts add records in other
 * currencies at their rate; with rate 2, Euro's -5.00 EUR Lunch record counts as -10.00$.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.widgets.TextProgressBar;

import zalneza.cash_organizer.reports.BudgetTransReportList;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Extends BudgetData, so every test begins with its accounts, categories, records and the Home
 * group.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetListTest extends BudgetData {

	// BudgetList's context-menu items
	private static final int ADD_CATEGORY = 7001, EDIT = 7002, WATCH = 7003, DELETE = 7004, DELETE_ENTRY = 7005, RECORDS = 7007;
	/**
	 * Index of "Current year" in the period dialog, as the text asserted after choosing it shows.
	 */
	private static final int CURRENT_YEAR = 5;

	/**
	 * Signals window focus by hand and runs pending main-looper work before rows are read, driving
	 * the tab as if it were shown.
	 */
	private BudgetList open() {
		BudgetList bl = Tabs.open(2);
		bl.onWindowFocusChanged(true);
		idle();
		return bl;
	}

	/** Long-presses a row, picks a context-menu item and returns the screen it starts, if any. */
	private static Intent menu(BudgetList bl, int row, int item) {
		// Position and id are both the row index.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
		// The menu is created before an item is chosen, in the order a real long-press follows.
		bl.onCreateContextMenu(new ContextMenuBuilder(bl), bl.getListView(), info);
		bl.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
		// Null when the item started no screen, as with DELETE.
		return shadowOf(bl).getNextStartedActivity();
	}

	private static void period(BudgetList bl, int which) {
		bl.findViewById(R.id.FilterTextView).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/**
	 * Passing null presses OK on a confirmation without typing anything.
	 */
	private static void answer(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null)
			((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row of the limit editor and returns the amount as Amount_Input would. */
	private static void amount(BudgetLimit limit, int row, String value) {
		limit.findViewById(row).performClick();
		shadowOf(limit).receiveResult(shadowOf(limit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", value));
	}

	/**
	 * Picks every picker row whose text starts with name; account entries are listed in brackets,
	 * as in "[Euro (EUR)]".
	 */
	private void addEntry(BudgetList bl, int group, String name) {
		Intent started = menu(bl, group, ADD_CATEGORY);
		CategorySelectList picker = start(started);
		List<String> rows = rows(picker);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name))
				shadowOf(picker.getListView()).performItemClick(i);
		back(bl, started, picker);
	}

	/**
	 * The bar's colour is that of the GradientDrawable inside the progress layer's ClipDrawable.
	 */
	private static int colour(TextProgressBar bar) {
		ClipDrawable progress = (ClipDrawable) ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
		return ((GradientDrawable) progress.getDrawable()).getColor().getDefaultColor();
	}

	@Test
	public void budgetsTabListsGroupsWithSpentOfBudgetForThePeriod() {
		BudgetList bl = open();
		assertEquals("Current month", text(bl, R.id.FilterTextView));
		// Spent is -10.00$ on Food from Cash plus -10.00$ on Lunch from Euro, so -20.00$; 20 of 60
		// gives 33%.
		assertEquals(Arrays.asList("Home -20.00$ of 60.00$ All accounts", "Food -20.00$ of 60.00$ 33%"), rows(bl));
		assertEquals(33, bar(bl, 1).getProgress());

		period(bl, CURRENT_YEAR);
		assertEquals("Current year", text(bl, R.id.FilterTextView));
		// The yearly budget is 12 × 60.00$ = 720.00$; 20 of 720 is 2.7%, shown as 2%.
		assertEquals("Food -20.00$ of 720.00$ 2%", rows(bl).get(1));
	}

	@Test
	public void newGroupGetsEntriesAccountsToWatchANewNameAndIsDeleted() {
		BudgetList bl = open();
		bl.findViewById(R.id.ButtonNew).performClick();
		Intent started = shadowOf(bl).getNextStartedActivity();
		Budget group = start(started);
		// Names the new group in the dialog Budget opens.
		answer("Car");
		group.findViewById(R.id.bOK).performClick();
		back(bl, started, group);
		// The new group is row 2, after Home and Food.
		assertEquals("Car 0.00$ of 0.00$ All accounts", rows(bl).get(2));

		addEntry(bl, 2, "Lunch");
		addEntry(bl, 2, "[Euro (EUR)]");
		assertEquals(Arrays.asList("Car -10.00$ of 0.00$ All accounts", "Food:Lunch -10.00$ of 0.00$ 0%", "[Euro] 0.00$ of 0.00$ 0%"),
				rows(bl).subList(2, 5));

		// Watching Cash only leaves out the Lunch spent from the Euro account.
		started = menu(bl, 2, WATCH);
		ReportFilterAccountSelect accounts = start(started);
		// Row 1 of the account picker is Cash.
		shadowOf(accounts.getListView()).performItemClick(1);
		accounts.findViewById(R.id.bOK).performClick();
		back(bl, started, accounts);
		assertEquals(Arrays.asList("Car 0.00$ of 0.00$ Cash", "Food:Lunch 0.00$ of 0.00$ 0%"), rows(bl).subList(2, 4));

		started = menu(bl, 2, EDIT);
		group = start(started);
		group.findViewById(R.id.NameLinearLayout).performClick();
		answer("Auto");
		group.findViewById(R.id.bOK).performClick();
		back(bl, started, group);
		assertEquals("Auto 0.00$ of 0.00$ Cash", rows(bl).get(2));
		// Renamed, the group keeps its entries: Lunch is in use, and its records are Cash's only.
		addEntry(bl, 2, "Lunch");
		// Still five rows, so adding Lunch again added no new entry.
		assertEquals(5, rows(bl).size());
		// RECORDS on row 3, the Lunch entry, lists nothing because only Cash is watched.
		BudgetTransReportList report = start(menu(bl, 3, RECORDS));
		idle();
		assertEquals(0, rows(report).size());

		menu(bl, 3, DELETE_ENTRY);
		answer(null);
		assertEquals(Arrays.asList("Auto 0.00$ of 0.00$ Cash", "[Euro] 0.00$ of 0.00$ 0%"), rows(bl).subList(2, 4));
		// Deleting one account entry leaves the other.
		addEntry(bl, 2, "[Cash");
		// Row 3 is now the Euro entry, so the Cash entry is what remains.
		menu(bl, 3, DELETE_ENTRY);
		answer(null);
		assertEquals(Arrays.asList("Auto 0.00$ of 0.00$ Cash", "[Cash] 0.00$ of 0.00$ 0%"), rows(bl).subList(2, rows(bl).size()));
		// Deleting the group leaves Home and Food.
		menu(bl, 2, DELETE);
		answer(null);
		assertEquals(2, rows(bl).size());
	}

	@Test
	public void budgetLimitTakesOneAmountOrTwelveMonthlyAmounts() {
		BudgetList bl = open();
		// Tapping Food's row opens its limit editor, which shows the monthly 60.00$.
		bl.getListView().performItemClick(null, 1, 1);
		Intent started = shadowOf(bl).getNextStartedActivity();
		BudgetLimit limit = start(started);
		assertEquals("Month", text(limit, R.id.FilterTextView));
		assertEquals("60.00$", text(limit, R.id.LimitTextView));
		// 20 of 80 gives 25%.
		amount(limit, R.id.LinearLayoutLimitAmount, "80");
		limit.findViewById(R.id.bOK).performClick();
		back(bl, started, limit);
		assertEquals("Food -20.00$ of 80.00$ 25%", rows(bl).get(1));

		limit = start(started);
		limit.findViewById(R.id.LinearLayoutFilter).performClick();
		// Item 0 of the type dialog is "By month", which shows the twelve month rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("By month", text(limit, R.id.FilterTextView));
		assertEquals(View.VISIBLE, limit.findViewById(R.id.ScrollView01).getVisibility());
		int[] months = { R.id.LinearLayoutJan, R.id.LinearLayoutFeb, R.id.LinearLayoutMarch, R.id.LinearLayoutApril,
				R.id.LinearLayoutMay, R.id.LinearLayoutJune, R.id.LinearLayoutJuly, R.id.LinearLayoutAugest,
				R.id.LinearLayoutSep, R.id.LinearLayoutOct, R.id.LinearLayoutNov, R.id.LinearLayoutDec };
		for (int m = 0; m < 12; m++)
			amount(limit, months[m], Integer.toString((m + 1) * 10));
		limit.findViewById(R.id.bOK).performClick();
		back(bl, started, limit);
		// This month's amount, and the sum of all twelve for the year.
		int m = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// In March, for example, m is 3, the limit is 30.00$ and 200 / 3 gives 66%.
		assertEquals("Food -20.00$ of " + m * 10 + ".00$ " + 200 / m + "%", rows(bl).get(1));
		period(bl, CURRENT_YEAR);
		// The year's limit is 10 + 20 + … + 120 = 780.00$; 20 of 780 is 2.56%, shown as 2%.
		assertEquals("Food -20.00$ of 780.00$ 2%", rows(bl).get(1));

		limit = start(started);
		assertEquals("By month", text(limit, R.id.FilterTextView));
		assertEquals("10.00$", text(limit, R.id.TextViewJan));
		assertEquals("120.00$", text(limit, R.id.TextViewDec));
		// The month amounts left the single limit as it was.
		limit.findViewById(R.id.LinearLayoutFilter).performClick();
		// Item 4 returns to the single monthly amount.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("80.00$", text(limit, R.id.LimitTextView));
	}

	@Test
	public void viewRecordsListsTheEntrysTransactions() {
		BudgetList bl = open();
		// Food's records include its subcategory Lunch and the Euro record converted to dollars.
		BudgetTransReportList report = start(menu(bl, 1, RECORDS));
		idle();
		List<String> rows = rows(report);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).endsWith("Food/ -10.00$"));
		assertTrue(rows.get(1), rows.get(1).endsWith("Food:Lunch/ -10.00$"));
		assertEquals("-20.00$", text(report, R.id.TextViewTotal));

		report.getListView().performItemClick(null, 0, 0);
		Intent started = shadowOf(report).getNextStartedActivity();
		TransTabs record = start(started);
		// Food's -10.00$ edited to -30.00$: the total is the list's again.
		record.findViewById(R.id.AmountLinearLayout).performClick();
		// Fakes the calculator's answer of -30 dollars for the record's amount.
		shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", "-30").putExtra("_curcode", "USD"));
		record.findViewById(R.id.bOK).performClick();
		back(report, started, record);
		// -30.00$ plus Lunch's -10.00$.
		assertEquals("-40.00$", text(report, R.id.TextViewTotal));
	}

	@Test
	public void budgetIsScaledFromItsPeriodTypeToTheShownPeriod() {
		String[] names = { "Day", "Week", "Quarter", "Year" };
		// Types 1, 2, 6 and 7 stand for the day, week, quarter and year budgets, with amounts in
		// hundredths.
		int[] types = { 1, 2, 6, 7 };
		long[] amounts = { 100, 1400, 3000, 24000 };
		for (int i = 0; i < 4; i++)
			db.insertBudget("Home", db.insertCategory(names[i], 0, 0, 2, 1), amounts[i], types[i], "Home", -1);
		// Restarted so the new categories are loaded, as in BudgetData.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		BudgetList bl = open();
		// For a month, the day's 1.00$ × 30.4375 gives 30.43$ and the week's 14.00$ × 30.4375 / 7
		// gives 60.87$; the quarter's 30.00$ / 3 is 10.00$ and the year's 240.00$ / 12 is 20.00$.
		assertEquals(Arrays.asList("Day 0.00$ of 30.43$ 0%", "Week 0.00$ of 60.87$ 0%", "Quarter 0.00$ of 10.00$ 0%",
				"Year 0.00$ of 20.00$ 0%"), rows(bl).subList(2, 6));
		period(bl, CURRENT_YEAR);
		// For a year, the day's 1.00$ × 365.25 gives 365.25$, the week's 14.00$ × 365.25 / 7 gives
		// 730.50$, and the quarter's 30.00$ × 4 gives 120.00$.
		assertEquals(Arrays.asList("Day 0.00$ of 365.25$ 0%", "Week 0.00$ of 730.50$ 0%", "Quarter 0.00$ of 120.00$ 0%",
				"Year 0.00$ of 240.00$ 0%"), rows(bl).subList(2, 6));
	}

	@Test
	public void spentTakesSubtreeAndSplitsInTheDefaultCurrencyAndItsPercentPicksTheColour() {
		// Lunch gets its own entry, so Food's subtree no longer counts it.
		db.insertBudget("Home", lunch, 1000, 4, "Home", -1);
		android.database.Cursor food_entry = db.getAllBudgetByGroup("Home");
		food_entry.moveToFirst();
		// Food's entry becomes 30.00$ a month.
		db.updateBudget(food_entry.getLong(0), "Home", food, 3000, 4, "Home", -1);
		// A split record: the parent's category is -2, and its one -8.00$ part is on Food.
		long split = db.insertTrans(System.currentTimeMillis(), 0, -800, cash, -2, 0, "", "", "", 0, 0, 0, 0);
		db.insertTransSlit(split, -800, food, 0, "");
		BudgetList bl = open();
		// Food is -10.00$ plus the -8.00$ split, 60% of 30.00$; Lunch is Euro's -10.00$, 100% of
		// 10.00$.
		assertEquals(Arrays.asList("Home -28.00$ of 40.00$ All accounts", "Food -18.00$ of 30.00$ 60%", "Food:Lunch -10.00$ of 10.00$ 100%"),
				rows(bl));
		// At 60% the bar is amber, and at 100% it is red.
		assertEquals(0xfff9a825, colour(bar(bl, 1)));
		assertEquals(0xffc62828, colour(bar(bl, 2)));
		period(bl, CURRENT_YEAR);
		assertEquals("Food -18.00$ of 360.00$ 5%", rows(bl).get(1));
		// Over the year Food is at 5% and its bar is green.
		assertEquals(0xff2e7d32, colour(bar(bl, 1)));
	}
}
