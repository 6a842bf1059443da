/*
 * Edits one split line of a transaction, or creates one, with a note, amount, category and
 * project. onCreate reads the parent transaction's date, payee, contact and account currency, then
 * loads the split and any transfer counterpart when an id is given. List clicks open a note dialog
 * or child screens, and their results return through onActivityResult. OK saves through
 * save_split, either directly, after check_amount's sign prompt, or after get_trasf_amount's
 * exchange-rate screen. A negative category id marks a transfer to the account with the negated
 * id, and save_split creates, moves or deletes the linked counterpart transaction to match.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Split extends ListActivity {
	private static final int EDIT_AMOUNT_REQUEST = 0;
	private static final int CATEGORY_REQUEST = 1;
	private static final int PROJECT_REQUEST = 2;
	/**
	 * Request code for the exchange-rate screen; a RESULT_OK reply computes the transfer amount
	 * and saves.
	 */
	private static final int EDIT_CURRENCY_EXCHANGE_REQUEST = 6;
	DBAdapter db;
	Cursor c;
	public static final String ID = "_id";
	public static final String TRANSACTION_ID = "Transaction_id";
	/**
	 * Used only with showDialog, so sharing the value 2 with PROJECT_REQUEST, which goes through
	 * startActivityForResult, causes no clash.
	 */
	private static final int NOTE_DIALOG_ID = 2;
	/**
	 * -1 when a new split is being created; otherwise the split row edited in place.
	 */
	private long _id;
	private long _transaction_id;
	long _Datetime;
	int _Desc;
	long _Payee_id;
	private String _Note;
	/**
	 * Held in hundredths, so 12.34 is stored as 1234.
	 */
	private long _Amount;
	private long _Project_id;
	private long _Category_id;
	/**
	 * Category as loaded, so save_split can tell whether the line was a transfer before this edit.
	 */
	private long _old_Category_id;
	private long _Account_id;
	private long _Transfer_Account_id;
	private long _old_Transfer_Account_id;
	/**
	 * Counterpart transaction in the target account, found through the split-transfer link; stays
	 * 0 when there is none.
	 */
	private long To_Transaction_id;
	/**
	 * Amount written to the counterpart, in the target account's currency and of opposite sign to
	 * the split.
	 */
	protected long _Transfer_Amount;
	protected long _Transfer_currency_id;
	private long _currency_id;
	private String _currency_symbl;
	protected String curcode = "";
	protected boolean _Amount_edited;
	private SplitCustomAdapter mAdapter;
	String _Contact;
	int newid;
	/**
	 * Fixed to exactly two decimals for every amount shown in the list.
	 */
	NumberFormat twoD = NumberFormat.getInstance();
	
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split);
		Bundle extras = getIntent().getExtras(); 
		_id = extras.getLong(ID, -1);
		_transaction_id = extras.getLong(TRANSACTION_ID, -1);
		_old_Transfer_Account_id = 0;
		_Transfer_Account_id = 0;
		twoD.setMinimumFractionDigits(2);
		twoD.setMaximumFractionDigits(2);
		db = Cash_Organizer.db;
		mAdapter = new SplitCustomAdapter();
		// Rows in this fixed order; onListItemClick relies on positions 0 to 3 matching it, while
		// setItem finds rows by label.
		mAdapter.addItem(-1,getString(R.string.Note), "");
		mAdapter.addItem(-1,getString(R.string.Amount), "");
		mAdapter.addItem(-1,getString(R.string.Category), "");
		mAdapter.addItem(-1,getString(R.string.Project), "");		
		// Parent transaction columns are read by index: 1 date, 2 payee, 4 account, 7 contact.
		Cursor tc = db.getTransRaw(_transaction_id);
		if(tc.moveToFirst()){
			_Datetime = tc.getLong(1);
			_Payee_id = tc.getLong(2);
			_Contact = tc.getString(7);
			_Account_id =tc.getLong(4);
			// Without a positive account there is no currency, so the symbol and code are left
			// empty.
			if(_Account_id > 0){
				Cursor acc = db.getAccout(_Account_id);
				if(acc.moveToFirst()){
					_currency_id = acc.getLong(3);
					Cursor cur = db.getCurrency(_currency_id);
					if(cur.moveToFirst()){
						_currency_symbl = cur.getString(3);
						curcode = cur.getString(2);
					}
					cur.close();
				}
				acc.close();
			}else{
				_currency_id = 0;
				_currency_symbl = "";
				curcode = "";
			}
		}
		tc.close();
		_Amount_edited = false;
		// Existing split columns by index: 2 amount, 3 category, 4 project, 5 note.
		if(_id != -1){
			c = db.getTransSplit(_id);
			c.moveToFirst();
			_Note = c.getString(5);
			mAdapter.setItem(getString(R.string.Note), _Note);
			_Amount = c.getLong(2);
			// For example 1234 is shown as 12.34 followed by the account's currency symbol.
			mAdapter.setItem(getString(R.string.Amount), twoD.format(_Amount/100.0)+_currency_symbl);
			_Category_id = _old_Category_id = c.getLong(3);
			// a negative category id marks a transfer to another account
			if(_Category_id < 0){
				Cursor sts = db.getSplitTransfBySplit(_id);
				if(sts.moveToFirst()){
					To_Transaction_id = sts.getLong(1);
					tc = db.getTransRaw(To_Transaction_id);
					if(tc.moveToFirst()){
						// Must be set before show_cat below, which labels a transfer from this
						// field, not from its argument.
						_Transfer_Account_id = _old_Transfer_Account_id = tc.getLong(4);
					}
					tc.close();
				}
				sts.close();
			}
			mAdapter.setItem(getString(R.string.Category), show_cat(_Category_id));
			mAdapter.setItemID(getString(R.string.Category),(int) _Category_id);
			_Project_id = c.getLong(4);
			c.close();
			mAdapter.setItem(getString(R.string.Project), showproj(_Project_id));
			mAdapter.setItemID(getString(R.string.Project), (int) _Project_id);
		}else{
			_Amount = 0;
			mAdapter.setItem(getString(R.string.Amount), twoD.format(_Amount/100.0)+_currency_symbl);
		}
		
		Button bYes = (Button) findViewById(R.id.bOK);
        bYes.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View arg0) {
        		// Only a positive category gets the sign check; transfers and an unset category go
        		// through the transfer path, which saves at once unless a rate is needed.
        		if(_Category_id > 0){
        			check_amount();
        		}else{
        			check_trasf_amount();
        		}
			}
        });
        
        Button bCancel = (Button) findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		setListAdapter(mAdapter);
	}
	
	protected void onListItemClick (ListView l, View v, int position, long id){
		if(position == 0) {
			showDialog(NOTE_DIALOG_ID);
		}else if(position == 1){
			select_amount();
		}else if(position == 2) {
			Intent i = new Intent(Split.this, CategorySelectList.class);
			i.putExtra("_mode",1);
			// Passes the negated own account id to the category picker.
			i.putExtra(ID, -_Account_id);
			startActivityForResult(i, CATEGORY_REQUEST);
		}else if(position == 3){
			Intent i = new Intent(Split.this, ProjectSelectList.class);
			i.putExtra("_mode", 1L);
			i.putExtra(ID, -1);
			startActivityForResult(i, PROJECT_REQUEST);
		}
	}
	
	/**
	 * Saves now only when the transfer amount is already known; otherwise saving resumes from
	 * onActivityResult after the rate screen.
	 */
	void check_trasf_amount(){
		if(get_trasf_amount()){
			save_split();
		}
	}
	
	/**
	 * Four cases: existing or new split, each as a transfer or as a plain category. A transfer
	 * split stores the negated target account as its category and keeps a linked counterpart
	 * transaction.
	 */
	void save_split(){
		if(_id != -1){
			if(_Category_id < 0 && _Transfer_Account_id > 0){
				db.updateTransSplit(_id, _transaction_id, _Amount, -_Transfer_Account_id, _Project_id, _Note);
				long bal = 0;
				// A line that was a transfer keeps its counterpart, which moves with the edit.
				if(_old_Category_id < 0 && To_Transaction_id > 0){
					// The counterpart is rewritten with category -1, the current date, payee and
					// note, and the source account as its last account argument.
					db.updateTrans(To_Transaction_id, _Datetime, _Payee_id, _Transfer_Amount, _Transfer_Account_id, -1,
							_Project_id, _Contact, "", _Note, _Desc, bal, _Account_id, 0);
				}else{
					// The split was not a transfer before, so a counterpart is created and linked
					// to the split.
					long _to_transid = db.insertTrans(_Datetime, _Payee_id, _Transfer_Amount, _Transfer_Account_id, -1,
							_Project_id, _Contact, "", _Note, _Desc, bal, _Account_id, 0);
					db.insertSplitTransf(_id, _to_transid);
				}
			}else{
				db.updateTransSplit(_id, _transaction_id, _Amount, _Category_id, _Project_id, _Note);
				// A line that was a transfer and now has a category loses its counterpart.
				if(_old_Category_id < 0 && To_Transaction_id > 0){
					db.deleteSplitTransf(_id, To_Transaction_id);
					// The link row is removed before the counterpart transaction itself.
					db.deleteTrans(To_Transaction_id);
				}
			}
		}else if(_Category_id < 0 && _Transfer_Account_id > 0){
			// A new transfer split needs its own id before the counterpart can be linked to it.
			long newid = db.insertTransSlit(_transaction_id, _Amount, -_Transfer_Account_id, _Project_id, _Note);
			long bal = 0;
			long _to_transid = db.insertTrans(_Datetime, _Payee_id, _Transfer_Amount, _Transfer_Account_id, -1,
					_Project_id, _Contact, "", _Note, _Desc, bal, _Account_id, 0);
			db.insertSplitTransf(newid, _to_transid);
		}else{
			db.insertTransSlit(_transaction_id, _Amount, _Category_id, _Project_id, _Note);
		}
		// Every save path ends here, returning RESULT_OK and closing the screen.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// Returns true when the transfer amount is known; otherwise opens the exchange rate screen
	boolean get_trasf_amount(){
		// With no source account there is no currency to convert, so the sign is just flipped:
		// -5000 becomes 5000.
		if(_Account_id <= 0){
			_Transfer_Amount = -_Amount;
			return true;
		}
		if(_Category_id < 0 && _Transfer_Account_id > 0){
			Cursor acc = db.getAccout(_Transfer_Account_id);
			if(acc.moveToFirst()){
				_Transfer_currency_id = acc.getLong(3);
				// When the currencies differ, a rate row dated at the start of the transaction's
				// day is reused or created, then opened for editing. The method returns false so
				// the save waits for that screen.
				if(_Transfer_currency_id != _currency_id){
					long __d = _Datetime;
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(__d);
					__d = startOfDay(cal).getTimeInMillis();
					Cursor crc = db.getCurrencyRateByFromIdToIdByDate(_currency_id, _Transfer_currency_id, __d);
					double __r = 1.0;
					long __id;
					// The last returned row is used. If its date is not that day, a new row for
					// the day is inserted with that rate; when there is no row at all, the new row
					// gets 1.0.
					if(crc.moveToLast()){
						__r = crc.getDouble(1);
						if(__d == crc.getLong(2)){
							__id = crc.getLong(0);
						}else{
							__id = db.insertCurrencyRate(_currency_id, _Transfer_currency_id, __r, __d);
						}
					}else{
						__id = db.insertCurrencyRate(_currency_id, _Transfer_currency_id, __r, __d);
					}
					Intent i = new Intent(this, CurrencyExchange.class);
					i.putExtra(ID, __id);
					startActivityForResult(i, EDIT_CURRENCY_EXCHANGE_REQUEST);
					return false;
				}
				// Same currency: the counterpart is the split with its sign flipped.
				_Transfer_Amount = -_Amount;
				return true;
			}
		}
		// Non-transfers, and a target account that is not found, need no transfer amount, so
		// saving goes ahead.
		return true;
	}
	
	/**
	 * Changes the given calendar in place to local midnight and returns it.
	 */
	public static Calendar startOfDay(Calendar c){
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
	
	/**
	 * Reads the category's type from column 4. Type 1 with a negative amount, or type 2 with a
	 * positive amount, asks before saving; No leaves the split unsaved. If the category row is
	 * missing, nothing is saved.
	 */
	void check_amount(){
		if(_Category_id > 0){
			Cursor cat = db.getCategory(_Category_id);
			if(cat.moveToFirst()){
				int _t = cat.getInt(4);
				if(_t == 1 && _Amount < 0){
					new AlertDialog.Builder(this).setMessage(getString(R.string.Save_this_payment_as_Income))
						.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								save_split();
							}
						}).setNegativeButton(getString(R.string.No), null).show();
				}else if(_t == 2 && _Amount > 0){
					new AlertDialog.Builder(this).setMessage(getString(R.string.Save_this_payment_as_Expense))
						.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								save_split();
							}
						}).setNegativeButton(getString(R.string.No), null).show();
				}else{
					save_split();
				}
			}
		}
	}
    
    private void select_amount() {        
    	Intent i = new Intent(this, Amount_Input.class);
    	// A zero amount is sent as "-0"; otherwise, for example, 1234 is sent as "12.34".
    	if(_Amount == 0){
    		i.putExtra(Amount_Input.result, "-0");
    	}else{
    		i.putExtra(Amount_Input.result, BigDecimal.valueOf(_Amount/100.0).toPlainString());
    	}
    	// The currency code is sent with a "-" appended.
    	i.putExtra(Amount_Input._curcode, curcode+"-");
        startActivityForResult(i, EDIT_AMOUNT_REQUEST);
    }
    
    /**
     * Dialogs from onCreateDialog are built once and reused by showDialog, so the note text set
     * here is the one present at first display.
     */
    protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alert_note;
		switch(id) {
		case NOTE_DIALOG_ID:
			alert_note = new AlertDialog.Builder(this);
			alert_note.setTitle(getString(R.string.Note));
			final EditText input_note = new EditText(this);
			input_note.setEnabled(true);
			input_note.setWidth(300);
			input_note.setText(_Note);
			alert_note.setView(input_note);	
			alert_note.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					mAdapter.setItem(getString(R.string.Note),input_note.getText().toString());
					setListAdapter(mAdapter);
					_Note =input_note.getText().toString();			
				}
			});
			alert_note.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
			final AlertDialog note_dialog = alert_note.create();
			
			// Forces the soft keyboard to show once the note field has focus.
			input_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						note_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			return note_dialog;
			
		
		}
		return null;
    }
		
	protected void onActivityResult(int requestCode, int resultCode,  Intent data){
		if (requestCode == EDIT_AMOUNT_REQUEST)
		{
			if (resultCode == RESULT_OK) {				
				// The returned decimal string is scaled to hundredths, so "12.34" becomes 1234,
				// and longValue drops any further fraction.
				_Amount = new BigDecimal(data.getStringExtra("result")).multiply(new BigDecimal("100.0")).longValue();
				mAdapter.setItem(getString(R.string.Amount), twoD.format(_Amount/100.0)+_currency_symbl);
				setListAdapter(mAdapter);
				_Amount_edited = true;
			}
			} else if (requestCode == CATEGORY_REQUEST) {
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// "_cat_acc" == 0 means an account was picked as transfer target
					if(extras.getLong("_cat_acc", 0) == 0){
						long _tracc_id = extras.getLong(ID, -1);
						// Picking the split's own account is rejected with a message and leaves
						// the category unchanged.
						if(_tracc_id == _Account_id){
							new AlertDialog.Builder(this)
								.setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account))
								.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).show();
						}else{
							_Transfer_Account_id = _tracc_id;
							// The transfer is encoded as the negated account id, so account 7
							// becomes category -7.
							_Category_id = -_Transfer_Account_id;
						}
					}else{
						// Choosing a real category clears any transfer target.
						_Transfer_Account_id = 0;
						_Category_id = extras.getLong(ID, -1);
					}
					mAdapter.setItem(getString(R.string.Category), show_cat(_Category_id));
					mAdapter.setItemID(getString(R.string.Category), (int) _Category_id);
				}
			} else if (requestCode == PROJECT_REQUEST) {
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					_Project_id = extras.getLong(ID, -1);
					mAdapter.setItem(getString(R.string.Project),showproj(_Project_id));
					mAdapter.setItemID(getString(R.string.Project), (int) _Project_id);
				}	
			} else if (requestCode == EDIT_CURRENCY_EXCHANGE_REQUEST && resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				long _curr_rate_id = extras.getLong(ID, -1);
				Cursor cxc = db.getCurrencyRate(_curr_rate_id);
				double __rate = 0.0;
				if(cxc.moveToFirst()){
					__rate = cxc.getDouble(3);
				}
				// The transfer is the split converted and sign-flipped, rounded. For
				// example, -10000 at rate 0.9 gives 9000. If the rate row is not found, the rate
				// stays 0.0 and the transfer is 0.
				_Transfer_Amount = -Math.round(_Amount * __rate);
				save_split();
				// Repeats the result and finish that save_split has already done.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
	}
	
	/**
	 * A negative id is labelled from _Transfer_Account_id. Otherwise the category's full path is
	 * built by walking parent ids in column 2, prepending each name with ":", until the parent is
	 * 0 or column 5 equals 1, so a child Fuel under Car gives "Car:Fuel". An unknown id gives "".
	 */
	String show_cat(long _catid){
		if(_catid <0 ) {
			Cursor acc1 = db.getAccout(_Transfer_Account_id);
			if(acc1.moveToFirst()){
				return getString(R.string.Transfer)+": "+acc1.getString(1);
			}
		}else{
			Cursor cat = db.getAllCategory();			
			if(cat.moveToFirst())
			do{
				if(cat.getLong(0)==_catid){
					String ps = cat.getString(1);
					while (cat.getLong(2)!=0){
						if(cat.getInt(5)==1) break;
						long par = cat.getLong(2);
						// The cursor is rewound to search all rows for the parent on each step up.
						cat.moveToFirst();
						do{
							if(par == cat.getLong(0)){
								ps = cat.getString(1)+":"+ps;
								break;
							}
						}while(cat.moveToNext());
					}
					cat.close();
					return ps;
				}
			}while(cat.moveToNext());
			cat.close();
	}
		return "";
}

	/**
	 * Same path walk as show_cat for projects, with the parent id in column 3; returns "" when the
	 * id is not found.
	 */
	String showproj(long _pid){
		Cursor proj = db.getAllProjects();
			
			if(proj.moveToFirst()){
				// Clears the Project row text before the lookup.
				mAdapter.setItem(getString(R.string.Project), "");
				do{
					if(proj.getLong(0) == _pid){
						String ps = proj.getString(1);
						while (proj.getLong(3)!=0){
							long par = proj.getLong(3);
							proj.moveToFirst();
							do{
								if(par == proj.getLong(0)){
									ps = proj.getString(1)+":"+ps;
									break;
								}
							}while(proj.moveToNext());
						}
						proj.close();
						return ps;
					}
				}while(proj.moveToNext());
			}
			proj.close();
			return "";

	}
	
	
	/**
	 * Keeps row labels and row data in two parallel lists that share one index, so addItem must
	 * append to both.
	 */
	class SplitCustomAdapter extends BaseAdapter {
		private static final int TYPE_MAX_COUNT = 2;
		private ArrayList<String> mName = new ArrayList<String>();
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;
	
		public SplitCustomAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(int _id, final String _name, final String _value) {
	    	itemdata i = new itemdata();
	    	i.id = _id;
			i.value = _value;
			mName.add(_name);
			mData.add(i);
			notifyDataSetChanged();
		}
		public void setItem(String name,String value){
			itemdata i;
			// An unknown label gives index -1 and get throws. This method does not notify the
			// list, so callers refresh it afterwards.
			i = mData.get(mName.indexOf(name));
			i.value = value;
			mData.set(mName.indexOf(name), i);
		}
		public void setItemID(String name,int id){
			itemdata i;
			i = mData.get(mName.indexOf(name));
			i.id = id;
			mData.set(mName.indexOf(name), i);
			notifyDataSetChanged();
		}
		public long getItemPos(String name){
			return mName.indexOf(name);
		}
		
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		public int getCount() {
			return mData.size();
		}

		public String getItem(int position) {
			return mName.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the holder stored in the view tag. Only the Amount row
		 * changes colour, turning red-brown when its text contains "-".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TransViewHolder holder;
			if (convertView == null) {
				holder = new TransViewHolder();
				convertView = mInflater.inflate(R.layout.trans_edit_list_item, null);
				holder.t = (TextView)convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView)convertView.findViewById(R.id.TextView02);
				convertView.setTag(holder);
			} else {
				holder = (TransViewHolder)convertView.getTag();
			}		
			

			holder.t.setText(mName.get(position));
			holder.tBal.setText(mData.get(position).value);
			holder.tBal.setTextColor(Color.BLACK);
			if (mName.get(position) .equals(getString(R.string.Amount))) {
				if (mData.get(position).value.contains("-")) {
					holder.tBal.setTextColor(Color.rgb(191, 54, 4));			
				}else{
					holder.tBal.setTextColor(Color.BLACK);
				}
			}
			return convertView;
		}	
		
		public class itemdata{
			public String value;
			public int id;
		}
		
	}
	
	public static class TransViewHolder {
		public TextView t;
		public TextView tBal;
	}
}
