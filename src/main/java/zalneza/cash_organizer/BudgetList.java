/*
 * Shows each budget group as a header row followed by its category or account entries, comparing
 * what was recorded in a chosen period against each entry's limit scaled to that period. Picking a
 * period sets the bounds cFrom and cTo. A backgroundLoadListView task then runs fillData, which
 * rebuilds the adapter rows. For each entry it computes the scaled limit with calcActualBudget and
 * the recorded total with get_cat_budget, which uses prepareFilter. These methods pass results
 * through shared fields (the period bounds, _acc_selections, Selection and SelectionArgs), so the
 * account flags must be set before a filter is built. Context menu actions and sub-activity
 * results write to the database and then start a fresh load.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import zalneza.cash_organizer.reports.BudgetTransReportList;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.widgets.TextProgressBar;

public class BudgetList extends ListActivity {

	/**
	 * Intent extra keys that hand the built WHERE clause and its arguments to the transaction
	 * report list.
	 */
	public static final String EXTRA_FILTER_SELECTION="filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS="filter_selection_args";
	
	DBAdapter db;
	/**
	 * WHERE clause with ? placeholders and its arguments, written by prepareFilter and read right
	 * after by get_cat_budget or by the report launch in onContextItemSelected.
	 */
	public String Selection;
	public String[] SelectionArgs;
	/**
	 * Inclusive bounds of the chosen period in milliseconds. The Calendar objects are final and
	 * are changed in place by the select* methods and selectDate.
	 */
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();

    private ProgressDialog progressDialog;

    /**
     * Index into the budget_period_filter strings. Per selectDate: 0/1/2 last week/month/year,
     * 3/4/5 current week/month/year, 6/7/8 next week/month/year.
     */
    private int _period;
	private TextView mTotal;
	TextView filter_tv;
	String[] mPeriodArray;
	
	/**
	 * Budget group name that menu handlers and onActivityResult act on. fillData also overwrites
	 * it while it loads, on the background thread.
	 */
	String _desc;
    public static final String ACCOUNT_LIST = "acclist";
    public static final String ACCOUNT_SELECTIONS = "_acc_selections";
	int _type;
	/**
	 * Parallel to accid and acclist: true means the account is watched by the group being
	 * processed. All false means no account restriction.
	 */
	private boolean[] _acc_selections;

	long _balance;
	/**
	 * Sum of the scaled limits of every entry, reset at the start of each fillData that finds
	 * groups.
	 */
	long _ActualBudgetBalance;

	long _accId;
	Button New_btn;

    NumberFormat twoD;
	/**
	 * Maps a category id to its parent id, filled by init and walked by get_all_subcat.
	 */
	HashMap<Integer, Integer> __catMap = new HashMap<Integer, Integer>();
	ArrayList<Integer> __catArrayList = new ArrayList<Integer>();
	Cursor c;
	Cursor acc;
    /**
     * Names and ids of the accounts, in the same order as _acc_selections.
     */
    private String[] acclist;
    private long[] accid;

	/**
	 * Context menu item ids, followed by request codes that onActivityResult uses to tell
	 * returning activities apart.
	 */
	private static final int MENU_QUIT = 0;
	private static final int CATEGORY_SELECT_REQUEST = 6;
	private static final int ACCOUNT_SELECT_REQUEST = 12;
	private static final int VIEW_TRANS_REPORT_REQUEST = 11;
	private static final int ADD_CATEGORY_TO_BUDGET = 7001;
	private static final int EDIT_BUDGET = 7002;
	private static final int ACCOUNTS_TO_WATCH = 7003;
	private static final int DELETE_BUDGET= 7004;
	private static final int DELETE_BUDGET_CATEGORY= 7005;
	private static final int EDIT_CATEGORY_LIMIT= 7006;
	private static final int VIEW_TRANS_REPORT= 7007;

	private static final int NEW_BUDGET_REQUEST = 1;
	private static final int EDIT_BUDGET_REQUEST = 2;
	private static final int BUDGET_LIMIT_REQUEST = 9;

    BudgetAdapter adapter;

    /**
     * Loader currently running. Every reload cancels it and starts a new instance, because an
     * AsyncTask can execute only once.
     */
    backgroundLoadListView bg;

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.budget_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        mTotal=(TextView)findViewById(R.id.TextViewTotal);
        mPeriodArray=getResources().getStringArray(R.array.budget_period_filter);
        filter_tv=(TextView)findViewById(R.id.FilterTextView);
        // Defaults to the current month. selectDate must run before any load so the period bounds
        // are set.
        _period=4;

        filter_tv.setText(mPeriodArray[_period]);        
        selectDate(_period);

        New_btn=(Button)findViewById(R.id.ButtonNew);
        // Define 'New' button action
        New_btn.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View view) {
        				CreateBudget();
        			}
        		}
        );

        filter_tv.setOnClickListener(
                new View.OnClickListener() {
                	public void onClick(View v) {
                		select_period();
                	}
                }
        );

        // Loads accounts and the category tree and creates the adapter. onCreate itself starts no
        // load; loads come from focus changes with the reload flag set, and from results.
        init();

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView arg0, View view, int position,
					long id) {
				// Header rows ignore taps. An entry row opens the limit editor with its database
				// id.
				boolean _isbud=adapter.getIsBudget(position);
				if(!_isbud){
					editBudgetLimit(adapter.getId(position));
				}
			}
		});

        getListView().setTextFilterEnabled(true);

        registerForContextMenu(getListView());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
    	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Reloads only when the "Budget_reload" preference holds 1. The flag is cleared first, so
    	// later focus changes do not reload again until it is set once more.
    	long _refrash = app_preferences.getLong("Budget_reload",0L);
    	
    	if(1L==_refrash){
        	SharedPreferences.Editor editor = app_preferences.edit();
        	editor.putLong("Budget_reload", 0L);
        	editor.commit();  
        	
        	// init replaces the adapter and the account arrays before the new task fills them.
        	init();

            if(bg!=null)
        			bg.cancel(true);
        	bg = new backgroundLoadListView();
        	bg.execute();
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back switches the host to its first tab instead of closing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	Cash_Organizer.mTabHost.setCurrentTab(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Copies the shared database, formatter and name maps from Cash_Organizer, and creates a new,
	 * empty adapter. If the accounts cursor is empty, the three account arrays keep their previous
	 * values.
	 */
	private void init()
	{
		db=Cash_Organizer.db;
		twoD=Cash_Organizer.twoD;
		adapter=new BudgetAdapter(this, 0);
		adapter.accountMap=Cash_Organizer.accountMap;
		adapter.categoryMap=Cash_Organizer.categoryMap;

		acc = db.getAllAccouts(true);
		if(acc.moveToFirst())
		{
            acclist=new String[acc.getCount()];
            accid=new long[acc.getCount()];
            _acc_selections=new boolean[acc.getCount()];
            int pos=0;
            do
            {
                // Account column 0 is the id and column 1 the display name.
                accid[pos]=acc.getLong(0);
                acclist[pos]=acc.getString(1);
                pos++;
            }while (acc.moveToNext());
        }
		acc.close();
		Cursor __cat=db.getAllCategory();
		if(__cat.moveToFirst())
		{
			for(int i=0;i<__cat.getCount();i++)
			{
				// Category column 0 is the id and column 2 the parent id. The map is not cleared,
				// so repeated calls overwrite the same keys.
				__catMap.put((int)__cat.getLong(0), (int)__cat.getLong(2));
				__cat.moveToNext();
			}
		}
		__cat.close();

	}

   /**
    * Rows for the period picker dialog, each a label with a radio button whose state comes from
    * ischeck.
    */
   class PeriodSelectArrayAdapter extends ArrayAdapter 
   {
 	    private ArrayList<itemdata> mData = new ArrayList<itemdata>();
 	    private LayoutInflater mInflater;
 	 
 	    public PeriodSelectArrayAdapter(Context context, int textViewResourceId) 
 	    {
 	        super(context, textViewResourceId);
 	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	    }

 	    @Override
 	    public void clear() {
 	        // Empties the list without notifying observers, unlike delAllItem.
 	        mData.removeAll(mData);
 	    }
 	 
	 	public void addItem(int _id, String _desc, boolean _check)
	 	{
	 		itemdata i=new itemdata();
	 		i.id=_id;
	 		i.desc=_desc;
	 		i.ischeck=_check;
	        mData.add(i);
	        notifyDataSetChanged();
	 	}
 		
	 	public void delItem(int position)
	 	{
	 		mData.remove(position);
	        notifyDataSetChanged();
	 	}
 		
	 	public void delAllItem()
	 	{
	 		mData.removeAll(mData);
	        notifyDataSetChanged();
	 	}

	 	/**
	 	 * Refreshes the views only; the position argument is not stored.
	 	 */
	 	public void setSelectedPosition(int pos){
	        notifyDataSetChanged();
        }
 	 
 	    /**
 	     * Populate new items in the list.
 	     */
 	    @Override
 	    public View getView(int position, View convertView, ViewGroup parent) {
 	        View view;
 	        getItemViewType(position);
 	        AccViewHolder holder = null;
 	 
 	        // Inflates once per recycled view and keeps the child views in the tag, so reused
 	        // views skip findViewById.
 	        if (convertView == null) {
 	        	holder=new AccViewHolder();
 	            view = mInflater.inflate(R.layout.accountgroup_select_list_item, null);
 	            holder.t=(TextView)view.findViewById(R.id.TextView02);
 	            holder.check=(RadioButton)view.findViewById(R.id.RadioButton01);
 	            view.setTag(holder);
 	 
 	        } else {
 	            view = convertView;
	            holder=(AccViewHolder) view.getTag();
 	        }
 	 
 	        holder.t.setText(mData.get(position).desc);
 	        holder.check.setChecked(mData.get(position).ischeck);

 	        return view;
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
 	        // The id reported to the list is just the row position; getId returns the stored id.
 	        return position;
 	    }

 	    public int getId(int position){
 	    	return mData.get(position).id;
 	    }

 	    public boolean getCheck(int position){
 	    	return mData.get(position).ischeck;
 	    }
 	    
 	    public void setCheck(int position, boolean _check){
 	    	mData.get(position).ischeck=_check;
	    }
 	 
 	    public String getDesc(int position){
 	    	return mData.get(position).desc;
 	    }
 	   
 	    public class itemdata{
 	    	public int id;
 	    	public String desc;
 	    	boolean ischeck;
 	    }
 	    
 	}

    static class AccViewHolder {
        TextView t;
        RadioButton check;
    }

    private void select_period()
    {
    	// Builds one row per period string and checks the row equal to _period. The do-while
    	// assumes the string array has at least one entry.
    	PeriodSelectArrayAdapter mAdapter=new PeriodSelectArrayAdapter(this,0);
    	String[] periodStrings = getResources().getStringArray(R.array.budget_period_filter);
    	int    pos=0;
    	do
    	{
    		if(_period==pos)
    			mAdapter.addItem(pos, periodStrings[pos], true);
    		else
    			mAdapter.addItem(pos, periodStrings[pos], false);
    		pos++;
    	}while(pos<periodStrings.length);

    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
    	alt_bld.setCancelable(true);
    	// The radio state shown comes from each row's ischeck flag set above. A choice stores the
    	// period, recomputes the bounds and label, replaces the loader and closes the dialog.
    	alt_bld.setSingleChoiceItems(mAdapter, 1, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {

    		_period=which;
    		selectDate(_period);
        	filter_tv.setText(mPeriodArray[_period]);
        	
            if(bg!=null)
            		bg.cancel(true);
            
            bg = new backgroundLoadListView();
            bg.execute();

    		dialog.cancel();
    	  }
    	});

    	AlertDialog alert = alt_bld.create();
    	alert.show();

    }

	/**
	 * Converts one entry's limit into the amount for the selected period. The outer switch reads
	 * the field _period; _budget_period is the entry's own recurrence. Every inner branch returns,
	 * so the outer cases never fall through. Plan entries (0 or -1) read per-month amounts instead
	 * of _amount.
	 */
	private long calcActualBudget(long _id, int _budget_period, long _amount){	
		switch(_period)
		{
			case 1: //Last month
			case 4: //Current month
			case 7: //Next month
				{
				switch(_budget_period)
				{
					case -1:
					case  0: //plan
						{
							// For plan entries, column 2 of each row is a month index from 0 to 11
							// and column 3 is that month's amount. The first row matching the
							// target month wins, and no match gives 0.
							Cursor bmac = db.getBudgetMonthAmounts(_id);
			            	if(!bmac.moveToFirst())
			            			{
			            			bmac.close();
			            			return 0;
			            			}

		            		Calendar c = Calendar.getInstance();
		            		int _mn=-1;
		            		
		            		if(_period==1)
		            			{
		            			  // Wraps around the year: in January, last month becomes 11.
		            			  // Likewise in December, next month becomes 0.
		            			  _mn=c.get(Calendar.MONTH)-1;
		            			  if(_mn<0)
		            				  	_mn=11;
		            			}
		            		else if(_period==4)
		            			_mn=c.get(Calendar.MONTH);
		            		else if(_period==7)
		            			{
		            			  _mn=c.get(Calendar.MONTH)+1;
		            			  if(_mn>11)
		            				  	_mn=0;
		            			}
		            		do{

		            			if(bmac.getInt(2)==_mn)
		            			{
		            				long __mam=bmac.getLong(3);
		            				bmac.close();
		            				return __mam;
		            			}

		            		}while (bmac.moveToNext());
		            		bmac.close();
		            		return 0;
						}
					case  1: //Day
						{
							// Spreads a daily amount over an average month. For example, 1000 per
							// day gives 1000*365.25/12 = 30437 after truncation.
							return (long)((double)_amount*365.25/12.0);	
						}
					case  2: //Week
						{
							// Weekly amount times weeks in an average month of 30.4375 days. For
							// example, 700 per week gives 3043.
							return (long)((double)_amount*30.4375/7.0);	
						}
					case  3: //Two week
						{
							return (long)((double)_amount*30.4375/14.0);	
						}
					case  4: //Month
						{
							return _amount;	
						}
					case  5: //Two month
						{
							// Longer recurrences divide by months per cycle using integer
							// division. For example, a quarterly 1000 gives 333 per month.
							return _amount/2;	
						}
						
					case  6: //Quarter
						{
							return _amount/3;	
						}
					case  7: //Year
						{
							return _amount/12;	
						}
					default:
						return 0;
				}
				}
			case 2: //Last year
			case 5: //Current year
			case 8: //Next year
				{
				switch(_budget_period)
				{
					case -1:
					case  0: //plan
						{
							Cursor bmac = db.getBudgetMonthAmounts(_id);
			            	if(!bmac.moveToFirst())
			            			{
			            			bmac.close();
			            			return 0;
			            			}
			            	
			            	long yb=0;
		            		do{
		            			// For a year period, a plan entry sums every stored month amount.
		            			yb=yb+bmac.getLong(3);
		            		}while(bmac.moveToNext());
		            		bmac.close();
		            		
		            		return yb;
						}
					case  1: //Day
						{
							return (long)((double)_amount*365.25);	
						}
					case  2: //Week
						{
							return (long)((double)_amount*(365.25/7));	
						}
					case  3: //Two week
						{
							return (long)((double)_amount*(365.25/14));	
						}
					case  4: //Month
						{
							// Yearly totals multiply by cycles per year. For example, a monthly
							// 500 gives 6000.
							return _amount*12;	
						}
					case  5: //Two month
						{
							return _amount*6;	
						}
						
					case  6: //Quarter
						{
							return _amount*4;	
						}
					case  7: //Year
						{
							return _amount;	
						}
					default:
						return 0;
				}
				}
			case 0: //Last week
			case 3: //Current week
			case 6: //Next week
				{
				switch(_budget_period)
				{
					case -1:
					case  0: //plan
						{
							// A week inside one month takes seven days of that month's plan
							// amount. For example, 3100 in a 31-day month gives 3100/31*7 = 700.
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
							{
								Cursor bmac = db.getBudgetMonthAmounts(_id);
				            	if(!bmac.moveToFirst())
				            			{
				            			bmac.close();
				            			return 0;
				            			}
				            	
				            	long __am=0;
			            		do{
			            			if(bmac.getInt(2)==cFrom.get(Calendar.MONTH)){
			            				__am=bmac.getLong(3);
			            				break;
			            			}
			            		}while(bmac.moveToNext());
			            		bmac.close();
								Calendar c = Calendar.getInstance();
						        c.setTimeInMillis(cFrom.getTimeInMillis());       
						        c.add(Calendar.MONTH, 1);
						        c.set(Calendar.DAY_OF_MONTH, 1);
						        c.add(Calendar.DATE, -1);
								long __days = c.get(Calendar.DAY_OF_MONTH);
								// The division happens in double before truncation, so odd month
								// lengths do not lose whole units.
								return (long)((double)__am/__days*7);
							}
							else
							{
								Cursor bmac = db.getBudgetMonthAmounts(_id);
				            	if(!bmac.moveToFirst())
				            			{
				            			bmac.close();
				            			return 0;
				            			}
				            	
				            	// Index 0 holds the plan amount for the month of cFrom and index 1
				            	// for the month of cTo. Both stay 0 if no row matches.
				            	long[] tmpam=new long[2];
				            	tmpam[0]=0;
				            	tmpam[1]=0;
			            		do{
			            			if(bmac.getInt(2)==cFrom.get(Calendar.MONTH)){
			            				tmpam[0]=bmac.getLong(3);
			            			}
			            			else if(bmac.getInt(2)==cTo.get(Calendar.MONTH)){
			            				tmpam[1]=bmac.getLong(3);
			            			}
			            		}while(bmac.moveToNext());
			            		bmac.close();
								Calendar c = Calendar.getInstance();
						        c.setTimeInMillis(cFrom.getTimeInMillis());       
						        c.add(Calendar.MONTH, 1);
						        c.set(Calendar.DAY_OF_MONTH, 1);
						        long l = c.get(Calendar.MONTH);
						        c.add(Calendar.DATE, -1);
						        long __days1 = c.get(Calendar.DAY_OF_MONTH);
								c.setTimeInMillis(cTo.getTimeInMillis());       
						        c.add(Calendar.MONTH, 1);
						        c.set(Calendar.DAY_OF_MONTH, 1);
						        c.add(Calendar.DATE, -1);
						        long __days2 = c.get(Calendar.DAY_OF_MONTH);
								// Prorates each month by the days the week covers in it. For a
								// week from the 29th of a 31-day month to the 4th of a 28-day
								// month, with plans 3100 and 2800: 3100/31*3 = 300, plus 2800/28*4
								// = 400, gives 700.
								return (long)((double)tmpam[0]/__days1*(__days1-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)tmpam[1]/__days2*cTo.get(Calendar.DAY_OF_MONTH));
							
							}		
						}
					case  1: //Day
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom)*7.0);
							else
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom)*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount*365.25/12.0/MonthLength(cTo)*cTo.get(Calendar.DAY_OF_MONTH));	
						}
					case  2: //Week
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom));	
							else
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom)/7.0*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount*365.25/12.0/MonthLength(cTo)/7.0*cTo.get(Calendar.DAY_OF_MONTH));	
						}
					case  3: //Two week
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom)/2.0);	
							else
								return (long)((double)_amount*365.25/12.0/MonthLength(cFrom)/7.0*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1)/2.0)+(long)((double)_amount*365.25/12.0/MonthLength(cTo)/7.0*cTo.get(Calendar.DAY_OF_MONTH)/2.0)	;
						}
					case  4: //Month
						{
							// A monthly limit gives a daily rate for the month, times the days
							// covered: 7 inside one month, or the two partial spans across a month
							// boundary.
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount/MonthLength(cFrom)*7.0);	
							else
								return (long)((double)_amount/MonthLength(cFrom)*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount/MonthLength(cTo)*cTo.get(Calendar.DAY_OF_MONTH));	
						}
					case  5: //Two month
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount/2.0/MonthLength(cFrom)*7.0);	
							else
								return (long)((double)_amount/2.0/MonthLength(cFrom)*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount/2.0/MonthLength(cTo)*cTo.get(Calendar.DAY_OF_MONTH));	
						}
						
					case  6: //Quarter
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount/3.0/MonthLength(cFrom)*7.0);	
							else
								return (long)((double)_amount/3.0/MonthLength(cFrom)*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount/3.0/MonthLength(cTo)*cTo.get(Calendar.DAY_OF_MONTH));	
						}
					case  7: //Year
						{
							if(cFrom.get(Calendar.MONTH)==cTo.get(Calendar.MONTH))
								return (long)((double)_amount/12.0/MonthLength(cFrom)*7.0);	
							else
								return (long)((double)_amount/12.0/MonthLength(cFrom)*(MonthLength(cFrom)-cFrom.get(Calendar.DAY_OF_MONTH)+1))+(long)((double)_amount/12.0/MonthLength(cTo)*cTo.get(Calendar.DAY_OF_MONTH));	
						}
					default:
						return 0;
				}
				}
		}

		// Reached only when _period lies outside 0 to 8.
		return 0;
	}

	/**
	 * Sums the amounts of whole transactions and of split parts that fall in the period for the
	 * entry's categories, or for its account when catid is negative. Each amount is converted to
	 * the default currency by its account's rate. The compound += truncates to long after each
	 * addition.
	 */
	protected long get_cat_budget(long catid, ArrayList<Integer> __subcat){
		prepareFilter(catid, __subcat);

		// Uses the clause prepareFilter just built, and only counts rows whose Desc is not
		// negative.
		Cursor c1=db.db().query("Transactions", new String[] {"Amount", "Account_id"}, "Desc>=0 AND "+Selection, SelectionArgs, null, null, null);

		long budg=0;
		int i;
		
        if(c1.moveToFirst())
        {
        	for(i=0;i<c1.getCount();i++)
        	{
        		budg+=c1.getLong(0)*get_curr_rate(c1.getLong(1));
        		c1.moveToNext();
        	}
        }		

        c1.close();
        int __accnum=0;
        for(i=0;i<_acc_selections.length;i++)
		{
			if(_acc_selections[i])
				__accnum++;
		}

		// Split parts are matched on their own Category_id but take the date, Desc and account
		// from the parent transaction through the join.
		String p_query="SELECT s.Amount, t.Account_id FROM Transactions AS t, SplitTransactions AS s WHERE t.Desc>=0 AND t._id=s.Transaction_id AND ";
		p_query+="(t.Datetime>=";
		p_query+=Long.toString(cFrom.getTimeInMillis());
		p_query+=" AND t.Datetime<=";
		p_query+=Long.toString(cTo.getTimeInMillis());
		
		
		if(catid>0)
		{
			if(__accnum!=0 && __accnum!=_acc_selections.length)
				SelectionArgs=new String[2+__subcat.size()+__accnum];
			else
				SelectionArgs=new String[2+__subcat.size()];

			p_query+=") AND (s.Category_id=";
			if(__subcat.size()==1)
			{
				p_query+=Long.toString(__subcat.get(0));
			}
			else
			{
				p_query+=Long.toString(__subcat.get(0));
				for (i=1;i<__subcat.size();i++)
				{
					p_query+=" OR s.Category_id=";
					p_query+=Long.toString(__subcat.get(i));
				}
			}
		}
		else
		{
			// For a non-positive catid, the split query compares s.Category_id with the value as
			// passed; it does not read AltAmount.
			p_query+=") AND (s.Category_id=";
			p_query+=Long.toString(catid);
		}
		p_query+=")";

		// Unlike prepareFilter, this adds the account clause whenever at least one account is
		// flagged, even when all of them are.
		if(__accnum>0)
		{
			int firstsel=0;
			for(i=0; i<_acc_selections.length; i++)
			{
				if(_acc_selections[i])
				{
					if(firstsel==0){
						p_query+=" AND (t.Account_id=";
						firstsel++;
					}
					else
						p_query+=" OR t.Account_id=";
					p_query+=Long.toString(accid[i]);
				}
			}
			p_query+=")";
		}
        
		Cursor c2=db.db().rawQuery(p_query, null);
        if(c2.moveToFirst())
        {
        	for(i=0;i<c2.getCount();i++)
        	{
        		budg+=c2.getLong(0)*get_curr_rate(c2.getLong(1));
        		c2.moveToNext();
        	}
        	c2.close();
        	return budg;
        }		

        c2.close();
        return budg;
	}

	/**
	 * Column 3 of the account row is its currency id. The rate is 1 for the default currency, and
	 * 0 when the account is not found, so such rows add nothing.
	 */
	protected double get_curr_rate(long __accid){
		double __rate=0;
		Cursor ac=db.getAccout(__accid);
		if(ac.moveToFirst())
		{
			long __curid=ac.getLong(3);
			if(__curid!=Cash_Organizer._defaultcurrency)
			{
				__rate=db.getCurrencyRate(__curid, Cash_Organizer._defaultcurrency);
			}
			else
				__rate=1;
		}
		ac.close();
		return __rate;
	}

	/**
	 * Sets the bounds for period index pos, then shifts both forward by the zone offset
	 * (ZONE_OFFSET, without daylight saving). For example, with an offset of +2 hours, midnight
	 * becomes 02:00. An index outside 0 to 8 leaves the bounds as they were, but they are still
	 * shifted.
	 */
	private void selectDate(int pos)
	{
	    switch(pos){
	    case 0:
		    	selectLastWeek();
	    		break;
	    case 1:
		    	selectLastMonth();
	    		break;
	    case 2:
	    	selectLastYear();
	    		break;
	    case 3:
	    	selectCurrentWeek();
	    		break;
	    case 4:
	    	selectCurrentMonth();
	    		break;
	    case 5:
	    	selectCurrentYear();
	    		break;
	    case 6:
	    	selectNextWeek();
	    		break;
	    case 7:
	    	selectNextMonth();
	    		break;
	    case 8:
	    	selectNextYear();
	    		break;
	    } 
	    
        Calendar c = Calendar.getInstance();
        long _to_date=cTo.getTimeInMillis()+c.get(Calendar.ZONE_OFFSET);
        cTo.setTimeInMillis(_to_date);
        long _from_date=cFrom.getTimeInMillis()+c.get(Calendar.ZONE_OFFSET);
        cFrom.setTimeInMillis(_from_date);	    
	    
	}
	
	/**
	 * Moves back one week, then subtracts DAY_OF_WEEK-1 days to reach the day whose DAY_OF_WEEK is
	 * 1. For example, a Wednesday (4) goes back 3 days. The lenient default calendar rolls a
	 * day-of-year below 1 into the previous year.
	 */
	protected  void selectLastWeek(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.WEEK_OF_YEAR, -1);
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)-c.get(Calendar.DAY_OF_WEEK)+1);
        // startOfDay changes c itself, so adding 6 days afterwards lands on the last day of the
        // seven-day span.
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.add(Calendar.DATE, 6);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
	}
	
	protected void selectLastMonth(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        // The first of the month plus one month, minus one day, is the last day of that month,
        // whatever its length.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());		
	}

	protected void selectLastYear(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.YEAR, -1);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());	
	}
	
	protected  void selectCurrentWeek(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)-c.get(Calendar.DAY_OF_WEEK)+1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.add(Calendar.DATE, 6);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());

	}

	protected void selectCurrentMonth(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
        // The current month and year periods end at the end of today, not at the end of the month
        // or year.
        long _to_date=endOfDay(c).getTimeInMillis();
        cTo.setTimeInMillis(_to_date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long _from_date=startOfDay(c).getTimeInMillis();
        cFrom.setTimeInMillis(_from_date);
	}

	protected void selectCurrentYear(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
        long _to_date=endOfDay(c).getTimeInMillis();
        cTo.setTimeInMillis(_to_date);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long _from_date=startOfDay(c).getTimeInMillis();
        cFrom.setTimeInMillis(_from_date);
	}

	protected  void selectNextWeek(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)-c.get(Calendar.DAY_OF_WEEK)+1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.add(Calendar.DATE, 6);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
	}

	protected void selectNextMonth(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());		
	}

	protected void selectNextYear(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());       
		c.add(Calendar.YEAR, 1);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
        cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());	
	}

	/**
	 * Changes and returns the same instance, so callers see the new time in their own Calendar.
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
	 * Works on a copy: it goes to the first day of the next month and steps back one day. For
	 * example, any date in February of a leap year gives 29.
	 */
	public static int MonthLength(Calendar c)
	{
		Calendar cx = Calendar.getInstance();
		cx.setTimeInMillis(c.getTimeInMillis());
		cx.add(Calendar.MONTH, 1);
		cx.set(Calendar.DAY_OF_MONTH, 1);
        cx.add(Calendar.DATE, -1);
        return cx.get(Calendar.DAY_OF_MONTH);
	}

	
	/**
	 * Runs on the loader's background thread. It rebuilds every row and writes shared fields such
	 * as _desc, _type and _acc_selections. Each group adds a header row (id -1) followed by its
	 * entries. A header's amounts are the sums of its entries.
	 */
	private void fillData() {

		adapter.delAllItem();
		
		c = db.getAllBudgetGroups();
        if (c.moveToFirst())
        {
        	_ActualBudgetBalance=0;
        	for(int i=0;i<c.getCount();i++)
            {
                _desc = c.getString(0);
                _type = c.getInt(1);

                adapter.addItem(-1, _desc, true, 0, -1, _type);

                //Accounts
                int __gr_pos=adapter.getCount()-1;
                int a;
                for(a=0;a<accid.length;a++)
                {
                    // Clears the flags before loading this group's accounts. get_cat_budget and
                    // prepareFilter later read the flags for every entry of the group.
                    _acc_selections[a]=false;
                }
                Cursor bgac = db.getBudgetGroup(_desc);
            	if(bgac.moveToFirst())
            	{
            			String accs="";
            			// Column 3 of a group row is a watched account id; -1 means the group
            			// watches all accounts.
            			if(-1!=bgac.getLong(3))
                        {
                            for (int j=0; j<bgac.getCount(); j++)
                            {
                                for(a=0;a<accid.length;a++)
                                {
                                    if(accid[a]==bgac.getLong(3))
                                    {
                                        accs+=acclist[a]+", ";
                                        _acc_selections[a]=true;
                                    }
                                }
                                bgac.moveToNext();
                            }
                            // Drops the trailing ", " after the last account name.
                            accs=accs.substring(0,accs.length()-2);
                        }
                        else
                        	accs=getString(R.string.All_accounts);
                        adapter.setAcc(adapter.getCount()-1, accs);
                }

            	bgac.close();
            	Cursor bgc = db.getAllBudgetByGroup(_desc);
            	if(bgc.moveToFirst())
            	{
            		ArrayList<ArrayList<Integer>> __cats=new ArrayList<ArrayList<Integer>>();
            		for(int j=0; j<bgc.getCount(); j++)
            		{
            			long _catid=bgc.getLong(2);
            			// Each entry's list begins with its own category id, followed by every
            			// descendant category.
            			__cats.add(get_all_subcat(_catid));
            			bgc.moveToNext();
            		}

            		// When one entry's list holds the head of another entry's list with a
            		// different head, that whole list is removed from it. For example, [5,8,9]
            		// beside an entry [8,9] becomes [5], so the transactions are counted only
            		// under the deeper entry.
            		if(__cats.size()>1)
            		{
            			Iterator<ArrayList<Integer>> itr = __cats.iterator();

            	        while (itr.hasNext())
            	        {
            	        	Iterator<ArrayList<Integer>> itr1 = __cats.iterator();
            	        	
            	            ArrayList<Integer> __a = itr.next();

            	            while(itr1.hasNext())
            	            {
            	            	ArrayList<Integer> __a1 = itr1.next();
            	            	if(__a.contains(__a1.get(0)))
            	            	{
            	            		if(__a.get(0)!=__a1.get(0))
            	            		{
            	            			__a.removeAll(__a1);
            	            		}
            	            	}
            	            }
            	        }
            		}

            		Iterator<ArrayList<Integer>> itr = __cats.iterator();
	            	while (itr.hasNext())
	            	{
	        			ArrayList<Integer> __a = itr.next();
	        			// The header keeps the list of the last entry whose head is a positive
	        			// category id.
	        			if(__a.get(0)>0) // if category only
		                	adapter.setSubcat(adapter.getCount()-1, __a);
	            	}

	            	long _gr_curbudget=0;
	            	long _gr_actbudget=0;
            		bgc.moveToFirst();
            		for(int j=0; j<bgc.getCount(); j++)
            		{
            			// Entry columns: 0 id, 1 description, 2 category id, 3 limit amount, 4
            			// recurrence, 6 account id.
            			long _catid=bgc.getLong(2);
            			long _accid=bgc.getLong(6);
            			adapter.addItem(bgc.getLong(0), bgc.getString(1), false, _catid, _accid, _type);

    	            	long ab=calcActualBudget(bgc.getLong(0), bgc.getInt(4), bgc.getLong(3));
    	            	adapter.setCurrBudget(adapter.getCount()-1, ab);
    	            	_ActualBudgetBalance=_ActualBudgetBalance+ab;
    	            	_gr_actbudget=_gr_actbudget+ab;

    	            	adapter.setSubcat(adapter.getCount()-1, __cats.get(j));
    	            	if(_catid>0)
    	            	{
    	            		long _curbudget=get_cat_budget(_catid, __cats.get(j));
    	            		adapter.setBudget(adapter.getCount()-1, _curbudget);
    	            		_gr_curbudget+=_curbudget;
    	            	}
    	            	else if (_catid==-1)
    	            	{
    	            		// Account entries have category id -1 and are queried with the account
    	            		// id negated. prepareFilter turns that value back into a positive
    	            		// account id for its AltAmount test.
    	            		long _curbudget=get_cat_budget(-_accid, __cats.get(j));
    	            		adapter.setBudget(adapter.getCount()-1, _curbudget);
    	            		_gr_curbudget+=_curbudget;
    	            	}

    	            	bgc.moveToNext();
            		}
            		
	            	adapter.setCurrBudget(__gr_pos, _gr_actbudget);
	            	adapter.setBudget(__gr_pos, _gr_curbudget);
            	}

            	bgc.close();
            	c.moveToNext();
            }
        }
        c.close();

	}

	/**
	 * Builds Selection and SelectionArgs for one entry. For a positive category it ORs Category_id
	 * over the list. Otherwise it matches AltAmount against -_catid. Account placeholders follow
	 * only when some, but not all, accounts are flagged. For example, list [5,7] with 2 of 4
	 * accounts flagged gives the args from, to, 5, 7, acc, acc.
	 */
	protected void prepareFilter(long _catid, ArrayList<Integer> __subcat)
	{
		int __accnum=0;
        int i;
        for(i=0;i<_acc_selections.length;i++)
		{
			if(_acc_selections[i])
				__accnum++;
		}
        
		int pos;
		if(_catid>0)
		{
			if(__accnum!=0 && __accnum!=_acc_selections.length)
				SelectionArgs=new String[2+__subcat.size()+__accnum];
			else
				SelectionArgs=new String[2+__subcat.size()];

			Selection="(Datetime>=? AND Datetime<=?) AND (Category_id=? ";
			SelectionArgs[0]=Long.toString(cFrom.getTimeInMillis());
			SelectionArgs[1]=Long.toString(cTo.getTimeInMillis());
			if(__subcat.size()==1)
			{
				SelectionArgs[2]=Long.toString(__subcat.get(0));
			}
			else
			{
				SelectionArgs[2]=Long.toString(__subcat.get(0));
				for (i=1;i<__subcat.size();i++)
				{
					SelectionArgs[2+i]=Long.toString(__subcat.get(i));
					Selection=Selection+"OR Category_id=? ";
				}
			}
			Selection=Selection+")";
			// The first free argument slot after the date pair and the category ids.
			pos=2+__subcat.size();
		}
		else
		{
			if(__accnum!=0 && __accnum!=_acc_selections.length)
				SelectionArgs=new String[3+__accnum];
			else
				SelectionArgs=new String[3];
				
			Selection="(Datetime>=? AND Datetime<=?) AND (AltAmount=?)";
			SelectionArgs[0]=Long.toString(cFrom.getTimeInMillis());
			SelectionArgs[1]=Long.toString(cTo.getTimeInMillis());
			SelectionArgs[2]=Long.toString(-_catid);
			pos=3;
		}

		if(__accnum!=0 && __accnum!=_acc_selections.length)
		{
			Selection+=" AND (";
			int firstsel=0;
			int hpos=0;
			for(i=0; i<_acc_selections.length; i++)
			{
				if(_acc_selections[i])
				{
					if(firstsel==0){
						Selection+="Account_id=?";
						firstsel++;
					}
					else
						Selection+=" OR Account_id=?";
					// hpos counts only flagged accounts, so the arguments stay contiguous even
					// when flags are skipped.
					SelectionArgs[pos+hpos]=Long.toString(accid[i]);
					hpos++;
				}
			}
			Selection+=")";
		}

	}

	/**
	 * Walks __catMap depth first. For example, with 8 under 5 and 9 under 8, a call with 5 gives
	 * [5,8,9]. The requested id is always the first element, which fillData relies on.
	 */
	ArrayList<Integer> get_all_subcat(long _catid)
	{
		ArrayList<Integer> result=new ArrayList<Integer>();
		result.add((int)_catid);
	    for (Integer key : __catMap.keySet())
	    {
	        if (__catMap.get(key)==_catid)
	        {
	        	ArrayList<Integer> deeperList = get_all_subcat(key);
		        result.addAll(deeperList);
	        }
	    }
	    return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;        
 
		// Saves the pressed row's name and type for the menu handlers and later results. Header
		// rows get group actions and entry rows get entry actions.
		_desc = adapter.getDesc(info.position);
		_type = adapter.getType(info.position);
		
		boolean _isbud=adapter.getIsBudget(info.position);
		if(_isbud)
		{
			menu.setHeaderTitle(_desc);
			menu.add(0, EDIT_BUDGET                  , 0 , R.string.Edit_budget);
			menu.add(0,	ADD_CATEGORY_TO_BUDGET,	       0 , R.string.Add_category_to_budget);
			menu.add(0, ACCOUNTS_TO_WATCH,		        0 , R.string.Accounts_to_watch);
			menu.add(0, DELETE_BUDGET,			        0 , R.string.Delete_budget);
		}
		else
		{
			// For account entries the title is empty, because getCategory returns "" for ids of 0
			// or less.
			menu.setHeaderTitle(adapter.getCategory(adapter.getCategoryId(info.position)));
			menu.add(0, DELETE_BUDGET_CATEGORY               , 0 , R.string.Delete_category_from_budget);
			menu.add(0, VIEW_TRANS_REPORT		        , 0 , R.string.View_records);
		}
		menu.add(0, MENU_QUIT, 0, R.string.Close_menu);
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo mi;
		
		switch (item.getItemId())
		{
			// The chosen category or account comes back as CATEGORY_SELECT_REQUEST and is added to
			// the group in _desc.
			case ADD_CATEGORY_TO_BUDGET:
				{
					Intent i = new Intent(this, CategorySelectList.class);
					i.putExtra("_mode", 3);
					i.putExtra("_id", 0L);

					startActivityForResult(i, CATEGORY_SELECT_REQUEST);
	                return true;
				}
			case EDIT_BUDGET:
				{
					Intent i = new Intent(this, Budget.class);
					i.putExtra("_desc", _desc);

					startActivityForResult(i, EDIT_BUDGET_REQUEST);
	                return true;
				}
			case ACCOUNTS_TO_WATCH:
				{
					// Reads the name again from this item's menu info before opening the account
					// picker.
					mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
					_desc = adapter.getDesc(mi.position);
					
					select_account(_desc);
					
					return true;
				}
			case DELETE_BUDGET:
				{
					mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
					_desc = adapter.getDesc(mi.position);
					
					new AlertDialog.Builder(this)
					 .setMessage(getString(R.string.Delete_budget)+"?")
				     .setPositiveButton(R.string.Yes,
				    		 new DialogInterface.OnClickListener() 
				    		 {
				    			 public void onClick(DialogInterface arg0, int arg1) 
				    			 {			    				 
				     				// Removes the group's entries and its account rows. The
				     				// listener reads _desc when Yes is pressed.
				     				db.deleteBudget(_desc);
				     				db.deleteBudgetGroup(_desc);

				     				if(bg!=null)
				   		        			bg.cancel(true);
				     				
				     				bg = new backgroundLoadListView();
					    	     	bg.execute();
			    	     		}
			    	 		} )
			    	 .setNegativeButton(R.string.No, null)
			    	 .show();    
					
	                return true;
				}
			case DELETE_BUDGET_CATEGORY:
				{
					mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					_desc = adapter.getDesc(mi.position);
					// Final copy of the entry id so the dialog listener deletes the row that was
					// pressed.
					final long _id=adapter.getId(mi.position);
					
					new AlertDialog.Builder(this).setMessage(getString(R.string.Delete_category_from_budget)+"?")
					 .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
					 {
						 public void onClick(DialogInterface arg0, int arg1) 
							 {			    				 
				     				db.deleteBudgetCategory(_id);

				     				if(bg!=null)
				   		        			bg.cancel(true);
				     				
				     				bg = new backgroundLoadListView();
					    	     	bg.execute();
			    	     		}
			    	 	} )
					 .setNegativeButton(R.string.No, null)
					 .show();
					
	                return true;
				}
			case VIEW_TRANS_REPORT:
				{
					mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					long _catid=adapter.getCategoryId(mi.position);

	            	// Rebuilds the account flags from the group named by the row's description, so
	            	// the report uses the same accounts as the list.
	            	for(int a=0;a<accid.length;a++)
	            	{
	                    _acc_selections[a]=false;
	                }

	        		String __desc=adapter.getDesc(mi.position);
	        		Cursor bgac = db.getBudgetGroup(__desc);
	            	if(bgac.moveToFirst())
	            	{
	            			if(-1!=bgac.getLong(3))
		                        {
		                            for (int j=0; j<bgac.getCount(); j++)
		                            {
		                                for(int a=0;a<accid.length;a++)
		                                {
		                                    if(accid[a]==bgac.getLong(3))
		                                    {
		                                        _acc_selections[a]=true;
		                                    }
		                                }
		                                bgac.moveToNext();
		                            }
		                        }
	            	        }

	            	ArrayList<Integer> __subcat=adapter.getSubcat(mi.position);
	            	if(_catid>0)
	                	prepareFilter(_catid, __subcat);
	            	else if (_catid==-1)
	            	{
	            		long _accid=-adapter.getAccountId(mi.position);
	                	prepareFilter(_accid, __subcat);
	            	}

	            	Intent i = new Intent(this, BudgetTransReportList.class);

					// Sends the clause just built by prepareFilter, so the report shows the same
					// rows that were summed.
					i.putExtra(EXTRA_FILTER_SELECTION, Selection);
					i.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);

					startActivityForResult(i, VIEW_TRANS_REPORT_REQUEST);
	                return true;
	            }
 	    }
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==NEW_BUDGET_REQUEST)
		{
			if(resultCode==RESULT_OK)
			{
	            if(bg!=null)
	            		bg.cancel(true);
	            
	            bg = new backgroundLoadListView();
	            bg.execute();
			}
		}
		else if(requestCode==EDIT_BUDGET_REQUEST)
		{
			if(resultCode==RESULT_OK)
			{
	            if(bg!=null)
	            		bg.cancel(true);
	            
	            bg = new backgroundLoadListView();
	            bg.execute();
			}
		}
		else if(requestCode==ACCOUNT_SELECT_REQUEST)
		{
			if(resultCode==RESULT_OK)
			{
				Bundle extras = data.getExtras();
		        boolean[] ____acc_selections=extras.getBooleanArray(ACCOUNT_SELECTIONS);
				
		        // Replaces the group's account rows: it keeps the stored type from column 2, then
		        // inserts one row per chosen account.
		        Cursor bgc = db.getBudgetGroup(_desc);
	        	if(bgc.moveToFirst())
	        	{
        			int btype = bgc.getInt(2);
        			db.deleteBudgetGroup(_desc);

		        	String mMenuSummary="";
		        	boolean __is_all_acc=true;
		        	boolean __is_all_acc_unselected=true;
		        	for (int i=0; i<accid.length; i++)
		        	{				        		
		            	_acc_selections[i] = ____acc_selections[i];
		            	if(_acc_selections[i])
		            	{
		            		db.insertBudgetGroup(_desc, btype, accid[i]);
		            		mMenuSummary = mMenuSummary + acclist[i] + " ";
		            		__is_all_acc_unselected=false;
		            	}
		            	else
		            		__is_all_acc=false;
		            }
		        	
		        	// Selecting every account, or none, is stored as a single -1 row meaning all
		        	// accounts, and the flags are cleared.
		        	if(__is_all_acc || __is_all_acc_unselected)
		        	{
		        		db.insertBudgetGroup(_desc, btype, -1);
	            		for(int i=0;i<accid.length;i++)
	            			_acc_selections[i]=false;
		            	mMenuSummary = getString(R.string.All_accounts);
		        	}
		        	
		            if(bg!=null)
	            		bg.cancel(true);
		            
		            bg = new backgroundLoadListView();
		            bg.execute();
	        	}
			}
		}
		else if(requestCode==CATEGORY_SELECT_REQUEST)
		{
			if(resultCode==RESULT_OK)
	        {
	        	Bundle extras = data.getExtras();
	        	// A _cat_acc of 0 means the id is an account, so it goes in the account column
	        	// with category -1. Otherwise the id goes in the category column.
	        	long _cat_acc=extras.getLong("_cat_acc",0L);
	        	final long _Category_id=extras.getLong("_id",-1L);

		        final Cursor bc = db.getBudget(_desc);
	        	if(bc.moveToFirst())
	        	{
	                do{
	                	// Rejects an id already used by this group as either a category or an
	                	// account, and returns without inserting.
	                	if(bc.getLong(2)==_Category_id || bc.getLong(6)==_Category_id)
	                	{
		    				showmess(getString(R.string.This_category_in_use));
		    	            return;
	                	}
	                } while (bc.moveToNext());
	        	}
	        	
	        	if(_cat_acc==0)
	        	{
	        		// A new entry starts with limit 0 and recurrence 4, which calcActualBudget
	        		// treats as monthly.
	        		db.insertBudget(_desc, -1, 0, 4, _desc, _Category_id);
	        	}
	        	else
	        	{
	        		db.insertBudget(_desc, _Category_id, 0, 4, _desc, -1);
	        	}

	            if(bg!=null)
	            			bg.cancel(true);
	            
	            bg = new backgroundLoadListView();
	            bg.execute();
	        }
		}
		else if(requestCode==BUDGET_LIMIT_REQUEST)
		{
			if(resultCode==RESULT_OK)
			{
				Bundle extras = data.getExtras();
				extras.getLong("_cat_acc",0L);
				extras.getLong("_id",-1L);
				
	            if(bg!=null)
	            		bg.cancel(true);
	            
	            bg = new backgroundLoadListView();
	            bg.execute();
			}
		}
	}

	/**
     * Handles a request to create a new budget.
     */
    public void CreateBudget() {
         Intent i = new Intent(this, Budget.class);
         // An empty name tells the Budget screen to create a new group.
         i.putExtra("_desc","");

         startActivityForResult(i, NEW_BUDGET_REQUEST);
     }

    /**
     * Opens the limit editor for a budget entry.
     */
    public void editBudgetLimit(long __id) {
         Intent i = new Intent(this, BudgetLimit.class);
         i.putExtra("_id",__id);
         
         startActivityForResult(i, BUDGET_LIMIT_REQUEST);
     }

    protected long get_acc_bal(long accid){
    	Cursor acc=db.getAccout(accid);
    	// Column 4 of the account row holds the balance; a missing account gives 0.
    	if(acc.moveToFirst())
        	return acc.getLong(4);
    	else
    		return 0;
    }
    
    protected void show_acc_bal(long accid){
    	_balance=get_acc_bal(_accId);
    	// Balances are stored in hundredths, hence the division by 100 before formatting with two
    	// decimals.
    	mTotal.setText("2131165408 "+twoD.format((double)_balance/100D)+Cash_Organizer._defaultcurrencysymbl);
    }
    
	private void select_account(String _budgetgroup)
	{
        // Flags to preselect in the picker: a -1 row marks every account, and other rows mark the
        // matching account. If the group has no rows, no picker opens.
        boolean[] tmp_acc_selections=new boolean[_acc_selections.length];
        
        Cursor bgc = db.getBudgetGroup(_budgetgroup);
    	if(bgc.moveToFirst())
    	{
			bgc.getInt(2);
			for(int g=0; g<bgc.getCount(); g++)
			{
		        for(int i1=0;i1<accid.length;i1++)
		        {
		        	if(-1==bgc.getLong(3))
		        		tmp_acc_selections[i1]=true;
		        	else if(accid[i1]==bgc.getLong(3))
		        		tmp_acc_selections[i1]=true;
		        }
    			bgc.moveToNext();
			}

			Intent i = new Intent(this, ReportFilterAccountSelect.class);
			i.putExtra("accid", accid);
			i.putExtra("acclist", acclist);
			i.putExtra("_acc_selections", tmp_acc_selections);
			
			startActivityForResult(i, ACCOUNT_SELECT_REQUEST);
    	}
	}
	
    /**
     * Holds group headers and entries. addItem and the setters do not notify, so the caller must
     * call notifyDataSetChanged; onPostExecute does this after loading.
     */
    class BudgetAdapter extends ArrayAdapter
    {
	    private ArrayList<itemdata> mData = new ArrayList<itemdata>();
	    private LayoutInflater mInflater;
	    public ArrayList<payeeItemdata> mCategory = new ArrayList<payeeItemdata>();
	    public ArrayList<payeeItemdata> mAccount = new ArrayList<payeeItemdata>();

        HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();
        HashMap<Integer, String> accountMap = new HashMap<Integer, String>();
 	 
 	    public BudgetAdapter(Context context, int textViewResourceId) 
 	    {
	        super(context, textViewResourceId);

 	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	    }

 	    @Override
 	    public void clear() {
 	        mData.removeAll(mData);
 	    }
 	 
	 	public void addItem(long _id, String _desc, boolean _check, long _catid, long _accid, int _type)
	 	{
	 		itemdata i=new itemdata();
	 		i.id=_id;
	 		i.desc=_desc;
	 		i.isbudget=_check;
	 		i.category_id=_catid;
	 		i.account_id=_accid;
	 		i.type=_type;
	        mData.add(i);
	 	}

	 	public void delItem(int position)
	 	{
	 		mData.remove(position);
	 	}
 		
	 	public void delAllItem()
	 	{
	 		mData.removeAll(mData);
	 	}

 	 
 	    @Override
 	    public View getView(int position, View convertView, ViewGroup parent)
 	    {
 	        View view;
 	        getItemViewType(position);
 	        BudgetViewHolder holder = null;
 	 
 	        // Inflates a new row on every call and does not reuse convertView.
 	        holder=new BudgetViewHolder();
	        view = mInflater.inflate(R.layout.budget_list_item, null);
	        holder.t=(TextView)view.findViewById(R.id.TextView02);
	        holder.bal=(TextView)view.findViewById(R.id.TextView03);
	        holder.currbal=(TextView)view.findViewById(R.id.CurrBadgetTextView);
	        holder.pBar=(TextProgressBar)view.findViewById(R.id.ProgressBar01);
	        holder.acc=(TextView)view.findViewById(R.id.AccountsTextView);

	        view.setTag(holder);
	        
	        holder.acc.setVisibility(View.VISIBLE);
	        holder.bal.setVisibility(View.VISIBLE);
	        holder.currbal.setVisibility(View.VISIBLE);
	        holder.pBar.setVisibility(View.VISIBLE);
	 			
 			if(mData.get(position).isbudget)
 			{
				view.setBackgroundColor(Color.GRAY);
	            holder.t.setTextColor(Color.WHITE);

				holder.t.setCompoundDrawables(null, null, null, null);
				holder.t.setText(mData.get(position).desc);
				holder.t.setPadding(0, 0, 0, 0);

				holder.acc.setText(mData.get(position).acc);
				holder.acc.setVisibility(View.VISIBLE);
				holder.pBar.setVisibility(View.GONE);
 			}
 			else
 			{
 				view.setBackgroundColor(Color.WHITE);
 				holder.t.setTextColor(Color.BLACK);

 				// Names a category entry by its category, or an account entry by its account in
 				// brackets.
 				if(mData.get(position).category_id>=0)
 					holder.t.setText(getCategory(mData.get(position).category_id));
 				else
 					holder.t.setText("["+getAccount(mData.get(position).account_id)+"]");

 				holder.t.setPadding(12, 0, 0, 0);

				int __progr=0;
				if(mData.get(position).curBudget!=0)
					__progr=java.lang.Math.abs((int)((double)mData.get(position).Budget/mData.get(position).curBudget*100D));
				if(__progr>=100)
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
				else if(__progr>=60)
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.yelow_progress));
				else
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress));
				holder.pBar.setProgress(__progr);
				holder.pBar.setText(Integer.toString(__progr)+"%");

				holder.acc.setVisibility(View.GONE);
 			}

 			//Budget+of+Budget
 			holder.bal.setText(Html.fromHtml(twoD.format((double)mData.get(position).Budget/100D)+Cash_Organizer._defaultcurrencysymbl+" "+"<i><font>"+getString(R.string.of)+"</i></font>"));
 			
 			holder.currbal.setText(twoD.format((double)mData.get(position).curBudget/100D)+Cash_Organizer._defaultcurrencysymbl);
 			// Negative amounts are drawn in a dark orange-red; others in black.
 			if(mData.get(position).Budget>=0)
 				holder.bal.setTextColor(Color.BLACK);
 			else
 				holder.bal.setTextColor(Color.rgb(191, 54, 4));
 			if(mData.get(position).curBudget>=0)
 				holder.currbal.setTextColor(Color.BLACK);
 			else
 				holder.currbal.setTextColor(Color.rgb(191, 54, 4));
 			
 	 
 	        return view;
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

 	    public long getId(int position){
 	    	return mData.get(position).id;
 	    }

 	    public boolean getIsBudget(int position){
 	    	return mData.get(position).isbudget;
 	    }
 	    
 	    public void setIsBudget(int position, boolean _check){
 	    	mData.get(position).isbudget=_check;
	    }
 	 
 	    public String getDesc(int position){
 	    	return mData.get(position).desc;
 	    }
 	   
 	    public long getCategoryId(int position){
 	    	return mData.get(position).category_id;
 	    }
 	    
 	    public long getAccountId(int position){
 	    	return mData.get(position).account_id;
 	    }

 	    public int getType(int position){
 	    	return mData.get(position).type;
 	    }

 	   public void addCategory(long _id, String _desc)
	 	{
	 		payeeItemdata i=new payeeItemdata();
	 		i.id=_id;
	 		i.desc=_desc;
	        mCategory.add(i);
	 	}
 		
 	   public void addAccount(long _id, String _desc)
	 	{
	 		payeeItemdata i=new payeeItemdata();
	 		i.id=_id;
	 		i.desc=_desc;
	        mAccount.add(i);
	 	}
 	   
		/**
		 * Ids of 0 or less, or ids missing from the map, give an empty string. Keys are cast to
		 * int for the lookup.
		 */
		public String getCategory(long _id){
			String s="";
			if(_id<=0)
				return s;

			if(categoryMap.get((int)_id)!=null)
				s=categoryMap.get((int)_id);
			
			return s;
		}

		public String getAccount(long _id){
			String s="";
			if(_id<=0)
				return s;

			if(accountMap.get((int)_id)!=null)
				s=accountMap.get((int)_id);

			return s;
		}

 	    public void setBudget(int position, long _budget){
 	    	mData.get(position).Budget=_budget;
	    }

 	   public void setCurrBudget(int position, long _currbudget){
	    	mData.get(position).curBudget=_currbudget;
   }
 	   
 	    public void setAcc(int position, String _acc){
 	    	mData.get(position).acc=_acc;
	    }

 	    public ArrayList<Integer> getSubcat(int position)
	    {
 	    	return mData.get(position).__subcat;
	    }

 	    public void setSubcat(int position, ArrayList<Integer> subcat)
	    {
 	    	mData.get(position).__subcat=subcat;
 		}

 	    public class payeeItemdata
 	    {
	 	    public long id;
	 	    public String desc;
 	    }
 	    
 	}

    /**
     * One list row. Budget holds the recorded total from get_cat_budget and curBudget the scaled
     * limit from calcActualBudget, both in hundredths. isbudget marks group headers.
     */
    public class itemdata
    {
        public long id;
        public String desc;
        public String acc;
        long category_id;
        long account_id;
        long Budget;
        long curBudget;
        ArrayList<Integer> __subcat;
        boolean isbudget;
        int type;
    }

       
       static class BudgetViewHolder {
           TextView t;
           TextProgressBar pBar;
           TextView bal;
           TextView currbal;
           TextView acc;
       }

   	/**
   	 * onPreExecute detaches the adapter and shows a spinner, so the list does not read rows while
   	 * fillData rebuilds them off the UI thread. onPostExecute reattaches and refreshes the list. A
   	 * cancelled task skips onPostExecute.
   	 */
   	public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
	        if (progressDialog != null) {
	            if (progressDialog.isShowing())
	            	progressDialog.dismiss();
	        }
	        setListAdapter(adapter);
	        adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BudgetList.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(BudgetList.this.getString(R.string.Loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			setListAdapter(null);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			fillData();
			return null;
		}
	}

       	/**
       	 * Shows a message with a single Close button.
       	 */
       	void showmess(String _mess)
	{
		new AlertDialog.Builder(this)
	     .setMessage(_mess)
	     .setPositiveButton(R.string.Close,
	    		 new DialogInterface.OnClickListener() 
	    		 {
	    			 public void onClick(DialogInterface arg0, int arg1) 
	    			 {
	    				 arg0.cancel();
     				}
    	 		} )
    	 .show();    
		
	}
	
}
