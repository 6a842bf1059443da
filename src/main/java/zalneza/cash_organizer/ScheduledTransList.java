/*
 * Shows two lists on one screen: transaction templates that carry repeat rules, and the pending
 * occurrences those rules have produced, with a forecast total up to a chosen date. A background
 * task first runs check_new, which walks each enabled rule from its next pending date to the end
 * of today. For each due date it either posts a real transaction or stores a pending occurrence,
 * then advances the rule. fillData and fillScheduldata then rebuild the two adapters from the
 * database, and calc_forecast projects the rules forward. The istemplate flag picks the active
 * adapter, menu and filter action, and the selected group name narrows the queries. Names,
 * currency symbols, decimals and exchange rates are looked up by account id from tables that init
 * builds, so init must run before any load.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Amounts are whole hundredths of the unit: every display divides by 100.0. Forecast sums are kept
 * in the default currency by multiplying each amount by its account's rate.
 */
public class ScheduledTransList extends ListActivity {
	
	/**
	 * These codes serve both as startActivityForResult request codes and as context-menu item ids,
	 * so onContextItemSelected and onActivityResult switch on the same values. Item id 0 is the
	 * menu's close entry and matches no case, so selecting it returns false.
	 */
	private static final int NEW_TEMPLATE_REQUEST = 1;
	private static final int EDIT_TEMPLATE_REQUEST = 2;
	private static final int VIEW_TEMPLATE_REQUEST = 3;
	private static final int COPY_TEMPLATE_REQUEST = 4;
	private static final int DELETE_TEMPLATE_REQUEST = 5;
	
	private static final int NEW_SCHEDULED_TRANS_REQUEST = 10;
	private static final int EDIT_SCHEDULED_TRANS_REQUEST = 12;
	private static final int VIEW_SCHEDULED_TRANS_REQUEST = 13;
	private static final int COPY_SCHEDULED_TRANS_REQUEST = 14;
	private static final int DELETE_SCHEDULED_TRANS_REQUEST = 15;
	
	private static final int SELECT_SCHEDULED_GROUP_REQUEST = 25;
	private static final int MOVE_TEMPLATE_REQUEST = 16;
	
    private static final int MENU_QUIT = 0;  
	
    private static final int NotificationId = 1;
	
	Button New_btn;
	Button bTemplates;
	Button bScheduled;
	TextView mTotal;
	
	/**
	 * Holds the id of the template made by copyTrans until its editor returns; onActivityResult
	 * passes it to delTrans when that edit is not confirmed.
	 */
	long _copyid;
	long _currencyID;
	
    private final static int DATE_DIALOG_ID = 1001;
	/**
	 * 23:59:59.999 of today, set in init. check_new posts occurrences up to it, and calc_forecast
	 * compares the forecast date against it to choose between summing listed items and projecting
	 * the rules.
	 */
	private long _Datetime;
	
	DBAdapter db;
	NumberFormat twoD;
	Cursor c;
    String _symbl;
    long _balance;
    long _accId;       
	
    /**
     * One exchange rate per account id, filled in init and searched by getCurrExcRate.
     */
    public ArrayList<ecxrateItemdata> mExcrate=new ArrayList<ecxrateItemdata>(); 
	public ArrayList<payeeItemdata> mCurrsymbl=new ArrayList<payeeItemdata>(); 
	/**
	 * Fraction digits per account id for the row formatter; key 0 is put to 2 so an item with
	 * account id 0 still finds an entry.
	 */
	public volatile HashMap<Long, Integer> decimalsmap = new HashMap<Long, Integer>();
	HashMap<Integer, String> payeeMap = new HashMap<Integer, String>();
	HashMap<Integer, String> projectMap = new HashMap<Integer, String>();
	HashMap<Integer, String>categoryMap = new HashMap<Integer, String>();
	HashMap<Integer, String>accountMap = new HashMap<Integer, String>();
	
	private ProgressDialog progressDialog;
	
	private SchedulTransCustomAdapter mAdapter;
	
	private SchedulTransCustomAdapter template_adapter;
	
	private boolean istemplate;
		
    String selectedSchedulGroup;
    TextView filter_tv;
    LinearLayout filter_ll;
    LinearLayout forecast_ll;
    LinearLayout newbutton_ll;
    private long _defaultcurrency;
    private String _defaultcurrencysymbl;
    /**
     * Reused to hold the forecast date for the filter text in occurrence mode.
     */
    Date d = new Date();
    public static final String SELECTEDSCHEDULGROUP = "selectedSchedulGroup";
	
