/*
 * Shows, for one filter over the Transactions table, how much income and expense each payee
 * accounts for, converted into the default currency. onCreate takes the filter from the intent, or
 * falls back to the current month, and init caches an exchange rate for each account. A
 * backgroundLoadListView task then runs filldata off the main thread to group the transactions by
 * payee into a fresh PayeeReportAdapter. Its onPostExecute binds that adapter and shows the net
 * total and the date range. The options menu opens the filter and save screens, and the context
 * menu uses prepareFilter to open the transaction list for one payee; returning from the filter or
 * transaction screens reloads the report.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Filter state lives in Selection/SelectionArgs, a WHERE clause with ? placeholders and its
 * matching argument strings, and every query and derived filter is built from this pair.
 */
public class IncomeExpenceByPayeeRepor extends ListActivity {
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	public static final String FILTER = "filter"; 
	public static final String CATIDS = "category_ids";
	/**
	 * VIEW_TRANS and SET_FILTER share the value Menu.FIRST without colliding, because one is used
	 * only in the context menu and the other only in the options menu.
	 */
	private static final int VIEW_TRANS = Menu.FIRST;
	private static final int SET_FILTER = Menu.FIRST;
	private static final int MENU_QUIT = 0;
	private static final int QUIT_TOOLS = Menu.FIRST+2;
	private static final int FILTER_REQUEST = 1;
    /**
     * SAVE_REPORT_REQUEST serves both as an options-menu item id and as the request code for the
     * save screen.
     */
    private static final int VIEW_TRANS_REPORT_REQUEST = 11;
    private static final int SAVE_REPORT_REQUEST = 12;

    /**
     * Holds one account-id/rate pair per account, filled once by init and searched by
     * getCurrExcRate for every transaction row.
     */
    public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
    
    List<double[]> values = new ArrayList<double[]>();
    /**
     * minmaxcalc resets these to the opposite infinities, so the first real value scanned replaces
     * both.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private final Calendar cFrom = Calendar.getInstance();
    private final Calendar cTo = Calendar.getInstance();
    /**
     * Net sum of every payee group's income plus expense, in hundredths of the default currency,
     * rebuilt by each filldata run.
     */
    long _total = 0;
    double[] xdata;
    String Selection;
    String[] SelectionArgs;
    /**
     * Output of prepareFilter: the current filter narrowed to one payee, passed on to the
     * transaction list.
     */
    String newSelection;
    String[] newSelectionArgs;
    Cursor c;
    private PayeeReportAdapter mAdapter;
    NumberFormat twoD;
    DBAdapter db;
	private ProgressDialog progressDialog;
    
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	  
    /**
     * Current loader task; an AsyncTask runs only once, so each reload cancels this one and
     * creates a new instance.
     */
    backgroundLoadListView bg;
    TextView total_tv,date_tv;

