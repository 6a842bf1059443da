/*
 * Robolectric tests of the report screens, their filter screens and their charts, all run on one
 * data set that makeData builds before each test. Each screen is started from the intent the
 * screen before it fired: start builds the activity named in the intent and idles the main looper,
 * next takes a screen's started intent, and results are handed back by hand through receiveResult.
 * filtered writes the two-month date filter the way ReportFilterActivity does, and rows and total
 * read what a list shows. The Made shadow keeps each CategorySeries built from a title, so a
 * chart's values can be compared.
 */
package zalneza.cash_organizer.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.CategorySeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.DateFilterActivity;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.ReportFilterActivity;
import zalneza.cash_organizer.ReportsList;
import zalneza.cash_organizer.Trans;
import zalneza.cash_organizer.TransTabs;

/**
 * The reports on records of this and the last month, in two currencies: Cash (EUR, the default)
 * and Bank (USD at 0.5 EUR). Amounts this month, in EUR: Kitchen -20, Salary +500, Home -5,
 * Bread -3, and a transfer of 10 from Cash to Bank; last month Food -5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportsTest.Made.class, instrumentedPackages = "org.achartengine.model")
public class ReportsTest {
	/**
	 * Row ids that makeData inserts, used both to build filter arguments and to state the expected
	 * ones.
	 */
	public static long cash, bank, expence, income, food, bread, salary, home, kitchen, shop;

	/** Makes the accounts, categories, projects and records, then restarts the app on them. */
	public static void makeData() {
		// AsyncTasks run inline on the calling thread, so a report's loading has finished by the
		// time start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This first launch sets Cash_Organizer.db and app_preferences, which the inserts below
		// use.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		DBAdapter db = Cash_Organizer.db;
		long eur = db.insertCurrency("Euro", "EUR", "E", 2), usd = db.insertCurrency("Dollar", "USD", "$", 2);
		// One USD is 0.5 EUR from two months back, so the rate covers both report months: Bank's
		// salary of 100000 hundredths of USD, 1000$, reports as 500.00E.
		db.insertCurrencyRate(usd, eur, 0.5, day(-2, 1, 0));
		Cash_Organizer.app_preferences.edit().putLong("Default_currency", eur).commit();
		// as AccountCreate makes them: the opening balance is an early record of its own
		cash = db.insertAccount("Cash", "", eur, 10000, 0, 0, false, 0);
		db.insertTrans_raw(day(-400, 1, 0), db.insertPayee("Open Balance", "", 0), 10000, cash, 0, 0, "", "", "", 2, 10000, 0, 0);
		bank = db.insertAccount("Bank", "", usd, 0, 0, 0, false, 0);
		// Expence and Income already exist after the first launch; first reads their ids.
		expence = first(db.getCategoryId("Expence"));
		income = first(db.getCategoryId("Income"));
		food = db.insertCategory("Food", expence, 0, 2, 1);
		bread = db.insertCategory("Bread", food, 0, 2, 2);
		salary = db.insertCategory("Salary", income, 0, 1, 1);
		home = db.insertProject("Home", "", 0, 0, 0, 0);
		kitchen = db.insertProject("Kitchen", "", home, 0, 0, 1);
		shop = db.insertPayee("Shop", "", 0);
		// Amounts are hundredths in the account's currency. Every record of this month falls on
		// day 1, at hours 1 to 5, so by the end of day 1 Cash is 100 - 5 - 20 - 3 - 10 = 62 EUR.
		db.insertTrans(day(0, 1, 1), shop, -2000, cash, food, kitchen, "", "", "", 0, 0, 0, 0);
		db.insertTrans(day(0, 1, 2), 0, 100000, bank, salary, 0, "", "", "", 0, 0, 0, 0);
		db.insertTrans(day(0, 1, 3), shop, -1000, bank, food, home, "", "", "", 0, 0, 0, 0);
		db.insertTrans(day(0, 1, 4), shop, -300, cash, bread, 0, "", "", "", 0, 0, 0, 0);
		// A transfer is two records with category -1, each naming the other account: 10 EUR out of
		// Cash, and 20 USD, also 10 EUR, into Bank.
		db.insertTrans(day(0, 1, 5), 0, -1000, cash, -1, 0, "", "", "", 0, 0, bank, 0);
		db.insertTrans(day(0, 1, 5), 0, 2000, bank, -1, 0, "", "", "", 0, 0, cash, 0);
		db.insertTrans(day(-1, 5, 12), shop, -500, cash, food, 0, "", "", "", 0, 0, 0, 0);
		// scheduled templates, which no report counts
		db.insertScheduledTrans(day(-2, 15, 0), shop, -99900, cash, food, 0, "", "", "", -2, -123400, 0, 0);
		db.insertScheduledTrans(day(-1, 20, 0), shop, -99900, cash, food, 0, "", "", "", -2, -123400, 0, 0);
		Robolectric.buildActivity(Cash_Organizer.class).setup();
	}

	/** The stored time (local time plus the zone offset) of an hour of a day, months from now. */
	static long day(int months, int day, int hour) {
		// Minutes and seconds stay those of the current time, and only the standard ZONE_OFFSET is
		// added, not DST_OFFSET. The days used are at most 20, which every month has.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET);
	}

	static long first(android.database.Cursor c) {
		// The cursor must hold a row; column 0 of the first row is returned.
		c.moveToFirst();
		return c.getLong(0);
	}

	/** The filter of the last and this month, as ReportFilterActivity writes it. */
	static Intent filtered(Class<?> report, String selection, String... more) {
		Calendar c = Calendar.getInstance();
		// The first two arguments fill the date bounds of "Datetime>=? AND Datetime<=?", and the
		// extra ones follow in order, so a selection must be empty or begin with " AND" and add
		// one ? for each extra argument.
		String[] args = new String[2 + more.length];
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		args[0] = Long.toString(TransactionReportList.startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
		// Starting from the first of last month, two months on is the first of next month, and one
		// day back is the last day of this month; in March the range runs from the start of 1
		// February to the end of 31 March.
		c.add(Calendar.MONTH, 2);
		c.add(Calendar.DAY_OF_MONTH, -1);
		args[1] = Long.toString(TransactionReportList.endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
		System.arraycopy(more, 0, args, 2, more.length);
		return new Intent(RuntimeEnvironment.getApplication(), report)
				.putExtra("filter_selection", "(Datetime>=? AND Datetime<=?)" + selection)
				.putExtra("filter_selection_args", args);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent i) {
		try {
			// The unchecked cast lets callers assign the screen to any activity type, and a wrong
			// type fails where it is assigned. Idling the main looper runs the work the screen
			// posted during setup.
			T a = (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return a;
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test, so callers need not handle a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The texts of a list's rows, each row's TextViews joined by "|". */
	public static List<String> rows(ListActivity a) {
		List<String> rows = new ArrayList<String>();
		// Each row is built through the adapter's getView with no view to reuse, so it shows the
		// adapter's current data.
		ListAdapter ad = a.getListAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			rows.add(texts(ad.getView(i, null, a.getListView())));
		return rows;
	}

	static String texts(View v) {
		// Views that are neither a TextView nor a ViewGroup give an empty string.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += (s.length() > 0 ? "|" : "") + texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String total(Activity a) {
		return ((TextView) a.findViewById(R.id.TextViewTotal)).getText().toString();
	}

	/** A context menu item chosen on a list row. */
	public static MenuItem rowItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The id is set to the position too, not to the row's database id, and the target
				// view is null.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Before
	public void setUp() {
		makeData();
	}

	@Test
	public void eachReportComputesItsRowsAndTotalForTheMonthAndForAFilter() {
		// an account with no record, which holds its begin balance (its minimum balance is no part of it)
		Cash_Organizer.db.insertAccount("Savings", "", Cash_Organizer._defaultcurrency, 100000, 100000, 5000, false, 0);
		ReportsList list = start(new Intent(RuntimeEnvironment.getApplication(), ReportsList.class));
		// Position 1 opens the balance line chart, which has no total and is no ListActivity, so
		// it is skipped and reports holds six screens. The 472.00E totals are 500 - 20 - 5 - 3,
		// the transfer's two halves cancelling out; Bank's 1010 USD counts as 505.00E in the net
		// worth.
		String[] totals = { "1,567.00E", null, "472.00E", "472.00E", "472.00E", "472.00E", "472.00E" };
		List<ListActivity> reports = new ArrayList<ListActivity>();
		for (int p = 0; p < 7; p++) {
			shadowOf(list.getListView()).performItemClick(p);
			Activity r = start(next(list));
			if (p != 1) {
				// the net worth is the balances at the period's end: 62 in Cash, 1010 USD in Bank, 1000 in Savings
				assertEquals(totals[p], total(r));
				reports.add((ListActivity) r);
			}
		}
		// Cash: -20 - 3 - 10 = -33. Bank's income of 510 is the salary and the transfer in, and
		// its expense is Home's -5. Last month's -5 falls outside this default period.
		assertEquals("[Cash|Bal:-33.00E|Inc:0.00E|Exp:-33.00E, Bank|Bal:505.00E|Inc:510.00E|Exp:-5.00E, Savings|Bal:0.00E|Inc:0.00E|Exp:0.00E]", rows(reports.get(0)).toString());
		// projects and categories roll up into their parents
		assertEquals("[<Without project>|497.00E, Home|-25.00E, Home [Unassigned]|-5.00E, Kitchen|-20.00E]", rows(reports.get(2)).toString());
		// Food's -28 is its own -20 and -5 plus Bread's -3; the transfer shows one row per side,
		// named by the other account.
		assertEquals("[Food|-28.00E, Food [Unassigned]|-25.00E, Bread|-3.00E, Salary|500.00E, [Cash]|10.00E, [Bank]|-10.00E]",
				rows(reports.get(3)).toString());
		// Columns are income then expense: the payee-less rows are the salary and the transfer in
		// (510) and the transfer out (-10).
		assertEquals("[<Without a payee>|510.00E|-10.00E, Shop|0.00E|-28.00E]", rows(reports.get(4)).toString());
		assertEquals(1, rows(reports.get(5)).size());

		// with the last month, and only Cash
		String[] names = { "NetWorthReportList", "TransactionReportList", "ProjectReportList", "CategoryIncomeExpenceReport",
				"IncomeExpenceByPayeeRepor", "ProfitLossStatementReport" };
		// The net worth of Cash alone is its 62; every other report sums Cash's two months, -20 -
		// 3 - 10 - 5 = -38.
		String[] cashTotals = { "62.00E", "-38.00E", "-38.00E", "-38.00E", "-38.00E", "-38.00E" };
		for (int k = 0; k < names.length; k++) {
			// reports.get(k) follows ReportsList positions 0 and 2 to 6, in the same order as
			// names; the name serves as the assertion message.
			Intent i = filtered(reports.get(k).getClass(), " AND (Account_id=?)", Long.toString(cash));
			assertEquals(names[k], cashTotals[k], total(start(i)));
		}
		// One row per month; last month had no income and only Cash's -5.
		ListActivity months = start(filtered(ProfitLossStatementReport.class, ""));
		assertEquals(2, rows(months).size());
		assertTrue(rows(months).get(0).endsWith("|0.00E|-5.00E"));
	}

	@Test
	public void theFilterIsBuiltFromTheDatesAndPickers() {
		ProjectReportList report = start(new Intent(RuntimeEnvironment.getApplication(), ProjectReportList.class)
				.putExtra("filter_selection", ""));
		// Menu item 1 opens ReportFilterActivity, and its row 0 opens the date screen, which
		// starts from the filter's current lower bound.
		shadowOf(report).clickMenuItem(1);
		Intent fi = next(report);
		ReportFilterActivity filter = start(fi);

		shadowOf(filter.getListView()).performItemClick(0);
		Intent di = next(filter);
		assertEquals(fi.getStringArrayExtra("filter_selection_args")[0], Long.toString(di.getLongExtra("filter_period_from", 0)));
		DateFilterActivity dates = start(di);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		// Picks the 1st and the 10th of last month; the expected bounds below use the same
		// conversion as filtered.
		pick(dates, R.id.FromDateLinearLayout, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		pick(dates, R.id.ToDateLinearLayout, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 10);
		dates.findViewById(R.id.bOK).performClick();
		Intent period = shadowOf(dates).getResultIntent();
		c.set(Calendar.DAY_OF_MONTH, 1);
		long from = TransactionReportList.startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET);
		c.set(Calendar.DAY_OF_MONTH, 10);
		long to = TransactionReportList.endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET);
		assertEquals(Activity.RESULT_OK, shadowOf(dates).getResultCode());
		assertEquals(from, period.getLongExtra("filter_period_from", 0));
		assertEquals(to, period.getLongExtra("filter_period_to", 0));
		// The dates' result is handed to the filter under the intent that started the date screen.
		shadowOf(filter).receiveResult(di, Activity.RESULT_OK, period);

		// each picker opens with everything chosen; leave out one row of each
		String[] leaveOut = { "Bank", "Salary", "Home", "Open Balance" };
		for (int k = 0; k < 4; k++) {
			shadowOf(filter.getListView()).performItemClick(k + 1);
			Intent pi = next(filter);
			ListActivity picker = start(pi);
			// Each list starts with every entry chosen, so clicking the named entry's row leaves
			// that entry out.
			shadowOf(picker.getListView()).performItemClick(rows(picker).indexOf(leaveOut[k] + "||"));
			picker.findViewById(R.id.bOK).performClick();
			shadowOf(filter).receiveResult(pi, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		// The Dates cell's text is copied from the screen rather than pinned.
		assertEquals("[Dates|" + rows(filter).get(0).split("\\|")[1] + ", Accounts|Cash , Categories|Unassigned Expence Income Food Bread [Cash] [Bank] , "
				+ "Projects|Unassigned Kitchen , Payees|<Without Payee> Shop ]", rows(filter).toString());
		filter.findViewById(R.id.bOK).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		// Each picker becomes an OR group in list order. The arguments follow the ? marks one for
		// one, with unassigned entries as 0 and the transfer categories as AltAmount with the
		// account ids.
		assertEquals("(Datetime>=? AND Datetime<=?) AND (Account_id=?) AND (Category_id=? OR Category_id=? OR Category_id=? OR Category_id=? "
				+ "OR Category_id=? OR AltAmount=? OR AltAmount=?) AND (Project_id=? OR Project_id=?) AND (Payee_id=? OR Payee_id=?)",
				result.getStringExtra("filter_selection"));
		assertArrayEquals(new String[] { "" + from, "" + to, "" + cash, "0", "" + expence, "" + income, "" + food, "" + bread, "" + cash, "" + bank, "0", "" + kitchen,
				"0", "" + shop }, result.getStringArrayExtra("filter_selection_args"));

		// the report takes the filter: Cash's record of the last month
		shadowOf(report).receiveResult(fi, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-5.00E", total(report));
	}

	private static void pick(DateFilterActivity dates, int row, int year, int month, int day) {
		// The row opens a DatePickerDialog, whose month is the zero-based Calendar.MONTH value.
		dates.findViewById(row).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachChartGetsTheValuesAndNamesOfItsReport() {
		Class<?>[] reports = { ProjectReportList.class, ProjectReportList.class, CategoryIncomeExpenceReport.class,
				CategoryIncomeExpenceReport.class, NetWorthReportList.class, ProfitLossStatementReport.class };
		// Menu item 3 opens the pie chart and item 4 the bar chart, as the chart class names in
		// handed show.
		int[] items = { 3, 4, 3, 4, 4, 4 };
		// Month labels are the two-digit month and the four-digit year, joined by a dot.
		String last = String.format("%1$tm.%1$tY", day(-1, 5, 0)), now = String.format("%1$tm.%1$tY", day(0, 5, 0));
		// the pies get hundredths, the bars whole units; the net worth bar gets each month's amounts
		String[] handed = { "ProjectReportPie Project Report: <Without project>, 492.00E=49200.0 Home, -5.00E=-500.0 Kitchen, -20.00E=-2000.0",
				"ProjectReportBar Project Report: <Without project>, 492.00E=492.0 Home, -5.00E=-5.0 Kitchen, -20.00E=-20.0",
				"CategoryIncomeExpenceReportPie Project Report: Food, -30.00E=-3000.0 Bread, -3.00E=-300.0 Salary, 500.00E=50000.0",
				"CategoryIncomeExpenceReportBar Income/Expense by Category: Food, -30.00E=-30.0 Bread, -3.00E=-3.0 Salary, 500.00E=500.0",
				"NetWorthReportBar Net Worth: " + last + "=-5.0 " + now + "=472.0",
				"ProfitLossStatementReportBar Income: " + last + "=0.0 " + now + "=510.0; Expense: " + last + "=-5.0 " + now + "=-38.0" };
		for (int k = 0; k < reports.length; k++) {
			Activity report = start(filtered(reports[k], ""));
			shadowOf(report).clickMenuItem(items[k]);
			// Cleared just before the chart starts, so made() lists only that chart's series.
			Made.series.clear();
			Activity chart = start(next(report));
			assertEquals(handed[k], chart.getClass().getSimpleName() + " " + made());
			chart.finish();
			// Finishing a chart without setting a result leaves RESULT_CANCELED.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(chart).getResultCode());
		}

		// a parent with no records of its own: its children's amounts are not given to it a second time
		Intent[] childOnly = { filtered(ProjectReportList.class, " AND (Project_id=?)", Long.toString(kitchen)),
				filtered(CategoryIncomeExpenceReport.class, " AND (Category_id=?)", Long.toString(bread)) };
		// The rows keep the rolled-up amounts, while the pie slices give a parent only its own
		// records, here 0.
		String[] listed = { "[<Without project>|0.00E, Home|-20.00E, Kitchen|-20.00E]", "[Food|-3.00E, Bread|-3.00E]" };
		String[] slices = { "ProjectReportPie Project Report: <Without project>, 0.00E=0.0 Home, -20.00E=0.0 Kitchen, -20.00E=-2000.0",
				"CategoryIncomeExpenceReportPie Project Report: Food, -3.00E=0.0 Bread, -3.00E=-300.0" };
		for (int k = 0; k < childOnly.length; k++) {
			ListActivity report = start(childOnly[k]);
			assertEquals(listed[k], rows(report).toString());
			shadowOf(report).clickMenuItem(3);
			Made.series.clear();
			assertEquals(slices[k], start(next(report)).getClass().getSimpleName() + " " + made());
		}
	}

	/** The series made since the last clear, as "title: category=value ...; title: ...". */
	private static String made() {
		String s = "";
		for (CategorySeries c : Made.series) {
			s += (s.isEmpty() ? "" : "; ") + c.getTitle() + ":";
			for (int i = 0; i < c.getItemCount(); i++)
				s += " " + c.getCategory(i) + "=" + c.getValue(i);
		}
		return s;
	}

	/** Keeps each CategorySeries made: the data the chart screens hand to the chart library. */
	@Implements(value = CategorySeries.class, isInAndroidSdk = false)
	public static class Made {
		static List<CategorySeries> series = new ArrayList<CategorySeries>();
		@RealObject CategorySeries real;

		@Implementation
		protected void __constructor__(String title) {
			series.add(real);
			// Runs the real constructor after recording, so each kept series behaves as usual.
			Shadow.invokeConstructor(CategorySeries.class, real, ClassParameter.from(String.class, title));
		}
	}

	@Test
	public void theBalanceLineHasEachAccountsBalanceAtTheEndOfEachDay() {
		ReportsList list = start(new Intent(RuntimeEnvironment.getApplication(), ReportsList.class));
		// Position 1 of ReportsList is the balance line, with one series per account and one value
		// per day of this month.
		shadowOf(list.getListView()).performItemClick(1);
		Made.series.clear();
		start(next(list));
		CategorySeries[] month = Made.series.toArray(new CategorySeries[0]);
		int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		assertEquals("Cash", month[0].getTitle());
		assertEquals(days, month[0].getItemCount());
		// balances in the account's own currency; the scheduled templates are left out
		assertEquals(62.0, month[0].getValue(0), 0);
		assertEquals(1010.0, month[1].getValue(days - 1), 0);

		Made.series.clear();
		start(filtered(AccountBalanceReportLine.class, " AND (Account_id=?)", Long.toString(cash)));
		CategorySeries[] two = Made.series.toArray(new CategorySeries[0]);
		assertEquals(1, two.length);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Two months of daily points: index last - 1 is last month's final day, and index last is
		// this month's first.
		assertEquals(last + days, two[0].getItemCount());
		// Day 4 of last month still holds 100, and the -5 on day 5 brings it to 95. That holds to
		// the month's end, since the templates on days 15 and 20 are not counted; day 1 of this
		// month ends at 62.
		assertEquals(100.0, two[0].getValue(3), 0);
		assertEquals(95.0, two[0].getValue(4), 0);
		assertEquals(95.0, two[0].getValue(last - 1), 0);
		assertEquals(62.0, two[0].getValue(last), 0);
	}

	@Test
	public void viewRecordsListsTheRowsOfAReportLineAndOpensThemForEdit() {
		ProjectReportList projects = start(filtered(ProjectReportList.class, ""));
		// Context item 1 on row 1, Home, lists its records; Home's own -5 and Kitchen's -20 make
		// -25 in two rows.
		projects.onContextItemSelected(rowItem(1, 1));
		ListActivity homeRecords = start(next(projects));
		// Home with its subproject Kitchen
		assertEquals("-25.00E", total(homeRecords));
		assertEquals(2, rows(homeRecords).size());
		shadowOf(homeRecords.getListView()).performItemClick(0);
		Intent edit = next(homeRecords);
		assertEquals(TransTabs.class.getName(), edit.getComponent().getClassName());

		CategoryIncomeExpenceReport categories = start(filtered(CategoryIncomeExpenceReport.class, ""));
		// Row 0 is Food: the -20, -5 and -5 Food records and Bread's -3 give -33 in four rows.
		categories.onContextItemSelected(rowItem(1, 0));
		ListActivity foodRecords = start(next(categories));
		assertEquals("-33.00E", total(foodRecords));
		assertEquals(4, rows(foodRecords).size());

		TransactionReportList records = start(filtered(TransactionReportList.class, ""));
		// Six records this month, both transfer halves among them, plus one last month; the
		// opening balance and the scheduled templates fall outside.
		assertEquals(7, rows(records).size());
		shadowOf(records.getListView()).performItemClick(0);
		assertEquals(TransTabs.class.getName(), next(records).getComponent().getClassName());

		// New Record (the old editor): the list reloads with the new record
		shadowOf(foodRecords).clickMenuItem(1);
		Trans trans = start(next(foodRecords));
		shadowOf(trans.getListView()).performItemClick(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(trans.getListView()).performItemClick(3);
		shadowOf(trans).receiveResult(next(trans), Activity.RESULT_OK, new Intent().putExtra("result", "-7"));
		shadowOf(trans.getListView()).performItemClick(4);
		shadowOf(trans).receiveResult(next(trans), Activity.RESULT_OK, new Intent().putExtra("_id", food));
		trans.findViewById(R.id.bOK).performClick();
		// The result goes back under Trans's own start intent; -33 and the new -7 give -40 in five
		// rows.
		shadowOf(foodRecords).receiveResult(trans.getIntent(), shadowOf(trans).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-40.00E", total(foodRecords));
		assertEquals(5, rows(foodRecords).size());
	}

	@Test
	public void theBalanceListAndTheMonthlyReportsOpenWithAFilter() {
		// Bank's rows are the salary, Home's food record and the transfer in: 500 - 5 + 10 =
		// 505.00E.
		ListActivity balances = start(filtered(AccountBalanceReportList.class, " AND (Account_id=?)", Long.toString(bank)));
		assertEquals(3, rows(balances).size());
		assertEquals("505.00E", total(balances));
		Class<?>[] monthly = { MonthlyBudgetReport.class, MonthlyCategoriesReport.class, MonthlyProjectReport.class };
		for (Class<?> m : monthly) {
			ListActivity report = start(filtered(m, ""));
			// Monthly reports have one row per month; this month's 472 and last month's -5 make
			// 467.00E.
			assertEquals(2, rows(report).size());
			assertEquals("467.00E", total(report));
		}

		// fifteen months, past a new year: this month's records are on the last row
		Calendar c = Calendar.getInstance();
		// Fourteen months back plus this one make 15 rows; only the lower bound of the filter is
		// replaced.
		c.add(Calendar.MONTH, -14);
		c.set(Calendar.DAY_OF_MONTH, 1);
		String from = Long.toString(TransactionReportList.startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
		String now = String.format("%1$tm.%1$tY", Calendar.getInstance());
		for (Class<?> m : monthly) {
			Intent i = filtered(m, "");
			List<String> months = rows((ListActivity) start(i.putExtra("filter_selection_args",
					new String[] { from, i.getStringArrayExtra("filter_selection_args")[1] })));
			assertEquals(15, months.size());
			// This month's income is 500 + 10, and its expense is -20 - 5 - 3 - 10.
			assertEquals(m.getSimpleName(), now + "|510.00E|-38.00E", months.get(14));
		}
	}
}
