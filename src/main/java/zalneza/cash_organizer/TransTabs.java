/*
 * An Android tabbed screen that creates or edits one transaction row: the Property tab shows and
 * edits the row's fields, and the Split tab lists its split lines. onCreate reads the row id and
 * account from the intent, loads the fields and split lines, and wires the listeners. Picker
 * screens return through onActivityResult, which updates the shared fields and their _edited
 * flags. OK saves the row and, when the category is -1 (a transfer), a linked counterpart row,
 * sometimes after a currency-rate screen. Cancel uses the cursors captured at open to undo split
 * changes already written to the database. Amounts are longs in hundredths, so 1234 is shown as
 * 12.34.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.TypedValue;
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

import zalneza.cash_organizer.widget.WidgetUpdate;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every click handler, dialog and activity result reads and writes the protected fields below, so
 * they hold the screen's state between calls.
 */
public class TransTabs extends TabActivity {

	/**
	 * Ids for showDialog and onCreateDialog; DATE_DIALOG_ID below uses 0.
	 */
	private static final int NUMBER_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;
	protected TabHost tabHost;
	/**
	 * bal is the account balance value written with the row, and _Transfer_currency_id is the
	 * currency of the transfer target account, set in save_trans before the rate check.
	 */
	protected long bal,_Transfer_currency_id;
	protected String curcode="",_currency_symbl,altcurcode="",_altcurrency_symbl;
	/**
	 * _id is -1 for a new row. _Category_id is -1 for a transfer, is forced to -2 on OK when split
	 * lines exist, and is 0 for none. A split line with a negative category is a transfer to the
	 * account whose id is the negated category. _To_Transaction_id is the counterpart row of a
	 * plain transfer.
	 */
	protected long _id,_Account_id, _old_Account_id,_Payee_id, _Datetime, _Transfer_Amount,
			_Amount,_Old_Amount, _Category_id, _old_Category_id, _Project_id, _To_Transaction_id,
			_Transfer_Account_id, _old_Transfer_Account_id,
			_currency_id,_AltCurrencyID,_AltAmount;
	/**
	 * split_del_on_cancel is set when this screen inserted the row itself, so Cancel deletes it
	 * again. split_transf is set when the row is the target of another row's split transfer, or
	 * when fillData finds transfer split lines.
	 */
	protected boolean split_del_on_cancel,split_transf;

	/**
	 * _Desc is the reconcile state: 0, 1 or 2, in the order of descarray and the three icons.
	 */
	protected int _Desc, _Transfer_Desc;
	private int _Mark;
	protected String _Number, _Contact, _Note;
	/**
	 * Each _edited flag is set when the user chooses that value. setPayee does not overwrite a
	 * field whose flag is set, and save_trans checks _Amount_edited.
	 */
	protected boolean _Amount_edited,_Category_id_edited,_old_Category_id_edited,
			_Transfer_Account_id_edited,_old_Transfer_Account_id_edited,_Project_id_edited,
			_Number_edited,_Contact_edited,_Note_edited,_Split_edited;
	private boolean _Mark_edited;
	/**
	 * widget_created is set when the intent carried no account id; save_trans then runs
	 * WidgetUpdate before finishing.
	 */
	protected boolean hassplit,widget_created=false;
	/**
	 * old_trans_cursor holds the row as loaded and is used by restore_old_trans. split_cursor and
	 * split_transf_cursor are read at open so that Cancel can re-insert the original split lines.
	 * trans_cursor is the current split list behind the adapter.
	 */
	Cursor old_trans_cursor,split_cursor,trans_cursor,split_transf_cursor;
	/**
	 * _from_transid is the source row id written by save_trans, and _to_transid is the counterpart
	 * that save_transf inserts.
	 */
	long _from_transid,_to_transid;

	/**
	 * The value 3 also serves as the id of the context menu's Close item; that item falls through
	 * onContextItemSelected unhandled.
	 */
	private static final int SPLIT_REQUEST = 3;
	protected static final int EDIT_SPLIT_REQUEST = 3004;
	protected static final int NEW_SPLIT_REQUEST = 3005;

	Button New_btn;
	private ListView split_listView;
	/**
	 * Item ids for the split list's context menu.
	 */
	private static final int EDIT_SPLIT=3001;
	private static final int DELETE_SPLIT=3002;
	private static final int MENU_QUIT=3;

	private SplitListAdapter splitAdapter;
	
	/**
	 * The weekday prefix and the short locale date are joined for date_tv, for example "Mon "
	 * followed by the short date.
	 */
	SimpleDateFormat dateFormat1 = new SimpleDateFormat ("EEE ");
	DateFormat dateFormat = DateFormat
			.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
	/**
	 * onCreate pins this format to exactly two decimals, so -1234 hundredths shows as -12.34.
	 */
	NumberFormat twoD=NumberFormat.getInstance();
	private static final int DATE_DIALOG_ID = 0;

	protected static final int CATEGORY_REQUEST = 1;
	protected static final int EDIT_AMOUNT_REQUEST = 0;
	protected static final int PROJECT_REQUEST = 2;
	protected static final int PAYEE_REQUEST = 4;
	protected static final int ACCOUNT_REQUEST = 5;
	/**
	 * Labels in the order of the _Desc values 0, 1 and 2.
	 */
	final CharSequence[] descarray = {"Unreconciled", "Cleared", "Reconciled" };

	/**
	 * Intent extra keys for the row id and the account id.
	 */
	public static final String ID = "_id";
	public static final String ACCOUNT_ID = "_Account_id";

	DBAdapter db;
	protected TextView acc_tv, payee_tv, date_tv, amount_tv, cat_tv, proj_tv,
			note_tv, num_tv, mSplitTotal;
	protected ImageView desc_iv;