    /**
     * _total sums the listed occurrences dated on or before the forecast date; _forecasttotal is
     * the figure shown. Both are default-currency hundredths.
     */
    long _total = 0;
	long _forecastdate;
	long _forecasttotal = 0;
	
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    
    /**
     * The running load task. Each reload cancels the previous one first, and a cancelled AsyncTask
     * does not run onPostExecute, so an older load never attaches its adapter after a newer one.
     */
    backgroundLoadListView bg;
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear,
		            int dayOfMonth) {
		    	// Starting from now and forcing 23:59:59.999 before setting the picked year, month
		    	// and day makes the forecast cover the whole chosen day, because item dates are
		    	// compared with >= against it.
		    	Date __d = new Date();
		    	Calendar cal = Calendar.getInstance(); 
		    	cal.setTimeInMillis(__d.getTime());
		    	
		    	cal = endOfDay(cal);
		        cal.set(Calendar.YEAR, year);
		        cal.set(Calendar.MONTH, monthOfYear);
		        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            
		        _forecastdate = cal.getTimeInMillis();
		    	
	            d.setTime(_forecastdate);
			   	filter_tv.setText(dateFormat.format(d));
			   	
			   	// calc_forecast runs here on the UI thread, reading the adapter and the database,
			   	// and the label is rewritten straight after from its result.
			   	calc_forecast();
			   	mTotal.setText(twoD.format((double)_forecasttotal/100.0)+_defaultcurrencysymbl);
		    }  
		};
    
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduled_trans_list);
		
		getListView().setEmptyView(findViewById(R.id.empty));
		mTotal = (TextView)findViewById(R.id.TextViewTotal);
		
		// init must run before anything reads db, twoD or the lookup maps; it also creates both
		// adapters, which the button handlers below attach.
		init();
		
		// The screen opens in template mode, matching the button colours set further down.
		istemplate = true;
		
		
		// editTrans chooses the template or occurrence adapter from istemplate at the time of the
		// tap.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                editTrans(position); 
            }
        });

		getListView().setTextFilterEnabled(true);
		
		New_btn = (Button) findViewById(R.id.ButtonNew);
		New_btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	createSchedulTrans();			    
		    }
		});
		
	    // The group filter starts at the All label, which every query treats as no filter.
	    selectedSchedulGroup = getString(R.string.All_Shedulers);
	    
		filter_tv = (TextView)findViewById(R.id.FilterTextView);
		filter_tv.setText(selectedSchedulGroup);
		filter_ll = (LinearLayout)findViewById(R.id.Ll_filter);
		// The same row is a group picker while templates are shown and a forecast date picker
		// while occurrences are shown.
		filter_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(istemplate){
					select_schedgroup();
				}else{
					showDialog(DATE_DIALOG_ID);
				}
			}
		});
	    
		mTotal = (TextView)findViewById(R.id.TextViewTotal);
		forecast_ll = (LinearLayout)findViewById(R.id.Ll_forecast);
		forecast_ll.setVisibility(View.GONE);
		newbutton_ll = (LinearLayout)findViewById(R.id.Ll_newbutton);

        bTemplates = (Button) findViewById(R.id.ButtonTemplates);
        bTemplates.setBackgroundColor(Color.LTGRAY);
        // The two buttons switch mode, and light grey marks the active one. Switching only swaps
        // adapters filled by the last load; it runs no query.
        bTemplates.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		    	istemplate=true;		    	
		    	bTemplates.setBackgroundColor(Color.LTGRAY);
		    	bScheduled.setBackgroundColor(Color.DKGRAY);
		    	forecast_ll.setVisibility(View.GONE);
		    	newbutton_ll.setVisibility(View.VISIBLE);
			    filter_tv.setText(selectedSchedulGroup);
		        setListAdapter(template_adapter);					   
		    }
		});
        
        bScheduled = (Button) findViewById(R.id.ButtonScheduled);
        bScheduled.setBackgroundColor(Color.DKGRAY);
        bScheduled.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		    	istemplate=false;		    
		    	bTemplates.setBackgroundColor(Color.DKGRAY);
		    	bScheduled.setBackgroundColor(Color.LTGRAY);
		    	newbutton_ll.setVisibility(View.GONE);
		    	forecast_ll.setVisibility(View.VISIBLE);
			   	filter_tv.setText(dateFormat.format(d));
			   	// Shows the forecast kept from the last calc_forecast run, so no calculation
			   	// happens on switching.
			   	mTotal.setText(twoD.format((double)_forecasttotal/100.0)+_defaultcurrencysymbl);
		        setListAdapter(mAdapter);
		    }
		});
        
        
		// The long-press menu is built in onCreateContextMenu from the mode at that moment.
		registerForContextMenu(getListView());

	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Another screen can ask for a reload by setting Scheduled_reload to 1. It is set back to
		// 0 and committed before reloading, so each request is served once.
		if(1==app_preferences.getLong("Scheduled_reload", 0)){
	      	SharedPreferences.Editor editor = app_preferences.edit(); 
	      	editor.putLong("Scheduled_reload", 0);
			editor.commit();
			
			// init runs again so rates, symbols and decimals reflect changes made elsewhere before
			// the lists are rebuilt.
			init();
			
			if(bg!=null)bg.cancel(true);
	    	bg = new backgroundLoadListView();
		    bg.execute();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	      boolean result=true;
	      // Back is consumed: the event returns true and the host switches to its first tab
	      // instead of closing this activity.
	      if (keyCode==KeyEvent.KEYCODE_BACK){
	  	    	Cash_Organizer.mTabHost.setCurrentTab(0);	  	   
	      }else { 
	    	  result=super.onKeyDown(keyCode, event);
	      }
	      return result;
	}
		
	private void init(){

		// The database, number format, default currency and name maps come from static fields of
		// Cash_Organizer; these are reference assignments, so the objects are shared with the rest
		// of the program.
		db = Cash_Organizer.db;
		twoD = Cash_Organizer.twoD;
		
    	Date d = new Date();
    	Calendar cal = Calendar.getInstance(); 
    	cal.setTimeInMillis(d.getTime());

    	_Datetime = endOfDay(cal).getTimeInMillis();
		// An earlier forecast date is kept across re-inits; only the first call sets it to the end
		// of today.
		if(_forecastdate==0) _forecastdate = _Datetime;
    	
    	_defaultcurrency = Cash_Organizer._defaultcurrency;
    	_defaultcurrencysymbl = Cash_Organizer._defaultcurrencysymbl;
    	
		template_adapter = new SchedulTransCustomAdapter();
		mAdapter = new SchedulTransCustomAdapter();
	    
		
		accountMap=Cash_Organizer.accountMap;
		payeeMap=Cash_Organizer.payeeMap;
		projectMap =Cash_Organizer.projectMap;
		categoryMap=Cash_Organizer.categoryMap;

	   	decimalsmap.put((long)0,2);
		mCurrsymbl.clear();
		// Symbols and decimal counts are stored per account id by joining each account to its
		// currency, so later lookups need only the item's account id.
		Cursor curr = db.db().rawQuery("SELECT Account._id,Currency.Symbol,Currency.Decimal FROM Currency,Account WHERE Currency._id=Account.CurrencyID",null);
        if (curr.moveToFirst()) {
	        do { 
           	 	addCurrsymbl(curr.getLong(0),curr.getString(1));
           	 	decimalsmap.put(curr.getLong(0),curr.getInt(2));
	        } while (curr.moveToNext());
        }
        curr.close();

		
		mExcrate.clear();
		// Each account's rate against the default currency is read once here, so the totals read a
		// list instead of querying the database for every item.
		Cursor acc = db.getAllAccouts(false);
        if (acc.moveToFirst()){
        	do {
	           	ecxrateItemdata i = new ecxrateItemdata();
				i.id = acc.getLong(0);
				i.excrate = get_curr_rate(acc.getLong(0));
				
				mExcrate.add(i);
	       	} while (acc.moveToNext());
        }
        acc.close();
        
	}
	/**
	 * Linear search over mExcrate. An account missing from the list counts at rate 1.0, so its
	 * amount is added unconverted.
	 */
	public double getCurrExcRate(long _accid){
		for(Iterator<ecxrateItemdata> i = mExcrate.iterator(); i.hasNext(); ) {
			ecxrateItemdata currentCurr = i.next();
			if(currentCurr.id==_accid){
				return currentCurr.excrate;
			}
		}
		
		return 1.0;
	}
    /**
     * Column 3 of the account row is read as its currency id. The result is 1.0 for the default
     * currency, the stored rate otherwise, and 0.0 when no account row exists, which makes that
     * account add nothing to totals.
     */
    protected double get_curr_rate(long __accid){
    	
    	Cursor ac = db.getAccout(__accid);
    	
    	if (ac.moveToFirst()){
     		long __curid = ac.getLong(3);
     		if(__curid!=_defaultcurrency)
     			return db.getCurrencyRate(__curid, _defaultcurrency); 
     		else return 1.0;
     	}else return 0.0;
     	
    }
    /**
     * The picker gets the current group name and returns the chosen one under the same key;
     * onActivityResult applies it.
     */
    private void select_schedgroup(){
    	
		Intent i = new Intent(this, ScheduledTransGroupSelectList.class);
		i.putExtra(SELECTEDSCHEDULGROUP, selectedSchedulGroup);
		startActivityForResult(i, SELECT_SCHEDULED_GROUP_REQUEST);
    	
    }
    /**
     * The picker opens on today, taken from _Datetime. Date.getYear counts from 1900 and getMonth
     * is zero-based, the same as the picker's month argument.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog=null;
        switch (id) {
        	case DATE_DIALOG_ID:
		    	Date d = new Date();
		    	Calendar cal = Calendar.getInstance(); 
		    	
		    	d.setTime(_Datetime);
		    	
	            int cyear = d.getYear()+1900;
	            int cmonth = d.getMonth();
	            int cday = d.getDate();
	            dialog = new DatePickerDialog(this, 
	                        mDateSetListener,
	                        cyear, cmonth, cday);
	            break;	            
        }
        return dialog;
    }
    
	/**
	 * The total is found in one of two ways. If the forecast date is not after the end of today,
	 * it is the sum of listed occurrences dated on or before it. Otherwise it starts from _total
	 * and adds one amount per date each enabled rule would produce, from its next pending date up
	 * to the forecast date. The stepping mirrors check_new but writes nothing to the database.
	 * fillScheduldata must run first, because this reads mAdapter and _total.
	 */
	void calc_forecast(){
		
		if(_forecastdate<=_Datetime){
			_forecasttotal = 0;
			for(int i=0;i<mAdapter.getCount();i++){
				if(_forecastdate>=mAdapter.getItem(i).date){
					_forecasttotal += mAdapter.getItem(i).amount;
				}
			}
			return;
		}else {
			_forecasttotal = _total;
		}
		Cursor strc;
		// A specific group limits the rules to templates in that group; an empty name or the All
		// label reads every rule.
		if(!selectedSchedulGroup.equalsIgnoreCase("")&&
				!selectedSchedulGroup.equalsIgnoreCase(getString(R.string.All_Shedulers))){
			String query = "SELECT r.* FROM ScheduledTransRepeat AS r,ScheduledTransGroup AS g WHERE r.Transaction_id=g.Transaction_id AND g.Desc=?";
			strc = db.db().rawQuery(query, new String[]{selectedSchedulGroup});
		}else{
			strc = db.getAllScheduledTransRepeat();
		}		
		if (strc.moveToFirst()) { 
			
        	do { 
        		long _Scheduled_Trans_Repeat_id = strc.getLong(0);
        		long _Sched_Trans_id    = strc.getLong(1);
				// Column 3 packs two counts: the low 16 bits are the repetitions left and the next
				// 16 bits the day step used by the every-N-days rule. For example, 655363 is (10
				// << 16) + 3, a 10-day step with 3 repetitions left.
				int _PeriodType = (int)strc.getLong(2);
				long word = strc.getLong(3);
				long _RepeatNum = word & 0x0000ffff;
				long _DaysNum = (word >> 16)&0x0000ffff;
				long _Flags = strc.getLong(4);
				
				// The next pending date kept by check_new, so projection starts after what has
				// already been posted or listed.
				long dt = db.getTransExceptionLastDate(_Sched_Trans_id);
				
				// Only rules with bit 0 of Flags set are projected. Bit 2 removes the repetition
				// limit, leaving the forecast date as the only stop.
				if((_Flags&(1))>0){
					
					boolean __Always = false;
					if((_Flags&(1<<2))>0){
						__Always = true;
					}
					Cursor stc = db.getTransRaw(_Sched_Trans_id);//trans
					// continue inside a do-while jumps to the while test, so the next rule row is
					// read.
					if (!stc.moveToFirst()) continue;

			        long _ac = stc.getLong(4);
			        long __amount = stc.getLong(3);
					
	        		long _templ_date = stc.getLong(1);
	        		Calendar __c = Calendar.getInstance();
	        		
	               	__c.setTimeInMillis(_templ_date);
	        		int _templ_day = __c.get(Calendar.DAY_OF_MONTH);
	        		
					long _transf_ac = stc.getLong(12);
					
					switch(_PeriodType){
						//case 0:Once only  	   
						case 0:
							if(_forecastdate>=dt){
					        	// The compound += casts the long-times-double product back to long
					        	// and drops the fraction: 1050 hundredths at rate 0.333 adds 349.
					        	_forecasttotal+=(__amount*getCurrExcRate(_ac));
			        		}
							break;
			        	//case 1:Daily 
						case 1:
							// rn counts the amounts added, so a limited rule stops after its
							// remaining count; 86400000 ms is one day.
							long xdt = dt;
							for(int rn=0 ;
									xdt<=_forecastdate&&(rn<_RepeatNum||__Always) ;
									rn++){		        		
	        	
					        		_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								xdt += 86400000L;
			        		}	
							break;
			        	//case 2:Every N days
						case 2: 
							xdt = dt;

							for(int rn=0 ;
									xdt<=_forecastdate&&(rn<_RepeatNum||__Always);
									rn++){
		        		
								_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								// Each step is DaysNum days of 86400000 ms; a step of 10 adds
								// 864000000 ms.
								xdt += (_DaysNum*86400000L);
			        		}
							break;
						//case 3:Weekly 
						case 3:
							xdt = dt;

							for(int rn=0;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
        							_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								// 604800000 ms is seven days.
								xdt += 604800000L;

			        		}
							break;
						//case 4:Every 2 weeks 
						case 4:
							xdt = dt;

							for(int rn=0;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								// 1209600000 ms is fourteen days.
								xdt += 1209600000L;
			        		}
							break;
			        	//case 5:Semimonthly 
						case 5:
							// The steps below work from the first of the two days in a month, so a
							// template on the 20th goes on the 5th and the 20th.
							_templ_day = (_templ_day - 1) % 15 + 1;
							xdt = dt;
							Calendar c;
								int rn=0;
							c = Calendar.getInstance();
							// c starts at dt. Each pass reads the date just counted back into c
							// and sets the next one, which the for update copies into xdt before
							// the loop test.
							c.setTimeInMillis(xdt);

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									xdt=c.getTimeInMillis(),rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								c.setTimeInMillis(xdt);

								// Calendar months are zero-based: 1 is February and 2 is March.
								// Outside February, a date before the 16th moves 15 days on, and a
								// later date jumps to the first of the two days in the next month. Example
								// with template day 15: Jan 15, Jan 30, Feb 15, Mar 1, Mar 15, Mar
								// 30, Apr 15.
								if(c.get(Calendar.MONTH)==2){
					        		
									// A 1 March reached from February's 14th or 15th goes back to
									// that template day. With template day 1 the test fails and
									// the date moves on 15 days as usual, to 16 March.
									if(c.get(Calendar.DAY_OF_MONTH)==1&&(_templ_day==14||_templ_day==15)){
										c.set(Calendar.DAY_OF_MONTH, _templ_day);
									}else
					        		if(c.get(Calendar.DAY_OF_MONTH)>=16){
					        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
										c.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}else{
					        			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
					        		}

								}else if(c.get(Calendar.MONTH)==1){

									// In February a 14th or 15th moves to 1 March rather than
									// adding 15 days. A later day jumps to the template day in
									// March, so template day 10 gives Feb 10, Feb 25, Mar 10.
									if(c.get(Calendar.DAY_OF_MONTH)==14||c.get(Calendar.DAY_OF_MONTH)==15){
					        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
										c.set(Calendar.DAY_OF_MONTH, 1);
									}else
										if(c.get(Calendar.DAY_OF_MONTH)<14){
											c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
						        		}else{
						        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
											c.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
								}else {
									
									if(c.get(Calendar.DAY_OF_MONTH)<16){
										c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
									}else{
				        				c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
										c.set(Calendar.DAY_OF_MONTH, _templ_day);
									}
									
								}

			        		}
							break;
						//case 6:Every 4 weeks 
						case 6:
							xdt = dt;

							for(rn=0;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
        							_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								// 2419200000 ms is 28 days, so this rule falls on a different day
								// of the month over time, unlike the monthly rule.
								xdt += 2419200000L;
			        		}
							break;				        	
			        	//case 7: Monthly 
						case 7: 
							xdt = dt;
							Calendar mc;
							mc = Calendar.getInstance();

							for(rn=0;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								// Moving to day 1 before adding a month stops the lenient Calendar
								// from spilling over, since 31 January plus one month would
								// otherwise land in early March. The template day is then clamped
								// to the new month's length, so a template on the 31st gives Jan
								// 31, Feb 28 (29 in leap years), Mar 31.
								mc.setTimeInMillis(xdt);
								mc.set(Calendar.DAY_OF_MONTH, 1);
								mc.set(Calendar.MONTH, mc.get(Calendar.MONTH)+1);
			        		
					        		if(_templ_day>mc.getActualMaximum(Calendar.DAY_OF_MONTH)){
					        			mc.set(Calendar.DAY_OF_MONTH, mc.getActualMaximum(Calendar.DAY_OF_MONTH));
					        		}else{
					        			mc.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}
								xdt = mc.getTimeInMillis();
			        		}
							break;
						//case 8: last day of month 
						case 8: 
							xdt = dt;
							Calendar lc;
								rn=0;
							lc = Calendar.getInstance();
							lc.setTimeInMillis(xdt);
							// The first date is first moved to the last day of dt's month. Each
							// step then goes to day 1 of the next month and on to its last day,
							// giving Jan 31, Feb 28, Mar 31.
							lc.set(Calendar.DAY_OF_MONTH, lc.getActualMaximum(Calendar.DAY_OF_MONTH));
							xdt =lc.getTimeInMillis();

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								lc.setTimeInMillis(xdt);
								lc.set(Calendar.DAY_OF_MONTH, 1);
								lc.set(Calendar.MONTH, lc.get(Calendar.MONTH)+1);
			        		
								lc.set(Calendar.DAY_OF_MONTH, lc.getActualMaximum(Calendar.DAY_OF_MONTH));
								xdt =lc.getTimeInMillis();
			        		}
							break;
						//case 9: Every 2 months  
						case 9: 
							xdt = dt;
							Calendar m2c;
							rn=0;
							m2c = Calendar.getInstance();

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								m2c.setTimeInMillis(xdt);
								m2c.set(Calendar.DAY_OF_MONTH, 1);
								// Same clamping with a two-month step: a template on the 31st
								// starting Jan 31 gives Mar 31, May 31, Jul 31.
								m2c.set(Calendar.MONTH, m2c.get(Calendar.MONTH)+2);
			        		
					        		if(_templ_day>m2c.getActualMaximum(Calendar.DAY_OF_MONTH)){
					        			m2c.set(Calendar.DAY_OF_MONTH, m2c.getActualMaximum(Calendar.DAY_OF_MONTH));
					        		}else{
					        			m2c.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}
								xdt =m2c.getTimeInMillis();
			        		}
							break;
						//case 10: Quarterly 
						case 10: 
							xdt = dt;
							Calendar qc;
							rn=0;
							qc = Calendar.getInstance();

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        						_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								qc.setTimeInMillis(xdt);
								qc.set(Calendar.DAY_OF_MONTH, 1);
								// A three-month step. A template on the 31st from Jan 31 gives Apr
								// 30, then Jul 31, because each step starts again from the
								// template day and not from the clamped one.
								qc.set(Calendar.MONTH, qc.get(Calendar.MONTH)+3);
			        		
					        		if(_templ_day>qc.getActualMaximum(Calendar.DAY_OF_MONTH)){
					        			qc.set(Calendar.DAY_OF_MONTH, qc.getActualMaximum(Calendar.DAY_OF_MONTH));
					        		}else{
					        			qc.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}
								xdt =qc.getTimeInMillis();
			        		}
							break;
			        		
						//case 11: Every 6 months 
						case 11: 
							xdt = dt;
							Calendar h6c;
							rn=0;
							h6c = Calendar.getInstance();

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        					_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								h6c.setTimeInMillis(xdt);
								h6c.set(Calendar.DAY_OF_MONTH, 1);
								// A six-month step: Aug 31 gives Feb 28, then Aug 31 again.
								h6c.set(Calendar.MONTH, h6c.get(Calendar.MONTH)+6);
			        		
					        		if(_templ_day>h6c.getActualMaximum(Calendar.DAY_OF_MONTH)){
					        			h6c.set(Calendar.DAY_OF_MONTH, h6c.getActualMaximum(Calendar.DAY_OF_MONTH));
					        		}else{
					        			h6c.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}
								xdt =h6c.getTimeInMillis();
			        		}
							break;
			        	//case 12:Every Year 
						case 12:
							xdt = dt;
							Calendar yc;
							rn=0;
							yc = Calendar.getInstance();

							for(;
									xdt<=_forecastdate&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
									rn++){
		        		
	        					_forecasttotal+=(__amount*getCurrExcRate(_ac));
								
								yc.setTimeInMillis(xdt);
								yc.set(Calendar.DAY_OF_MONTH, 1);
								// Adding 12 to MONTH rolls into the next year through the lenient
								// Calendar. A template on 29 February falls on 28 February in
								// common years and on the 29th in leap years.
								yc.set(Calendar.MONTH, yc.get(Calendar.MONTH)+12);
			        		
					        		if(_templ_day>yc.getActualMaximum(Calendar.DAY_OF_MONTH)){
					        			yc.set(Calendar.DAY_OF_MONTH, yc.getActualMaximum(Calendar.DAY_OF_MONTH));
					        		}else{
					        			yc.set(Calendar.DAY_OF_MONTH, _templ_day);
					        		}
								xdt =yc.getTimeInMillis();
			        		}
							break;				
						default:
							break;
					}
			    }
	        } while (strc.moveToNext()); 
		}
	}
    
	/**
	 * Rebuilds the template list. Each template row is joined to its repeat rule and to its marker
	 * exception, the row with negative Flags that check_new and copyTrans create with -1, and the
	 * marker's date is shown as the template's date. Indexes 14 to 16 assume that t.* supplies
	 * columns 0 to 13.
	 */
	private void fillData() {
		template_adapter.delAllItems();
		String p_query;
		String[] p_args = null;
		// With a specific group, the join through ScheduledTransGroup keeps only that group's
		// members, and the name is passed as a bound argument.
		if(selectedSchedulGroup.equals(getString(R.string.All_Shedulers))){
			p_query="SELECT t.*,x.Datetime,r.PeriodType,r.Flags FROM Transactions AS t,TransException AS x,ScheduledTransRepeat AS r"+
				" WHERE "+
				"  t.Desc=-2 AND "+
				"t._id=x.Transaction_id AND "+
				"x.Flags<0 AND "+
				"t._id=r.Transaction_id";
		}else{
			p_query="SELECT t.*,x.Datetime,r.PeriodType,r.Flags FROM Transactions AS t,TransException AS x,ScheduledTransGroup AS g,ScheduledTransRepeat AS r"+
 				" WHERE "+
				"  t.Desc=-2 AND "+
				"t._id=x.Transaction_id AND "+
				"x.Flags<0 AND "+
				"g.Desc=? AND "+
				"t._id=g.Transaction_id AND "+
				"t._id=r.Transaction_id";
			p_args = new String[]{selectedSchedulGroup};
		}
		Cursor c =  db.db().rawQuery(p_query,p_args);
		
		
		if (c.moveToFirst()) {
			do {
	              	
				long _trid = c.getLong(0);
				Calendar cal = Calendar.getInstance();
				long _dt =c.getLong(14);
				String _payee =getPayee(c.getLong(2));
				long _am =c.getLong(3);
				long _ac =c.getLong(4);
				long _cat =c.getLong(5);
				String _proj;
				// category -1 marks a transfer: show the target account instead of a project
				if(_cat==-1){
					_proj = "["+getAccount(c.getLong(12))+"]";
				}else _proj = getProject(c.getLong(6));

				// Icon type: 1 when rule bit 0 is clear, 3 for an enabled once-only rule, and 2
				// for any other enabled rule; getView maps each to a drawable.
				long __PeriodType=c.getLong(15);
				long __Flags=c.getLong(16);
				int __type;
				if((__Flags&(1))==0)
					__type=1;
				else {
					if(__PeriodType==0)
						__type=3;
					else
						__type=2;
				}

				template_adapter.addItem(_trid,_dt,_am,_payee,_cat,_proj,_ac,__type);
				
	           } while (c.moveToNext());
        }
		c.close();
		
	}
	
	/**
	 * Lists pending occurrences, oldest first: exception rows with Flags 0 or more, each with the
	 * amount stored on the exception and not on the template. Marker rows with negative Flags are
	 * skipped. This also sets _total, which calc_forecast reads, so it must run before
	 * calc_forecast.
	 */
	private void fillScheduldata() {
		mAdapter.delAllItems();
		Cursor exc;
		
		if(!selectedSchedulGroup.equalsIgnoreCase("")&&
				!selectedSchedulGroup.equalsIgnoreCase(getString(R.string.All_Shedulers))){
			String query = "SELECT t._id,e.Datetime,e.Amount,t.Payee_id,t.Category_id,t.Project_id,t.Account_id,e.Flags,t.AltAmount"+
			" FROM Transactions AS t,TransException AS e,ScheduledTransGroup AS g"+
			" WHERE "+
			"t._id=e.Transaction_id AND "+
			"t._id=g.Transaction_id AND "+
			"g.Desc=?"+
			" ORDER BY e.Datetime ASC";
        	exc = db.db().rawQuery(query, new String[]{selectedSchedulGroup});
		}else{
        	exc = db.db().rawQuery("SELECT t._id,e.Datetime,e.Amount,t.Payee_id,t.Category_id,t.Project_id,t.Account_id,e.Flags,t.AltAmount"+
					" FROM Transactions AS t,TransException AS e"+
					" WHERE "+
					"t._id=e.Transaction_id ORDER BY e.Datetime ASC", null);
	
		}
		_total = 0;
		if (exc.moveToFirst()) {
			do {
				long _trid = exc.getLong(0);
				long _dt = exc.getLong(1);
				long _am = exc.getLong(2);
				String _payee =getPayee(exc.getLong(3));
				long _cat =exc.getLong(4);
				String _proj;
				if(_cat==-1){
					// Column 8, t.AltAmount, is looked up as the target account when the category
					// is -1.
					_proj = "["+getAccount(exc.getLong(8))+"]";
				}else _proj = getProject(exc.getLong(5));
				long _ac = exc.getLong(6);
				if(exc.getLong(7)>=0){
					// Type 0 gives occurrences the same icon that getView uses for once-only
					// templates.
					mAdapter.addItem(_trid, _dt,_am,_payee,_cat,_proj,_ac,0);
					if(_forecastdate>=_dt){
    					// Converted to the default currency; the += drops the fraction, as in
    					// calc_forecast.
    					_total+=(_am*getCurrExcRate(_ac));
					}
				}
				
				} while (exc.moveToNext());
        }
		exc.close();
		
	}
	
	/**
	 * Posts every occurrence due by the end of today, at most once a day unless
	 * last_checked_scheduled_date is reset to 0, as onActivityResult does after edits. Each
	 * enabled rule is walked from its next pending date. An occurrence becomes a real transaction
	 * when bit 1 of Flags is set and the template is neither a transfer nor a split. Otherwise it
	 * is stored as a pending exception with the template's amount. The next pending date and the
	 * remaining count are then written back, so the next pass resumes where this one stopped.
	 */
	public void check_new(){

		long __data = Cash_Organizer.app_preferences.getLong("last_checked_scheduled_date", 0);
		
		if(__data<_Datetime){
			
			Cursor strc = db.getAllScheduledTransRepeat();
			if (strc.moveToFirst()) { 
	        	do { 
	        		long _Scheduled_Trans_Repeat_id = strc.getLong(0);
	        		long _Sched_Trans_id    = strc.getLong(1);
					int _PeriodType = (int)strc.getLong(2);
					long word = strc.getLong(3);
					long _RepeatNum = word & 0x0000ffff;
					long _DaysNum = (word >> 16)&0x0000ffff;
					long _Flags = strc.getLong(4);
					
					long dt = db.getTransExceptionLastDate(_Sched_Trans_id);
					
					// A negative date means the rule has no marker yet. One is inserted at the
					// template's own date with amount 0 and flag -1, which also gives fillData a
					// row to join, and the walk starts from that date.
					if(dt<0){
				    	Cursor __tc = db.getTransRaw(_Sched_Trans_id);
			    		if (__tc.moveToFirst()) { 
			    			long __dt = __tc.getLong(1);
			    			db.insertTransException(__dt,_Sched_Trans_id,0,-1);
			    			dt = __dt;
			    		}
			    		__tc.close();
					}
					if((_Flags&(1))>0){
						
						boolean __Always = false;
						if((_Flags&(1<<2))>0){
							__Always = true;
						}

						// Bit 1 of Flags asks for real transactions instead of pending
						// occurrences.
						boolean __Create_automatically = false;
						if((_Flags&(1<<1))>0){
							__Create_automatically = true;
						}
						
						Cursor stc = db.getTransRaw(_Sched_Trans_id);//trans
						if (!stc.moveToFirst()) { stc.close(); continue; }
						    	        		
    	        		long _templ_date = stc.getLong(1);
    	        		Calendar __c = Calendar.getInstance();
    	        		
    	               	__c.setTimeInMillis(_templ_date);
    	        		int _templ_day = __c.get(Calendar.DAY_OF_MONTH);
    	        		
						boolean _not_transf_split = false;
						
						long _cat = stc.getLong(5);
						long _transf_ac = stc.getLong(12);
						
						// Only a template with a category of 0 or more and no transfer account is
						// posted automatically. Category -1 is a transfer and -2 a split, as
						// getView shows, so a template with category 5 and transfer account 0
						// qualifies.
						if(_cat>=0&&_transf_ac==0)_not_transf_split = true;
						
						
						switch(_PeriodType){
							//case 0:Once only  	   
							case 0:
								// A once-only rule is handled when due and then rewritten with
								// word 0 and Flags 0. Clearing bit 0 drops it from every later
								// pass and gives it the stop icon in the template list.
								if(_Datetime>=dt){

					        		if(__Create_automatically&&_not_transf_split){
					        			createTrans(dt,_Sched_Trans_id);
					        		}
					        		else{

					        			db.insertTransException(dt,_Sched_Trans_id,stc.getLong(3),0);
					        		}
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,0,0);
				        		}
								
								break;
				        	//case 1:Daily 
							case 1:
								long xdt = dt;
								int rn;
								for(rn=0 ;
										xdt<=_Datetime&&(rn<_RepeatNum||__Always) ;
										rn++){		        		
		        	
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else {
						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									xdt += 86400000L;
				        		}
								// Runs only when at least one occurrence was handled. xdt is now
								// the date after the last one handled and is stored as the next
								// pending date.
								if(rn>0){
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									// The remaining count is packed again with the day step. The
									// (short) casts bind before the masks, so each part is cut
									// back to 16 bits. For example, DaysNum 10 and RepeatNum 5
									// with 2 handled gives (10 << 16) + 3 = 655363. Rules without
									// a limit keep their word.
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}
								}									
								break;
				        	//case 2:Every N days
							case 2: 
								xdt = dt;

								for(rn=0;
										xdt<=_Datetime&&(rn<_RepeatNum||__Always);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									xdt += (_DaysNum*86400000L);
				        		}
								if(rn>0){										
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
							//case 3:Weekly 
							case 3:
								xdt = dt;

								for(rn=0;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{
						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									xdt += 604800000L;
				        		}
								if(rn>0){
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}
								}
								break;
							//case 4:Every 2 weeks 
							case 4:
								xdt = dt;

								for(rn=0;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									xdt += 1209600000L;
				        		}
								if(rn>0){										
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
				        	//case 5:Semimonthly 
							case 5:
								// As in calc_forecast: the first of the month's two days.
								_templ_day = (_templ_day - 1) % 15 + 1;
								// The same semimonthly stepping as in calc_forecast, here posting
								// each date instead of summing it.
								xdt = dt;
								Calendar c;
 								rn=0;
								c = Calendar.getInstance();
								c.setTimeInMillis(xdt);

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										xdt=c.getTimeInMillis(),rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}

		        						c.setTimeInMillis(xdt);

									if(c.get(Calendar.MONTH)==2){
						        		
										if(c.get(Calendar.DAY_OF_MONTH)==1&&(_templ_day==14||_templ_day==15)){
											c.set(Calendar.DAY_OF_MONTH, _templ_day);
										}else
						        		if(c.get(Calendar.DAY_OF_MONTH)>=16){
						        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
											c.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}else{
						        			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
						        		}

									}else if(c.get(Calendar.MONTH)==1){

										if(c.get(Calendar.DAY_OF_MONTH)==14||c.get(Calendar.DAY_OF_MONTH)==15){
						        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
											c.set(Calendar.DAY_OF_MONTH, 1);
										}else
											if(c.get(Calendar.DAY_OF_MONTH)<14){
												c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
							        		}else{
							        			c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
												c.set(Calendar.DAY_OF_MONTH, _templ_day);
							        		}
									}else {
										
										if(c.get(Calendar.DAY_OF_MONTH)<16){
											c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)+15);
										}else{
					        				c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);
											c.set(Calendar.DAY_OF_MONTH, _templ_day);
										}
										
									}

				        		}
								if(rn>0){										
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
							//case 6:Every 4 weeks 
							case 6:
								xdt = dt;

								for(rn=0;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									xdt += 2419200000L;
				        		}
								if(rn>0){										

								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;				        	
				        	//case 7: Monthly 
							case 7: 
								xdt = dt;
								Calendar mc;
								mc = Calendar.getInstance();

								for(rn=0;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									mc.setTimeInMillis(xdt);
									mc.set(Calendar.DAY_OF_MONTH, 1);
									mc.set(Calendar.MONTH, mc.get(Calendar.MONTH)+1);
				        		
						        		if(_templ_day>mc.getActualMaximum(Calendar.DAY_OF_MONTH)){
						        			mc.set(Calendar.DAY_OF_MONTH, mc.getActualMaximum(Calendar.DAY_OF_MONTH));
						        		}else{
						        			mc.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
									xdt = mc.getTimeInMillis();
				        		}
								if(rn>0){										
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
							//case 8: last day of month 
							case 8: 
								xdt = dt;
								Calendar lc;
 								rn=0;
								lc = Calendar.getInstance();
								lc.setTimeInMillis(xdt);
								lc.set(Calendar.DAY_OF_MONTH, lc.getActualMaximum(Calendar.DAY_OF_MONTH));
								xdt =lc.getTimeInMillis();

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									lc.setTimeInMillis(xdt);
									lc.set(Calendar.DAY_OF_MONTH, 1);
									lc.set(Calendar.MONTH, lc.get(Calendar.MONTH)+1);
				        		
									lc.set(Calendar.DAY_OF_MONTH, lc.getActualMaximum(Calendar.DAY_OF_MONTH));
									xdt =lc.getTimeInMillis();
				        		}
								if(rn>0){											
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
							//case 9: Every 2 months  
							case 9: 
								xdt = dt;
								Calendar m2c;
								rn=0;
								m2c = Calendar.getInstance();

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									m2c.setTimeInMillis(xdt);
									m2c.set(Calendar.DAY_OF_MONTH, 1);
									m2c.set(Calendar.MONTH, m2c.get(Calendar.MONTH)+2);
				        		
						        		if(_templ_day>m2c.getActualMaximum(Calendar.DAY_OF_MONTH)){
						        			m2c.set(Calendar.DAY_OF_MONTH, m2c.getActualMaximum(Calendar.DAY_OF_MONTH));
						        		}else{
						        			m2c.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
									xdt =m2c.getTimeInMillis();
				        		}
								if(rn>0){											
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
							//case 10: Quarterly 
							case 10: 
								xdt = dt;
								Calendar qc;
								rn=0;
								qc = Calendar.getInstance();

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									qc.setTimeInMillis(xdt);
									qc.set(Calendar.DAY_OF_MONTH, 1);
									qc.set(Calendar.MONTH, qc.get(Calendar.MONTH)+3);
				        		
						        		if(_templ_day>qc.getActualMaximum(Calendar.DAY_OF_MONTH)){
						        			qc.set(Calendar.DAY_OF_MONTH, qc.getActualMaximum(Calendar.DAY_OF_MONTH));
						        		}else{
						        			qc.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
									xdt =qc.getTimeInMillis();
				        		}
								if(rn>0){											
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
				        		
							//case 11: Every 6 months 
							case 11: 
								xdt = dt;
								Calendar h6c;
								rn=0;
								h6c = Calendar.getInstance();

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									h6c.setTimeInMillis(xdt);
									h6c.set(Calendar.DAY_OF_MONTH, 1);
									h6c.set(Calendar.MONTH, h6c.get(Calendar.MONTH)+6);
				        		
						        		if(_templ_day>h6c.getActualMaximum(Calendar.DAY_OF_MONTH)){
						        			h6c.set(Calendar.DAY_OF_MONTH, h6c.getActualMaximum(Calendar.DAY_OF_MONTH));
						        		}else{
						        			h6c.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
									xdt =h6c.getTimeInMillis();
				        		}
								if(rn>0){											
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;
				        	//case 12:Every Year 
							case 12:
								xdt = dt;
								Calendar yc;
								rn=0;
								yc = Calendar.getInstance();

								for(;
										xdt<=_Datetime&&(rn<_RepeatNum||(_Flags&(1<<2))>0);
										rn++){
			        		
						        		if(__Create_automatically&&_not_transf_split){
						        			createTrans(xdt,_Sched_Trans_id);
						        		}
						        		else{

						        			db.insertTransException(xdt,_Sched_Trans_id,stc.getLong(3),0);
						        		}
									
									yc.setTimeInMillis(xdt);
									yc.set(Calendar.DAY_OF_MONTH, 1);
									yc.set(Calendar.MONTH, yc.get(Calendar.MONTH)+12);
				        		
						        		if(_templ_day>yc.getActualMaximum(Calendar.DAY_OF_MONTH)){
						        			yc.set(Calendar.DAY_OF_MONTH, yc.getActualMaximum(Calendar.DAY_OF_MONTH));
						        		}else{
						        			yc.set(Calendar.DAY_OF_MONTH, _templ_day);
						        		}
									xdt =yc.getTimeInMillis();
				        		}
								if(rn>0){											
								db.setTransExceptionLastDate(_Sched_Trans_id,xdt);
								if(!__Always){
									long word1 = (((short) _DaysNum&0x0000ffff)<<16)+((short)(_RepeatNum-rn)&0x0000ffff);
									db.updateScheduledTransRepeat(_Scheduled_Trans_Repeat_id,_Sched_Trans_id,_PeriodType,word1,_Flags);
								}									
								}
								break;				
							default:
								break;
						}
						// Each template cursor is closed after its rule is handled; the skip path
						// above closes its own cursor before continue.
						stc.close();
				    }
		        } while (strc.moveToNext()); 
				
				// The run date is saved only inside the moveToFirst branch, so with no rule rows
				// at all the check runs again on every load.
				SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit(); 
				editor.putLong("last_checked_scheduled_date", _Datetime);
				editor.commit();				
	    	}
			strc.close();
		    
		}
		
	}
	
	
/**
 * Copies the template's payee, amount, account, category, project, transfer account and text
 * columns 7 to 9 into a new transaction on the given date. It then raises reload flags so the
 * budget and account screens refresh. Nothing happens when the template row is gone.
 */
public void createTrans(long _dt, long _Sched_Trans_id){

	Cursor __c = db.getTransRaw(_Sched_Trans_id);
	if (__c.moveToFirst()) {
		
		long _payee = __c.getLong(2);
		long _am = __c.getLong(3);
		
		long _ac = __c.getLong(4);
		long _cat = __c.getLong(5);
		long _proj = __c.getLong(6);
		long _transf_ac = __c.getLong(12);
		
		db.insertTrans( _dt,
		_payee,
		_am,
		_ac,
		_cat,
		_proj, 
    __c.getString(7),
    __c.getString(8),
    __c.getString(9),
		0,
		0,
		_transf_ac,0);
		
		SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit(); 
		editor.putLong("Budget_reload", 1);
		editor.putLong("account_list_reload", 1);
		editor.putLong("account reload", 1);
		editor.commit();
		
	}
	
}
	
	/**
	 * The menu items depend on the mode at the moment of the long press, and only templates offer
	 * copy and move.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

	    if(istemplate){
	    	menu.setHeaderTitle(getString(R.string.Transaction_template));
			menu.add(0, EDIT_TEMPLATE_REQUEST, 0, getString(R.string.Edit_Transaction_Template));
			menu.add(0, COPY_TEMPLATE_REQUEST, 0, getString(R.string.Copy_Transaction_Template));
			menu.add(0, MOVE_TEMPLATE_REQUEST, 0, getString(R.string.Move_Transaction_Template));
			menu.add(0, DELETE_TEMPLATE_REQUEST, 0, getString(R.string.Delete_Transaction_Template));
	    }else{
	    	menu.setHeaderTitle(getString(R.string.Scheduled_Transaction));
			menu.add(0, EDIT_SCHEDULED_TRANS_REQUEST, 0, getString(R.string.Edit_Scheduled_Transaction));
			menu.add(0, DELETE_SCHEDULED_TRANS_REQUEST, 0, getString(R.string.Delete_Scheduled_Transaction));
	    }
		menu.add(0, 0, 0,getString(R.string.Close_menu));
	    
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    super.onContextItemSelected(item);
	    
		switch(item.getItemId()) {
		
			case EDIT_TEMPLATE_REQUEST:
		    	// Errors while opening the editor are swallowed, and the item still counts as
		    	// handled.
		    	try{
		    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	
				editTrans(mi.position);
		    	} catch (Exception e) {}
		    	return true;
			case COPY_TEMPLATE_REQUEST:
		    	AdapterView.AdapterContextMenuInfo miallCData = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	try{
			    	long _id = template_adapter.getItemId(miallCData.position);
					copyTrans(_id);
		    	} catch (Exception e) {}
		    	return true;
			case MOVE_TEMPLATE_REQUEST:
		    	AdapterView.AdapterContextMenuInfo miallMData = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	
		    	long _idMT = template_adapter.getItemId(miallMData.position);
		    	move_to_group(_idMT);
		    	
		    	return true;			
		    case DELETE_TEMPLATE_REQUEST:
		    	AdapterView.AdapterContextMenuInfo miallDData = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	long _id = template_adapter.getItemId(miallDData.position);
				delTrans(_id);
		    	
		    	return true;
		    // The occurrence date is sent under the _Account_id key, the same way editTrans sends
		    // it.
		    case EDIT_SCHEDULED_TRANS_REQUEST:
		    	try{
		    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	long _id_s = mAdapter.getItemId(mi.position);
		    	long _datatime = mAdapter.getItem(mi.position).date;
		    	
		    	Intent i = new Intent(this, SchedulExcepTransTabs.class);
				i.putExtra("_id", _id_s);
				i.putExtra("_Account_id", _datatime);
				startActivityForResult(i, EDIT_SCHEDULED_TRANS_REQUEST);
		    	} catch (Exception e) {}
			  return true;  
			case DELETE_SCHEDULED_TRANS_REQUEST:
		    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    	// Id and date are captured in finals before the dialog, so the occurrence removed
		    	// is the one that was pressed even if the list reloads in the meantime.
		    	final long _id_s = mAdapter.getItemId(mi.position);
		    	final long _datatime = mAdapter.getItem(mi.position).date;
		    	
				
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.Delete_Scheduled_Transaction)+"?")
				.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
						
						delTransException(_id_s,_datatime);
					}})
				.setNegativeButton(getString(R.string.No), null)
				.show();
			  return true;
		}
	return false;
	}
	
	/**
	 * Offers every group except the current one, plus the All entry when a specific group is
	 * shown. Choosing a group removes the template from the current group, if that is a specific
	 * one, and adds it to the chosen group; choosing All only removes it. The dialog is built only
	 * when the group query returns at least one row.
	 */
	public void move_to_group(final long __id){
		int selpos=-1;
		final SchedulGroupArrayAdapter  mScedulGroupAdapter = new SchedulGroupArrayAdapter(this,0);
		
		if(!selectedSchedulGroup.equals(getString(R.string.All_Shedulers)))
			mScedulGroupAdapter.addItem(0,getString(R.string.All_Shedulers),false);
		
		Cursor sgc = db.getAllScheduledTransGroups();
		
        if (sgc.moveToFirst()) {
        	
        	do { 
        		
				if(!sgc.getString(0).equalsIgnoreCase(selectedSchedulGroup))
        			mScedulGroupAdapter.addItem(0,sgc.getString(0),false);

	        } while (sgc.moveToNext());
	    
	        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        
	        alt_bld.setCancelable(true);
	        
	        // -1 leaves every choice unchecked when the dialog opens.
	        alt_bld.setSingleChoiceItems(mScedulGroupAdapter,selpos,new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
		        		if(!selectedSchedulGroup.equals(getString(R.string.All_Shedulers))){
			        		db.deleteScheduledTransFromScheduledTransGroup(__id);
			        	}
		        		
		        		if(!mScedulGroupAdapter.getDesc(which).equals(getString(R.string.All_Shedulers))){
			        		db.deleteScheduledTransFromScheduledTransGroup(__id);
				        	db.insertScheduledTransGroup(mScedulGroupAdapter.getDesc(which), __id);
		        		}	
		        	
			    		if(bg!=null)bg.cancel(true);
			   	    	bg = new backgroundLoadListView();
				    	bg.execute();
		      
				        dialog.cancel();
			        }
			    });    
	        
	        final AlertDialog alert = alt_bld.create();
		    alert.show();
    	}
		
	}
	
	/**
	 * Deletes the one exception row that matches the template id and date, then clears both
	 * adapters and reloads. Nothing happens when no row matches.
	 */
	public void delTransException(final long __id, long __date){
				
		Cursor _texc = db.getTransExceptionByTransIdDate(__id, __date);
		if(_texc.moveToFirst()){
			db.deleteTransException(_texc.getLong(0));
			mAdapter.delAllItems();
			template_adapter.delAllItems();
			
			if(bg!=null)bg.cancel(true);
	  	    bg = new backgroundLoadListView();
	  	    bg.execute();
		    
		    SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit(); 
			editor.putLong("account reload", 1);
			editor.commit();
		}
	}
	
	/**
	 * Templates open in the template editor; occurrences open in the occurrence editor with their
	 * date, so the editor can find the exact exception row.
	 */
	public void editTrans(int __pos){
    	    		
		if(istemplate){
    		long __id = template_adapter.getItemId(__pos);
			Intent i = new Intent(this, SchedulTransTabs.class);
			i.putExtra("_id", __id);
			i.putExtra("_Schedul_group_id", _accId);
			startActivityForResult(i, EDIT_TEMPLATE_REQUEST);
    	}else{
			long _id = mAdapter.getItemId(__pos);
			long _datatime = mAdapter.getItem(__pos).date;
			
			Intent i = new Intent(this, SchedulExcepTransTabs.class);
			i.putExtra("_id", _id);
			i.putExtra("_Account_id", _datatime);
			startActivityForResult(i, EDIT_SCHEDULED_TRANS_REQUEST);
    	}
	}
	
	/**
	 * After confirmation, removes the rule, every exception, the group membership and finally the
	 * template row, then reloads. onActivityResult also calls this for an unconfirmed copy, so the
	 * user is asked there as well.
	 */
	public void delTrans(final long __id){
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.Delete_Transaction_Template)+"?")
		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				
				db.deleteScheduledTransRepeat(__id);
				db.deleteTransExceptionByTransId(__id);
				db.deleteScheduledTransFromScheduledTransGroup(__id);
				db.deleteScheduledTrans(__id);
				
				if(bg!=null)bg.cancel(true);
		  	    bg = new backgroundLoadListView();
		  	    bg.execute();

			    SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit(); 
				editor.putLong("account reload", 1);
				editor.commit();
			}})
		.setNegativeButton(getString(R.string.No), null)
		.show();
	}
		
	/**
	 * Makes a new template from an existing one with the same columns, dated now plus the zone
	 * offset. It also gets a fresh marker exception, a copy of the repeat row with its packed word
	 * and flags unchanged, and copies of the splits. The copy joins the current group and opens in
	 * the editor; onActivityResult removes it through delTrans if the edit is not confirmed.
	 */
	public void copyTrans(long __id){
		
		Cursor tc = db.getTransRaw(__id);
		
		if (tc.moveToFirst()) { 
		
			Date d = new Date();
	    	Calendar cal = Calendar.getInstance(); 		
			// The zone offset is added here and subtracted again in getView, so the date shows the
			// local time of the copy.
			long __Datetime = d.getTime()+cal.get(Calendar.ZONE_OFFSET);
			
			long _rowId=tc.getLong(0);

			long __Payee_id=tc.getLong(2);
			long __Amount=tc.getLong(3);
			long __Account_id=tc.getLong(4);
			long __Category_id=tc.getLong(5);
			long __Project_id=tc.getLong(6);
			String __Contact=tc.getString(7);
			String __Number=tc.getString(8);
			String __Note=tc.getString(9);
			int __Desc=tc.getInt(10);
			long __bal=tc.getLong(11);
			long __Transf_Account_id=tc.getLong(12);
					
			_copyid = db.insertScheduledTrans(__Datetime, __Payee_id, __Amount, __Account_id, __Category_id, 
					__Project_id, __Contact, __Number, __Note, __Desc,__bal,__Transf_Account_id,0);
			
			//exception
	        db.insertTransException(__Datetime,_copyid,0,-1);
					
			//repeat
			Cursor strc = db.getScheduledTransRepeat(__id);
			if (strc.moveToFirst()) {
				long __PeriodType = strc.getLong(2);
				long __RepeatNum = strc.getLong(3);
				long __Flags = strc.getLong(4);
				db.insertScheduledTransRepeat(_copyid,__PeriodType,__RepeatNum,__Flags);
			}
			
			//splits
			if(__Category_id!=-1||__Transf_Account_id<=0){
			
				Cursor transs = db.getTransSplitByTrans(__id);
			    
				if (transs.moveToFirst()) {
			        
			  	    do {
			  	    	long __samount =transs.getLong(2);
			  	    	long __scatid =transs.getLong(3);
			  	    	long __sproject_id =transs.getLong(4);
			  	    	String __snote =transs.getString(5);
			  	    	
			  	        db.insertTransSlit(_copyid,__samount,__scatid,__sproject_id,__snote);
			  	    } while (transs.moveToNext());
		        }
			}
			if(!selectedSchedulGroup.equalsIgnoreCase("")&&
					!selectedSchedulGroup.equalsIgnoreCase(getString(R.string.All_Shedulers))){
				db.insertScheduledTransGroup(selectedSchedulGroup, _copyid);
			}			
			
			Intent i = new Intent(this, SchedulTransTabs.class);
			i.putExtra("_id", _copyid);
			i.putExtra("_Schedul_group_id", _accId);
			startActivityForResult(i, COPY_TEMPLATE_REQUEST);
		}
	}

	
	/**
	 * Results that may change a rule reset last_checked_scheduled_date to 0, so the reload's
	 * check_new posts occurrences for the new or edited rule at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
		if(requestCode == NEW_SCHEDULED_TRANS_REQUEST) { 
	    	if (resultCode == Activity.RESULT_OK) {
	    		    		
	    		// The editor returns the new template's id, and it is added to the current group
	    		// when a specific one is selected.
	    		long __id = data.getExtras().getLong("_id", -1);
	    		
				if(!selectedSchedulGroup.equalsIgnoreCase("")&&
						!selectedSchedulGroup.equalsIgnoreCase(getString(R.string.All_Shedulers))){
					db.insertScheduledTransGroup(selectedSchedulGroup, __id);
				}
				
		    	SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
		    	editor.putLong("last_checked_scheduled_date", 0);
		    	editor.putLong("account reload", 1);
		    	editor.commit();
				
	    		if(bg!=null)bg.cancel(true);
		    	bg = new backgroundLoadListView();
		    	bg.execute();
		    	
	    	}
		} else if(requestCode == EDIT_TEMPLATE_REQUEST) { 
	    	if (resultCode == Activity.RESULT_OK) {
	    		
			    SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
				editor.putLong("last_checked_scheduled_date", 0);
				editor.putLong("account reload", 1);
				editor.commit();
				
	    		if(bg!=null)bg.cancel(true);
				bg = new backgroundLoadListView();
				bg.execute();  

	    	}
		}else if(requestCode == SELECT_SCHEDULED_GROUP_REQUEST) { 
	    	if (resultCode == Activity.RESULT_OK) {
				// A chosen group replaces the filter, and both adapters are emptied before the
				// reload refills them.
				selectedSchedulGroup =data.getExtras().getString(SELECTEDSCHEDULGROUP);

	   			filter_tv.setText(selectedSchedulGroup);

	   			template_adapter.delAllItems();
	   			mAdapter.delAllItems();
				if(bg!=null)bg.cancel(true);
		    	bg = new backgroundLoadListView();
				bg.execute();  
				
	    	}else {
        		// When the picker is dismissed, the current group is looked up again, and the
        		// filter falls back to All if that group no longer exists.
        		Cursor __stg = db.getScheduledTransGroup(selectedSchedulGroup);
    			if (!__stg.moveToFirst()) { 
    				selectedSchedulGroup =getString(R.string.All_Shedulers);
    	   			filter_tv.setText(selectedSchedulGroup);

    	   			template_adapter.delAllItems();
    	   			mAdapter.delAllItems();
    				if(bg!=null)bg.cancel(true);
    		    	bg = new backgroundLoadListView();
    				bg.execute();  
    			}	        		
    		}
		}else if(requestCode == EDIT_SCHEDULED_TRANS_REQUEST) { 
	    	if (resultCode == Activity.RESULT_OK) {
	    		long _id = data.getExtras().getLong("_id");
	    		
	    		if(bg!=null)bg.cancel(true);
		    	bg = new backgroundLoadListView();
		    	bg.execute();
		    	
		    	SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit(); 
			    editor.putLong("account reload", 1);
			    editor.commit();
	    	}
		}else if(requestCode == COPY_TEMPLATE_REQUEST) { 
	    	// An unconfirmed copy is offered for deletion; the check date is reset in both cases
	    	// because the copy's rule already exists.
	    	if (resultCode != Activity.RESULT_OK) {
	    		delTrans(_copyid);
	    	}
	    	SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
	    	editor.putLong("last_checked_scheduled_date", 0);
	    	editor.commit();
						
			if(bg!=null)bg.cancel(true);
			bg = new backgroundLoadListView();
			bg.execute();
			
    	}
    }
	
	/**
	 * An _id of -1 asks the editor for a new template; the result handler then files it in the
	 * current group.
	 */
	public void createSchedulTrans(){

		Intent i = new Intent(this, SchedulTransTabs.class);
		i.putExtra("_id", -1);
		i.putExtra("_Schedul_group_id", _accId);
		startActivityForResult(i, NEW_SCHEDULED_TRANS_REQUEST);
		
	}
	
    /**
     * Column 4 of the account row is read as its balance, and 0 is returned when no account row
     * exists.
     */
    protected long get_acc_bal(long accid){
    	
    	Cursor acc = db.getAccout(accid);
    	
    	if (acc.moveToFirst()){
     		return (acc.getLong(4));
     	}else return 0;
     	
    }
    
    protected void show_acc_bal(long accid){
    	_balance = get_acc_bal(_accId);
		mTotal.setText("Total: "+twoD.format((double)_balance/100.0)+_symbl);
    }
    
    /**
     * Builds a local list of dates from a rule's template date up to now, for once-only, daily,
     * weekly and two-weekly rules; each of those cases returns from the method after its loop.
     */
    protected void get_all_sheduled_trans(){
    	
		Cursor strc = db.getAllScheduledTransRepeat();
		if (strc.moveToFirst()) { 
			long now = System.currentTimeMillis();
			ArrayList<st_itemdata> stData = new ArrayList<st_itemdata>();
        	do { 
        		long _Sched_Trans_id    = strc.getLong(1);
				int _PeriodType = (int)strc.getLong(2);
				long word = strc.getLong(3);
				long _Flags = strc.getLong(4);
				if((_Flags&0x01)>0){
					Cursor stc = db.getTransRaw(_Sched_Trans_id);
					if(!stc.moveToFirst())return;
							
					long dt = stc.getLong(1);

					switch(_PeriodType){
						//case 0:Once only  	   
						case 0:
							if(now>=dt){
								st_itemdata i = new st_itemdata();
								i.date =dt;
								i.id = stc.getLong(0);
								stData.add(i);
							}
							return;
			        	//case 1:Daily 
						case 1:
							for(long xdt = dt;xdt<=now;
									xdt += 86400000L) {
								st_itemdata i = new st_itemdata();
								i.date =xdt;
								i.id = stc.getLong(0);
								stData.add(i);
				        	}
							return;
						//case 3:Weekly 
						case 3:
							for(long xdt = dt; xdt<=now;
									xdt += 604800000L) {
								st_itemdata i = new st_itemdata();
								i.date =xdt;
								i.id = stc.getLong(0);
								stData.add(i);
				        	}
							return;
						//case 4:Every 2 weeks 
						case 4:
							for(long xdt = dt; xdt<=now;
									xdt += 1209600000L) {
								st_itemdata i = new st_itemdata();
								i.date =xdt;
								i.id = stc.getLong(0);
								stData.add(i);
				        	}
							return;
						default:
							break;
					}
				}
	        } while (strc.moveToNext()); 
        } 
    	
    }
    
  

    public void addPayee(long _id,String _desc){  
	  	payeeItemdata i = new payeeItemdata();
		  	i.id = _id;
		  	i.desc = _desc;
    }
    
    /**
     * Ids of 0 or below, and ids missing from the map, give an empty string. Ids are narrowed to
     * int to match the keys of the shared maps.
     */
    public String getAccount(long _id){
	  	if(_id<=0)return "";
	  	return (accountMap.get((int)_id)!=null?accountMap.get((int)_id):"");	
    }
    
    public String getPayee(long _id){
		if(_id<=0)return "";
		return (payeeMap.get((int)_id)!=null?payeeMap.get((int)_id):"");
    }

    public void addProject(long _id,String _desc){  
	  	payeeItemdata i = new payeeItemdata();
		  	i.id = _id;
		  	i.desc = _desc;
    }
    
    public String getProject(long _id){
    	if(_id<=0)return "";
    	return (projectMap.get((int)_id)!=null?projectMap.get((int)_id):"");
    }
    
    public void addCategory(long _id,String _desc){  
	  	payeeItemdata i = new payeeItemdata();
		  	i.id = _id;
		  	i.desc = _desc;
    }
    
    public String getCategory(long _id) {
    	if(_id<=0)return "";
    	
    	return (categoryMap.get((int)_id)!=null?categoryMap.get((int)_id):"");
    }
    
    /**
     * Appends one account-id-to-symbol pair; init clears the list before refilling it.
     */
    public void addCurrsymbl(long _id,String _desc){  
	  	payeeItemdata i = new payeeItemdata();
		  	i.id = _id;
		  	i.desc = _desc;
		  	mCurrsymbl.add(i);		  	
    }
    
    /**
     * Linear search by account id; the result is empty for ids of 0 or below or when nothing
     * matches.
     */
    public String getCurrsymbl(long _id) {
    	if(_id>0){
			
			for(Iterator<payeeItemdata> i = mCurrsymbl.iterator(); i.hasNext(); ) {
				payeeItemdata currentCurr = i.next();
			    if(currentCurr.id==_id){
			    	return currentCurr.desc;
			    }
			}
	    	return "";
		}else 
			return "";
    }
    
	/**
	 * Both helpers change the given Calendar in place and return it. endOfDay lets a <= comparison
	 * include the whole day.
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
	 * View holder for the rows of the group choice dialog.
	 */
	static class AccViewHolder {
		TextView t;
		RadioButton check;
		TextView bal;
	}
