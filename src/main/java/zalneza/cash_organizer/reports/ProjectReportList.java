/*
 * Shows money spent or received per project within a report filter as an indented tree, with every
 * amount converted to the default currency. onCreate reads the filter from its intent, or builds
 * the current month when the filter is empty. It fills a per-account exchange-rate cache and then
 * starts backgroundLoadListView. On a worker thread that task runs filldata/orderData to build a
 * fresh ProjectReportAdapter, and on the UI thread it attaches the adapter and shows the total and
 * date range. The menus reuse the shared Selection/SelectionArgs to open the filter editor, save
 * the report, build pie or bar chart arrays, or narrow the filter to one project subtree for a
 * transaction list.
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProjectReportList extends ListActivity {

	/**
	 * Replaced on every load by filldata on the worker thread and attached to the list only in
	 * onPostExecute, so the menu handlers see the rows of the last finished load.
	 */
	private ProjectReportAdapter mAdapter;
	/**
	 * These constants are both menu item ids and request codes; the pie and bar charts are also
	 * started with FILTER_REQUEST, so their results pass through the filter branch of
	 * onActivityResult.
	 */
	private static final int FILTER_REQUEST = 1;
	private static final int VIEW_TRANS_REPORT_REQUEST = 11;
	private static final int SHOW_PIE_REQUEST = 3;
	private static final int SHOW_GRAF_REQUEST = 4;
	private static final int SAVE_REPORT_REQUEST = 12;
	/**
	 * Id of the only context menu item.
	 */
	private static final int VIEW_TRANS = Menu.FIRST;
	private static final int MENU_QUIT = 0;

	/**
	 * Keys used for the incoming intent, for the filter editor and its result, and for the
	 * drill-down intent.
	 */
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";

	/**
	 * Keys under which the chart activities receive their data.
	 */
	public static final String PROJECTNAMES = "ProjectNames";
	public static final String PROJIDS = "project_ids";
	public static final String VALUES = "values";
	public static final String DATES = "dates";
	public static final String FILTER = "filter";

	/**
	 * Filled once by init with one entry per account; getCurrExcRate searches it for every
	 * transaction row, so no database lookup happens per row.
	 */
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();

	/**
	 * Selection is an SQL WHERE fragment with ? placeholders, bound in order to SelectionArgs; the
	 * first two args are expected to be the Datetime bounds.
	 */
	String[] SelectionArgs;
	String[] newSelectionArgs;
	String Selection;
	/**
	 * newSelection and newSelectionArgs are written by prepareFilter and sent to the transaction
	 * list.
	 */
	String newSelection;
	List<double[]> values = new ArrayList<double[]>();
	double[] xdata;

	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();

	TextView date_tv;
	TextView total_tv;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	/**
	 * Sum of the project sums in hundredths of the default currency; it is shown divided by 100.
	 */
	long _total = 0;
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
			Locale.getDefault());
	/**
	 * Date-range label built in onPostExecute and passed to the pie chart.
	 */
	static String dates;

	NumberFormat twoD;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		// The extra must be present, because equals is called on it below.
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		twoD = Cash_Organizer.twoD;

		setContentView(R.layout.project_report_list);

		getListView().setEmptyView(findViewById(R.id.empty));
		total_tv = (TextView) findViewById(R.id.TextViewTotal);
		date_tv = (TextView) findViewById(R.id.TextViewDate);

		// An empty filter becomes the current month, from day 1 at 00:00:00.000 to the last day at
		// 23:59:59.999.
		if (Selection.equals("")) {
			Selection = "(Datetime>=? AND Datetime<=?)";
			SelectionArgs = new String[2];
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.DAY_OF_MONTH, 1);
			// The raw zone offset is added to each bound to match how Datetime values are
			// compared; onPostExecute subtracts it again before formatting.
			SelectionArgs[0] = Long.toString((startOfDay(c).getTimeInMillis()
					+ c.get(Calendar.ZONE_OFFSET)));
			cFrom.setTimeInMillis((startOfDay(c).getTimeInMillis() + c
					.get(Calendar.ZONE_OFFSET)));
			c.add(Calendar.MONTH, 1);
			// The day was set to 1 first, so adding a month cannot clamp; one month forward and
			// one day back gives the last day, e.g. day 30 of a 30-day month.
			c.add(Calendar.DAY_OF_MONTH, -1);
			SelectionArgs[1] = Long.toString((endOfDay(c).getTimeInMillis() + c
					.get(Calendar.ZONE_OFFSET)));
			cTo.setTimeInMillis(endOfDay(c).getTimeInMillis()
					+ c.get(Calendar.ZONE_OFFSET));
		}

		db = new DBAdapter(this);
		// Queries go through the shared adapter from Cash_Organizer; init needs it, so this must
		// come first.
		db = Cash_Organizer.db;

		// Must run before the task starts, since orderData reads rates from mExcrate.
		init();
		try {
			// A running load is cancelled before a new one starts; any failure here is swallowed.
			if (bg != null)
				bg.cancel(true);

			bg = new backgroundLoadListView();
			bg.execute();
		} catch (Throwable t) {
		}
		getListView().setTextFilterEnabled(true);

		registerForContextMenu(getListView());
	}

	backgroundLoadListView bg;
	private ProgressDialog progressDialog;

	/**
	 * The dialog is not cancelable, so the user waits until doInBackground has rebuilt the rows.
	 */
	public class backgroundLoadListView extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			setListAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			// Amounts are stored in hundredths, so 12345 is formatted as 123.45 plus the currency
			// symbol.
			total_tv.setText(twoD.format((double) _total / 100) + _defaultcurrencysymbl);

			Calendar c = Calendar.getInstance();
			Date dfrom = new Date();
			Date dto = new Date();
			// SelectionArgs[0] and [1] must be millisecond bounds; removing the added zone offset
			// gives back the local dates for the label.
			dfrom.setTime(Long.parseLong(SelectionArgs[0])
					- c.get(Calendar.ZONE_OFFSET));
			dto.setTime(Long.parseLong(SelectionArgs[1])
					- c.get(Calendar.ZONE_OFFSET));

			dates = df.format(dfrom) + "-" + df.format(dto);
			date_tv.setText(dates);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProjectReportList.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			filldata();
			return null;
		}
	};

	private void init() {
		_defaultcurrency = Cash_Organizer._defaultcurrency;
		_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;

		// Each account's id in column 0 is paired with its rate to the default currency.
		Cursor acc = db.getAllAccouts(true);

		if (acc.moveToFirst()) {
			do {
				ecxrateItemdata i = new ecxrateItemdata();
				i.id = acc.getLong(0);
				i.excrate = get_curr_rate(acc.getLong(0));
				mExcrate.add(i);
			} while (acc.moveToNext());
		}
		acc.close();
	}

	public class ecxrateItemdata {
		public long id;
		public double excrate;
	}

	/**
	 * Linear search through the cache; an account that isn't cached gets rate 1.0, so its amounts
	 * count unconverted.
	 */
	public double getCurrExcRate(long _accid) {

		double excrate = 1.0f;

		for (ecxrateItemdata currentCurr : mExcrate) {
			if (currentCurr.id == _accid) {
				excrate = currentCurr.excrate;
				break;
			}
		}

		return excrate;
	}

	/** True when the row directly after this one is deeper, i.e. the project has child rows. */
	private boolean hasChildRows(itemdata pr) {
		int p = mAdapter.mData.indexOf(pr);
		return p + 1 < mAdapter.mData.size()
				&& mAdapter.mData.get(p + 1).level > pr.level;
	}

	/**
	 * Reads the account's currency id from column 3: same as default gives 1, otherwise the stored
	 * rate between the two currencies; a missing account row gives 0.
	 */
	protected double get_curr_rate(long __accid) {

		double d = 0;

		Cursor ac = db.getAccout(__accid);

		if (ac.moveToFirst()) {
			long __curid = ac.getLong(3);

			if (__curid != _defaultcurrency) {
				d = db.getCurrencyRate(__curid, _defaultcurrency);
			} else {
				d = 1;
			}
		}
		ac.close();
		return d;
	}

	/**
	 * An inner class that holds the per-row views. By holding these in an
	 * object we avoid having to re-find them when we recycle a row's view.
	 * 
	 */
	static class CatViewHolder {
		TextView t;
		TextView bal;
	}

	/**
	 * Keeps its own itemdata list and overrides getCount/getItem, so the ArrayAdapter's built-in
	 * storage stays unused.
	 */
	class ProjectReportAdapter extends ArrayAdapter {
		/** The inflater used to get the XML and setup the views. */
		private LayoutInflater mInflater;

		public ProjectReportAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		public void clear() {
			mData.removeAll(mData);
		}

		public void addItem(int _id, String _desc, String _note, int _parent,
				int _child, int _type, int _level) {

			itemdata i = new itemdata();
			i.id = _id;
			i.desc = _desc;
			i.note = _note;
			i.parent = _parent;
			i.child = _child;
			i.type = _type;
			i.level = _level;
			mData.add(i);
		}

		/**
		 * Matches on id and type, because a project row (type 0) and its [Unassigned] row (type 2)
		 * share one id; an id not in the list changes nothing.
		 */
		public void setAmount(int _id, long _amount, int _type) {

			for (itemdata currentPr : mData) {
				if (currentPr.id == _id && currentPr.type == _type) {
					currentPr.amount = _amount;
					notifyDataSetChanged();
					break;
				}
			}

		}

		/**
		 * Same matching as setAmount but adds, so split sums add onto the direct sums set earlier.
		 */
		public void addAmount(int _id, long _amount, int _type) {

			for (itemdata currentPr : mData) {
				if (currentPr.id == _id && currentPr.type == _type) {
					currentPr.amount = currentPr.amount + _amount;
					notifyDataSetChanged();
					break;
				}
			}

		}

		public long getAmount(int position) {
			return mData.get(position).amount;
		}

		public void delItem(int position) {
			mData.remove(position);
		}

		public void delAllItem() {

			mData.removeAll(mData);

		}

		/**
		 * Moves the row at pos2 up to pos1 and shifts rows pos1..pos2-1 down by one; e.g. (1,3)
		 * turns a,b,c,d into a,d,b,c, and adjacent positions are a swap. If pos1 >= pos2 nothing
		 * changes.
		 */
		public void exchangeItems(int pos1, int pos2) {
			itemdata id;
			if (pos1 < pos2) {
				id = new itemdata();
				id = mData.get(pos2);
				for (int i = pos2; i > pos1; i--) {
					mData.set(i, mData.get(i - 1));
				}
				mData.set(pos1, id);
			}
		}

		/**
		 * Populate new items in the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int type = getItemViewType(position);

			final CatViewHolder holder;

			if (convertView == null) {

				holder = new CatViewHolder();

				convertView = mInflater.inflate(R.layout.project_report_list_item,
						null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.bal = (TextView) convertView
						.findViewById(R.id.TextView02);

				convertView.setTag(holder);

			} else {
				holder = (CatViewHolder) convertView.getTag();
			}

			// Each tree level indents the row by 40 pixels.
			convertView.setPadding(mData.get(position).level * 40, 0, 0, 0);

			holder.t.setText(mData.get(position).desc);
			holder.bal.setText(twoD.format((double) mData.get(position).amount / 100)
					+ _defaultcurrencysymbl);
			// Zero and positive amounts are black; negative ones are red-brown.
			if (mData.get(position).amount >= 0) {
				holder.bal.setTextColor(Color.BLACK);
			} else {
				holder.bal.setTextColor(Color.rgb(191, 54, 4));
			}

			return convertView;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getParent(int position) {
			return mData.get(position).parent;
		}

		public int getChild(int position) {
			return mData.get(position).child;
		}

		public int getId(int position) {
			return mData.get(position).id;
		}

		public int getLevel(int position) {
			return mData.get(position).level;
		}

		public int getType(int position) {
			return mData.get(position).type;
		}

		public String getDesc(int position) {
			return mData.get(position).desc;
		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, FILTER_REQUEST, 0, getString(R.string.Customize));
		menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		menu.add(0, SHOW_PIE_REQUEST, 0, getString(R.string.Show_pie));
		menu.add(0, SHOW_GRAF_REQUEST, 0, getString(R.string.Show_graf));

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The current filter is handed to the editor; its result is handled in onActivityResult.
		case FILTER_REQUEST: {
			Intent i = new Intent(this, ReportFilterActivity.class);
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(i, FILTER_REQUEST);

			return true;
		}

		case SAVE_REPORT_REQUEST: {
			Intent i = new Intent(this, SaveReport.class);
			i.putExtra("Report", getString(R.string.Project_Report));
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(i, SAVE_REPORT_REQUEST);

			return true;
		}

		case SHOW_PIE_REQUEST: {

			// Only type 0 rows get a slot, so the arrays are sized by counting them first.
			int ii = 0;
			for (itemdata currentPr : mAdapter.mData) {
				if (currentPr.type == 0) {
					ii++;
				}
			}

			double[] values = new double[ii];
			String[] ProjectNames = new String[ii];
			String __pr = null;
			ii = 0;
			for (itemdata currentPr : mAdapter.mData) {
				if (currentPr.type == 0) {
					// A project with children includes their sums after roll-up, so its own slot
					// starts at 0 to avoid counting twice. Its [Unassigned] row, which orderData
					// places right after it, then fills the slot; e.g. own 200 plus children 300
					// gives slots 200 and 300, not 500.
					values[ii] = hasChildRows(currentPr) ? 0 : currentPr.amount;
					__pr = currentPr.desc;
					ProjectNames[ii] = currentPr.desc + ", "
							+ twoD.format((double) currentPr.amount / 100)
							+ _defaultcurrencysymbl;
					ii++;
				} else if (currentPr.type == 2) {
					// Writes into the slot of the project row above; this needs a type 0 row
					// before every type 2 row.
					values[ii - 1] = currentPr.amount;
					ProjectNames[ii - 1] = __pr
							+ ", "
							+ twoD.format((double) currentPr.amount / 100)
							+ _defaultcurrencysymbl;
				}
			}
			Intent pie_intetnt = new Intent(this, ProjectReportPie.class);
			pie_intetnt.putExtra(VALUES, values);
			pie_intetnt.putExtra(PROJECTNAMES, ProjectNames);
			pie_intetnt.putExtra(DATES, dates);
			startActivityForResult(pie_intetnt, FILTER_REQUEST);

			return true;
		}
		// Same slot building as the pie chart, but without the date label.
		case SHOW_GRAF_REQUEST: {

			int ii = 0;
			for (itemdata currentPr : mAdapter.mData) {
				if (currentPr.type == 0) {
					ii++;
				}
			}

			double[] values = new double[ii];
			String[] ProjectNames = new String[ii];
			String __pr = null;
			ii = 0;
			for (itemdata currentPr : mAdapter.mData) {
				if (currentPr.type == 0) {
					values[ii] = hasChildRows(currentPr) ? 0 : currentPr.amount;
					__pr = currentPr.desc;
					ProjectNames[ii] = currentPr.desc + ", "
							+ twoD.format((double) currentPr.amount / 100)
							+ _defaultcurrencysymbl;
					ii++;
				} else if (currentPr.type == 2) {
					values[ii - 1] = currentPr.amount;
					ProjectNames[ii - 1] = __pr
							+ ", "
							+ twoD.format((double) currentPr.amount / 100)
							+ _defaultcurrencysymbl;
				}
			}
			Intent bar_intetnt = new Intent(this, ProjectReportBar.class);
			bar_intetnt.putExtra(VALUES, values);
			bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
			startActivityForResult(bar_intetnt, FILTER_REQUEST);

			return true;
		}

		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result replaces the filter and reloads; other results leave the report as it
		// is.
		if (requestCode == FILTER_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Selection = extras.getString(EXTRA_FILTER_SELECTION);
				SelectionArgs = extras
						.getStringArray(EXTRA_FILTER_SELECTION_ARGS);

				try {
					if (bg != null)
						bg.cancel(true);

					bg = new backgroundLoadListView();
					bg.execute();
				} catch (Throwable t) {
					Log.e("db", t.toString());
				}

			}
		}

		else if (requestCode == VIEW_TRANS_REPORT_REQUEST) {
			try {
				if (bg != null)
					bg.cancel(true);

				bg = new backgroundLoadListView();
				bg.execute();
			} catch (Throwable t) {
			}
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		menu.add(0, VIEW_TRANS, 0, getString(R.string.View_Records));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		switch (item.getItemId()) {

		// The ids of the clicked project and of every type 0 row in the block of deeper rows after
		// it (its subtree in tree order) are collected. Two passes are made: one counts, one
		// fills. E.g. a level 0 row followed by two level 1 rows gives three ids. A clicked
		// [Unassigned] row yields only its shared id.
		case VIEW_TRANS: {

			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			int proj_number = 1;

			if (mAdapter.getType(mi.position) == 0) {
				for (int j = mi.position + 1; j < mAdapter.getCount()
						&& mAdapter.getLevel(j) > mAdapter
								.getLevel(mi.position); j++) {
					if (mAdapter.getType(j) == 0)
						proj_number++;
				}
			}

			long _projid = mAdapter.getId(mi.position);
			long[] _newprojid = new long[proj_number];
			_newprojid[0] = _projid;

			int proj_count = 1;

			if (mAdapter.getType(mi.position) == 0) {
				for (int j = mi.position + 1; j < mAdapter.getCount()
						&& mAdapter.getLevel(j) > mAdapter
								.getLevel(mi.position); j++) {
					if (mAdapter.getType(j) == 0) {
						_newprojid[proj_count] = mAdapter.getId(j);
						proj_count++;
					}
				}
			}

			prepareFilter(_newprojid);

			Intent i = new Intent(this, ProjectTransReportList.class);
			i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);

			startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);

			return true;

		}
		}
		return false;
	}

	/** Builds newSelection and newSelectionArgs restricted to the given project ids. */
	protected void prepareFilter(long[] projids) {

		// Sized for the append branch; the parse branch allocates its own array.
		newSelectionArgs = new String[SelectionArgs.length + projids.length];
		for (int i = 0; i < SelectionArgs.length; i++) {
			newSelectionArgs[i] = SelectionArgs[i];
		}
		int firstsel;
		int hpos = 0;
		int cc = 0;
		int __accnum = 0;
		int __catnum = 0;
		int __paynum = 0;
		int __transfnum = 0;

		long _from_date = 0;
		long _to_date = 0;
		String[] group_separated;
		String[] separated;
		String header;

		if (Selection != null) {
			if (Selection.contains("Project_id=?")) {

				// E.g. "(Datetime>=? AND Datetime<=?) AND (Account_id=? OR Account_id=?) AND
				// (Project_id=?)" splits into "(Datetime>=? AND Datetime<=?", "Account_id=? OR
				// Account_id=?" and "Project_id=?)", which is why both plain and "(" prefixes are
				// checked.
				group_separated = Selection.split("\\) AND \\(");

				for (String group : group_separated) {
					separated = group.split(" OR ");
					for (String addChar : separated) {
						header = addChar;

						// Each term uses one argument position and the date term uses two: in the
						// example the dates take args 0-1, the accounts 2-3 and the skipped
						// project term 4.
						if (header.startsWith("(Datetime")) {
							_from_date = Long.parseLong(SelectionArgs[hpos]);
							hpos++;
							_to_date = Long.parseLong(SelectionArgs[hpos]);
						} else if (header.startsWith("Account_id")
								|| header.startsWith("(Account_id")) {
							__accnum++;
						} else if (header.startsWith("Category_id")
								|| header.startsWith("(Category_id")) {
							__catnum++;
						} else if (header.startsWith("Project_id")) {

						} else if (header.startsWith("Payee_id")
								|| header.startsWith("(Payee_id")) {
							__paynum++;
						} else if (header.startsWith("AltAmount")
								|| header.startsWith("(AltAmount")) {
							__transfnum++;
						}

						hpos++;
					}
				}

				String[] __accid = new String[__accnum];
				String[] __catid = new String[__catnum];
				String[] __projid = new String[projids.length];
				String[] __payid = new String[__paynum];
				String[] __transfid = new String[__transfnum];

				__accnum = 0;
				__catnum = 0;
				__paynum = 0;
				__transfnum = 0;
				hpos = 0;

				// The second pass walks the args with the same positions and copies each term's
				// value into its field's array.
				for (String group : group_separated) {
					separated = group.split(" OR ");
					for (String addChar : separated) {
						header = addChar;

						if (header.startsWith("(Datetime")) {
							hpos++;
						} else if (header.startsWith("Account_id")
								|| header.startsWith("(Account_id")) {
							__accid[__accnum] = SelectionArgs[hpos];
							__accnum++;
						} else if (header.startsWith("Category_id")
								|| header.startsWith("(Category_id")) {
							__catid[__catnum] = SelectionArgs[hpos];
							__catnum++;
						} else if (header.startsWith("Project_id")) {
						} else if (header.startsWith("Payee_id")
								|| header.startsWith("(Payee_id")) {
							__payid[__paynum] = SelectionArgs[hpos];
							__paynum++;
						} else if (header.startsWith("AltAmount")
								|| header.startsWith("(AltAmount")) {
							__transfid[__transfnum] = SelectionArgs[hpos];
							__transfnum++;
						}
						hpos++;
					}
				}

				newSelection = "";
				// The two leading slots hold the date pair, followed by the accounts, categories,
				// AltAmount, projects and payees, appended in the same order as their clauses so
				// the placeholders match.
				newSelectionArgs = new String[2 + __accnum + __catnum
						+ projids.length + __paynum + __transfnum];
				cc = 0;

				// _from_date starts at 0, so this clause is written whenever the parsed start is
				// not negative.
				if (_from_date >= 0) {
					if (newSelection.equals("")) {
						newSelection = "(Datetime>=? AND Datetime<=?)";
					} else {
						newSelection = newSelection
								+ " AND (Datetime>=? AND Datetime<=?)";
					}
					newSelectionArgs[cc] = Long.toString(_from_date);
					cc += 1;
					newSelectionArgs[cc] = Long.toString(_to_date);
					cc += 1;
				}

				if (__accnum > 0) {
					if (newSelection.equals("")) {
						newSelection = "(";
					} else {
						newSelection += " AND (";
					}
					firstsel = 0;
					for (int i = 0; i < __accnum; ++i) {
						if (firstsel == 0) {
							newSelection = newSelection + "Account_id=?";
							firstsel++;
						} else {
							newSelection = newSelection + " OR Account_id=?";
						}
						newSelectionArgs[cc] = __accid[i];
						cc += 1;
					}
					newSelection = newSelection + ")";
				}

				if (__catnum > 0) {
					if (newSelection.equals("")) {
						newSelection = "(";
					} else {
						newSelection += " AND (";
					}
					firstsel = 0;
					for (int i = 0; i < __catnum; ++i) {
						if (firstsel == 0) {
							newSelection = newSelection + "Category_id=?";
							firstsel++;
						} else {
							newSelection = newSelection + " OR Category_id=?";
						}
						newSelectionArgs[cc] = __catid[i];
						cc += 1;
					}
					newSelection = newSelection + ")";
				}

				if (__transfnum > 0) {
					if (newSelection.equals("")) {
						newSelection = "(";
					} else {
						newSelection += " AND (";
					}
					firstsel = 0;
					for (int i = 0; i < __transfnum; ++i) {
						if (firstsel == 0) {
							newSelection = newSelection + "AltAmount=?";
							firstsel++;
						} else {
							newSelection = newSelection + " OR AltAmount=?";
						}
						newSelectionArgs[cc] = __transfid[i];
						cc += 1;
					}
					newSelection = newSelection + ")";
				}

				if (newSelection.equals("")) {
					newSelection = "(";
				} else {
					newSelection += " AND (";
				}
				firstsel = 0;
				for (int i = 0; i < projids.length; ++i) {
					if (firstsel == 0) {
						newSelection = newSelection + "Project_id=?";
						firstsel++;
					} else {
						newSelection = newSelection + " OR Project_id=?";
					}
					newSelectionArgs[cc] = Long.toString(projids[i]);
					cc += 1;
				}
				newSelection = newSelection + ")";

				if (__paynum > 0) {
					if (newSelection.equals("")) {
						newSelection = "(";
					} else {
						newSelection += " AND (";
					}
					firstsel = 0;
					for (int i = 0; i < __paynum; ++i) {
						if (firstsel == 0) {
							newSelection = newSelection + "Payee_id=?";
							firstsel++;
						} else {
							newSelection = newSelection + " OR Payee_id=?";
						}
						newSelectionArgs[cc] = __payid[i];
						cc += 1;
					}
					newSelection = newSelection + ")";
				}
			} else {

				// E.g. two old args and projids {7,9} give args [from,to,"7","9"] and "... AND
				// (Project_id=? OR Project_id=?)".
				newSelection = Selection + " AND (";
				firstsel = 0;
				for (int i = 0; i < projids.length; ++i) {
					if (firstsel == 0) {
						newSelection = newSelection + "Project_id=?";
						firstsel++;
					} else {
						newSelection = newSelection + " OR Project_id=?";
					}
					newSelectionArgs[SelectionArgs.length + i] = Long
							.toString(projids[i]);
				}
				newSelection = newSelection + ")";

			}

		}

	}

	/**
	 * A new adapter is built for each load, so the list never sees half-built rows; it is attached
	 * only in onPostExecute.
	 */
	private void filldata() {

		mAdapter = new ProjectReportAdapter(this, 0);

		orderData();

	}

	/**
	 * Steps: add a row for transactions without a project, load all projects, add direct and split
	 * sums, sort into tree order, drop empty leaves, then roll child totals up into their parents.
	 */
	private void orderData() {

		mAdapter.clear();

		// Id 0 with parent -1 at level 0 collects transactions whose Project_id is 0.
		mAdapter.addItem(0,
				"<" + getString(R.string.Without_project) + ">", "", -1, 0, 0,
				0);

		_total = 0;
		long am = 0;
		long pid;
		int min_level = 0;

		int i;
		int j;
		int k;
		int l;

		// Columns 0-6 are id, description, note, parent, child, type and level; min_level ends up
		// holding the largest level found.
		c = db.getAllProjects();
		if (c.moveToFirst()) {
			for (i = 0; i < c.getCount(); ++i) {
				mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2),
						c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6));

				if (c.getInt(6) > min_level) {
					min_level = c.getInt(6);
				}
				c.moveToNext();
			}
		}
		c.close();

		// pod projekti

		Cursor tc = db.db().query(
				"Transactions",
				new String[] { "Amount", "Account_id", "Project_id",
						"AltAmount", "AltCurrencyID" },
				"Desc>=0 AND Category_id>-2 AND " + Selection, SelectionArgs,
				null, null, "Project_id" + " ASC");

		// Rows come sorted by Project_id, so sums run per group and are flushed when the id
		// changes and at the last row. E.g. (1:100, 1:50, 4:20) sets project 1 to 150 and project
		// 4 to 20, with _total 170. Each amount is multiplied by its account's rate and cut to a
		// long.
		if (tc.moveToFirst()) {
			pid = tc.getLong(2);
			am = 0;
			for (i = 0; i < tc.getCount(); ++i) {
				if (pid == tc.getLong(2)) {
					am += (long) (tc.getLong(0) * getCurrExcRate(tc.getLong(1)));
				} else {
					mAdapter.setAmount((int) pid, am, 0);
					_total += am;
					am = (long) (tc.getLong(0) * getCurrExcRate(tc.getLong(1)));
					pid = tc.getLong(2);
				}

				if (i == tc.getCount() - 1) {
					pid = tc.getLong(2);
					mAdapter.setAmount((int) pid, am, 0);
					_total += am;
				}

				tc.moveToNext();
			}
		}
		tc.close();

		String _Selection = Selection;
		String[] group_separated;

		// split amounts; the filter values are passed as bound arguments
		String p_query = "SELECT s.Amount,t.Account_id,s.Project_id FROM Transactions AS t,SplitTransactions AS s"
				+ " WHERE t.Desc>=0 AND t._id=s.Transaction_id"
				+ " AND (t.Datetime>=?"
				+ " AND t.Datetime<=?";

		int __sp = 2;

		if (SelectionArgs.length > __sp) {

			// Column names are qualified for the two-table join; Datetime is not renamed because
			// its pieces are skipped below.
			_Selection = _Selection.replace("Project_id", "s.Project_id")
					.replace("Category_id", "s.Category_id")
					.replace("Account_id", "t.Account_id")
					.replace("Payee_id", "t.Payee_id");
			// Splitting on "?" gives the text before each placeholder. For "(Datetime>=? AND
			// Datetime<=?) AND (Account_id=?)" piece 2 is ") AND (t.Account_id=", so the query
			// gets "...t.Datetime<=?) AND (t.Account_id=?" and the final ")" closes it.
			group_separated = _Selection.split("\\?");

			for (i = 2; i < SelectionArgs.length; ++i) {
				p_query += group_separated[i];
				p_query += "?";
			}
		}

		p_query += ")" + " ORDER BY " + "s.Project_id" + " ASC";

		// Binds the same args in the same order as the rebuilt placeholders.
		Cursor tc2 = db.db().rawQuery(p_query, SelectionArgs);

		// Same grouping as above, but it adds onto the direct sums instead of replacing them.
		if (tc2.moveToFirst()) {
			pid = tc2.getLong(2);
			am = 0;
			for (i = 0; i < tc2.getCount(); ++i) {
				if (pid == tc2.getLong(2)) {
					am += (long) (tc2.getLong(0) * getCurrExcRate(tc2.getLong(1)));
				} else {
					mAdapter.addAmount((int) pid, am, 0);
					_total += am;
					am = (long) (tc2.getLong(0)
							* getCurrExcRate(tc2.getLong(1)));
					pid = tc2.getLong(2);
				}

				if (i == tc2.getCount() - 1) {
					pid = tc2.getLong(2);
					mAdapter.addAmount((int) pid, am, 0);
					_total += am;
				}

				tc2.moveToNext();
			}
		}
		tc2.close();

		if (mAdapter.getCount() > 1) {
			// sort after level and first letter of name
			for (i = 0; i < mAdapter.getCount(); ++i)
				for (j = 1; j < mAdapter.getCount(); ++j) {
					// Bubble passes order rows by level, level 0 names ascending and deeper names
					// descending, comparing first letters only. The parent pass below inserts each
					// child right after its parent, reversing their order, so deeper rows end up
					// ascending.
					if (mAdapter.getLevel(j) < mAdapter.getLevel(j - 1))
						mAdapter.exchangeItems(j - 1, j);
					else if (mAdapter.getLevel(j) == mAdapter.getLevel(j - 1)) {
						if (mAdapter.getLevel(j) == 0) {
							if (mAdapter.getDesc(j).charAt(0) < mAdapter
									.getDesc(j - 1).charAt(0))
								mAdapter.exchangeItems(j - 1, j);
						} else if (mAdapter.getDesc(j).charAt(0) > mAdapter
								.getDesc(j - 1).charAt(0))
							mAdapter.exchangeItems(j - 1, j);
					}
				}

			if (mAdapter.getCount() > 2) {
				// sort after parent_id
				for (i = 0; i < mAdapter.getCount() - 1; ++i) {
					for (j = i + 1; j < mAdapter.getCount(); ++j) {
						// Each child found is moved to i+1 by adjacent swaps, so every parent's
						// children follow it directly.
						if (mAdapter.getParent(j) == mAdapter.getId(i)) {
							for (k = j; k > i + 1; --k) {
								mAdapter.exchangeItems(k - 1, k);
							}
						}
					}
				}
			}
		}

		// brisi ako ni amount

		for (i = mAdapter.getCount() - 1; i >= 0; --i) {

			// Walking backward, a zero row is dropped when it is last or the next row is not its
			// child. Empty leaves go first, so a parent whose children were all dropped is dropped
			// in turn.
			if (mAdapter.getAmount(i) == 0) {
				if (i + 1 == mAdapter.getCount())
					mAdapter.delItem(i);
				else if (mAdapter.getId(i) != mAdapter.getParent(i + 1))
					mAdapter.delItem(i);

			}
		}

		if (min_level > 0) {
			long xsum;

			// Deepest level first, so the amounts at level l already include their own subtrees.
			for (l = min_level; l >= 0; --l) {

				for (i = mAdapter.getCount() - 1; i >= 0; --i) {

					if ((mAdapter.getLevel(i) == l))
					{
						xsum = 0;
						// Walks up over level l rows, summing siblings and passing deeper rows,
						// until the parent (a lower level) is reached.
						for (j = i; j >= 0; --j) {
							if (mAdapter.getLevel(j) == l) {
								xsum = xsum + mAdapter.getAmount(j);
							} else if (mAdapter.getLevel(j) < l) {
								// A parent with its own amount gets an "[Unassigned]" type 2 row
								// holding that amount, moved to just below it, and the parent
								// becomes own plus children. E.g. own 200, children 100 and 50:
								// [Unassigned] 200 and parent 350.
								if (mAdapter.getAmount(j) != 0) {
									mAdapter.addItem(mAdapter.getId(j),
											mAdapter.getDesc(j)
													+ " [Unassigned]", "",
											mAdapter.getParent(j), 0, 2,
											mAdapter.getLevel(j) + 1);
									mAdapter.setAmount(mAdapter.getId(j),
											mAdapter.getAmount(j), 2);
									mAdapter.setAmount(mAdapter.getId(j),
											(mAdapter.getAmount(j) + xsum), 0);

									for (k = mAdapter.getCount() - 1; k > j + 1; --k) {
										mAdapter.exchangeItems(k - 1, k);
									}
								} else {
									mAdapter.setAmount(mAdapter.getId(j),
											(mAdapter.getAmount(j) + xsum), 0);
								}

								// Scanning goes on above the parent, so the siblings just summed
								// and the new row are not visited again at this level.
								i = j;
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Changes the given calendar and returns the same instance.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Changes the given calendar to the last millisecond of its day and returns it.
	 */
	public static Calendar endOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c;
	}

	DBAdapter db;
	Cursor c;

	/**
	 * One list row: id and parent are project ids, level sets indentation and tree order, and
	 * amount is in hundredths of the default currency.
	 */
	public class itemdata {
		public int id;
		public int parent;
		public int child;
		public String desc;
		public String note;
		public int type; // 0-project 2-unallocated funds
		public int level;
		public long amount;
	}

}