	/**
	 * The date keeps the current time of day. Day 1 is set before the year and month so that a day
	 * such as the 31st cannot roll into the next month while the month is changed; only then is
	 * the chosen day set. The stored value adds the zone offset, and the readers subtract it again
	 * before display.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			Date d = new Date();
			d.setDate(1);
			d.setYear(year - 1900);
			d.setMonth(monthOfYear);
			d.setDate(dayOfMonth);
			date_tv.setText(dateFormat1.format(d) + dateFormat.format(d));
			Calendar cal = Calendar.getInstance();
			_Datetime = d.getTime()+cal.get(Calendar.ZONE_OFFSET);
		}
	};
	
	private static final int EDIT_CURRENCY_EXCHANGE_REQUEST = 6;


	/**
	 * Builds the tabs and loads the row, then installs the OK, Cancel and New Split handlers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_tabs);

		mSplitTotal = (TextView) findViewById(R.id.SplitTotalTextView);
		Bundle extras = getIntent().getExtras();
		// With no id in the extras, _id stays -1, which marks a new row.
		_id = extras.getLong(ID, -1);
		_Account_id = extras.getLong(ACCOUNT_ID, -1);
		// With no account in the intent, the stored "Account" preference is used. The shared app
		// preferences are read when they exist, and the default preferences otherwise.
		if (_Account_id==-1){
			if (Cash_Organizer.app_preferences==null){
				_Account_id=PreferenceManager.getDefaultSharedPreferences(this).getLong("Account", 0);
			} else {
				_Account_id=Cash_Organizer.app_preferences.getLong("Account", 0);
			}
			widget_created=true;
		}
		// Two fraction digits always, so an amount of 500 shows as 5.00 and not 5.
		twoD.setMinimumFractionDigits(2);
		twoD.setMaximumFractionDigits(2);
		split_del_on_cancel=false;
		_Split_edited=false;
		// Reuses the app's open database when there is one; otherwise this screen opens its own.
		if (Cash_Organizer.db==null) {
			db = new DBAdapter(this);
			db.open();
		} else {
			db=Cash_Organizer.db;	
		}
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		// Custom indicator views replace the default tab labels.
		View property_tabview = createTabView(tabHost.getContext(),
				getString(R.string.Property));
		View split_tabview = createTabView(tabHost.getContext(),
				getString(R.string.Split));

		tabHost.addTab(tabHost.newTabSpec("Property")
				.setIndicator(property_tabview)
				.setContent(R.id.Detail_LinearLayout));
		tabHost.addTab(tabHost.newTabSpec("Split").setIndicator(split_tabview)
				.setContent(R.id.Split_LL));
		tabHost.setCurrentTab(0);

		// The detail content must load first, because fillData in the split content overwrites
		// _Amount and the category and project labels from the split lines, and it needs the
		// currency symbol set by the detail load.
		createDetailTabContent();
		createSplitTabContent();
		createListeners();

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With split lines the row's category becomes -2. Only a positive category goes
				// through check_amount's sign check; every other case saves directly.
				if (hassplit) _Category_id=-2;
				if (_Category_id>0) check_amount();	else 	save_trans();
			}
		});
		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The screen inserted this row itself, so it removes the row with all its split
				// lines. Each transfer line (negative category) first loses its split-transfer
				// link and the linked row.
				if (split_del_on_cancel) {
					trans_cursor = db.getTransSplitByTrans(_id);
					if (trans_cursor.moveToFirst()) {
						do {
							if( trans_cursor.getLong(3)<0 ){// transfer
								Cursor sts = db.getSplitTransfBySplit(trans_cursor.getLong(0));
								if (sts.moveToFirst()) {
									db.deleteSplitTransf(trans_cursor.getLong(0), sts.getLong(1));
									db.deleteTrans(sts.getLong(1));
								}

							}
							db.deleteTransSplit(trans_cursor.getLong(0));
						} while (trans_cursor.moveToNext());

					}	
					db.deleteTrans(_id);
				} else if( _id!= -1 && _Split_edited){
					trans_cursor = db.getTransSplitByTrans(_id);

					if (trans_cursor.moveToFirst()) {
						do {
							if( trans_cursor.getLong(3)<0 ){// transfer
								Cursor sts = db.getSplitTransfBySplit(trans_cursor.getLong(0));
								if (sts.moveToFirst()) {
									db.deleteSplitTransf(trans_cursor.getLong(0), sts.getLong(1));
									db.deleteTrans(sts.getLong(1));
								}

							}

							db.deleteTransSplit(trans_cursor.getLong(0));

						} while (trans_cursor.moveToNext());

					}
					long newid=0;
					if (split_cursor.moveToFirst()){
						do{
							// The columns read here are line id, amount, category, project and
							// note.
							long __id=split_cursor.getLong(0);
							long __Amount=split_cursor.getLong(2);
							long __Category_id=split_cursor.getLong(3);
							long __Project_id=split_cursor.getLong(4);
							String __Note=split_cursor.getString(5);
							newid = db.insertTransSlit(_id, __Amount, __Category_id,
									__Project_id, __Note);

							// split_transf_cursor starts with the split id in column 0, then holds
							// all the transaction columns, so columns 2 to 14 skip t._id. The
							// transfer row is re-created from them and linked to the new line id;
							// the first match ends the scan.
							if( __Category_id<0 && split_transf_cursor.moveToFirst()){
								do{
									if (split_transf_cursor.getLong(0)==__id){
										long new_trans_id = db.insertTrans(
												split_transf_cursor.getLong(2), split_transf_cursor.getLong(3), split_transf_cursor.getLong(4), split_transf_cursor.getLong(5)
												, split_transf_cursor.getLong(6), split_transf_cursor.getLong(7), split_transf_cursor.getString(8),split_transf_cursor.getString(9),
												split_transf_cursor.getString(10), split_transf_cursor.getInt(11),	split_transf_cursor.getLong(12), split_transf_cursor.getLong(13), split_transf_cursor.getInt(14));
										db.insertSplitTransf(newid, new_trans_id);
										break;
									}
								}while(split_transf_cursor.moveToNext());
							}
						}while(split_cursor.moveToNext());
					}
					// Restores the row's own fields from the values read when the screen opened.
					restore_old_trans();
				}

				// 0 is RESULT_CANCELED.
				setResult(0);
				finish();

			}

		});
		New_btn=(Button) findViewById(R.id.ButtonNew);
		New_btn.setOnClickListener( new OnClickListener() {

			public void onClick(View v) {
				create_Split();
			}

		});
	}

	/** Writes the stored row back as it was when the screen opened. */
	void restore_old_trans() {
		// The columns of old_trans_cursor are datetime, payee, amount, account, category, project,
		// contact, number, note, desc, balance and transfer account. The cursor is set only when
		// the screen opened an existing row.
		db.updateTrans(_id, old_trans_cursor.getLong(1),old_trans_cursor.getLong(2), old_trans_cursor.getLong(3),
				old_trans_cursor.getLong(4), old_trans_cursor.getLong(5), old_trans_cursor.getLong(6), old_trans_cursor.getString(7),
				old_trans_cursor.getString(8), old_trans_cursor.getString(9), old_trans_cursor.getInt(10),
				old_trans_cursor.getLong(11), old_trans_cursor.getLong(12),0);
	}

