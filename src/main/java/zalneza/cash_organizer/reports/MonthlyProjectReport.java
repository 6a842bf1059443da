/*
 * Shows one list row per calendar month in a date range, each with that month's summed incomes and
 * expenses converted into the default currency, plus a net total and the range in the header. The
 * range arrives in the launching intent as a SQL selection whose first two arguments are start and
 * end times in milliseconds; an empty selection falls back to the current month.
 * backgroundLoadListView builds a fresh adapter off the UI thread through filldata and orderData,
 * then attaches it and fills the header. The options menu sends the current selection to a filter
 * screen, whose result triggers a reload, to a save screen, or to a bar chart of expenses; the row
 * context menu opens one month's transactions.
 */
package zalneza.cash_organizer.reports;

import android.app.Activity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MonthlyProjectReport extends ListActivity {
	public static final String FILTER="filter";
	private final static int SAVE_REPORT_REQUEST=12;
	private final static int VIEW_TRANS_REPORT_REQUEST=11;
	private final static int SHOW_PIE_REQUEST=3;
	private final static int SHOW_GRAF_REQUEST=4;
	private final static int FILTER_REQUEST = 1;
	private final static  int MENU_QUIT = 0;
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";    
	TextView total_tv;
	TextView date_tv;
	private final static int VIEW_TRANS = 1;
	private ProgressDialog progressDialog;
	/**
	 * Net sum in hundredths of a currency unit over all months, written by orderData on the
	 * background thread and read in onPostExecute.
	 */
	long _total=0;
	private ProfitLossReportAdapter mAdapter;
	DBAdapter db;
	Cursor c;
	/**
	 * Filled by prepareFilter for the single-month transaction list opened from the context menu.
	 */
	String newSelection;
	String[] newSelectionArgs;
	/**
	 * Currency id from the default preferences, 0 when unset; amounts from accounts in any other
	 * currency are converted into it.
	 */
	private long _defaultcurrency;
	private String _defaultcurrencysymbl; 
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	public static final String PROJECTNAMES="ProjectNames";
	public static final String VALUES="values";
	List<double[]> values = new ArrayList<double[]>(); 
	double[] xdata;
	/**
	 * Current filter arguments; month_num, orderData, prepareFilter and onPostExecute parse
	 * elements 0 and 1 as start and end milliseconds, so any selection passed in must keep that
	 * order.
	 */
	String[] SelectionArgs;
	String Selection;
	
	 /**
	  * Kept so a reload can cancel a task that is still running before a new one starts.
	  */
	 backgroundLoadListView bg;
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        Selection = extras.getString(EXTRA_FILTER_SELECTION);
        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
        
        setContentView(R.layout.monthly_category_report_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        total_tv = (TextView) findViewById(R.id.TextViewTotal);
        date_tv = (TextView) findViewById(R.id.TextViewDate);  
        
        // An empty selection means the current month, from the 1st at 00:00:00.000 to the last day
        // at 23:59:59.999.
        if (Selection.equals(""))
        {
        
	        Selection = "(Datetime>=? AND Datetime<=?)" ;
	        SelectionArgs   = new String[2];
	        
	        Calendar c = Calendar.getInstance();
	        c.setTimeInMillis(System.currentTimeMillis());
	        c.set(Calendar.DAY_OF_MONTH,1);
	        SelectionArgs[0]=Long.toString(startOfDay(c).getTimeInMillis());
	        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
	        // Adding a month and then subtracting a day gives the last day of the same month, e.g.
	        // the 1st of April becomes the 1st of May and then the 30th of April.
	        c.add(Calendar.MONTH, 1);
	        c.add(Calendar.DAY_OF_MONTH, -1);
	        SelectionArgs[1]=Long.toString(endOfDay(c).getTimeInMillis());
	        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());    
        }
        
        db = new DBAdapter(this);
        // All later queries use the shared Cash_Organizer.db instance.
        db = Cash_Organizer.db;
        
      _defaultcurrency = PreferenceManager.getDefaultSharedPreferences(this).getLong("Default_currency", 0);
       
        // Scans every currency row for the one whose id equals the default and keeps its column 3
        // string, which is appended after each formatted amount; if no row matches, the field
        // stays unset.
        Cursor cur = db.getAllCurrencies();
         if(cur.moveToFirst())
         {
          do {
             if(_defaultcurrency==cur.getLong(0))
              _defaultcurrencysymbl = cur.getString(3);
          } while (cur.moveToNext());
         }
         cur.close();
         try
         {
         // Cancelling the previous task keeps two loads from replacing mAdapter at the same time.
         if(bg!=null) 
        	 bg.cancel(true); 
         bg = new backgroundLoadListView();
         bg.execute();
         }
            catch (Throwable e) {
                Log.e("db", e.toString());
            }
        getListView().setTextFilterEnabled(true);
       registerForContextMenu(getListView());
    }
	
	   /** Create the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, VIEW_TRANS, Menu.NONE, "Customize");
    	menu.add(Menu.NONE, SAVE_REPORT_REQUEST, Menu.NONE, "Save Customize");
    	menu.add(Menu.NONE, SHOW_GRAF_REQUEST, Menu.NONE, "Show graf");
        return true;
    }
    
    /** Handle options menu selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case SHOW_GRAF_REQUEST:
        	ProfitLossReportAdapter shown = (ProfitLossReportAdapter) getListAdapter();
        	if (shown == null)
        		return true;
        	// First pass counts type 0 rows so the arrays can be sized; orderData adds only type 0
        	// rows, so every month gets a bar.
        	int l=0;
        	Iterator<MonthlyProjectReport.itemdata> it3 = shown.mData
	                .iterator();
	        while (it3.hasNext()) {
	        	MonthlyProjectReport.itemdata currentPr = it3.next();
	        	if (currentPr.type==0)
	        		l++;
	            }
        	
    		double[] values = new double[l];
			String[] ProjectNames=new String[l];
			l=0;
			it3 = shown.mData
					    .iterator();
			while (it3.hasNext()) 
							{
			        	MonthlyProjectReport.itemdata currentPr = it3.next();
			        	if (currentPr.type==0)
			        		{
			        		// Expense sums are zero or negative values in hundredths and are
			        		// passed unscaled, paired by index with the "MM.yyyy" labels.
			        		values[l]=currentPr.expence_amount;
			        		ProjectNames[l]=currentPr.desc;
			        		l++;
			        		}
			            }
        		Intent bar_intetnt = new Intent(MonthlyProjectReport.this, ProjectReportBar.class);
        		bar_intetnt.putExtra(VALUES, values);
        		bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
        		// Started with FILTER_REQUEST, so a RESULT_OK from the chart is handled in
        		// onActivityResult the same way as a filter result.
        		this.startActivityForResult(bar_intetnt, FILTER_REQUEST);
                		    		
        	
            return true;
        case VIEW_TRANS:
            // Launch filter activity via Intent
       
            Intent i = new Intent(this, ReportFilterActivity.class);
            i.putExtra(EXTRA_FILTER_SELECTION, Selection);
            i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            this.startActivityForResult(i, FILTER_REQUEST);
            return true;
        case SAVE_REPORT_REQUEST:
            // Launch save report activity via Intent
       
            Intent i2 = new Intent(this, SaveReport.class);
            i2.putExtra("Report", "Monthly Project");
            i2.putExtra(EXTRA_FILTER_SELECTION, Selection);
            i2.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            this.startActivityForResult(i2, SAVE_REPORT_REQUEST);
            return true;            
        }
        return false;
    }
   

    /** Handle results in response to launched activity, if any */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		
    	// A RESULT_OK for FILTER_REQUEST replaces the selection with the returned one and reloads
    	// in the background; other results for that code go to the superclass.
    	switch (requestCode) {
    	case FILTER_REQUEST:
    		if (resultCode==Activity.RESULT_OK)
    		{
    			Bundle extras = data.getExtras();
                Selection = extras.getString(EXTRA_FILTER_SELECTION);
                SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);  
                try
                {
                	if(bg!=null) 
                 		bg.cancel(true); 
                bg = new backgroundLoadListView();
                bg.execute();
                } catch (Throwable e) {
                	Log.e("db", e.toString());
                }
    		}
    		else
    			super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(Menu.NONE, VIEW_TRANS, Menu.NONE, "View Records");     
    }

    /** Handle "view records" menu selection */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        switch (item.getItemId()) {
        case VIEW_TRANS:
        	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		// getId returns the row's stored id, the last millisecond of that month, not the list
    		// position.
    		long _date = mAdapter.getId(mi.position);
		   prepareFilter(_date);
            Intent i = new Intent(this, ProjectTransReportList.class);
            i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
            i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
            this.startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
            return true;

        }
    return false;
    }
    /**
     * Copies the arguments so the report's own filter is unchanged, then sets the first two to the
     * start of the month containing __date and to __date itself. Since row ids are a month's last
     * millisecond, a row for March yields March 1 at 00:00 through March 31 at 23:59:59.999, while
     * any further conditions in Selection still apply.
     */
    protected void prepareFilter(long __date) {
	    newSelection = Selection;
	    newSelectionArgs = new String[SelectionArgs.length];
	    for(int i=0;i<SelectionArgs.length;i++)
	    	newSelectionArgs[i]=SelectionArgs[i];
	    Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(__date);
		cal.set(Calendar.DAY_OF_MONTH,1);
		 cal = startOfDay(cal);
		 newSelectionArgs[0]=Long.toString(cal.getTimeInMillis());
		 newSelectionArgs[1]=Long.toString(__date);
	}

    /**
     * One report row; amounts are in hundredths of the default currency, and orderData always sets
     * type to 0.
     */
    public class itemdata {
        public long id;
        public String desc;
        public String note;
        public long income_amount;
        public long expence_amount;
        public int type;
    }
    
    static class CatViewHolder {
        TextView t;
        TextView income_tv;
        TextView expence_tv;
    }

  /**
   * Keeps its rows in mData instead of ArrayAdapter's own storage; getCount, getItem, clear and
   * getView all use mData alone.
   */
  class ProfitLossReportAdapter extends ArrayAdapter {

        private ArrayList<itemdata> mData;
        private LayoutInflater mInflater;
        
        public ProfitLossReportAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
				mData = new ArrayList<itemdata>();
				mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

        @Override
        public void clear() {
          mData.removeAll(mData);
        }
        
        /**
         * Expense comes before income in the argument order, the reverse of the field order.
         */
        public void addItem(long _id, String _desc, String _note, long _expamount, long _incamount, int _type) 
        {
            itemdata i = new itemdata();
            i.id = _id;
            i.desc= _desc;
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
 
        
        /** Moves the item at pos2 to pos1, shifting the items between them down */
        public void exchangeItems(int pos1, int pos2) {
            if (pos1 < pos2)
            {
            	itemdata id;
			    itemdata i = new itemdata();
		        id = mData.get(pos2);
		        for(int j=pos2;j>pos1;j--)
		            	mData.set(j, mData.get(j-1));
		        mData.set(pos1, id);
            }
        	else
   			return;
      
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            CatViewHolder holder;

            // A recycled row already carries its CatViewHolder in the tag, so the three text views
            // are looked up only when a row is inflated.
            if (convertView == null) {
                holder = new CatViewHolder();
                convertView = mInflater.inflate(R.layout.payee_report_list_item, null);
                holder.t = (TextView) convertView.findViewById(R.id.TextView01);
                holder.income_tv = (TextView) convertView.findViewById(R.id.TextView02);
                holder.expence_tv = (TextView) convertView.findViewById(R.id.TextView03);
                convertView.setTag(holder);
            } else {
                holder = (CatViewHolder) convertView.getTag();
            }

                    holder.t.setText(mData.get(position).desc);
                    
                    // Amounts are divided by 100 and shown with at least one integer digit and two
                    // decimals, e.g. -1250 becomes "-12.50" followed by the symbol.
                    DecimalFormat twoD = new DecimalFormat("#0.00");
                    twoD.setMinimumFractionDigits(2);
                    twoD.setMinimumIntegerDigits(1);
                    holder.income_tv.setText(twoD.format((double)mData.get(position).income_amount/100) + _defaultcurrencysymbl);
                    holder.expence_tv.setText(twoD.format((double)mData.get(position).expence_amount/100) + _defaultcurrencysymbl);

                    // Negative amounts are drawn in a red-brown color, zero and positive ones in
                    // black.
                    if(mData.get(position).income_amount>=0)
                       holder.income_tv.setTextColor(Color.BLACK);
                      else
                       holder.income_tv.setTextColor((Color.rgb(191, 54, 4)));   
                    if(mData.get(position).expence_amount>=0)
                       holder.expence_tv.setTextColor(Color.BLACK);
                      else
                       holder.expence_tv.setTextColor((Color.rgb(191, 54, 4)));   
                    
            return convertView;
        }

        @Override
        public int getCount(){ return mData.size();}
        @Override
        public Object getItem(int position) { return mData.get(position); }

        @Override
        public long getItemId(int position) {
            return position;
        }
      
        public long getId(int position){return mData.get(position).id;}
        public int getType(int position){ return mData.get(position).type;}
        public String getDesc(int position){ return mData.get(position).desc;}
       
   }
  
  /**
   * onPreExecute shows a cancelable spinner on the UI thread, doInBackground runs filldata, and
   * onPostExecute attaches the result and updates the header.
   */
  public class backgroundLoadListView extends AsyncTask< Void, Void, Void>  {    
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();  
            // The adapter is attached only here, on the UI thread, after filldata has finished
            // filling it.
            setListAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
                DecimalFormat twoD = new DecimalFormat("#0.00");
                twoD.setMinimumFractionDigits(2);
                twoD.setMinimumIntegerDigits(1);
                total_tv.setText(twoD.format((double)_total/100) + _defaultcurrencysymbl);     
                DateFormat df= android.text.format.DateFormat.getDateFormat(MonthlyProjectReport.this);
                Date dfrom = new Date();
                Date dto = new Date();
                // The header shows the range taken from the first two selection arguments,
                // formatted with the device's date format.
                dfrom.setTime(Long.parseLong(SelectionArgs[0]));
                dto.setTime(Long.parseLong(SelectionArgs[1]));
                date_tv.setText(df.format(dfrom)+"-"+df.format(dto));  
        }

        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(MonthlyProjectReport.this);
        	progressDialog.setCancelable(true);
        	progressDialog.setMessage("Loading...");
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setProgress(0);
        	progressDialog.show();        
        }

		@Override
		protected Void doInBackground(Void... arg0) {
			filldata();
			return null;
		}
    }   
  
  private void filldata() {
		
        // A new adapter is built on every load, so the one already shown is not changed while this
        // runs.
        mAdapter = new ProfitLossReportAdapter(this, 0);
                
        orderData();
        
		}

	/** Sums incomes and expenses per month in the default currency */
	private void orderData() {
		mAdapter.clear();

		long expam=0;
		long incam=0;
						
		// Transactions matching the filter and "Desc>=0", sorted by time ascending; the ascending
		// order lets the month loop read the cursor once, each row being counted in the first
		// month whose end lies after it.
		Cursor tc = db.db().query("Transactions",new String[] {
                "Datetime",
                "Amount", 
                "Account_id",
                "AltAmount",
                "AltCurrencyID",
        },"Desc>=0 AND "+Selection,SelectionArgs, null, null,"Datetime" + " ASC");
		_total=0;
		if(tc.moveToFirst()) {  
			// Months are counted from the month of the start argument.
			long _from_date = Long.parseLong(SelectionArgs[0]);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(_from_date);
			int _year = cal.get(Calendar.YEAR);
			int _month = cal.get(Calendar.MONTH);
			Cursor ac;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MM.yyyy", Locale.ENGLISH);
			// Example: from the 15th of March to the 2nd of May gives three iterations, for March,
			// April and May.
			for (int i = 0; i < month_num(); i++) {
				cal = startOfDay(cal);

				// last millisecond of the current month
				cal.set(Calendar.YEAR, _year);
				// A month value past 11 rolls into the next year under the lenient Calendar, so
				// December plus one gives January of the following year.
				cal.set(Calendar.MONTH, _month+i+1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal = startOfDay(cal);
				
				// One millisecond before the 1st of the next month is this month's last
				// millisecond; it is the loop bound and also the row id used by prepareFilter.
				cal.setTimeInMillis(cal.getTimeInMillis()-1);				
				
				expam = 0;
				incam = 0;
				// Consumes every remaining transaction earlier than the month end, leaving the
				// cursor on the first one of a later month.
				while (!tc.isAfterLast()&& tc.getLong(0)<cal.getTimeInMillis())
				{
					ac = db.getAccout(tc.getLong(2));
	        	       	    
	                   // A transaction whose account is not found adds nothing, but the cursor
	                   // still advances past it.
	                   if(ac.moveToFirst())
	        	    	{
	        	            if(_defaultcurrency != ac.getLong(3))
	        	            {
	        	                   // A foreign amount is multiplied by the rate and truncated
	        	                   // toward zero, e.g. 1000 at rate 1.5 adds 1500; positive
	        	                   // amounts count as income, zero or negative ones as expense.
	        	                   if(tc.getLong(1)>0)
	        	                        incam = incam + (long)(tc.getLong(1)*db.getCurrencyRate(ac.getLong(3), _defaultcurrency)); 
	        	                     else
	        	                         expam = expam + (long)(tc.getLong(1)*db.getCurrencyRate(ac.getLong(3), _defaultcurrency));    
	        	            }
	        	               else
	        	               {
	        	                   if(tc.getLong(1)>0)
	        	                        incam = incam + tc.getLong(1); 
	        	                     else
	        	                         expam = expam + tc.getLong(1);
	        	               }
			            }
					ac.close();
					tc.moveToNext();
				} 
			
				// A row is added for every month, so months without transactions show 0.00 for
				// both columns.
				mAdapter.addItem(cal.getTimeInMillis(), (String) dateFormat.format(cal.getTime()), "", expam, incam,0);
			
				// Expense sums are never positive, so adding them to income gives a net total.
				_total=_total+expam+incam;
			}
	
		}
		 
		
		
		tc.close();
		DecimalFormat twoD = new DecimalFormat("#0.00");
		twoD.setMinimumFractionDigits(2);
	}



	
	 /**
	  * Counts calendar months inclusively from the start month to the end month, e.g. November of
	  * one year to February of the next gives 12 + 1 - 10 + 1 = 4.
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
		
			return (_to_year - _from_year) * 12 + _to_month - _from_month + 1;
		}
	  /**
	   * Both helpers change the given Calendar in place and return that same object.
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
}
