package zalneza.cash_organizer.reports;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.ReportFilterActivity;
import zalneza.cash_organizer.SaveReport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;
import org.zalneza.renderer.SimpleSeriesRenderer;

/**
 * Draws one line per account: its balance, in its own currency, at the end of each day of the
 * filter's period. An empty filter means the current month.
 */
public class AccountBalanceReportLine extends Activity {
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	private static final int FILTER_REQUEST = 1;
	private static final int SAVE_REPORT_REQUEST = 12;
	String Selection;
	String[] SelectionArgs;
	DBAdapter db;
	private long[] _accid;
	private CharSequence[] _acclist;
	private long[] _accbalance;
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xy_chart);
		Bundle extras = getIntent().getExtras();
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		if (Selection == null || Selection.equals("")) {
			// from the 1st to the last day of this month, stored like the filter's dates: local
			// time plus ZONE_OFFSET
			Selection = "(Datetime>=? AND Datetime<=?)";
			SelectionArgs = new String[2];
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			SelectionArgs[0] = Long.toString(TransactionReportList.startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			SelectionArgs[1] = Long.toString(TransactionReportList.endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
		}
		db = Cash_Organizer.db;
		show();
	}

	/**
	 * Takes the accounts that the filter's Account_id terms name (their ids follow the two dates
	 * in SelectionArgs, in the order of the accounts list), or all accounts when it names none,
	 * with their opening balances.
	 */
	protected int acc_num() {
		int j = 0;
		Cursor acc = db.getAllAccouts(true);
		String _separated[] = Selection.split("Account_id");
		int n = _separated.length != 1 ? _separated.length - 1 : acc.getCount();
		_acclist = new CharSequence[n];
		_accid = new long[n];
		_accbalance = new long[n];
		try {
			while (acc.moveToNext() && j < n) {
				if (_separated.length == 1 || acc.getLong(0) == Long.parseLong(SelectionArgs[2 + j])) {
					_accid[j] = acc.getLong(0);
					_acclist[j] = acc.getString(1);
					_accbalance[j] = acc.getLong(5);
					j++;
				}
			}
		} finally {
			acc.close();
		}
		return n;
	}

	/**
	 * The running balance of the account before the period starts: that of its last record
	 * (scheduled ones left out) dated before it, or the opening balance that acc_num read.
	 */
	protected long get_acc_bal(int k) {
		Cursor c1 = db.db().query("Transactions", new String[] { "Balance" },
				"Desc>=-1 AND Datetime<? AND Account_id=?",
				new String[] { SelectionArgs[0], String.valueOf(_accid[k]) },
				null, null, "Datetime ASC, _id ASC");
		long bal = c1.moveToLast() ? c1.getLong(0) : _accbalance[k];
		c1.close();
		return bal;
	}

	/**
	 * Days of the period, both ends counted; the bounds are read back as local dates.
	 */
	protected int day_num() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(SelectionArgs[0]) - c.get(Calendar.ZONE_OFFSET));
		int _from_year = c.get(Calendar.YEAR);
		int _start_day = c.get(Calendar.DAY_OF_YEAR);
		c.setTimeInMillis(Long.parseLong(SelectionArgs[1]) - c.get(Calendar.ZONE_OFFSET));
		int _to_year = c.get(Calendar.YEAR);
		int _days = c.get(Calendar.DAY_OF_YEAR) - _start_day + 1;
		// add the length of every year before the last one
		for (int i = _from_year; i < _to_year; i++) {
			c.set(i, Calendar.DECEMBER, 31);
			_days += c.get(Calendar.DAY_OF_YEAR);
		}
		return _days;
	}

	protected void show() {
		long from = Long.parseLong(SelectionArgs[0]);
		Calendar c = Calendar.getInstance();
		int offset = c.get(Calendar.ZONE_OFFSET);
		((TextView) findViewById(R.id.TextViewDate)).setText(
				df.format(from - offset) + "-" + df.format(Long.parseLong(SelectionArgs[1]) - offset));

		// the end of each day, made like the filter's bounds, and its label
		int xd = day_num();
		long[] ends = new long[xd];
		String[] days = new String[xd];
		SimpleDateFormat day_format = new SimpleDateFormat("dd.MM", Locale.getDefault());
		c.setTimeInMillis(from - offset);
		for (int d = 0; d < xd; d++) {
			days[d] = day_format.format(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
			ends[d] = TransactionReportList.startOfDay(c).getTimeInMillis() + offset - 1;
		}

		int[] def_colors = new int[] { Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN };
		Random random = new Random();
		float font_scale = getBaseContext().getResources().getDisplayMetrics().density;
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize((int) (12 * font_scale));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setLegendTextSize((int) (14 * font_scale));
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		CategorySeries[] dataset = new CategorySeries[acc_num()];
		for (int k = 0; k < dataset.length; k++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(k < def_colors.length ? def_colors[k]
					: Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			renderer.addSeriesRenderer(r);
			// the period's records in the order of the running balance, which each one carries
			long bal = get_acc_bal(k);
			Cursor t = db.db().query("Transactions", new String[] { "Datetime", "Balance" },
					"Desc>=-1 AND Datetime>=? AND Datetime<=? AND Account_id=?",
					new String[] { SelectionArgs[0], SelectionArgs[1], String.valueOf(_accid[k]) },
					null, null, "Datetime ASC, _id ASC");
			t.moveToFirst();
			// balances are in hundredths
			dataset[k] = new CategorySeries(_acclist[k].toString());
			for (int d = 0; d < xd; d++) {
				for (; !t.isAfterLast() && t.getLong(0) <= ends[d]; t.moveToNext())
					bal = t.getLong(1);
				dataset[k].add(days[d], bal / 100.);
			}
			t.close();
		}
		LinearLayout chart = (LinearLayout) findViewById(R.id.chart);
		chart.removeAllViews();
		chart.addView(new GraphicalView(this, new LineChart(dataset, renderer)),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, FILTER_REQUEST, 0, getString(R.string.Customize));
		menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case FILTER_REQUEST:
			i = new Intent(this, ReportFilterActivity.class);
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(i, FILTER_REQUEST);
			return true;
		case SAVE_REPORT_REQUEST:
			i = new Intent(this, SaveReport.class);
			// the name ReportCenterTabs opens this report by
			i.putExtra("Report", getResources().getStringArray(R.array.reports)[1]);
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(i, SAVE_REPORT_REQUEST);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) {
			Selection = data.getStringExtra(EXTRA_FILTER_SELECTION);
			SelectionArgs = data.getStringArrayExtra(EXTRA_FILTER_SELECTION_ARGS);
			show();
		}
	}
}
