/*
 * Lists the transactions that match a filter passed in as an SQL selection with its arguments,
 * converts each amount to the default currency, and shows the sum and the date range. onCreate
 * reads the filter and formats its first two arguments as dates. init then caches one exchange
 * rate per account, and a backgroundLoadListView task runs filldata off the UI thread. filldata
 * adds plain transactions and then split parts to the adapter and to _total, and onPostExecute
 * attaches the adapter and prints the total. A tap or the context menu opens a transaction for
 * editing, and a saved edit reloads the list.
 */
package zalneza.cash_organizer.reports;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.Trans;
import zalneza.cash_organizer.TransTabs;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class ProjectTransReportList extends ListActivity {
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int NEW_TRANS_REQUEST = 1;
	private static final int DELETE_TRANS_REQUEST = 4;
	private static final int VIEW_TRANS_REQUEST = 3;

	private static final int MENU_QUIT = 0;
	private static final int DELETE_TRANS = 2;
	private static final int EDIT_TRANS = 3;
	private static final int COPY_TRANS = 4;
	
  /**
   * SQL where-clause text from the caller; filldata treats its first two placeholders as the
   * Datetime bounds when it rebuilds the split query.
   */
  public String Selection;
  public String[] SelectionArgs;
  public final static String EXTRA_FILTER_SELECTION = "filter_selection";
  public final static String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";

	long _accId;
	
	/**
	 * Sum of converted amounts in hundredths of a currency unit; it is shown divided by 100.
	 */
	long _total = 0;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;

	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
			Locale.getDefault());

	TransReportListAdapter adapter;

	TextView total_tv;
	TextView date_tv;

	Cursor c;

	DBAdapter db;

	NumberFormat twoD;

	// need for background loading
	private ProgressDialog progressDialog;
	backgroundLoadListView bg ;
	
	/**
	 * One rate per account, filled in init and searched by getCurrExcRate.
	 */
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
	
	long _currencyID;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_report_list);
		getListView().setEmptyView(findViewById(R.id.empty));


				twoD=Cash_Organizer.twoD;

		total_tv = (TextView) findViewById(R.id.TextViewTotal);
		date_tv = (TextView) findViewById(R.id.TextViewDate);

		Bundle extras =this.getIntent().getExtras();
		Selection=extras.getString(EXTRA_FILTER_SELECTION);
	  	SelectionArgs=extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		

		Calendar cal=Calendar.getInstance();

		Date dfrom=new Date();
		Date dto=new Date();

		// The first two arguments are parsed as millisecond timestamps and shifted back by the
		// zone offset before being formatted as short dates; a missing or non-numeric argument
		// throws here.
		dfrom.setTime(Long.parseLong(SelectionArgs[0])-cal.get(Calendar.ZONE_OFFSET));
		dto.setTime(Long.parseLong(SelectionArgs[1])-cal.get(Calendar.ZONE_OFFSET));
		date_tv.setText(df.format(dfrom)+"-"+df.format(dto));

		
		
		db = Cash_Organizer.db;

		getListView().setTextFilterEnabled(true);

		
		// init must run before the task starts, since filldata uses the adapter it creates and the
		// rates it caches.
		init();
		
		if (bg!=null){
			bg.cancel(true);
		}
	    bg = new backgroundLoadListView();
		bg.execute();                           

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						editTrans(adapter.getItemId(position));
					}
				});
		registerForContextMenu(getListView());

	}


	private void init(){
		adapter = new TransReportListAdapter(this);

		adapter.accountMap = Cash_Organizer.accountMap;
		adapter.payeeMap = Cash_Organizer.payeeMap;
		adapter.projectMap = Cash_Organizer.projectMap;
		adapter.categoryMap = Cash_Organizer.categoryMap;
		_defaultcurrency=Cash_Organizer._defaultcurrency;
		_defaultcurrencysymbl=Cash_Organizer._defaultcurrencysymbl;
		
		// get_curr_rate compares against _defaultcurrency, which is why that field is set just
		// above this loop.
		Cursor acc =db.getAllAccouts(false);
		ecxrateItemdata i;
		if (acc.moveToFirst()){
			do{
				i=new ecxrateItemdata();
				i.id=acc.getLong(0);
				i.excrate=get_curr_rate(acc.getLong(0));
				mExcrate.add(i);

			}while (acc.moveToNext());
		}
		
		adapter._symbl=_defaultcurrencysymbl;
		adapter._defaultcurrency=_defaultcurrency;
		
	}
	
	public class ecxrateItemdata {

		public long id;
		public double excrate;
	}

	
	/**
	 * A linear search over the cached rates; an account not in the list gets 1.0, so its amounts
	 * pass through unchanged.
	 */
	public double getCurrExcRate(long _accid){
		double excrate=1.0;
		Iterator<ecxrateItemdata> i =mExcrate.iterator();
		while (i.hasNext()) {
			ecxrateItemdata currentCurr = (ecxrateItemdata) i.next();
			if (currentCurr.id==_accid){
				excrate=currentCurr.excrate;
				break;
			}
		}
		return excrate;
	}
	
	/**
	 * Reads the account's currency id from column 3. It returns 1 for the default currency, the
	 * stored cross rate otherwise, and 0 when no account row exists, which makes that account's
	 * amounts count as zero.
	 */
	protected double get_curr_rate(long __accid) {
		Cursor ac = null;
		long __curid;
		
		ac= db.getAccout(__accid);
		if (ac.moveToFirst()) {
			__curid = ac.getLong(3);
			if (__curid != _defaultcurrency) {
				return db.getCurrencyRate(__curid, _defaultcurrency);
			} else {
				return 1;
			}
		}

		return 0;
	}
	
	
	/**
	 * Loads rows off the UI thread, then attaches the adapter again and shows the total in
	 * onPostExecute.
	 */
	public class backgroundLoadListView extends AsyncTask<Void,Void,Void>{

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after filldata, so attaching the adapter and printing _total
			// see the finished rows.
			progressDialog.dismiss();		
			ProjectTransReportList.this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			total_tv.setText(twoD.format(_total / 100.0) +_defaultcurrencysymbl);
		}

		@Override
		protected void onPreExecute() {
			// The list lets go of the adapter while filldata refills it off the UI thread.
			setListAdapter(null);
			progressDialog = new ProgressDialog(ProjectTransReportList.this);
			progressDialog.setCancelable(true);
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

	}

	protected void calculateTotals() {

	}

	private void filldata() {
		// Clearing first keeps a reload from stacking new rows on the previous run's rows.
		adapter.clear();

		// Desc>=0 and Category_id>-2 are put in front of the caller's selection; rows come back
		// ordered by date, then by id.
		c =db.db().query("Transactions",
				new String[] { "_id","Datetime", "Payee_id", "Amount","Account_id", "Category_id", "Project_id",
						        "Contact","Number", "Note", "Desc","Balance","AltAmount","AltCurrencyID" },
				"Desc>=0 AND "+"Category_id>-2 AND "+Selection,
				SelectionArgs, null, null, "Datetime" + " ASC"+","+
						"_id"+" ASC");
	
		_total = 0;
	
		long __a;
		int i;
		
		if (c.moveToFirst()) {
			for (i = 0; i < c.getCount(); i++) {
				// Amount (column 3) is multiplied by the account's rate and truncated toward zero:
				// 1050 at rate 0.5 gives 525, shown as 5.25.
				__a = (long)(c.getLong(3)*getCurrExcRate(c.getLong(4)));
				adapter.addItem(c.getInt(0), c.getInt(10), c
						.getLong(1), c.getLong(2), c.getLong(5), c
						.getLong(6), __a, c.getLong(11),c.getLong(4));
				_total += __a;
				c.moveToNext();

			}
		}
		
		//split transactions
		ArrayList<String> p_args = new ArrayList<String>();
		// Split parts are joined to their parent transaction; the date bounds always take the
		// first two arguments, so they are appended directly.
		String p_query="SELECT t.*,s.Amount FROM Transactions AS t,SplitTransactions AS s WHERE t.Desc>=0 AND t._id=s.Transaction_id AND (t.Datetime>=?";
		p_args.add(SelectionArgs[0]);
		p_query=p_query+" AND "+"t.Datetime<=?";
		p_args.add(SelectionArgs[1]);
		
		if (SelectionArgs.length>2){
	      String __Selection=Selection;
		  // Column names are qualified so that project and category come from the split row, and
		  // account and payee from the parent.
		  __Selection=__Selection.replace("Project_id", "s.Project_id");
		  __Selection=__Selection.replace("Category_id", "s.Category_id");
		  __Selection=__Selection.replace("Account_id", "t.Account_id");
		  __Selection=__Selection.replace("Payee_id", "t.Payee_id");
		  // Splitting on '?' makes piece k the text before placeholder k+1, so the loop adds the
		  // lead-in text for each remaining argument. With 'Datetime>=? AND Datetime<=? AND
		  // Project_id=?' and three arguments, piece 2 is ' AND s.Project_id=' and the query ends
		  // '... AND s.Project_id=?)'.
		  String group_separated[] = __Selection.split("\\?");
		  
		  for (i=2;i<SelectionArgs.length;i++){
			  p_query=p_query+group_separated[i];
			  p_query=p_query+"?";
			  p_args.add(SelectionArgs[i]);
		  }
		  
		}
		p_query=p_query+")";				

		Cursor tc2 =db.db().rawQuery(p_query, p_args.toArray(new String[0]));
		if (tc2.moveToFirst()) {
			for (i = 0; i < tc2.getCount(); i++) {
				// Column 14 is the split amount placed after t.*. This reads the other columns by
				// the first query's indexes, so t.* must yield 14 columns in that list's order.
				__a =(long)(tc2.getLong(14)*getCurrExcRate(tc2.getLong(4)));
				adapter.addItem(tc2.getInt(0), tc2.getInt(10), tc2
						.getLong(1), tc2.getLong(2), tc2.getLong(5), tc2
						.getLong(6), __a, tc2.getLong(11),tc2.getLong(4));
				_total += __a;
				tc2.moveToNext();
			}
		}
	}

	/*
	 *
	 * Context menu
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Moves the shared cursor c to the pressed row before the menu is built.
		c.moveToPosition((int) info.position);
		menu.setHeaderTitle(R.string.Record);
		menu.add(0, EDIT_TRANS, 0, R.string.Edit_Record);
		menu.add(0, MENU_QUIT, 0, R.string.Close_menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		
		case EDIT_TRANS: {
			try {
				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				// The transaction id is read from c at the menu's position; any exception here is
				// swallowed, and the item still counts as handled.
				c.moveToPosition((int) mi.position);
				Intent i = new Intent(this, TransTabs.class);
				i.putExtra("_id", (long)c.getInt(0));
				this.startActivityForResult(i, EDIT_TRANS_REQUEST);
			} catch (Exception e) {

			}
			return true;
		}

		}

		return false;
	}


	 /**
	  * Opens the edit screen for the given id; the tap listener passes the adapter's item id.
	  */
	 public void editTrans(long __id){
   	  Intent i= new Intent(this,TransTabs.class);
   	  i.putExtra("_id", __id);
   	  this.startActivityForResult(i, EDIT_TRANS_REQUEST);
     }



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ProjectTransReportList.NEW_TRANS_REQUEST) {

		}
		if (requestCode == ProjectTransReportList.EDIT_TRANS_REQUEST) {

			// After a saved edit, the running load is cancelled and a fresh one is started, and
			// the budget and account reload flags are committed to the shared preferences as 1.
			if (resultCode == RESULT_OK) {
				if (bg!=null){
					bg.cancel(true);
				}
			    bg = new backgroundLoadListView();
				bg.execute();
				SharedPreferences.Editor __app_preferences_editor;
				__app_preferences_editor = Cash_Organizer.app_preferences.edit();
		    	__app_preferences_editor.putLong("Budget_reload", 1);
		    	__app_preferences_editor.putLong("account reload", 1);
		    	__app_preferences_editor.commit();
			}
		}

	}

	// on create new trans
	public void onCreateTrans() {
		Intent i = new Intent(this, Trans.class);
		// Passes -1 as the id along with _accId; a result for NEW_TRANS_REQUEST takes no action in
		// onActivityResult.
		i.putExtra("_id", (int) -1);
		i.putExtra("_Account_id", (long) _accId);
		startActivityForResult(i, ProjectTransReportList.NEW_TRANS_REQUEST);
	}

	/**
	 * Column 4 of the account row is read as the balance, and 0 is returned when the row is
	 * missing.
	 */
	protected long get_acc_bal(long accid) {
		Cursor acc = db.getAccout(accid);
		if (acc.moveToFirst()) {
			return acc.getLong(4);
		}
		return 0;
	}

	// calculate total and show:
	protected void show_acc_bal(long accid) {
		// Replaces _total with the balance of the _accId account and prints it after a "Total: "
		// prefix.
		_total = get_acc_bal(_accId);
		total_tv.setText("Total: " + twoD.format(_total / 100.0) +_defaultcurrencysymbl);
	}

	
}