	/**
	 * Back returns to the Property tab and consumes the key press, so only OK and Cancel close the
	 * screen.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event){

		if (keyCode==KeyEvent.KEYCODE_BACK){
			tabHost.setCurrentTab(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	void save_trans() {
		// The new balance is the account's stored balance plus this amount: a balance of 10000
		// with -2500 gives 7500.
		bal = get_acc_bal(_Account_id);
		bal = bal + _Amount;
		if (_id != -1) {
			_from_transid = _id;
			// The payee's template now points at this row, for setPayee to prefill from later.
			if (_Payee_id > 0) {
				save_template(_Payee_id,_id);
			}
			// The row was a plain transfer when opened, so both link directions and the
			// counterpart row are removed. If it is still a transfer, the code below writes a new
			// counterpart.
			if (_old_Category_id == -1 && !split_transf){
				db.deleteTransf(_id, _To_Transaction_id);
				db.deleteTransf(_To_Transaction_id, _id);
				db.deleteTrans(_To_Transaction_id);
			}
			db.updateTrans(_id, _Datetime, _Payee_id, _Amount, _Account_id,
					_Category_id, _Project_id, _Contact, _Number, _Note, _Desc,
					bal, _Transfer_Account_id,0);
			// Each transfer split line's linked row takes this row's date, payee and number, and
			// points back at this account; its other columns are kept.
			if (hassplit) {
				Cursor _tstc = db.getTransSplitByTrans(_id);
				if (_tstc.moveToFirst()) {
					try {
						do {
							if (_tstc.getLong(3) < 0) {
								long __transsplit_id = _tstc.getLong(0);
								Cursor transs = db
										.getSplitTransfBySplit(__transsplit_id);
								if (transs.moveToFirst()) {
									long __transaction_id = transs.getLong(1);
									Cursor tc = db.getTransRaw(__transaction_id);
									if (tc.moveToFirst()) {
										__transaction_id= tc.getLong(0);
										long __Amount= tc.getLong(3);
										long __Account_id= tc.getLong(4);
										long __Category_id= tc.getLong(5);
										long __Project_id= tc.getLong(6);
										String __Contact= tc.getString(7);
										String __Note= tc.getString(9);
										int __Desc= tc.getInt(10);
										long __bal= tc.getLong(11);
										long __Transf_Account_id= _Account_id;
										db.updateTrans(__transaction_id,
												_Datetime, _Payee_id, __Amount,
												__Account_id, __Category_id,
												__Project_id, __Contact,_Number, __Note, __Desc,
												__bal,__Transf_Account_id, 0);
									}
								}

							}
						} while (_tstc.moveToNext());
					} finally {
						_tstc.close();
					}
				}
			}
			// Still a transfer to a different account. With differing currencies and a changed
			// nonzero amount or account, the rate screen is opened and this method returns, and
			// the save finishes in onActivityResult. Otherwise the counterpart amount loaded at
			// open is reused, or, for the same currency, the negated amount is used (2500 becomes
			// -2500).
			if (_Category_id == -1 && _Account_id != _Transfer_Account_id
					&& _Account_id > 0 && _Transfer_Account_id > 0) {
				Cursor acc = db.getAccout(_Transfer_Account_id);
				if (acc.moveToFirst()) {
					_Transfer_currency_id = acc.getLong(3);
					if (_Transfer_currency_id != _currency_id) {
						if ((_Amount_edited
								|| _Account_id != _old_Account_id
								|| _Transfer_Account_id != _old_Transfer_Account_id)
								&& _Amount != 0) {
							get_trasf_amount();
							return;
						} else {
							save_transf(_from_transid);
						}
					} else {
						_Transfer_Amount = -_Amount;
						save_transf(_from_transid);
					}
				} else {
					_Transfer_Amount = -_Amount;
					save_transf(_from_transid);
				}
			}
		} else {
			// A new row: its inserted id becomes the source of any transfer links.
			_from_transid = db.insertTrans(_Datetime, _Payee_id, _Amount,
					_Account_id, _Category_id, _Project_id, _Contact, _Number,
					_Note, _Desc, bal, _Transfer_Account_id,0);
			if (_Payee_id > 0) {
				save_template(_Payee_id,_from_transid);
			}
			if (_Category_id == -1 && _Account_id != _Transfer_Account_id
					&& _Account_id > 0 && _Transfer_Account_id > 0) {
				// A new counterpart starts as unreconciled.
				_Transfer_Desc = 0;

				Cursor acc = db.getAccout(_Transfer_Account_id);
				if (acc.moveToFirst()) {
					_Transfer_currency_id = acc.getLong(3);
					// A new transfer between different currencies always goes through the rate
					// screen.
					if (_Transfer_currency_id != _currency_id) {
						get_trasf_amount();
						return;
					} else {
						_Transfer_Amount = -_Amount;
						save_transf(_from_transid);
					}
				} else {
					_Transfer_Amount = -_Amount;
					save_transf(_from_transid);
				}

			}
		}
		if (widget_created){
			new WidgetUpdate(this, db);
		}
		// RESULT_OK with an empty intent tells the caller the row was saved.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The row's time is truncated to the start of its day. The rate row of the last result for the
	 * two currencies is reused when its date (column 2) is that day; otherwise its rate (column 1)
	 * is copied into a new row for that day, and with no result a rate of 1 is inserted. The
	 * exchange screen gets that row's id and the amount, and its result arrives as
	 * EDIT_CURRENCY_EXCHANGE_REQUEST.
	 */
	void get_trasf_amount() {
		long __d = _Datetime;
		long __id;
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(__d);
		__d = startOfDay(cal).getTimeInMillis();

		Cursor crc = db.getCurrencyRateByFromIdToIdByDate(_currency_id,
				_Transfer_currency_id, __d);
		double __r=1;
		if (crc.moveToLast()) {
			__r = crc.getDouble(1);
			if (__d == crc.getLong(2)) {
				__id = crc.getLong(0);
			} else {
				__id = db.insertCurrencyRate(_currency_id,
						_Transfer_currency_id, __r, __d);
			}
		} else {
			__id = db.insertCurrencyRate(_currency_id, _Transfer_currency_id,
					__r, __d);
		}
		Intent i = new Intent(this, CurrencyExchangeTrans.class);
		i.putExtra(ID, __id);
		i.putExtra("_amount", _Amount);
		startActivityForResult(i, EDIT_CURRENCY_EXCHANGE_REQUEST);
	}

	/**
	 * Writes the other side of a transfer, using _Transfer_Amount as already converted or negated
	 * by the caller.
	 */
	void save_transf(long __from_transid) {

		if (!split_transf){
			// The counterpart goes in the target account with an empty number and this account as
			// its transfer account. It is linked in both directions so that either row can find
			// the other.
			_to_transid = db.insertTrans(_Datetime, _Payee_id,
					_Transfer_Amount, _Transfer_Account_id, _Category_id,
					_Project_id, _Contact, "",_Note, _Transfer_Desc, bal,
					_Account_id,0);
			db.insertTransf(__from_transid, _to_transid);
			db.insertTransf(_to_transid, __from_transid);
		} else {
			// This row is the target of another row's split line. Column 0 gives that line's id,
			// and the line's column 1 is the parent row.
			Cursor sts = db.getSplitTransfByTrans(_id);
			if (sts.moveToFirst()){
				long __split_id=sts.getLong(0);
				Cursor stc = db.getTransSplit(__split_id);
				if (stc.moveToFirst()){
					long __transaction_id= stc.getLong(1);
					long __old_Amount=stc.getLong(2);
					// If the amount was not edited, the line keeps its old amount.
					if (!_Amount_edited){
						_Transfer_Amount=__old_Amount;
					}
					// The line's category becomes the negated account id, so the line points at
					// this row's account.
					db.updateTransSplit(__split_id, __transaction_id, _Transfer_Amount, -_Account_id, _Project_id, _Note);
					Cursor tc = db.getTransRaw(__transaction_id);
					
					if (tc.moveToFirst()) {
						long __Amount = tc.getLong(3);
						long  __Account_id = tc.getLong(4);
						long __Category_id = tc.getLong(5);
						long __Project_id = tc.getLong(6);
						String __Contact = tc.getString(7);
						String __Number = tc.getString(8);
						String __Note = tc.getString(9);
						int __Desc = tc.getInt(10);
						long __bal = tc.getLong(11);
						long __Transf_Account_id = tc.getLong(12);
						
						// The parent row takes the new date and payee and keeps its own values.
						db.updateTrans(__transaction_id, _Datetime,
								_Payee_id, __Amount, __Account_id,
								__Category_id, __Project_id, __Contact,
								__Number, __Note, __Desc, __bal,
								__Transf_Account_id,0);
						
						// Each transfer line of the parent has its linked row rewritten with the
						// new date and payee.
						Cursor _tstc = db.getTransSplitByTrans(__transaction_id);

						if (_tstc.moveToFirst()) {
							try {
								do {
									if (_tstc.getLong(3) < 0) {
										long __transsplit_id = _tstc.getLong(0);

										Cursor transs = db
												.getSplitTransfBySplit(__transsplit_id);
										if (transs.moveToFirst()) {
									
											__transaction_id = transs.getLong(1);
											tc = db.getTransRaw(__transaction_id);
											if (tc.moveToFirst()) {
												__transaction_id= tc.getLong(0);
												__Amount= tc.getLong(3);
												__Account_id= tc.getLong(4);
												__Category_id= tc.getLong(5);
												__Project_id= tc.getLong(6);
												__Contact= tc.getString(7);
												__Number= tc.getString(8);
												__Note= tc.getString(9);
												__Desc= tc.getInt(10);
												__bal= tc.getLong(11);
												__Transf_Account_id= tc.getLong(12);
												db.updateTrans(__transaction_id,
														_Datetime, _Payee_id, __Amount,
														__Account_id, __Category_id,
														__Project_id, __Contact,
														__Number, __Note, __Desc,
														__bal,__Transf_Account_id, 0);
											}
										}
									}
								} while (_tstc.moveToNext());
							} finally {
								_tstc.close();
							}
						}

					
					}
				}
			}
		}
	}

