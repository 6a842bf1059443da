/*
 * Builds a month-by-month profit and loss list from the Transactions table, with income and
 * expense totals converted to the default currency. onCreate reads a SQL selection and its
 * arguments from the launching intent, or falls back to the current month. A background task then
 * runs filldata and orderData, which walk one date-ordered cursor and fill a fresh adapter with
 * one row per counted month. onPostExecute swaps that adapter into the list and shows the net
 * total and the period. The menus pass the same selection on to a filter screen, a save screen, a
 * bar chart of the rows, or a per-month transaction list.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProfitLossStatementReport extends ListActivity {
	/**
	 * Extra keys read by ProfitLossStatementReportBar: VALUES carries the interleaved
	 * income/expense array and PROJECTNAMES carries the row labels.
	 */
	public static final String PROJECTNAMES = "ProjectNames";
	public static final String FILTER = "filter";
	public static final String VALUES = "values";
    /**
     * These request codes also serve as menu item ids in onCreateOptionsMenu, so each id must stay
     * distinct from VIEW_TRANS.
     */
    private static final int SHOW_GRAF_REQUEST = 4;
    private static final int SHOW_PIE_REQUEST = 3;
	private static final int SAVE_REPORT_REQUEST = 12;
	private static final int VIEW_TRANS_REPORT_REQUEST =11;

    /**
     * VIEW_TRANS is Menu.FIRST, which is 1, the same value as this code. Results from the filter
     * screen started with VIEW_TRANS are therefore handled by the FILTER_REQUEST branch of
     * onActivityResult.
     */
    private static final int FILTER_REQUEST = 1;

    // Intent extra keys
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
    /**
     * SQL WHERE fragment and its arguments. Index 0 and index 1 must always be the from and to
     * timestamps, because month_num, orderData and onPostExecute parse them directly.
     */
    String Selection;
    String[] SelectionArgs;

    // menu id
    private static final int MENU_QUIT = 0;
	private static final int VIEW_TRANS = Menu.FIRST;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
	
	double[] xdata ;
	public ArrayList<ecxrateItemdata> mExcrate = new ArrayList<ecxrateItemdata>();
	List<double[]> values = new ArrayList<double[]>();
	
	backgroundLoadListView bg;
	/**
	 * mLoadAdapter is filled off the UI thread. It is assigned to mAdapter only in onPostExecute,
	 * so the visible list never shows a half-built adapter.
	 */
	private ProfitLossReportAdapter mAdapter;
	private ProfitLossReportAdapter mLoadAdapter;
	
    TextView date_tv;
    TextView total_tv;
    DBAdapter db;
	Cursor c;
	NumberFormat twoD;
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	String newSelection;
	String[] newSelectionArgs;
	/**
	 * Net result of the period in hundredths of the default currency. The expense sums are zero or
	 * negative, so adding them to income gives profit or loss.
	 */
	long _total=0;
     DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
     
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		  
        //get parameters
        Bundle  extras = getIntent().getExtras();
        // The launching intent must supply both extras. An empty selection string selects the
        // current-month default below.
        Selection = extras.getString(EXTRA_FILTER_SELECTION);
        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
        twoD = Cash_Organizer.twoD;
 
        setContentView(R.layout.profit_loss_statement_report_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        total_tv = (TextView) findViewById(R.id.TextViewTotal);
    	date_tv = (TextView) findViewById(R.id.TextViewDate);

        //if filter is empty set default filter
        if (Selection.equals("")) {
            // Stored timestamps are local wall-clock millis shifted by ZONE_OFFSET, so each bound
            // adds the same offset. Readers later subtract it again.
            Selection ="(Datetime>=? AND Datetime<=?)" ;
             SelectionArgs = new String[2];     
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
           
            c.set(Calendar.DAY_OF_MONTH, 1);
            SelectionArgs[0] = Long.toString(startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
            cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
            // From day 1, adding a month and subtracting a day lands on the last day of this
            // month. For a 30-day month that is day 30, so the range is day 1 00:00:00.000 to day
            // 30 23:59:59.999.
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            SelectionArgs[1] = Long.toString(endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
            cTo.setTimeInMillis(endOfDay(c).getTimeInMillis() + c.get(Calendar.ZONE_OFFSET));
        }
        
        //shared database adapter
        db = Cash_Organizer.db;
           
        //get default currency
        _defaultcurrency=Cash_Organizer._defaultcurrency;
        _defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;
        
         //проверяем загружаем-ли мы поток
        try{
	    	// Cancels any load still running before starting a new one, so only one task at a time
	    	// writes mLoadAdapter and _total.
	    	if (bg!=null) bg.cancel(true);
	    	bg = new backgroundLoadListView();
	    	bg.execute();
    	}catch(Throwable e){
    		Log.e("db", e.toString());
    	}
        getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());
        
    }

    private void init(){
    	// Caches a rate per account in mExcrate. get_curr_rate gives 1 for accounts already in the
    	// default currency.
    	Cursor acc = db.getAllAccouts(false);
    	if (acc.moveToFirst()) {
			do {
				ecxrateItemdata i = new ecxrateItemdata();
    			i.id=acc.getLong(0);
    			i.excrate=get_curr_rate(acc.getLong(0));
    			mExcrate.add(i);
			} while (acc.moveToNext());
    	}
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, VIEW_TRANS, 0, getString(R.string.Customize));
        menu.add(0, SAVE_REPORT_REQUEST, 0, getString(R.string.Save_Customize));
        menu.add(0, SHOW_GRAF_REQUEST, 0, getString(R.string.Show_graf));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case VIEW_TRANS:
            // Hands the current selection to the filter screen. Its OK result comes back through
            // onActivityResult, which replaces the selection and reloads.
            Intent i = new Intent(this, ReportFilterActivity.class);
            i.putExtra(EXTRA_FILTER_SELECTION, Selection);
            i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            startActivityForResult(i, VIEW_TRANS);
            return true;
        case SAVE_REPORT_REQUEST:
            Intent save_i = new Intent(this, SaveReport.class);
            save_i.putExtra("Report", getString(R.string.Profit_Loss_Statement));
            save_i.putExtra(EXTRA_FILTER_SELECTION, Selection);
            save_i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
            startActivityForResult(save_i, SAVE_REPORT_REQUEST);
            return true;
        case SHOW_GRAF_REQUEST:
        	   int ii =0;
        	   
        	   //count chart items
        	   Iterator<itemdata> it_count_items = mAdapter.mData.iterator();
                  
                  while( it_count_items.hasNext() ) {
                      itemdata currentPr = (itemdata)it_count_items.next();
                      if (currentPr.type==0) ii=ii+1;
                  }
        	  
        	   double[] values = new double[ii*2];
        	   String[] ProjectNames = new String[ii];
        	   ii=0;
                  Iterator<itemdata> it_1 = mAdapter.mData.iterator();
                  
                  while( it_1.hasNext() ) {
                      itemdata currentPr = (itemdata)it_1.next();
                      if (currentPr.type==0) {
                    	  // Values are interleaved per row as income then expense. Two months give
                    	  // [inc0, exp0, inc1, exp1], and ProjectNames holds the matching
                    	  // "MM.yyyy" labels.
                    	  values[ii*2]=currentPr.income_amount;
                    	  values[ii*2+1]=currentPr.expence_amount;
                    	  ProjectNames[ii]=currentPr.desc;
                    	  ii=ii+1;
                      }
                  }
        	   
        	   Intent bar_intetnt = new Intent(this, ProfitLossStatementReportBar.class);
       		   bar_intetnt.putExtra(VALUES, values);
       			bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
       		// Started with FILTER_REQUEST, so an OK result from the chart is also handled as a new
       		// filter in onActivityResult.
       		startActivityForResult(bar_intetnt, FILTER_REQUEST);
               return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILTER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // The returned intent must carry both filter extras. The new selection replaces
                // the old one before the list is rebuilt.
                Selection = extras.getString(EXTRA_FILTER_SELECTION);
                SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
               
                 //проверяем загружаем-ли мы поток
                try{
            	    	if (bg!=null) bg.cancel(true);
            	    	bg = new backgroundLoadListView();
            	    	bg.execute();
        	    	}catch(Throwable e){
        	    		Log.e("db", e.toString());
        	    	}
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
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
        switch (item.getItemId()) {
        case VIEW_TRANS:
            AdapterView.AdapterContextMenuInfo mi =  (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // getId returns the month boundary timestamp stored for the row, not the list
            // position. prepareFilter turns it into a one-month range.
            long _date = mAdapter.getId(mi.position);
           
            prepareFilter(_date);
    		Intent i = new Intent(this, ProjectTransReportList.class);
    		i.putExtra(EXTRA_FILTER_SELECTION, newSelection);
    		i.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
    		startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
        	return true;
        }
        return false;
    }
    
    /**
     * Copies every selection argument so the report's own filter stays untouched, then narrows
     * indexes 0 and 1 to one month. The start becomes day 1 at 00:00 of the month holding __date.
     * The end is __date itself, which for rows built by orderData is the last millisecond of that
     * month. Both bounds get the ZONE_OFFSET shift used by stored timestamps.
     */
    protected void prepareFilter(long __date) {
        newSelection = Selection;
        newSelectionArgs = new String[SelectionArgs.length];
        for (int i =0; i< SelectionArgs.length; i++) {  
        	newSelectionArgs[i] = SelectionArgs[i];
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(__date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal = startOfDay(cal);
        newSelectionArgs[0] = Long.toString(cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET));
        	
        newSelectionArgs[1] = Long.toString(cal.get(Calendar.ZONE_OFFSET)+__date);
    }
    
    
    private void filldata() {
    	
		// A new adapter is created on every load, so the adapter currently shown stays intact
		// until onPostExecute swaps it.
		mLoadAdapter = new ProfitLossReportAdapter(this,0);
		
		 orderData();
    }
    
    private void orderData() {
    	//clear prev data
    	
    	mLoadAdapter.clear();
    	
    	// The rows are ordered by Datetime ascending. This lets the month loop below consume the
    	// cursor in a single forward pass, taking each month's transactions before moving its
    	// boundary on.
    	Cursor tc = db.db().query("Transactions", 
                new String[] {"Datetime",  "Amount",  "Account_id", "AltAmount", "AltCurrencyID"},
                "Desc>=0 AND "+Selection, SelectionArgs, null, null, "Datetime ASC");
	
    	long incam=0;
    	long expam=0;
    	long _from_date;
    	_total=0;
        if (tc.moveToFirst()) {
        	
        	 Calendar cal = Calendar.getInstance();
        	// Undoes the ZONE_OFFSET shift so the calendar works in local time.
        	_from_date = Long.parseLong(SelectionArgs[0]) - cal.get(Calendar.ZONE_OFFSET);
        	 cal.setTimeInMillis(_from_date);
        	 int Year1 = cal.get(Calendar.YEAR);
             int Month1 = cal.get(Calendar.MONTH);
             
             SimpleDateFormat DateFor = new SimpleDateFormat("MM.yyyy", Locale.ENGLISH);
             //move to the last millisecond of the first month
             cal.add(Calendar.MONTH, 1);
             cal.set(Calendar.DAY_OF_MONTH, 1);
             cal = startOfDay(cal);
             // Going to the next month's day 1 at 00:00 and subtracting 1 ms gives the last
             // millisecond of the first month. Transactions before this bound, plus the offset,
             // belong to the first row.
             cal.setTimeInMillis(cal.getTimeInMillis()-(long)1);
             //one row per month of the selected period
        	for (int i=0; i<month_num();i++) {
             	expam=0;
             	incam=0;
             	// This test also stops when the cursor is exhausted, so months after the last
             	// transaction still get a row with zero totals.
             	while ((!tc.isAfterLast())&&(tc.getLong(0)<cal.getTimeInMillis()+cal.get(Calendar.ZONE_OFFSET))) {
	             	Cursor ac = db.getAccout(tc.getLong(2));
	             	if (ac.moveToFirst()) {
			    	 	//convert to default currency if needed
			             if (_defaultcurrency!=ac.getLong(3)) {
			            	 // Positive amounts count as income. Zero and negative amounts count
			            	 // as expense, so expam is never positive.
			            	 if (tc.getLong(1)>0) {
			            		 incam = incam + (long)(tc.getLong(1)*(db.getCurrencyRate(ac.getLong(3), _defaultcurrency)));
			            	 } else {
			            		 expam = expam + (long)(tc.getLong(1)*(db.getCurrencyRate(ac.getLong(3), _defaultcurrency)));
			            	 }
			             } else {
			            	 if (tc.getLong(1)>0) {
			            		 incam = incam + tc.getLong(1);
			            	 } else {
			            		 expam = expam+ tc.getLong(1);
			            	 }
			            	 
			             }
	             	}
	             	ac.close();
	             	tc.moveToNext();
             	}
             // The row id is the month's last millisecond in local time, which prepareFilter
             // relies on. The label is "MM.yyyy" and type 0 marks it for the bar chart.
             mLoadAdapter.addItem(cal.getTimeInMillis(), DateFor.format(cal.getTime()), "", expam, incam,0);
             
             cal.add(Calendar.MONTH, 1);
             cal.add(Calendar.MONTH, 1);
 			 cal.set(Calendar.DAY_OF_MONTH, 1);
 			 cal = startOfDay(cal);
 			 cal.setTimeInMillis(cal.getTimeInMillis()-(long)1);
 			 // With income 50000 and expenses -32000, the month adds 18000 to _total, which is
 			 // shown as 180.00.
 			 _total = _total + expam+ incam;
        	}
        }
        tc.close();
    }
    
    
    /**
     * Looks up the cached rate for an account id. It returns 1 when the account is not in
     * mExcrate.
     */
    public double getCurrExcRate(long _accid) {
    	Iterator<ecxrateItemdata> i = mExcrate.iterator();
    	while( i.hasNext() ) {
			ecxrateItemdata currentCurr = (ecxrateItemdata)i.next();
			if (currentCurr.id==_accid) return currentCurr.excrate;
		}
    	return (double)1;
    }
    
    /**
     * Returns 0 when the account is not found, 1 when the account already uses the default
     * currency, and otherwise the rate from the account's currency to the default one.
     */
    protected double get_curr_rate(long __accid) {
    	double rate=0;      	
    	Cursor ac = db.getAccout(__accid);
    	if (ac.moveToFirst()) {
    		long __curid = ac.getLong(3);
    		
	    	 if (__curid!=_defaultcurrency) {
	    		 rate = db.getCurrencyRate(__curid, _defaultcurrency);
	    	 } else rate=1;
    	 }
    	 
    	 return rate;
    }
    
    /**
     * Counts the calendar months from the from-bound to the to-bound, both inclusive, using
     * 0-based Calendar months. From month index 10 of one year to index 1 of the next gives 1 - 10
     * + 12 + 1 = 4.
     */
    protected int month_num() {
    	  Calendar cal = Calendar.getInstance();
    	  
          
          long _from_date = Long.parseLong(SelectionArgs[0]) - cal.get(Calendar.ZONE_OFFSET);
          cal.setTimeInMillis(_from_date);
          int _from_year = cal.get(Calendar.YEAR);
          int _from_month = cal.get(Calendar.MONTH);
          long _to_date = Long.parseLong(SelectionArgs[1]) - cal.get(Calendar.ZONE_OFFSET);
          cal.setTimeInMillis(_to_date);
          int _to_year = cal.get(Calendar.YEAR);
          int _to_month = cal.get(Calendar.MONTH);
          
        return _to_month-_from_month+(12*(_to_year-_from_year))+1;
    	
    }
    
    /**
     * Both helpers change the passed calendar in place and return it, so callers may reuse either
     * the argument or the result.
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
     * Caches a row's three text views in its tag, so recycled rows skip findViewById.
     */
    static class CatViewHolder {

		TextView t;
		TextView income_tv;
		TextView expence_tv;
	}
    
    /**
     * One list row. type 0 marks monthly rows, amounts are in hundredths of the default currency,
     * and id holds the month boundary timestamp.
     */
    public class itemdata 
	{
	   public int type;
	   public long id;
	   public long expence_amount;
	   public long income_amount;
	   public String desc;
	   public String note;
	};
	
	public class ecxrateItemdata 
	{
	   public long id;
	   public double excrate;
	};
	
    class ProfitLossReportAdapter extends ArrayAdapter {
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		 DateFormat df;
		private LayoutInflater mInflater;
		
		public ProfitLossReportAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			String pattern = sdf.toPattern();
			String newPattern = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
			sdf.applyPattern(newPattern);
			df = sdf;
			// Uses the enclosing activity's getSystemService to get the inflater for
			// payee_report_list_item rows.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void clear() {
			// removeAll with the list itself empties it. The displayed list is only refreshed
			// after notifyDataSetChanged.
			mData.removeAll(mData);
		}
		
		public void addItem(long _id, String _desc, String _note, long _expamount, long _incamount, int _type) {
			itemdata i = new itemdata();
			i.id=_id;
			i.desc=_desc;
			i.note=_note;
			i.expence_amount=_expamount;
			i.income_amount=_incamount;
			i.type=_type;
			mData.add(i);
		}
		
		public void delItem(int position) {
			mData.remove(position);
		}
		
		public void delAllItem() {
			mData.removeAll(mData);
		}
		
		public void exchangeItems(int pos1, int pos2) {
			if (pos1<pos2) {
				itemdata id = new itemdata();
				id = mData.get(pos2);
				for (int i = pos2; i > pos1; i--) {
					mData.set(i, mData.get(i-1));
				}
				mData.set(pos1, id);
			}
			
		
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			CatViewHolder holder;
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
			 // Amounts are stored in hundredths, so dividing by 100 before twoD formats 12345 as
			 // 123.45, followed by the currency symbol.
			 holder.income_tv.setText(twoD.format(((double)mData.get(position).income_amount)/100) + _defaultcurrencysymbl);
			 holder.expence_tv.setText(twoD.format(((double)mData.get(position).expence_amount)/100) + _defaultcurrencysymbl);
				// Negative amounts are drawn in the reddish rgb(191, 54, 4) and all others in
				// black. A recycled view is always recolored, so colors from its earlier row never
				// carry over.
				if (mData.get(position).income_amount>=0) {
					holder.income_tv.setTextColor(Color.BLACK);
				} else {
					holder.income_tv.setTextColor(Color.rgb(191, 54, 4));
				}
				if (mData.get(position).expence_amount>=0) {
					holder.expence_tv.setTextColor(Color.BLACK);
				} else {
					holder.expence_tv.setTextColor(Color.rgb(191, 54, 4));
				}
			 
			return convertView;
		}

	
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Returns the position, while getId returns the stored month timestamp. The context menu
		 * uses getId.
		 */
		public long getItemId(int position) {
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

		

	};
    
    
   
	private ProgressDialog progressDialog;
	
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {


		@Override
        protected void onPostExecute(Void result)
        {
			// onPostExecute runs on the UI thread after doInBackground, so the dialog is dismissed
			// and views are touched only there.
			progressDialog.dismiss();
			
			mAdapter = mLoadAdapter;
			setListAdapter(mAdapter);
	        mAdapter.notifyDataSetChanged();
	        total_tv.setText(twoD.format(((double)_total)/100) + _defaultcurrencysymbl);
	        Calendar c = Calendar.getInstance();
	         Date dfrom = new Date();
	         Date dto = new Date();
	        // Subtracts ZONE_OFFSET to turn the stored bounds back into local instants, then
	        // formats them with the activity's short locale date format.
	        dfrom.setTime(Long.parseLong(SelectionArgs[0]) - c.get(Calendar.ZONE_OFFSET));
	        dto.setTime(Long.parseLong(SelectionArgs[1]) - c.get(Calendar.ZONE_OFFSET));
	        dates = df.format(dfrom) +"-"+ df.format(dto); 
	        date_tv.setText(df.format(dfrom) +"-"+ df.format(dto));
        }

        @Override
        protected void onPreExecute()
        {
        	progressDialog = new ProgressDialog(ProfitLossStatementReport.this);
        	// The spinner cannot be cancelled by the user. It stays up until onPostExecute
        	// dismisses it.
        	progressDialog.setCancelable(false);
        	progressDialog.setMessage(getString(R.string.Loading));
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setProgress(0);
        	progressDialog.show();
        }

		

		@Override
		protected Void doInBackground(Void... arg0) {
	    	// Runs orderData off the UI thread. It reads the database and writes mLoadAdapter and
	    	// _total, which onPostExecute then reads.
	    	filldata();
			return null;
		}

};

/**
 * Holds the last period label shown, shared by every instance of this activity because the field
 * is static.
 */
static String dates;

}
