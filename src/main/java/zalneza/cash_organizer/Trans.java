/*
 * Edits one stored transaction, or creates a new one, on an Android list screen with ten labelled
 * rows: payee, date, account, amount, category, project, number, mark, contact and note. onCreate
 * fills the rows either from the record named by the ID extra or from defaults, and each row tap
 * opens a picker activity, a dialog or a chooser whose result updates both the row text and the
 * matching field. The fields hold every edit until OK writes them through the shared DBAdapter as
 * an update or an insert. When the category id is -1, OK also writes a second record in the
 * transfer account and links the two both ways. Split editing is handed to SplitList; while splits
 * exist the category and project rows read "See Split", and Cancel removes a record that was
 * inserted only to hold splits.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

/**
 * Edit screen for a single transaction; the list rows only display the private fields below, which
 * are what OK persists.
 */
public class Trans extends ListActivity {
	
    /**
     * Intent extra keys: ID carries the transaction id, where -1 or absent selects a new entry,
     * and ACCOUNT_ID the account preselected for a new entry; ID is also the key used when
     * launching the picker activities.
     */
    public static final String ID = "_id";
    public static final String ACCOUNT_ID = "_Account_id";
        
    private long _id;
    private long _Account_id;
	
    /**
     * Category id as loaded from the record; only the edit branch of OK reads it, to decide
     * whether an old transfer pair must be removed.
     */
    private long _old_Category_id;

    private long _Payee_id;
    /**
     * Amount in hundredths of the currency unit, so 12.34 is held as 1234; the rows show it
     * divided by 100.
     */
    private long _Amount;
    /**
     * Category id, where -1 marks a transfer to _Transfer_Account_id and -2 is set for a new entry
     * and when splits take over the category.
     */
    private long _Category_id;
    /**
     * Target account of a transfer, meaningful only while _Category_id is -1; it is reset to 0
     * when a normal category is picked.
     */
    private long _Transfer_Account_id;
    private long _Project_id;
    private String _Contact;
    private String _Number;
    private int _Mark;
    private String _Note;
    /**
     * Transaction time in milliseconds as returned by Date.getTime, written unchanged by OK.
     */
    private long _Datetime;
    /**
     * Currency symbol appended to the amount text, read from column 3 of the account's currency
     * row.
     */
    private String _currency_symbl;
    private long _currency_id;

	/**
	 * c holds the loaded transaction row, transf the cursor of the latest hassplit call, and cat,
	 * proj and acc1 the lookups made by showcat and showproj.
	 */
	Cursor c;
	Cursor cat;
	Cursor proj;
	Cursor transf;
	Cursor acc1;
	/**
	 * Position picked in the open single-choice dialog, carried from the item listener to the Yes
	 * button.
	 */
	int newid;
	/**
	 * Set when splitopen inserted a new record just to hold splits, so Cancel deletes that record
	 * and its splits again.
	 */
	boolean split_del_on_cancel;
	private MyCustomAdapter mAdapter;

		
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	private static final int PAYEE_REQUEST = 4;
	private static final int EDIT_AMOUNT_REQUEST = 0;
	private static final int MENU_QUIT = 0;
	
	private static final int CATEGORY_REQUEST = 1;
	private static final int PROJECT_REQUEST = 2;
	private static final int SPLIT_REQUEST = 3;
	/**
	 * Dialog ids for showDialog, built in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
    private static final int NUMBER_DIALOG_ID = 1;
    private static final int NOTE_DIALOG_ID = 2;
	
	/**
	 * Item ids for the context menu.
	 */
	private static final int SELECT_CATEGORY = 0;
	private static final int SELECT_TRANCFER = 1;

	 /**
	  * Mark state as an index into descarray, stored in the record's mark column.
	  */
	 int _Desc;

		/**
		 * Labels offered by the Mark as chooser; the picked position becomes _Desc.
		 */
		final CharSequence[] descarray = {"", "Cleared", "Reconciled", "**Empty**", "**Empty** Cleared","**Empty** Reconciled"};

	
	DBAdapter db;
	