	/**
	 * Column 4 of the category row is its type. Type 1 with a negative amount, or type 2 with a
	 * positive one, asks before saving: Yes saves, No keeps the screen open. If the category row
	 * is not found, nothing is saved.
	 */
	void check_amount() {
		if (_Category_id > 0) {
			int _t;
			Cursor cat = db.getCategory(_Category_id);
			if (cat.moveToFirst()) {
				_t = cat.getInt(4);
				if (_t == 1 && _Amount < 0) {
					new AlertDialog.Builder(this)
							.setMessage(
									getString(R.string.Save_this_payment_as_Income))
							.setPositiveButton(getString(R.string.Yes),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface arg0, int arg1) {
											save_trans();
										}

									}).setNegativeButton(getString(R.string.No), null)
							.show();
				} else if (_t == 2 && _Amount > 0) {
					new AlertDialog.Builder(this)
							.setMessage(
									getString(R.string.Save_this_payment_as_Expense))
							.setPositiveButton(getString(R.string.Yes),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface arg0, int arg1) {
											save_trans();
										}

									}).setNegativeButton(getString(R.string.No), null)
							.show();
				} else {
					save_trans();
				}

			}
		}

	}

	/**
	 * Keeps one template per payee, always pointing at the latest row saved for that payee.
	 */
	private void save_template(long _payeeid,long _transid) {

		db.deletePayeeTemplate(_payeeid);
		db.insertPayeeTemplate(_payeeid, _transid);
	}
	/*
	 * Create the View
	 */

	protected View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_bg, null);
		final float scale = getResources().getDisplayMetrics().density;
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (45 * scale), 1.0f));

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		return view;

	}


	/*
	 * Create the Detail tab content
	 */

	public void createDetailTabContent() {

		acc_tv = (TextView) findViewById(R.id.AccountTextView);
		payee_tv = (TextView) findViewById(R.id.PayeeTextView);
		date_tv = (TextView) findViewById(R.id.DateTextView);
		amount_tv = (TextView) findViewById(R.id.AmountTextView);
		cat_tv = (TextView) findViewById(R.id.CategoryTextView);
		proj_tv = (TextView) findViewById(R.id.ProjectTextView);
		note_tv = (TextView) findViewById(R.id.NoteTextView);
		num_tv = (TextView) findViewById(R.id.NumberTextView);
		desc_iv = (ImageView) findViewById(R.id.DescImageView);

		if (_id != -1) {

			// The row's split state is read before any field loads, because the category and
			// project labels depend on it.
			hassplit = check_split(_id);
			old_trans_cursor = db.getTransRaw(_id);
			old_trans_cursor.moveToFirst();

			_Datetime = old_trans_cursor.getLong(1);
			Date d = new Date();
			Calendar cal = Calendar.getInstance();

			// The stored time includes the zone offset, which is removed here for display.
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));

			date_tv.setText(dateFormat1.format(d) + dateFormat.format(d));

			_Payee_id = old_trans_cursor.getLong(2);
			Cursor pay = db.getPayee(_Payee_id);
			if (pay.moveToFirst()) {
				payee_tv.setText(pay.getString(1));
			} else {
				payee_tv.setText("");
			}

			Cursor acc;
			// _old_Account_id lets save_trans see whether the account changed.
			_Account_id = old_trans_cursor.getLong(4);
			_old_Account_id = _Account_id;
			acc = db.getAccout(_Account_id);
			if (acc.moveToFirst()) {
				_currency_id=acc.getLong(3);
				Cursor cur = db.getCurrency(_currency_id);
				if (cur.moveToFirst()) {
					_currency_symbl = cur.getString(3);
					curcode=cur.getString(2);
				}
				acc_tv.setText(acc.getString(1)+ " (" + curcode + ")");
			}
			
			_Amount =_Old_Amount= old_trans_cursor.getLong(3);
			show_amount(_Amount);
			_Category_id = old_trans_cursor.getLong(5);
			
			_old_Category_id = _Category_id;
			// A transfer takes its account, amount and reconcile state from the counterpart row it
			// is linked to.
			if (_Category_id == -1) {
				Cursor sts = db.getTransfByTrans(_id);
				if (sts.moveToFirst()) {
					_To_Transaction_id = sts.getLong(1);
					Cursor tc = db.getTransRaw(_To_Transaction_id);
					if (tc.moveToFirst()) {
						_Transfer_Account_id = tc.getLong(4);
						_old_Transfer_Account_id = _Transfer_Account_id;
						_Transfer_Amount = tc.getLong(3);
						_Transfer_Desc = tc.getInt(10);
					}
				}
				// A transfer written by another transaction's split line is linked through its split.
				split_transf = db.getSplitTransfByTrans(_id).moveToFirst();
			}

			if (hassplit) {
				cat_tv.setText(getString(R.string.See_Split));
			} else {


				cat_tv.setText(show_cat(_Category_id));
			}

			_Project_id = old_trans_cursor.getLong(6);
			if (hassplit) {
				proj_tv.setText(getString(R.string.See_Split));
			} else {
				proj_tv.setText(showproj(_Project_id));
			}
			_Contact = old_trans_cursor.getString(7);
			_Number = old_trans_cursor.getString(8);
			num_tv.setText(_Number);
			_Note = old_trans_cursor.getString(9);
			note_tv.setText(_Note);

			_Desc = old_trans_cursor.getInt(10);
			if (_Desc == 0) {

				desc_iv.setImageResource(R.drawable.unreconciled_icon);
			} else if (_Desc == 1) {

				desc_iv.setImageResource(R.drawable.cleared_icon);
			} else if (_Desc == 2) {

				desc_iv.setImageResource(R.drawable.reconciled_icon);
			}

			// The row's own transfer account column is read last, so it replaces the value taken
			// from the counterpart.
			_Transfer_Account_id = old_trans_cursor.getLong(12);
			_old_Transfer_Account_id = _Transfer_Account_id;
			_AltCurrencyID=old_trans_cursor.getLong(13);

		} else {
			hassplit=false;
			Date d = new Date();
			Calendar cal = Calendar.getInstance();

			// The offset is added to match stored times and subtracted again for display.
			_Datetime = d.getTime() + cal.get(Calendar.ZONE_OFFSET);
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));
			date_tv.setText(dateFormat1.format(d) + dateFormat.format(d));

			// If the intent's account is not found, the first account in the list is used, and the
			// showClosedAcc setting decides whether closed accounts are included.
			Cursor acc = db.getAccout(_Account_id);
			if (acc.moveToFirst()) {
				acc_tv.setText(acc.getString(1));
				_currency_id=acc.getLong(3);
			} else {
				Cursor __all_acc = db.getAllAccouts(Cash_Organizer.showClosedAcc);
				if (__all_acc.moveToFirst()) {
					_Account_id = __all_acc.getLong(0);
					acc_tv.setText(__all_acc.getString(1));
					_currency_id=__all_acc.getLong(3);
				}
			}
			Cursor cur = db.getCurrency(_currency_id);
			if (cur.moveToFirst()) {
				_currency_symbl = cur.getString(3);curcode=cur.getString(2);
			}
			_Payee_id = 0;
			_Amount = 0;
			_Category_id = 0;
			_To_Transaction_id = 0;
			_Project_id = 0;
			_Contact = "";
			_Number = "";
			_Note = "";
			_AltAmount=0;
			_AltCurrencyID=0;
			_Desc = 0;
			payee_tv.setText("");
			note_tv.setText(_Note);
			num_tv.setText(_Number);
			show_amount(_Amount);

			if (_Desc == 0) {
				desc_iv.setImageResource(R.drawable.unreconciled_icon);
			} else if (_Desc == 1) {
				desc_iv.setImageResource(R.drawable.cleared_icon);
			} else if (_Desc == 2) {
				desc_iv.setImageResource(R.drawable.reconciled_icon);
			}
		}
		// The flags are cleared after loading, so loaded values do not count as user edits and a
		// payee template can still fill them.
		_Amount_edited = false;
		_Category_id_edited = false;
		_Transfer_Account_id_edited = false;
		_Project_id_edited = false;
		_Contact_edited = false;
		_Number_edited = false;
		_Note_edited = false;
	}

	/**
	 * Each detail row opens its picker. The results come back through onActivityResult, or through
	 * the dialogs in onCreateDialog.
	 */
	void createListeners() {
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
		amount_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// With splits, the amount is the sum of the split lines, so it cannot be edited
				// directly.
				if (!hassplit) {
					select_amount();
				} else {
					Context context = getApplicationContext();
					Toast toast = Toast.makeText(context,
							getString(R.string.See_Split), Toast.LENGTH_SHORT);
					toast.show();
				}

			}

		});
		cat_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				select_category();

			}

		});
		proj_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				select_project();

			}

		});
		note_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showDialog(NOTE_DIALOG_ID);
			}

		});
		num_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				showDialog(NUMBER_DIALOG_ID);
			}

		});

	}

	/**
	 * Sets up the split list, captures the data Cancel needs, and then fills the list.
	 */
	public void createSplitTabContent() {

		split_listView = (ListView) findViewById(R.id.split_list);
		split_listView.setEmptyView(findViewById(R.id.empty));
		split_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent,  View view,  int position, long id) {
				editSplit( position);
			}
		});

		split_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(  ContextMenu menu, View v,  ContextMenuInfo menuInfo) {
				  AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				menu.setHeaderTitle(getString(R.string.Split));
				menu.add(0, EDIT_SPLIT, 0, getString(R.string.Split_edit));
				menu.add(0, DELETE_SPLIT, 0, getString(R.string.Delete_Split));
				menu.add(0, SPLIT_REQUEST, 0, getString(R.string.Close_menu));
			}
		});

		// Moving to the first line of split_cursor here is what makes Cancel's replay start from
		// the original lines.
		split_cursor=db.getTransSplitByTrans(_id);
		split_cursor.moveToFirst();
		// The query covers every split-transfer link in the database, not only this row's. Cancel
		// matches lines to links by the split id in column 0.
		split_transf_cursor = db
			.db()
			.rawQuery(
					"SELECT s._id,t.* FROM SplitTransfers AS st,SplitTransactions AS s,Transactions AS t WHERE st.From_Split_id=s._id AND st.To_Transaction_id=t._id",
					null);
		split_transf_cursor.moveToFirst();
		fillData(_id);
	}

	/**
	 * The adapter is rebuilt from a fresh query each time. Split amounts (column 2) are summed
	 * into _Amount: lines of 1500 and -500 give 1000, shown as 10.00. split_transf is set if any
	 * line's category is negative. With no lines, _Amount keeps its value.
	 */
	protected void fillData(long _transId) {
		// Get all split records
		trans_cursor = db.getTransSplitByTrans(_transId);

		// Allocate the adapter and set it as the backing adapter for the
		// split list
		splitAdapter = new SplitListAdapter(this, trans_cursor);
		split_listView.setAdapter(splitAdapter);

		long _total=0;
		if (trans_cursor.getCount() > 0) {
			hassplit=true;
			cat_tv.setText(getString(R.string.See_Split));
			proj_tv.setText(getString(R.string.See_Split));
			split_transf=false;
			trans_cursor.moveToFirst();
			do {
				_total=_total+ trans_cursor.getLong(2);
				if (trans_cursor.getLong(3)<0){
					split_transf=true;
				}
			} while (trans_cursor.moveToNext());
			_Amount=_total;
			show_amount(_Amount);
		} else {
			cat_tv.setText(show_cat(_Category_id));
			proj_tv.setText(showproj(_Project_id));
		}
		mSplitTotal.setText(twoD.format(_Amount / 100.0) + _currency_symbl);
	}

	/**
	 * The position comes from the long-pressed list item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		switch (item.getItemId()) {
			case EDIT_SPLIT: {
				// Any failure while opening the editor leaves the screen as it is, and the item
				// still counts as handled.
				try {
					AdapterContextMenuInfo mi = (AdapterContextMenuInfo) item
							.getMenuInfo();
					trans_cursor.moveToPosition(mi.position);
					Intent i = new Intent(this, Split.class);
					i.putExtra("_id", (long) trans_cursor.getInt(0));
					i.putExtra("Transaction_id", _id);
					startActivityForResult(i, EDIT_SPLIT_REQUEST);
				} catch (Exception e) {
				}
				return true;
			}
			case DELETE_SPLIT: {
				AdapterContextMenuInfo mi = (AdapterContextMenuInfo) item
						.getMenuInfo();
				// The Yes handler reads trans_cursor at this position, so the cursor must not move
				// before the user answers.
				trans_cursor.moveToPosition(mi.position);
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.Delete_Split) + "?")
						.setPositiveButton(getString(R.string.Yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
														int arg1) {
										long __split_cat=trans_cursor.getLong(3);
										// A transfer line first loses its link and linked row, so
										// no orphan transfer row is left behind.
										if( __split_cat<0 ){// transfer
											long __split_id=trans_cursor.getLong(0);
											Cursor transs = db.getSplitTransfBySplit(__split_id);
											if (transs.moveToFirst()){
												db.deleteSplitTransf(__split_id, transs.getLong(1));
												db.deleteTrans(transs.getLong(1));
											}
										}
										db.deleteTransSplit(trans_cursor
												.getInt(0));
										trans_cursor.requery();
										// Marks the splits as changed, so that Cancel restores the
										// lines captured at open.
										_Split_edited = true;
										hassplit=check_split(_id);
										if (hassplit){
											fillData(_id);
										} else {
											// With no lines left, the amount, category and project
											// are reset to 0.
											_Amount=0;
											_Category_id=0;
											_Project_id=0;
											cat_tv.setText(show_cat(_Category_id));
											proj_tv.setText(showproj(_Project_id));
											show_amount(_Amount);
											mSplitTotal.setText(twoD.format(_Amount / 100.0) + _currency_symbl);
										}
									}

								}).setNegativeButton(getString(R.string.No), null).show();
				return true;
			}
		}
		return false;
	}

	/*
	 * Split Editing
	 */

	private void editSplit( int __pos) {

		trans_cursor.moveToPosition(__pos);
		Intent i = new Intent(this, Split.class);
		i.putExtra("_id", (long) trans_cursor.getInt(0));
		i.putExtra("Transaction_id", _id);
		startActivityForResult(i, EDIT_SPLIT_REQUEST);
	}

	/**
	 * The Split screen needs a parent row, so a new row is inserted first with balance and
	 * transfer account 0. It is flagged so that Cancel deletes it.
	 */
	void  create_Split(){
		if (_id==-1){
			split_del_on_cancel=true;
			_id = db.insertTrans(_Datetime, _Payee_id,
					_Amount, _Account_id, _Category_id, _Project_id,
					_Contact, _Number, _Note, _Desc, 0, 0,0);
		}
		Intent i = new Intent(this, Split.class);
		i.putExtra("_id", -1);
		i.putExtra("Transaction_id", _id);
		startActivityForResult(i, NEW_SPLIT_REQUEST);
	}
	/**
	 * Counts the row's split lines and closes the cursor; any count above zero means the row has
	 * splits.
	 */
	boolean check_split(long _tid) {
		Cursor transs = db.getTransSplitByTrans(_tid);
		int __count = transs.getCount();
		transs.close();

		if (__count > 0) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * Negative amounts are shown in red-brown and all others in opaque black (-16777216 is
	 * 0xFF000000).
	 */
	void show_amount(long _am){
		amount_tv.setText(twoD.format(_am / 100.0) + _currency_symbl);
		if (_am<0){
			amount_tv.setTextColor(Color.rgb(191,	54, 4));
		} else {
			amount_tv.setTextColor(-16777216);
		}

	}
	/**
	 * For -1, returns "Transfer: name (ISO code)" for _Transfer_Account_id, the field and not the
	 * argument, or "" if that account is not found. Otherwise it finds the category and climbs its
	 * parents (column 2), prefixing each name, until the parent is 0 or column 5 is 1. A child
	 * "Fuel" under "Car" gives "Car:Fuel", and an unknown id gives "".
	 */
	String show_cat(long _catid){
		if (_catid == -1) {
			Cursor acc1 = db
					.db()
					.rawQuery(
							"SELECT Account._id,Account.Desc,Currency.Iso_code FROM Currency,Account WHERE Currency._id=Account.CurrencyID AND Account._id="
									+ String.valueOf(_Transfer_Account_id), null);

			try {
				if (acc1.moveToFirst()) {
					return getString(R.string.Transfer) + ": " + acc1.getString(1) + " (" + acc1.getString(2) + ")";
				}
			} finally {
				acc1.close();
			}
		} else {
			String ps = "";
			Cursor cat = db.getAllCategory();
			if (cat.moveToFirst()) {
				do {
					if (cat.getLong(0) == _catid) {
						ps = cat.getString(1);
						while (cat.getLong(2) != 0 && cat.getInt(5) != 1) {// Name.Parent_id.Acc_Categ
							long par = cat.getLong(2);
							// Each level rescans the cursor from the start to find the parent row.
							cat.moveToFirst();
							do {
								if (par == cat.getLong(0)) {
									ps = cat.getString(1) + ":" + ps;
									break;
								}
							} while (cat.moveToNext());
						}
						break;
					}
				} while (cat.moveToNext());
			}
			cat.close();
			return ps;
		}
		return "";
	}

	/**
	 * Split transfer lines show only the target account's name, without its currency code.
	 */
	String showSplitTransfer(long __toaccid){
		Cursor acc1 = db.getAccout(__toaccid);
		try {
			if (acc1.moveToFirst()) {
				return getString(R.string.Transfer) + ": " + acc1.getString(1);
			}
		} finally {
			acc1.close();
		}
		return "";
	}	

	/**
	 * Works like show_cat: it climbs parents through column 3 until 0, joining names with ":", and
	 * returns "" for an id not found.
	 */
	String showproj(long _pid) {
		Cursor proj = db.getAllProjects();
		if (proj.moveToFirst()) {
			do {
				if (proj.getLong(0) == _pid) {
					String ps = proj.getString(1);
					while (proj.getLong(3) != 0) {// Id,Name.Parent_id.Show
						long par = proj.getLong(3);
						proj.moveToFirst();
						do {
							if (par == proj.getLong(0)) {
								ps = proj.getString(1) + ":" + ps;
								break;
							}
						} while (proj.moveToNext());
					}
					proj.close();
					return ps;
				}
			} while (proj.moveToNext());
		}
		proj.close();
		return "";
	}

	/**
	 * Reads the _Payee_id field, set by the caller, not its argument. The template prefill runs
	 * only for a new row or a row this screen inserted.
	 */
	public void setPayee(int id) {
		if (_Payee_id != -1) {
			Cursor pay = db.getPayee(_Payee_id);
			if (pay.moveToFirst()) {
				payee_tv.setText(pay.getString(1));
				if (_id< 0 || split_del_on_cancel){
					Cursor paytempl=db.getPayeeTemplateByPayee(_Payee_id);
					if (paytempl.moveToFirst()){
						long trans_templ_id=paytempl.getLong(2);
						Cursor trans_templ=db.getTransRaw(trans_templ_id);
						if (trans_templ.moveToFirst()){
							// A row inserted only to hold splits, with no user split edits, is
							// deleted along with its transfer rows, and the screen goes back to
							// being a new row.
							if (!_Split_edited && _id > 0) {
								Cursor __ts = db.getTransSplitByTrans(_id);
								if (__ts.moveToFirst()) {
									do {
										if (__ts.getLong(3) < 0) {
											Cursor sts = db.getSplitTransfBySplit(__ts.getLong(0));
											if (sts.moveToFirst()) {
												db.deleteSplitTransf(__ts.getLong(0), sts.getLong(1));
												db.deleteTrans(sts.getLong(1));
											}
											sts.close();
										}
									} while (__ts.moveToNext());
								}
								__ts.close();
								db.deleteTransSplitByTransId(_id);
								db.deleteTrans(_id);
								_id = -1;
								split_del_on_cancel=false;
							}
							boolean trans_templ_hassplit = check_split(trans_templ_id);
							// Each field is copied from the template only if the user has not
							// edited it.
							if (!_Amount_edited) {
								_Amount = trans_templ.getLong(3);
								show_amount(_Amount);
							}
							if (!_Category_id_edited) {
								_Category_id = trans_templ.getLong(5);
								_old_Category_id = _Category_id;
	
	
								// A template transfer takes its target account from the template's
								// counterpart row; any other category clears the transfer account
								// to -1.
								if (_Category_id == -1) {
									Cursor sts = db.getTransfByTrans(trans_templ_id);
									if (sts.moveToFirst()) {
										_To_Transaction_id = sts.getLong(1);
										Cursor tc = db.getTransRaw(_To_Transaction_id);
										if (tc.moveToFirst()) {
											_Transfer_Account_id = tc.getLong(4);
											_old_Transfer_Account_id = _Transfer_Account_id;
										}
									}
								} else {
									_Transfer_Account_id= -1;
									_old_Transfer_Account_id = _Transfer_Account_id;
								}
								if (trans_templ_hassplit) {
									cat_tv.setText(getString(R.string.See_Split));
								} else {
									cat_tv.setText(show_cat(_Category_id));
								}
	
							}
							if (!_Project_id_edited) {
								_Project_id = trans_templ.getLong(6);
								if (trans_templ_hassplit) {
									proj_tv.setText(getString(R.string.See_Split));
								} else {
									proj_tv.setText(showproj(_Project_id));
								}
							}
							if (!_Number_edited) {
								_Number = trans_templ.getString(8);
								num_tv.setText(_Number);
							}
							if (!_Note_edited) {
								_Note = trans_templ.getString(9);
								note_tv.setText(_Note);
							}
							// The template's split lines are copied onto a freshly inserted holder
							// row. A transfer line also gets a new row in the account given by the
							// negated category, with a negated amount, category -1 and this
							// account as its transfer account, and is linked to the new line.
							if (!_Split_edited && trans_templ_hassplit){
								
								split_del_on_cancel=true;
								
								_id=db.insertTrans(_Datetime, _Payee_id, _Amount, _Account_id, _Category_id, _Project_id, _Contact, _Number, _Note, _Desc, 0, 0, 0);
								trans_cursor=db.getTransSplitByTrans(trans_templ_id);
								if(trans_cursor.getCount()>0){
									trans_cursor.moveToFirst();	
									do {
										long __amount = trans_cursor.getLong(2);
										long __category_id = trans_cursor.getLong(3);
										long __project_id = trans_cursor.getLong(4);
										String __note = trans_cursor.getString(5);
										long newid = db.insertTransSlit(_id, __amount, __category_id,__project_id, __note);
										if (__category_id < 0) {
											long bal = 0;
											
											long _stoid= db.insertTrans(_Datetime, _Payee_id, -__amount, -__category_id, -1, __project_id, _Contact, _Number, __note, _Desc, bal, _Account_id,0);
											db.insertSplitTransf(newid, _stoid);
										} 
									} while(trans_cursor.moveToNext());
								}

								// Marking these as edited stops a later payee choice from
								// replacing the copied category and project.
								_Category_id_edited=true;
								_Project_id_edited=true;
							}
							// With _id still -1, the list shows no lines and the labels come from
							// the fields.
							fillData(_id);
						}	
					}
				}

			}
		} else {
			payee_tv.setText("");
		}
	}

	/**
	 * Does nothing when the row takes part in a split transfer. For a plain transfer, the list
	 * receives the target account id; otherwise it receives 0.
	 */
	private void select_account(int position){
		if (!split_transf){
			long __accid=0;
			if (_Category_id == -1 && _Account_id != _Transfer_Account_id
					&& _Account_id > 0 && _Transfer_Account_id > 0){
				__accid=_Transfer_Account_id;				
			}
			
			Intent i = new Intent(this, AccountSelectList.class);
			i.putExtra("_id", __accid);
			startActivityForResult(i, ACCOUNT_REQUEST);
		}

	}
	/**
	 * newid holds the contact position chosen in the dialog; setContact reads it when the user
	 * presses Yes.
	 */
	int newid;	
	public void setnewid(int item){
		newid=item;
	}
	/**
	 * Switches the currency symbol and code to the chosen account. _Amount is not converted, only
	 * shown again.
	 */
	public void showAccount(int id) {
		Cursor acc = db.getAccout(id);
		if (acc.moveToFirst()) {
			_currency_id=acc.getLong(3);
			Cursor cur = db.getCurrency(_currency_id);
			if (cur.moveToFirst()) {
				_currency_symbl = cur.getString(3);
				curcode=cur.getString(2);
			}
			acc_tv.setText(acc.getString(1)+ " (" + curcode + ")");
		}
		show_amount(_Amount);
		
	}
	private void select_payee() {
		Intent i = new Intent(this, PayeeSelectList.class);
		i.putExtra("_id", _Payee_id);
		startActivityForResult(i, PAYEE_REQUEST);

	}
	/**
	 * Without an alternate currency, zero is sent as "-0", the code carries a "-" suffix, and
	 * -1234 is sent as "-12.34". With one, _Amount is sent together with the alternate code.
	 */
	private void select_amount() {
		Intent i = new Intent(this, Amount_Input.class);

		if (_AltCurrencyID==0){
			if (_Amount==0){
				i.putExtra(Amount_Input.result,"-0");
			} else {
				i.putExtra(Amount_Input.result,BigDecimal.valueOf(_Amount/100.0).toPlainString());
			}
			i.putExtra(Amount_Input._curcode, curcode + "-");
		} else {
			i.putExtra(Amount_Input.result,BigDecimal.valueOf(_Amount/100.0).toPlainString());
			i.putExtra(Amount_Input._curcode, altcurcode);
		}
		startActivityForResult(i, EDIT_AMOUNT_REQUEST);

	}


	/**
	 * Mode 1 and the negated account id are passed to the category list.
	 */
	private void select_category() {
		Intent i = new Intent(this, CategorySelectList.class);
		int m = 1;
		i.putExtra("_mode", m);
		i.putExtra("_id", -_Account_id);
		startActivityForResult(i, CATEGORY_REQUEST);

	}
	private void select_project() {
		Intent i = new Intent(this, ProjectSelectList.class);
		// This mode is a long extra; select_category sends an int.
		long m = 1;

		i.putExtra("_mode", m);
		i.putExtra("_id", -1);
		startActivityForResult(i, PROJECT_REQUEST);
	}

	/**
	 * Preselects the last contact whose name matches _Contact, ignoring case, or none (-1).
	 * Tapping an item records its position, and Yes passes that position to setContact.
	 */
	private void select_contact(String _contact) {

		Cursor c = getContentResolver().query(
			ContactsContract.Contacts.CONTENT_URI,
			null, null, null, null);
		int pos = 0,selpos=-1;
		if (c.moveToFirst()) {
			
			do  {
				String name = c.getString((c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				if (name.equalsIgnoreCase(_Contact)) {
					selpos = pos;
				}
				pos++;
			}while (c.moveToNext());
			
		}

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);
		alt_bld.setTitle(getString(R.string.Contact));
		alt_bld.setPositiveButton(getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						setContact(newid);
					}
				});

		alt_bld.setNegativeButton(getString(R.string.No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		alt_bld.setSingleChoiceItems(c,selpos,ContactsContract.Data.DISPLAY_NAME,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setnewid(item);
			}
		});
		
		final AlertDialog alert = alt_bld.create();
		alert.show();

	}
	/**
	 * Runs the same query again and takes the name at the position, so it needs the contacts in
	 * the same order as in the dialog.
	 */
	public void setContact(int id){
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		c.moveToPosition(id);

		 _Contact = c.getString((c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

	}
	/**
	 * Picking a state sets _Desc, updates the icon and closes the list.
	 */
	public void select_desc(int desc){
		final String[] rec_states=getResources().getStringArray(R.array.records_states);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Pick_a_Mark_as));
		builder.setSingleChoiceItems(rec_states, _Desc,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					_Desc = item;
					
					if (_Desc == 0) {
						desc_iv.setImageResource(R.drawable.unreconciled_icon);
					} else if (_Desc == 1) {
						desc_iv.setImageResource(R.drawable.cleared_icon);
					} else if (_Desc == 2) {
						desc_iv.setImageResource(R.drawable.reconciled_icon);
					}
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			}

	/**
	 * Activity keeps the dialog from the first call for each id, so the values set here are those
	 * current when the dialog is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DATE_DIALOG_ID:
			Date d = new Date();
			Calendar cal = Calendar.getInstance();

			// The stored offset is removed to get the local date; Date months are 0-based and
			// years count from 1900.
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));

			int cyear = d.getYear() + 1900;
			int cmonth = d.getMonth();
			int cday = d.getDate();

			return new DatePickerDialog(this, mDateSetListener, cyear, cmonth,
					cday);
		case NUMBER_DIALOG_ID:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.Number));

			final EditText input = new EditText(this);
			input.setEnabled(true);
			input.setSingleLine();
			input.setWidth(300);
			input.setText(_Number);
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {

					_Number = input.getText().toString();
					num_tv.setText(_Number);
					_Number_edited=true;

					}
				});

			alert.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {
							dialog.cancel();
							}
				});
			final AlertDialog name_dialog=alert.create();
			// Forces the soft keyboard open when the field gets focus.
			input.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                    	name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }

                }
                });
		return name_dialog;


		case NOTE_DIALOG_ID:

			AlertDialog.Builder alert_note = new AlertDialog.Builder(this);

			alert_note.setTitle(getString(R.string.Note));

			final EditText input_note = new EditText(this);
			input_note.setEnabled(true);

			input_note.setWidth(300);
			input_note.setText(_Note);
			alert_note.setView(input_note);

			alert_note.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,

					int whichButton) {

					_Note = input_note.getText().toString();
					note_tv.setText(_Note);
					_Note_edited = true;

					}
				});

			alert_note.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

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
                return note_dialog;

		}
		return null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		AlertDialog.Builder dialog;

		if (requestCode == EDIT_AMOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				// The text is multiplied by 100 and truncated toward zero: "12.345" becomes 1234,
				// and "-12.345" becomes -1234.
				long tmpamount = (new BigDecimal(data.getStringExtra("result")).multiply(new BigDecimal("100.0"))).longValue();
				String tmpcurcode=extras.getString("_curcode");
				// An amount in another currency is kept as the alternate amount and converted into
				// the account currency with a truncating cast: 1000 at a rate of 1.5 gives 1500.
				// If the ISO code is not found, only the edited flag changes.
				if (!tmpcurcode.equals(curcode)){
					Cursor altc=db.getCurrencyByISOcode(tmpcurcode);
					if (altc.moveToFirst()){
						_AltCurrencyID=altc.getLong(0);
						_altcurrency_symbl=altc.getString(3);
						_AltAmount=tmpamount;
						altcurcode=tmpcurcode;
						double _rate=db.getCurrencyRate(_AltCurrencyID, _currency_id);
						_Amount=(long) (_AltAmount*_rate);
					}
				} else {
					_Amount=tmpamount;
					_AltCurrencyID=0;
					_altcurrency_symbl="";
					_AltAmount=0;
				}
				_Amount_edited = true;
				show_amount(_Amount);
			}
		} else if (requestCode == PAYEE_REQUEST) {
			if (resultCode == RESULT_OK) {

				Bundle extras = data.getExtras();
				_Payee_id=extras.getLong("_id", -1);
				setPayee((int) _Payee_id);
			}
		} else if (requestCode == CATEGORY_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				// When "_cat_acc" is 0, the returned id is an account and the row becomes a
				// transfer to it. Choosing the row's own account only shows a message. A returned
				// category of -1 is stored as 0.
				if (extras.getLong("_cat_acc",0) == 0) {
					long _tracc_id = extras.getLong("_id",-1);
					if (_tracc_id== _Account_id){
						dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account)).setPositiveButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						dialog.show();
					} else {
						_Transfer_Account_id=_tracc_id;
						_Category_id=-1;
					}
				} else {
					_Transfer_Account_id =0;
					_Category_id = extras.getLong("_id", 0);
					_Category_id = _Category_id==-1?0:_Category_id;
				}
				// Yes deletes all split lines of the row. No keeps them, but the new value stays
				// in the field.
				if (hassplit){
					dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.Delete_all_split)).setPositiveButton(getString(R.string.Yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									db.deleteTransSplitByTransId(_id);
									hassplit=false;
									fillData(_id);
								}
					}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
					});
					dialog.show();
				} else {
						cat_tv.setText(show_cat(_Category_id));
				}
				_Category_id_edited = true;

			}
		} else if (requestCode == PROJECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				_Project_id = extras.getLong("_id", -1);
				db.getAllProjects();
				if (hassplit){
					dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.Delete_all_split)).setPositiveButton(getString(R.string.Yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									db.deleteTransSplitByTransId(_id);
									_Category_id = 0;
									hassplit=false;
									fillData(_id);
								}
					}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					dialog.show();
				} else {
					proj_tv.setText(showproj(_Project_id));
				}
				_Project_id_edited = true;
			}
		}

		// Split results are checked apart from the chain above, and either result marks the splits
		// as edited for Cancel.
		if (requestCode == NEW_SPLIT_REQUEST){
			if (resultCode == RESULT_OK) {
				hassplit=check_split(_id);
				fillData(_id);
				_Split_edited = true;
			}
		} else if (requestCode == EDIT_SPLIT_REQUEST){
			
			if (resultCode == RESULT_OK) {
				fillData(_id);
				_Split_edited = true;
			}
		} else if (requestCode == ACCOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// showAccount updates the currency for the new account.
				_Account_id =extras.getLong("_id", -1);
				showAccount((int) _Account_id);
			}
		} else if (requestCode == EDIT_CURRENCY_EXCHANGE_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				long _curr_rate_id = extras.getLong(ID, -1);
				double __rate = 0;
				Cursor cxc = db.getCurrencyRate(_curr_rate_id);
				if (cxc.moveToFirst()) {
					// The rate is column 3. The counterpart amount is minus the rounded product:
					// -2500 at 1.2 gives 3000. The transfer is then written and the screen closes.
					__rate = cxc.getDouble(3);
				}
				_Transfer_Amount = -Math.round(_Amount * __rate);
				save_transf(_from_transid);
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else if (_id == -1) {
				// The new source row was inserted before the rate screen; a cancelled rate
				// takes it back, so OK can insert the transfer again.
				db.deleteTrans(_from_transid);
				db.deletePayeeTemplateByTransID(_from_transid);
			} else if (_old_Category_id == -1 && !split_transf) {
				// The existing transfer lost its counterpart before the rate screen; a cancelled
				// rate puts back the stored row and a counterpart with the earlier amount.
				restore_old_trans();
				// The old account and transfer account columns (4 and 12) are swapped, so the
				// counterpart sits in the target account and points back.
				_To_Transaction_id = db.insertTrans(old_trans_cursor.getLong(1), old_trans_cursor.getLong(2),
						_Transfer_Amount, old_trans_cursor.getLong(12), -1, old_trans_cursor.getLong(6),
						old_trans_cursor.getString(7), "", old_trans_cursor.getString(9), _Transfer_Desc,
						old_trans_cursor.getLong(11), old_trans_cursor.getLong(4), 0);
				db.insertTransf(_id, _To_Transaction_id);
				db.insertTransf(_To_Transaction_id, _id);
			}
		}
	}

	/**
	 * Returns the stored balance in column 4, or 0 if the account is not found.
	 */
	protected long get_acc_bal(long accid) {

		Cursor acc = db.getAccout(accid);
		if (acc.moveToFirst()) {
			return (long) acc.getLong(4);
		} else {
			return 0;
		}
	}
	/**
	 * Changes the given calendar in place and returns the same object.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}

	/**
	 * Binds each split line to a list item. The third argument set to true asks the adapter to
	 * requery when the data changes.
	 */
	public class SplitListAdapter extends CursorAdapter {

		private Cursor mCursor;
		private Context mContext;
		private final LayoutInflater mInflater;

		public SplitListAdapter(Context context, Cursor c) {
			super(context, c, true);

			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {


			TextView _note = (TextView) view.findViewById(R.id.NoteValTextView);
			TextView _amount = (TextView) view.findViewById(R.id.AmountValTextView);
			TextView _cat = (TextView) view.findViewById(R.id.CatValTextView);
			TextView _proj = (TextView) view.findViewById(R.id.ProjValTextView);
			_note.setText(cursor.getString(5));
			// Amounts are shown like show_amount: two decimals, with negatives in red-brown.
			_amount.setText(twoD.format(cursor.getLong(2) / 100.0) + _currency_symbl);
			_amount.setTextColor(-16777216);

			if (cursor.getLong(2)<0){
				_amount.setTextColor(Color.rgb(191,	54, 4));
			} else {
				_amount.setTextColor(-16777216);
			}
			// A positive category shows its path, a negative one shows "Transfer: " with the
			// account whose id is the negated value, and 0 shows nothing.
			if(cursor.getLong(3)>0) {
				_cat.setText(show_cat(cursor.getLong(3)));
			} else if(cursor.getLong(3)<0){
				_cat.setText(showSplitTransfer(-cursor.getLong(3)));
			} else {
				_cat.setText("");
			}
			_proj.setText(showproj(cursor.getLong(4)));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each item uses the split_list_item layout, and bindView fills its text.
			final View view = mInflater.inflate(R.layout.split_list_item,parent, false);
			return view;
		}
	}

}