	DateFormat dateFormat= DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry EXTRA_FILTER_SELECTION, because the equals call below
        // dereferences Selection.
        Selection = extras.getString(EXTRA_FILTER_SELECTION);        
        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);        
 		
        setContentView(R.layout.income_expence_by_payee_report_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        twoD=Cash_Organizer.twoD; 

        total_tv = (TextView) findViewById(R.id.TextViewTotal);
        date_tv  = (TextView)findViewById(R.id.TextViewDate);
        
        // An empty filter falls back to the current calendar month, from the first day at
        // 00:00:00.000 to the last day at 23:59:59.999.
        if(Selection.equals("")){
        	Selection = "(Datetime>=? AND Datetime<=?)";
        	SelectionArgs = new String[2];
        	Calendar c = Calendar.getInstance();
        	c.setTimeInMillis(System.currentTimeMillis());
        	c.set(Calendar.DAY_OF_MONTH, 1);
	        // The zone offset is added to the local midnight time here, and onPostExecute
	        // subtracts it again before formatting the dates for display.
	        SelectionArgs[0] = Long.toString(startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
	        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
	        // Adding a month to day 1 and then stepping back one day lands on the last day of the
	        // starting month, e.g. 1st of a 31-day month, then 1st of the next, then day 31.
	        c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
	        SelectionArgs[1] = Long.toString(endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
	        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
        }
        db = new DBAdapter(this);
    	// The shared Cash_Organizer.db instance replaces the one just built, and every query below
    	// goes through it.
    	db = Cash_Organizer.db;
	    
    	// init must finish before the loader starts, since filldata reads the cached rates through
    	// getCurrExcRate.
    	init();
    	
        try{
			if (bg !=null) bg.cancel(true);
			bg = new backgroundLoadListView();
			bg.execute();	
		}  catch(Throwable e) {}
     	
     	getListView().setTextFilterEnabled(true);
     	
        // Registering the list is what lets a long press open the View Records item built in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
	/**
	 * Copies the default currency id and symbol from Cash_Organizer, then stores a rate for every
	 * account; the symbol is appended to each amount the adapter and total display.
	 */
	private void init() {
	  	_defaultcurrency = Cash_Organizer._defaultcurrency;
	  	_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;
	  	
	    Cursor acc = db.getAllAccouts(true);
        if (acc.moveToFirst())
      	  do {
      		ecxrateItemdata i = new ecxrateItemdata();
  			i.id = acc.getLong(0);
  			i.excrate = get_curr_rate(acc.getLong(0));
  			mExcrate.add(i);
      	} while (acc.moveToNext());
        acc.close();
    }

	// By account id 
    protected double get_curr_rate(long __accid) {
	  	Cursor ac=db.getAccout(__accid);
	  	double rate;
	  	if(ac.moveToFirst()){
	  		long __curid = ac.getLong(3);
	  		if(__curid!=_defaultcurrency){
	  			rate = (double)db.getCurrencyRate(__curid,_defaultcurrency);
	  		}else{
	  			rate = (double)1;
	  		}
	  	}else{
	  		rate = (double)0;
	  	}
	  	ac.close();
		return rate;
	}
	
	/**
	 * Linear search over the cached rates; an account id with no cached entry converts at rate 1.
	 */
	public double getCurrExcRate(long _accid) {
		for(Iterator<ecxrateItemdata> i=mExcrate.iterator(); i.hasNext();) {
			ecxrateItemdata currentCurr =i.next();
			if (currentCurr.id == _accid ) {
				return currentCurr.excrate;
			}
    	}
	  	return (double)1;
	}

	/**
	 * Returns the last Balance recorded before the period start (SelectionArgs[0]); rows are
	 * ascending by Datetime, so moveToLast gives the latest one. With no earlier transaction it
	 * falls back to the balance stored by acc_num, so acc_num must have run first.
	 */
	protected long get_acc_bal(long accid) {
		Cursor ac;
		long accbal;

		ac = db.db().query("Transactions", new String[] {"Balance"}, "Datetime<? AND Account_id=?",
                new String[] {SelectionArgs[0],String.valueOf(accid)},null, null, "Datetime ASC");
        
		if (ac.moveToFirst()==false){ 
			for(int i = 0; i < _accid.length; i++){
		        if(_accid[i]==accid){
					accbal=_accbalance[i];
					return accbal;
		       }
			}
		}
		ac.moveToLast();
		accbal=ac.getLong(0);
		return accbal;
	}
	
	/**
	 * Scans the first day_num() entries of every array in values and keeps the overall extremes in
	 * min and max; each array must therefore hold at least that many days.
	 */
	protected void minmaxcalc() {
		int xd = day_num();
		month_num();
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        for (Iterator<double[]> ite = values.iterator(); ite.hasNext(); ) {
        	double[] dd = ite.next();
        	for (int i=0; i < xd; ++i) {
         		double res = dd[i];
         		max = max > res ? max : res;
         		min = min < res ? min : res;
        	}
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SET_FILTER, 0, getString(R.string.Customize));
		menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SET_FILTER:
			Intent i = new Intent(this, ReportFilterActivity.class);
			i.putExtra(EXTRA_FILTER_SELECTION, Selection);
			i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(i, FILTER_REQUEST);
			return true;
		case SAVE_REPORT_REQUEST:
			Intent ii = new Intent(this, SaveReport.class);
			ii.putExtra("Report",getString(R.string.Income_Expense_by_Payee));
			ii.putExtra(EXTRA_FILTER_SELECTION, Selection);
			ii.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(ii, SAVE_REPORT_REQUEST);
			return true;
		}
		
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed filter replaces Selection/SelectionArgs before the reload, so the new task
		// queries with the new filter.
		if (requestCode == FILTER_REQUEST) {
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				Selection = extras.getString(EXTRA_FILTER_SELECTION);        
		        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);        
		    	try{
					if (bg !=null) bg.cancel(true);
					bg = new backgroundLoadListView();
					bg.execute();	
				}  catch(Throwable e) {}
			}
		}else if(requestCode == VIEW_TRANS_REPORT_REQUEST){
        	try{
        		if (bg !=null) bg.cancel(true);
        		bg = new backgroundLoadListView();
        		bg.execute();	
        	}  catch(Throwable e) {}
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(0, VIEW_TRANS, 0, getString(R.string.View_Records));
        }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        switch(item.getItemId()) {
            case VIEW_TRANS: {
                AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // getId returns the payee id stored in the row, not the list position that
                // getItemId reports.
                long _payid = ((PayeeReportAdapter) getListAdapter()).getId(mi.position);
                prepareFilter(_payid);
            	Intent i = new Intent(this, ProjectTransReportList.class);
	            i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
                i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
            	startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
                return true;
            }

        }

        return false;
    }

	// Builds newSelection/newSelectionArgs: the current filter narrowed to one payee
	protected void prepareFilter(long payid) {
        newSelectionArgs = new String[SelectionArgs.length+1];
        for(int i=0; i < SelectionArgs.length; i++) {
        	newSelectionArgs[i] =SelectionArgs[i];
    	}

        int __accnum=0;
    	int __catnum=0;
    	int __projnum=0;
    	int __transfnum=0;
    	int hpos=0;
        long _from_date=0;
        long _to_date=0;
        String __accid[];
        String __catid[];
        String __projid[];
        String __transfid[];
        
        if (Selection != null){
        	if(Selection.contains("Payee_id=?")==true){
	        	// Splitting on ") AND (" yields one group per parenthesised clause, and " OR "
	        	// then yields one header per placeholder. hpos follows the argument index: a
	        	// Datetime header consumes two arguments, and every other header consumes one.
	        	String[] group_separated = Selection.split("\\) AND \\(");
	        	for (String group : group_separated){
	    			String[] separated = group.split(" OR ");
	    			for (String header : separated){
	    				// The first pass only counts headers of each kind so the id arrays can be
	    				// sized; the dates are read here because they sit at the current hpos.
	    				if(header.startsWith("(Datetime") == true){
	    					_from_date=Long.parseLong(SelectionArgs[hpos]); hpos++;
	    					_to_date=Long.parseLong(SelectionArgs[hpos]);
	    				} else if ((header.startsWith("Account_id") == true) || 
	    						(header.startsWith("(Account_id") == true)){
	    					__accnum++;
	    				} else if ((header.startsWith("Category_id") == true) || 
	    						(header.startsWith("(Category_id") == true)) {
	    					__catnum++;
	    				} else if (header.startsWith("Project_id") == true) {
	    					__projnum++;
	    				} else if ((header.startsWith("Payee_id") == true) || 
	    						(header.startsWith("(Payee_id") == true)) {
	    					 		
	    				} else if ((header.startsWith("AltAmount") == true) || 
	    						(header.startsWith("(AltAmount") == true)) {
	    					__transfnum++;
	    				}
		    		hpos++; 
	    			}	
	    		}
	        	// The second pass walks the same headers with the same hpos rules and copies each
	        	// id into its array. Payee headers advance hpos but copy nothing, so the old payee
	        	// conditions are dropped.
	        	__accid = new String[__accnum];
	        	__catid = new String[__catnum];
	        	__projid = new String[__projnum];
	        	__transfid = new String[__transfnum];
	        	
		        __accnum=0;
		    	__catnum=0;
		    	__projnum=0;
		    	__transfnum=0;
		    	hpos=0;
	        	for (String group : group_separated){
	    			String[] separated = group.split(" OR ");
	    			for (String header : separated){
	    				if(header.startsWith("(Datetime") == true){
	    					hpos++;
	    				} else if ((header.startsWith("Account_id") == true) || 
	    						(header.startsWith("(Account_id") == true)){
	    					__accid[__accnum]=SelectionArgs[hpos];
	    					__accnum++;
	    				} else if ((header.startsWith("Category_id") == true) || 
	    						(header.startsWith("(Category_id") == true)) {
	    					__catid[__catnum]=SelectionArgs[hpos];
	    					__catnum++;
	    				} else if (header.startsWith("Project_id") == true) {
	    					__projid[__projnum]=SelectionArgs[hpos];
	    					__projnum++;
	    				} else if ((header.startsWith("Payee_id") == true) || 
	    						(header.startsWith("(Payee_id") == true)) {
	    					 		
	    				} else if ((header.startsWith("AltAmount") == true) || 
	    						(header.startsWith("(AltAmount") == true)) {
	    					__transfid[__transfnum]=SelectionArgs[hpos];
	    					__transfnum++;
	    				}
		    		hpos++; 
	    			}	
	    		}
	        	newSelection = "";
	        	// The size allows two date arguments, the copied ids and one slot for the new
	        	// payee. Example: "(Datetime>=? AND Datetime<=?) AND (Payee_id=? OR Payee_id=?)"
	        	// with args [from, to, 5, 7] and payid 9 becomes "(Datetime>=? AND Datetime<=?)
	        	// AND (Payee_id=?)" with [from, to, 9].
	        	newSelectionArgs = new String [2 + __accnum + __catnum  + __projnum + 1 + __transfnum];
	        	
	        	int cc = 0;
	        	int i;

	        	if(_from_date>=0){
	        		if(newSelection.equals("")){
	    	    		newSelection="(Datetime>=? AND Datetime<=?)";
	    	    	}else{
	    	    		newSelection=newSelection+" AND (Datetime>=? AND Datetime<=?)";
	    	    	}
	        		newSelectionArgs[cc]=Long.toString(_from_date);cc++;
	        		newSelectionArgs[cc]=Long.toString(_to_date);cc++;
	        	}
	        	
		        // Clauses are emitted in the order date, account, category, AltAmount, project,
		        // payee, and cc advances with each placeholder, so the arguments stay aligned with
		        // the text.
		        if(__accnum>0){
			 		if(newSelection.equals("")){
			    		newSelection="(";	
			    	}else{
			    		newSelection=newSelection+" AND (";
			    	}
					int firstsel=0; 	
					for(i=0;i < __accnum; i++){
						 if(firstsel==0){
							newSelection=newSelection+"Account_id=?"; firstsel++;
						 }else{
					   		newSelection=newSelection+" OR Account_id=?";
					   	 }
						newSelectionArgs[cc]=__accid[i];cc++;
					}
			 		newSelection=newSelection+")";
		        }
		        
		        if(__catnum>0){
			 		if(newSelection.equals("")){
			    		newSelection="(";	
			    	}else{
			    		newSelection=newSelection+" AND (";
			    	}
					int firstsel=0; 	
					for(i=0;i < __catnum; i++){
						 if(firstsel==0){
							newSelection=newSelection+"Category_id=?"; firstsel++;
						 }else{
					   		newSelection=newSelection+" OR Category_id=?";
					   	 }
						newSelectionArgs[cc]=__catid[i];cc++;
					}
			 		newSelection=newSelection+")";
		        }
		        
		        if(__transfnum>0){
			 		if(newSelection.equals("")){
			    		newSelection="(";	
			    	}else{
			    		newSelection=newSelection+" AND (";
			    	}
					int firstsel=0; 	
					for(i=0;i < __transfnum; i++){
						 if(firstsel==0){
							newSelection=newSelection+"AltAmount=?"; firstsel++;
						 }else{
					   		newSelection=newSelection+" OR AltAmount=?";
					   	 }
						newSelectionArgs[cc]=__transfid[i];cc++;
					}
			 		newSelection=newSelection+")";
		        }
		        
		        if(__projnum>0){
			 		if(newSelection.equals("")){
			    		newSelection="(";	
			    	}else{
			    		newSelection=newSelection+" AND (";
			    	}
					int firstsel=0; 	
					for(i=0;i < __projnum; i++){
						 if(firstsel==0){
							newSelection=newSelection+"Project_id=?"; firstsel++;
						 }else{
					   		newSelection=newSelection+" OR Project_id=?";
					   	 }
						newSelectionArgs[cc]=__projid[i];cc++;
					}
			 		newSelection=newSelection+")";
		        }
		        
		 		if(newSelection.equals("")){
		    		newSelection="(";	
		    	}else{
		    		newSelection=newSelection+" AND (";
		    	}
		        newSelection=newSelection+"Payee_id=?";
	    		newSelectionArgs[cc]=Long.toString(payid);cc++;
	    		newSelection=newSelection+")";
		        
        	}else{
	        	newSelection=Selection + " AND (Payee_id=?)";
	        	newSelectionArgs[SelectionArgs.length] = Long.toString(payid);
        	}
        	
        }
	}

    /**
     * Aggregates in a single pass over rows sorted by Payee_id: while the payee stays the same,
     * amounts accumulate; when it changes, the finished group becomes one adapter row and the
     * accumulators restart with the current row. The last row also flushes its group, so every
     * payee present yields one row, except a positive id whose payee record is missing, which is
     * still counted in _total.
     */
    public void filldata() {
        mAdapter = new PayeeReportAdapter(IncomeExpenceByPayeeRepor.this, 0);
        String queryWhere;

        // Desc>=0 is ANDed ahead of the user filter, and SelectionArgs still lines up because that
        // condition has no placeholder.
        queryWhere="Desc>=0 AND "+Selection;       	

        Cursor tc = db.db().query("Transactions",
			    new String[] {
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
        		"AltCurrencyID",
        		}, queryWhere, SelectionArgs, null, null,
        		"Payee_id ASC");

        
        _total=0;
        
        if (tc.moveToFirst()){
          long pid = tc.getLong(2);
          long expam = 0;
          long incam = 0;
          for(int i=0; i < tc.getCount(); i++){
            if(pid==tc.getLong(2)){
            	// Positive amounts count as income, zero and negative as expense. Each is
            	// converted by its account's rate and truncated to whole hundredths, e.g. -1500 at
            	// rate 1.2 adds -1800 to expam.
            	if(tc.getLong(3)>0){
            		incam+=(long) ( tc.getLong(3)*getCurrExcRate(tc.getLong(4)) );
            	}else{
            		expam+=(long) ( tc.getLong(3)*getCurrExcRate(tc.getLong(4)) );
            	}
            }else{
            	// Payee ids of 0 or below are shown under the localized "Without a payer" label
            	// instead of being looked up.
            	if(pid<=0){
            		mAdapter.addItem((int)pid, "<"+getString(R.string.Without_a_payer)+">", "", expam, incam, 0);
        		}else{
        			Cursor pay=db.getPayee(pid);
        			if(pay.moveToFirst()){
        				mAdapter.addItem((int)pid, pay.getString(1), "", expam, incam, 0);
        			}
        			pay.close();
        		}
            	_total=_total+expam+incam;
            	expam=0;
            	incam=0;
                if(tc.getLong(3)>0){
            		incam+=(long) ( tc.getLong(3)*getCurrExcRate(tc.getLong(4)) );
            	}else{
            		expam+=(long) ( tc.getLong(3)*getCurrExcRate(tc.getLong(4)) );
            	}
            	pid = tc.getLong(2);
            }
            
            // Checked after the change-of-payee branch, so on a single-row result the same row is
            // both accumulated and flushed here.
            if(i==tc.getCount()-1){
        		if(pid<=0){
            		mAdapter.addItem((int)pid, "<"+getString(R.string.Without_a_payer)+">", "", expam, incam, 0);
        		}else{
        			Cursor pay=db.getPayee(pid);
        			if(pay.moveToFirst()){
        				mAdapter.addItem((int)pid, pay.getString(1), "", expam, incam, 0);
        			}
        			pay.close();
        		}
            	_total=_total+expam+incam;
            }
            
            tc.moveToNext();
          }
        }
        tc.close();
    }

    /**
     * Both helpers change the Calendar passed in and return that same object, so the caller's
     * instance moves.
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
     * Inclusive count of calendar months between SelectionArgs[0] and [1], e.g. from month index
     * 10 to month index 1 of the next year gives 1 - 10 + 12 + 1 = 4.
     */
    protected int month_num() {
        long   _from_date=Long.parseLong(SelectionArgs[0]);
        Calendar c = Calendar.getInstance();

    	c.setTimeInMillis(_from_date);
    	int _from_year = c.get(Calendar.YEAR);
    	int _from_month = c.get(Calendar.MONTH);

        long   _to_date=Long.parseLong(SelectionArgs[1]);
    	c.setTimeInMillis(_to_date);
    	int _to_year = c.get(Calendar.YEAR);
    	int _to_month = c.get(Calendar.MONTH);

        return _to_month - _from_month + (_to_year - _from_year) * 12 + 1;
    }

    /**
     * Inclusive day count across year boundaries: each whole year before the end year adds its
     * length, read as the day-of-year of 31 December. Example: day 364 of a 365-day year to day 2
     * of the next gives 2 - 364 + 365 + 1 = 4.
     */
    protected int day_num() {
    	int _days;
        long   _from_date=Long.parseLong(SelectionArgs[0]);
        Calendar c = Calendar.getInstance();

    	c.setTimeInMillis(_from_date);
    	int _from_year = c.get(Calendar.YEAR);
    	int _start_day = c.get(Calendar.DAY_OF_YEAR);

        long   _to_date=Long.parseLong(SelectionArgs[1]);

    	c.setTimeInMillis(_to_date);
    	int _to_year = c.get(Calendar.YEAR);
    	int _fin_day = c.get(Calendar.DAY_OF_YEAR);

    	_days=0;
    	
    	for(int i=_from_year; i < _to_year; i++){
    		c.set(i, Calendar.DECEMBER, 31);
    		_days += c.get(Calendar.DAY_OF_YEAR);
    	}
		
        return _fin_day - _start_day + _days + 1;
    }
    
    private CharSequence[] _acclist;
    private long[] _accid;
    private long[] _accbalance;

    /**
     * The number of "Account_id" occurrences in Selection decides the mode: with none, every
     * account is loaded; otherwise it walks the cursor and keeps accounts whose id equals
     * SelectionArgs[pos + 2], assuming the two date arguments come first. pos moves only on a
     * match, so the ids must appear in the same order as the cursor rows. Column 5 supplies the
     * stored balance.
     */
    protected int acc_num() {
    	int _account_count = 0;
        Cursor acc = db.getAllAccouts(true);
    	
    	acc.moveToFirst();
    	String[] _separated = Selection.split("Account_id");
    	if(_separated.length!=1){
    		_acclist= new CharSequence[_separated.length-1];
    		_accid= new long[_separated.length-1];
            _accbalance= new long[_separated.length-1];
    		int	pos=0;
    		
        	try {
        		  do {
        			if(acc.getLong(0) == Long.parseLong(SelectionArgs[pos + 2])) {
        				_accid[pos] = acc.getLong(0);
        				_acclist[pos] = acc.getString(1);
        				_accbalance[pos] = acc.getLong(5);
            			pos++;
        			}
        		  	if(acc.moveToNext()==false) break;
        		  } while (_separated.length-1>pos);
        	} finally {
        		acc.close();
        		_account_count = _separated.length-1;
        	}
    	}else{
    		_acclist= new CharSequence[acc.getCount()];
    		_accid= new long[acc.getCount()];
            _accbalance= new long[acc.getCount()];
    		int	pos=0;

        	try {
        		do {
        			_accid[pos] = acc.getLong(0);
        			_acclist[pos] = acc.getString(1);
        			_accbalance[pos] = acc.getLong(5);
        			pos++;
        		} while (acc.moveToNext());
        	} finally {
        		acc.close();
        		_account_count = acc.getCount();
        	}
        }
    	
        return _account_count;
    }
    
    /**
     * Caches a row's three TextViews in its tag so recycled views skip findViewById.
     */
    static class CatViewHolder {
        TextView expence_tv;
        TextView income_tv;
        TextView t;
    }
    
    /**
     * Holds its own itemdata list and overrides getCount/getItem so the base ArrayAdapter storage
     * is never used.
     */
    class PayeeReportAdapter extends ArrayAdapter {

        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        private LayoutInflater mInflater;

        public PayeeReportAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        }

        @Override
        public void clear(){
        	// Unlike delAllItem, this empties the list without notifying the view.
        	mData.removeAll(mData);
        }
        
        public void addItem(int _id,String _desc, String _note, long _expamount, long _incamount, int _type) {
            itemdata i = new itemdata();
            i.id = _id;
            i.desc = _desc;
            i.note = _note;
            i.expence_amount = _expamount;
            i.income_amount = _incamount;
            i.type = _type;
            mData.add(i);
            notifyDataSetChanged();
        }

        public void setAmount(int _id, long _expamount, long _incamount, int _type) {
      		for(Iterator<itemdata> i=mData.iterator(); i.hasNext();) {
      			itemdata currentPr =i.next();
      			if ((currentPr.id == _id ) && (currentPr.type == _type) ) {
      				currentPr.expence_amount = _expamount;
      				currentPr.income_amount = _incamount;
      				notifyDataSetChanged();
      				break;
      			}
        	}
        }
        
        public void delItem(int position){
        	mData.remove(position);
        	notifyDataSetChanged();
        }
        
        public void delAllItem(){
        	mData.removeAll(mData);
        	notifyDataSetChanged();
        }

        /**
         * Moves the item at pos2 up to pos1 and shifts the items in between down by one, e.g.
         * pos1=1, pos2=3 turns [a,b,c,d] into [a,d,b,c]; when pos1 is not below pos2 nothing
         * changes.
         */
        public void exchangeItems(int pos1, int pos2){
            if(pos1<pos2){
            	itemdata id = new itemdata();
            	id = mData.get(pos2);
           		for(int i=pos2; i > pos1; i--){
           			mData.set(i,mData.get(i-1));
           		}
           		mData.set(pos1, id);
           		notifyDataSetChanged();
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            CatViewHolder holder;
            if (convertView == null) {
                holder = new CatViewHolder();
                convertView = mInflater.inflate(R.layout.payee_report_list_item, null);
                holder.t = (TextView)convertView.findViewById(R.id.TextView01);
                holder.income_tv = (TextView)convertView.findViewById(R.id.TextView02);
                holder.expence_tv = (TextView)convertView.findViewById(R.id.TextView03);
                convertView.setTag(holder);
            } else {
                holder = (CatViewHolder)convertView.getTag();
            }
            holder.t.setText(mData.get(position).desc);
            // Amounts are stored in hundredths, so they are divided by 100 before formatting;
            // negative values are drawn in rgb(191,54,4), everything else in black.
            holder.income_tv.setText(twoD.format((double)(mData.get(position).income_amount)/(double)100)+_defaultcurrencysymbl);
            holder.expence_tv.setText(twoD.format((double)(mData.get(position).expence_amount)/(double)100)+_defaultcurrencysymbl);
            if(mData.get(position).income_amount>=0){
            	holder.income_tv.setTextColor(Color.BLACK);
            }else{
            	holder.income_tv.setTextColor(Color.rgb(191, 54, 4));
            }
            if(mData.get(position).expence_amount>=0){
            	holder.expence_tv.setTextColor(Color.BLACK);
            }else{
            	holder.expence_tv.setTextColor(Color.rgb(191, 54, 4));
            }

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
            return position;
        }
        
        public int getId(int position) {  
        	return mData.get(position).id; 
         }
        
        public int getType(int position) {  
        	return mData.get(position).type; 
         }

        public String getDesc(int position) {  
        	return mData.get(position).desc; 
         }

    } 

    public class ecxrateItemdata {
		public double excrate;
		public long id;
	}

	/**
	 * One report row; both amounts are in hundredths of the default currency, and id is the payee
	 * id.
	 */
	public class itemdata {
		public int id;
		public long expence_amount;
		public long income_amount;
		public String desc;
		public String note;
		public int type;
	}

    public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {
    	@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after filldata, so the adapter built in the background is
			// only attached to the list here.
			progressDialog.dismiss();
			setListAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
	        total_tv.setText(twoD.format((double)_total/(double)100)+_defaultcurrencysymbl);
	        
	        Calendar c = Calendar.getInstance();
	        Date dfrom = new Date();
	        Date dto = new Date();
	        // Subtracting the zone offset reverses the one added when the default range was built
	        // in onCreate.
	        dfrom.setTime(Long.parseLong(SelectionArgs[0])-(long)c.get(Calendar.ZONE_OFFSET));
	        dto.setTime(Long.parseLong(SelectionArgs[1])-(long)c.get(Calendar.ZONE_OFFSET));
	        date_tv.setText(dateFormat.format(dfrom)+"-"+dateFormat.format(dto));
		}
        	 
		    @Override
			protected void onPreExecute() {
			      progressDialog = new ProgressDialog(IncomeExpenceByPayeeRepor.this);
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

}
