/*
 * Lists the transactions that match an SQL filter passed in the launching intent, converts each
 * amount into the default currency and shows their sum. onCreate reads the selection and its
 * arguments and shows the date range taken from the first two arguments. init then caches one
 * exchange rate per account before a background task loads the list. The task creates a fresh
 * adapter on the UI thread, fills it on a worker thread with plain transactions and with split
 * transactions summed per parent, then swaps the adapter, cursor and total in on the UI thread.
 * Creating, editing or deleting a transaction starts that task again, so the list and total are
 * rebuilt from scratch.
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
import zalneza.cash_organizer.Trans;
import zalneza.cash_organizer.TransTabs;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CategoryTransReportList extends ListActivity {
	
	/**
	 * Extra keys; the two filter keys carry a WHERE fragment with ? placeholders and its argument
	 * values.
	 */
	public static final String CATIDS = "category_ids";
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	
	/**
	 * Its first two arguments are read as the from and to Datetime bounds in onCreate and in
	 * filldata.
	 */
	public String Selection;
	public String[] SelectionArgs;
	
	 /**
	  * Filled only by prepareFilter, from Selection plus one Category_id placeholder per id in
	  * catids.
	  */
	 public String newSelection;
	 public String[] newSelectionArgs;
	
	
	
	/**
	 * Shared by the task's onPreExecute, which shows it, and onPostExecute, which dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The latest load task; each reload cancels it before starting a new one.
	 */
	backgroundLoadListView bg; 
	TransReportListAdapter adapter;
	
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	
	long[] catids;
	
	private final static int MENU_QUIT   = 0;
	private final static int DELETE_TRANS= Menu.FIRST + 1;
	private final static int EDIT_TRANS= Menu.FIRST + 2;
	private final static int COPY_TRANS= Menu.FIRST + 3;
	
	/**
	 * Cursor handed over by the last finished load; closed in onPostExecute when a newer one
	 * replaces it.
	 */
	Cursor c;     
	DBAdapter db;
	TextView total_tv;	
	TextView date_tv;
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault() );
	long _accId ;
	/**
	 * Sum of converted amounts in hundredths; onPostExecute divides by 100 for display.
	 */
	long _total =0;
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int NEW_TRANS_REQUEST = 1;
	private static final int VIEW_TRANS_REQUEST = 3;
	private static final int DELETE_TRANS_REQUEST = 4;
	
	NumberFormat    twoD; 
	
	long _currencyID ;
	/**
	 * Per-account exchange rates filled once in init, so each row during loading needs only a list
	 * lookup.
	 */
	public ArrayList<ecxrateItemdata> mExcrate =
        new ArrayList<ecxrateItemdata>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.trans_report_list);
		        
		getListView().setEmptyView(findViewById(R.id.empty));
		
        total_tv = (TextView) findViewById(R.id.TextViewTotal);
        date_tv = (TextView) findViewById(R.id.TextViewDate);
		
		Bundle extras = getIntent().getExtras();
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
		
		twoD = Cash_Organizer.twoD;
		Calendar cal = Calendar.getInstance();
		Date dfrom = new Date();
		Date dto = new Date();
		// Both bounds are millisecond values with the zone offset subtracted before formatting,
		// e.g. an argument of 3600000 with a +3600000 offset gives 0.
		dfrom.setTime(Long.parseLong(SelectionArgs[0]) - (long)cal.get(Calendar.ZONE_OFFSET));
		dto.setTime(Long.parseLong(SelectionArgs[1]) - (long)cal.get(Calendar.ZONE_OFFSET));
		date_tv.setText(df.format(dfrom) + "-" + df.format(dto));
		
		db = Cash_Organizer.db;
		
		getListView().setTextFilterEnabled(true);
		
		// init must come first: onPreExecute copies the lookup maps and currency settings from
		// this adapter.
		init(); 
		        
		try {
	           // Cancelling stops the old task's onPostExecute from running and lets its
	           // onCancelled close any cursor it has stored.
	           if(bg!=null){               	
	           	bg.cancel(true);
	           	}
	           bg = new backgroundLoadListView();
	           bg.execute();               
	       } catch (Throwable e) {
	       }
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// Opens the transaction by the adapter's row id, so split rows open their parent
				// transaction.
				editTrans(adapter.getItemId(position)) ;
			}
		});
		registerForContextMenu(getListView());
	}	
	
	/**
	 * Sets up the first adapter with the shared lookup maps and default currency and fills
	 * mExcrate with one rate per account.
	 */
	private void init(){
		adapter = new TransReportListAdapter(this);
		
		adapter.accountMap = Cash_Organizer.accountMap;
		adapter.payeeMap = Cash_Organizer.payeeMap ;
		adapter.projectMap = Cash_Organizer.projectMap;
		adapter.categoryMap = Cash_Organizer.categoryMap;
		
		_defaultcurrency = Cash_Organizer._defaultcurrency;
		_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;
		
		Cursor acc = db.getAllAccouts(false);

		if (acc.moveToFirst()){
			       do{
			    	   ecxrateItemdata i = new ecxrateItemdata();
			    	   i.id = acc.getLong(0);
			    	   i.excrate = get_curr_rate(acc.getLong(0));
			    	   mExcrate.add(i);
			    } while(acc.moveToNext());
		   }
		acc.close();

     
		adapter._symbl =_defaultcurrencysymbl;
		adapter._defaultcurrency = _defaultcurrency;

	}
	
	/**
	 * Linear search over mExcrate; an account id not in the cache gets rate 1, leaving amounts
	 * unconverted.
	 */
	public double  getCurrExcRate(long _accid) {
		for (Iterator<ecxrateItemdata> i = mExcrate.iterator(); i.hasNext(); ) {
			
			ecxrateItemdata currentCurr = i.next();
		    if(currentCurr.id == _accid)
		    	return currentCurr.excrate;
		}
		return 1;
	}
	
	/**
	 * Column 3 of the account row is its currency id; the same currency as the default gives 1,
	 * and an account with no row gives 0, which zeroes its amounts.
	 */
	protected double  get_curr_rate(long __accid) { // for conversion
		double _excrate = 1;
		Cursor ac = db.getAccout(__accid);
		
		if (ac.moveToFirst()){
			long __curid = ac.getLong(3);
			if (__curid != _defaultcurrency)
				_excrate =  db.getCurrencyRate(__curid, _defaultcurrency);
			
		}else{
			_excrate = 0;
		}
		ac.close();
		
		return _excrate;
	}
	
    protected void calculateTotals(){
    }
    
    @SuppressWarnings("deprecation")
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void>{

        /**
         * Results built by this task and moved into the activity's fields only in onPostExecute,
         * so a cancelled task never replaces the visible data.
         */
        private TransReportListAdapter loadedAdapter;
        private Cursor loadedCursor;
        private long loadedTotal;

        @Override
        protected void onPostExecute(Void result) {
	               progressDialog.dismiss();
	               
	               // Closes the previous load's cursor before keeping the new one.
	               if (c != null) c.close();
	               c = loadedCursor;
	               adapter = loadedAdapter;
	               _total = loadedTotal;
	               
	               setListAdapter(adapter);
	               adapter.notifyDataSetChanged();
	               
	               // E.g. a total of 12345 is shown as the format of 123.45 followed by the
	               // currency symbol.
	               total_tv.setText(twoD.format(_total/100.0) +_defaultcurrencysymbl);
	               
	        }
           
        
           @Override
           protected void onPreExecute() {
                   // A new adapter for each load, so rows from an earlier load never mix with this
                   // one.
                   loadedAdapter = new TransReportListAdapter(CategoryTransReportList.this);
                   loadedAdapter.accountMap = adapter.accountMap;
                   loadedAdapter.payeeMap = adapter.payeeMap;
                   loadedAdapter.projectMap = adapter.projectMap;
                   loadedAdapter.categoryMap = adapter.categoryMap;
                   loadedAdapter._symbl = adapter._symbl;
                   loadedAdapter._defaultcurrency = adapter._defaultcurrency;
                   progressDialog = new ProgressDialog(CategoryTransReportList.this);
                   progressDialog.setCancelable(true);
                   progressDialog.setMessage(getString(R.string.Loading));
                   progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                   progressDialog.setProgress(0);
                   progressDialog.show();
                   
           }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; filldata puts its results into this task's fields.
            filldata(this);
                return null;
        }

        @Override
        protected void onCancelled() {
            // Closes the cursor only if filldata had already handed it over before the cancel.
            if (loadedCursor != null) loadedCursor.close();
        }

}
	
    /**
     * Without an existing Category_id filter, it appends the category ids as OR-ed placeholders.
     * E.g. catids {4, 7} gives Selection + " AND (Category_id=? OR Category_id=?)" with "4" and
     * "7" after the original arguments. Selection itself is changed too, so calling it twice
     * appends the group twice. Nothing happens when Selection is null.
     */
    protected void prepareFilter(){
		// Room for the original arguments followed by one argument per category id.
		newSelectionArgs = new String[SelectionArgs.length + catids.length];
		int i;
		for(i=0;i<SelectionArgs.length;i++){
			newSelectionArgs[i] = SelectionArgs[i];
		}
		
		if(Selection != null){
			if(Selection.contains("Category_id=?")){
				int hpos = 0;
				String[] group_separated = Selection.split("\\) AND \\(");
				for (String s : group_separated){
					String[] separated = s.split(" OR ");
					for (String header : separated ){
						if(header.startsWith("(Datetime")){
							long from = Long.parseLong((String) SelectionArgs[hpos]);
							hpos++;
							long to = Long.parseLong((String) SelectionArgs[hpos]);
						}else if(header.startsWith("Account_id") || header.startsWith("(Account_id")){
						
						}else if(header.startsWith("Category_id") || header.startsWith("(Category_id")){
							
						}else if(header.startsWith("Project_id")){
							
						}
						hpos++;
					}
					 
				}
				
			}else{
				
			Selection += " AND (";
			int firstsel = 0;
			for(i=0;i<catids.length;i++){
				if(firstsel ==0 ){
					Selection += "Category_id=?";
					firstsel++;
				}else{
					Selection += " OR Category_id=?";
				}
				newSelectionArgs[SelectionArgs.length + i] = Long.toString(catids[i]);
				
			}
			Selection += ")";
			newSelection = Selection;
			}
		}
		
	}
    
    /**
     * Runs on the background thread. It fills the task's fresh adapter, cursor and total, which
     * the task hands to the UI thread, so every reload rebuilds them from scratch.
     */
    private void filldata(backgroundLoadListView task){
    	// Local cursor that shadows the field; it stays open and goes to the task, which hands it
    	// to the activity.
    	Cursor c;
    	
    	
    	// Desc>=0 is ANDed in front of the caller's filter; sorting by date and then id gives a
    	// stable row order.
    	c = db.db().query("Transactions", 
    			new String[]{ "_id", "Datetime", "Payee_id", 
    			"Amount","Account_id", "Category_id", "Project_id", 
    			"Contact", "Number", "Note", "Desc","Balance","AltAmount","AltCurrencyID" }, 
    			"Desc>=0 AND " + Selection, 
    			SelectionArgs , 
    			null, null, "Datetime"
				+ " ASC" + "," + "_id" + " ASC" );
    	
    	TransReportListAdapter adapter = task.loadedAdapter;
    	adapter.clear();
    	long _total = 0;
    	int i;
      	if (c.moveToFirst()) {
			for (i = 0; i < c.getCount(); i++) {
				// Amount (column 3) times the rate of the row's account (column 4), cut to a whole
				// number: 1050 at rate 0.5 gives 525.
				long __a = (long) (c.getLong(3) * getCurrExcRate(c.getLong(4)));
				// Arguments in order: id, Desc, Datetime, Payee_id, Category_id, Project_id,
				// converted amount, Balance, AltAmount.
				adapter.addItem(
						c.getInt(0), 
						c.getInt(10),
						c.getLong(1),
						c.getLong(2),
						c.getLong(5),
						c.getLong(6),
						__a,c.getLong(11),c.getLong(12)
					); 
				_total += __a;
				c.moveToNext();
			}
		}
      	
      	// split transactions, with the filter columns mapped onto the joined tables
      	String p_query = "SELECT t.*,s.Amount FROM Transactions AS t,SplitTransactions AS s WHERE "
    			+ "t.Desc>=0 AND t._id=s.Transaction_id AND " 
    			+ "(t.Datetime>=? AND t.Datetime<=?";
      	// The date bounds are always applied to the parent transaction's Datetime.
      	ArrayList<String> p_args = new ArrayList<String>();
      	p_args.add(SelectionArgs[0]);
      	p_args.add(SelectionArgs[1]);
				            
				            // Any further filter terms are rebuilt with table-qualified columns,
				            // keeping the argument order.
				            if(SelectionArgs.length>2){
				            	
				            	String __Selection = Selection;
				            	__Selection = __Selection.replace("Project_id", "s.Project_id");
				            	__Selection = __Selection.replace("Category_id", "s.Category_id");
				            	__Selection = __Selection.replace("Account_id", "t.Account_id");
				            	__Selection = __Selection.replace("Payee_id", "t.Payee_id");
				            	
				            	// Piece i is the text just before placeholder i. E.g.
				            	// "(Datetime>=? AND Datetime<=?) AND (Category_id=? OR
				            	// Category_id=?)" gives pieces 2 and 3 as ") AND (s.Category_id="
				            	// and " OR s.Category_id=", so the loop appends those with "?"
				            	// each. The first two pieces are skipped because the query already
				            	// holds its own date clause.
				            	String[] group_separated = __Selection.split("\\?");
				            	
				            	for (i = 2;i<SelectionArgs.length;i++){
				            		if(group_separated[i].contains("AltAmount"))
				            			p_query += group_separated[i].replace("AltAmount", "s.Category_id") + "-";
				            		else
				            			p_query += group_separated[i];
				            		p_query += "?";
				            		p_args.add(SelectionArgs[i]);
				            	}
				            }
				            
      	// Closes the group opened before t.Datetime; the trailing piece after the last placeholder
      	// is never appended.
      	p_query += ")";
      	// Ordering by parent id keeps each transaction's split rows adjacent, which the grouping
      	// loop depends on.
      	p_query += " ORDER BY t._id ASC";
     // Column 14 is read as s.Amount, the column after the t.* columns.
     Cursor tc2 =  db.db().rawQuery(p_query, p_args.toArray(new String[p_args.size()]));
     if (tc2.moveToFirst()) {
			// __am sums the converted split amounts of the current parent, __lid is that parent's
			// id, and lastrec records whether the cursor ran past the end.
			long __am =0,__lid=0;
			boolean lastrec = false;
                       __lid = tc2.getInt(0);
			// sum the split amounts of each transaction and add one row per transaction
			for (i = 0; i < tc2.getCount(); i++) {                 	   
				// A new parent id closes the previous group. E.g. ids 5, 5, 8 with amounts 100,
				// 200, 50 at rate 1: row 8 adds id 5 with 300 and starts a new sum at 50. The last
				// group, id 8 with 50, is added after the loop.
				if(__lid!=tc2.getInt(0)){
					// Steps back so the row added carries the previous parent's fields, then steps
					// forward again.
					tc2.moveToPrevious();
					
					 adapter.addItem(
								tc2.getInt(0), 
								tc2.getInt(10),
								tc2.getLong(1),
								tc2.getLong(2),
								tc2.getLong(5),
								tc2.getLong(6),
								__am,tc2.getLong(11),__am
							); 
					tc2.moveToNext();
					_total += __am;
					// Starts the new group's sum with this row's converted amount.
					__am = (long) (tc2.getLong(14) * getCurrExcRate(tc2.getLong(4)));
					
				}else{
					__am += (long) (tc2.getLong(14) * getCurrExcRate(tc2.getLong(4)));
					}
                                           
                                      __lid = tc2.getInt(0);
                     // last transaction
                          if(!tc2.moveToNext()){
                         	  lastrec=true;
                          }else{
                        	  lastrec=false;
                          }
            
			} 
			// The final group is never closed inside the loop, so it is added here from the last
			// row.
			if(lastrec){
				tc2.moveToLast();
				 adapter.addItem(
							tc2.getInt(0), 
							tc2.getInt(10),
							tc2.getLong(1),
							tc2.getLong(2),
							tc2.getLong(5),
							tc2.getLong(6),
							__am,tc2.getLong(11),__am
						);
				 _total += __am;
			}
		}       
		tc2.close();
		// The split cursor is closed above; only the main query's cursor is handed over.
		task.loadedCursor = c;
		task.loadedTotal = _total;

    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Positions the field cursor at the pressed row's list position.
            c.moveToPosition(info.position);
          
            menu.setHeaderTitle(R.string.Record);
            
            menu.add(0,EDIT_TRANS, 0, R.string.Edit_Record);
            menu.add(0, DELETE_TRANS, 0, R.string.Delete_Record);
            menu.add(0,MENU_QUIT,0,R.string.Close_menu);
    }
        
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            super.onContextItemSelected(item);
            switch (item.getItemId()) {
            case EDIT_TRANS:
           	 try{
                 AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                 c.moveToPosition(mi.position);
                 Intent i = new Intent(this, TransTabs.class);
                 // Edits by the adapter's row id, as a plain click does.
                 i.putExtra("_id", adapter.getItemId(mi.position));
                 startActivityForResult(i, EDIT_TRANS_REQUEST);
           		 }catch(Exception e){
           			 
           		 }
   	             return true;
            case DELETE_TRANS:
            	final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                   c.moveToPosition(mi.position);
                   // Captured before the dialog opens, so the later click handler deletes the row
                   // that was pressed.
                   final long _id = adapter.getItemId(mi.position);
                   new AlertDialog.Builder(this)
                           			.setMessage(getString(R.string.Delete_Record)+"?")
                           			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                           				public void onClick(DialogInterface dialog, int which) {
                           					// After the delete, the list and total are reloaded
                           					// from the database.
                           					db.deleteTrans(_id);
                           					try {
                       	                           if(bg!=null){               	
                       	                           	bg.cancel(true);
                       	                           	}
                       	                           bg = new backgroundLoadListView();
                       	                           bg.execute();               
                       	                       } catch (Throwable e) {
                       	                       }
                           					
                           					// Sets reload flags in the shared app preferences
                           					// alongside the list's own reload.
                           					SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
                           					editor.putLong("Budget_reload", 1);
                           					editor.putLong("account reload", 1);
                           					editor.commit();
                           				}
                           			})
                           			.setNegativeButton(R.string.No, null)
                           			.show();
               				return true;
            }
            return false;
    }        
    
    public boolean onCreateOptionsMenu(Menu menu){
    	// The item id reuses the NEW_TRANS_REQUEST value, which is what onOptionsItemSelected
    	// matches.
    	menu.add(Menu.NONE, NEW_TRANS_REQUEST, Menu.NONE, getString(R.string.New_Record));
    	return(true);
    }
    public boolean onOptionsItemSelected(MenuItem item)  {
        switch (item.getItemId()) {
            case NEW_TRANS_REQUEST: onCreateTrans();
           								  return(true); 
        }
        return(false);
    }
    
    public void editTrans(long __id) {
        Intent i = new Intent(this, TransTabs.class);
        i.putExtra("_id", __id);
        startActivityForResult(i, EDIT_TRANS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A new or edited transaction reloads the whole list in the background.
            if (requestCode == NEW_TRANS_REQUEST){
                    if (resultCode == RESULT_OK){
                            if (bg != null) bg.cancel(true);
                            bg = new backgroundLoadListView();
                            bg.execute();
                            } 
                    }	else if (requestCode == EDIT_TRANS_REQUEST){
                    	if (resultCode == RESULT_OK){
                    		if (bg != null) {
								bg.cancel(true);
                    		}
							bg = new backgroundLoadListView();
							bg.execute();

							 // Only edits set the Budget_reload flag here; new records just reload
							 // the list.
							 SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
                         	 editor.putLong("Budget_reload", 1);
                         	 editor.commit();
                         	
                    		 }
                    }
    }
    public void onCreateTrans() {
        Intent i = new Intent(this, Trans.class);
        // An _id of -1 asks the Trans screen for a new record, with _accId as its account.
        i.putExtra("_id", -1);
        i.putExtra("_Account_id", _accId);
        startActivityForResult(i, NEW_TRANS_REQUEST);
    }
    
    /**
     * Column 4 of the account row is read as its balance; 0 when the account has no row.
     */
    protected long get_acc_bal(long accid) { 
	    Cursor acc = db.getAccout(accid);
	    
	    if (acc.moveToFirst())
		   return acc.getLong(4);
	   
	    else
		   return 0;
    }
    
    protected void show_acc_bal(long accid){
    	
        _total = get_acc_bal(_accId);    
       // Replaces the total text with the account balance shown in units, prefixed with "Total: ".
       total_tv.setText("Total: " + twoD.format(_total/100.0) +_defaultcurrencysymbl);
    	}
    
    /**
     * Pairs an account id with its rate into the default currency, as cached by init.
     */
    public class ecxrateItemdata{
		public long id;
		public double excrate;
		
	}
}
