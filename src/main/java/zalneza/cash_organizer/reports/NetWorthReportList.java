/*
 * Shows a net worth report as a list of accounts, with a total and a per-month series for a bar
 * chart, for the date range and filters held in a SQL selection string and its argument array. The
 * selection arrives in intent extras and is replaced by results from the filter screen. Each
 * change restarts a background task that first caches each account's exchange rate to the default
 * currency (init), then builds the month labels, the account rows and their sums (filldata,
 * orderData). Selection and SelectionArgs are shared by the parsers, the queries and the date
 * display, which read SelectionArgs[0] and [1] as the period's start and end. A context menu
 * rewrites the selection for one account and opens a transactions list for it.
 */
package zalneza.cash_organizer.reports;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class NetWorthReportList extends ListActivity
{
	
	/**
	 * The request codes double as options-menu item ids, so one switch value names both the menu
	 * entry and the screen it starts.
	 */
	private static final int FILTER_REQUEST = 1;
	private static final int SHOW_PIE_REQUEST = 3;
	private static final int SHOW_GRAF_REQUEST = 4;
	private static final int SAVE_REPORT_REQUEST = 12;
	private static final int VIEW_TRANS_REPORT_REQUEST = 11;
	DateFormat df;
	TextView total_tv;
	TextView date_tv;
	NumberFormat twoD;
	private static final int MENU_QUIT = 0;
	private static final int VIEW_TRANS = Menu.FIRST;
	public static final String FILTER = "filter";
	public static final String EXTRA_FILTER_SELECTION  = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS  = "filter_selection_args";
	/**
	 * Selection is a SQL WHERE fragment of parenthesised groups joined by ') AND (', with
	 * alternatives inside a group joined by ' OR '. SelectionArgs holds one value per '?' in the
	 * same order.
	 */
	String Selection;
	String[] SelectionArgs;
	 // Project data
	public static final String VALUES = "values";
	public static final String DATES = "dates";
	public static final String PROJIDS = "project_ids";
	public static final String PROJECTNAMES = "ProjectNames";
	/**
	 * values holds per-month sums of converted transaction amounts, indexed from the period's
	 * first month. Together with the labels in months, it is the data handed to the bar chart.
	 */
	double[] values;
	double[] xdata;
	String[] months;	
	
	private NetWorthReportAdapter mAdapter;
	/**
	 * Selection and arguments built by prepareFilter for the single-account transactions view.
	 */
	String newSelection;
	String[] newSelectionArgs;
	// Fields for calculating the periods
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
    
    DBAdapter db;
    private long _defaultcurrency;
    private String _defaultcurrencysymbl;
    /**
     * Sum, in hundredths of the default currency, of each listed account's balance at the period
     * end. It is set by orderData and shown under the list.
     */
    long _total=0;
    Cursor c;
    /**
     * The current load task is kept so that a running load can be cancelled before another one
     * starts.
     */
    backgroundLoadListView bg; 
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{	    
    	df = DateFormat.getDateInstance (DateFormat.SHORT, Locale.getDefault()); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_worth_report_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		
		
		Bundle extras = this.getIntent().getExtras();
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		twoD = Cash_Organizer.twoD;	
		total_tv = (TextView)findViewById(R.id.TextViewTotal);
		date_tv = (TextView)findViewById(R.id.TextViewDate);
		// An empty selection means no filter was chosen, so the current calendar month is used.
		// The start is the 1st at 00:00:00.000. The end is the last day at 23:59:59.999, because
		// adding one month to the 1st and stepping back a day lands on the month's last day.
		if (Selection.equals(""))
		{
			Selection = "(Datetime>=? AND Datetime<=?)";	
			SelectionArgs = new String[2];
			Calendar c = Calendar.getInstance();	
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.DAY_OF_MONTH,1);
			// The zone offset is added to the local instants here. Each reader of SelectionArgs
			// subtracts it again before turning the value back into a calendar date.
			SelectionArgs[0] = Long.toString(startOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
			cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);						
			SelectionArgs[1] = Long.toString(endOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
			cTo.setTimeInMillis(endOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));								
		}
		db = new DBAdapter(this);
		// All queries below go through the shared Cash_Organizer.db handle assigned here.
		db=Cash_Organizer.db;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_defaultcurrency = prefs.getLong("Default_currency", (long) 0); 		
		// Finds the default currency's symbol (column 3) by matching its id in column 0. If no row
		// matches, the symbol keeps its value until init reassigns it from Cash_Organizer.
		Cursor cur = db.getAllCurrencies();
		if (cur.moveToFirst())
    	 {
			do
			{
				if (_defaultcurrency==cur.getLong(0)) 
					_defaultcurrencysymbl = cur.getString(3);									
			}while(cur.moveToNext());								
		 }
		 try 
		 {
			 cur.close();
			 // bg is null on a fresh create. The same cancel-then-restart step is used when
			 // reloading, where an earlier load may still be running.
			 if (bg != null) bg.cancel(true);
			 bg = new backgroundLoadListView();		
			 bg.execute();		     
		 }
		 catch (Throwable e)
		 {
			 Log.e("db", e.toString());				 
		 }
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
			
    }
    
    /**
     * Maps account id to exchange rate. init rebuilds it at the start of each load so that
     * orderData does not query a rate for every transaction.
     */
    public ArrayList <ecxrateItemdata>mExcrate = new ArrayList<ecxrateItemdata>();
    
    public class ecxrateItemdata
    {
    	public long id;
    	public double excrate;
    }
    /**
     * Runs on the background thread before filldata. getCurrExcRate depends on this list being
     * filled; otherwise every lookup returns the fallback rate of 1.
     */
    private void init()
    {
    	
    	_defaultcurrencysymbl=Cash_Organizer._defaultcurrencysymbl;
    	// cache the exchange rate of every account
 		mExcrate.clear();
 		Cursor acc = db.getAllAccouts(true);
 		if (acc.moveToFirst())
 		 {
 			do
 			{
 				ecxrateItemdata i = new ecxrateItemdata();
 				i.id = acc.getLong(0);
 		    	i.excrate = get_curr_rate(acc.getLong(0));
 				mExcrate.add(i);   								
 			}while(acc.moveToNext());							
 		 }
 		acc.close();
    	
    }
    /**
     * Linear search of the cache. An account that was not cached gets a rate of 1, so its amounts
     * are used unconverted.
     */
    public double getCurrExcRate(long _accid)
    {
    	double excrate=1;
    	
		Iterator<ecxrateItemdata> i = mExcrate.iterator();   
		while (i.hasNext()) 
		{
			ecxrateItemdata currentCurr = i.next();
			if (currentCurr.id==_accid)
			{
				excrate = currentCurr.excrate;
				return excrate;
			}
		}    	
		return excrate;
    }
    
    /**
     * Reads the account's currency id from column 3. The rate is 1 when that is already the
     * default currency and the stored rate from DBAdapter otherwise. It is 0 when the account row
     * is not found, which makes that account's converted amounts zero.
     */
    protected double get_curr_rate(long __accid)
    {
    	double excrate=0;
    	long __curid=0;
    	Cursor ac = db.getAccout(__accid); 
    	if (ac.moveToFirst())
    	{
    		__curid = ac.getLong(3);
    		if (__curid!=_defaultcurrency)
    			excrate = db.getCurrencyRate(__curid, _defaultcurrency);
    		else excrate = 1;
    	}
    	
    	ac.close();
    	return  excrate;
        	
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		// Each item id is one of the request codes, which onOptionsItemSelected switches on.
		menu.add(0, FILTER_REQUEST, 0, getString(R.string.Customize));
		 menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		menu.add(0, SHOW_GRAF_REQUEST, 0, getString(R.string.Show_graf));
    	return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent i;
    	
		switch (item.getItemId())
		 {   		
    	
	        case FILTER_REQUEST:
	        	i = new Intent(this, ReportFilterActivity.class);
	        	i.putExtra(EXTRA_FILTER_SELECTION, Selection);
	         	i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
				startActivityForResult(i, FILTER_REQUEST);
	        	return true;  	   
	        case SHOW_GRAF_REQUEST:
	            {
	            	Intent bar_intetnt = new Intent(this, NetWorthReportBar.class); 
	            	// values and months are set by filldata on the background thread; before a
	            	// load gets that far, they are still null.
	            	bar_intetnt.putExtra(VALUES, values);    
	            	bar_intetnt.putExtra(PROJECTNAMES, months);
	    		    // The chart is started with the FILTER_REQUEST code, so any result it returns
	    		    // goes through the filter branch of onActivityResult.
	    		    startActivityForResult(bar_intetnt, FILTER_REQUEST);
	    			return true;    
	            }   
	        case SAVE_REPORT_REQUEST:
	        	i = new Intent(this, SaveReport.class);
	        	i.putExtra("Report", getString(R.string.Net_Worth));
	        	i.putExtra(EXTRA_FILTER_SELECTION, Selection);
	         	i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
				startActivityForResult(i, SAVE_REPORT_REQUEST);
	        	return true;  	   
	    	   
	    }
		return false;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data) 
	{
        // An accepted filter replaces both Selection and SelectionArgs and reloads. A cancelled
        // filter keeps the current report.
        if (requestCode == FILTER_REQUEST)
        {
        	if (resultCode == RESULT_OK)
            {
    			Bundle extras = data.getExtras();
    			Selection = extras.getString(EXTRA_FILTER_SELECTION);
          		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
          		
    			   
              		try 
               		 {
               			 if (bg != null) bg.cancel(true);
               			bg = new backgroundLoadListView();			     
               			bg.execute();
          		     }
          		     catch (Throwable e)
          		     {}
            }
        }//End of FILTER_REQUEST
        
        else if (requestCode == VIEW_TRANS_REPORT_REQUEST)
        {
        	// Returning from the transactions view reloads the report whatever the result code is.
        	try 
      		 {
      			 if (bg != null) bg.cancel(true);
      			bg = new backgroundLoadListView();			     
      			bg.execute();
 		     }
 		     catch (Throwable e)
 		     {}

        } 
        
        
    }
    
	 @Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) 
	    {
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
			menu.add(0, VIEW_TRANS, 0, getString(R.string.View_Records));	
		}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		Intent i;
		switch (item.getItemId())
		  {
        	
		    case VIEW_TRANS: 
		    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	// The row's position is mapped to the account id stored in that adapter row, not
		    	// to the adapter's item id, which is only the position.
		    	long _accid = (long)((NetWorthReportAdapter)getListAdapter()).getId(mi.position);
    	 		prepareFilter(_accid);
    	 		i = new Intent(this, ProjectTransReportList.class); 
    			i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
    			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
        		startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);	 
    			return true;
		  }
		return false;
	}

	/**
	 * Rewrites Selection for one account. It keeps the date range and any Category_id, AltAmount,
	 * Project_id and Payee_id clauses with their arguments, and replaces any Account_id clauses
	 * with a single Account_id=? for __accid. The result goes to newSelection and
	 * newSelectionArgs.
	 */
	protected void prepareFilter(long __accid)
	{		          
		if (Selection!=null)
		{
			long _from_date=0;
			long _to_date=0;
			String[] group_separated=null;
			String[] separated=null;
			int hpos =0;
			int catnum=0;
			int projnum=0;
			int paynum=0;
			int transfnum=0;
			
			// Splitting on ') AND (' and then on ' OR ' yields one header per alternative, while
			// hpos tracks the argument index. For '(Datetime>=? AND Datetime<=?) AND (Account_id=?
			// OR Account_id=?)' the headers are '(Datetime>=? AND Datetime<=?', 'Account_id=?' and
			// 'Account_id=?)', which take arguments 0-1, 2 and 3.
			group_separated = Selection.split("\\) AND \\(");
			for (String group: group_separated)
			{				
			    separated = group.split(" OR ");				
				for (String header: separated)
				{
					
				    if (header.startsWith("(Datetime"))
                	{	
                		// A date header holds two placeholders, so it reads two arguments and
                		// advances hpos twice: once here and once at the end of the loop.
                		_from_date = Long.parseLong(SelectionArgs[hpos]);
                		hpos++;
                		_to_date = Long.parseLong(SelectionArgs[hpos]);
                	}
				    else if (header.startsWith("Account_id") | header.startsWith("(Account_id"))
					{			
						// the account is replaced by the selected one
					}
					else if (header.startsWith("Category_id") | header.startsWith("(Category_id"))
					{				
						catnum++;					
					}
					else if (header.startsWith("Project_id"))
					{				
						projnum++;					
					}
					else if (header.startsWith("Payee_id")  | header.startsWith("(Payee_id"))
					{				
						paynum++;					
					}
					else if (header.startsWith("AltAmount")| header.startsWith("(AltAmount"))
					{				
						transfnum++;					
					}
					// Every header, matched or not, consumes one argument, which keeps hpos
					// aligned with the placeholders.
					hpos++;
				}
				
			}
			// The first pass only counted, so that the arrays can be sized. The second pass
			// repeats the same walk to fill them, so both passes must recognise the same headers.
			String[] __catid = new String[catnum];
			String[] __projid = new String[projnum];
			String[] __payid = new String[paynum];
			String[] __transfid = new String[transfnum];
			catnum=0;
			projnum=0;
			paynum=0;
			transfnum=0;
			hpos=0;
			
			for (String group: group_separated)
			{				
			    separated = group.split(" OR ");				
				for (String header: separated)
				{
					
				    if (header.startsWith("(Datetime"))
				    {					
                				hpos++;				    	
				    }			    	
				    
				    else if (header.startsWith("Account_id") | header.startsWith("(Account_id"))
					{			
						// the account is replaced by the selected one
					}
					else if (header.startsWith("Category_id") | header.startsWith("(Category_id"))
					{				
				    	__catid[catnum] = SelectionArgs[hpos];
						catnum++;					
					}
					else if (header.startsWith("Project_id"))
					{				
						__projid[projnum] = SelectionArgs[hpos];
						projnum++;					
					}
					else if (header.startsWith("Payee_id")  | header.startsWith("(Payee_id"))
					{				
						__payid[paynum] = SelectionArgs[hpos];
						paynum++;					
					}
					else if (header.startsWith("AltAmount")| header.startsWith("(AltAmount"))
					{				
						__transfid[transfnum] = SelectionArgs[hpos];
						transfnum++;					
					}
					hpos++;
				}
			}	
			newSelection = "";
			// Room for the two dates, the one account id and every kept value. For example, two
			// categories and one payee give 2+1+2+1 = 6 arguments.
			newSelectionArgs = new String[catnum+3+projnum+paynum+transfnum];
			int cc = 0;
	    	// The date clause is written first, so the arguments start with the from and to values
	    	// in that order.
	    	if (_from_date>=0)
	    	{
	    		if (newSelection.equals(""))	    		
	    			newSelection = "(Datetime>=? AND Datetime<=?)";		    		
	    		else
	    			newSelection = newSelection + " AND (Datetime>=? AND Datetime<=?)";
	    		newSelectionArgs[cc] = Long.toString(_from_date);
	    		cc++;
	    		newSelectionArgs[cc] = Long.toString(_to_date);
	    		cc++;
	    	}	    	
	    	{
	    		if (newSelection.equals(""))
	    			newSelection ="(";
	    		else 
	    			newSelection = newSelection + " AND (";
	    		newSelection = newSelection + "Account_id=?)";
	    		
	    		newSelectionArgs[cc] = Long.toString(__accid);
	    		cc++;	    		
	    	}
	    	// Each kept kind becomes its own parenthesised OR group; for example, two categories
	    	// add ' AND (Category_id=? OR Category_id=?)'. Groups are appended in the same order
	    	// their arguments are written to newSelectionArgs.
	    	if (catnum>0)
    		{
    			if (newSelection.equals(""))
    	    		newSelection ="(";    		
        		else
        			newSelection = newSelection + " AND (";
        		int firstsel=0;
        		for (int i=0;i<catnum;i++)
        		{
        			if (firstsel==0)
        			{	
        				newSelection = newSelection +"Category_id=?";
        				firstsel++;
        			}
        			else
        				newSelection = newSelection + " OR Category_id=?";
        			newSelectionArgs[cc] = __catid[i];
            		cc++;	             
        		}	
        		newSelection = newSelection + ")";
    		} // End of if (catnum>0)
        	// The same pattern follows for AltAmount, then Project_id, then Payee_id.
        	if (transfnum>0)
    		{
    			if (newSelection.equals(""))
    	    		newSelection ="(";
    	    	else
    	    		newSelection = newSelection + " AND (";
        		int firstsel=0;
        		for (int i=0;i<transfnum;i++)
        		{
        			if (firstsel==0)
        			{	
        				newSelection = newSelection +"AltAmount=?";
        				firstsel++;
        			}
        			else
        				newSelection = newSelection + " OR AltAmount=?";
        			newSelectionArgs[cc] = __transfid[i];
            		cc++;	             
        		}	
        		newSelection = newSelection + ")";
    		} // End of if (transfnum>0)
        	
        	if (projnum>0)
    		{
        		if (newSelection.equals(""))
    	       	    newSelection ="(";
    	       	else
    	       		newSelection = newSelection + " AND (";
    	        int firstsel=0;
        		for (int i=0;i<projnum;i++)
        		{
        			if (firstsel==0)
        			{	
        				newSelection = newSelection +"Project_id=?";
        				firstsel++;
        			}
        			else
        				newSelection = newSelection + " OR Project_id=?";
        			newSelectionArgs[cc] = __projid[i];
            		cc++;	             
        		}	
        		newSelection = newSelection + ")";
    		} // End of if (projnum>0)
        	
        	if (paynum>0)
    		{
        		if (newSelection.equals(""))
    	       	    newSelection ="(";
    	       	else
    	       		newSelection = newSelection + " AND (";
    	        int firstsel=0;
        		for (int i=0;i<paynum;i++)
        		{
        			if (firstsel==0)
        			{	
        				newSelection = newSelection +"Payee_id=?";
        				firstsel++;
        			}
        			else
        				newSelection = newSelection + " OR Payee_id=?";
        			newSelectionArgs[cc] = __payid[i];
            		cc++;	             
        		}	
        		newSelection = newSelection + ")";
    		} // End of if (paynum>0)
        	
		}
		else
		{
			newSelection = Selection + " AND (Account_id=?)";
			newSelectionArgs = new String[SelectionArgs.length+1];
			for (int i=0;i<SelectionArgs.length;i++)
			{
				newSelectionArgs[i] = SelectionArgs[i];
								
			}
			newSelectionArgs[SelectionArgs.length] = Long.toString(__accid);
			
		}
	}
	
	/**
	 * Builds a fresh adapter plus one zeroed value slot and one month label per month of the
	 * period, then lets orderData fill the rows and sums. It is called only from doInBackground.
	 */
	private void filldata()
	{
		mAdapter = new NetWorthReportAdapter(this,0);
    	
		int _mn = month_num();
		values = new double[_mn];
		months = new String[_mn];
		// Subtracting the zone offset that was added when the argument was made gives back the
		// local start instant.
		long _from_date = Long.parseLong(SelectionArgs[0])-Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		Calendar cal = Calendar.getInstance();									        
		cal.setTimeInMillis(_from_date);             
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM.yyyy", Locale.ENGLISH); 		
		// last moment of the first month
		cal.add(Calendar.MONTH, 1);								
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal = startOfDay(cal);
		// Moving to the 1st of the next month at 00:00 and stepping back 1 ms gives the last
		// millisecond of the start month, whatever its length.
		cal.setTimeInMillis(cal.getTimeInMillis()-1);
		for (int i=0;i<_mn;i++)
		{
			values[i] = 0;
			// Labels use 'MM.yyyy' with an English locale, one for each values slot.
			months[i] = dateFormat.format(cal.getTime());
			// Two month steps, then back to the 1st, then minus 1 ms, land on the last millisecond
			// of the following month. From the end of January, +1 month clamps to the end of
			// February and +1 more gives the 28th of March; its 1st minus 1 ms is the end of
			// February.
			cal.add(Calendar.MONTH, 1);															
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.DAY_OF_MONTH,1);
			cal = startOfDay(cal);
			cal.setTimeInMillis(cal.getTimeInMillis()-1);
		}
				
		orderData();
		
	}
	
	
    /**
     * Collects the account ids named in Selection and lists the matching accounts, or every
     * account when none are named. It sums their end-of-period balances into _total, then walks
     * the period's transactions grouped by account to give each row its income and expense and
     * each month its net sum. Amounts are in hundredths, and each conversion is truncated to a
     * long.
     */
    private void orderData()
	{
		String[] group_separated=null;
		String[] separated=null;		
		int __accnum=0;
		long[] __accid=null;
		int __indx=0;
		if (Selection!=null)
		{
			group_separated = Selection.split("\\) AND \\(");
			for (String group: group_separated)
			{				
			    separated = group.split(" OR ");				
				for (String header: separated)
				{					
				    if (header.startsWith("Account_id") | header.startsWith("(Account_id"))
					{			
						__accnum++;					
					}
				}				
			}
			// The second pass reads account ids from the argument positions, counting headers the
			// same way prepareFilter does, with a date header taking two.
			__accid = new long[__accnum];									
			__accnum=0;	
			int hpos =0;
			for (String group: group_separated)
			{				
			    separated = group.split(" OR ");				
				for (String header: separated)
				{					
				    if (header.startsWith("(Datetime"))
                	{	                		
                		hpos++;
               	
                	}
				    else if (header.startsWith("Account_id") | header.startsWith("(Account_id"))
					{			
						__accid[__accnum] = Long.parseLong(SelectionArgs[hpos]);
						__accnum++;					
					}
					hpos++;
				}				
			}
		}
			mAdapter.clear();
			_total = 0;					
			c = db.getAllAccouts(true);
			if (c.moveToFirst())
			 {			
				int i;
				
				for (i = 0; i < c.getCount(); i++)
    			{	
					// An empty id list means the selection named no account, so every account is
					// listed.
					if (__accid.length!=0)
					{
						for (long __id:__accid)
						{
		 	        		if (__id==(int)c.getInt(0))
		    	        	{
		 	        			mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2),0,0,0,0);
		    	        		break;
		    	        	}
						}
					}
					else mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2),0,0,0,0);
 	        		// The cursor is advanced by hand because the loop counts rows instead of using
 	        		// the result of moveToNext.
 	        		c.moveToNext();
				}
				// The net worth is each listed account's balance at the period's end.
				for (i = 0; i < mAdapter.getCount(); i++)
					_total = _total + (long) (get_acc_bal(mAdapter.getId(i))*getCurrExcRate(mAdapter.getId(i)));
   				
				// Desc>=0 is placed in front of the report selection. Sorting by Account_id keeps
				// each account's rows together, which the grouping loop below depends on.
				Cursor tc = db.db().query("Transactions", 
		                 new String[] {"Amount", "Account_id", "Datetime", "Balance"}, 
		                 "Desc>=0 AND " + Selection, 
		                 SelectionArgs, null, null, "Account_id"+" ASC");
				
				long _from_date = Long.parseLong(SelectionArgs[0])-Calendar.getInstance().get(Calendar.ZONE_OFFSET);
				Calendar cal = Calendar.getInstance();									        
				cal.setTimeInMillis(_from_date);             
				int _from_year = cal.get(Calendar.YEAR);
				int _from_month = cal.get(Calendar.MONTH);		
				
				
				if(tc.moveToFirst())
				{
					long accid = tc.getLong(1);
					long _inc_amount = 0;
					long _exp_amount = 0;
					for (i = 0; i < tc.getCount(); i++)
    			    {						
						int __month;
					    int __year;
						cal.setTimeInMillis(tc.getLong(2)-cal.get(Calendar.ZONE_OFFSET));   
                    	__month = cal.get(Calendar.MONTH);
    				    __year = cal.get(Calendar.YEAR);
    				    // The month slot comes from the difference in years and months. With a
    				    // period starting in March, a row in May of the same year gets 4-2 = 2,
    				    // and a row in January of the next year gets 12+0-2 = 10.
    				    __indx = (__year-_from_year)*12+__month-_from_month;
						// For the same account as the previous row, a positive amount adds to
						// income and a zero or negative one to expense; every amount also adds to
						// its month slot.
						if (accid==tc.getLong(1))
						{
                    	    if (tc.getLong(0)>0) 
                    	    	_inc_amount = _inc_amount + (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
                    	    else _exp_amount = _exp_amount + (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
                       		this.values[__indx]=this.values[__indx] + (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));						    
						    
						}
						else
						{
							// the rows of the next account begin
							mAdapter.setIncExpAmount((int)accid, _inc_amount, _exp_amount, 0);
							// The row amount becomes income plus expense, the account's net change
							// over the period. An id with no listed row is not matched by the
							// adapter, so nothing changes.
							mAdapter.setAmount((int)accid, _inc_amount +_exp_amount, 0);
							_inc_amount = 0;
							_exp_amount = 0;
							// This row is the first of the new account, so it seeds the fresh
							// totals instead of adding to them.
							if (tc.getLong(0)>0) 
								_inc_amount = (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
                    	    else
                    	    	_exp_amount = (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));	
                    		this.values[__indx]=this.values[__indx] + (long) (tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
							accid = tc.getLong(1);
						}
						   	
						// After the last row there is no account change to trigger a flush, so the
						// open totals are written here.
						if (i == tc.getCount()-1)
						{
							accid = tc.getLong(1);
							mAdapter.setIncExpAmount((int)accid, _inc_amount, _exp_amount, 0);
							mAdapter.setAmount((int)accid, _inc_amount +_exp_amount, 0);
							_inc_amount = 0;
							_exp_amount = 0;
						}
						
						tc.moveToNext();
    				}						
				}
				tc.close();
			  }	
			c.close();
    		
			
					
	}
	/**
	 * Uses the Balance of the latest row at or before the end date. An account with no such row
	 * falls back to account column 5, its BeginBalance.
	 */
	protected long get_acc_bal(long accid)
	{
		long ballance =0;
		// The end bound and the account id are written into the SQL text, so no selection
		// arguments are passed. Ascending Datetime order puts the newest row last for moveToLast.
		Cursor __tc = db.db().query("Transactions", 
                new String[] {"Amount", "Account_id", "Datetime", "Balance"}, 
                "Desc>=0"+ " AND "+ 
                "Datetime"+"<="+SelectionArgs[1] +" AND "+ 
                "Account_id"+"="+Long.toString(accid), 
                null, null, null, "Datetime"+" ASC");
		if(__tc.moveToLast())
		{
			ballance = __tc.getLong(3);
			__tc.close();
		}
		else
		{
					
			__tc.close();
			Cursor acc = db.getAccout(accid);
			if (acc.moveToFirst())
			{
				ballance = acc.getLong(5);
			}
			acc.close();
			
		}  	
		return ballance;	
		
	}
	
	/**
	 * Counts the calendar months the period touches, both ends included. March to May of one year
	 * gives 4-2+0+1 = 3; November to the next February gives 1-10+12+1 = 4. filldata sizes values
	 * and months from it.
	 */
	protected int month_num()
	{
		Calendar c = Calendar.getInstance();
		long _from_date = Long.parseLong(SelectionArgs[0])-c.get(Calendar.ZONE_OFFSET);
		c.setTimeInMillis(_from_date);		
		int _from_year = c.get(Calendar.YEAR);		
		int _from_month = c.get(Calendar.MONTH);
		long _to_date = Long.parseLong(SelectionArgs[1])-c.get(Calendar.ZONE_OFFSET);
		c.setTimeInMillis(_to_date);
		int _to_year = c.get(Calendar.YEAR);		
		int _to_month = c.get(Calendar.MONTH);
		
		return (_to_month-_from_month+(_to_year-_from_year)*12+1);
	}
	
	/** Modifies the given Calendar object to set the time to the start of the day,
	 *  and return it. 00:00:00.000 */
	public static Calendar startOfDay (final Calendar c) 
    {
    	// Setting HOUR_OF_DAY rather than HOUR clears the time whether it was before or after
    	// noon.
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Modifies the given Calendar object to set the time to the end of the day,
     *  and return it. 23:59:59.999 */
    public static Calendar endOfDay (final Calendar c) 
    {
       	c.set(Calendar.HOUR_OF_DAY, 23);
    	c.set(Calendar.MINUTE, 59);
    	c.set(Calendar.SECOND, 59);
    	c.set(Calendar.MILLISECOND, 999);
        return c;
    }
    
    
    /**
     * Keeps its own list of rows. getCount, getItem and getView read only mData, so rows go in
     * through addItem rather than through ArrayAdapter's own add.
     */
    class NetWorthReportAdapter extends ArrayAdapter 
	{
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
    	private LayoutInflater mInflater;
    	@Override
    	public void clear()
    	{
    		mData.removeAll(mData);
    	}
    	public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level)
    	{
    		itemdata i = new itemdata();
    		i.id = _id;
    		i.desc=_desc;
    		i.note=_note;  
    		i.parent=_parent;
    		i.child=_child;
    		i.type = _type;
    		i.level = _level;
			mData.add(i);   								
    	}
    	/**
    	 * Updates the first row whose id and type both match. When none match, nothing changes and
    	 * nothing is redrawn.
    	 */
    	public void setAmount(int _id, long _amount, int _type)
    	{
    		Iterator<itemdata> i = mData.iterator();
    		while (i.hasNext()) 
    		{
    			itemdata currentPr = i.next();
    			if (currentPr.id == _id&&currentPr.type == _type)
    			{
    				currentPr.amount = _amount;
    				notifyDataSetChanged();
    				break;
    			}
    		}
    		
    	}
    	public void setIncExpAmount(int _id, long _inc_amount, long _exp_amount, int _type)
    	{
    		Iterator<itemdata> i = mData.iterator();
    		while (i.hasNext()) 
    		{
    			itemdata currentPr = i.next();
    			if (currentPr.id == _id&&currentPr.type == _type)
    			{
    				currentPr.income_amount = _inc_amount;
    				currentPr.expence_amount = _exp_amount;
    				notifyDataSetChanged();
    				break;
    			}
    		}
    		
    	}
    	
    	public long getAmount(int position)
    	{
    		return mData.get(position).amount;
    	}
    	public void delItem(int position)
    	{
    		mData.remove(position);	
    	}
    	public void delAllItem()
    	{
    		mData.removeAll(mData);	
    	}
    	/**
    	 * Moves the row at pos2 up to pos1 and shifts the rows in between down by one: for pos1=1
    	 * and pos2=3, rows A,B,C,D become A,D,B,C. Nothing changes when pos1 is not below pos2.
    	 */
    	public void exchangeItems(int pos1, int pos2) 
    	{
    		  		  
    		if (pos1<pos2)
    		{
    			itemdata id = new itemdata();
    			id = mData.get(pos2);
    			for (int i=pos2;i>pos1;i--)
    			{
    				mData.set(i,mData.get(i-1));
    			}
    			mData.set(pos1,id);
    		}
    	}
    	public NetWorthReportAdapter(Context context, int textViewResourceId) 
    	{
    		super(context, textViewResourceId);
    		mInflater = (LayoutInflater)NetWorthReportList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
   
        
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View v = convertView;
        	ReportViewHolder holder;
        	
        	getItemViewType(position);
        	
            // A recycled view already carries its holder in its tag, so the lookups by id happen
            // only when a row is first inflated.
            if (convertView == null) 
            {
            	holder = new ReportViewHolder();                          	
            	v = mInflater.inflate(R.layout.networth_report_list_item, null);
            	holder.t = (TextView) v.findViewById(R.id.Acc_tv);
            	holder.bal = (TextView) v.findViewById(R.id.Bal_tv);
            	holder.inc = (TextView) v.findViewById(R.id.inc_tv);
            	holder.exp = (TextView) v.findViewById(R.id.Exp_tv);
            	v.setTag(holder);
    		}
    		else
            {
           		holder = (ReportViewHolder)v.getTag();
            }
         	holder.t.setText(mData.get(position).desc);                        	
        	// Stored amounts are hundredths, so they are divided by 100 before formatting and
        	// followed by the default currency symbol. A negative amount is drawn in a red tone.
        	holder.bal.setText(getString(R.string.Bal)+twoD.format((double)mData.get(position).amount/100)+_defaultcurrencysymbl);
        	if(mData.get(position).amount<0)
        		holder.bal.setTextColor(Color.rgb(191, 54, 4));
        	else holder.bal.setTextColor(Color.BLACK);
        	
        	holder.inc.setText(getString(R.string.Inc)+twoD.format((double)mData.get(position).income_amount/100)+_defaultcurrencysymbl);
        	holder.exp.setText(getString(R.string.Exp)+twoD.format((double)(mData.get(position).expence_amount)/100)+_defaultcurrencysymbl);
        	
            return v;                 	   
        }

		

		@Override
		public int getCount() 
		{
			return mData.size();	
		}

		@Override
		public Object getItem(int position) 
		{
			return (Object)mData.get(position);
			
		}

		@Override
		public long getItemId(int position) 
		{
			// The item id is just the position; the account id comes from getId.
			return (long)position;
		}
		public int getParent(int position) 
		{
			return mData.get(position).parent;
		}

		public int getChild(int position) 
		{
			return mData.get(position).child;
		}
		public int getId(int position) 
		{
			return mData.get(position).id;
		}
		public int getLevel(int position) 
		{
			return mData.get(position).level;
		}
		public int getType(int position) 
		{
			return mData.get(position).type;
		}
		public String getDesc(int position) 
		{
			return mData.get(position).desc;
		}   
		
	}
    
		
	static class ReportViewHolder 
	{
		TextView t;
		TextView bal;
		TextView inc;
		TextView exp;
    }
	
	/**
	 * One list row. amount, income_amount and expence_amount are hundredths of the default
	 * currency; orderData sets parent, child, level and type to 0.
	 */
	public class itemdata
    {
    	public int id;
		public String desc; 
		public String note;
		public int parent;
		public int child;
		public int level;
		public long amount;
		public int type;
		public long income_amount;
		public long expence_amount;
    }
    
   private ProgressDialog progressDialog;
   /**
    * Loads the report off the main thread. doInBackground runs init and then filldata, and
    * onPostExecute attaches the adapter and fills in the date range and total on the UI thread.
    */
   public class backgroundLoadListView extends AsyncTask <Void, Void, Void>
   {
	   
   	@Override
		protected void onPreExecute()
		{
			// show a progress indicator while the report is loading
   			progressDialog = new ProgressDialog(NetWorthReportList.this);
   			progressDialog.setCancelable(true);
   			progressDialog.setMessage(getString(R.string.Loading));
   			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   			progressDialog.setProgress(0);
   			progressDialog.show();		
		}
   	
   	@Override
		protected void onPostExecute(Void result)
   	{
   		// hide the progress indicator when loading is complete
   			progressDialog.dismiss();	
   		setListAdapter(mAdapter);
   		Calendar c = Calendar.getInstance();
   		Date dfrom = new Date();
   		Date dto = new Date();
   		// The zone offset is removed, as in filldata, so the range prints as the local dates the
   		// filter was built from.
   		dfrom.setTime(Long.parseLong(SelectionArgs[0])-c.get(Calendar.ZONE_OFFSET));
   		dto.setTime(Long.parseLong(SelectionArgs[1])-c.get(Calendar.ZONE_OFFSET));
   		dates = df.format(dfrom)+"-"+df.format(dto);
   		date_tv.setText(dates);
   		mAdapter.notifyDataSetChanged();
   	    total_tv.setText(twoD.format((double)_total/100)+_defaultcurrencysymbl);   	   		 	    	    
	
   	}

	@Override
	protected Void doInBackground(Void... params) {
		init();    	   
   	    filldata();
		return null;
	} 
 }
   /**
    * The formatted 'from-to' range, written in onPostExecute; being static, it is shared by every
    * instance of the activity.
    */
   static String dates;
}
