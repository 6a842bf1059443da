/*
 * Loads the transactions that match a filter in a background task, converts each amount to the
 * default currency using a per-account rate, and lists them with a running total and the filter's
 * date range. The background task runs init before filldata, because init fills the account rate
 * list that filldata looks up for every row. The filter string and its arguments arrive through
 * the starting intent and are replaced when the filter screen returns. Tapping a row or using the
 * context menu opens the transaction editor, and a successful edit starts a fresh load and sets
 * two reload flags in shared preferences.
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
import zalneza.cash_organizer.TransTabs;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountBalanceReportList extends ListActivity {
	private static final int MENU_QUIT = 0;
	private static final int SHOW_PIE_REQUEST = 3;
	private static final int SHOW_GRAF_REQUEST = 4;
	private static final int LINE_REPORT_REQUEST = 5;
	private static final int NEW_TRANS_REQUEST = 1;
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int DELETE_TRANS_REQUEST = 4;
	private static final int VIEW_TRANS_REQUEST = 3;
	private static final int SAVE_REPORT_REQUEST = 12 ;
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	public static final String FILTER = "filter";
	/**
	 * Cache of account id to exchange rate, appended by init; getCurrExcRate returns the first
	 * entry for an id, so entries added by later reloads for the same id are not reached.
	 */
	public ArrayList<ecxrateItemdata> mExcrate =
		new ArrayList<ecxrateItemdata>();
	private static final int FILTER_REQUEST = 1;
	private static final int EDIT_TRANS = 3;
	private static final int COPY_TRANS = 4;
	private static final int DELETE_TRANS = 2;
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	String newSelection;
	String[] newSelectionArgs;
	private TransReportListAdapter mAdapter;
	String[] months;
    public static final String VALUES = "values";
    public static final String DATES = "dates";
    public static final String PROJECTNAMES = "ProjectNames";
    /**
     * Sum of converted amounts in hundredths of the default currency; onPostExecute divides it by
     * 100 for display.
     */
    long _total = 0;
    double[] xdata;
    double[] values;
    NumberFormat twoD;
    DateFormat df =
		java.text.DateFormat.getDateInstance(
				java.text.DateFormat.SHORT,Locale.getDefault());
    public static final String PROJIDS = "project_ids";
    DBAdapter db;
    /**
     * Current transactions cursor; filldata replaces it, and the context menu handlers position it
     * by list row.
     */
    Cursor c;
    String Selection;
	String[] SelectionArgs;
	private long _defaultcurrency;
	private String _defaultcurrencysymbl;
    TextView total_tv;
    TextView date_tv;
    static String dates;
	private ProgressDialog progressDialog;
	backgroundLoadListView bg;

	public class ecxrateItemdata {
		public long id;
		public double excrate;
	}
	
	public class itemdata {
		public int id;
		public String desc;
		public String note;
		public int parent;
		public int child;
		public int type;
		public int level;
		public long amount;
		};


	/**
	 * Runs init and filldata off the UI thread, then attaches the adapter and fills the total and
	 * date labels on the UI thread once loading completes.
	 */
	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			setListAdapter(mAdapter);
			Calendar c = Calendar.getInstance();
			Date dfrom = new Date();
			Date dto = new Date();
	        // SelectionArgs must hold the from and to times in milliseconds as its first two
	        // entries; the zone offset is subtracted before formatting, e.g. an argument of
	        // 3600000 with a one-hour offset formats as time 0.
	        dfrom.setTime(Long.parseLong(SelectionArgs[0])-c.get(Calendar.ZONE_OFFSET));
	        dto.setTime(Long.parseLong(SelectionArgs[1])-c.get(Calendar.ZONE_OFFSET));
	        dates = df.format(dfrom)+ "-"+df.format(dto);
	         date_tv.setText(dates);
	        mAdapter.notifyDataSetChanged();
	         total_tv.setText(twoD.format((double)_total/100)+_defaultcurrencysymbl);
			
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AccountBalanceReportList.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();

		
		}

		@Override
		protected Void doInBackground(Void... params) {	
			// init must come first so that mExcrate is filled before filldata converts amounts.
			init();
			filldata();
			return null;
		}
}

	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			this.setContentView(R.layout.account_balance_report_list);
			getListView().setEmptyView(findViewById(R.id.empty));
	        twoD = Cash_Organizer.twoD;	        
	    	Bundle extras = getIntent().getExtras();
	    	// getExtras is read without a null check, so the starting intent must carry the filter
	    	// selection and its arguments.
	    	Selection=extras.getString(EXTRA_FILTER_SELECTION);
	    	SelectionArgs=extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
	    	total_tv=(TextView) findViewById(R.id.TextViewTotal);
	    	date_tv=(TextView) findViewById(R.id.TextViewDate);
			db = new DBAdapter(this);
			// The shared adapter from Cash_Organizer replaces the one just created, so every query
			// here goes through the app-wide database handle.
			db = Cash_Organizer.db;
			_defaultcurrency=Cash_Organizer._defaultcurrency;
			_defaultcurrencysymbl=Cash_Organizer._defaultcurrencysymbl;
	 try{// load the report in the background
		 // A running load is cancelled before a new one starts; a cancelled AsyncTask skips
		 // onPostExecute, so only the newest load updates the views.
		 if (bg != null) bg.cancel(true);
		 bg = new backgroundLoadListView();
		 bg.execute();}
		 catch (Throwable e)
			{
				Log.e("db", e.toString());
			}
		 
		   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	        public void onItemClick(AdapterView parent, View view, int position, long id) {
    	            editTrans(mAdapter.getItemId(position));
    	        }
    	    });
			this.getListView().setTextFilterEnabled(true);
			this.registerForContextMenu(getListView());		
	}	

	/**
	 * Builds a new adapter on each load, hands it the shared lookup maps, and records one exchange
	 * rate per account returned by getAllAccouts.
	 */
	private void init() {
		mAdapter = new TransReportListAdapter(this);        
		mAdapter.accountMap=Cash_Organizer.accountMap;
		mAdapter.payeeMap=Cash_Organizer.payeeMap;
		mAdapter.projectMap=Cash_Organizer.projectMap;
		mAdapter.categoryMap=Cash_Organizer.categoryMap;
		Cursor acc = db.getAllAccouts(true);
		if (acc.moveToFirst()){
			do {
				ecxrateItemdata i =new ecxrateItemdata();
				i.id= acc.getLong(0);
				// get_curr_rate returns 0 for an account it cannot find, so transactions of such
				// an account would convert to zero.
				i.excrate = get_curr_rate(acc.getLong(0));
				mExcrate.add(i);
			} while (acc.moveToNext());
		}		
		acc.close();
		  mAdapter._symbl=_defaultcurrencysymbl;
		  mAdapter._defaultcurrency=_defaultcurrency;
        }
	
	/** 
	 * Retrieve the currency exchange rate saved in mExcrate
	 * @param _accid account ID
	 * @return multiple by this rate to get default currency value.
	 */public double getCurrExcRate(long _accid){
			for (ecxrateItemdata currentCurr : mExcrate) {
				if (currentCurr.id==_accid) {
					return currentCurr.excrate;}
			}
		return 1;}
	
	/**
	 * Retrieve account currency exchange rate
	 * @param __accid account id
	 * @return rate, or 0 if the account is not found
	 */protected double get_curr_rate(long __accid){
	// Column 3 of the account row is read as its currency id; an account already in the default
	// currency gets rate 1 without a database lookup.
	Cursor ac = db.getAccout(__accid);
	try {
	if (ac.moveToFirst()){
		long currencyId = ac.getLong(3);
		if (currencyId != _defaultcurrency)
			return db.getCurrencyRate(currencyId, _defaultcurrency);
		return 1;
		}
	else return 0;
	} finally {
		ac.close();
	}
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so this method places no entries in the options
		// menu.
		return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	// FILTER_REQUEST doubles as the menu item id and the request code, so onActivityResult
	    	// can match the returned filter by the same value.
	    	case FILTER_REQUEST:
	    		Intent i = new Intent(this, ReportFilterActivity.class);
	    		i.putExtra(EXTRA_FILTER_SELECTION, Selection);
	    		i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
	    		startActivityForResult(i, FILTER_REQUEST);
	    		return true;
	    	case SAVE_REPORT_REQUEST:
				Intent saveReprt = new Intent(this, SaveReport.class);
				// The report type "Net Worth" is passed along with the current filter so the saved
				// report can be rebuilt from the same selection.
				saveReprt.putExtra("Report", "Net Worth");
				saveReprt.putExtra("filter_selection", Selection);
				saveReprt.putExtra("filter_selection_args",SelectionArgs);
				startActivityForResult(saveReprt, SAVE_REPORT_REQUEST);
				return true;	    	
	    	case SHOW_GRAF_REQUEST:
				return true;
			}
			return false;	
		}
    public void editTrans( long __id) {
    	Intent i = new Intent(this, TransTabs.class);
		i.putExtra("_id", __id);
		startActivityForResult(i, EDIT_TRANS_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILTER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                Selection=extras.getString(EXTRA_FILTER_SELECTION);
        		SelectionArgs=extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
        		 // Reloads with the new selection; the previous load is cancelled first so its
        		 // result cannot overwrite the newer one.
        		 if (bg != null) bg.cancel(true);
        		 bg = new backgroundLoadListView();
        		 bg.execute();
            }
		} else
		if (requestCode == EDIT_TRANS_REQUEST) {
            if (resultCode == RESULT_OK) {
            	 if (bg != null) bg.cancel(true);
            	 bg = new backgroundLoadListView();
            	 bg.execute();
            	 // After an edit, both flags are set to 1 in the app preferences so that code
            	 // reading them can tell the data has changed.
            	 SharedPreferences.Editor editor =Cash_Organizer.app_preferences.edit();
                 editor.putLong("Budget_reload", 1);
                 editor.putLong("account reload", 1);
         		editor.commit();
        }}}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Rows are added to the adapter in cursor order by filldata, so the list position also
	    // indexes the transactions cursor.
	    c.moveToPosition(info.position);
	    menu.setHeaderTitle(R.string.Record);
	    menu.add(0,EDIT_TRANS,0,R.string.Edit_Record);
	    menu.add(0,MENU_QUIT,0,R.string.Close_menu);
	}
		  