/**
 * Keeps its own list, so getCount, getItem and getView ignore the base ArrayAdapter's storage.
 * getItemId is the position, and getDesc gives the group name that move_to_group reads.
 */
class SchedulGroupArrayAdapter extends ArrayAdapter {
	
		private LayoutInflater mInflater;

		public SchedulGroupArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			// This is the enclosing activity's getSystemService, reachable because this is an
			// inner class.
			mInflater = (LayoutInflater)getSystemService("layout_inflater");
		}

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		

		public class itemdata {
			public int id;
			public String desc;
			boolean ischeck;
		}

		/**
		 * Empties the list without notifying the view, unlike delAllItem.
		 */
		@Override
		public void clear(){
			
			mData.removeAll(mData);
			
		}

		public void addItem(int _id,String _name,boolean _check) {
			itemdata i = new itemdata();
			i.id = _id;
			i.desc = _name;
			i.ischeck = _check;
			mData.add(i);
			notifyDataSetChanged();
		}
		
	    public void delItem(int position) {
	    	mData.remove(position);

		   	 notifyDataSetChanged();

	    }
	    
		public void delAllItem(){
			mData.removeAll(mData);
			notifyDataSetChanged();
		}
		
		public void setSelectAll(){
			
		    for(int i =0;i<mData.size();i++){
		    	mData.get(i).ischeck = true;
			}

		   	 notifyDataSetChanged();
			
		}

		public void setDeSelectAll(){
			
		    for(int i =0;i<mData.size();i++){
		    	mData.get(i).ischeck = false;
			}

		   	 notifyDataSetChanged();
			
		}
	
		@Override
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	AccViewHolder holder;
	    	
	    	int type = getItemViewType(position);
	        	
	    	
	    		// Views are recycled: a row is inflated only when convertView is null, and
	    		// otherwise the holder kept in its tag is reused.
	    		if (convertView == null) {
	  	      	  holder = new AccViewHolder();
	    			convertView = mInflater.inflate(R.layout.accountgroup_select_list_item, null);
	    		holder.t = (TextView)convertView.findViewById(R.id.TextView02);
	    		holder.check = (RadioButton) convertView.findViewById(R.id.RadioButton01);
	    		convertView.setTag(holder);
			} else {
			       holder = (AccViewHolder) convertView.getTag();
			}
	    	
			holder.t.setText(mData.get(position).desc);
	    	holder.check.setChecked(mData.get(position).ischeck);

	    	
		    return convertView;
		}
		
	    @Override
	    public int getCount() {
	        return mData.size();
	    }

	    @Override
	    public Object getItem(int position) {
	    	itemdata obj =  mData.get(position);
	    	
	        return obj;
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    
	    public int getId(int position) {
	        return mData.get(position).id;
	    }
	    public boolean getCheck(int position){
	    	return mData.get(position).ischeck;
	    }
	    public void setCheck(int position, boolean _check){
	    	mData.get(position).ischeck = _check;
	    }
	    
	    public String getDesc(int position){
	    	return  mData.get(position).desc;
	    }


	}