	/**
	 * Runs when the date picker is confirmed: it shows the chosen day as yyyy-MM-dd and stores its
	 * millis, keeping the current clock time of day.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	
            	String date = String.valueOf(monthOfYear+1) +
                   " /" + String.valueOf(dayOfMonth) +
                   " /" + String.valueOf(year);
            	Date d = new Date();
            	// The day is set to 1 before year and month, so that if today is day 31 and the
            	// chosen month has 30 days, setMonth cannot roll into the following month before
            	// setDate puts the right day.
            	d.setDate(1);
            	// Date years count from 1900 and months from 0, the same month numbering the
            	// picker passes in.
            	d.setYear(year - 1900);
            	d.setMonth(monthOfYear);
            	d.setDate(dayOfMonth);
            	
            	SimpleDateFormat dateFormat = new SimpleDateFormat(
    					"yyyy-MM-dd");
            	mAdapter.setItem("Date", dateFormat.format(d));
            	setListAdapter(mAdapter);
            	_Datetime = d.getTime();
   
            }
        };
   
    /**
     * Builds the rows, loads the stored record or defaults, and wires the Split, OK and Cancel
     * buttons; all later handlers rely on the fields set here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans);
        mAdapter = new MyCustomAdapter();
        // Row order fixes the positions 0 to 9 that onListItemClick switches on, and setItem and
        // setItemID find rows by these label texts, so the strings must equal the literals used
        // there, such as "Payee".
        mAdapter.addItem(-1, getString(R.string.Payee), "");
        mAdapter.addItem(-1, getString(R.string.Date), "");
        mAdapter.addItem(-1, getString(R.string.Account), "");
        mAdapter.addItem(-1, getString(R.string.Amount), "");
        mAdapter.addItem(-1, getString(R.string.Category), "");
        mAdapter.addItem(-1, getString(R.string.Project), "");
        mAdapter.addItem(-1, getString(R.string.Number), "");
        mAdapter.addItem(-1, getString(R.string.Mark_as), "");
        mAdapter.addItem(-1, getString(R.string.Contact), "");
        mAdapter.addItem(-1, getString(R.string.Note), "");
        
        Bundle extras = getIntent().getExtras();
        // -1 when no id was passed, which selects the new-entry branch below.
        _id = extras.getLong(ID, -1);
        _Account_id = extras.getLong(ACCOUNT_ID, -1); //default account
        db = Cash_Organizer.db;
        if(_id != -1)
        {
        	// Column indexes read from this cursor: 1 time, 2 payee, 3 amount, 4 account, 5
        	// category, 6 project, 7 contact, 8 number, 9 note, 10 mark, 12 transfer account.
        	c = db.getTransRaw(_id);
            // The row is read without checking that the id exists.
            c.moveToFirst();
            
            _Datetime = c.getLong(1);
            Date d = new Date();
            d.setTime(_Datetime);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"EEE MMM dd yyyy");
			mAdapter.setItem("Date", dateFormat.format(d));
            
            _Payee_id = c.getLong(2);
            Cursor pay = db.getPayee(_Payee_id);
    		if(pay.moveToFirst()){
    			mAdapter.setItem("Payee", pay.getString(1));
                mAdapter.setItemID("Payee", (int)_Payee_id);
        	}
    		pay.close();
    		
            // The account stored with the record replaces any account passed in the extras.
            _Account_id = c.getLong(4);

            Cursor acc = db.getAccout(_Account_id);
            if(acc.moveToFirst()){
            	mAdapter.setItem("Account", acc.getString(1));
                mAdapter.setItemID("Account", (int)_Account_id);
                
                // Account column 3 holds the currency id, and currency column 3 the symbol.
                _currency_id =  acc.getLong(3);
                Cursor cur = db.getCurrency(_currency_id);
                if(cur.moveToFirst()){
                	_currency_symbl = cur.getString(3); //symbol
                }
                cur.close();
        	}
            acc.close();
            
            _Amount = c.getLong(3);
            // For an amount of 1234 this shows 12.34 followed by the symbol; the minimum fraction
            // digits keep 500 as 5.00.
            DecimalFormat twoD = new DecimalFormat("0.00");
            twoD.setMinimumFractionDigits(2);
        	mAdapter.setItem("Amount", twoD.format(_Amount/100.0) + _currency_symbl);
            
            _Category_id = c.getLong(5);
            // Snapshot of the loaded category, compared against on OK.
            _old_Category_id = _Category_id;
            _Transfer_Account_id = c.getLong(12);
            
          // While splits exist the category and project are kept per split, so the row shows "See
          // Split" instead of a path.
          if(hassplit())
              {
           	   mAdapter.setItem("Category", "See Split");
              }
              else
              {
            	  showcat();
              }
         
            _Project_id = c.getLong(6);
            proj = db.getAllProjects();
            if(hassplit())
            {
            	  mAdapter.setItem("Project", "See Split");
            }
            else
            {
            	showproj();            
            }
            _Contact = c.getString(7);
            mAdapter.setItem("Contact", _Contact);
            
            _Number = c.getString(8);
            mAdapter.setItem("Number",_Number);
            
            _Note = c.getString(9);
            mAdapter.setItem("Note", _Note);
            
            // Mark index into descarray.
            _Desc = c.getInt(10);
        }
        else //new entry
        {
        	
        	// A new entry starts at the current time.
        	Date d = new Date();
        	_Datetime = d.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			mAdapter.setItem("Date", dateFormat.format(d));
			Cursor acc = db.getAccout(_Account_id);
            if(acc.moveToFirst()){
            	mAdapter.setItem("Account", acc.getString(1));
                mAdapter.setItemID("Account", (int)_Account_id);
        	}
            // -1 means no payee; -2 means no category or project chosen yet.
            _Payee_id = -1;
            _Amount = 0;
            _Category_id = -2;
            _Project_id = -2;
            _Contact = "";
            _Number = "";
            _Note = "";
            // The amount is 0 here, so 0/100 and 0%100 give the text "0.0".
            mAdapter.setItem("Amount", String.valueOf(_Amount/100) + "." + String.valueOf(_Amount%100));
        }
        
        Button bSplit = (Button) findViewById(R.id.SplitButton);
		bSplit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				splitopen(v);
			}
		});
        
        Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {			
				// The balance stored with the record is the account's balance column plus this
				// amount; with a balance of 5000 and an amount of -1250 it is 3750.
				long bal = get_acc_bal(_Account_id);
				 bal += _Amount;
				
				 // A record inserted by splitopen has already set _id, so OK takes this update
				 // branch for it and the insert below is skipped.
				 if(_id != -1){
				 // The old record was a transfer: its counterpart and both directions of its link
				 // are removed before the update, so a fresh pair can be written below.
				 if(_old_Category_id == -1) //delete old transfer
				 {
					 // Link rows for this transaction; column 1 holds the partner transaction's
					 // id.
					 Cursor tf = db.getTransfByTrans(_id);
					 if(tf.moveToFirst()){
						 db.deleteTransf(_id, tf.getLong(1));
						 db.deleteTransf(tf.getLong(1), _id);
						 db.deleteTrans(tf.getLong(1));
					 }
					 tf.close();
				 }
					db.updateTrans(_id, _Datetime,
							_Payee_id, _Amount, _Account_id, _Category_id,
							_Project_id, _Contact, _Number, _Note, _Desc, bal, 0, 0);
					if(_Category_id == -1) //need to make a transfer
					{
						// The counterpart goes into _Transfer_Account_id with the same amount,
						// balance and fields but an empty number, and it carries category -1 as
						// well.
						long _to_transid = db.insertTrans(_Datetime,
							_Payee_id, _Amount, _Transfer_Account_id, _Category_id,
							_Project_id, _Contact, "", _Note, _Desc, bal, 0, 0);
						// Links are stored in both directions so either record finds its partner,
						// which the removal of an old transfer above relies on.
						db.insertTransf(_id, _to_transid);
						db.insertTransf(_to_transid, _id);
					}
				 }
				else
				{
					// New entry: the record is inserted with the same fields, and the returned id
					// anchors a transfer pair when needed.
					long _from_transid = db.insertTrans(_Datetime,
							_Payee_id, _Amount, _Account_id, _Category_id,
							_Project_id, _Contact, _Number, _Note, _Desc, bal, 0, 0);
					if(_Category_id == -1) //need to make a transfer
					{
						long _to_transid = db.insertTrans(_Datetime,
							_Payee_id, _Amount, _Transfer_Account_id, _Category_id,
							_Project_id, _Contact, "", _Note, _Desc, bal, 0, 0);
						db.insertTransf(_from_transid, _to_transid);
						db.insertTransf(_to_transid, _from_transid);
					}
				}
				
				Intent intent = new Intent();

				setResult(RESULT_OK, intent);
				finish();
			}
		});

        Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only a record created by splitopen is removed; an edited record keeps its stored
				// values because nothing was written.
				if(split_del_on_cancel){
					db.deleteTransSplitByTransId(_id);
					db.deleteTrans(_id);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        setListAdapter(mAdapter);
    }
    
    void splitopen(View v)
    {
		// A new record is inserted first, with balance 0, so its splits have an id to refer to;
		// Cancel removes it again.
		if(_id == -1){
			split_del_on_cancel = true;
			_id = db.insertTrans(_Datetime, _Payee_id, _Amount, _Account_id, _Category_id,
					_Project_id, _Contact, _Number, _Note, _Desc, 0, 0, 0);
		}
		Intent i = new Intent(this, SplitList.class);
		i.putExtra(ID, _id);
		// Request code 3 equals SPLIT_REQUEST, so SplitList's result is handled in that branch of
		// onActivityResult.
		startActivityForResult(i, 3);
    }
    
    // True when the transaction has split entries
    boolean hassplit()
    {
		// Queries the split rows for _id on every call and keeps the cursor in transf; the result
		// is true when at least one split row exists, and for a new entry _id is -1.
		transf = db.getTransSplitByTrans(_id);
        boolean res = transf.moveToFirst();
        return res;
    }
    
    // Shows the category as "parent:child" path, or the transfer account
    void showcat()
    {			
 		// The row is cleared first so it stays blank when no category matches, as with -2.
 		mAdapter.setItem("Category","");
        if(_Category_id == -1){
			// A transfer shows the target account's name instead of a category path.
			acc1 = db.getAccout(_Transfer_Account_id);
			if(acc1.moveToFirst()){
				mAdapter.setItem("Category", "transfer: " + acc1.getString(1));
			}
		}else{
			// Walks all categories to find _Category_id; column 0 is the id, 1 the name and 2 the
			// parent id.
			cat = db.getAllCategory();
			if (cat.moveToFirst()) {
				do {
					if (cat.getLong(0) == _Category_id) {
						String ps = cat.getString(1);
						// Parent id 0 marks the top level; each step rescans from the first row
						// for the parent and prepends its name, so Fuel under Car under Transport
						// becomes Transport:Car:Fuel.
						while (cat.getLong(2) != 0) {
							long par = cat.getLong(2);
							cat.moveToFirst();
							do {
								if (par == cat.getLong(0)) {
									ps = cat.getString(1) + ":" + ps;
									break;
								}
							} while (cat.moveToNext());
						}
						mAdapter.setItem("Category", ps);
						mAdapter.setItemID("Category",(int)_Category_id);
						// The match is final, and the cursor now sits on the topmost ancestor, so
						// the outer scan ends here.
						return;
					}
				} while (cat.moveToNext());
			}
		}
    }
    
   // Shows the project as "parent:child" path
   void showproj()
   {
   	// Same parent climb as showcat, with the parent id in column 3; the row is cleared only when
   	// the project table has rows.
   	proj = db.getAllProjects();
   	if (proj.moveToFirst()) {
   		mAdapter.setItem("Project", "");
   		do {
   			if (proj.getLong(0) == _Project_id) {
   				String ps = proj.getString(1);
   				while (proj.getLong(3) != 0) {
   					long par = proj.getLong(3);
   					proj.moveToFirst();
   					do {
   						if (par == proj.getLong(0)) {
   							ps = proj.getString(1) + ":" + ps;
   							break;
   						}
   					} while (proj.moveToNext());
   				}
   				mAdapter.setItem("Project", ps);
   				mAdapter.setItemID("Project", (int)_Project_id);
   				return;
   			}
   		} while (proj.moveToNext());
   	}
    }
    
    /**
     * Positions follow the row order built in onCreate; each branch opens the editor for that row.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	if(position == 0){ //payee	
			Intent i = new Intent(this, PayeeSelectList.class);
			// The current id is passed so the picker can preselect it.
			i.putExtra(ID, _Payee_id);
			startActivityForResult(i, PAYEE_REQUEST);
    	}
    	else if(position == 1){ //Date
    		showDialog(DATE_DIALOG_ID);
    	}
    	else if(position == 2){ //account
    		select_account(position);
    	}
    	else if(position == 3){ //amount
			Intent i = new Intent(this, Amount_Input.class);
			// The current amount as exact decimal text: 1234 becomes "12.34".
			i.putExtra(Amount_Input.result, BigDecimal.valueOf(_Amount).movePointLeft(2).toPlainString());
			// The account's currency code with "-", as TransTabs sends it.
			String curcode = "";
			// The symbol is reread here so the amount returned from Amount_Input is shown in the
			// current account's currency.
			_currency_symbl = "";
			Cursor acc = db.getAccout(_Account_id);
			if(acc.moveToFirst()){
				_currency_id = acc.getLong(3);
				Cursor cur = db.getCurrency(_currency_id);
				if(cur.moveToFirst()){
					_currency_symbl = cur.getString(3); //symbol
					curcode = cur.getString(2);
				}
			}
			i.putExtra(Amount_Input._curcode, curcode + "-");
			startActivityForResult(i, EDIT_AMOUNT_REQUEST);
    	}
    	else if(position == 4){ //category
			Intent i = new Intent(this, CategorySelectList.class);
			i.putExtra("_mode", (long)0); //category and transfer
			i.putExtra(ID, _Category_id);
			startActivityForResult(i, CATEGORY_REQUEST); 
    	}
    	else if(position == 5){ //project
			Intent i = new Intent(this, ProjectSelectList.class);
			i.putExtra("_mode", (long)0);
			i.putExtra(ID, _Project_id);
			startActivityForResult(i, PROJECT_REQUEST); 
    	}
    	else if(position == 6){ //number
    		showDialog(NUMBER_DIALOG_ID);
        	}
    	else if(position == 7){ //Mark As
    		 select_desc(_Desc);  
    	}
    	else if(position == 8){ //Contact
    		select_contact(_Contact);  
    	}
    	else if(position == 9){ //note
    		showDialog(NOTE_DIALOG_ID);  
    	}
    }

	private void select_payee(int position) {

		db = Cash_Organizer.db;
		Cursor pay = db.getAllPayee();
		if (pay.moveToFirst()) 
		{
			int pos = 0;
			int selpos = 0;
			while (pay.moveToNext()) {
				if(_Payee_id == pay.getLong(0))
				{
					selpos = pos;
				}
				pos++;
			}
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(false);
			alt_bld.setTitle(mAdapter.getItem(position));
			alt_bld.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Action for 'Yes' Button
							setPayee(newid);
						}
					});
			alt_bld.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Action for 'NO' Button
							dialog.cancel();
						}
					});

			alt_bld.setSingleChoiceItems(pay, selpos+1, "Desc", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					setnewid(item);
				}
			});
			AlertDialog alert = alt_bld.create();

			alert.show();
		}
	}
    
	/**
	 * Takes a position in the full payee list, not a payee id, and reads both the id and the name
	 * from that row.
	 */
	public void setPayee(int id) {
			Cursor pay = db.getAllPayee();
			pay.moveToPosition(id);
			_Payee_id = pay.getLong(0);
			mAdapter.setItem("Payee", pay.getString(1));
			mAdapter.setItemID("Payee", (int)_Payee_id);
	}
	
