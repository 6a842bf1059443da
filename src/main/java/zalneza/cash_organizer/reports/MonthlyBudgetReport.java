/*
 * Shows income and expense totals for each calendar month of a date range, converted to the
 * default currency. onCreate reads a filter condition and its arguments from the intent, or uses
 * the current month when the condition is empty. It then looks up the default currency symbol and
 * starts an AsyncTask that builds the adapter off the UI thread; onPostExecute attaches the
 * adapter and shows the total and the date range. Menu items open a filter screen, save the filter
 * or chart monthly expenses, and the context menu opens the transactions of one month.
 * SelectionArgs[0] and [1] must be start and end timestamps in milliseconds, since month_num,
 * orderData, prepareFilter and onPostExecute parse them as such.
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

public class MonthlyBudgetReport extends ListActivity {

	private static final int VIEW_TRANS_REPORT_REQUEST = 11;

	/**
	 * Serves both as the options menu item id and as the request code for SaveReport.
	 */
	private static final int SAVE_REPORT_REQUEST = 12;
	
	public static final String FILTER = "filter";

	private static final int MENU_QUIT = 0;

	private static final int VIEW_TRANS = Menu.FIRST;
	/**
	 * Menu.FIRST is 1, so this request code equals VIEW_TRANS; onActivityResult handles only this
	 * code.
	 */
	private static final int FILTER_REQUEST = Menu.FIRST;

	private static final int SHOW_PIE_REQUEST = 3;
	private static final int SHOW_GRAF_REQUEST = 4;

	/**
	 * Extra key for the monthly expense array sent to ProjectReportBar; PROJECTNAMES below carries
	 * the matching month labels.
	 */
	public static final String VALUES = "values";

	public static final String PROJECTNAMES = "ProjectNames";

	
	private ProgressDialog progressDialog;
	backgroundLoadListView loadTask;

	private ProfitLossReportAdapter mAdapter;
	
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;

	Cursor cursor;
	TextView total_tv;
    TextView date_tv;

	/**
	 * Set by prepareFilter and read by onContextItemSelected to filter the transaction list to one
	 * month.
	 */
	String newSelection;
	String[] newSelectionArgs;
	
	String Selection;
    String[] SelectionArgs;
	
	
    DBAdapter db;

    double[] xdata;
	List<double[]> values = new ArrayList<double[]>();

    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();

	/**
	 * Net total in hundredths of the currency unit; written by orderData on the background thread
	 * and shown by onPostExecute.
	 */
	long _total=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);

        setContentView(R.layout.monthly_category_report_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        total_tv=(TextView)findViewById(R.id.TextViewTotal);
		date_tv=(TextView)findViewById(R.id.TextViewDate);
        
		// An empty condition means no filter was chosen, so the current month is used. For
		// example, on the 15th of a 31-day month, calendar moves to the 1st at 00:00:00.000, then
		// one month ahead minus one day gives the 31st, ending at 23:59:59.999.
		if (Selection.equals("")) {
    		Selection="(Datetime>=? AND Datetime<=?)";
    		SelectionArgs=new String[2];
    		Calendar calendar=Calendar.getInstance();
    		calendar.setTimeInMillis(System.currentTimeMillis());
    		calendar.set(Calendar.DAY_OF_MONTH, 1);
    		SelectionArgs[0]= Long.toString(startOfDay(calendar).getTimeInMillis());
    		cFrom.setTimeInMillis(startOfDay(calendar).getTimeInMillis());
    		calendar.add(Calendar.MONTH, 1);
    		calendar.add(Calendar.DAY_OF_MONTH, -1);
    		SelectionArgs[1]= Long.toString(endOfDay(calendar).getTimeInMillis());
    		cTo.setTimeInMillis(endOfDay(calendar).getTimeInMillis());

    	}
		
		db = new DBAdapter(this);
		// All queries below go through the shared Cash_Organizer.db instance.
		db = Cash_Organizer.db;
		
		// The currency id is 0 when the preference was never set.
		_defaultcurrency = PreferenceManager.getDefaultSharedPreferences(this).getLong("Default_currency",0);
			// collect default currency
			Cursor cur=db.getAllCurrencies();
			if (cur.moveToFirst()) {
				do {
					// Column 0 holds the currency id and column 3 its symbol; if no row matches,
					// _defaultcurrencysymbl stays null.
					if (_defaultcurrency==cur.getLong(0)) {
						_defaultcurrencysymbl=cur.getString(3);
					} 
				} while (cur.moveToNext());
			}
			cur.close();
			
		    try{
		        // A running load is cancelled before a new one starts, so only one task fills
		        // mAdapter at a time.
		        if (loadTask != null){
		            loadTask.cancel(true);
		        }

		        loadTask = new backgroundLoadListView();
		        loadTask.execute();
		    }
		    catch(Throwable e){
		    	Log.e("db", e.toString());
		    }
		
		getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());	
   }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, VIEW_TRANS, 0, "Customize");
		menu.add(0, SAVE_REPORT_REQUEST, Menu.NONE, "Save Customize");
		menu.add(0, SHOW_GRAF_REQUEST, 0, "Show graf");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean retParam=true;
		switch (mi.getItemId()) {
		case VIEW_TRANS:
			Intent intent = new Intent(this, ReportFilterActivity.class);
			intent.putExtra(EXTRA_FILTER_SELECTION, Selection);
			intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(intent, FILTER_REQUEST);
			break;
		case SHOW_GRAF_REQUEST:
			// mAdapter is created inside the background task, so the chart is built only after
			// that task has finished.
			if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				break;
			}
			// Two passes are made: the first counts rows of type 0 to size the arrays, and the
			// second fills them. Values are the raw expense sums in hundredths, not divided by
			// 100.
			int ii=0;
			Iterator<itemdata> it = mAdapter.mData.iterator();
			itemdata currentPr;
			while (it.hasNext()) {
				currentPr = it.next();
				if (currentPr.type==0) {
					ii=ii+1;
				}
			}

			double[] values = new double[ii];
			String[] ProjectNames= new String[ii];
			ii=0;
			it = mAdapter.mData.iterator();
			while (it.hasNext()) {
				currentPr = it.next();
				if (currentPr.type==0) {
					values[ii]=(double) currentPr.expence_amount;
					ProjectNames[ii]=currentPr.desc;
					ii=ii+1;
				}
			}
			Intent bar_intetnt = new Intent(this, ProjectReportBar.class);
			bar_intetnt.putExtra(VALUES, values);
			bar_intetnt.putExtra(PROJECTNAMES, ProjectNames);
			// This uses FILTER_REQUEST as its request code, so a RESULT_OK from the chart goes
			// through the filter branch of onActivityResult.
			startActivityForResult(bar_intetnt, FILTER_REQUEST);
			break;
		case SAVE_REPORT_REQUEST:
			Intent intent1 = new Intent(this, SaveReport.class);
			intent1.putExtra("Report", "Budget Monthly");
			intent1.putExtra(EXTRA_FILTER_SELECTION, Selection);
			intent1.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
			startActivityForResult(intent1, SAVE_REPORT_REQUEST);
			break;
		default:
			retParam = false;
		}

		return retParam;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results for SAVE_REPORT_REQUEST and VIEW_TRANS_REPORT_REQUEST fall through with no
		// handling.
		switch (requestCode) {
		case FILTER_REQUEST:
			if (resultCode == RESULT_OK) {
				// The filter screen returns a new condition and arguments; these replace the
				// current ones, and the report is reloaded.
				Bundle extras = intent.getExtras();
				Selection=extras.getString(EXTRA_FILTER_SELECTION);
				SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
			    try{
			        if (loadTask != null){
			            loadTask.cancel(true);
			        }

			        loadTask = new backgroundLoadListView();
			        loadTask.execute();
			    }
			    catch(Throwable e){
			    	Log.e("db", e.toString());
			    }
			} else
				super.onActivityResult(requestCode, resultCode, intent);

			break;
		}
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		        ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		        menu.add(0, VIEW_TRANS, 0, "View Records");
		    }
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean retParam=true;
		
		switch (item.getItemId()) {
		case VIEW_TRANS:
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Item ids set by orderData are the last millisecond of each month, so _date marks the
			// end of the selected month.
			long _date=mAdapter.getId(mi.position);

			prepareFilter(_date);
			// open the transaction list for the selected month
			Intent intent = new Intent(this, ProjectTransReportList.class);
			intent.putExtra(EXTRA_FILTER_SELECTION, newSelection);
			intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, newSelectionArgs);
			startActivityForResult(intent, VIEW_TRANS_REPORT_REQUEST);
			break;
		default:
			retParam = false;
		}

		return retParam;
	}

	/**
	 * Copies SelectionArgs so the report's own filter is left unchanged, then replaces the first
	 * two arguments with the month of date. For example, a date at 23:59:59.999 on the 31st gives
	 * arguments from the 1st at 00:00:00.000 to that date. Arguments beyond index 1 are kept, and
	 * the month is not clipped to the original range.
	 */
	protected void prepareFilter(long date) {
		newSelection=Selection;
		newSelectionArgs = new String[SelectionArgs.length];
		for (int i = 0; i<SelectionArgs.length; i++)
			newSelectionArgs[i] = SelectionArgs[i];

		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal=startOfDay(cal);
		newSelectionArgs[0]=Long.toString(cal.getTimeInMillis());
		newSelectionArgs[1]=Long.toString(date);
	}

	/**
	 * Holds the three TextViews of a row so that recycled rows skip findViewById.
	 */
	static class CatViewHolder {
		TextView t;
		TextView income_tv;
		TextView expence_tv;
	}
	

	/**
	 * Keeps its rows in mData rather than in ArrayAdapter's own storage; getCount, getItem and
	 * getView all read mData, and clear is overridden to empty it.
	 */
	class ProfitLossReportAdapter extends ArrayAdapter {

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;

		public ProfitLossReportAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void clear() {
			mData.removeAll(mData);
		}
		
		public void addItem(long _id,final String _desc, final String _note, final long _expamount,final long _incamount, final int _type) {
	    	itemdata item = new itemdata();
	    	item.id = _id;
	    	item.desc = _desc;
	    	item.note = _note;
	    	item.expence_amount = _expamount;
	    	item.income_amount = _incamount;
	    	item.type=_type;
			mData.add(item);
	    }
    	public void delItem(final int position) {
    		mData.remove(position);
    	}
    	public void delAllItem() {
    		mData.removeAll(mData);
    	}
		/**
		 * Does nothing when pos1 >= pos2. For example, [A,B,C,D] with pos1=1 and pos2=3 becomes
		 * [A,D,B,C].
		 */
		public void exchangeItems(final int pos1, final int pos2) {
			// moves the item at pos2 up to pos1, shifting the items in between down
			if (pos1<pos2) {
				itemdata item = new itemdata();
				item = mData.get(pos2);
				for (int i=pos2; i>pos1; i--) {
					mData.set(i,mData.get(i-1));
				}
				mData.set(pos1, item);			
			}
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	CatViewHolder holder;
        	int type = getItemViewType(position);
        	
            if (convertView == null) {
				holder = new CatViewHolder();
				convertView = mInflater.inflate(R.layout.payee_report_list_item, null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.income_tv=(TextView) convertView.findViewById(R.id.TextView02);
				holder.expence_tv=(TextView) convertView.findViewById(R.id.TextView03);
				convertView.setTag( holder);
            } else {
				holder = (CatViewHolder) convertView.getTag();
            }
            
			holder.t.setText(mData.get(position).desc);	
			
			// Amounts are stored in hundredths, so -1234 is shown as "-12.34" followed by the
			// currency symbol.
			DecimalFormat twoD = new DecimalFormat("#0.00");
			twoD.setMinimumFractionDigits(2);
			twoD.setMinimumIntegerDigits(1);
			
			holder.income_tv.setText(twoD.format(((double)mData.get(position).income_amount)/100)+_defaultcurrencysymbl);
			holder.expence_tv.setText(twoD.format(((double)mData.get(position).expence_amount)/100)+_defaultcurrencysymbl);
            
			// Both colour branches are set because a recycled row may still carry the colour of
			// its earlier item.
			if (mData.get(position).income_amount>=0) {
				holder.income_tv.setTextColor(Color.BLACK);
			} else {
				holder.income_tv.setTextColor(Color.rgb(191,54,4));
			}
            if (mData.get(position).expence_amount>=0) {
            	holder.expence_tv.setTextColor(Color.BLACK);
            } else {
            	holder.expence_tv.setTextColor(Color.rgb(191,54,4));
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
	         // Returns the position; the stored month-end timestamp comes from getId instead.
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
		
    }
    
	/**
	 * One report row per month: id is the month's last millisecond, desc is "MM.yyyy", note is
	 * empty, and type is 0 for every row orderData adds.
	 */
	public class itemdata {
		public long id;
		public String desc;
		public String note;
		public int type;
		public long expence_amount;
		public long income_amount;
	}


    /**
     * Runs on the background thread and creates a new adapter on each load; onPostExecute attaches
     * it to the list.
     */
    private void filldata() {
    	mAdapter = new ProfitLossReportAdapter(this,0);
    	orderData();
    }

    private void orderData() {
    	mAdapter.clear();
    	// Selection must be a SQL condition whose placeholders match SelectionArgs. The ascending
    	// Datetime order is needed because the loop below walks the cursor once, month by month.
    	Cursor tc = db.db().query(
    			"Transactions",
				new String[] {"Datetime", "Amount", "Account_id", "AltAmount", "AltCurrencyID"},
				"Desc>=0 AND "+Selection, SelectionArgs, null, null,
				"Datetime" + " ASC");
    	
    	_total=0;

		// When no transaction matches, no rows are added and the list shows its empty view.
		if (tc.moveToFirst()) {
			long _from_date;
			_from_date=Long.parseLong(SelectionArgs[0]);
			Calendar cal= Calendar.getInstance();
			cal.setTimeInMillis(_from_date);
			int _from_year=cal.get(Calendar.YEAR);
			int _from_month=cal.get(Calendar.MONTH);
			long incam,expam;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM.yyyy", Locale.ENGLISH);
    		// For month i, cal goes to the 1st of month from+i+1 at midnight, then back 1 ms to
    		// the last millisecond of month i. Calendar rolls month overflow into the year, so
    		// from_month 11 with i=0 yields the 31st of month 11, 23:59:59.999.
    		for (int i=0; i<month_num(); i++) {
    			cal=startOfDay(cal);
    			cal.set(Calendar.YEAR, _from_year);
    			cal.set(Calendar.MONTH, _from_month+i+1);
        		cal.set(Calendar.DAY_OF_MONTH, 1);    			
    			cal=startOfDay(cal);
    			cal.setTimeInMillis((cal.getTimeInMillis() -1));
    			
    			expam=0;incam=0;
    			// Takes each transaction before this month's boundary. The cursor only moves
    			// forward, so each transaction counts toward one month only.
    			while (!tc.isAfterLast() && tc.getLong(0)<cal.getTimeInMillis()) {
					//right currency ?
					Cursor ac=db.getAccout(tc.getLong(2));
					if (ac.moveToFirst()) {
						if (this._defaultcurrency != ac.getLong(3)) {
							// Positive amounts count as income, while zero and negative amounts
							// count as expense. Converted amounts are truncated toward zero by the
							// long cast.
							if (tc.getLong(1)>0) {
								incam=incam+(long)(tc.getLong(1)*db.getCurrencyRate(ac.getLong(3), this._defaultcurrency));
							} else {
								expam=expam+(long)(tc.getLong(1)*db.getCurrencyRate(ac.getLong(3), this._defaultcurrency));
							}
						} else {
							if (tc.getLong(1)>0) {
								incam=incam+tc.getLong(1);
							} else {
								expam=expam+tc.getLong(1);
							}
						}
					}
					ac.close();
					tc.moveToNext();
				}
				// A row is added for every month in the range, even a month with no transactions,
				// whose sums stay 0.
				mAdapter.addItem(cal.getTimeInMillis(), dateFormat.format(cal.getTime()), "", expam, incam, 0);
				// expam is negative or zero, so _total is the net result across all months.
				_total=_total+(expam+incam);
    		}
		}
		tc.close();
    	DecimalFormat twoD = new DecimalFormat("#0.00");
		twoD.setMinimumFractionDigits(2);
    }
    
    /**
     * Counts calendar months inclusively from the start argument to the end argument. For example,
     * from month index 10 of one year to month index 1 of the next gives 12 + (1-10) + 1 = 4.
     */
    protected int month_num() {
		long _from_date;
		_from_date=Long.parseLong(SelectionArgs[0]);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(_from_date);
		int _from_year=calendar.get(Calendar.YEAR);
		int _from_month=calendar.get(Calendar.MONTH);

		long _to_date;
		_to_date=Long.parseLong(SelectionArgs[1]);
		calendar.setTimeInMillis(_to_date);
		int _to_year=calendar.get(Calendar.YEAR);
		int _to_month=calendar.get(Calendar.MONTH);
		
		return ((_to_year-_from_year)*12+(_to_month-_from_month)+1);
    }

    /**
     * Changes the given instance in place and returns it, so callers can chain it or ignore the
     * return value.
     */
    public static Calendar startOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static Calendar endOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar;
	}

    /**
     * onPreExecute shows a spinner on the UI thread, doInBackground fills mAdapter, and
     * onPostExecute dismisses the spinner and shows the results.
     */
    public class backgroundLoadListView extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPostExecute(Void result){
            progressDialog.dismiss();
            setListAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
			DecimalFormat twoD = new DecimalFormat("#0.00");
			twoD.setMinimumFractionDigits(2);
			twoD.setMinimumIntegerDigits(1);
            // The total is in hundredths and is divided by 100 for display, in the same way as the
            // row amounts.
            total_tv.setText(twoD.format(((double)_total/100))+_defaultcurrencysymbl);
            
            DateFormat df = android.text.format.DateFormat.getDateFormat(MonthlyBudgetReport.this);
            Date dfrom=new Date();
            Date dto=new Date();
            dfrom.setTime(Long.parseLong(SelectionArgs[0]));            
            dto.setTime(Long.parseLong(SelectionArgs[1]));            
            // The shown range comes from the filter arguments, not from the months that contained
            // data.
            date_tv.setText(df.format(dfrom)+"-"+df.format(dto));
        
        }
        @Override
        protected void onPreExecute(){
            progressDialog = new ProgressDialog(MonthlyBudgetReport.this);
            // Cancelling the dialog only hides it; no cancel listener is set, so the task keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params){
                filldata();
                return null;
        }
	}
	
}