/**
 * Serves both lists. addItem and delAllItems do not notify the view, so the load task calls
 * notifyDataSetChanged after attaching the adapter. Rows read the activity's decimalsmap, currency
 * symbols and categoryMap.
 */
class SchedulTransCustomAdapter extends BaseAdapter {

    private ArrayList<String> mName = new ArrayList<String>();
	private ArrayList<itemdata> mData = new ArrayList<itemdata>();
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
    NumberFormat twoD = Cash_Organizer.twoD;
    DateFormat df;

	private LayoutInflater mInflater;
	
	public class itemdata {

		public long id;
		public long amount;
		public String payee;
		public long catid;
		public String proj;
		public long accid;
		public int type;
		public long date;
	}
	
	public SchedulTransCustomAdapter() {
		// short date format with the year part stripped
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		// The regex removes a run of y together with the non-letters around it, so M/d/yy becomes
		// M/d and dd.MM.yyyy becomes dd.MM; the year is shown in its own text view.
		dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*",""));
		df = dateFormat;
		
        mInflater = (LayoutInflater)getSystemService("layout_inflater");
	}
	
    public void addItem(long _id,long _date, long _amount,String _payee, long _cat, String _proj, long _accid, int _type) {
    	itemdata i = new itemdata();
    	i.id = _id;
    	i.date =_date;
    	i.amount = _amount;
    	i.payee =_payee;
    	i.catid =_cat;
    	i.proj =_proj;
    	i.accid =_accid;
    	i.type = _type;
		mData.add(i);
    }
 
