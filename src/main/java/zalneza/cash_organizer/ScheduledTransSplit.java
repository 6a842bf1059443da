/*
 * Edits one split line of a transaction: the intent extras give the split id (-1 for a new split)
 * and the parent transaction id, and the parent's account sets the currency used for display. The
 * four list rows Note, Amount, Category and Project are filled from the database. Tapping a row
 * opens the note dialog or another activity, whose result comes back through onActivityResult into
 * the fields and rows. OK goes through check_amount for a positive category or check_trasf_amount
 * otherwise, and each can end in save_split, which inserts or updates the split and closes the
 * screen. Amounts are held as whole hundredths.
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
import java.util.TreeSet;

public class ScheduledTransSplit extends ListActivity {

	/**
	 * Intent extra keys read in onCreate: the split row id, where a missing key gives -1 and means
	 * a new split, and the owning transaction id.
	 */
	public static final String ID = "_id";
	public static final String TRANSACTION_ID = "Transaction_id";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; NOTE_DIALOG_ID lives
	 * in showDialog's separate id space, so sharing the value 2 with PROJECT_REQUEST does not
	 * collide.
	 */
	private static final int CATEGORY_REQUEST = 1;
	private static final int PROJECT_REQUEST = 2;
	private static final int NOTE_DIALOG_ID = 2;
	private static final int EDIT_AMOUNT_REQUEST = 0;
	private static final int EDIT_CURRENCY_EXCHANGE_REQUEST = 6;

	private SplitCustomAdapter mAdapter;
	/**
	 * Currency code taken from the account's currency row and passed on to Amount_Input.
	 */
	protected String curcode = "";
	/**
	 * Default-locale format fixed at two fraction digits, so 1234 hundredths prints as 12.34 with
	 * the locale's separators.
	 */
	NumberFormat twoD = NumberFormat.getInstance();

	private long _id;
	private long _transaction_id;

	/**
	 * Split amount in hundredths, e.g. 12.34 is held as 1234.
	 */
	private long _Amount;
	private String _Note;
	protected boolean _Amount_edited;

	private long _old_Transfer_Account_id;
	private long _Transfer_Account_id;
	private long _Account_id;
	private long _currency_id;
	private String _currency_symbl;
	private long _old_Category_id;
	/**
	 * Positive values are categories; a negative value encodes a transfer where -N names account
	 * N, and a freshly picked transfer account sets this to -1 with the account kept in
	 * _Transfer_Account_id.
	 */
	private long _Category_id;
	private long _Project_id;
	/**
	 * Amount as seen by the transfer account: -_Amount, converted by the exchange rate when the
	 * two accounts' currencies differ.
	 */
	protected long _Transfer_Amount;
	protected long _Transfer_currency_id;

	long _Datetime;
	long _Payee_id;
	String _Contact;
	int _Desc;
	int newid;

	Cursor c;
	DBAdapter db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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

		// Row order fixes the positions onListItemClick switches on (0 Note, 1 Amount, 2 Category,
		// 3 Project); setItem later finds rows by these display labels.
		mAdapter.addItem(-1, getString(R.string.Note), "");
		mAdapter.addItem(-1, getString(R.string.Amount), "");
		mAdapter.addItem(-1, getString(R.string.Category), "");
		mAdapter.addItem(-1, getString(R.string.Project), "");

		twoD.setMinimumFractionDigits(2);

		// Transaction columns used: 1 date time, 2 payee, 4 account, 7 contact; the account row
		// gives the currency id in column 3, and the currency row gives the code in column 2 and
		// the symbol in column 3.
		Cursor tc = db.getTransRaw(_transaction_id);

		if (tc.moveToFirst()) {

			_Datetime = tc.getLong(1);
			_Payee_id = tc.getLong(2);
			_Contact = tc.getString(7);
			_Account_id = tc.getLong(4);

			if (_Account_id > 0) {
				Cursor acc = db.getAccout(_Account_id);

				if (acc.moveToFirst()) {

					_currency_id = acc.getLong(3);
					Cursor cur = db.getCurrency(_currency_id);

					if (cur.moveToFirst()) {
						_currency_symbl = cur.getString(3);
						curcode = cur.getString(2);
					}
					cur.close();
				}
				acc.close();
			} else {
				// Without an account no currency applies, so amounts show with no symbol.
				_currency_id = 0;
				_currency_symbl = "";
				curcode = "";
			}

		}
		tc.close();

		_Amount_edited = false;

		if (_id != -1) {
			// Existing split columns read below: 2 amount, 3 category, 4 project, 5 note.
			c = db.getTransSplit(_id);
			c.moveToFirst();

			// Note
			_Note = c.getString(5);
			mAdapter.setItem(getString(R.string.Note), _Note);

			// Amount
			_Amount = c.getLong(2);
			mAdapter.setItem(getString(R.string.Amount), twoD.format(((double) _Amount) / 100.0) + _currency_symbl);

			// Category
			_Category_id = _old_Category_id = c.getLong(3);
			// A stored negative category is a transfer target, e.g. -7 means account 7.
			if(_Category_id < 0) {
				_Transfer_Account_id = -_Category_id;
			}

			mAdapter.setItem(getString(R.string.Category), show_cat(_Category_id));
			mAdapter.setItemID(getString(R.string.Category), (int) _Category_id);

			// Project
			_Project_id = c.getLong(4);
			c.close();
			mAdapter.setItem(getString(R.string.Project), showproj(_Project_id));
			mAdapter.setItemID(getString(R.string.Project), (int) _Project_id);

		} else {
			_Amount = 0;
			mAdapter.setItem(getString(R.string.Amount), twoD.format(((double) _Amount) / 100.0) + _currency_symbl);

			_Note = "";
		}

		Button bYes = (Button) this.findViewById(R.id.bOK);

		bYes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Only a positive category gets the sign check; zero or negative (no category, or
				// a transfer) takes the transfer path, which may first ask for an exchange rate.
				if(_Category_id > 0) {
					check_amount();
				} else {
					check_trasf_amount();
				}

			}
		});

		Button bCancel = (Button) this.findViewById(R.id.bCancel);

		bCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Cancelling writes nothing to the database.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		setListAdapter(mAdapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) // Note
		{
			showDialog(NOTE_DIALOG_ID);
		}
		else if (position == 1) // Amount
		{
			select_amount();
		}
		else if (position == 2) // Category
		{
			Intent i = new Intent(this, CategorySelectList.class);

			int m = 1;

			i.putExtra("_mode", m);
			i.putExtra("_id", -_Account_id);

			startActivityForResult(i, CATEGORY_REQUEST);
		}
		else if (position == 3) // Project
		{

			Intent i = new Intent(this, ProjectSelectList.class);

			long m = 1L;

			i.putExtra("_mode", m);
			i.putExtra("_id", -1);

			startActivityForResult(i, PROJECT_REQUEST);
		}

	}

	void check_trasf_amount() {

		if(get_trasf_amount()) {
			save_split();
		}

	}


	/**
	 * Writes the split and closes with RESULT_OK. A freshly picked transfer (_Category_id -1 with
	 * a transfer account) is stored as the negated account id, e.g. account 5 becomes category -5,
	 * the encoding onCreate decodes; any other value, including a loaded -5, is stored unchanged.
	 */
	void save_split() {

		if (_id != -1) {
			if (_Category_id == -1L && _Transfer_Account_id > 0) {
				db.updateTransSplit(_id, _transaction_id, _Amount, -_Transfer_Account_id, _Project_id, _Note);
			} else {
				db.updateTransSplit(_id, _transaction_id, _Amount, _Category_id, _Project_id, _Note);
			}
		} else {
			if (_Category_id == -1 && _Transfer_Account_id > 0) {
				db.insertTransSlit(_transaction_id, _Amount, -_Transfer_Account_id, _Project_id, _Note);
			} else {
				db.insertTransSlit(_transaction_id, _Amount, _Category_id, _Project_id, _Note);
			}
		}

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();


	}

	/**
	 * Returns true when the caller may save at once. With no account, or the same currency on both
	 * accounts, the transfer amount is simply -_Amount. With differing currencies it prepares a
	 * rate row for the transaction's day, opens CurrencyExchange on it and returns false, so
	 * saving happens in onActivityResult after the rate is confirmed.
	 */
	boolean get_trasf_amount() {


		if (_Account_id <= 0) {
			_Transfer_Amount =  -_Amount;
			return true;
		}

		if (_Category_id == -1 && _Transfer_Account_id > 0) {

			Cursor acc = db.getAccout(_Transfer_Account_id);
			long _curr_rate_id;
			if (acc.moveToFirst()) {

				_Transfer_currency_id = acc.getLong(3);
				if (_Transfer_currency_id != _currency_id) {
					// Rates are keyed by the start of the transaction's day, e.g. 14:35 on some
					// date becomes 00:00:00.000 of that date.
					long dayMillis = _Datetime;

					Calendar cal = (Calendar.getInstance());
					cal.setTimeInMillis(dayMillis);

					dayMillis = startOfDay(cal).getTimeInMillis();

					Cursor crc = db.getCurrencyRateByFromIdToIdByDate(_currency_id, _Transfer_currency_id, dayMillis);

					double rate = 1;

					// The cursor's last row is taken as the rate to use; if its date is an earlier
					// day, its rate is copied into a new row for this day, and with no row at all
					// a new row with rate 1 is made.
					if (crc.moveToLast()) {
						rate = crc.getDouble(1);

						if (dayMillis == crc.getLong(2)) {
							_curr_rate_id = crc.getLong(0);
						} else {
							_curr_rate_id = db.insertCurrencyRate(_currency_id, _Transfer_currency_id, rate, dayMillis);
						}
					} else {
						_curr_rate_id = db.insertCurrencyRate(_currency_id, _Transfer_currency_id, rate, dayMillis);
					}

					crc.close();

					Intent i = new Intent(ScheduledTransSplit.this, CurrencyExchange.class);

					i.putExtra("_id", _curr_rate_id);
					startActivityForResult(i, EDIT_CURRENCY_EXCHANGE_REQUEST);

					// The account cursor is closed here because this early return skips the close
					// further down.
					acc.close();
					return false;

				} else {
					_Transfer_Amount = -_Amount;
				}
			}
			acc.close();
		}
		return true;

	}

	/**
	 * Truncates the calendar in place to midnight in its own time zone and returns the same
	 * object, so the caller's calendar changes too.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}

	/**
	 * Asks before saving a sign that goes against the category type: type 1 with a negative amount
	 * asks whether to save as income, type 2 with a positive amount asks whether to save as
	 * expense. Yes saves; No only dismisses the dialog and leaves the screen open. If the category
	 * row is not found, nothing is saved.
	 */
	void check_amount() {

		if (_Category_id > 0) {

			Cursor cat = db.getCategory(_Category_id);

			if (cat.moveToFirst()) {
				int categoryType = cat.getInt(4);
				if (categoryType == 1 && _Amount < 0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(ScheduledTransSplit.this).setMessage(getString(R.string.Save_this_payment_as_Income)).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {

							save_split();

						}
					}).setNegativeButton(getString(R.string.No), null);
					builder.show();

				} else if (categoryType == 2 && _Amount > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ScheduledTransSplit.this).setMessage(getString(R.string.Save_this_payment_as_Expense)).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {

							save_split();

						}
					}).setNegativeButton(getString(R.string.No), null);
					builder.show();
				} else {
					save_split();
				}
			}

		}
	}



	/**
	 * Hands the current value to Amount_Input as a plain decimal string, e.g. 1234 becomes
	 * "12.34", with zero sent as "-0"; the answer returns under EDIT_AMOUNT_REQUEST.
	 */
	private void select_amount() {
		Intent i = new Intent(this, Amount_Input.class);

		if (_Amount == 0L) {
			i.putExtra(Amount_Input.result, "-0");
		} else {
			i.putExtra(Amount_Input.result, BigDecimal.valueOf(((double) _Amount) / 100.0).toPlainString());
		}
		i.putExtra(Amount_Input._curcode, curcode + "-");

		startActivityForResult(i, EDIT_AMOUNT_REQUEST);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;


		switch (id) {

			case NOTE_DIALOG_ID: {

				AlertDialog.Builder alert_note = new AlertDialog.Builder(this);
				alert_note.setTitle(getString(R.string.Note));

				// showDialog builds this dialog once per activity instance and reuses it, so the
				// field is seeded from _Note only on the first opening.
				final EditText input_note = new EditText(this);
				input_note.setEnabled(true);
				input_note.setWidth(300);
				input_note.setText(_Note);

				alert_note.setView(input_note);

				alert_note.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// setItem does not notify the list, so the adapter is set again to redraw
						// the Note row.
						mAdapter.setItem(getString(R.string.Note), input_note.getText().toString());
						setListAdapter(mAdapter);
						_Note = input_note.getText().toString();
					}
				});

				alert_note.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				final Dialog note_dialog = alert_note.create();

				// Forces the soft keyboard open whenever the note field gains focus.
				input_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {


					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							note_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}

					}
				});
				dialog = note_dialog;
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == EDIT_AMOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Get values from Intent
				_Amount = new BigDecimal(data.getStringExtra("result")).multiply(new BigDecimal("100.0")).longValue();
				mAdapter.setItem(getString(R.string.Amount), twoD.format(((double) _Amount) / 100.0) + _currency_symbl);
				setListAdapter(mAdapter);
				_Amount_edited = true;
			}
		} else if (requestCode == CATEGORY_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// A "_cat_acc" of 0 means an account was picked as transfer target; any other
				// value means an ordinary category.
				if (extras.getLong("_cat_acc", 0) == 0) // Category or Account
				{
					long _tracc_id = extras.getLong("_id", -1);

					// Transferring to the transaction's own account is refused with an alert, and
					// the previous choice stays.
					if (_tracc_id == _Account_id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ScheduledTransSplit.this).setMessage(getString(R.string.You_can_t_transfer_the_amount_at_the_same_account)).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						builder.show();

					} else {
						_Transfer_Account_id = _tracc_id;
						_Category_id = -1;
					}
				} else {
					// Picking an ordinary category clears any transfer target.
					_Transfer_Account_id = 0;
					_Category_id = extras.getLong("_id", -1);
				}

				mAdapter.setItem(getString(R.string.Category), show_cat(_Category_id));
				mAdapter.setItemID(getString(R.string.Category), (int) _Category_id);
			}
		} else if (requestCode == PROJECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				_Project_id = extras.getLong("_id", -1);

				mAdapter.setItem(getString(R.string.Project), showproj(_Project_id));
				mAdapter.setItemID(getString(R.string.Project), (int) _Project_id);

			}
		} else if (requestCode == EDIT_CURRENCY_EXCHANGE_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				long _curr_rate_id = extras.getLong("_id", -1);
				Cursor cxc = db.getCurrencyRate(_curr_rate_id);
				double exchangeRate = 0.0;
				if (cxc.moveToFirst()) {
					exchangeRate = cxc.getDouble(3);
				}

				// The split amount is converted by the confirmed rate and negated, e.g. 1000 at
				// rate 1.5 gives -1500; if the rate row is not found, the rate stays 0.
				_Transfer_Amount = -(long)(_Amount * exchangeRate);
				save_split();

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();

			}
		}

	}

	/**
	 * Builds the display text for a category id. Negative ids are transfers, shown as the Transfer
	 * label plus the account name from column 1. Otherwise the category list is scanned for the id
	 * and its parents' names are prefixed with ":", e.g. Food under Home gives "Home:Food". An id
	 * that is not found gives an empty string.
	 */
	String show_cat(long _catid) {
		if (_catid < 0L) {
			// transfer to acc

			Cursor acc1 = db.getAccout(-_catid);

			if (acc1.moveToFirst()) {

				String ps = getString(R.string.Transfer) + ": " + acc1.getString(1);
				acc1.close();
				return ps;
			}
			acc1.close();
		} else {

			Cursor cat = db.getAllCategory();

			if (cat.moveToFirst()) {
				do {

					if (cat.getLong(0) == _catid) {

						String ps = cat.getString(1);
						long par;

						// A parent id missing from the cursor ends the walk with the path built
						// so far.
						while (cat.getLong(2) != 0 && cat.getInt(5) != 1) // parent_id
						{
							// The walk climbs while the current row has a non-zero parent in
							// column 2 and its column 5 is not 1, rescanning from the first row at
							// each step.
							par = cat.getLong(2);
							cat.moveToFirst();
							do {
								if (par == cat.getLong(0)) {
									ps = cat.getString(1) + ":" + ps;
									break;
								}
							} while (cat.moveToNext());
							if (cat.isAfterLast()) {
								break;
							}
						}

						cat.close();
						return ps;
					}

				} while (cat.moveToNext());

			}
			cat.close();
		}
		return "";
	}

	/**
	 * Uses the same parent walk as show_cat over the projects, with the parent id in column 3 and
	 * no column 5 stop. It first blanks the Project row, so an id that is not found leaves the row
	 * empty and returns "".
	 */
	String showproj(long _pid) {

		Cursor proj = db.getAllProjects();

		if (proj.moveToFirst()) {
			mAdapter.setItem(getString(R.string.Project), "");
			do {

				if (proj.getLong(0) == _pid) {

					String ps = proj.getString(1);
					long par;

					while (proj.getLong(3) != 0) {
						par = proj.getLong(3);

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
	 * Backs the list with two parallel lists indexed by position: mName holds each row's label,
	 * and mData its id and display value. Rows are addressed by label through indexOf, so a label
	 * never added by addItem fails with an index error.
	 */
	class SplitCustomAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		// Data members
		private ArrayList<itemdata> mData;
		private TreeSet<Integer> mSeparatorsSet;
		private LayoutInflater mInflater;
		private ArrayList<String> mName;

		public SplitCustomAdapter() {
			mName = new ArrayList<String>();
			mData = new ArrayList<itemdata>();
			mSeparatorsSet = new TreeSet<Integer>();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Add an item
		public void addItem(final int _id, final String _name, final String _value) {
			itemdata i = new itemdata();

			i.id = _id;
			i.value = _value;

			mName.add(_name);
			mData.add(i);
			notifyDataSetChanged();

		}

		// Set item
		public void setItem(final String name, final String value) {
			// Changes only the text without notifying the list; callers redraw afterwards through
			// setListAdapter or setItemID.
			itemdata i = mData.get(mName.indexOf(name));
			i.value = value;

			mData.set(mName.indexOf(name), i);
		}

		public void setItemID(final String name, final int id) {
			itemdata i = mData.get(mName.indexOf(name));
			i.id = id;

			mData.set(mName.indexOf(name), i);

			notifyDataSetChanged();
		}

		public long getItemPos(final String name) {
			return mName.indexOf(name);
		}

		// Add a separator item
		public void addSeparatorItem(final String item) {
			mName.add(item);
			notifyDataSetChanged();

		}

		@Override
		public int getItemViewType(int position) {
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
			return mName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TransViewHolder holder = null;
			if (convertView == null) {
				holder = new TransViewHolder();

				convertView = mInflater.inflate(R.layout.trans_edit_list_item, null);

				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView) convertView.findViewById(R.id.TextView02);

				convertView.setTag(holder);
			} else {
				holder = (TransViewHolder) convertView.getTag();
			}

			holder.t.setText(mName.get(position));

			holder.tBal.setText(mData.get(position).value);
			holder.tBal.setTextColor(Color.BLACK);

			if (mName.get(position).equals(getString(R.string.Amount))) {
				if (mData.get(position).value.contains("-")) {
					holder.tBal.setTextColor(Color.rgb(191, 54, 4));
				} else {
					holder.tBal.setTextColor(Color.BLACK);
				}

			}

			return convertView;
		}

		public class itemdata {
			public int id;
			public String value;
		}

	}

	/**
	 * Holds a row's label and value views so that getView can skip repeated findViewById calls on
	 * recycled rows.
	 */
	public static class TransViewHolder {
		public TextView t;
		public TextView tBal;

	}

}
