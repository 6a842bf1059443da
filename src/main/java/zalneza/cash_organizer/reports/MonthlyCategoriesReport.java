/*
 * Shows, per calendar month, the income and expense totals of transactions that match a date-range
 * filter, plus their net sum and the date range. The filter arrives as a WHERE fragment and its
 * arguments; an empty fragment means the current month. Whose first two arguments are always the
 * from and to times in milliseconds. A background task builds a fresh adapter by walking
 * date-ordered rows month by month and converting foreign-currency amounts, then swaps it onto the
 * list on the UI thread. Menus re-run the load with a new filter, chart the monthly expenses, save
 * the filter, or open one month's records.
 */
package zalneza.cash_organizer.reports;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.ReportFilterActivity;
import zalneza.cash_organizer.SaveReport;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthlyCategoriesReport extends ListActivity {

	TextView date_tv, total_tv;
	/**
	 * Shares its value with FILTER_REQUEST, but the two are told apart by which menu callback
	 * receives them: context menu versus options menu.
	 */
	private static final int VIEW_TRANS = Menu.FIRST;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	/**
	 * The adapter on screen; it is replaced only in onPostExecute, so it stays null until the
	 * first load finishes.
	 */
	private ProfitLossReportAdapter mAdapter;
	/**
	 * Filled on the background thread so the adapter being displayed is never changed off the UI
	 * thread.
	 */
	private ProfitLossReportAdapter mLoadingAdapter;
	private static final int MENU_QUIT = 0;
	private static final int FILTER_REQUEST = Menu.FIRST;
	private static final int SHOW_PIE_REQUEST = Menu.FIRST + 2;
	private static final int SHOW_GRAF_REQUEST = Menu.FIRST + 3;
	private static final int VIEW_TRANS_REPORT_REQUEST = Menu.FIRST + 10;
	private static final int SAVE_REPORT_REQUEST = Menu.FIRST + 11;
	public static final String FILTER = "filter";
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	/**
	 * WHERE fragment whose first two placeholders are the from and to bounds in milliseconds;
	 * month_num, orderData, prepareFilter and onPostExecute all parse SelectionArgs[0] and [1]
	 * that way.
	 */
	String Selection;
	String[] SelectionArgs;
	/**
	 * Per-month filter built by prepareFilter for the records screen.
	 */
	String newSelection;
	String[] newSelectionArgs;
	public static final String VALUES = "values";
	public static final String PROJECTNAMES = "ProjectNames";
	double[] xdata;
	List<double[]> values = new ArrayList<double[]>();
	DBAdapter db;
	Cursor c;
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	/**
	 * Net of all monthly income and expense sums, in hundredths of the default currency.
	 */
	long _total = 0;
	private ProgressDialog progressDialog;
	backgroundLoadListView bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry this extra; an empty string selects the default filter
		// below.
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);

		setContentView(R.layout.monthly_category_report_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		total_tv = (TextView) findViewById(R.id.TextViewTotal);
		date_tv = (TextView) findViewById(R.id.TextViewDate);
		if (Selection.equals("")) {
			// default filter: the current month
			Selection = "(Datetime>=? AND Datetime<=?)";
			SelectionArgs = new String[2];
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.DATE, 1);
			SelectionArgs[0] = Long.toString(startOfDay(c).getTimeInMillis());
			cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
			// Adding a month and going back one day lands on the month's last day, for example day
			// 30 in a 30-day month, then widened to 23:59:59.999.
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DATE, -1);
			SelectionArgs[1] = Long.toString(endOfDay(c).getTimeInMillis());
			cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
		}

		db = new DBAdapter(this);
		db = Cash_Organizer.db;
		_defaultcurrency = PreferenceManager.getDefaultSharedPreferences(this)
				.getLong("Default_currency", 0);
		// The symbol is column 3 of the currency row whose column 0 equals the default currency
		// id; if no row matches it stays null.
		Cursor cur = db.getAllCurrencies();
		if (cur.moveToFirst())
			do {
				if (_defaultcurrency == cur.getLong(0))
					_defaultcurrencysymbl = cur.getString(3);
			} while (cur.moveToNext());
		cur.close();

		try {
			if (bg != null) {
				bg.cancel(true);
			}
			bg = new backgroundLoadListView();
			bg.execute();
		} catch (Throwable t) {
			Log.e("db", t.toString());
		}
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, FILTER_REQUEST, 0, "Customize");
		menu.add(0, SAVE_REPORT_REQUEST, 0, "Save Customize");
		menu.add(0, SHOW_GRAF_REQUEST, 0, "Show graf");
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
			this.startActivityForResult(i, FILTER_REQUEST);
			return true;
		case SHOW_GRAF_REQUEST:
			int ii = 0;
			// Two passes: one counts the type-0 rows to size the arrays, the next fills them.
			for (itemdata currentPr : mAdapter.mData)
				if (currentPr.type == 0)
					ii++;
			double[] values = new double[ii];
			String[] ProjectNames = new String[ii];
			ii = 0;
			for (itemdata currentPr : mAdapter.mData)
				if (currentPr.type == 0) {
					// Expense sums are passed unscaled, in hundredths, and are zero or negative.
					values[ii] = (double) currentPr.expence_amount;
					ProjectNames[ii] = currentPr.desc;
					ii++;
				}
			Intent bar_intetnt = new Intent(MonthlyCategoriesReport.this,
					ProjectReportBar.class);
			bar_intetnt.putExtra(VALUES, values);
			bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
			startActivityForResult(bar_intetnt, FILTER_REQUEST);
			return true;
		case SAVE_REPORT_REQUEST:
			i = new Intent(this, SaveReport.class);
			i.putExtra("Report", "Monthly Income & Expence Category");
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			this.startActivityForResult(i, SAVE_REPORT_REQUEST);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == FILTER_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Selection = extras.getString(EXTRA_FILTER_SELECTION);
				SelectionArgs = extras
						.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
				try {
					if (bg != null) {
						// The old task's dialog is dismissed here because a cancelled AsyncTask
						// does not run onPostExecute, where the dialog would otherwise be closed.
						progressDialog.dismiss();
						bg.cancel(true);
					}
					bg = new backgroundLoadListView();
					bg.execute();
				} catch (Throwable t) {
					Log.e("db", t.toString());
				}

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	static class CatViewHolder {
		TextView t;
		TextView income_tv;
		TextView expence_tv;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.add(0, VIEW_TRANS, 0, "View Records");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		long _date;
		Intent i;
		switch (item.getItemId()) {
		case VIEW_TRANS:
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The stored id is the last millisecond of the row's month, so prepareFilter receives
			// a month-end time.
			_date = mAdapter.getId(mi.position);
			prepareFilter(_date);
			i = new Intent(this, ProjectTransReportList.class);
			i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
			startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Keeps its own list and overrides getCount, getItem and getItemId, so ArrayAdapter's internal
	 * list is never used.
	 */
	class ProfitLossReportAdapter extends ArrayAdapter {
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;

		public ProfitLossReportAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Overridden so clearing empties mData, the list the overrides below read from.
		 */
		@Override
		public void clear() {
			mData.removeAll(mData);
		}

		public void addItem(long _id, String _desc, String _note,
				long _expamount, long _incamount, int _type) {
			itemdata i = new itemdata();
			i.id = _id;
			i.desc = _desc;
			i.note = _note;
			i.expence_amount = _expamount;
			i.income_amount = _incamount;
			i.type = _type;
			mData.add(i);
		}

		public void delItem(int position) {
			mData.remove(position);
		}

		public void delAllItem() {
			mData.removeAll(mData);
		}

		/**
		 * Moves the item at pos2 up to pos1 and shifts the items between them one place down; does
		 * nothing when pos1 >= pos2.
		 */
		public void exchangeItems(int pos1, int pos2) {
			itemdata id = new itemdata();

			if (pos1 < pos2) {
				id = mData.get(pos2);
				for (int i = pos2; i > pos1; i--) {
					mData.set(i, mData.get(i - 1));
				}
				mData.set(pos1, id);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			getItemViewType(position);

			CatViewHolder holder;

			// View-holder reuse: the child views are looked up once per inflated row and kept in
			// its tag.
			if (convertView == null) {
				holder = new CatViewHolder();
				convertView = mInflater.inflate(
						R.layout.payee_report_list_item, null);
				holder.t = (TextView) convertView
						.findViewById(R.id.TextView01);

				holder.income_tv = (TextView) convertView
						.findViewById(R.id.TextView02);
				holder.expence_tv = (TextView) convertView
						.findViewById(R.id.TextView03);
				convertView.setTag(holder);
			} else
				holder = (CatViewHolder) convertView.getTag();

			holder.t.setText(mData.get(position).desc);
			DecimalFormat twoD = new DecimalFormat("#0.00");
			twoD.setMinimumFractionDigits(2);
			twoD.setMinimumIntegerDigits(1);
			// Amounts are in hundredths, so 12345 is shown as 123.45 followed by the currency
			// symbol.
			holder.income_tv.setText(""
					+ twoD.format(mData.get(position).income_amount / 100.0)
					+ _defaultcurrencysymbl);
			holder.expence_tv.setText(""
					+ twoD.format(mData.get(position).expence_amount / 100.0)
					+ _defaultcurrencysymbl);
			// Zero and positive amounts are black; negative ones are drawn in a reddish colour.
			if (mData.get(position).income_amount >= 0)
				holder.income_tv.setTextColor(Color.BLACK);
			else
				holder.income_tv.setTextColor(Color.rgb(191, 54, 4));
			if (mData.get(position).expence_amount >= 0)
				holder.expence_tv.setTextColor(Color.BLACK);
			else
				holder.expence_tv.setTextColor(Color.rgb(191, 54, 4));
			return convertView;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position, not the stored id; use getId for the month-end time.
			return position;
		}

		public long getId(int position) {
			return mData.get(position).id;
		}

		public int getType(int position) {
			return mData.get(position).type;
		}

		public String getDesc(int position) {
			return mData.get(position).desc;
		}

	}

	public class itemdata {
		public long id;
		public int type;
		public String desc;
		public long expence_amount;
		public long income_amount;
		public String note;
	}

	/**
	 * Copies the current filter and narrows its first two arguments to the month of __date: from
	 * 00:00 on that month's first day up to __date itself. Any further arguments are kept
	 * unchanged.
	 */
	protected void prepareFilter(long __date) {
		newSelection = Selection;
		newSelectionArgs = new String[SelectionArgs.length];
		for (int i = 0; i < SelectionArgs.length; i++) {
			newSelectionArgs[i] = SelectionArgs[i];
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(__date);
		cal.set(Calendar.DATE, 1);

		cal = startOfDay(cal);

		newSelectionArgs[0] = Long.toString(cal.getTimeInMillis());
		newSelectionArgs[1] = Long.toString(__date);
	}

	private void filldata() {
		mLoadingAdapter = new ProfitLossReportAdapter(this, 0);
		orderData();

	}

	private void orderData() {
		mLoadingAdapter.clear();

		// Rows come back in ascending Datetime order, which the month loop below depends on to
		// consume the cursor only once.
		Cursor tc = db.db().query("Transactions",
				new String[] { "Datetime", "Amount", "Account_id",
						"AltAmount", "AltCurrencyID" },
				"Desc>=0 AND " + Selection,
				SelectionArgs, null, null,
				"Datetime" + " ASC");
		_total = 0;
		// With no matching rows no items are added and the total stays 0.
		if (tc.moveToFirst()) {
			long _from_date = Long.parseLong(SelectionArgs[0]);
			Cursor ac;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(_from_date);
			int _from_year = cal.get(Calendar.YEAR);
			int _from_month = cal.get(Calendar.MONTH);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM.yyyy",
					Locale.ENGLISH);

			// sum the transactions of each month up to the month's last millisecond
			for (int i = 0; i < month_num(); i++) {
				// Example: with a start in March, i = 0 sets April 1 at 00:00 and subtracts 1 ms,
				// giving 31 March 23:59:59.999. Lenient Calendar carries month 12 and above into
				// the next year.
				cal.setTimeInMillis(_from_date);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, _from_month + i + 1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal = startOfDay(cal);
				cal.setTimeInMillis(cal.getTimeInMillis() - 1);
				long expam = 0;
				long incam = 0;
				// Rows are consumed while they fall before the boundary; the cursor keeps its
				// place for the next month.
				while (!tc.isAfterLast()
						&& (tc.getLong(0) < cal.getTimeInMillis())) {
					ac = db.getAccout(tc.getLong(2));
					if (ac.moveToFirst()) {
						// Accounts in another currency have their amount multiplied by the rate
						// into the default currency, and the product is truncated to a long.
						if (_defaultcurrency != ac.getLong(3)) {
							// Positive amounts count as income; zero and negative ones count as
							// expense.
							if (tc.getLong(1) > 0) {
								incam = incam
										+ ((long) (tc.getLong(1) * db
												.getCurrencyRate(
														ac.getLong(3),
														_defaultcurrency)));
							} else {
								expam = expam
										+ ((long) (tc.getLong(1) * db
												.getCurrencyRate(
														ac.getLong(3),
														_defaultcurrency)));
							}
						} else {
							if (tc.getLong(1) > 0)
								incam += tc.getLong(1);
							else
								expam += tc.getLong(1);
						}
					}
					ac.close();
					tc.moveToNext();
				}

				// The row id is the month's last millisecond, and its label is the month as
				// MM.yyyy.
				mLoadingAdapter.addItem(cal.getTimeInMillis(),
						dateFormat.format(cal.getTime()), "", expam, incam, 0);
				// Expense sums are not positive, so this accumulates income minus expense.
				_total += expam + incam;
			}

		}
		tc.close();
		DecimalFormat twoD = new DecimalFormat("#0.00");
		twoD.setMinimumFractionDigits(2);
	}

	/**
	 * Counts calendar months spanned, inclusive. For example, November of one year (10) to
	 * February of the next (1) gives 12 + 1 − 10 + 1 = 4.
	 */
	protected int month_num() {
		long _from_date = Long.parseLong(SelectionArgs[0]);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_from_date);
		int _from_year = c.get(Calendar.YEAR);
		int _from_month = c.get(Calendar.MONTH);

		long _to_date = Long.parseLong(SelectionArgs[1]);
		c.setTimeInMillis(_to_date);
		int _to_year = c.get(Calendar.YEAR);
		int _to_month = c.get(Calendar.MONTH);

		return ((_to_year - _from_year) * 12) + _to_month - _from_month + 1;
	}

	/**
	 * Mutates the given Calendar and returns that same object.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}

	public static Calendar endOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);

		return c;
	}

	/**
	 * Runs filldata off the UI thread, with a spinner dialog shown before and dismissed after.
	 */
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void v) {
			progressDialog.dismiss();
			// The adapter built in the background becomes the visible one only here, on the UI
			// thread.
			mAdapter = mLoadingAdapter;
			setListAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			DecimalFormat twoD = new DecimalFormat("#0.00");
			twoD.setMinimumFractionDigits(2);
			twoD.setMinimumIntegerDigits(1);
			total_tv.setText(twoD.format(((double) _total) / 100.0)
					+ _defaultcurrencysymbl);
			DateFormat df = android.text.format.DateFormat
					.getDateFormat(MonthlyCategoriesReport.this);
			Date dfrom = new Date();
			Date dto = new Date();
			dfrom.setTime(Long.parseLong(SelectionArgs[0]));
			dto.setTime(Long.parseLong(SelectionArgs[1]));
			// Dates are formatted with the device's short date format.
			date_tv.setText(df.format(dfrom) + "-" + df.format(dto));
		}

		@Override
		protected void onPreExecute() {
			// Create a ProgressDialog que mostrará un aviso de loading
			progressDialog = new ProgressDialog(MonthlyCategoriesReport.this);
			// The dialog cannot be dismissed by the user; it is kept in a field so
			// onActivityResult can close it when it cancels this task.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			filldata();

			return null;
		}
	}
}