@Override
	public boolean onContextItemSelected(MenuItem item) {
	        super.onContextItemSelected(item);
	        switch (item.getItemId()) {
	        case EDIT_TRANS:
	        	try{
	    		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		c.moveToPosition (mi.position );
	    		Intent i = new Intent(this, TransTabs.class);
	    		// Column 0 of the query is _id, passed as a long under the "_id" extra that
	    		// editTrans also uses.
	    		i.putExtra("_id",(long) c.getInt(0) );
	    		startActivityForResult(i, EDIT_TRANS_REQUEST);
	    	} catch (Exception e){};	
	    	return true;	               	
	        }
	        return false;
	    }
	
	/**
	 * Builds newSelection and newSelectionArgs with one extra slot for an account id; when the
	 * selection already has no "Account_id=?" clause, the clause is appended and the id goes in
	 * the last slot.
	 */
	protected void prepareFilter(long __accid){
			
			newSelectionArgs=new String[SelectionArgs.length+1];		
			for (int i=0;i <SelectionArgs.length;i++){
				newSelectionArgs[i]=SelectionArgs[i];
			}

			// With a null Selection neither output changes beyond the copied arguments, and the
			// extra slot stays null.
			if (Selection!=null){
				int hpos=0;
				if (!Selection.contains("Account_id=?")){
				newSelection=this.Selection+
					" AND Account_id=?";
				newSelectionArgs[SelectionArgs.length]=Long.toString(__accid);
			}
				else {
					// Walks the selection split on ") AND (" and then on " OR ", advancing hpos
					// once per clause; a Datetime clause advances it one extra step because it
					// consumes a from and a to argument.
					String[] group_separated = Selection.split("\\) AND \\(");
					for (String s : group_separated){
						String[] separated = s.split(" OR ");
						for (String header : separated){
							if (header.startsWith("(Datetime"))	{
								long x= Long.parseLong(SelectionArgs[hpos]);
								hpos++;
								x= Long.parseLong(SelectionArgs[hpos]);
								}
							else if (header.startsWith("Account_id") || header.startsWith("(Account_id")){							
							}
							else if (header.startsWith("Category_id") || header.startsWith("(Category_id")){							
							}
							else if (header.startsWith("Project_id")){							
							}
							hpos++;	
						}
					}
				}
			
			}	
		}

		static class CatViewHolder {
			TextView t;
			TextView bal;
			} 