    public void setItemAmount(int position, long _am) {
    	mData.get(position).amount =_am;
    }    
    
	public long getItemPos(String name){
		return mName.indexOf(name);
	}
    
    @Override
    public int getItemViewType(int position) {
      return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = 2;
    
    @Override
    public int getViewTypeCount() {
      return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public itemdata getItem(int position) {
        return mData.get(position);
    }

    @Override
	public long getItemId(int position) {
        return mData.get(position).id;
    }
    
    public void delItem(int position) {
    	mData.remove(position);
    }
    
    public void delAllItems() {
    	mData.clear();
    }
    
    /**
     * Orders the rows by date, oldest first.
     */
    public void sortItems() {

    	  Collections.sort(mData, new Comparator<itemdata>()
    	  {
    	    @Override
    	    public int compare(itemdata o1, itemdata o2)
    	    {
    	      return o2.date < o1.date ? 1 : -1;
    	    }

    	  });
    	
    }
    
    public String getCategory(long _id){
    	if(_id<=0)return "";
    	return (categoryMap.get((int)_id)!=null?categoryMap.get((int)_id):"");
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int __type = mData.get(position).type;
	  	TransViewHolder holder;
	  	
	  	if (convertView == null) {
	  	  	  holder = new TransViewHolder();
	  	    convertView = mInflater.inflate(R.layout.template_list_item, parent, false);
          holder.type_iv = (ImageView) convertView.findViewById(R.id.TypeimageView);

          holder.t = (TextView) convertView.findViewById(R.id.TextView01);
	  	    holder.tBal = (TextView) convertView.findViewById(R.id.TextView02);
	  	    holder.year = (TextView) convertView.findViewById(R.id.YearTextView);
	  	    holder.tPayer = (TextView) convertView.findViewById(R.id.TextView02);
	  	    holder.tAmount = (TextView) convertView.findViewById(R.id.TextView03);
	  	    holder.tAcc = (TextView) convertView.findViewById(R.id.TextView05);
	  	    convertView.setTag(holder);
	  	}else {
	  	       holder = (TransViewHolder) convertView.getTag();
	  	}

	  	// Type 1 shows the stop icon and type 2 the circle icon, while once-only templates (3) and
	  	// occurrences (0) share one icon.
	  	if ( __type==1 ) {
        holder.type_iv.setImageResource(R.drawable.stopicon);
	  	}
	  	else if ( __type==2) {
        holder.type_iv.setImageResource(R.drawable.circleicon);
	  	} else if (__type==3||__type==0) {
        holder.type_iv.setImageResource(R.drawable.schedultrans);
	  	}
	  	Date d = new Date();
	  	Calendar c = Calendar.getInstance();
	  	// Subtracting the zone offset undoes the offset that copyTrans adds when it stores a date.
	  	d.setTime(mData.get(position).date-c.get(Calendar.ZONE_OFFSET));
	  	holder.t.setText(df.format(d));
	  	SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",Locale.ENGLISH);
	  	holder.year.setText(yearFormat.format(d));
        holder.tPayer.setText(mData.get(position).payee);
        
	   	// The shared formatter is set to the account's decimal count before each row, so 12345
	   	// hundredths with 2 decimals reads 123.45, followed by the account's symbol.
	   	twoD.setMinimumFractionDigits(decimalsmap.get(mData.get(position).accid));
	   	twoD.setMaximumFractionDigits(decimalsmap.get(mData.get(position).accid));
                         
	   	holder.tAmount.setText(twoD.format(mData.get(position).amount/100.0)+
	   			getCurrsymbl(mData.get(position).accid));
	   	// Negative amounts are drawn in a red-brown, all others in black.
	   	if(mData.get(position).amount>=0)
	   		holder.tAmount.setTextColor(Color.BLACK);
	   	else
	   		holder.tAmount.setTextColor(Color.rgb(191, 54, 4));
	       	
	       	// Category -2 shows a split marker, and -1 shows the bracketed target account built in
	       	// the fill methods. Any other category shows category/project.
	       	if(mData.get(position).catid==-2){
	   			holder.tAcc.setText("<"+getString(R.string.Split)+">");
	       	}else if(mData.get(position).catid==-1){
	       		String ps =mData.get(position).proj;
	      		holder.tAcc.setText(ps);
	  		}else{
	       		
	       		String cs = getCategory(mData.get(position).catid);
	       		String ps = mData.get(position).proj;

	          	// When both parts are empty the line is left blank instead of showing a lone
	          	// slash.
	          	if((cs.length())+(ps.length())>0)
	          		holder.tAcc.setText(cs+"/"+ps);
	    	   	else
	    	   		holder.tAcc.setText("");
	       	}
	   	return convertView;
	}

}

/**
 * View holder for template and occurrence rows.
 */
public static class TransViewHolder {
	public TextView t;
    ImageView type_iv;
	public TextView tBal;
	TextView year;
	TextView tPayer;
	TextView tAmount;
	TextView tAcc;
	}

/**
 * The exchange rate of one account against the default currency.
 */
public class ecxrateItemdata {
	public long id;
	public double excrate;
  
}

/**
 * An id and text pair, used here for account currency symbols.
 */
public class payeeItemdata {
	public long id;
	public String desc;
  
}

/**
 * One occurrence, with its template id and date.
 */
class st_itemdata {
	long date;
	public String desc;
	public long id;
	boolean ischeck;
}

/**
 * The order inside doInBackground matters. check_new writes the new occurrences first, and the two
 * fill methods then read them. calc_forecast comes last because it needs mAdapter and _total from
 * fillScheduldata.
 */
public class backgroundLoadListView extends AsyncTask<Void, Void, Void> {
    
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
    	// Only the adapter for the current mode is attached; the other is shown later by the mode
    	// button without a reload.
    	if(istemplate){
    		setListAdapter(template_adapter);
			template_adapter.notifyDataSetChanged();
    	}else{
    		mTotal.setText(twoD.format((double)_forecasttotal/100.0)+_defaultcurrencysymbl);
    		setListAdapter(mAdapter);
    		mAdapter.notifyDataSetChanged();
    	}
    }

	@Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(ScheduledTransList.this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.Loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
        // The list is detached while the adapters are rebuilt on the worker thread, so the view
        // does not read them while they change.
        setListAdapter(null);
    }

	@Override
    protected Void doInBackground(Void... params) {
    	
	  	check_new();
	    fillData();
    	fillScheduldata();
    	
    	calc_forecast();
    
        return null;
    }
    
}


}
