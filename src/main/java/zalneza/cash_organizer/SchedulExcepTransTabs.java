/*
 * Edits one dated occurrence of a scheduled transaction on a two-tab screen and saves it as an
 * ordinary transaction. The Details tab is filled from the scheduled record, with the amount taken
 * from the exception row stored for that occurrence date. The Split tab lists the split rows
 * stored under the same id. Each picker is started for a result, and onActivityResult writes the
 * choice back into shared fields and sets the matching _edited flag. OK runs check_amount and then
 * save_trans, which insert the transaction, its transfer counterpart and its split copies, then
 * shrink or delete the exception row. A transfer between accounts in different currencies first
 * detours through the exchange-rate screen and finishes in onActivityResult.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The edited record lives in fields that every handler shares. Amounts are longs in hundredths and
 * are shown by dividing by 100.0, so 1234 displays as 12.34. In _Category_id, -1 marks a transfer
 * and -2 marks a split transaction at save time.
 */
public class SchedulExcepTransTabs extends TabActivity {
	/**
	 * Intent extra keys. ID carries the scheduled transaction id both into the screen and back out
	 * in the result.
	 */
	public static final String ID="_id";
	public static final String ACCOUNT_ID="_Account_id";
    /**
     * c changes role over time. createDetailTabContent first holds the raw transaction row in it,
     * then fillData closes it and replaces it with the split rows that the list adapter and the
     * context menu handlers position.
     */
    Cursor acc1,c,proj,cat,transf;
    /**
     * Day-name prefix; it is joined with dateFormat wherever date_tv is written.
     */
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE ");
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());
	Button New_btn;
	private ListView split_listView;
	private SplitListAdapter splitAdapter;
	/**
	 * hassplit records whether split rows exist for _id. split_transf is set when any split has a
	 * negative category, which marks a transfer split. split_del_on_cancel marks an _id that this
	 * screen inserted itself, so Cancel deletes it.
	 */
	protected boolean hassplit,split_transf,split_del_on_cancel;
	protected String _Number, _Note, _Contact,_currency_symbl,curcode="",altcurcode="",_altcurrency_symbl;
	protected long _id,_Datetime,_Payee_id,_Account_id, _Category_id,_Project_id,_Amount, _old_Amount,
				   _Transfer_currency_id,_Transfer_Account_id,_currency_id,_old_currency_id,
				   _AltAmount,_AltCurrencyID,_old_Category_id,_Transfer_Amount,_old_Account_id,
				   _To_Transaction_id,_old_Transfer_Account_id,_Split_Transfer_Account_id,bal;
	/**
	 * _exc_Datetime is the occurrence date. It is the key of the exception row in both the load
	 * and the save, and it also becomes the starting _Datetime.
	 */
	private long _exc_Datetime,_old_Datetime;
	protected TextView payee_tv,date_tv,acc_tv,amount_tv,cat_tv,proj_tv,num_tv;
	protected ImageView desc_iv;
	protected TextView mSplitTotal;
	/**
	 * These flags record which fields the user has changed. setPayee's template fill overwrites
	 * only the fields whose flag is still false.
	 */
	protected boolean _Amount_edited,_Number_edited,_Contact_edited,_Note_edited,_Category_id_edited,
					  _Project_id_edited,_Transfer_Account_id_edited,_old_Transfer_Account_id_edited,_Account_id_edited,
					  _Transfer_Amount_edited,_Split_edited,_Transfer_currency_id_edited,_old_Category_id_edited;
	protected TextView note_tv;
	DBAdapter db;
	
	protected TabHost tabHost;
	/**
	 * Request codes sent to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int EDIT_AMOUNT_REQUEST = 0;
	protected static final int CATEGORY_REQUEST = 1;
	protected static final int PROJECT_REQUEST = 2;
	protected static final int SPLIT_REQUEST = 3;
	protected static final int PAYEE_REQUEST = 4;
	protected static final int ACCOUNT_REQUEST = 5;
	private static final int EDIT_CURRENCY_EXCHANGE_REQUEST = 6;
	protected static final int NEW_SPLIT_REQUEST = 3005;
	protected static final int EDIT_SPLIT_REQUEST = 3004;
	
	/**
	 * Item ids for the split list's context menu, checked in onContextItemSelected.
	 */
	private static final int EDIT_SPLIT = 3001;
	private static final int DELETE_SPLIT = 3002;
	private static final int MENU_QUIT = 3;
	
	/**
	 * Ids for showDialog and onCreateDialog. They are a separate set from the request codes, so
	 * the repeated 0 does not clash.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int NUMBER_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;
	int newid;
	private static final int SELECT_CATEGORY = 0;
	private static final int SELECT_TRANCFER = 1;
	long _to_transid,_from_transid;
	int _Desc;
	private int _Mark;
	private boolean _Mark_edited;
	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_tabs);
        mSplitTotal = (TextView) findViewById(R.id.SplitTotalTextView);
        Bundle extras = getIntent().getExtras();
        // -1 means there is no existing record, and createDetailTabContent then loads nothing.
        _id = extras.getLong(ID,-1);
        // the exception date arrives under the account id key
        _exc_Datetime = extras.getLong(ACCOUNT_ID,-1);

        // twoD is set by a field initializer, which runs before onCreate, so it already exists
        // here. It formats with exactly two decimals, so 5/100.0 shows as 0.05.
        twoD.setMinimumFractionDigits(2);
        twoD.setMaximumFractionDigits(2);
        split_del_on_cancel=false;
        db = Cash_Organizer.db;
        
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        
        tabHost.getTabWidget().
        setDividerDrawable(R.drawable.tab_divider);
        
        View property_tabview = createTabView(tabHost.getContext(), getString(R.string.Property));
		View split_tabview = createTabView(tabHost.getContext(), getString(R.string.Split));

    	tabHost.addTab(tabHost.newTabSpec("Property").setIndicator(property_tabview).setContent(R.id.Detail_LinearLayout));
    	tabHost.addTab(tabHost.newTabSpec("Split").setIndicator(split_tabview).setContent(R.id.Split_LL));

        tabHost.setCurrentTab(0);
        createDetailTabContent();
        createSplitTabContent();
        createListeners();

        //Buttons        
        Button bYes = (Button)findViewById(R.id.bOK);
        // Saving requires an account. When splits exist the category is forced to -2. A positive
        // category goes through the sign check in check_amount, while transfers and other values
        // save directly.
        bYes.setOnClickListener(new OnClickListener(){
             public void onClick(View v) {
            	 //update
            	 if (_Account_id<=0)
            		 show_mess(getString(R.string.Select_Account));
            	 else {
            		 if(hassplit){
            			 _Category_id=-2;
            		 }
            		 if(_Category_id>0)
	            		 check_amount();            		 
            		 else
	            		 save_trans();
            	 }
             }      
             
        });
        
        Button bCancel = (Button)findViewById(R.id.bCancel);
        // When this screen inserted a record only to hold new splits, Cancel removes those splits
        // and that record before returning RESULT_CANCELED.
        bCancel.setOnClickListener(new View.OnClickListener(){
             public void onClick(View arg0) {
            	 if(split_del_on_cancel){
            		 db.deleteTransSplitByTransId(_id);
                     db.deleteTrans(_id);
            	 }
            	 setResult(RESULT_CANCELED);
            	 finish();            	      		
             }            
        });
                
        New_btn = (Button) findViewById(R.id.ButtonNew);
        New_btn.setOnClickListener(new OnClickListener() {          
            public void onClick(View v) {
            	create_Split();     
            }
        });        
    }
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean pressed = false;
        // Back is consumed and only returns to the Details tab, so the screen is left through OK
        // or Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	tabHost.setCurrentTab(0);
        	pressed = true;
        } else {
            pressed = super.onKeyDown(keyCode, event);
        }
    return pressed;
    }
    
    
    /**
     * Sets the new row's balance to the account balance plus the amount; for example 50000 +
     * (-1250) stores 48750. It inserts the transaction, adds a transfer counterpart when needed,
     * copies the splits, adjusts the exception row and finishes with the scheduled id.
     */
    void save_trans(){
    	bal=get_acc_bal(_Account_id);		    		 
    	bal=bal+_Amount;
    	_Desc=0;
    	_from_transid=db.insertTrans(_Datetime,_Payee_id, _Amount, _Account_id, _Category_id, _Project_id, _Contact, 
    			_Number, _Note,_Desc,bal,_Transfer_Account_id,0);
    	// A transfer needs category -1 and two different positive account ids.
    	if (_Category_id==-1 && _Account_id != _Transfer_Account_id && _Account_id>0 && _Transfer_Account_id>0){
            Cursor acc = db.getAccout(_Transfer_Account_id);
            if (acc.moveToFirst()){
            	// Column 3 of the account row is its currency id.
            	_Transfer_currency_id=acc.getLong(3);
            	// For a cross-currency transfer the method returns here. The transfer save, the
            	// exception update and finish() then happen in onActivityResult once the rate
            	// screen returns.
            	if(_Transfer_currency_id!=_currency_id){
            		get_trasf_amount();
            		return;
            	}
            	else{
            		// In the same currency the counterpart mirrors the amount, so -2500 on the
            		// source side becomes 2500 on the target side.
            		_Transfer_Amount=-_Amount;
            		save_transf(_from_transid);            		
            	}
            }else{
        		// If the target account row is not found, the transfer is still saved with the
        		// mirrored amount.
        		_Transfer_Amount=-_Amount;
        		save_transf(_from_transid);            		
            }
    	}
    	
    	//Save split trans.
    	hassplit=check_split(_id);
        if(hassplit){
        	Cursor tsc = db.getTransSplitByTrans(_id);	
        	if (tsc.moveToFirst()){
    			// Copies each split of the scheduled record onto the new transaction. The columns
    			// are 2 amount, 3 category, 4 project and 5 note.
    			do{ 
    				long catid=tsc.getLong(3);
    				if(catid>=0)
    					db.insertTransSlit(_from_transid,tsc.getLong(2), catid, tsc.getLong(4),tsc.getString(5));
    				else{
    					// This overwrites the shared _Transfer_Account_id with the split's target
    					// account.
    					_Transfer_Account_id=-catid;
    					_Transfer_Amount=-tsc.getLong(2);//amount;
    					long _splitid=db.insertTransSlit(_from_transid,tsc.getLong(2), catid, tsc.getLong(4),tsc.getString(5));
						//save transfer		    					
				    	long _to_transid=db.insertTrans(_Datetime,_Payee_id,_Transfer_Amount,_Transfer_Account_id,-1,_Project_id,_Contact, 
				    			"", _Note,_Desc,bal,_Account_id,0);				    	
				    	db.insertSplitTransf(_splitid, _to_transid);
    				}
    			}while (tsc.moveToNext());
    		}
        }
        
    	// In the exception row, column 0 is its id, column 3 its amount, and column 4 is passed
    	// back unchanged. Example: old -10000 and new -4000 leave -6000 on the row; a new -12000
    	// deletes the row.
    	Cursor tec=db.getTransExceptionByTransIdDate(_id, _exc_Datetime);
    	if (tec.moveToFirst()){
    		long teId=tec.getLong(0);
			if (Math.abs(_Amount) >= Math.abs(_old_Amount)){
    			db.deleteTransException(teId);
    		}
			else{
	    		long newAmount=(_old_Amount-_Amount);
	    		db.updateTransException(teId,_exc_Datetime, _id, newAmount,tec.getLong(4));
	    	}	
    	}             
    	// The result carries the scheduled transaction id, not the id of the newly inserted row.
    	Intent intent= new Intent();
    	intent.putExtra(ID,_id);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    /**
     * Finds or creates the rate row from the account currency to the target currency for the
     * transaction day, then opens CurrencyExchange on it. The converted amount is computed when
     * that screen returns.
     */
    void get_trasf_amount(){
    	//currencies convert
    	long dateMillis=_Datetime;
    	Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(dateMillis);
		// The time is moved to local midnight so it can be compared exactly with stored rate
		// dates. startOfDay changes cal itself.
		dateMillis=startOfDay(cal).getTimeInMillis();
        double _rate=1.00;
        long rateId;
		Cursor crc = db.getCurrencyRateByFromIdToIdByDate(_currency_id,_Transfer_currency_id,dateMillis);
		// Only the last returned row is considered. It is reused when its date equals the day
		// start exactly; otherwise a new row is inserted with rate 1.00.
		if (crc.moveToLast()){
			if (dateMillis==crc.getLong(2)){
				crc.getDouble(1);
				rateId=crc.getLong(0);
			} else
				rateId=db.insertCurrencyRate(_currency_id, _Transfer_currency_id, _rate, dateMillis);
		} else
			rateId=db.insertCurrencyRate(_currency_id, _Transfer_currency_id, _rate, dateMillis);
		// start create/edit CurrencyExchange activity
		Intent i = new Intent(this, CurrencyExchange.class);
		i.putExtra(ID, rateId);
		startActivityForResult(i, EDIT_CURRENCY_EXCHANGE_REQUEST);
    }
    
    
    
    /**
     * The caller sets _Transfer_Amount before this runs. The counterpart is stored in the transfer
     * account with the source account as its transfer account, and the two rows are linked in both
     * directions.
     */
    void  save_transf(long fromTransId){
    	//transferring
    	_to_transid=db.insertTrans(_Datetime, _Payee_id, _Transfer_Amount, _Transfer_Account_id, _Category_id,
    			_Project_id,_Contact, "", _Note,_Desc,bal,_Account_id,0);
		db.insertTransf(fromTransId,_to_transid);
		db.insertTransf(_to_transid,fromTransId);   
    }
    
    /**
     * Column 4 of the category row is its type. Type 1 (income) with a negative amount, or type 2
     * (expense) with a positive amount, asks for confirmation first. Answering No leaves the
     * screen open without saving.
     */
    void check_amount(){
		if(_Category_id>0){
        	cat=db.getCategory(_Category_id);
        	if (cat.moveToFirst()){
        		int _t=cat.getInt(4);
        		if(_t==1 && _Amount<0){
        			new AlertDialog.Builder(SchedulExcepTransTabs.this)
            		.setMessage("Save this payment that's categorized as Income?")
            		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface arg0, int arg1) {
            				save_trans();
            			}
            		})
            		.setNegativeButton(getString(R.string.No), null)
        			.show();	
        		} else if(_t==2 && _Amount>0){
        			new AlertDialog.Builder(SchedulExcepTransTabs.this)
            		.setMessage("Save this payment that's categorized as Expence?")
            		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface arg0, int arg1) {
            				save_trans();
            			}
            		})
            		.setNegativeButton(getString(R.string.No), null)
        			.show();
            	}
        		
        		else		
        			save_trans();
        	}
        }	
    	
    }
	
    
    private void save_template(long _payeeid,long _transid){
    	
    	db.deletePayeeTemplate(_payeeid);
    	db.insertPayeeTemplate(_payeeid, _transid);
    }
    
	/**
	 * The tab height is 45 density-independent units turned into pixels; density 2.0 gives 90 px.
	 * Weight 1 makes the tabs share the width equally.
	 */
	protected View createTabView(final Context context, final String text) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    float scale = getResources().getDisplayMetrics().density;
	    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int) (45 * scale),1));
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    tv.setTextSize(16);
	    tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
	    return view;
	}
	
	
	/**
	 * The raw row columns used are 2 payee, 4 account, 5 category, 6 project, 7 contact, 8 number,
	 * 9 note and 12 transfer account. The amount does not come from this row.
	 */
	public void createDetailTabContent(){		
        //details		        
        acc_tv=(TextView)findViewById(R.id.AccountTextView);        	
        payee_tv=(TextView)findViewById(R.id.PayeeTextView);
        date_tv=(TextView)findViewById(R.id.DateTextView);
        amount_tv=(TextView)findViewById(R.id.AmountTextView);
        cat_tv=(TextView)findViewById(R.id.CategoryTextView);
        proj_tv=(TextView)findViewById(R.id.ProjectTextView);
        note_tv=(TextView)findViewById(R.id.NoteTextView);
        num_tv=(TextView)findViewById(R.id.NumberTextView);
        desc_iv=(ImageView)findViewById(R.id.DescImageView);
        
        if(_id!=-1){
        	hassplit=check_split(_id);
			c=db.getTransRaw(_id);
        	c.moveToFirst();
	        				
			// The zone offset is subtracted here because mDateSetListener adds it when storing.
			// With UTC+2 that is 7200000 ms.
			_Datetime=_exc_Datetime;
			Date d=new Date();
			Calendar cal = Calendar.getInstance(); 
			d.setTime((_Datetime-cal.get(Calendar.ZONE_OFFSET)));
			date_tv.setText(dateFormat1.format(d)+dateFormat.format(d));
				        
	        _Payee_id=c.getLong(2);
	        Cursor pay=db.getPayee(_Payee_id);
			if(pay.moveToFirst())
				payee_tv.setText(pay.getString(1));
			else
				payee_tv.setText("");
	        _Account_id=c.getLong(4);
	        // An account id of 0 or less clears the label, the symbol and the currency code.
	        if(_Account_id>0){
	        	Cursor acc = db.getAccout(_Account_id);
	        	if (acc.moveToFirst()){
	        		acc_tv.setText(acc.getString(1));
	        		_currency_id=acc.getLong(3); 
	        		Cursor cur=db.getCurrency(_currency_id); 
	        		if(cur.moveToFirst()){
	    	        	_currency_symbl=cur.getString(3);
	    	        	curcode=cur.getString(2);
	        		}
	        	}
	        }else{
	        	acc_tv.setText("");
	    		_currency_symbl="";
	        	curcode="";
	        }
	        _old_Amount=0;
	        _Amount=0;
	      //Exeptions
	        Cursor tec=db.getTransExceptionByTransIdDate(_id,_exc_Datetime);
	    	if (tec.moveToFirst()){
	    		// The exception row's amount sets both the current amount and _old_Amount, which
	    		// save_trans later uses to compute what remains. With no exception row both stay
	    		// 0.
	    		_Amount=_old_Amount=tec.getLong(3);
	        }
	        show_amount(_Amount);
	        _Category_id=c.getLong(5);
	        _old_Category_id=_Category_id;
	        // Only a transfer category reads the target account, from column 12.
	        if (_Category_id == -1){
	        	_Transfer_Account_id=c.getLong(12);
	        	_old_Transfer_Account_id=_Transfer_Account_id;
	        } 

	        if (hassplit)
	        	cat_tv.setText(getString(R.string.See_Split));
	        else
	        	cat_tv.setText(show_cat(_Category_id));
	        
	        _Project_id=c.getLong(6);
	        if (hassplit)
	        	proj_tv.setText(getString(R.string.See_Split));
	        else
	        	proj_tv.setText(showproj(_Project_id));       
	        _Contact=c.getString(7);
	        _Number=c.getString(8);
	        num_tv.setText(_Number);
	        _Note=c.getString(9);
	        note_tv.setText(_Note);
	        
	        //Desc
	        _Desc=0;
	        if (_Desc==0)
	     	   desc_iv.setImageResource(R.drawable.unreconciled_icon);
	        else if (_Desc==1)
	        	desc_iv.setImageResource(R.drawable.cleared_icon);
	       else if (_Desc==2)
	    	   desc_iv.setImageResource(R.drawable.reconciled_icon);
	        _AltAmount=c.getLong(12);
			_AltCurrencyID=c.getLong(13);
        }

        // Cleared after loading, so a payee template may still replace the loaded values until the
        // user edits them.
        _Amount_edited=false;
        _Category_id_edited=false;
        _Transfer_Account_id_edited=false;
        _Project_id_edited=false;
        _Contact_edited=false;
        _Number_edited=false;
        _Note_edited=false;
	}
	
	
	/**
	 * Account, payee, category and project open picker activities. Date, number and note open
	 * managed dialogs.
	 */
	void createListeners(){
		LinearLayout acc_ll = (LinearLayout) findViewById(R.id.AcountLinearLayout);
		LinearLayout payee_ll = (LinearLayout) findViewById(R.id.PayeeLinearLayout);
		LinearLayout date_ll = (LinearLayout) findViewById(R.id.DateLinearLayout);
		LinearLayout desc_ll = (LinearLayout) findViewById(R.id.DescLinearLayout);
		LinearLayout amount_ll = (LinearLayout) findViewById(R.id.AmountLinearLayout);
		LinearLayout cat_ll = (LinearLayout) findViewById(R.id.CatLinearLayout);
		LinearLayout proj_ll = (LinearLayout) findViewById(R.id.ProjLinearLayout);
		LinearLayout note_ll = (LinearLayout) findViewById(R.id.NoteLinearLayout);
		LinearLayout num_ll = (LinearLayout) findViewById(R.id.NumLinearLayout);
				
		acc_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				select_account(0);
			}
		});
		
		payee_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				select_payee();
			}
		});

		date_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		desc_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				select_desc(_Desc);
			}
		});
		//Amount
		amount_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// While splits exist the amount is the split total set by fillData, so direct
				// editing is refused and a toast is shown instead.
				if (!hassplit)
					select_amount();	
				else{
					Context context = getApplicationContext();
					CharSequence text = getString(R.string.See_Split);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
		});
		
		//Category
		cat_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				select_category();	
			}
		});
		
		//Project
		proj_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				select_project();
			}
		});

		//Note
		note_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				showDialog(NOTE_DIALOG_ID);
			}
		});
		
		//Number
		num_ll.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {					
				showDialog(NUMBER_DIALOG_ID);
			}
		});	
	}
	
	
	public void createSplitTabContent(){
		split_listView = (ListView) findViewById(R.id.split_list);
		split_listView.setEmptyView(findViewById(R.id.empty));
		split_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {								
				editSplit(position);
			}
		}
		);
		
		split_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				 	menu.setHeaderTitle(getString(R.string.Split));
				 	menu.add(0, EDIT_SPLIT, 0, getString(R.string.Split_edit));
				 	menu.add(0, DELETE_SPLIT, 0, getString(R.string.Delete_Split));
				 	menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
			}
		});
		
		// This fills the list and, when splits exist, replaces the loaded amount with their sum.
		fillData(_id);
	}
	
	/**
	 * Example: splits of 1500 and -500 give _Amount 1000, shown as 10.00. With no split rows
	 * _Amount is left as it was and the total label shows it.
	 */
	protected void fillData(long _transId){
		//split
		hassplit=check_split(_transId);
		if (hassplit){
        	cat_tv.setText(getString(R.string.See_Split));
        	proj_tv.setText(getString(R.string.See_Split));
        } else{
        	cat_tv.setText(show_cat(_Category_id));
    		proj_tv.setText(showproj(_Project_id));
	 	}
		// At startup this closes the raw transaction cursor opened in createDetailTabContent.
		if (c!=null)
			c.close();
		c=db.getTransSplitByTrans(_transId);
		splitAdapter = new SplitListAdapter(this,c);
		split_listView.setAdapter(splitAdapter);
		split_transf=false;
		long _total = 0;
		if (c.getCount()>0){
			c.moveToFirst();
			do{
				_total+=c.getLong(2);
				// A negative category marks a transfer split. The last such row sets
				// _Split_Transfer_Account_id.
				if (c.getLong(3)<0){
					split_transf=true;
					_Split_Transfer_Account_id=-c.getLong(3);
				}
			}while(c.moveToNext());
			_Amount=_total;
			show_amount(_Amount);
		}
		mSplitTotal.setText(twoD.format(_Amount/100.0)+_currency_symbl);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean handled=false;
		
		switch (item.getItemId()){
			case EDIT_SPLIT:
				try{
					AdapterContextMenuInfo mi = (AdapterContextMenuInfo) item.getMenuInfo();
					// c is the adapter's cursor, so the menu position lines up with the cursor
					// row.
					c.moveToPosition(mi.position);
					// start trans split activity 
					Intent i = new Intent(this, ScheduledTransSplit.class);
					// The split id is read as an int and sent as a long extra; the parent id goes
					// under Transaction_id.
					i.putExtra(ID,(long)c.getInt(0));
					i.putExtra("Transaction_id",_id);
					startActivityForResult(i, EDIT_SPLIT_REQUEST);
				}catch(Exception e){}
				handled = true;
				break;
			
			case DELETE_SPLIT:
		        AdapterContextMenuInfo mi = (AdapterContextMenuInfo) item.getMenuInfo();
		        c.moveToPosition(mi.position);		    	
		        new AlertDialog.Builder(SchedulExcepTransTabs.this)
		        .setMessage(getString(R.string.Delete_Split))
		        .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface arg0, int arg1) {
		            	db.deleteTransSplit(c.getInt(0));
		            	// requery refreshes the cursor behind the list. check_split then decides
		            	// between reloading and clearing the fields.
		            	c.requery();
		            	hassplit=check_split(_id);
		            	if (hassplit)
		            		fillData(_id);
		            	else{
		            		// Once the last split is gone, amount, category and project fall back
		            		// to 0, 0 and -1.
		            		_Amount=0;
		            		_Category_id=0;
		            		_Project_id=-1;
		            		cat_tv.setText(show_cat(_Category_id));
		            		proj_tv.setText(showproj(_Project_id));
		            		show_amount(_Amount);
		        			mSplitTotal.setText(twoD.format(_Amount/100.0)+_currency_symbl);
		            	}      		            	
		            }
		       })
		        .setNegativeButton(getString(R.string.No), null)
				.show();
		        
				 
		        handled = true;
		        break;
		}
		return handled;
	}
	
	private void editSplit(int position)
	{
		// start trans split activity 
		c.moveToPosition(position);
		Intent i = new Intent(this, ScheduledTransSplit.class);
		i.putExtra(ID,(long)c.getInt(0));
		i.putExtra("Transaction_id",_id);
		startActivityForResult(i, EDIT_SPLIT_REQUEST);
	}
	
	/**
	 * Splits need a stored parent id. For a new record one is inserted now and flagged so that
	 * Cancel removes it. ID -1 asks the split screen for a new split.
	 */
	void create_Split(){
		if(_id==-1){
			split_del_on_cancel=true;
			_id=db.insertTrans(_Datetime,_Payee_id,_Amount,_Account_id,_Category_id,_Project_id,_Contact, 
					_Number, _Note,_Desc,0,0,0);
		}
	    Intent i = new Intent(this, ScheduledTransSplit.class);
	    i.putExtra(ID,-1);
	    i.putExtra("Transaction_id",_id);
	    startActivityForResult(i, NEW_SPLIT_REQUEST);       
        }
	
	
	/**
	 * The cursor is closed as soon as it has been counted. The result is true for one row or more.
	 */
	boolean check_split(long _tid){
		Cursor transs = db.getTransSplitByTrans(_tid);
		int count=transs.getCount();
		transs.close();
		if (count>0)
			return true;
		else	
			return false;
	}
	
	/**
	 * -1250 shows as -12.50 followed by the symbol, in a red-brown color; zero and positive
	 * amounts show in black.
	 */
	void show_amount(long _am){
	   	amount_tv.setText(twoD.format(_am/100.0)+_currency_symbl);
	   	if(_am<0)
        	amount_tv.setTextColor(Color.rgb(191, 54, 4));
        else
        	amount_tv.setTextColor(Color.BLACK);
	}
	
	/**
	 * For -1 the label is built from the _Transfer_Account_id field, not from the argument, as
	 * Transfer: name (ISO code). Otherwise the full category list is scanned, and parent names
	 * from column 2 are prefixed with ":" until the parent is 0 or column 5 equals 1. Example:
	 * Food under Home gives Home:Food. The method returns an empty string when there is no match.
	 */
	String show_cat(long _catid){
		String ps;
		if(_catid==-1){
			//check id belonging to transfer from/to account
            Cursor acc1 = db.db().rawQuery("SELECT Account._id,Account.Desc,Currency.Iso_code FROM Currency,Account " +
	                    "WHERE Currency._id=Account.CurrencyID AND Account._id="+ String.valueOf(_Transfer_Account_id),null);
            
            if (acc1.moveToFirst()){
            	ps=getString(R.string.Transfer)+": "+acc1.getString(1)+" ("+acc1.getString(2)+")";	            
				return ps;
            } 				
		} else {
			cat = db.getAllCategory();
			if (cat.moveToFirst()){
				do{
					if (cat.getLong(0)==_catid){
						ps=cat.getString(1);
						// Each parent lookup restarts the scan from the first row. ps is returned
						// once the walk stops.
						while((cat.getLong(2)!=0)&&(cat.getInt(5)!=1)){
							long par=cat.getLong(2);
							cat.moveToFirst();
							do{
								if(par==cat.getLong(0)){
									ps=cat.getString(1)+":"+ps;
									break;
								}	
							}while(cat.moveToNext());
						}
						return ps;
					}				
				}while(cat.moveToNext());
			}
		}
		return "";
	}
		
	/**
	 * The argument is an account id; callers negate the split's category to get it.
	 */
	String showSplitTransfer(long splitId){
	 	acc1 = db.getAccout(splitId);
	 	if (acc1.moveToFirst()){
	 		return "transfer: "+acc1.getString(1);
	 	}

	 	return "";
	}
	
	/**
	 * Builds the same colon path as show_cat, using parent column 3 and stopping at parent 0.
	 * Returns an empty string when no project has the given id, for example -1.
	 */
	String showproj(long _pid){
	 	proj=db.getAllProjects();
	 	if (proj.moveToFirst()){
	 		do{
				if (proj.getLong(0)==_pid){
					String ps=proj.getString(1);	
					while(proj.getLong(3)!=0){
						long par=proj.getLong(3);
						proj.moveToFirst();
						do{
							if(par==proj.getLong(0)){
								ps=proj.getString(1)+":"+ps;
								break;
							}	
						}while(proj.moveToNext());
					}
					return ps;
				}						
	 		}while(proj.moveToNext());
	 	}	 				
		return "";
	}	
	
	/**
	 * The name is filled from _Payee_id. Only a new record, or one inserted here for splits, then
	 * takes the payee's template transaction into every field not yet edited.
	 */
	public void setPayee(int id){
		if(_Payee_id!=-1){
        	Cursor pay=db.getPayee(_Payee_id);
			if(pay.moveToFirst()){
				payee_tv.setText(pay.getString(1));
				if (_id<0||split_del_on_cancel){	        	
		    		Cursor paytempl=db.getPayeeTemplateByPayee(_Payee_id);
		    		
		    		if(paytempl.moveToFirst()){ 
		    			long trans_templ_id=paytempl.getLong(2);
		    			Cursor trans_templ = db.getTransRaw(trans_templ_id);		            	
		    			if (trans_templ.moveToFirst()){
		    				// When the user has not edited splits, the record inserted earlier for
		    				// splits is dropped, so the template's splits can take its place.
		    				if(!_Split_edited && _id>0){
		    					db.deleteTransSplitByTransId(_id);
		    					db.deleteScheduledTrans(_id);
		    					_id=-1;
		    					split_del_on_cancel=false;
		    				}
		    				boolean trans_templ_hassplit=check_split(trans_templ_id);
		        			if (!_Amount_edited){
		        				_Amount=trans_templ.getLong(3);
		        				show_amount(_Amount);
		        			}
		        			if (!_Category_id_edited){
		        				_Category_id=trans_templ.getLong(5);
		        				_old_Category_id=_Category_id;
		        				if (_Category_id == -1){
		        					// For a transfer template, column 1 of the link row is the
		        					// linked transaction. That transaction's account (column 4)
		        					// becomes the transfer target.
		        					Cursor sts = db.getTransfByTrans(trans_templ_id);
		        					if(sts.moveToFirst()){
		        						_To_Transaction_id=sts.getLong(1);
		        						Cursor tc = db.getTransRaw(_To_Transaction_id);
		        						if (tc.moveToFirst()){
		        							_Transfer_Account_id=tc.getLong(4);
		        							_old_Transfer_Account_id=_Transfer_Account_id;
		        						}
		        					}
		        					
		        				} else {
		        					_Transfer_Account_id=-1;
		        					_old_Transfer_Account_id=_Transfer_Account_id;
		        				}
		        				
		        				if (trans_templ_hassplit)
		    			        	cat_tv.setText(getString(R.string.See_Split));
		    			        else
		    			        	cat_tv.setText(show_cat(_Category_id));		        				
		        			}
		        			if (!_Project_id_edited){
		        				_Project_id=trans_templ.getLong(6);
		        				if (trans_templ_hassplit)
		        					proj_tv.setText(getString(R.string.See_Split));
		        				else
		        					proj_tv.setText(showproj(_Project_id));
		
		        			}	    			
		        			if(!_Number_edited){
		        				_Number=trans_templ.getString(8);
		        				num_tv.setText(_Number);
		        			}
		        			if(!_Note_edited){
								_Note=trans_templ.getString(9);
		        				note_tv.setText(_Note);
		        			}
		        			
		        			// The template's splits are copied onto a newly inserted record with
		        			// category -2 and flagged for removal on Cancel. Category and project
		        			// are then marked edited so a later payee change keeps them.
		        			if (!_Split_edited&&trans_templ_hassplit){
		        				split_del_on_cancel=true;
		    					_id=db.insertScheduledTrans(_Datetime,_Payee_id,_Amount,_Account_id,_Category_id,_Project_id,_Contact, 
		    							_Number, _Note,-2,0,0,0);
		    					c=db.getTransSplitByTrans(trans_templ_id);
		        	        	if (c.getCount()>0){
		        					c.moveToFirst();
		        					do{
		        						long amount=c.getLong(2);
		        						long categoryId=c.getLong(3);
		        						long projectId=c.getLong(4);
		        						String note=c.getString(5);
		        						db.insertTransSlit(_id,amount, categoryId,projectId, note);
		        					}while (c.moveToNext());
		        				}
		        				_Category_id_edited=true;
		    					_Project_id_edited=true;
		        			}
		        			// Refreshes the split list. If the template had splits, _Amount
		        			// becomes their sum.
		        			fillData(_id);
		    			}
		    		}
		        	
		        }
			}
		}else
			payee_tv.setText("");
        
	}	
	
	private void select_account(int position){
		long accountId=0;
		// The transfer target's id is sent as the preselected ID only when a transfer between two
		// distinct accounts is set; otherwise 0 is sent.
		if (_Category_id == -1 && _Account_id != _Transfer_Account_id && _Account_id>0 && _Transfer_Account_id>0)
			accountId=_Transfer_Account_id;
    	Intent i = new Intent(this, AccountSelectList.class);
	    i.putExtra(ID, accountId);
	    startActivityForResult(i, ACCOUNT_REQUEST);    
    	
    }
	
	public void setnewid(int item){
		newid=item;
	}
	
	/**
	 * Refreshes the currency id, symbol and code for the new account and labels it as name (code).
	 * The amount is redrawn with the new symbol. If the currency row is missing, the previous code
	 * and symbol stay.
	 */
	public void showAccount(int id){
	 	Cursor acc = db.getAccout(id);
        if (acc.moveToFirst()){
        	_currency_id=acc.getLong(3); 
    		Cursor cur=db.getCurrency(_currency_id); 
    		if(cur.moveToFirst()){
	        	_currency_symbl=cur.getString(3);
	        	curcode=cur.getString(2);
    		}
        	acc_tv.setText(acc.getString(1)+" ("+curcode+")");
        }			
        show_amount(_Amount);
	}
	
	private void select_payee() {
	    Intent i = new Intent(this, PayeeSelectList.class);
	    i.putExtra(ID, _Payee_id);
	    startActivityForResult(i, PAYEE_REQUEST);       
	}
	
	private void select_amount(){
    	Intent i = new Intent(this, Amount_Input.class);
    	// _AltCurrencyID 0 means the amount is in the account currency. Zero is sent as "-0";
    	// otherwise cents become a decimal string, so -1250 is sent as -12.5.
    	if(_AltCurrencyID==0){
	    	if(_Amount==0)	
	    		i.putExtra(Amount_Input.result, "-0");
	    	else 	
	    		i.putExtra(Amount_Input.result,BigDecimal.valueOf(((double)_Amount)/100).toPlainString());
	    	i.putExtra(Amount_Input._curcode, curcode+"-");
	    }else{
	    	i.putExtra(Amount_Input.result,BigDecimal.valueOf(((double)_Amount)/100).toPlainString());
	    	i.putExtra(Amount_Input._curcode, altcurcode);
	    }
        startActivityForResult(i, EDIT_AMOUNT_REQUEST);
	}
	

	private void select_category(){
		int m;
		// Mode 2 for negative amounts and 1 otherwise, including zero. These match the expense and
		// income type values tested in check_amount.
		if (_Amount<0)
			m=2;
		else 
			m=1;
    	Intent i = new Intent(this, CategorySelectList.class);
	    i.putExtra("_mode", m);
	    i.putExtra(ID, _Category_id);
	    startActivityForResult(i, CATEGORY_REQUEST);
	}
	
	private void select_project(){
		long m=0;
    	Intent i = new Intent(this, ProjectSelectList.class);
	    i.putExtra("_mode", m);
	    i.putExtra(ID, _Project_id);
	    startActivityForResult(i, PROJECT_REQUEST);
	}
	
	private void select_contact(String _contact){
		String name;
		int pos=0,selpos=-1;
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (c.moveToFirst()) {			
			do {
				name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if(name.equalsIgnoreCase(_Contact))
					selpos=pos;
				pos++;
			} while (c.moveToNext());
		}
		
		
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);
		alt_bld.setTitle(getString(R.string.Contact));
	
		alt_bld.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	setContact(newid);
            }
        });
		
		alt_bld.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();	
   			}
        });
		
		alt_bld.setSingleChoiceItems(c,selpos,ContactsContract.Contacts.DISPLAY_NAME, 
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	setnewid(item);
            }
        });
		
		AlertDialog alert = alt_bld.create();
		alert.show();	
		
	}
	
	public void setContact(int id){
		String name;
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		c.moveToPosition(id);
		name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		_Contact=name;
		
	}
	
	
	/**
	 * The chosen index becomes _Desc and selects one of three icons. The dialog closes on the
	 * first tap.
	 */
	public void select_desc(int desc){
        String[] rec_states= getResources().getStringArray(R.array.records_states);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Pick_a_Mark_as));
        builder.setSingleChoiceItems(rec_states,_Desc, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	_Desc=item;
            	if (_Desc==0)
            		desc_iv.setImageResource(R.drawable.unreconciled_icon);
            	else if (_Desc==1)
            		 desc_iv.setImageResource(R.drawable.cleared_icon); 
            	else if (_Desc==2)
               		 desc_iv.setImageResource(R.drawable.reconciled_icon); 
            	dialog.cancel();
            }
           
         });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * The day is set to 1 before the year and month so that changing the month cannot roll over.
	 * Starting on the 31st and choosing a 30-day month would otherwise land in the next month. The
	 * time of day is kept from the current clock.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
	                Date d=new Date();
	                d.setDate(1);
	                d.setYear(year-1900);
	                d.setMonth(monthOfYear);
	                d.setDate(dayOfMonth);
	                date_tv.setText(dateFormat1.format(d)+dateFormat.format(d));
	                Calendar cal = Calendar.getInstance(); 
	                // The zone offset is added here, the reverse of the subtraction used when the
	                // date is displayed.
	                _Datetime=d.getTime()+cal.get(Calendar.ZONE_OFFSET);
	            }
	        };
	    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog;
	        switch(id) {
	        case DATE_DIALOG_ID:
	        	Date d=new Date();
	        	Calendar cal = Calendar.getInstance(); 
	        	d.setTime((_Datetime-cal.get(Calendar.ZONE_OFFSET)));
	        	int cyear=d.getYear()+1900;
	        	int cmonth=d.getMonth();
	        	int cday=d.getDate();
	            dialog = new DatePickerDialog(this,
	                        mDateSetListener,
	                        cyear,cmonth,cday);
	            break;
	        case NUMBER_DIALOG_ID:
	    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    		alert.setTitle(getString(R.string.Number));
	    		final EditText input = new EditText(this);
	    		input.setEnabled(true);
	    		input.setSingleLine();
	    		input.setWidth(300);
	    		input.setText(_Number);
	    		alert.setView(input);
	    		alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				_Number=input.getText().toString();
	    				num_tv.setText(_Number);
	    				_Number_edited=true;
	    			}
	    		});
	    	  
	    		
	    		alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			 dialog.cancel();
	    			}
	    		});
	    		final AlertDialog name_dialog=alert.create();
	    		// The soft keyboard is forced visible as soon as the field gets focus.
	    		input.setOnFocusChangeListener(new OnFocusChangeListener() {
	    	        public void onFocusChange(View v, boolean hasFocus) {
	    	            if (hasFocus) {
	    	                name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    	            }
	    	        }
	    	    });
	    		dialog=name_dialog;
	        break;	   
	        
	        case NOTE_DIALOG_ID:
	    		AlertDialog.Builder alert_note = new AlertDialog.Builder(this);
	    		alert_note.setTitle(getString(R.string.Note));
	    		final EditText input_note = new EditText(this);
	    		input_note.setEnabled(true);
	    		input_note.setWidth(300);
	    		input_note.setText(_Note);
	    		alert_note.setView(input_note);
	    		alert_note.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				_Note=input_note.getText().toString();
	    				note_tv.setText(_Note);
	    				_Note_edited=true;
	    			}
	    		});
	    	  	
	    		alert_note.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			 dialog.cancel();
	    			}
	    		});
	    		final AlertDialog note_dialog=alert_note.create();
	    		input_note.setOnFocusChangeListener(new OnFocusChangeListener() {
	    	        public void onFocusChange(View v, boolean hasFocus) {
	    	            if (hasFocus) {
	    	                note_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    	            }
	    	        }
	    	    });
	    		dialog=note_dialog;
	        break;
	    
	    default:
	        dialog = null;
	        break;
	        }
	        return dialog;
	    }

	    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_AMOUNT_REQUEST){
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				// The decimal string becomes cents, so 12.34 gives 1234. longValue drops any
				// further digits, so 1.239 gives 123.
				long tmpamount=new BigDecimal(data.getStringExtra("result")).multiply(new BigDecimal("100.0")).longValue();
				String tmpcurcode=extras.getString("_curcode");
				
				// A different currency code is converted into the account currency with the stored
				// rate; 1000 at rate 1.1 gives 1100, and the cast truncates. An unknown code
				// leaves _Amount unchanged, but the amount is still marked edited.
				if (!tmpcurcode.equals(curcode)){
					Cursor altc=db.getCurrencyByISOcode(tmpcurcode);
					if (altc.moveToFirst()){
						_AltCurrencyID=altc.getLong(0);
						_altcurrency_symbl=altc.getString(3);
						_AltAmount=tmpamount;
						altcurcode=tmpcurcode;
						double _rate=db.getCurrencyRate(_AltCurrencyID,_currency_id);
						_Amount=(long)(_AltAmount*_rate);
					}
				}else{
					_Amount=tmpamount;	
					_AltCurrencyID=0;
					_altcurrency_symbl="";
					_AltAmount=0;
				}
				_Amount_edited=true;
				show_amount(_Amount);
			}    
		} else if (requestCode == PAYEE_REQUEST){
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				_Payee_id=extras.getLong(ID, -1);
				setPayee((int)_Payee_id);
			}
		} else if (requestCode == CATEGORY_REQUEST){
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				
				// _cat_acc equal to 0 means the returned ID is an account, which makes this a
				// transfer. Choosing the current account shows a warning and leaves category and
				// target unchanged.
				if (extras.getLong("_cat_acc", 0)==0){
					//testing account_id
					long _tracc_id= extras.getLong(ID, -1);
					if(_tracc_id==_Account_id){
						new AlertDialog.Builder(SchedulExcepTransTabs.this)
			    		.setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account))
			    		.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener(){
			    			public void onClick(DialogInterface arg0, int arg1) {}
			    		})
						.show();
					} else {
						_Transfer_Account_id=_tracc_id;
						_Category_id=-1;
					}
				} else { 
					_Transfer_Account_id=0;
					_Category_id=extras.getLong(ID, -1);
				}	
				
				// _Category_id has already changed before this prompt. Only Yes deletes the splits
				// and reloads the tab.
				if(hassplit){
					new AlertDialog.Builder(SchedulExcepTransTabs.this)
		    		.setMessage(getString(R.string.Delete_all_split))
		    		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface arg0, int arg1) {
					    	db.deleteTransSplitByTransId(_id);
					    	hassplit=false;
					    	fillData(_id);
					    }
				    })
				    .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface arg0, int arg1) {}
					})
				    .show();
				} else
					cat_tv.setText(show_cat(_Category_id));				
				_Category_id_edited=true;
			}
		} else if (requestCode == PROJECT_REQUEST){
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
		    	_Project_id= extras.getLong(ID, -1);
		    	proj=db.getAllProjects();
		    	// Yes also resets the category to 0, because the split marker no longer applies
		    	// once the splits are gone.
		    	if(hassplit){
					new AlertDialog.Builder(SchedulExcepTransTabs.this)
		    		.setMessage(getString(R.string.Delete_all_split))
		    		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface arg0, int arg1) {
					    	db.deleteTransSplitByTransId(_id);
					    	_Category_id=0;
					    	hassplit=false;
					    	fillData(_id);
					    }
				    })
				    .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface arg0, int arg1) {}
					})
				    .show();
				} else
					proj_tv.setText(showproj(_Project_id));				
				_Project_id_edited=true;
			}
		}
		
		// This is a new if-chain, so split results are checked independently of the picker results
		// above.
		if (requestCode == NEW_SPLIT_REQUEST){
    		if (resultCode == RESULT_OK){
		    	hassplit=check_split(_id);
		    	fillData(_id);
		    	_Split_edited=true;
    		}
    	} else if (requestCode == EDIT_SPLIT_REQUEST){
    		if (resultCode == RESULT_OK){
		    	fillData(_id);
		    	_Split_edited=true;
    		}
    	} else if (requestCode == ACCOUNT_REQUEST){
			if (resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				long newAccountId= extras.getLong(ID, -1);
				// With transfer splits, the new account is refused if any split transfers into
				// that same account.
				if(split_transf){
					Cursor tsc = db.getTransSplitByTrans(_id);	
		        	if (tsc.moveToFirst()){
		    			do{ 
		    				if(newAccountId==-tsc.getLong(3)){
		    					new AlertDialog.Builder(SchedulExcepTransTabs.this)
								.setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account))
								.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface arg0, int arg1) {}
								})
								.show();
		    					return;
		    				}
		    			}while (tsc.moveToNext());
		    		}
					_Account_id=newAccountId;showAccount((int)_Account_id);
				}else if(_Category_id==-1&&_Transfer_Account_id==newAccountId){
					new AlertDialog.Builder(SchedulExcepTransTabs.this)
					.setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account))
					.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {}
					})
					.show();
				}else{	
					_Account_id=newAccountId;showAccount((int)_Account_id);
				}
				
			}			
    	} else if (requestCode == EDIT_CURRENCY_EXCHANGE_REQUEST){
    		// If the rate screen is cancelled, the transaction inserted by save_trans is deleted
    		// and the screen stays open, so OK can be pressed again.
    		if (resultCode != RESULT_OK)
    			db.deleteTrans(_from_transid);
    		if (resultCode == RESULT_OK){
    			// The transfer amount is the rate-converted amount with its sign flipped; -10000
    			// at rate 0.9 gives 9000. The exception update and the finish mirror the end of
    			// save_trans.
    			_Transfer_Amount=-(long)(_Amount*db.getCurrencyRate(_currency_id,_Transfer_currency_id));
    			save_transf(_from_transid);
    			Cursor tec=db.getTransExceptionByTransIdDate(_id, _exc_Datetime);
    	    	if (tec.moveToFirst()){
    	    		long teId=tec.getLong(0);
    				if (Math.abs(_Amount) >= Math.abs(_old_Amount)){
	        			db.deleteTransException(teId);
	        		}
    				else{
		        		long newAmount=(_old_Amount-_Amount);
		        		db.updateTransException(teId,_exc_Datetime, _id, newAmount,tec.getLong(4));
		        	}	
    	    	}             
    	    	Intent intent= new Intent();
    	    	intent.putExtra(ID,_id);
    	    	setResult(RESULT_OK, intent);
    	    	finish();    			
    		}
    	}
    } 
	
	void show_mess(String _mess){
		new AlertDialog.Builder(SchedulExcepTransTabs.this)
		.setMessage(_mess)
		.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {}
		})
		.show();
	}	
		
	/**
	 * Column 4 of the account row is its balance. A missing account gives 0.
	 */
	protected long get_acc_bal(long accid){
		long bal=0;
		Cursor acc = db.getAccout(accid);
		if(acc.moveToFirst()){
			bal=acc.getLong(4);					
		}
		return bal;
	}				
												
	/**
	 * Uses the default locale, so grouping and decimal separators follow the device settings.
	 */
	NumberFormat twoD=NumberFormat.getInstance();
	
	
	public class SplitListAdapter extends CursorAdapter{
		
		private final LayoutInflater mInflater;
		private Cursor mCursor;
		private Context mContext;
		
		/**
		 * The third argument asks CursorAdapter to requery automatically when the cursor's data
		 * changes.
		 */
		public SplitListAdapter(Context context, Cursor c) {
			super(context, c, true);
			
			mInflater = LayoutInflater.from(context);
			mContext=context;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView _note =(TextView)view.findViewById(R.id.NoteValTextView);
			TextView _amount =(TextView)view.findViewById(R.id.AmountValTextView);
			TextView _cat =(TextView)view.findViewById(R.id.CatValTextView);
			TextView _proj =(TextView)view.findViewById(R.id.ProjValTextView);
			
			_note.setText(cursor.getString(5));
			_amount.setText(twoD.format(cursor.getLong(2)/100.0)+_currency_symbl);
			_amount.setTextColor(Color.BLACK);
	        
			if(cursor.getLong(2)<0)
	        	_amount.setTextColor(Color.rgb(191, 54, 4));
	        else
	        	_amount.setTextColor(Color.BLACK);
			
			// A positive category shows its path. Otherwise the negated value is treated as the
			// transfer target account.
			if (cursor.getLong(3)>0)
				_cat.setText(show_cat(cursor.getLong(3)));
			else
				_cat.setText(showSplitTransfer(-cursor.getLong(3)));
			_proj.setText(showproj(cursor.getLong(4)));
			
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.split_list_item, parent, false);
	        return view;
		}
	}//Adapter
	
	/**
	 * Changes the Calendar passed in and returns that same object, set to midnight.
	 */
	public static Calendar startOfDay(Calendar c)
	{
	  c.set(Calendar.HOUR_OF_DAY, 0);
	  c.set(Calendar.MINUTE, 0);
	  c.set(Calendar.SECOND, 0);
	  c.set(Calendar.MILLISECOND, 0);
	  return c;
	}
}
