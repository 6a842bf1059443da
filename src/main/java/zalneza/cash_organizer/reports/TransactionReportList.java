/*
 * Lists the transactions that match a SQL filter and date range, converts each amount into the
 * default currency, and shows their sum and the range. onCreate reads the filter from the intent
 * extras, or uses the current month if the filter is empty. It then starts backgroundLoadListView.
 * That task builds a new adapter and cursor in loadAdapter and loadCursor, and onPostExecute swaps
 * them into adapter and c on the UI thread. Filter results, edits and deletes each cancel the
 * running task and start a new one. The context menu positions c by list row.
 */
package zalneza.cash_organizer.reports;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.ReportFilterActivity;
import zalneza.cash_organizer.SaveReport;
import zalneza.cash_organizer.TransTabs;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class TransactionReportList extends ListActivity {
	/**
	 * Adapter currently shown in the list; replaced only in onPostExecute by the one the
	 * background task filled.
	 */
	TransReportListAdapter adapter;
	backgroundLoadListView bg;
	public static final String FILTER = "filter";
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	
	/**
	 * Sum of the converted amounts in hundredths; the display divides it by 100.
	 */
	long _total = 0;
	/**
	 * Cursor behind the visible rows. It stays open so context menu actions can read row ids by
	 * position.
	 */
	Cursor c;
	Cursor loadCursor;
	TransReportListAdapter loadAdapter;
	TextView date_tv, total_tv;
	DBAdapter db;
	private ProgressDialog progressDialog;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	NumberFormat twoD;
	double[] xdata;
	List<double[]> values = new ArrayList<double[]>();
	/**
	 * SQL condition fragment; SelectionArgs fills its placeholders in order. Index 0 and 1 are
	 * parsed as millisecond timestamps, and acc_num reads account ids from index 2 on.
	 */
	String Selection;
	String[] SelectionArgs;
	
	/**
	 * One exchange rate per account, appended by init and searched by getCurrExcRate; the first
	 * entry with a matching id wins.
	 */
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
	
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale
			.getDefault());
	
	public class ecxrateItemdata {
		public long id;
		public double excrate;
	}
	
	/**
	 * Linear search over mExcrate. An account with no entry gets 1.0, so its amounts pass through
	 * unchanged.
	 */
	public double getCurrExcRate(long _accid){
		Iterator<ecxrateItemdata> i = mExcrate.iterator();
		while (i.hasNext()) {
			ecxrateItemdata currentCurr = i.next();
			if(currentCurr.id == _accid) return currentCurr.excrate;
		}
	return 1.0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle todo = getIntent().getExtras();
		Selection = todo.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = todo.getStringArray(EXTRA_FILTER_SELECTION_ARGS);

		twoD = Cash_Organizer.twoD;

		setContentView(R.layout.trans_report_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		
		total_tv = (TextView) findViewById(R.id.TextViewTotal);
		date_tv = (TextView) findViewById(R.id.TextViewDate);
		
		// An empty filter becomes the current month, from the 1st at 00:00 to today at
		// 23:59:59.999. The end is computed before DATE is set to 1, because both calls change the
		// same calendar. The zone offset is added to each bound (for example 7,200,000 ms at
		// UTC+2), and onPostExecute subtracts it again for display.
		if (Selection.equals("")) {
			Selection = "(Datetime>=? AND Datetime<=?)";
			Calendar c = Calendar.getInstance();
	        c.setTimeInMillis(System.currentTimeMillis());
	        SelectionArgs = new String[2];
	        
	        SelectionArgs[1]= Long.toString(TransactionReportList.endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
	        c.set(Calendar.DATE, 1);
	        SelectionArgs[0]= Long.toString(TransactionReportList.startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)); 
		}
		
		db = new DBAdapter(this);
		db = Cash_Organizer.db;

		// Any earlier load is cancelled before a new one starts, and a failure to start is
		// ignored.
		try {
			if (bg != null) bg.cancel(true);
			bg = new backgroundLoadListView();
			bg.execute();
		} catch (Throwable tr) { } 
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				editTrans(adapter.getItemId(position));
			}
		});
		
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}
		
	/**
	 * FILTER_REQUEST serves as both the options menu item id and the request code that
	 * onActivityResult checks.
	 */
	private static final int NEW_TRANS_REQUEST = 1;
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int DELETE_TRANS_REQUEST = 4;
	private static final int VIEW_TRANS_REQUEST = 3;
	private static final int FILTER_REQUEST = 1;
	private static final int EDIT_TRANS=3;
	private static final int DELETE_TRANS=2;
	private static final int SAVE_REPORT_REQUEST = 12;
	private static final int SET_FILTER = 11;
	
	/**
	 * Parallel arrays filled by acc_num; the same index describes the same account in each.
	 */
	private long[] _accid;
	
	private CharSequence[] _acclist;
	private long[] _accbalance;
	
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	
	private static final int COPY_TRANS=4;
	
	/**
	 * Runs on the background thread. It builds the adapter that filldata will fill, sharing the
	 * lookup maps from Cash_Organizer, and appends one rate entry per account.
	 */
	private void init() {
		
		TransReportListAdapter adapter = new TransReportListAdapter(this);
		loadAdapter = adapter;
		adapter.accountMap = Cash_Organizer.accountMap;
		adapter.payeeMap = Cash_Organizer.payeeMap;
		adapter.projectMap = Cash_Organizer.projectMap;
		adapter.categoryMap = Cash_Organizer.categoryMap;
		
		_defaultcurrency = Cash_Organizer._defaultcurrency;
		_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;
		ecxrateItemdata i;
		Cursor acc = db.getAllAccouts(false);
		
		if(acc.moveToFirst()) do {
			i = new ecxrateItemdata();
			i.id = acc.getLong(0);
			i.excrate = get_curr_rate(acc.getLong(0));
			mExcrate.add(i);
		} while(acc.moveToNext());
		acc.close();
		
		adapter._symbl = _defaultcurrencysymbl;
		adapter._defaultcurrency = _defaultcurrency;
	     
	}
	
	/**
	 * Returns the Balance of the latest transaction before the range start; the rows are sorted
	 * ascending and the last one is read. With no earlier transaction it uses the stored balance
	 * from _accbalance, so acc_num must have run first.
	 */
	protected long get_acc_bal(long accid) {
		
		Cursor c1 = db.db().query("Transactions", new String[] { 
				"Balance" }, 
				"Datetime<? AND Account_id=?", 
				new String[] { SelectionArgs[0],  String.valueOf(accid) }, null, null, "Datetime ASC");
			
			if (!c1.moveToFirst()){
				for(int i=0; i<_accid.length; i++){
					if(_accid[i]==accid)
				return _accbalance[i];
				}
			}
			c1.moveToLast();                 
			return c1.getLong(0);
	}
	
	/**
	 * Finds the smallest and largest of the first day_num() values in every array in values. Each
	 * array must hold at least that many entries.
	 */
	protected void minmaxcalc() {
		
		double[] dd;
		Iterator<double[]> ite;
		int xd = day_num();
		month_num();
		
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		
		ite = values.iterator();
		while (ite.hasNext()) {
		dd = ite.next();
		for (int i = 0; i < xd; i++) {
			double res = dd[i];
			
		// Starting from the infinities means the first value always replaces both bounds.
		max = (max > res?max:res);
		min = (min < res?min:res);
		}
		}
	}
	
	/**
	 * onPreExecute shows a spinner on the UI thread, doInBackground runs init and filldata, and
	 * onPostExecute publishes the result.
	 */
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// The old cursor is closed unless the new load returned the same object.
			if (c != null && c != loadCursor) c.close();
			c = loadCursor;
			adapter = loadAdapter;
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			// For example, a _total of 12345 is formatted from 123.45 and followed by the currency
			// symbol.
			total_tv.setText(twoD.format(_total/100.)+ _defaultcurrencysymbl);
			
			Calendar c = Calendar.getInstance();
			Date dfrom = new Date();
			Date dto = new Date();
			// Removes the zone offset that was added when the bounds were built, so the local
			// dates are shown.
			dfrom.setTime(Long.parseLong(SelectionArgs[0])-c.get(Calendar.ZONE_OFFSET));
			dto.setTime(Long.parseLong(SelectionArgs[1])-c.get(Calendar.ZONE_OFFSET));
			date_tv.setText(df.format(dfrom)+"-"+df.format(dto));
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TransactionReportList.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			init();
			filldata();
			return null;
		}
	}
	/**
	 * Reads the currency id from column 3 of the account row. It returns 1.0 for the default
	 * currency and the stored rate otherwise. An unknown account yields 0, which turns that
	 * account's amounts into 0.
	 */
	protected double get_curr_rate(long accountId) {
		
		Cursor ac = db.getAccout(accountId);
		if(ac.moveToFirst()){
			long currencyId = ac.getLong(3);
			ac.close();
			if(currencyId != _defaultcurrency)
				return db.getCurrencyRate(currencyId, _defaultcurrency);
			return 1.0;
		}
		
	ac.close();
	return 0.;
	}
	
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, FILTER_REQUEST, 0, getString(R.string.Customize));
		menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Passes the current filter so the filter screen starts from it.
		case FILTER_REQUEST:
			Intent intent = new Intent(this, ReportFilterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_FILTER_SELECTION, Selection);
			bundle.putStringArray(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			intent.putExtras(bundle);
			startActivityForResult(intent, FILTER_REQUEST);
			return true;
		// SaveReport receives the report title and the current filter.
		case SAVE_REPORT_REQUEST:
			Intent report_intent = new Intent(this, SaveReport.class);
			Bundle report_bundle = new Bundle();
			report_bundle.putString("Report", getString(R.string.Records_Report));
			report_bundle.putString(EXTRA_FILTER_SELECTION, Selection);
			report_bundle.putStringArray(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			report_intent.putExtras(report_bundle);
			startActivityForResult(report_intent, SAVE_REPORT_REQUEST);
			return true;
		}
		return false;
	}

   public void editTrans(long _id) {
		Intent intent = new Intent(this, TransTabs.class);
		intent.putExtra("_id", _id);
		startActivityForResult(intent, EDIT_TRANS_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
				
		// On OK, the returned filter replaces the current one and the list reloads. On cancel,
		// nothing changes.
		if (requestCode == FILTER_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = intent.getExtras();
				Selection = extras.getString(EXTRA_FILTER_SELECTION);
				SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
				
				try {
					if (bg != null) bg.cancel(true); //stop all previous loading things
					bg = new backgroundLoadListView();
					bg.execute();
				} catch (Throwable tr) { } 
			}
			return;
		}
				
		if (requestCode == EDIT_TRANS_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					if (bg != null) bg.cancel(true); //stop all previous loading things
					bg = new backgroundLoadListView();
					bg.execute();
				} catch (Throwable tr) { } 
				// Sets the Budget_reload and account reload flags to 1 in the shared app
				// preferences after an edit.
				SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
				editor.putLong("Budget_reload", 1);
				editor.putLong("account reload", 1);
				editor.commit();
			}
			return;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Moves c to the pressed row. This relies on the cursor rows having the same order as the
		// adapter rows.
		c.moveToPosition(info.position);

		menu.setHeaderTitle(R.string.Record);
		menu.add(0, EDIT_TRANS, 0, R.string.Edit_Record);
		menu.add(0, DELETE_TRANS, 0, R.string.Delete_Record);
		// MENU_QUIT (0) is not handled in onContextItemSelected, which returns false for it.
		menu.add(0, MENU_QUIT, 0, R.string.Close);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case DELETE_TRANS: {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			c.moveToPosition(mi.position);

			// Column 0 is _id. It is final so the dialog listener can use it after this method
			// returns.
			final long _id = c.getInt(0);
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.Delete_Record) + "?")
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// Deletes, reloads and raises the same reload flags as an
									// edit. Choosing No only closes the dialog.
									db.deleteTrans(_id);
									try {
										if (bg != null) bg.cancel(true); //stop all previous loading things
										bg = new backgroundLoadListView();
										bg.execute();
									} catch (Throwable tr) { } 
									SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
									editor.putLong("Budget_reload", 1);
									editor.putLong("account reload", 1);
									editor.commit();
								}
							}).setNegativeButton(R.string.No, null).show();
			return true;
		}
		case EDIT_TRANS:
			try {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			c.moveToPosition(mi.position);
			Intent intent = new Intent(this, TransTabs.class);
			// The id is read as an int and widened to the long that TransTabs receives under
			// "_id". Any exception in this block is swallowed.
			intent.putExtra("_id", (long) c.getInt(0));
			startActivityForResult(intent, EDIT_TRANS_REQUEST);
			}
			catch(Exception e) {};
			return true;
		}
		return false;
	}

	/**
	 * Fills loadAdapter rather than the visible adapter, so the shown list is untouched until
	 * onPostExecute.
	 */
	public void filldata() {
		TransReportListAdapter adapter = loadAdapter;
		adapter.clear();
		// Reset here so that a reload does not add onto the previous total.
		_total = 0;
		
			// Runs on the background thread. Selection must be a complete condition whose
			// placeholders match SelectionArgs in order, and the cursor stays open and is handed to
			// c when loading ends because the context menu positions it by list row.
			Cursor c = db.db().query("Transactions", new String[] { 
				"_id",  
				"Datetime", 
				"Payee_id",
				"Amount",
				"Account_id",
				"Category_id",
				"Project_id",
				"Contact",
				"Number",
				"Note",
				"Desc",
				"Balance",
				"AltAmount",
				"AltCurrencyID"
				},
				"Desc>=0 AND " + Selection, 
				SelectionArgs, null, null, null);
			
			// With no matching rows the adapter stays empty and the total stays 0.
			if (c.moveToFirst() && c.moveToFirst()) {
			
				for (int i = 0; i < c.getCount(); i++) {
					// The stored amount is multiplied by the account's rate and truncated toward
					// zero, for example 333 × 0.5 = 166.5 → 166.
					long _amount = (long)(c.getLong(3) * getCurrExcRate(c.getLong(4)));
					// Arguments: _id, Desc, Datetime, Payee_id, Category_id, Project_id, converted
					// amount, Balance, Account_id.
					adapter.addItem(c.getInt(0), c.getInt(10), c.getLong(1),
						c.getLong(2), c.getLong(5), c.getLong(6), _amount, c.getLong(11), c.getLong(4));
					_total += _amount;
					c.moveToNext();
				}
			}
			// Handed over instead of closed. onPostExecute moves it into c.
			loadCursor = c;
	}
	
	/**
	 * Changes the given calendar in place and returns it, keeping the date and clearing the time
	 * of day.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
        return c;
    }

    /** Sets the calendar to the end of the day (23:59:59.999). */
    public static Calendar endOfDay(Calendar c) {
    	// Changes the passed calendar itself, just as startOfDay does.
    	c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
        return c;
    }
	
	
	/**
	 * Counts the calendar months the range touches, including both ends; for example Jan 2023 to
	 * Mar 2024 gives 2 − 0 + 12 + 1 = 15. It uses the raw timestamps, zone offset included.
	 */
	protected int month_num() {
		int _from_year;
		int _from_month;
		int _to_year;
		int _to_month;
	
		long _from_date = Long.parseLong(SelectionArgs[0]);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_from_date);
		_from_year = c.get(Calendar.YEAR);
		_from_month = c.get(Calendar.MONTH);
		
		long _to_date = Long.parseLong(SelectionArgs[1]);
		c.setTimeInMillis(_to_date);
		_to_year = c.get(Calendar.YEAR);
		_to_month = c.get(Calendar.MONTH);
		
		return (_to_month - _from_month +  ( _to_year - _from_year) * 12 + 1);
	}
	
	/**
	 * Counts days including both ends. For example, from day 360 of 2023 to day 5 of 2024: 5 − 360
	 * + 365 + 1 = 11.
	 */
	protected int day_num() {
		int _from_year;
		int _start_day;
		int _to_year;
		int _fin_day;
		int _days = 0;
	
		long _from_date = Long.parseLong(SelectionArgs[0]);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_from_date);
		_from_year = c.get(Calendar.YEAR);
		_start_day = c.get(Calendar.DAY_OF_YEAR);
		
		long _to_date = Long.parseLong(SelectionArgs[1]);
		c.setTimeInMillis(_to_date);
		_to_year = c.get(Calendar.YEAR);
		_fin_day = c.get(Calendar.DAY_OF_YEAR);
		
		// add the length of every year from the start year up to the end year
		for(int i = _from_year; i < _to_year; i++) {
		// December 31's DAY_OF_YEAR is the year's length, either 365 or 366.
		c.set(i, Calendar.DECEMBER, 31);
		_days += c.get(Calendar.DAY_OF_YEAR);
		}
		
		return (_fin_day - _start_day + _days + 1);
	}
	
	/**
	 * Fills _accid, _acclist and _accbalance. With no "Account_id" in Selection, it takes every
	 * account and returns the cursor count. Otherwise it takes one account per occurrence and
	 * returns the occurrence count. The account cursor must hold at least one row.
	 */
	protected int acc_num() {
		String _separated[];
		Cursor acc;
		int j = 0;
		
		acc = db.getAllAccouts(true);
		acc.moveToFirst();
		
		_separated = this.Selection.split("Account_id");
		
		// Splitting on "Account_id" gives one more piece than there are occurrences, so
		// "Account_id=? OR Account_id=?" means 2 accounts, read from SelectionArgs[2] and [3].
		if(_separated.length != 1) {
			this._acclist = new CharSequence[_separated.length - 1];
			this._accid = new long[_separated.length - 1];
			this._accbalance = new long[_separated.length - 1];
	
			try {
			
			do{
				// j advances only on a match, so the ids in SelectionArgs must appear in the same
				// order as the account cursor.
				if(acc.getLong(0) == Long.parseLong(this.SelectionArgs[2 + j])) {
					_accid[j] = acc.getLong(0);
					_acclist[j] = acc.getString(1);
					_accbalance[j] = acc.getLong(5);
				j++;
				}
			} while(acc.moveToNext() && _separated.length-1 > j);
			} finally {
				acc.close();
			}
			return _separated.length - 1;
		}
		else {
			this._acclist = new CharSequence[acc.getCount()];
			this._accid = new long[acc.getCount()];
			this._accbalance = new long[acc.getCount()];
			try {
			do {
					_accid[j] = acc.getLong(0);
					_acclist[j] = acc.getString(1);
					_accbalance[j] = acc.getLong(5);
				j++;
			} while(acc.moveToNext());
			} finally {
				acc.close();
			}
			return acc.getCount();
		}
	} 
	
	/**
	 * Item id of the Close entry in the context menu.
	 */
	private static final int MENU_QUIT = 0;
	private static final int QUIT_TOOLS = 3;
}
