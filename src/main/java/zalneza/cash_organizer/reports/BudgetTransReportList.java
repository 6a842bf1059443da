/*
 * Lists the transactions behind a budget report, with each amount converted to the default
 * currency, and shows their total. onCreate reads a SQL selection and its arguments from the
 * intent extras and shows the date range taken from the first two arguments. It then starts a
 * background task that runs init and then fillData; init builds the per-account exchange-rate list
 * that fillData reads for every row. fillData rebuilds the shared adapter from unsplit
 * transactions and from split parts summed per parent, accumulating _balance, and onPostExecute
 * binds the adapter and shows the total. Tapping a row or choosing Edit opens the transaction
 * editor, and a successful result reloads the list and sets reload flags in the app preferences.
 */
package zalneza.cash_organizer.reports;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BudgetTransReportList extends ListActivity {
	private static final int COPY_TRANS = 4;
	private static final int EDIT_TRANS = 3;
	private static final int DELETE_TRANS = 2;
	private static final int MENU_QUIT = 0;
	public static final String FROMDATE = "fromdate";
	public static final String TODATE = "todate";
	public static final String CATID = "catid";
	
	/**
	 * Intent extra keys. The selection is a WHERE fragment, and its args must start with the from
	 * and to timestamps, then the category ids, then the account ids, because fillData rebuilds
	 * the split query in that order.
	 */
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS= "filter_selection_args";

	private static final int NEW_TRANS_REQUEST = 1;
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int VIEW_TRANS_REQUEST = 3;
	private static final int DELETE_TRANS_REQUEST = 4;
	final List<accData> _accList = new ArrayList<accData>();
	BudjetTransReportListAdapter adapter;

	long _accId;
	/**
	 * Sum of the converted amounts of all listed rows, in hundredths of the currency unit;
	 * fillData resets it to zero and rebuilds it.
	 */
	long _balance;
	private long _defaultcurrency;
	long _currencyID;
	private String _defaultcurrencysymbl;
	Cursor c;
	DBAdapter db;
	/**
	 * One entry per account with its rate to the default currency; init fills it and
	 * getCurrExcRate searches it.
	 */
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
	private TextView mTotal;
	private TextView mDate;
	long fromdate;
	long todate;
	long catid;
	  private ProgressDialog progressDialog;
	  /** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.trans_report_list);
	    getListView().setEmptyView(findViewById(R.id.empty));
	    Bundle extras = getIntent().getExtras();
        // The activity must be started with extras, since getExtras() returns null otherwise and
        // these reads would throw.
        Selection = extras.getString(EXTRA_FILTER_SELECTION);
        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
       
        twoD = Cash_Organizer.twoD;
		Date dfrom = new Date();
		Date dto= new Date();
		// Args 0 and 1 are millisecond timestamps held as strings; a missing or non-numeric value
		// throws here.
		dfrom.setTime(Long.parseLong(SelectionArgs[0]));
		dto.setTime(Long.parseLong(SelectionArgs[1]));
		this.mDate = (TextView) findViewById(R.id.TextViewDate);
		this.mDate.setText(dateFormat.format(dfrom)+ "-"+dateFormat.format(dto));
		this.mTotal= (TextView) findViewById(R.id.TextViewTotal);

		db=Cash_Organizer.db;
		 // Any previous loader is cancelled before a new one starts, so the database work runs off
		 // the UI thread.
		 try {
	        	if (bg!=null)
	        		bg.cancel(true);
	        	bg= new backgroundLoadListView();
	        	bg.execute();
	        } catch (Throwable t) 
	        {
	        }

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				// The adapter's item id is the transaction _id, which the editor receives as its
				// _ID extra.
				editTrans(adapter.getItemId(position));
			}
		});
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	  }
	public String Selection; 
	public String[] SelectionArgs; 
	NumberFormat twoD;
	DateFormat dateFormat= DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	/**
	 * Runs on the background thread just before fillData. It creates a fresh adapter that shares
	 * the app-wide id-to-name maps and looks up each account's rate once, so fillData can convert
	 * rows without querying the account per row.
	 */
	private void init() {
		adapter = new BudjetTransReportListAdapter(this);
		adapter.accountMap = Cash_Organizer.accountMap;
		adapter.payeeMap = Cash_Organizer.payeeMap;
		adapter.projectMap = Cash_Organizer.projectMap;
		adapter.categoryMap = Cash_Organizer.categoryMap;
		

      _defaultcurrency=Cash_Organizer._defaultcurrency;
      _defaultcurrencysymbl=Cash_Organizer._defaultcurrencysymbl;
 	Cursor acc= null;
 	  acc = this.db.getAllAccouts(false);
	  if (acc.moveToFirst())
	    do
	    {
	  	  ecxrateItemdata i = new ecxrateItemdata();
	  	  // Column 0 of the account cursor is the account id used as the key in mExcrate.
	  	  i.id=acc.getLong(0);
	  	  double curs=get_curr_rate(acc.getLong(0));
	  	i.excrate=curs;
	  	  mExcrate.add(i);
	    }while (acc.moveToNext());
	  acc.close();
	    this.adapter._symbl=_defaultcurrencysymbl;
	    this.adapter._defaultcurrency=_defaultcurrency;
	}

	protected void calculateTotals() 
	{
	}

	/**
	 * Linear search by account id; an account with no entry falls back to a rate of 1.0, so its
	 * amounts stay unconverted.
	 */
	public double getCurrExcRate(long _accid) {
		double excrate = 1.0000;
		Iterator<ecxrateItemdata> i = mExcrate.iterator();
	    while (i.hasNext()){
	    	ecxrateItemdata currentCurr = i.next();
	      if (currentCurr.id == _accid)
	      {
		    	  excrate = currentCurr.excrate;
		    	  break;
	      }
	    }
		return excrate;
	}
	/**
	 * Reloads the adapter in two passes: rows matching Selection, then split parts with the same
	 * date, category and account filters, grouped per parent. Each amount is multiplied by its
	 * account's rate and truncated to a long, e.g. 1999 at rate 1.5 becomes 2998.
	 */
	private void fillData() 
	{	
		// Desc>=0 keeps only rows with a non-negative status value, which the adapter draws as a
		// status flag.
		String _where = "Desc>=0 AND " +Selection ;
		 // Column positions matter below: 0 _id, 1 Datetime, 2 Payee_id, 3 Amount, 4 Account_id, 5
		 // Category_id, 6 Project_id, 10 Desc and 11 Balance.
		 c = this.db.db().query("Transactions", new String[] {BaseColumns._ID,"Datetime",
		"Payee_id","Amount","Account_id","Category_id","Project_id",
		"Contact", "Number", "Note", "Desc", "Balance", "AltAmount","AltCurrencyID"}, _where,
				SelectionArgs, null, null,"Datetime"+ " ASC"+","+BaseColumns._ID + " ASC");
		this.adapter.clear();
		_balance = 0L;
		if (c.moveToFirst())
		{
		  for (int i = 0; i < c.getCount(); i++)
		  {
			  long amt= (long)(c.getLong(3) * getCurrExcRate(c.getLong(4)));
			  this.adapter.addItem(c.getInt(0), c.getInt(10), c.getLong(1), c.getLong(2), 
					  c.getLong(5), c.getLong(6), 
					  amt, 
					  c.getLong(11), c.getLong(4));
			  _balance += amt;
			  c.moveToNext();
		  }
		}
		c.close();
		/*get split transaction */
		List<String> p_args = new ArrayList<String>();
		// t.* is read with the same indexes as the first query, and s.Amount is read at index 14,
		// so this relies on Transactions having those fourteen columns in that order.
		String p_query = "SELECT t.*,s.Amount FROM Transactions AS t, SplitTransactions AS s";
		p_query += " WHERE t.Desc>=0 AND t._id=s.Transaction_id AND ";
		p_query += "(t.Datetime>=?";
		p_args.add(SelectionArgs[0]);
		p_query += " AND t.Datetime<=?";
		p_args.add(SelectionArgs[1]);
		int catCount=0;
		/*there can be one or more categories selected */
		if (Selection.contains("AltAmount=?"))
		{
			catCount = 1;
        	p_query += ") AND s.Category_id=";
        	p_query +="-?";
        	p_args.add(SelectionArgs[2]);
		}else{
			/*===== one or more categories */
			catCount= Selection.split("Category_id=").length -1;
    	p_query += ") AND (s.Category_id=";
		if (catCount==1)
		{
			p_query += "?";
			p_args.add(SelectionArgs[2]);
		}
		else
		{
			p_query += "?";
			p_args.add(SelectionArgs[2]);
			for (int j=1;j<catCount;j++)
      		{
    			 p_query +=" OR s.Category_id=?";
    			 p_args.add(SelectionArgs[j+2]);
      		}
		}
		p_query +=")";
		}
		/*it can be an one/many accounts or no accounts*/
  		if (SelectionArgs.length>catCount+2)
  		{
			int firstsel =0;
  			for (int k=catCount+2;k<SelectionArgs.length;k++)
  			{
  				if (firstsel==0)
  				{
  	  					p_query += " AND (t.Account_id=";
  					firstsel++;
  				}
  				else
  				{
  					p_query += " OR t.Account_id=";
  				}
  				p_query +="?";
  				p_args.add(SelectionArgs[k]);
  			}
  			p_query += ")";
  		}
  		// Ordering by parent id keeps each transaction's split parts adjacent, which the grouping
  		// loop below depends on.
  		p_query += " ORDER BY t._id ASC";
		Cursor c2=this.db.db().rawQuery(p_query, p_args.toArray(new String[p_args.size()]));
		if (c2.moveToFirst())
		{
			  long totamount=0L;
			  // Keeps a running sum for the current parent. When the id changes, it steps back one
			  // row to add the previous parent with its sum, then starts the new sum from the
			  // current row.
			  long lastId = c2.getInt(0);
			  boolean lastrec = false;
			  for (int i = 0; i < c2.getCount(); i++)
			  {
				  if (lastId!=c2.getInt(0))
				  {
					  //change parent id
					  c2.moveToPrevious();
					  this.adapter.addItem(c2.getInt(0), c2.getInt(10), c2.getLong(1), c2.getLong(2), 
							  c2.getLong(5), c2.getLong(6), 
							  totamount, 
							  c2.getLong(11), c2.getLong(4));

					  c2.moveToNext();
					  _balance += totamount;
					  totamount= (long)(c2.getLong(14) * getCurrExcRate(c2.getLong(4)));
				  }
				  else
				  {
					  totamount= totamount+ (long)(c2.getLong(14) * getCurrExcRate(c2.getLong(4)));
				  }
				  lastId = c2.getInt(0);
					// moveToNext fails only on the final iteration, which sets lastrec so the last
					// group is added after the loop.
					if(!c2.moveToNext())
						lastrec =true;
					else
						lastrec =false;
			  }
			  if (lastrec)
			  {
					  //add the last parent transaction
					  c2.moveToLast();
					  // The sum left from the loop belongs to the parent of the final row.
					  this.adapter.addItem(c2.getInt(0), c2.getInt(10), c2.getLong(1), c2.getLong(2), 
							  c2.getLong(5), c2.getLong(6), 
							  totamount, 
							  c2.getLong(11), c2.getLong(4));
					  _balance += totamount;		  
			  }
		}
		c2.close();
		// Split rows were appended after the unsplit ones, so the date sort interleaves both
		// passes into one sequence.
		this.adapter.sortItems();
	}
	/**
	 * Column 3 of the account row is its currency id. Returns 1 for the default currency, the
	 * stored rate otherwise, and 0 when the account row is not found.
	 */
	protected double get_curr_rate(long accountid) {
		double excrate= 0;
		Cursor ac = db.getAccout(accountid);
		if(ac.moveToFirst()) 
		 {
			// Get the currencies if different. 
			long currencyid=ac.getLong(3);
			if (currencyid!=_defaultcurrency)
			{
				excrate= this.db.getCurrencyRate(currencyid, _defaultcurrency);
			}
			else
			{
				excrate=1;
			}
		 }
		ac.close();
		return(excrate);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		@SuppressWarnings("unused")
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Edit opens the editor for the long-pressed row; Close falls through and returns false.
		menu.setHeaderTitle(R.string.Record);
		menu.add(0, EDIT_TRANS, 0, R.string.Edit_Record);
		menu.add(0, MENU_QUIT, 0, R.string.Close_menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		long _trans_id;
		super.onContextItemSelected(item);
		// The menu info's position indexes the adapter, whose item id is the transaction _id.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) 
		{
			case EDIT_TRANS:
			{	try
			{
				_trans_id = adapter.getItemId(mi.position);
				Intent i = new Intent(this, TransTabs.class);
				i.putExtra(BaseColumns._ID, _trans_id);
				startActivityForResult(i, EDIT_TRANS_REQUEST);
			}
			catch(Exception e){}
			return true;
			}
			case MENU_QUIT:
			{
				break;
			}
		}
		return false;
	}
	public void editTrans(long to_id) 
	{
	    Intent i = new Intent(this, TransTabs.class);
		i.putExtra(BaseColumns._ID, to_id);
		startActivityForResult(i, EDIT_TRANS_REQUEST );
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes refresh the same way on RESULT_OK: reload on the UI thread, redraw
		// the total, and set the Budget_reload and account reload preference flags to 1.
		if (requestCode == NEW_TRANS_REQUEST) 
		{
			if (resultCode == RESULT_OK) {
				fillData();
				// _balance is divided by 100 before formatting, e.g. 12345 is formatted as 123.45,
				// followed by the default currency symbol.
				mTotal.setText(twoD.format(_balance/100.00)+ _defaultcurrencysymbl);
				 SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
				  editor.putLong("Budget_reload", 1);
				  editor.putLong("account reload", 1);
				  editor.commit();
			}
			
		} else
		if (requestCode ==EDIT_TRANS_REQUEST) 
		{
			   if (resultCode == RESULT_OK) 
			   {
				   fillData();
					mTotal.setText(twoD.format(_balance/100.00)+ _defaultcurrencysymbl);
					 SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
					  editor.putLong("Budget_reload", 1);
					  editor.putLong("account reload", 1);
					  editor.commit();
			   }
		}
	};

	public void onCreateTrans() {
		Intent i = new Intent(this, Trans.class);
		// Sends _ID -1 together with the current _accId; the result comes back under
		// NEW_TRANS_REQUEST.
		i.putExtra(BaseColumns._ID, (int) - 1);
		i.putExtra("_Account_id", _accId);
		startActivityForResult(i, NEW_TRANS_REQUEST);
	}

	/**
	 * Reads column 4 of the account row as its stored balance, or returns 0 when the account is
	 * not found.
	 */
	protected long get_acc_bal(long accid) {
		long bal = 0L;
		Cursor acc = this.db.getAccout(accid);
		if(acc.moveToFirst()) 
		 {
			 bal = acc.getLong(4);
		 }
		 return(bal);
	}
	protected void show_acc_bal(long accid) 
	{
		_balance=get_acc_bal(_accId);
		mTotal.setText(twoD.format(_balance/100.00)+ _defaultcurrencysymbl);
	
	}
	/**
	 * Pairs a label with a value; toString returns the label so list widgets display it.
	 */
	class accData {
		String spinnerText;
		long value;
		
		public accData(String spinnerText,long value){
			this.spinnerText = spinnerText;
			this.value = value;
		}
		
		public String getSpinnerText() {
			return spinnerText;
		}
		
		public long getValue() {
			return value;
		}

	    public String toString(){
	    	return spinnerText;
	    }
	}
	backgroundLoadListView bg;
	/**
	 * onPreExecute shows a cancelable spinner on the UI thread, doInBackground runs init and then
	 * fillData off it, and onPostExecute dismisses the spinner, binds the adapter and writes the
	 * total.
	 */
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {
		protected void onPostExecute(Void result) {
		  progressDialog.dismiss();
	       // The adapter is attached only here, after init has replaced it in the background.
	       setListAdapter(adapter);
	       adapter.notifyDataSetChanged();
	  		mTotal.setText(twoD.format(_balance/100.00)+ _defaultcurrencysymbl);
	   }
	   protected void onPreExecute() {
	     progressDialog = new ProgressDialog(BudgetTransReportList.this);
	     progressDialog.setCancelable(true);
	     progressDialog.setMessage(getString(R.string.Loading));
	     progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	     progressDialog.setProgress(0);
	     progressDialog.show();
	   }

	   @Override
	protected Void doInBackground(Void... params) {
		init();
		fillData();
		return null;
	}
	}
	/**
	 * Pairs an account id with that account's rate to the default currency.
	 */
	public class ecxrateItemdata 
		{
			public long id;
			public double excrate;

		}	
}