	/**
	 * Finds the list position of the current account so the chooser opens with it checked.
	 */
	private void select_account(int position) {
		
		db = Cash_Organizer.db;
		Cursor acc = db.getAllAccouts(true);
		if (acc.moveToFirst()) 
		{
			int pos = 0;
			int selpos = 0;
			do {
				if(_Account_id == acc.getLong(0))
				{
					selpos = pos;
				}
				pos++;
			} while (acc.moveToNext());
			// newid is seeded with that position, so Yes without a tap keeps the current account.
			setnewid(selpos);
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(false);
			alt_bld.setTitle(mAdapter.getItem(position));
			alt_bld.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Action for 'Yes' Button
							setAccount(newid);
						}
					});
			alt_bld.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Action for 'NO' Button
							dialog.cancel();
						}
					});

			// Item labels are read from the cursor column named "Desc".
			alt_bld.setSingleChoiceItems(acc, selpos, "Desc", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					setnewid(item);
				}
			});
			AlertDialog alert = alt_bld.create();

			alert.show();
		}
	}
	
	public void setnewid(int item)
	{
		newid = item;
	}

	/**
	 * Maps the dialog position back to an account by re-querying the same list, so the order must
	 * match select_account's query; it then refreshes the currency symbol and redisplays the
	 * amount in it.
	 */
	public void setAccount(int id) {
		Cursor acc = db.getAllAccouts(true);
		acc.moveToPosition(id);
		_Account_id = acc.getLong(0);
		mAdapter.setItem("Account", acc.getString(1));
		mAdapter.setItemID("Account", (int)_Account_id);
        
        _currency_id =  acc.getLong(3);
        Cursor cur = db.getCurrency(_currency_id);
        if(cur.moveToFirst()){
        	_currency_symbl = cur.getString(3); //symbol
        }
        DecimalFormat twoD = new DecimalFormat("0.00");
        twoD.setMinimumFractionDigits(2);
    	mAdapter.setItem("Amount", twoD.format(_Amount/100.0) + _currency_symbl);
	}
	
	   // Contact list
    private void select_contact(String _contact) {
        // Scans the device contacts for a display name equal to _Contact, ignoring case; the last
        // match wins and selpos stays -1 when none matches, so no item is checked.
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
        int pos = 0;
        int selpos = -1;
        if (c.moveToFirst()) 
		{
			do {
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));			 
					if(name.equalsIgnoreCase(_Contact))
					{
						selpos = pos;
					}
					pos++;
			} while (c.moveToNext());
        }
        
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);
		// Seeding newid with selpos makes Yes keep the matched contact when nothing is tapped.
		setnewid(selpos);
		alt_bld.setTitle("Contact");
		alt_bld.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Action for 'Yes' Button
						setContact(newid);
					}
				});
		alt_bld.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    // Action for 'NO' Button
						dialog.cancel();
					}
				});

		alt_bld.setSingleChoiceItems(c, selpos, ContactsContract.Contacts.DISPLAY_NAME, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setnewid(item);
			}
		});
		
		AlertDialog alert = alt_bld.create();
		alert.show();
    }
    /**
     * Re-queries the contacts and reads the name at the chosen position; when that position is
     * invalid, as with -1 after Yes with nothing checked, it returns and the contact stays
     * unchanged.
     */
    public void setContact(int id) {
    	Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
    	if (!c.moveToPosition(id)) {
    		c.close();
    		return;
    	}
	    mAdapter.setItem("Contact", c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
	    // The contact row carries -1, since a contact has no id in this app's tables.
	    mAdapter.setItemID("Contact", -1);
        _Contact = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        c.close();
    }
    
    /**
     * Tapping an item closes the list and stores its index as _Desc; item 2 shows Reconciled.
     */
    public void select_desc(int desc) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Pick a Mark as");
    	builder.setItems(descarray, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	_Desc = item;
    	    	mAdapter.setItem("Mark as", descarray[_Desc].toString());
    	    	mAdapter.setItemID("Mark as", _Desc);
    	    }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }  

    
    // Date, number and note dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs showDialog calls this only the first time for each id and reuses
        // the built dialog afterwards, so the number and note editors are prefilled from the
        // values at first opening.
        switch (id) {
            case DATE_DIALOG_ID:
            	Date d = new Date();
            	d.setTime(_Datetime);
                // Converts the stored millis back to the picker's year, zero-based month and day.
                int cyear = d.getYear() + 1900;
                int cmonth = d.getMonth();
                int cday = d.getDate();
                return new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
        
            case NUMBER_DIALOG_ID:  
            	final AlertDialog.Builder alert = new AlertDialog.Builder(this);  
            	alert.setTitle("Number"); 
            	final EditText input = new EditText(this);
            	input.setEnabled(true); 
            	input.setSingleLine();
            	input.setWidth(300);
            	input.setText(_Number);
            	alert.setView(input);

            	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) {

            	  // The typed text goes to both the row and the field written by OK.
            	  mAdapter.setItem("Number", input.getText().toString()); 
            	  setListAdapter(mAdapter);
            	  _Number =  input.getText().toString();
            	 
            	  }
            	}); 

            	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
            	  public void onClick(DialogInterface dialog, int whichButton) { 
            	    // Canceled. 
            	    dialog.cancel();
            	  } 
            	}); 

            	return alert.create(); 
            
            case NOTE_DIALOG_ID:  
            	final AlertDialog.Builder alert_note = new AlertDialog.Builder(this);  
            	alert_note.setTitle("Note"); 
            	final EditText input_note = new EditText(this);
            	input_note.setEnabled(true);
            	// Unlike the number editor, the note editor is not limited to a single line.
            	input_note.setWidth(300);
            	input_note.setText(_Note);
            	alert_note.setView(input_note);

            	alert_note.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int whichButton) {

            	  mAdapter.setItem("Note", input_note.getText().toString()); 
            	  setListAdapter(mAdapter);
            	  _Note = input_note.getText().toString();

            	  }
            	}); 

            	alert_note.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
            	  public void onClick(DialogInterface dialog, int whichButton) { 
            	    // Canceled.
            	    dialog.cancel();
            	  } 
            	}); 

            	return alert_note.create(); 

         
        }
        // Ids other than the three dialog ids produce no dialog.
        return null;
    }

		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Request code 0 is EDIT_AMOUNT_REQUEST.
			if(requestCode == 0){
			if (resultCode == RESULT_OK) {
				mAdapter.setItem("Amount",data.getStringExtra("result") + _currency_symbl);
				setListAdapter(mAdapter);
				// The decimal text becomes hundredths: "12.34" times 100.0 gives 1234.000 and
				// longValue 1234, while "12.345" gives 1234, because longValue drops the fraction.
				_Amount = new BigDecimal(data.getStringExtra("result")).multiply(new BigDecimal("100.0")).longValue();
				setListAdapter(mAdapter);
			}
			}
			else if(requestCode == PAYEE_REQUEST){
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// -1 when the picker returns no id.
					_Payee_id = extras.getLong("_id", -1);
					// PayeeSelectList returns the payee's id; setPayee takes a position in its dialog.
					Cursor pay = db.getPayee(_Payee_id);
					// The payee is looked up by id here, because setPayee expects a list position
					// instead.
					mAdapter.setItem("Payee", pay.moveToFirst() ? pay.getString(1) : "");
					setListAdapter(mAdapter);
				}
			}
			else if(requestCode == CATEGORY_REQUEST){
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// A _cat_acc of -1 marks the returned id as an account, which turns the record
					// into a transfer; otherwise the id is a category and the transfer account is
					// reset to 0.
					long _cat_acc = extras.getLong("_cat_acc", 0);
					if(_cat_acc == -1){
						_Transfer_Account_id = extras.getLong("_id", -1);
						_Category_id = -1;
					}
					else{
						_Transfer_Account_id = 0;
						_Category_id = extras.getLong("_id", -1);
					}

			          // With splits present the user is asked to delete them; Yes deletes them and
			          // redraws both rows from the fields, while No changes no row text even
			          // though the field already holds the new choice.
			          if(hassplit())
			              {
			      		new AlertDialog.Builder(this)
					    .setMessage("Delete all split?")
					    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		
					        public void onClick(DialogInterface arg0, int arg1) {
							        db.deleteTransSplitByTransId(_id);
							        showcat();
							        showproj();
						        	setListAdapter(mAdapter);
					        }
					    })
					    .setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					        public void onClick(DialogInterface arg0, int arg1) {
					           //Do nothing
					        }
					    })
					    .show();
			    	}
			    	else{
			    		showcat();
			    	setListAdapter(mAdapter);
			    	}
				}
			}
			else if(requestCode == PROJECT_REQUEST){
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					_Project_id = extras.getLong("_id", -1);
					proj = db.getAllProjects();
                    if(hassplit())
                    {
			      		new AlertDialog.Builder(this)
					    .setMessage("Delete all split?")
					    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		
					        public void onClick(DialogInterface arg0, int arg1) {
							        db.deleteTransSplitByTransId(_id);
							        showcat();
							        showproj();
						        	setListAdapter(mAdapter);
					        }
					    })
					    .setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					        public void onClick(DialogInterface arg0, int arg1) {
					           //Do nothing
					        }
					    })
					    .show();
			    	}
			    	else{
			    	showproj();
			    	setListAdapter(mAdapter);
			    	}
				}
			}
			else if(requestCode == SPLIT_REQUEST){
				if (resultCode == RESULT_OK) {
			          // If splits remain after SplitList, category and project are set to -2 and
			          // shown as "See Split"; otherwise both rows are rebuilt from the fields.
			          if(hassplit())
		              {
		           	   mAdapter.setItem("Category", "See Split");
		           	   mAdapter.setItem("Project", "See Split");
		              	_Category_id = -2;
		              	_Project_id = -2;
		              }else{
		            	  showcat();
		            	  showproj();
		              }
			          setListAdapter(mAdapter);
				}
			}
		}    
        
	/**
	 * Account column 4 holds the balance; the result is 0 when the account is not found.
	 */
	protected long get_acc_bal(long accid) {
		long res = 0;
		Cursor acc = db.getAccout(accid);
		if (acc.moveToFirst()) {
			res = acc.getLong(4);
		}
		return res;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		menu.setHeaderTitle("");
		menu.add(0, SELECT_CATEGORY, 0, "Select Category");
		menu.add(0, SELECT_TRANCFER, 0, "Select Transfer");
		menu.add(0, MENU_QUIT, 0, "Quit");

	}
	
    public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {


	case SELECT_CATEGORY:
		
		return true;
	case SELECT_TRANCFER:
		
		return true;
    }
	return false;
}
   
   // Adapter
   
    class MyCustomAdapter extends BaseAdapter {

		//list item, separator
	   
		private static final int TYPE_ITEM = 0;
		/**
		 * Two view types, so recycled row views of one type are not handed to the other.
		 */
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		/**
		 * mName and mData are parallel lists indexed by row position, and the label in mName is
		 * the key for setItem and setItemID.
		 */
		private ArrayList<String> mName = new ArrayList<String>();
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		/**
		 * Per-row value text and the id of the entity shown; addItem starts each row at -1.
		 */
		public class itemdata {
			public int id;
			public String value;
		}
		
		private LayoutInflater mInflater;

		public MyCustomAdapter() {
			// The inflater comes from the enclosing activity.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(int _id, String _name, String _value) {
			itemdata i = new itemdata();
			i.id = _id;
			i.value = _value;
			mName.add(_name);
			mData.add(i);
			notifyDataSetChanged();
		}
		/**
		 * Finds the row by its label; an unknown label gives index -1, which makes get throw
		 * IndexOutOfBoundsException. It does not notify the list, so callers reset the adapter or
		 * rely on a later setItemID to redraw.
		 */
		public void setItem(String name, String value){
			itemdata i = mData.get(mName.indexOf(name));
			i.value = value;
			mData.set(mName.indexOf(name),i);
		}
		/**
		 * Same lookup by label as setItem, and it notifies the list so the change is redrawn.
		 */
		public void setItemID(String name, int id){
			itemdata i = mData.get(mName.indexOf(name));
			i.id = id;
			mData.set(mName.indexOf(name),i);
			notifyDataSetChanged();
		}

		/**
		 * Returns -1 when no row has this label.
		 */
		public long getItemPos(String name){
			return mName.indexOf(name);
		}

		public void addSeparatorItem(final String item) {
			mName.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
				return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
						: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Returns the row label, which the choosers use as their title.
		 */
		public String getItem(int position) {
			return mName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TransViewHolder holder;
			// A new row view is inflated only when none is offered for reuse; a reused view brings
			// its holder in the tag.
			if (convertView == null) {
				holder = new TransViewHolder();
					convertView = mInflater.inflate(R.layout.trans_edit_list_item, null); 
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView) convertView.findViewById(R.id.TextView02);
				convertView.setTag(holder);	
			}		  
			else {
				holder = (TransViewHolder) convertView.getTag();
			}
	
			holder.t.setText(mName.get(position));
		    
			holder.tBal.setText(mData.get(position).value);
	
			holder.tBal.setTextColor(Color.BLACK);
			// The amount row is red when its text contains a minus sign and green otherwise, so
			// "-12.50" shows in red.
			if (mName.get(position).equalsIgnoreCase("Amount")) {
				if (mData.get(position).value.contains("-"))
					holder.tBal.setTextColor(Color.RED);
				else
					holder.tBal.setTextColor(Color.GREEN);
			}
	
			return convertView;
		}
		
	}
   

    /**
     * Caches the label and value TextViews of one row view in its tag, so recycled views skip
     * findViewById.
     */
    public static class TransViewHolder {
		public TextView t;
		public TextView tBal;
	}
}
