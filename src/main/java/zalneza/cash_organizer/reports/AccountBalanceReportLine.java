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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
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
	private List<Long> _accid = new ArrayList<Long>();
	private List<String> _acclist = new ArrayList<String>();
	private List<Long> _accbalance = new ArrayList<Long>();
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
	 * in SelectionArgs), or all accounts when it names none, with their opening balances.
	 */
	protected int acc_num() {
		int n = Selection.split("Account_id").length - 1;
		List<String> ids = Arrays.asList(SelectionArgs).subList(2, 2 + n);
		_accid.clear();
		_acclist.clear();
		_accbalance.clear();
		Cursor acc = db.getAllAccouts(true);
		while (acc.moveToNext()) {
			if (n == 0 || ids.contains(acc.getString(0))) {
				_accid.add(acc.getLong(0));
				_acclist.add(acc.getString(1));
				_accbalance.add(acc.getLong(5));
			}
		}
		acc.close();
		return _accid.size();
	}

	/**
	 * The running balance of the k-th account after its last record dated at or before the
	 * moment, or its opening balance when it has none yet.
	 */
	protected long get_acc_bal(int k, long moment) {
		Cursor c1 = db.db().query("Transactions", new String[] { "Balance" },
				"Desc>=-1 AND Account_id=? AND Datetime<=?",
				new String[] { String.valueOf(_accid.get(k)), String.valueOf(moment) },
				null, null, "Datetime DESC, _id DESC", "1");
		long bal = c1.moveToFirst() ? c1.getLong(0) : _accbalance.get(k);
		c1.close();
		return bal;
	}

	protected void show() {
		long from = Long.parseLong(SelectionArgs[0]), to = Long.parseLong(SelectionArgs[1]);
		Calendar c = Calendar.getInstance();
		int offset = c.get(Calendar.ZONE_OFFSET);
		((TextView) findViewById(R.id.TextViewDate)).setText(
				df.format(from - offset) + "-" + df.format(to - offset));

		// the end of each day, made like the filter's bounds, and its label
		List<Long> ends = new ArrayList<Long>();
		List<String> days = new ArrayList<String>();
		SimpleDateFormat day_format = new SimpleDateFormat("dd.MM", Locale.getDefault());
		c.setTimeInMillis(from - offset);
		while (ends.isEmpty() || ends.get(ends.size() - 1) < to) {
			days.add(day_format.format(c.getTime()));
			c.add(Calendar.DAY_OF_MONTH, 1);
			ends.add(Math.min(TransactionReportList.startOfDay(c).getTimeInMillis() + offset - 1, to));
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
			// balances are in hundredths
			dataset[k] = new CategorySeries(_acclist.get(k));
			for (int d = 0; d < ends.size(); d++)
				dataset[k].add(days.get(d), get_acc_bal(k, ends.get(d)) / 100.);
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