/**
 * Holds a tree of items in mData, each with its own level, parent and child, and draws each row
 * indented by its level.
 */
class ProjectReportAdapter extends ArrayAdapter {   
	    private ArrayList<itemdata> mData = new ArrayList<itemdata>();
	    private LayoutInflater mInflater;
	    
	    public ProjectReportAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		    }
	   
	    public void clear(){
	    	mData.removeAll(mData);	
			}
	    
	    public void addItem(int _id,String _desc,
	    		String _note ,int _parent,int _child,int _type,
	    		int _level){
	    	itemdata i =new itemdata();
	    	i.id=_id;
	    	i.desc=_desc;
	    	i.note=_note;
	    	i.parent=_parent;
	    	i.child=_child;
	    	i.type=_type;
	    	i.level=_level;
	    	mData.add(i);
	    }
	   
	    /**
	     * Updates only the first item whose id and type both match, then refreshes the view; a
	     * missing pair leaves the data unchanged.
	     */
	    public void setAmount (int _id, long _amount,int _type){
	    	for (itemdata currentPr : mData) {
				if (currentPr.id==_id && currentPr.type==_type){
						currentPr.amount=_amount;
						notifyDataSetChanged();
						break;
				}
	    	}
	}
	    
	    public long getAmount (int position){
	    	return mData.get(position).amount;
		}

	    public void delItem(int position){
	    	mData.remove(position);
	    }

	    public void delAllItem(){
	    	mData.removeAll(mData);
	    }

	    /**
	     * Moves the item at pos2 up to pos1 and shifts those in between down one place; for
	     * example [A,B,C,D] with pos1=1, pos2=3 becomes [A,D,B,C]. Nothing happens when pos1 is
	     * not less than pos2.
	     */
	    public void exchangeItems( int pos1,int pos2) {
			if ( pos1 < pos2 ) {
			itemdata id = new itemdata ();
			id = mData.get(pos2);
			for ( int i = pos2; i > pos1; i-- ){
				mData.set( i, mData.get(i-1) );
			}
			mData.set(pos1, id);
			}
		}

	   @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        int type = getItemViewType(position);
	        CatViewHolder holder;

	 		if (convertView == null) {
	 			holder = new CatViewHolder();
	 			convertView = mInflater.inflate(R.layout.project_report_list_item,null );

		            holder.t = (TextView) convertView.findViewById(R.id.TextView01);
		            holder.bal = (TextView) convertView.findViewById(R.id.TextView02);
		            convertView.setTag(holder);
		            
	 		} else {
	 			holder = (CatViewHolder) convertView.getTag();
	 		}
	 		// Each level indents the row by 40 pixels, so a level 2 item starts 80 pixels in.
	 		convertView. setPadding(40*mData.get(position).level, 0, 0, 0);
	 		holder.t.setText(mData.get(position).desc);
	 		// Amounts are stored in hundredths, e.g. 1250 shows as 12.50 followed by the default
	 		// currency symbol; negative amounts are drawn in a reddish color.
	 		holder.bal.setText(twoD.format((double)mData.get(position).amount/100)+_defaultcurrencysymbl);
	 		if (mData.get(position).amount>=0) 
	 			holder.bal.setTextColor(Color.BLACK);
	 			else 
	 				holder.bal.setTextColor(Color.rgb(191, 54, 4));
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
			// Ids are list positions, not database ids.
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


	/**
	 * Counts calendar months from the from date to the to date, both inclusive; from month index
	 * 10 of one year to month index 1 of the next gives 1-10+12+1 = 4.
	 */
	protected int month_num(){
		long _from_date = Long.parseLong(SelectionArgs[0]);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_from_date);
		int _from_year = c.get(Calendar.YEAR);
		int _from_month=c.get(Calendar.MONTH);
		long _to_date = Long.parseLong(SelectionArgs[1]);
		c.setTimeInMillis(_to_date);
		int _to_year = c.get(Calendar.YEAR);
		int _to_month=c.get(Calendar.MONTH);
		return (_to_month-_from_month+(_to_year-_from_year)*12+1);
		
	}

	private void filldata() {
		Cursor old = c;
		// The "Desc>=0 AND " prefix is combined with the caller's selection, and SelectionArgs
		// must supply one value for each placeholder in Selection.
		c = db.db().query("Transactions",
				new String[] { "_id","Datetime","Payee_id","Amount","Account_id",
		    		"Category_id","Project_id","Contact","Number","Note","Desc","Balance","AltAmount","AltCurrencyID"},
				"Desc>=0 AND "+this.Selection, 
		    SelectionArgs, null, null, null);
		// The old cursor is closed only after the new query has replaced it, so c never points at
		// a closed cursor between the two steps.
		if (old != null) old.close();
		_total=0;
		if (c.moveToFirst()){
			// The adapter is cleared only when rows exist; with no rows it stays as the empty
			// adapter that init just built.
			mAdapter.clear();
			
		_total=0;		  		  		 
			if (c.moveToFirst()){    	
		    	for ( int i=0; i<c.getCount(); i++){
		    		// amount converted to the default currency
		    		long converted = (long) (c.getLong(3)
		    			*getCurrExcRate(c.getLong(4)));
		    	
					mAdapter.addItem( 
							(int) c.getInt(0), 
							c.getInt(10)
							,c.getLong(1)
							,  c.getLong(2)
							,  c.getLong(5)
							,  c.getLong(6)
		    			,converted,c.getLong(11),c.getLong(4));
		    		// The total sums converted amounts, so accounts in other currencies add in
		    		// default-currency hundredths.
		    		_total=_total+converted;
		    	c.moveToNext();}
		    		
		    	}
			
			}
	}
	/**
	 * Changes the given Calendar in place and returns the same object, so the caller's instance is
	 * changed as well.
	 */
	public static Calendar startOfDay(Calendar c) {
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    return c;
	}
	/**
	 * Sets the last millisecond of the day, so a range from startOfDay to endOfDay includes every
	 * time on that date.
	 */
	public static Calendar endOfDay(Calendar c) {
		
	    c.set(Calendar.HOUR_OF_DAY, 23);
	    c.set(Calendar.MINUTE, 59);
	    c.set(Calendar.SECOND, 59);
	    c.set(Calendar.MILLISECOND, 999);
	    return c;
	}
	
	}
