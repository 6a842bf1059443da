/*
 * Builds an income and expense report that totals transactions per category, and transfers per
 * account, in the default currency for a filter given as an SQL where clause with bound values.
 * onCreate falls back to the current month when no filter is given and caches per-account exchange
 * rates in init. A background task then runs filldata and orderData, which sum plain and split
 * transactions, sort the rows into a tree, drop empty rows and roll subcategory totals into their
 * parents. The options menu hands the filter to the filter and save screens, or turns the rows
 * into value and label arrays for pie and bar charts. A long press builds a narrowed filter
 * through prepareFilter for a transaction list, and returning from the filter or that list reloads
 * the report.
 */
package zalneza.cash_organizer.reports;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Locale;

/**
 * Selection and SelectionArgs hold the current filter over Transactions. onPostExecute and the
 * split query in orderData both treat the first two values as the date range. Every reload
 * replaces mAdapter and _total through a new backgroundLoadListView.
 */
public class CategoryIncomeExpenceReport extends ListActivity {
	/**
	 * These codes serve both as options-menu item ids and as request codes for
	 * startActivityForResult, so onOptionsItemSelected and onActivityResult switch on the same
	 * values.
	 */
	private static final int FILTER_REQUEST = 1;
	private static final int SHOW_PIE_REQUEST = 3;
	private static final int SHOW_GRAF_REQUEST = 4;
	private static final int VIEW_TRANS_REPORT_REQUEST = 11;
	private static final int SAVE_REPORT_REQUEST = 12;
	
	/**
	 * Context-menu item id. It shares the value 1 with FILTER_REQUEST but is matched only in
	 * onContextItemSelected.
	 */
	private static final int VIEW_TRANS = 1;
	private static final int MENU_QUIT = 0;
	
    /**
     * Intent extra keys shared with the filter, save, chart and transaction-list screens. The
     * chart screens read VALUES, PROJECTNAMES and DATES.
     */
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	public	static final String VALUES="values";
	public	static final String PROJECTNAMES="ProjectNames";
	public	static final String DATES="dates";
	public	static final String CATIDS="category_ids";
	public	static final String FILTER="filter";
	
