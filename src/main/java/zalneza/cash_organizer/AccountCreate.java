/*
 * Creates a new account or edits an existing one through a list of labelled rows: name, currency,
 * opening balance (new accounts only), minimum balance, note and a closed/hidden flag. Tapping a
 * row opens a text dialog, the currency picker or the amount entry screen. Their results update
 * both the activity's fields and the row text held by the inner adapter. Money is kept as long
 * hundredths and shown divided by 100 with two decimals. On OK, saveacc resolves or creates the
 * currency row and writes the account, plus an opening transaction for a new nonzero balance.
 * reload_account then refreshes the shared account map before the screen closes.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import zalneza.cash_organizer.currency.Iso4217Currency;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class AccountCreate extends ListActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * opening-balance, minimum-balance and currency results apart.
	 */
	private static final int EDIT_BEGIBALANCE_REQUEST = 0;
	private static final int EDIT_BALOONBALANCE_REQUEST = 1;
	private static final int CURRENCY_REQUEST = 2;

	public static final String ID = BaseColumns._ID;
	public static String DESC;


	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DESC_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;
	
	/**
	 * Database helper shared through Cash_Organizer.db.
	 */
	DBAdapter db;
	Cursor accountCursor;
	Cursor cur;
	String _desc;
	/**
	 * Database id of the account's currency; 0 means none is resolved yet, and saveacc then relies
	 * on curname and curcode to find or create one.
	 */
	long currencyID;
	long _id;
	/**
	 * Balances are stored in hundredths, so 12345 means 123.45 in the account's currency.
	 */
	long balance;
	long beginBalance;
	long minBalance;
	String _Note;
	/**
	 * 1 when the account is closed/hidden and 0 otherwise; it is saved as the boolean
	 * closedhidden!=0.
	 */
	int closedhidden;
	int _sort;
	
	Collection<Iso4217Currency> _curr;
    final List<curData> _currList = new ArrayList<curData>();

	private AccountCustomAdapter mAdapter;

	/**
	 * Name and ISO code of the chosen currency; saveacc matches curname against stored currencies
	 * and falls back to curcode.
	 */
	private String curname = "";
	private String curcode = "";
	private long _defaultcurrency=0;
	private String _defaultcurrencysymbl="";
    /**
     * Set to exactly two fraction digits in onCreate, so 1234 hundredths shows as 12.34, with the
     * default locale's separators.
     */
    NumberFormat twoD = NumberFormat.getInstance();
    private int newid;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account);
		
        // -1, which is also the default when the extra is absent, means a new account; any other
        // value is the id of the account to edit.
        _id = this.getIntent().getExtras().getLong(ID,-1);



        db = Cash_Organizer.db;
        mAdapter = new AccountCustomAdapter();
        
        // Rows are looked up later by their label text, so each label is added exactly once. The
        // Open Balance row exists only for new accounts, and each setItem on it is reached only
        // when that row exists.
        mAdapter.addItem(-1,getString(R.string.Name),"");
        mAdapter.addItem(-1,getString(R.string.Currency),"");
        if (_id==-1){
        	mAdapter.addItem(-1,getString(R.string.Open_Balance),"");        	
        }
        mAdapter.addItem(-1,getString(R.string.Min_Balance),"");
        mAdapter.addItem(-1,getString(R.string.Note),"");
        // This row's value holds "0" or "1" and drives the checkbox drawn in getView.
        mAdapter.addItem(-1,getString(R.string.Closed_hiden),"0");        
        setListAdapter(mAdapter);

        _curr = Arrays.asList(Iso4217Currency.values());

        twoD.setMinimumFractionDigits(2);
        twoD.setMaximumFractionDigits(2);
        if (_id != -1){
        	
        	
            // Columns are read below by position: 1 name, 2 note, 3 currency id, 4 balance, 5
            // opening balance, 6 minimum balance, 7 closed flag, 8 sort order.
            accountCursor = db.getAccout(_id);
        	accountCursor.moveToFirst();
            _desc=accountCursor.getString(1);
            currencyID=accountCursor.getInt(3);
            // Fills the currency name, code and symbol used in the row texts; if the stored id has
            // no currency row, they stay empty.
            Cursor cur = db.getCurrency(currencyID);
            if (cur.moveToFirst()){
            	curname= cur.getString(1);
            	curcode= cur.getString(2);
            	_defaultcurrencysymbl= cur.getString(3);
            	
            }
            cur.close();
            balance=accountCursor.getLong(4);
            beginBalance=accountCursor.getLong(5);
            minBalance=accountCursor.getLong(6);
            _Note=accountCursor.getString(2);
            closedhidden = accountCursor.getInt(7);
            _sort = accountCursor.getInt(8);
            accountCursor.close();
            
        }
        else
        {
        	// Also sets curname, curcode and _defaultcurrency as side effects, and the next lines
        	// copy _defaultcurrency into currencyID.
        	_defaultcurrencysymbl = get_defaultcurrencysymbl();;
            _desc="";
            currencyID=_defaultcurrency; 
            _Note="";
            balance=0;
            beginBalance=0;
            mAdapter.setItem(getString(R.string.Open_Balance),twoD.format(((double)beginBalance)/100)+_defaultcurrencysymbl);
            minBalance=0;
            closedhidden=0;
            // A new account starts by asking for its name, since saveacc refuses an empty name.
            showDialog(DESC_DIALOG_ID);
        }
        mAdapter.setItem(getString(R.string.Name),_desc);
        // Only a resolved currency id gets currency row text; otherwise the row stays blank until
        // a currency is picked.
        if (currencyID>0){
        	mAdapter.setItem(getString(R.string.Currency),curname+" ("+curcode+")");
        }
        // Example: a minBalance of 5000 shows as 50.00 followed by the currency symbol.
        mAdapter.setItem(getString(R.string.Min_Balance),twoD.format(((double)minBalance)/100)+_defaultcurrencysymbl);
        mAdapter.setItem(getString(R.string.Note),_Note);
        if (closedhidden==0){
            mAdapter.setItem(getString(R.string.Closed_hiden),"0");        	
        }
        else
        	
        	
        {
            mAdapter.setItem(getString(R.string.Closed_hiden),"1");            
        }

		Button bDone = (Button) findViewById(R.id.bOK);

		bDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Refreshing the account map before finishing lets the caller see the new or
				// renamed account. When saveacc fails, it has already shown a message and the
				// screen stays open.
				if (saveacc()){
					reload_account();
					Intent intent = new Intent();
	                setResult(RESULT_OK, intent);
					finish();
				}

			}
		});
		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// With no accounts at all, cancelling is refused, so the user must create the
            	// first one.
            	if (Cash_Organizer.accountMap.size()==0){
            		showmess(getString(R.string.You_must_create));
            	}
            	else
            	{
            	setResult(RESULT_CANCELED);
				finish();
            	}}
        });

	}


    /**
     * Back is handled like Cancel: it is consumed and refused while no accounts exist, and
     * otherwise the activity closes with RESULT_CANCELED.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (Cash_Organizer.accountMap.size()==0){
        		showmess(getString(R.string.You_must_create));
        		return true;
        	}
        	else
        	{
            	setResult(RESULT_CANCELED);
                finish();
                return true;
        	}
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Rebuilds the shared id-to-name account map from getAllAccouts(true). Clearing it first drops
     * stale names, and if the query returns no rows the map is left empty.
     */
    void reload_account(){
    	Cash_Organizer.accountMap.clear();
        Cursor acc = db.getAllAccouts(true);
        if (acc.moveToFirst()) {
            try {
                do {
                	Cash_Organizer.accountMap.put((int)acc.getLong(0), acc.getString(1));                
            	} while(acc.moveToNext());
            	} finally {
                	acc.close();
            	}
            }    	
    }
    
    /**
     * Resolves the app-wide default currency id. If that id has no row, it adopts the first stored
     * currency; if there are none, it resets the id to 0 and the strings to "". It sets curname,
     * curcode and _defaultcurrency, and returns the symbol, which is "" when nothing is found.
     */
    private String get_defaultcurrencysymbl(){
        _defaultcurrency = Cash_Organizer._defaultcurrency;
        Cursor cur = db.getCurrency(_defaultcurrency);
        String _defaultcurrencysymbl="";
        
        if (cur.moveToFirst()){
        	curname= cur.getString(1);
        	curcode= cur.getString(2);
        	_defaultcurrencysymbl= cur.getString(3);
            
        }
        else
        {
        	cur.close();
        	cur = db.getAllCurrencies();
            if (cur.moveToFirst()){
            	_defaultcurrency = cur.getLong(0);
            	curname= cur.getString(1);
            	curcode= cur.getString(2);
            	_defaultcurrencysymbl= cur.getString(3);            	
            }            
            else
            {
            	_defaultcurrency=0;	
            	curname= "";	
            	curcode= "";	
            	_defaultcurrencysymbl= "";	
            }
        }
        cur.close();
    	return _defaultcurrencysymbl;
    }
    
    /**
     * Validates and writes the account. It returns false after showing a message when the name is
     * empty, no currency is chosen, the currency cannot be created or the account write fails.
     */
    protected boolean saveacc() {
  
    	if (_desc.length()==0){
    		showmess(getString(R.string.Empty_name));
    		return false;
    	}
    	else
    	{
    		if ((currencyID==0)&&(curname.equals("")))
        	{
        		showmess(getString(R.string.Select_currency));
    			return false;
        	}
        	else
        	{
        		// The picker yields only a name and an ISO code, so the database id is re-resolved
        		// on each save: first by exact name among stored currencies, then by ISO code, and
        		// finally by inserting a new currency row.
        		currencyID = 0;
        		cur = db.getAllCurrencies();
                if (cur.moveToFirst()){
                	do{
                		if (curname.equals(cur.getString(1))){
                			currencyID=cur.getLong(0);
                			break;
                		}
                	} while(cur.moveToNext());
                	}                
                cur.close();
                if (currencyID==0){
                	Cursor cc = db.getCurrencyByISOcode(curcode);
                	if (cc.moveToFirst()){
                        currencyID=cc.getLong(0);
                        cc.close();
                	}
                	else
                	{
                	
                	cc.close();
                	// The symbol and fraction digits come from java.util.Currency; if getInstance
                	// throws for the code, the code itself becomes the symbol with 2 fraction
                	// digits.
                	try {
                	java.util.Currency javaCurrency = java.util.Currency.getInstance(curcode);
            		currencyID=db.insertCurrency(curname,curcode,javaCurrency.getSymbol(),javaCurrency.getDefaultFractionDigits());
            		}catch(Exception ex)
            		{
            			currencyID=db.insertCurrency(curname,curcode,curcode,2);
            		}
                    // An id of 0 from insertCurrency is treated as a failed insert.
                    if (currencyID == 0){
                    	showmess(getString(R.string.Create_currency_error));            
                    	return false;
                    }
                    else
                    {
                    	cur = db.getAllCurrencies();
                    	// When the just-inserted currency is the only one stored, it becomes the
                    	// default, both in memory and in the Default_currency preference.
                    	if (cur.getCount()==1){
                            Cash_Organizer._defaultcurrency = currencyID;
                            Cash_Organizer._defaultcurrencysymbl =java.util.Currency.getInstance(curcode).getSymbol();
                            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = app_preferences.edit();
                            editor.putLong("Default_currency", currencyID);
                            editor.commit();
                        }
                        cur.close();
                    }
                	
                }
            }
            long res1;
                	if (_id != -1)
                	{
        				// Editing passes back the balance, opening balance and sort order read in
        				// onCreate unchanged; name, note, currency, minimum balance and the closed
        				// flag carry the edits.
        				res1=db.updateAccount(_id, _desc, _Note, currencyID, balance, beginBalance, minBalance, closedhidden!=0, _sort);
        			}
        			else{
        				// A new account's current balance starts at the opening amount, while its
        				// opening-balance column is written as 0; the amount is recorded as a
        				// transaction below instead.
        				balance=beginBalance;
        				
        	            res1=db.insertAccount(_desc,_Note,currencyID, balance, 0, minBalance, closedhidden!=0,0);

        	            if (balance!=0 && res1!=-1)
	        	            {
        	            	
        	            	Date d = new Date();
        	            	Calendar cal = Calendar.getInstance();

        	            	// Date.setYear counts from 1900, so together with setMonth(0) and
        	            	// setDate(1) this gives 1 January 1990 at the current time of day; the
        	            	// zone offset is then added to the millisecond value.
        	            	d.setYear(90);
        	            	
        	            	
        	            	d.setMonth(0);
        	            	d.setDate(1);
        	            	
        	            	long _Datetime=d.getTime() + cal.get(Calendar.ZONE_OFFSET);
        		
        	            	long _payeeid;
        	            	// Reuses the payee named "Open Balance", or creates it and registers
        	            	// the new id in the shared payee map.
        	            	Cursor pc = db.getPayeeId("Open Balance");
        	            	if (pc.moveToFirst()){
        		
        	            		_payeeid=pc.getLong(0);
        	            	}
        	            	else
        	            	{
        	            		_payeeid =db.insertPayee("Open Balance","",0);
        	            		Cash_Organizer.payeeMap.put((int) _payeeid, "Open Balance");
        		
        	            	}
        	            	pc.close();
        	        		// Records the opening amount as a transaction on the newly inserted
        	        		// account res1 and passes the resulting balance as well.
        	        		db.insertTrans_raw(_Datetime, _payeeid, beginBalance, res1, 0, 0, "", "",
        	                        "",2, balance,0,0);        	        
        	            }
        			}
        			
                	// A result of -1 from the insert or update signals failure.
                	if (res1 == -1){
                		showmess(getString(R.string.Create_update_account_error));
                		return false;
                	}
                }
                return true;
        } 
    	}
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Rows are dispatched by their label text rather than by position, because the Open
        // Balance row shifts the positions for new accounts.
        if (mAdapter.getItem(position).equals(getString(R.string.Name))){
        	showDialog(DESC_DIALOG_ID);
        }
        else
        	if (mAdapter.getItem(position).equals(getString(R.string.Currency))){
        		selectCurrency();
        	}
        	else
        		if (mAdapter.getItem(position).equals(getString(R.string.Open_Balance))){
        				OpenBalanceAmount();
        		}
        		else
        			if (mAdapter.getItem(position).equals(getString(R.string.Min_Balance))){
        				BallonBalanceAmount();
        			}
        			else
        				if (mAdapter.getItem(position).equals(getString(R.string.Note))){
        					showDialog(NOTE_DIALOG_ID);
        				}
        				else
        					if (mAdapter.getItem(position).equals(getString(R.string.Closed_hiden))){
        						// Toggles the flag and the row value together; setListAdapter
        						// redraws the row with the new checkbox state.
        						if (closedhidden==0){
        							mAdapter.setItem(getString(R.string.Closed_hiden),"1");
        							closedhidden=1;
        							
        						}
        						else
        						{
        							mAdapter.setItem(getString(R.string.Closed_hiden),"0");
        							closedhidden=0;
        						}
        						setListAdapter(mAdapter);        						
        					}        	
    	}
    

		 
	@Override
	  protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    AlertDialog.Builder alert;
	    
	    // Called through showDialog. The activity keeps the built dialog and reuses it on later
	    // showDialog calls with the same id, so the text fields are filled from _desc and _Note
	    // only on first creation.
	    switch(id) {
	        case DESC_DIALOG_ID: {
	            alert = new AlertDialog.Builder(this);
	            alert.setTitle(getString(R.string.Account_Description));

	            final EditText input = new EditText(this);
	            input.setEnabled(true);
	            input.setSingleLine();
	            input.setWidth(300);
	            input.setInputType(
	                    InputType.TYPE_CLASS_TEXT |
	                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	            input.setText(_desc);
	            alert.setView(input);
	         
	            alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                // The name is trimmed and the characters [ ] ~ ; : " / \ ^ are removed, so "
	                // Cash;Box " becomes "CashBox". Input made only of such characters leaves an
	                // empty name, which saveacc rejects.
	                String newdesc = input.getText().toString();
	                newdesc=newdesc.trim();
	                newdesc=newdesc.replace("[", "");
	                newdesc=newdesc.replace("]", "");
	                newdesc=newdesc.replace("~", "");
	                newdesc=newdesc.replace(";", "");
	                newdesc=newdesc.replace(":", "");
	                newdesc=newdesc.replace("\"", "");
	                newdesc=newdesc.replace("/", "");
	                newdesc=newdesc.replace("\\", "");
	                newdesc=newdesc.replace("^", "");
	                mAdapter.setItem(getString(R.string.Name), newdesc);
	                setListAdapter(mAdapter);
	                _desc=newdesc;
	              }
	            });

	            alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                // Canceled.
	                  dialog.cancel();
	              }
	            });
	            
	            final AlertDialog name_dialog = alert.create();

	            //Make sure that when the dialog comes up that soft keyboard is
	            //shown
	            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View v, boolean hasFocus) {
	                        if(hasFocus) {
	                        name_dialog.getWindow().setSoftInputMode(
	                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                    }
	                }
	            });

	            dialog = name_dialog; 
	            
	            break;	          
	        }
	        case NOTE_DIALOG_ID: {
	            alert = new AlertDialog.Builder(this);
	            alert.setTitle(getString(R.string.Note));

	            final EditText input = new EditText(this);
	            input.setEnabled(true);
	            input.setWidth(300);
	            input.setText(_Note);
	            alert.setView(input);
	         
	            alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                // Notes are stored as typed, without the trimming and character removal
	                // applied to names.
	                mAdapter.setItem(getString(R.string.Note), input.getText().toString());;
	                setListAdapter(mAdapter);
	                _Note=input.getText().toString();
	              }
	            });

	            alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                // Canceled.
	                  dialog.cancel();
	              }
	            });
	           
	            final AlertDialog note_dialog = alert.create();

	            //Make sure that when the dialog comes up that soft keyboard is
	            //shown
	            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View v, boolean hasFocus) {
	                        if(hasFocus) {
	                            note_dialog.getWindow().setSoftInputMode(
	                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                    }
	                }
	            });

	            dialog = note_dialog;
	            break;	            
	        }
	        default:
	            // Unknown ids yield no dialog.
	            dialog = null;
	    }
	    return dialog;

	}


	public void selectCurrency()
	{
		try{
		Intent i = new Intent(this,CurrencySelectList.class);				
		// Passes -1 as the id; the chosen currency comes back as an index into
		// Iso4217Currency.values().
		i.putExtra(BaseColumns._ID, -1);
        startActivityForResult(i, CURRENCY_REQUEST);
		}
		  catch (Exception e)
	        { }
				
	}
	
	
	public void setnewid(int _id){
		newid=_id;
	}

	void OpenBalanceAmount()
	{
		Intent i = new Intent(this,Amount_Input.class);
        // Sends the current amount as a plain decimal string; for example, 12345 hundredths is
        // sent as "123.45".
        i.putExtra(Amount_Input.result, BigDecimal.valueOf(((double)beginBalance)/100).toPlainString());
        i.putExtra(Amount_Input._curcode, curcode+"-");
        startActivityForResult(i, EDIT_BEGIBALANCE_REQUEST);
	}
	

	void BallonBalanceAmount()
	{
		Intent i = new Intent(this,Amount_Input.class);
        i.putExtra(Amount_Input.result, BigDecimal.valueOf(((double)minBalance)/100).toPlainString());
        i.putExtra(Amount_Input._curcode, curcode+"-");
        startActivityForResult(i, EDIT_BALOONBALANCE_REQUEST);
	}
		
    /**
     * Amounts come back as decimal strings and are scaled to hundredths. longValue drops any
     * remaining fraction, so "12.345" becomes 1234. Only RESULT_OK results change anything.
     */
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
    	if (requestCode == EDIT_BEGIBALANCE_REQUEST) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                beginBalance=new BigDecimal(result).multiply(new BigDecimal("100.0")).longValue();
                mAdapter.setItem(getString(R.string.Open_Balance),twoD.format(((double)beginBalance)/100)+_defaultcurrencysymbl);
                setListAdapter(mAdapter);
            }
    	}
    	else 
    		if (requestCode == EDIT_BALOONBALANCE_REQUEST) {
            if (resultCode == RESULT_OK) {
            	String result = data.getStringExtra("result");
            	minBalance=new BigDecimal(result).multiply(new BigDecimal("100.0")).longValue();
                mAdapter.setItem(getString(R.string.Min_Balance),twoD.format(((double)minBalance)/100)+_defaultcurrencysymbl);
                setListAdapter(mAdapter);
            }
    	}
    	else 
    		if (requestCode == CURRENCY_REQUEST) {
        		if (resultCode == RESULT_OK) {
        				// The returned id is a position in Iso4217Currency.values(), so curname
        				// and curcode come from the enum, not from the database; saveacc maps them
        				// to a database id later.
        				long selectedIndex = data.getExtras().getLong(BaseColumns._ID);
        				Iso4217Currency[] currencies = Iso4217Currency.values();
        				
        				curname=currencies[(int) selectedIndex].getFullName();
        				curcode = currencies[(int) selectedIndex].name();
        				_defaultcurrencysymbl=currencies[(int) selectedIndex].name();

        		    	mAdapter.setItem(getString(R.string.Currency),curname+" ("+curcode+")");
                		// The Open Balance row exists only for a new account, and setItem on a
                		// missing label would fail.
                		if (_id == -1)
                		{
                			mAdapter.setItem(getString(R.string.Open_Balance),twoD.format(((double)beginBalance)/100)+_defaultcurrencysymbl);        			
                		}
                    	mAdapter.setItem(getString(R.string.Min_Balance),twoD.format(((double)minBalance)/100)+_defaultcurrencysymbl);
    		            setListAdapter(mAdapter);
    				}
        		
        	}
    	}	
	
/**
 * Shows a message in a dialog with a single Close button that dismisses it.
 */
void showmess(String _mess)
{
    new AlertDialog.Builder(this)
    .setMessage(_mess)
    .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which){
			dialog.cancel();
		}
    })
	.show()	;
	
}
    
    /**
     * Backs the settings list. Each row pairs a label with a value string, and rows are found by
     * label through the parallel mName list, whose indexes match mData.
     */
    class AccountCustomAdapter extends BaseAdapter implements android.view.View.OnClickListener {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;
        
        private LayoutInflater mInflater;
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
        private ArrayList<String> mName = new ArrayList<String>();
        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        
        public class itemdata {
        	public int id;
        	public String name;
        	public String value;
        }
        public AccountCustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(int _id, final String _name, final String _value) {
        	itemdata i = new itemdata();
        	i.id = _id;
        	i.name = _name;
        	i.value = _value;
        	mName.add(_name);
        	mData.add(i);
            
            notifyDataSetChanged();
        }

        /**
         * Finds the row by label; a label that was never added makes indexOf return -1 and get
         * throw. No change notification is sent, so callers re-set the list adapter to redraw.
         */
        public void setItem(String name, String value) {
        	itemdata i = mData.get(mName.indexOf(name));
        	i.value = value;
        	mData.set(mName.indexOf(name), i);
        }

        /**
         * Same label lookup as setItem, but it replaces the row id and notifies the list itself.
         */
        public void setItemID(String name, int id) {
        	itemdata i = mData.get(mName.indexOf(name));
        	i.id = id;
        	mData.set(mName.indexOf(name), i);
        	notifyDataSetChanged();
        }
        

        public long getItemPos(String name)
        {
        	return mName.indexOf(name);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions listed in mSeparatorsSet report the separator type, and all others report
            // the item type.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
        	// Returns the row's label rather than its value; onListItemClick relies on this to
        	// dispatch taps.
        	return mName.get(position);
        }
        public String getItemValue(String _name) {
        	itemdata i = mData.get(mName.indexOf(_name));
            return i.value;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled, so both the value text and the checkbox are hidden first and only
         * the one the row needs is shown again: the Closed_hiden row gets the checkbox, and every
         * other row gets its value text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            TransViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_item, null);
                
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new TransViewHolder();
                holder.t = (TextView) convertView.findViewById(R.id.TextView01);
                holder.tBal = (TextView) convertView.findViewById(R.id.TextView02);
                holder.cb = (CheckBox) convertView.findViewById(R.id.CheckBox01);holder.cb.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (TransViewHolder) convertView.getTag();
            }
            
            // Bind the data efficiently with the holder.
            
            holder.t.setText(mName.get(position));
            holder.tBal.setVisibility(View.GONE);
            holder.cb.setVisibility(View.GONE);
            
          	if (mName.get(position).equals(getString(R.string.Closed_hiden))){
          		holder.cb.setVisibility(View.VISIBLE);
          		if (mData.get(position).value=="0"){
          			holder.cb.setChecked(false);
          		}
          		else
          		{
          			holder.cb.setChecked(true);
          		}
          	}
          	else
          	{
                holder.tBal.setVisibility(View.VISIBLE);
          		holder.tBal.setText(mData.get(position).value);
          	}
            
            return convertView;
        }

        /**
         * Runs when a row's checkbox itself is clicked, rather than the row.
         */
        @Override
        public void onClick(View v) {
        	// Ticking the box sets closedhidden directly. The row's stored value is updated to
        	// match.
        	CheckBox cBox = (CheckBox) v;
        	itemdata tag=(itemdata) cBox.getTag();
        	if (cBox.isChecked()){
            	closedhidden=1;
            	setItem(getString(R.string.Closed_hiden),"1");
        	}
        	else
        		{
        		closedhidden=0;
        		setItem(getString(R.string.Closed_hiden),"0");
        	}
        }

        }
    /**
     * Pairs display text with a long value; toString returns the text, so a widget that renders
     * items through toString shows it.
     */
    class curData {
        String spinnerText;
        long value;

        public curData(String spinnerText, long value) {
             this.spinnerText = spinnerText;
             this.value = value;
        }
        
        public String getSpinnerText() {
            return spinnerText;
       }
        
        public long getValue() {
            return value;
       }
        
        public String toString() {
            return spinnerText;
       }
        
   }

	/**
	 * Holds a row's child views and is stored as the row view's tag, so getView can rebind
	 * recycled rows without calling findViewById again.
	 */
	public static class TransViewHolder {

        public TextView t;
        public TextView tBal;
		public CheckBox cb;
    }


}