	backgroundLoadListView bg;
	DBAdapter db;
	Cursor c;
	TextView total_tv;
	TextView date_tv;
	private ProgressDialog progressDialog;
	/**
	 * Per-account exchange rates into the default currency. init fills them once, and
	 * getCurrExcRate searches them while transactions are summed.
	 */
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	private CategoryReportAdapter mAdapter;
	NumberFormat twoD;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	/**
	 * Grand total of every category and account amount added in orderData, in hundredths of the
	 * default currency. onPostExecute divides it by 100 for display.
	 */
	long _total=0;
	double[] values;
	double[] xdata;
	String Selection;
    String[] SelectionArgs;
    String newSelection;
    String[] newSelectionArgs;
    String[] ProjectNames;
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());	    
    /**
     * Formatted date range from the last completed load, passed on to the pie chart.
     */
    static String dates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        Bundle extras = getIntent().getExtras();
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		
		setContentView(R.layout.category_income_expence_report_list);
        getListView().setEmptyView(findViewById(R.id.empty));

		total_tv=(TextView)findViewById(R.id.TextViewTotal);
		date_tv=(TextView)findViewById(R.id.TextViewDate);
		
		twoD=Cash_Organizer.twoD;
		
		// An empty selection means no filter was chosen, so the report defaults to the current
		// calendar month. Selection must not be null here, or equals throws.
		if(Selection.equals("")){
		    //show this month
			Selection="(Datetime>=? AND Datetime<=?)";
			SelectionArgs=new String[2];
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.DAY_OF_MONTH, 1);

			// startOfDay changes c itself, so the month arithmetic below starts from midnight of
			// the first day. The zone offset added here is subtracted again in onPostExecute
			// before the dates are shown.
			SelectionArgs[0] = Long.toString(startOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
			cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));

			// Adding one month and then taking away one day lands on the last day of this month.
			// For example, the 1st of a 30-day month becomes the 1st of the next month and then
			// the 30th.
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			SelectionArgs[1] = Long.toString(endOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
			cTo.setTimeInMillis(endOfDay(c).getTimeInMillis()+c.get(Calendar.ZONE_OFFSET));
		}
		
        db=new DBAdapter(this);
        // The shared database adapter from Cash_Organizer is the one every query below uses.
        db=Cash_Organizer.db;
		init();
        try
        {
        	// Any earlier load is cancelled first; a cancelled AsyncTask does not run
        	// onPostExecute, so a stale result is not attached over the new one.
        	if(bg!=null) bg.cancel(true);
        	bg = new backgroundLoadListView ();
        	bg.execute();
        }
        catch (Throwable t)
        {
        }

        getListView().setTextFilterEnabled(true);
        // Registering the list lets a long press open the VIEW_TRANS context menu.
        registerForContextMenu(getListView());
    }
    
    /**
     * Runs once before the first load. The rates cached here are not refreshed by later reloads
     * from the filter or transaction screens.
     */
    private void init(){
    	_defaultcurrency = Cash_Organizer._defaultcurrency;
    	_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;

		Cursor acc = db.getAllAccouts(true);
		if(acc.moveToFirst()){
			do{
				ecxrateItemdata i = new ecxrateItemdata();
				i.id=acc.getLong(0);
				i.excrate=get_curr_rate(acc.getLong(0));
				mExcrate.add(i);
			}while(acc.moveToNext());
		}
		acc.close();
    }
    /**
     * Reads the account's currency from column 3 of its row. An account in the default currency
     * gets rate 1, any other gets the stored cross rate, and an id with no account row gets 0.
     */
    protected double get_curr_rate(long __accid){
		Cursor ac = db.getAccout(__accid);
		double rate=0;
        if (ac.moveToFirst()){
            long  __curid=ac.getLong(3);
            if(__curid!=_defaultcurrency){
               rate = db.getCurrencyRate(__curid, _defaultcurrency);
            }else rate=1d;
        }  
		ac.close();
		return rate;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	
		// Each item id equals its request code; onOptionsItemSelected uses it both to pick the
		// action and to start the child activity.
		menu.add(0, FILTER_REQUEST, 0, getString(R.string.Customize));
		menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
		menu.add(0, SHOW_PIE_REQUEST,0, getString(R.string.Show_pie));
		menu.add(0, SHOW_GRAF_REQUEST,0, getString(R.string.Show_graf));
		return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case FILTER_REQUEST:
        {
            Intent i = new Intent(this, ReportFilterActivity.class);
            // The current filter is handed over so the filter screen starts from it; the edited
            // one comes back through onActivityResult.
            i.putExtra(EXTRA_FILTER_SELECTION, Selection);
            i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            startActivityForResult(i, FILTER_REQUEST);
            return true;
        }
    	case SAVE_REPORT_REQUEST:
    	{
    		Intent ii = new Intent(this, SaveReport.class);
    		ii.putExtra("Report",getString(R.string.Income_Expense_Category));
            ii.putExtra(EXTRA_FILTER_SELECTION, Selection);
            ii.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            startActivityForResult(ii, SAVE_REPORT_REQUEST);
            return true;
    	}
    	case SHOW_PIE_REQUEST:
    	{
            // An empty report shows a message instead of opening a chart.
            if(mAdapter.mData.isEmpty()){
                showmess(getString(R.string.Empty_report));
                return false;
            }else {
            	// The first pass counts category rows (type 0), which fixes the number of slices.
            	// Account rows (type 1) and [Unassigned] rows (type 2) get no slot of their own.
            	int ii=0;
            	Iterator<itemdata> it = mAdapter.mData.iterator();
        		while (it.hasNext()) {
        			itemdata currentPr = it.next();
        			if(currentPr.type==0) ii++;
        		}
        		double[] values = new double[ii];
        		double[] abs_values = new double[ii];
        		String[] ProjectNames = new String[ii];
        		ii=0;
        		String __pr = null;
        		it = mAdapter.mData.iterator();
        		while (it.hasNext()) {
        			itemdata currentPr = it.next();
        			if(currentPr.type==0){
            			// A category with children already holds its subtree total after the
            			// roll-up, so it contributes 0 and its children give their own slices. If
            			// its [Unassigned] row follows, that own amount fills the same slot.
            			// Example in hundredths: Food 60000 with own 20000, Meat 30000 and Fruit
            			// 10000 gives "Food, 200.00" 20000, Meat 30000 and Fruit 10000, summing to
            			// 60000.
            			values[ii] = hasChildRows(currentPr) ? 0 : currentPr.amount;
            			abs_values[ii] = values[ii];
            			__pr = currentPr.desc;
            			ProjectNames[ii] = currentPr.desc+", "+twoD.format((double)currentPr.amount/100)+_defaultcurrencysymbl;            			
            			ii++;
        			}else if(currentPr.type==2){
           				// orderData places each type 2 row directly after its parent, so ii-1 is
           				// the parent's slot.
           				values[ii-1] = currentPr.amount;
           				abs_values[ii-1] = values[ii-1];
           				ProjectNames[ii-1] = __pr+", "+twoD.format((double)currentPr.amount/100)+_defaultcurrencysymbl;
        			}
        		}
            	Intent pie_intetnt=new Intent(this, CategoryIncomeExpenceReportPie.class);
            	pie_intetnt.putExtra(VALUES, abs_values);
            	pie_intetnt.putExtra(PROJECTNAMES, ProjectNames);
            	pie_intetnt.putExtra(DATES, dates);
            	// The pie screen is started with FILTER_REQUEST, so a RESULT_OK answer carrying
            	// filter extras reloads the report through onActivityResult.
            	startActivityForResult(pie_intetnt, FILTER_REQUEST);
            }
    		return true; 
    	}
    	case SHOW_GRAF_REQUEST:
    	{
            if(mAdapter.mData.isEmpty()){
                showmess(getString(R.string.Empty_report));
                return false;
            }else {
            	// Builds the slots the same way as the pie case; the bar screen gets the values
            	// but no date text.
            	int ii=0;
            	Iterator<itemdata> it = mAdapter.mData.iterator();
        		while (it.hasNext()) {
        			itemdata currentPr = it.next();
        			if(currentPr.type==0) ii++;
        		}
        		double[] values = new double[ii];
        		String[] ProjectNames = new String[ii];
        		ii=0;
        		String __pr = null;
        		it = mAdapter.mData.iterator();
        		while (it.hasNext()) {
        			itemdata currentPr = it.next();
        			if(currentPr.type==0){
            			values[ii] = hasChildRows(currentPr) ? 0 : currentPr.amount;
            			__pr = currentPr.desc;
            			ProjectNames[ii] = currentPr.desc+", "+twoD.format((double)currentPr.amount/100)+_defaultcurrencysymbl;            			
            			ii++;
        			}else if(currentPr.type==2){
           				values[ii-1] = currentPr.amount;
           				ProjectNames[ii-1] = __pr+", "+twoD.format((double)currentPr.amount/100)+_defaultcurrencysymbl;
        			}
        		}
            	Intent bar_intetnt=new Intent(this, CategoryIncomeExpenceReportBar.class);
            	bar_intetnt.putExtra(VALUES, values);
            	bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
            	startActivityForResult(bar_intetnt, FILTER_REQUEST);
            }
    		return true; 	
    	}
        }  
        return false;
    }
	
    /** True when the row directly after this one is deeper, i.e. the category has child rows. */
    private boolean hasChildRows(itemdata pr) {
    	// indexOf compares by identity here, since itemdata keeps Object.equals, so pr must be an
    	// element taken from mData itself.
    	int p = mAdapter.mData.indexOf(pr);
    	return p + 1 < mAdapter.mData.size()
    			&& mAdapter.mData.get(p + 1).level > pr.level;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a confirmed filter result replaces Selection and reloads; a cancelled filter keeps
    	// the current report. Returning from the transaction list reloads in every case, and
    	// SAVE_REPORT_REQUEST results are not acted on.
    	if(requestCode == FILTER_REQUEST){
    		 if(resultCode == RESULT_OK){
                 Bundle extras = data.getExtras();
                 Selection = extras.getString(EXTRA_FILTER_SELECTION);
                 SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
                 try
                 {
                 	if(bg!=null) bg.cancel(true);
                 	bg = new backgroundLoadListView ();
                 	bg.execute();
                 }
                 catch (Throwable t)
                 {
                 }
    		 }
    	}else if(requestCode == VIEW_TRANS_REPORT_REQUEST){
    		try
            {
            	if(bg!=null) bg.cancel(true);
            	bg = new backgroundLoadListView ();
            	bg.execute();
            }
            catch (Throwable t)
            {
            }
    	}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Offered for every row; onContextItemSelected decides from the row type which ids to
        // filter on.
        menu.add(0, VIEW_TRANS, 0, getString(R.string.View_Records));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        switch (item.getItemId())
        {
        case VIEW_TRANS:
        {
        	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	long _catid;
        	long[] _newcatid;
        	int cat_number=1; 
        	// For a category row, the ids are this category plus every following deeper category,
        	// stopping at the first row at its level or above. The first loop sizes the array and
        	// the second fills it. Example: Food (level 0), Food [Unassigned], Meat, Fruit (level
        	// 1), then Salary (level 0) gives {Food, Meat, Fruit}; the type 2 row is skipped.
        	if(mAdapter.getType(mi.position)==0){
        		// collect the category together with all of its subcategories
	        	for(int i=mi.position+1;i<mAdapter.getCount();i++){
	        		if(mAdapter.getLevel(i)<=mAdapter.getLevel(mi.position)) break;
	        		if(mAdapter.getType(i)==0) cat_number++;
	        	}
	        	_catid=mAdapter.getId(mi.position);
	        	
	        	_newcatid = new long[cat_number];
	        	
	        	_newcatid[0]=_catid;
	        	int cat_count=1;
	        	if(mAdapter.getType(mi.position)==0){
		        	for(int i=mi.position+1;i<mAdapter.getCount();i++){
		        		if(mAdapter.getLevel(i)<=mAdapter.getLevel(mi.position)) break;
		        		if(mAdapter.getType(i)==0){
		        			_newcatid[cat_count]=mAdapter.getId(i);
		        			cat_count++;
		        		}	
		        	}
	        	}
	        	prepareFilter(_newcatid);
        	}else if(mAdapter.getType(mi.position)==2){
	        	// An [Unassigned] row carries its parent's id, so it filters on that one category
	        	// alone.
	        	_catid=mAdapter.getId(mi.position);

	        	_newcatid = new long[1];
	        	
	        	_newcatid[0]=_catid;
	        	prepareFilter(_newcatid);
        	}else {
        		// account rows (transfers) are passed as negative ids
	        	_catid=mAdapter.getId(mi.position);

	        	_newcatid = new long[1];
	        	
	        	_newcatid[0]=-_catid;
	        	prepareFilter(_newcatid);        		
        	}
            // newSelection and newSelectionArgs are fields written by prepareFilter just above, so
            // that call must come before they are read here.
            Intent i = new Intent(this, CategoryTransReportList.class);
            i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
            i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
            startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
        	return true;
        }
        
        }
        return false;
    }
    
    /**
     * Writes newSelection and newSelectionArgs from the current filter with the category terms
     * replaced by catids. A negative first id stands for an account row and yields AltAmount=?
     * with the positive id. A filter that names categories is taken apart term by term; any other
     * filter is kept whole and the category group is appended. Nothing is written when Selection
     * is null.
     */
    protected void prepareFilter(long[] catids){
        long _from_date = 0;
        long _to_date = 0;
        
        int __accnum = 0;
        int __catnum=0;
        int __projnum=0;
        int __paynum=0;
        int __transfnum=0;
        String[] group_separated;
    	if(Selection!=null){
    		
    		// Parsing assumes groups joined by ") AND (" and terms joined by " OR ". Example:
    		// "(Datetime>=? AND Datetime<=?) AND (Account_id=? OR Account_id=?) AND
    		// (Category_id=?)" splits into "(Datetime>=? AND Datetime<=?", "Account_id=? OR
    		// Account_id=?" and "Category_id=?)". That is why each prefix is tested with and
    		// without a leading "(".
    		if(Selection.contains("Category_id=?")){
    			group_separated=Selection.split("\\) AND \\(");
    			// hpos is the index of the current term's value in SelectionArgs. A Datetime term
    			// uses two values and every other term, category terms included, uses one, so
    			// later values stay aligned. In the example above, the dates are values 0 and 1,
    			// the accounts 2 and 3, and the category 4.
    			int hpos=0;
    			for (String group: group_separated) {
    			    String[] separated = group.split(" OR ");
    			    for (String header: separated) {
    			       if(header.startsWith("(Datetime")){
    			    	   _from_date = Long.parseLong(SelectionArgs[hpos]);
    			    	   hpos++;
     			    	   _to_date = Long.parseLong(SelectionArgs[hpos]);
    			       }else if(header.startsWith("Account_id")||header.startsWith("(Account_id")){
    			    	   __accnum++;
    			       }else if(header.startsWith("Category_id")||header.startsWith("(Category_id")){
    			    	   // category filters are replaced by catids
    			       }else if(header.startsWith("Project_id")){
    			    	   __projnum++;
    			       }else if(header.startsWith("Payee_id")||header.startsWith("(Payee_id")){
    			    	   __paynum++;
       			       }else if(header.startsWith("AltAmount")||header.startsWith("(AltAmount")){
       			    	   __transfnum++;
       			       }
    			       hpos++;
    			    }
    			}
    			// The second pass walks the same terms and copies each kept value into the arrays
    			// sized by the first pass. The counters are reset to serve as fill positions.
    			String[] __accid=new String[__accnum];
    			String[] __catid=new String[__catnum];
    			String[] __projid=new String[__projnum];
    			String[] __payid=new String[__paynum];
    			String[] __transfid=new String[__transfnum];
    			__accnum=0;
    			__catnum=0;
    			__projnum=0;
    			__paynum=0;
    			__transfnum=0;
    		    hpos=0;
    		    for(String group: group_separated){
        			String[] separated = group.split(" OR ");
        			
        			for (String header: separated) {
        			  if(header.startsWith("(Datetime")){
        			    	   hpos++;
        			    }else if(header.startsWith("Account_id")||header.startsWith("(Account_id")){
        			    	   __accid[__accnum] = SelectionArgs[hpos]; 
        			    	   __accnum++;
        			    }else if(header.startsWith("Category_id")||header.startsWith("(Category_id")){
        			    	   // category filters are replaced by catids
        			    }else if(header.startsWith("Project_id")){
        			    	__projid[__projnum]=SelectionArgs[hpos];
        			    	__projnum++;
        			    }else if(header.startsWith("Payee_id")||header.startsWith("(Payee_id")){
        			    	__payid[__paynum]=SelectionArgs[hpos];
            			    	__paynum++;
        			    }else if(header.startsWith("AltAmount")||header.startsWith("(AltAmount")){
        			    	__transfid[__transfnum]=SelectionArgs[hpos];
        			    	__transfnum++;
           			    }
        			    hpos++;
        			}
    		    }
            	
            	newSelection = "";
            	int cc=0;
            	// Sized for exactly the values written below: two dates, each account, each catid
            	// (the AltAmount case passes a single id), each project and each payee.
            	newSelectionArgs = new String[__accnum+2+catids.length+__projnum+__paynum];
    	        // _from_date stays 0 when the old filter had no Datetime term; the range written
    	        // is then 0 to 0.
    	        if(_from_date>=0){
                	if(newSelection.equals("")){
                    	newSelection ="(Datetime>=? AND Datetime<=?)";
                	}else{
                		newSelection += " AND (Datetime>=? AND Datetime<=?)";
                	}

                	newSelectionArgs[cc] = Long.toString(_from_date);
                	cc++;
                	newSelectionArgs[cc] = Long.toString(_to_date);
                	cc++;
    	        }
    	        
            	if(__accnum>0){
                	if(newSelection.equals("")){
                		newSelection ="(";
                	}else{
                		newSelection += " AND (";
                	}
            		
                	int firstsel=0;
            		for(int i=0;i<__accnum;i++){
            			if(firstsel==0){
            				newSelection += "Account_id=?";
                			firstsel++;
            			}else {
            				newSelection += " OR Account_id=?";
            			}
                    	newSelectionArgs[cc] = __accid[i];
                    	cc++;
            		}
            		newSelection+=")";
            	}
            	
            	// The category group is written in every case, so the project and payee groups
            	// after it join with " AND (".
            	if(newSelection.equals("")){
            		newSelection ="(";
            	}else{
            		newSelection += " AND (";
            	}
            	int firstsel=0;
            	if(catids[0]>=0){
	            	
	        		for(int i=0;i<catids.length;i++){
	        			if(firstsel==0){
	        				newSelection += "Category_id=?";
	            			firstsel++;
	        			}else {
	        				newSelection += " OR Category_id=?";
	        			}
	                	newSelectionArgs[cc] = Long.toString(catids[i]);
	                	cc++;
	        		}

            	}else{
            		newSelection += "AltAmount=?";
            		// Negating again restores the account id that onContextItemSelected negated.
            		newSelectionArgs[cc] = Long.toString(-catids[0]);
                	cc++;
            	}
        		newSelection+=")";

            	if(__projnum>0){
                	if(newSelection.equals("")){
                		newSelection ="(";
                	}else{
                		newSelection += " AND (";
                	}
                	
                	firstsel=0;
            		for(int i=0;i<__projnum;i++){
            			if(firstsel==0){
            				newSelection += "Project_id=?";
                			firstsel++;
            			}else {
            				newSelection += " OR Project_id=?";
            			}
                    	newSelectionArgs[cc] = __projid[i];
                    	cc++;
            		}
            		newSelection+=")";
            	}
            	
            	if(__paynum>0){
                	if(newSelection.equals("")){
                		newSelection ="(";
                	}else{
                		newSelection += " AND (";
                	}
                	
                	firstsel=0;
            		for(int i=0;i<__paynum;i++){
            			if(firstsel==0){
            				newSelection += "Payee_id=?";
                			firstsel++;
            			}else {
            				newSelection += " OR Payee_id=?";
            			}
                    	newSelectionArgs[cc] = __payid[i];
                    	cc++;
            		}
            		newSelection+=")";
            	}
    		return;
    		}else{
            	// Without category terms, the old filter and its values are kept in order and the
            	// category ids are bound after them. Example: two date values plus catids {7, 9}
            	// give four values, with " AND (Category_id=? OR Category_id=?)" appended.
            	newSelectionArgs = new String[SelectionArgs.length+catids.length];
            	for(int i = 0; i<SelectionArgs.length;i++){
            		newSelectionArgs[i] = SelectionArgs[i];
            	}
            	
            		newSelection = Selection+" AND (";
                	int firstsel=0;
                	if(catids[0]>=0){
    	            	
    	        		for(int i=0;i<catids.length;i++){
    	        			if(firstsel==0){
    	        				newSelection += "Category_id=?";
    	            			firstsel++;
    	        			}else {
    	        				newSelection += " OR Category_id=?";
    	        			}
    	                	newSelectionArgs[SelectionArgs.length+i] = Long.toString(catids[i]);
    	        		}

                	}else{
                		newSelection += "AltAmount=?";
                		newSelectionArgs[SelectionArgs.length] = Long.toString(-catids[0]);
                	}
                	newSelection+=")";
    			}
    		}
    }
    
    /**
     * Runs on the background thread from doInBackground. The fresh adapter is attached to the list
     * only in onPostExecute.
     */
    private void filldata(){
    	mAdapter = new CategoryReportAdapter (CategoryIncomeExpenceReport.this, 0);
    	orderData();
    }
    /**
     * Builds the rows in stages whose order matters: category and account rows, plain transaction
     * sums, split sums, tree sorting, removal of empty rows, then roll-up of child totals. Amounts
     * are hundredths of the default currency. When the category query returns no rows, only the
     * "<Uncategorized>" row with amount 0 remains and no transactions are read.
     */
    private void orderData(){
    	mAdapter.clear();
		// Id 0 and type 0 make this the first row that setAmount and addAmount find for category
		// id 0.
		mAdapter.addItem(0,"<"+getString(R.string.Uncategorized)+">","",-1,0,0,0);
		_total=0;
		
        c=db.getAllCategory();
        if (c.moveToFirst())
        {
        	// min_level ends as the deepest level seen, which is the stored level minus one. A
        	// category whose stored level is 0 or less gets no row.
        	int min_level=0;
        	for(int i=0;i<c.getCount();i++){
        		if(c.getInt(5)>0){
            		mAdapter.addItem(c.getInt(0),c.getString(1),"",c.getInt(2),c.getInt(3),0,c.getInt(5)-1);
            		if(c.getInt(5)-1>min_level) min_level=c.getInt(5)-1;
        		}
                	c.moveToNext();
        	}
        	Cursor acc = db.getAllAccouts(true);        	
            if (acc.moveToFirst())
            {
            	for(int i=0;i<acc.getCount();i++){
            		// Account rows use type 1, so transfer amounts reach them by id without
            		// clashing with a category of the same id.
            		mAdapter.addItem(acc.getInt(0),"["+acc.getString(1)+"]","",-1,-1,1,0);
            		acc.moveToNext();
            	}
            }
            acc.close();
            // Ordering by Category_id keeps each category's rows together, which the running sum
            // below needs. Category_id>-2 keeps the -1 rows, handled as transfers, and these sort
            // first.
            Cursor tc = db.db().query("Transactions", new String[] { "Amount", "Account_id", "Category_id","AltAmount","AltCurrencyID"}, "Desc>=0 AND Category_id>-2 AND "+Selection, SelectionArgs, null, null, "Category_id"+" ASC");
            long am = 0;
            if (tc.moveToFirst()){
            	// am collects converted amounts while the category stays the same, and is written
            	// when the category changes and at the last row. Example with rate 1 for account 1
            	// and 2 for account 2: rows (cat 3, 1000, acc 1), (cat 3, 500, acc 2), (cat 5,
            	// 200, acc 1) write 2000 to category 3 on the change and 200 to category 5 at the
            	// last row. The cast to long drops any fraction.
            	long catid = tc.getLong(2);
                for(int i=0;i<tc.getCount();i++){
                	if(tc.getLong(2)>=0){
	                	if(catid == tc.getLong(2)){
	                		am += (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
	                	}else {
	                		// If the previous rows were transfers, catid can still be -1 and am is
	                		// 0, so this write adds nothing to _total.
	                		mAdapter.setAmount((int)catid, am, 0);
	            			_total += am;
		            		am = (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
		            		catid = tc.getLong(2);
	            		}
            			if(i == tc.getCount()-1){
            				catid = tc.getLong(2);
            				mAdapter.setAmount((int)catid, am, 0);
                			_total += am;
            			}
                	}else{
                		// transfers are added to the account row; am starts afresh for the
                		// categories, which follow them
                    	am = (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
                    	mAdapter.addAmount((int)tc.getLong(3), am, 1);
                    	_total += am;
                    	am = 0;
                	}
                	tc.moveToNext();
            	}
            }
            
            // Split parts are summed by their own Category_id. The date range is written into the
            // query by hand, and the remaining filter terms are appended below in their original
            // order, so SelectionArgs binds unchanged.
            String p_query="SELECT s.Amount,t.Account_id,s.Category_id FROM Transactions AS t,SplitTransactions AS s WHERE t.Desc>=0 AND t._id=s.Transaction_id AND (t.Datetime>=?"+" AND t.Datetime<=?";
            
        	String __Selection = Selection;
        	
        	if(SelectionArgs.length>2){
            	// Splitting on "?" leaves piece i as the text just before value i, so the pieces
            	// from index 2 on rebuild every term after the date range with table-qualified
            	// columns. Example: "(Datetime>=? AND Datetime<=?) AND (Account_id=?)" gives piece
            	// 2 ") AND (t.Account_id=". The query then ends "(t.Datetime>=? AND t.Datetime<=?)
            	// AND (t.Account_id=?) ORDER BY s.Category_id ASC".
            	String[] group_separated =__Selection.replace("Project_id", "s.Project_id").replace("Category_id", "s.Category_id").replace("Account_id", "t.Account_id").replace("Payee_id", "t.Payee_id").split("\\?");

        		for(int i = 2; i<SelectionArgs.length;i++){
        			p_query += group_separated[i];
        			p_query +="?";
        		}
        	}
        	
        	p_query +=") ORDER BY s."+"Category_id"+" ASC";
            
            // The first cursor is closed before tc is reused for the split query.
            tc.close();
            tc=db.db().rawQuery(p_query,SelectionArgs);
            
            // Same running sum as above, but addAmount adds split totals onto what plain
            // transactions already gave each category. A negative split category adds to the
            // account row whose id is its negation.
            if (tc.moveToFirst()){
            	long pid = tc.getLong(2);
            	am = 0;
                for(int i=0;i<tc.getCount();i++){
                	if(tc.getLong(2)>=0){
	                	if(pid == tc.getLong(2)){
	                		am += (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
	                	}else {
	                		mAdapter.addAmount((int)pid, am, 0);
	            			_total += am;
		            		am = (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
		            		pid = tc.getLong(2);
	            		}
            			if(i == tc.getCount()-1){
            				pid = tc.getLong(2);
            				mAdapter.addAmount((int)pid, am, 0);
                			_total += am;
            			}
                	}else{
                    	am = (long)(tc.getLong(0)*getCurrExcRate(tc.getLong(1)));
                    	mAdapter.addAmount((int)-tc.getLong(2), am, 1);
                    	_total += am;
                    	am = 0;
                	}
                	tc.moveToNext();
            	}
            }
            
            tc.close();
            // Each pass moves a shallower row ahead of a deeper neighbour and orders same-level
            // neighbours by first character, ascending at level 0 and descending below it. As many
            // passes as there are rows put all level-0 rows first, then level 1, and so on.
            if(mAdapter.getCount()>1){
            	for(int i=0;i<mAdapter.getCount();i++){
            		for(int j=1;j<mAdapter.getCount();j++){
            			if(mAdapter.getLevel(j)<mAdapter.getLevel(j-1)){
            				mAdapter.exchangeItems(j-1,j);
            			}else if(mAdapter.getLevel(j)==mAdapter.getLevel(j-1)){
            				if(mAdapter.getLevel(j)==0){
            					if(mAdapter.getDesc(j).charAt(0)<mAdapter.getDesc(j-1).charAt(0))
            						mAdapter.exchangeItems(j-1,j);
            				}else if(mAdapter.getDesc(j).charAt(0)>mAdapter.getDesc(j-1).charAt(0)){
            					mAdapter.exchangeItems(j-1,j);
            				}
            			}
            		}
            	}
            	if(mAdapter.getCount()>2){
            		// move children directly below their parent
	            	for(int i=0;i<mAdapter.getCount()-1;i++){
	            		for(int j=i+1;j<mAdapter.getCount();j++){
	            			if(mAdapter.getType(i)==0 && mAdapter.getParent(j)==mAdapter.getId(i)){
	            				for(int k=j;k>i+1;k--){
	            					mAdapter.exchangeItems(k-1,k);
	            				}
	            			}
	            		}
	            	}
            	}
            }
            // Walking backwards, a zero row is removed unless the next row is its child. Children
            // are visited first, so a zero parent whose children were all removed is removed as
            // well. ii counts the non-zero rows kept.
            int ii=0;
            for(int i=mAdapter.getCount()-1;i>=0;i--){
            	if(mAdapter.getAmount(i)==0){
            		if(i+1==mAdapter.getCount()){
	            		mAdapter.delItem(i);
            		}else if(mAdapter.getId(i)!=mAdapter.getParent(i+1)){
	            		mAdapter.delItem(i);
            		}	
            	}else ii++;
            }
            
            // These are the fields values and ProjectNames, filled with each non-zero row's amount
            // and description in list order.
            if(ii>0){
            	values =  new double[ii];
            	ProjectNames = new String[ii];
            	ii=0;
            	
    			for(int i=0;i<mAdapter.getCount();i++){
    				if(mAdapter.getAmount(i)!=0){
	        			values[ii] = mAdapter.getAmount(i);
	        			
	        			ProjectNames[ii] =  mAdapter.getDesc(i);
	        			
	        			ii++;
    				}    				
            	}
            }
    	
        	if(min_level>0){		// roll subcategory sums up into their parents, keeping a parent's own amount as an [Unassigned] row
            	// Levels run deepest first, so a level's rows already carry their children's
            	// totals before they are added into their parents. Example: Food (level 0, 20000)
            	// over Meat 30000 and Fruit 10000. At level 1, the scan up from Fruit sums 40000,
            	// reaches Food, adds "Food [Unassigned]" with 20000 directly below Food, and sets
            	// Food to 60000.
            	for(int l=min_level;l>=0;l--){
            		for(int i=mAdapter.getCount()-1;i>=0;i--){
            			if(mAdapter.getLevel(i)==l){
	            			long xsum=0;
	
            				// The upward scan adds every row at level l and skips deeper rows
            				// until the first shallower row, the parent. i then jumps to that
            				// parent, so the next group starts above it.
            				for(int j=i;j>=0;j--){
    	    	            	
            					if(mAdapter.getLevel(j)==l){
    	    	            		xsum+=mAdapter.getAmount(j);
    	    	    			}else if(mAdapter.getLevel(j)<l){
    	    	    				
    	    	    				if(mAdapter.getAmount(j)!=0){
	    	    	    				// The new row gets type 2, so the setAmount call with type
	    	    	    				// 2 finds it and not the parent. The loop below moves it
	    	    	    				// from the end to just after the parent.
	    	    	    				mAdapter.addItem(mAdapter.getId(j),mAdapter.getDesc(j)+" [Unassigned]","",mAdapter.getParent(j), 0, 2, mAdapter.getLevel(j)+1);
	    	    	    				mAdapter.setAmount(mAdapter.getId(j),mAdapter.getAmount(j),2);
	    	    	    				mAdapter.setAmount(mAdapter.getId(j),mAdapter.getAmount(j)+xsum,0);
	    	    					
	    	    	    				for(int k=mAdapter.getCount()-1;k>j+1;k--){
	    	    	    					mAdapter.exchangeItems(k-1,k);
	    	    	    				}
    	    	    				}else mAdapter.setAmount(mAdapter.getId(j),mAdapter.getAmount(j)+xsum,0);
    	    	    				i=j;
    	    	    				break;
    	    	    			}
            				}
    	            	}
        			}
            	}
        	}

        }
        c.close();
    }

    /**
     * Shows a one-button dialog whose button only dismisses it.
     */
    void showmess(String _mess){
    	new AlertDialog.Builder(this)
        .setMessage(_mess)
        .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        })
        .show();

    }
    /**
     * Linear search over the cached rates. An account missing from the cache is treated as already
     * in the default currency, with rate 1.
     */
    public double getCurrExcRate(long _accid){
    	double excrate=1;
    	Iterator<ecxrateItemdata> i = mExcrate.iterator();
		while(i.hasNext()){
			ecxrateItemdata currentCurr = i.next();
			if(currentCurr.id == _accid){
				excrate=currentCurr.excrate;
				break;
			}
		}
    	return excrate;
		
    }
	
    /**
     * Keeps its rows in its own mData list and overrides getCount, getItem and getItemId, so
     * ArrayAdapter's own storage stays empty. Rows are reached either by list position or, in
     * setAmount and addAmount, by id together with type.
     */
    class CategoryReportAdapter extends ArrayAdapter {
        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        private LayoutInflater mInflater;

        public CategoryReportAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public void clear(){
        	mData.removeAll(mData);
        }
        
        public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level) {
        	itemdata i = new itemdata();
        	i.id=_id;
        	i.desc = _desc;
        	i.note = _note;
        	i.parent = _parent;
        	i.child = _child;
        	i.type = _type;
        	i.level = _level;
        	mData.add(i);
            notifyDataSetChanged();
        }
        
        /**
         * Only the first row matching both id and type changes; with no match nothing happens.
         * addAmount follows the same rule.
         */
        public void setAmount(int _id, long _amount, int _type) {
        	Iterator<itemdata> i = mData.iterator();
    		while (i.hasNext()) {
    			itemdata currentPr = i.next();
    			if(currentPr.id==_id && currentPr.type==_type){
    				currentPr.amount = _amount;
    				notifyDataSetChanged();
        			break;
    			}
    		}
        }

        public void addAmount(int _id, long _amount, int _type) {
        	Iterator<itemdata> i = mData.iterator();
    		while (i.hasNext()) {
    			itemdata currentPr = i.next();
    			if(currentPr.id==_id && currentPr.type==_type){
    				currentPr.amount = currentPr.amount+_amount;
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
            notifyDataSetChanged();
        }

        public void delAllItem() {
            mData.removeAll(mData);
            notifyDataSetChanged();
        }

        // moves the item at pos2 to pos1, shifting the items in between down
        public void exchangeItems(int pos1, int pos2) {
        	itemdata id;
        	// Nothing happens unless pos1 < pos2. For neighbouring positions the move is a plain
        	// swap, which the sorting in orderData relies on.
        	if(pos1<pos2){
        		id = new itemdata();
        		id=mData.get(pos2);
        		for(int i=pos2;i>pos1;i--){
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
                convertView = mInflater.inflate(R.layout.project_report_list_item, null);
                holder.t = (TextView) convertView.findViewById(R.id.TextView01);
                holder.bal = (TextView) convertView.findViewById(R.id.TextView02);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (CatViewHolder) convertView.getTag();
            }

        	// Indentation grows by 40 pixels per level, so children appear under their parent.
        	convertView.setPadding(mData.get(position).level*40,0,0,0);
            	
            holder.t.setText(mData.get(position).desc);
                	// Amounts are hundredths, so 12345 shows as 123.45 in the shared twoD format,
                	// followed by the default currency symbol. Negative amounts are drawn in a
                	// red-brown colour.
                	holder.bal.setText(twoD.format((double)mData.get(position).amount/100)+_defaultcurrencysymbl);
                if(mData.get(position).amount>=0) holder.bal.setTextColor(Color.BLACK);
            	else holder.bal.setTextColor(Color.rgb(191, 54, 4));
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
            // The row position serves as its id.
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
	
    static class CatViewHolder {
        TextView bal;
        TextView t;
    }
    
    
    /**
     * Changes and returns the same Calendar, so the caller's c itself moves to midnight.
     */
    public static Calendar startOfDay(Calendar c) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c;
    }

    /**
     * Last millisecond of the day, so a range ending here takes in the whole day under the <=
     * comparison.
     */
    public static Calendar endOfDay(Calendar c) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
            return c;
    }
    
    /**
     * One report row. type 0 is a category, 1 an account for transfers, and 2 a parent's own
     * "[Unassigned]" amount. amount is in hundredths, level is the indent depth, and parent holds
     * the parent category id or -1.
     */
    public class itemdata{
        public  int		    id;
        public  String  	desc;
        public  String  	note;
        public  int		    parent;
        public  int		    child;
        public  long        amount;
        public  int         type;
        public  int         level;
    }
    
    public class ecxrateItemdata{
        public  long		id;
        public  double 		excrate;
    }
    
    /**
     * A new instance is made for each reload, since an AsyncTask runs only once. The dialog from
     * onPreExecute cannot be cancelled by the user and stays until onPostExecute dismisses it.
     */
    public class backgroundLoadListView extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPostExecute(Void result)
        {
        	// The adapter built in the background is attached here, on the UI thread.
        	progressDialog.dismiss();
            setListAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
    		
    		total_tv.setText(twoD.format((double)_total/100)+_defaultcurrencysymbl);
    		Calendar c = Calendar.getInstance();
    		Date dfrom = new Date();
    		Date dto = new Date();
    		// The first two values are read as the date range, and the zone offset added in
    		// onCreate is taken off again before formatting.
    		dfrom.setTime(Long.parseLong(SelectionArgs[0])-c.get(Calendar.ZONE_OFFSET));
    		dto.setTime(Long.parseLong(SelectionArgs[1])-c.get(Calendar.ZONE_OFFSET));
    		
    		date_tv.setText(df.format(dfrom)+"-"+df.format(dto));
    		// Stored for the pie chart intent as well as shown.
    		dates = df.format(dfrom)+"-"+df.format(dto);
    		
    		date_tv.setText(dates);
        }
        @Override
        protected void onPreExecute()
        {
                progressDialog = new ProgressDialog(CategoryIncomeExpenceReport.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.Loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params)
        {
        	filldata();
        	return null;
        }
    }

}
