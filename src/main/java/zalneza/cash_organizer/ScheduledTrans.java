/*
 * Shows an Android list of scheduled-transaction occurrences and also holds handlers for editing
 * one transaction's fields. On creation it reads a transaction id and an account id from the
 * launching intent and takes the shared database from Cash_Organizer. It then fills a label/value
 * adapter with one row for each occurrence date that has already come due. Field edits arrive
 * through list clicks, choice dialogs and results from other screens, matched by request code.
 * Each edit writes the new value into an instance field and into the adapter row found by its
 * label. setItem alone does not notify the list, so many handlers refresh it through setItemID or
 * another setListAdapter call.
 */
package zalneza.cash_organizer;

import android.app.Activity;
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

public class ScheduledTrans extends ListActivity {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. onListItemClick
	 * passes the literals 0 and 1, which equal EDIT_AMOUNT_REQUEST and CATEGORY_REQUEST.
	 * scheduleperiodopen reuses SPLIT_REQUEST, so its result goes through the split check.
	 */
	private static final int SPLIT_REQUEST = 3;
	private static final int PROJECT_REQUEST = 2;
	private static final int CATEGORY_REQUEST = 1;
	private static final int EDIT_AMOUNT_REQUEST = 0;

	public static final String ACCOUNT_ID = "_Account_id";
	public static final String ID = "_id";
	private static final int SELECT_CATEGORY = 0;
	private static final int SELECT_TRANCFER = 1;
	 
	/**
	 * Ids given to showDialog and switched on in onCreateDialog. Position 1 calls showDialog(0),
	 * which is DATE_DIALOG_ID.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int NUMBER_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;
	private static final int MENU_QUIT = 0;

	private MyCustomAdapter mAdapter;
	private long _Payee_id;
	private long _Account_id;
	private long _id;
	private String _currency_symbl;
	private long _currency_id;
	/**
	 * Amount in cents: 1234 stands for 12.34, as the conversions in onListItemClick and
	 * onActivityResult show.
	 */
	private long _Amount;
	/**
	 * Milliseconds since the epoch. mDateSetListener sets it, and onCreateDialog reads it to place
	 * the date picker.
	 */
	private long _Datetime;
	/**
	 * Index into descarray, 0 to 5, chosen in select_desc.
	 */
	int _Desc;
	private String _Contact;
	private String _Number;
	private int _Mark;

	private String _Note;
	private long _Category_id;
	private long _Transfer_Account_id;
	private long _Project_id;
	private long _old_Category_id;
	private long _old_Transfer_Account_id;
	DBAdapter db;
	Cursor c, cat, proj, transf, acc1;

	// for desc
	final CharSequence[] descarray = { "", "Cleared", "Reconciled",
			"**Empty**", "**Empty** Cleared", "**Empty** Reconciled" };

	 
	
    private DatePickerDialog.OnDateSetListener mDateSetListener =
    new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            new StringBuilder()
            // Month is 0 based so add 1
                    .append(monthOfYear + 1).append(" /")
                    .append(dayOfMonth).append(" /")
                    .append(year);
            Date d = new Date();
            // Date is lenient, so the day is first set to 1 before year and month change.
            // Otherwise a current day of 31 combined with a 30-day target month would roll into
            // the next month before setDate runs. The time of day stays at the current clock time.
            d.setDate(1);
            d.setYear(year - 1900);
            d.setMonth(monthOfYear);
            d.setDate(dayOfMonth);
            // set transaction date
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The row shows a year-month-day string while _Datetime keeps the full millisecond
			// value. setListAdapter is called again because setItem does not notify the list.
			mAdapter.setItem("Date", dateFormat.format(d));
			setListAdapter(mAdapter);
			_Datetime=d.getTime();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scheduked_trans);

		Bundle extras = getIntent().getExtras();
		// Both ids fall back to -1 when the extra is absent. _id is later used for split lookups
		// and deletion.
		_id = extras.getLong(ID, -1);
		_Account_id = extras.getLong(ACCOUNT_ID, -1);
		
		db=Cash_Organizer.db;
		mAdapter = new MyCustomAdapter();
		// The occurrence rows are added before the adapter is attached, so the first layout
		// already shows them.
		get_all_sheduled_trans();
		 
		setListAdapter(mAdapter);
	}
	/**
	 * Per-occurrence record holding the transaction id, the occurrence time in milliseconds and a
	 * check flag.
	 */
	class st_itemdata
	{
		public String desc;
		public long id;
		long date;
		boolean ischeck;
	}
	
	
	/**
	 * Walks every repeat record. Column 1 is the scheduled transaction id, 2 the period type, 3
	 * the repeat count and 4 the flag bits. For each record it takes the start time from column 1
	 * of that transaction and adds one adapter row per occurrence up to now. Each row gets id -1
	 * and the formatted date as both label and value.
	 */
	protected void get_all_sheduled_trans() {
		Cursor strc = db.getAllScheduledTransRepeat();
		if (strc.moveToFirst()) {
			long dt;
			int rn;
			// now is read once, so every record is compared against the same instant.
			long ldt,now=System.currentTimeMillis ();
			Date d = new Date();
		// The pattern gives weekday, abbreviated month, two-digit day and four-digit year. The
		// label and the value of a row both use it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");

			do {

				// get periods
				long _Sched_Trans_id=strc.getLong(1);
				int _PeriodType=(int)strc.getLong(2);
				long _RepeatNum=strc.getLong(3);
				long _Flags=strc.getLong(4);

				// only if filled
				if((_Flags&1)>0)
				{
					 // get start date
					Cursor stc = db.getTransRaw(_Sched_Trans_id);
					// When the transaction row is missing, the cursor is closed and continue jumps
					// to the do-while condition, so strc still advances to the next record.
					if (stc.moveToFirst()) {
						dt=stc.getLong(1);
					}
					else
					{
						stc.close();
						continue;
					}
					// Only the period codes handled below produce rows. Codes 2, 5 and 8, or any
					// other value, list nothing because there is no default.
					switch(_PeriodType)
					{
					case 0: // once - if passed add 1 pos only
						// A one-time record yields at most one row, and only once its start time
						// has passed.
						if(now>=dt)
						{
							st_itemdata i = new st_itemdata();
							i.date=dt;
							i.id = stc.getLong(0);
							
							d.setTime(dt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
						}
						break;
					case 1: // days					
						ldt=dt;
						rn=0;
						// Stops once the next date is after now or rn reaches _RepeatNum. Bit 4
						// lifts the count limit. Example: daily, start exactly 10 days ago, count
						// 3 gives 3 rows; with bit 4 it gives 11 (days 0 to 10). A count of 0
						// without bit 4 gives none.
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id =stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// 1000*3600*24 is int arithmetic equal to 86,400,000, which fits in an
							// int.
							ldt+=1000*3600*24;
							rn++;
						}
						break;
					case 3: // Weeks					
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Seven days is 604,800,000 ms, still below the int limit of
							// 2,147,483,647.
							ldt+=1000*3600*24*7;
							rn++;
						}
						break;
					case 4: // Every 14 days
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Fourteen days is 1,209,600,000 ms, still within int range.
							ldt+=1000*3600*24*14;
							rn++;
						}
						break;
					case 6: // Every 28 day
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Twenty-eight days is 2,419,200,000 ms, which exceeds the int limit.
							// The 1000L makes the product long so it does not wrap.
							ldt+=1000L*3600*24*28;
							rn++;
						}
						break;
					case 7: // Months
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Date.setMonth is lenient and rolls overflow forward, so each step is
							// counted from the start date and an overflowing day is pulled back to
							// the last day of the month (Jan 31 + 1 month becomes Feb 28).
							ldt=addMonths(dt, rn+1);// increase the month
							rn++;
						}
						break;
					case 9: // 2 Months
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Counted from the start date: with rn=2 the next date is 2*3 = 6
							// months after the start.
							ldt=addMonths(dt, 2*(rn+1));// increase the month
							rn++;
						}
						break;
					case 10: // 3 Months
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Steps of 3 months from the start: with rn=0 the next occurrence is 3
							// months on, with rn=1 it is 6.
							ldt=addMonths(dt, 3*(rn+1));// increase the month
							rn++;
						}
						break;
					case 11: // 6 Months
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Steps of 6 months from the start, so a day-of-month clipped in one
							// half-year does not carry into later ones.
							ldt=addMonths(dt, 6*(rn+1));// increase the month
							rn++;
						}
						break;
					case 12: // Year
						ldt=dt;
						rn=0;
						while(ldt<=now&&(rn<_RepeatNum||(_Flags&4)>0))
						{
							st_itemdata i = new st_itemdata();
							i.date=ldt;
							i.id = stc.getLong(0);
							d.setTime(ldt);
							mAdapter.addItem(-1, dateFormat.format(d), dateFormat.format(d));
							// Counted from the start date, so Feb 29 + 1 year becomes Feb 28.
							ldt=addMonths(dt, 12*(rn+1));
							rn++;
						}
						break;

					}
					stc.close();
				}
			} while (strc.moveToNext());
		}
		strc.close();

	}
	void splitopen(View v) {
		// Opens the split list for this transaction. The result returns as SPLIT_REQUEST and
		// re-checks whether splits exist.
		Intent i = new Intent(ScheduledTrans.this, SplitList.class);
		i.putExtra(ID, _id);
		startActivityForResult(i, SPLIT_REQUEST);
	}
	void scheduleperiodopen(View v) {
		Intent i = new Intent(ScheduledTrans.this, SchedulePeriod.class);
		// Passes the id under a different extra key than splitopen. The shared SPLIT_REQUEST code
		// sends the result through the split branch.
		i.putExtra("_Transaction_id", _id);
		startActivityForResult(i, SPLIT_REQUEST);
	}
	/** dt plus the given months; a day the target month lacks becomes that month's last day. */
	private long addMonths(long dt, int months) {
		Date d = new Date(dt);
		int sday = d.getDate();
		d.setMonth(d.getMonth() + months);
		// When setMonth overflows, the day changes. For example, Jan 31 plus 1 lands on Mar 3 in a
		// non-leap year; 3 differs from 31, so setDate(0) moves back to the last day of the
		// previous month, Feb 28. The time of day is kept.
		if (d.getDate() != sday)
			d.setDate(0);
		return d.getTime();
	}

	// check if it contains split
	boolean hassplit() {
		// The previous split cursor is closed before it is replaced. The new one stays open in
		// transf after returning.
		if (transf != null)
			transf.close();
		transf = db.getTransSplitByTrans(_id);
		// True when at least one split row exists for _id.
		boolean res = transf.moveToFirst();
		return res;
	}

	// show catagory
	void showcat() {
		// Cleared first so the row stays blank when no matching category or account is found.
		mAdapter.setItem("Category", "");
		
		// if transfer
		if (_Category_id == -1) {
			
			acc1 = db.getAccout(_Transfer_Account_id);
			if (acc1.moveToFirst()) {
				mAdapter.setItem("Category", "transfer: " + acc1.getString(1));
			}
		}

		else {
			cat = db.getAllCategory();
			if (cat.moveToFirst()) {
				do {
					if (cat.getLong(0) == _Category_id) {
						String ps = cat.getString(1);
						// Column 2 is the parent id, and 0 means top level. Each step rescans from
						// the first row to find the parent and prefixes its name. For example,
						// child Fuel under root Car gives Car:Fuel. The cursor is left on the
						// parent, so the next check reads that parent's own parent.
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
						// The long id is cast to int for the adapter row.
						mAdapter.setItemID("Category",(int)_Category_id);
						break;
					}
				} while (cat.moveToNext());
			}
		}
	}
	// show Project
	void showproj() {
		// for project
		proj = db.getAllProjects();
		// Same parent walk as showcat, except the parent id is column 3. The row is cleared only
		// when the project cursor has rows.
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
					break;
				}
			} while (proj.moveToNext());
		}
	}
	// show the menu on list item click
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Maps fixed positions to fields: 0 payee, 1 date, 2 account, 3 amount, 4 category, 5
		// project, 6 number, 7 mark, 8 contact, 9 note.
		if (position == 0) {
			select_payee(position);
		}

		if (position == 1) {
			showDialog(0);
		}
		if (position == 2) {
			select_account(position);
		}
		if (position == 3) {

			Intent i = new Intent(this, Amount_Input.class);
			// amount is stored in cents
			i.putExtra(Amount_Input.result, new BigDecimal(_Amount).movePointLeft(2).toPlainString());
			startActivityForResult(i, 0);
		}
		if (position == 4) {
			Intent i = new Intent(this, CategoryList.class);
			// The mode is sent as a long extra, together with the current category id.
			long m = 1;
			i.putExtra("_mode",m);
			i.putExtra(ID, _Category_id);
			
			startActivityForResult(i, 1);
		}
		if (position == 5) {
			Intent i = new Intent(this, ProjectList.class);
			long m = 1;
			i.putExtra("_mode",m);
			i.putExtra(ID, _Project_id);
			
			startActivityForResult(i, PROJECT_REQUEST);
		}
		if (position == 6) {
			showDialog(NUMBER_DIALOG_ID);
		}
		if (position == 7) {

			select_desc(_Desc);
		}
		if (position == 8) {
			
			select_contact(_Contact);
		}
		if (position == 9) {
			showDialog(NOTE_DIALOG_ID);
		}

	}

	private void select_payee(int position) {
		db = Cash_Organizer.db;
		Cursor pay = db.getAllPayee();
		// No dialog appears when there are no payees. Otherwise the loop finds the cursor position
		// of the current payee; if none matches, the first row is preselected.
		if (pay.moveToFirst()) {
			int pos = 0;
			int selpos = 0;
			do {

				if (_Payee_id == pay.getLong(0)) {
					selpos = pos;
				}
				pos++;
			} while (pay.moveToNext());
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(false);

			alt_bld.setTitle(mAdapter.getItem(position));

			alt_bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// Applies whichever position newid holds. It is set to the preselected
							// row below, so Yes without touching the list keeps the current payee.
							setPayee(newid);
						}
					});
			alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			setnewid(selpos);
			// The dialog lists the cursor's Desc column. Taps only record the position; nothing is
			// applied until Yes.
			alt_bld.setSingleChoiceItems(pay, selpos, "Desc",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							setnewid(item);
						}
					});
			AlertDialog alert = alt_bld.create();

			alert.show();
		}
	}

	/**
	 * Position chosen in the last open choice dialog. The payee, account and contact dialogs all
	 * share it, and it holds a cursor position, not a database id.
	 */
	int newid;

	/**
	 * Re-queries and moves to the stored position, so it depends on getAllPayee returning rows in
	 * the same order as when the dialog was built. Column 0 is the id and column 1 the name.
	 */
	public void setPayee(int id) {
		Cursor pay = db.getAllPayee();
		pay.moveToPosition(id);
		_Payee_id = pay.getLong(0);
		mAdapter.setItem("Payee", pay.getString(1));
		mAdapter.setItemID("Payee", (int)_Payee_id);
		pay.close();
	}

	// to select account
	private void select_account(int position) {
		db = Cash_Organizer.db;
		Cursor acc = db.getAllAccouts(true);
		// Same preselect-and-confirm scheme as select_payee, using the getAllAccouts(true) cursor.
		if (acc.moveToFirst()) {
			int pos = 0;
			int selpos = 0;
			do {

				if (_Account_id == acc.getLong(0)) {
					selpos = pos;
				}
				pos++;
			} while (acc.moveToNext());
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(false);

			alt_bld.setTitle(mAdapter.getItem(position));

			alt_bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							setAccount(newid);
						}
					});
			alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			setnewid(selpos);
			alt_bld.setSingleChoiceItems(acc, selpos, "Desc",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							setnewid(item);
						}
					});
			AlertDialog alert = alt_bld.create();

			alert.show();
		}

	}

	public void setnewid(int item) {
		newid = item;
	}

	/**
	 * Besides the account row, this reloads the currency: account column 3 is the currency id and
	 * currency column 3 its symbol. If the currency row is missing, _currency_symbl keeps its
	 * previous value.
	 */
	public void setAccount(int id) {
		Cursor acc = db.getAllAccouts(true);
		acc.moveToPosition(id);
		this._Account_id = acc.getLong(0);

		mAdapter.setItem("Account", acc.getString(1));
		mAdapter.setItemID("Account", (int)_Account_id);

		// display amount
		_currency_id = acc.getLong(3);
		acc.close();
		Cursor cur = db.getCurrency(_currency_id);
		if (cur.moveToFirst()) {
			_currency_symbl = cur.getString(3);
		}
		cur.close();

		// With "0.00" a value below one keeps its leading zero: 5 cents shows as "0.05", followed by
		// the currency symbol.
		DecimalFormat twoD = new DecimalFormat("0.00");
		twoD.setMinimumFractionDigits(2);
		mAdapter.setItem("Amount",
				(twoD.format(_Amount / 100.0)).toString() + _currency_symbl);

	}

	// to select contact
	private void select_contact(String _contact) {
		// get all contact number
		final Cursor c = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// selpos stays -1 when no display name matches _Contact. The dialog then preselects
		// nothing and newid is -1.
		int pos=0,selpos=-1;
		if (c.moveToFirst()) {
			do {
				String name = c.getString(c
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				  if(name.equalsIgnoreCase(_Contact))
					  selpos=pos;
				pos++;
			} while (c.moveToNext());
		}

		// display contact for select
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);

		alt_bld.setTitle("Contact");

		alt_bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// With newid -1, setContact's moveToPosition fails and it returns without changing
				// anything.
				setContact(newid);
			}
		});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		setnewid(selpos);
		alt_bld.setSingleChoiceItems(c, selpos, "display_name",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						setnewid(item);
					}
				});
		AlertDialog alert = alt_bld.create();

		// The contact cursor backs the dialog list, so it is closed only when the dialog goes
		// away.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				c.close();
			}
		});
		alert.show();
	}

	/**
	 * Runs a fresh contacts query and relies on the same row order as the dialog's query. The row
	 * id is set to -1 because contacts are stored by display name only.
	 */
	public void setContact(int id) {
		Cursor c = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (!c.moveToPosition(id)) {
			c.close();
			return;
		}
		mAdapter.setItem("Contact", c.getString(c
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
		mAdapter.setItemID("Contact",-1);
		_Contact = c.getString(c
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		c.close();
	}

	// to select description flag
	public void select_desc(int desc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a Mark as");
		builder.setItems(descarray, new DialogInterface.OnClickListener() {

			// The tapped index 0 to 5 is stored in _Desc and shown as its descarray text.
			// setItemID then notifies the list.
			public void onClick(DialogInterface dialog, int item) {
				_Desc = item;
				mAdapter.setItem("Mark as", descarray[_Desc].toString());
				mAdapter.setItemID("Mark as", _Desc);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Activity-managed dialogs are built once per id and reused by later showDialog calls. The
		// picker date and the starting text of the number and note fields therefore come from the
		// first time each dialog opens.
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker to the transaction date
			Date d = new Date();
			d.setTime(_Datetime);
			// Date.getYear counts from 1900 and getMonth is zero-based, which matches
			// DatePickerDialog's month argument. When _Datetime is still 0, the picker opens on
			// the epoch's day.
			int cyear = d.getYear() + 1900;
			int cmonth = d.getMonth();
			int cday = d.getDate();
			dialog = new DatePickerDialog(this, mDateSetListener, cyear, cmonth,
					cday);
			break;
			
		case NUMBER_DIALOG_ID:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Number");

			final EditText input = new EditText(this);
			input.setEnabled(true);
			input.setSingleLine();
			input.setWidth(300);
			input.setText(_Number);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Only OK copies the text into both the row and _Number. Cancel leaves
							// both untouched.
							mAdapter.setItem("Number", input.getText()
									.toString());
							setListAdapter(mAdapter);
							_Number = input.getText().toString();
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			dialog = alert.create();
			break;
		case NOTE_DIALOG_ID:
			AlertDialog.Builder alert_note = new AlertDialog.Builder(this);

			alert_note.setTitle("Note");

			final EditText input_note = new EditText(this);
			input_note.setEnabled(true);
			input_note.setWidth(300);
			input_note.setText(_Note);
			alert_note.setView(input_note);

			alert_note.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Same as the number dialog, but the note field is not forced to a
							// single line.
							mAdapter.setItem("Note", input_note.getText()
									.toString());
							setListAdapter(mAdapter);
							_Note = input_note.getText().toString();
						}
					});

			alert_note.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			dialog = alert_note.create();
			break;

		}
		return dialog;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT_AMOUNT_REQUEST:
			if (resultCode == Activity.RESULT_OK) {

				// The row shows the returned string as entered. _Amount stores it times 100,
				// truncated by longValue, so 12.34 gives 1234 and 12.345 gives 1234.
				mAdapter.setItem("Amount", data.getStringExtra("result") + _currency_symbl);
				setListAdapter(mAdapter);
				_Amount = new BigDecimal(data.getStringExtra("result"))
						.multiply(new BigDecimal("100.0")).longValue();
				setListAdapter(mAdapter);
			}
			break;
		case CATEGORY_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// if select with transfer flag get the transfer vallue
				// else get with category value
				long _cat_acc = extras.getLong("_cat_acc", 0);
				// -1 in _cat_acc means the chosen _id is a transfer account, so the category is
				// set to -1. Otherwise the transfer account is reset to 0.
				if (_cat_acc == -1) {
					_Transfer_Account_id = extras.getLong("_id", -1);
					_Category_id = -1;
				} else {
					_Transfer_Account_id = 0;
					_Category_id = extras.getLong("_id", -1);
				}
				// if there is a split ask to delete it
				if (hassplit()) {
					new AlertDialog.Builder(ScheduledTrans.this)
							.setMessage("Delete all split?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// delete old splits
											db.deleteTransSplitByTransId(_id);
											showcat();
											showproj();
											setListAdapter(mAdapter);
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									}).show();
				}

				else
				{
					showcat();
					setListAdapter(mAdapter);
				}

			}
			break;

		case PROJECT_REQUEST:

			if (resultCode == Activity.RESULT_OK) {
				// _Project_id is stored before the split question. The project cursor is replaced
				// again by showproj.
				_Project_id = data.getExtras().getLong("_id", -1);
				// for project
				proj = db.getAllProjects();

				// if there is a split ask to delete it
				if (hassplit()) {
					new AlertDialog.Builder(ScheduledTrans.this)
							.setMessage("Delete all split?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// delete old splits
											db.deleteTransSplitByTransId(_id);
											showcat();
											showproj();
											setListAdapter(mAdapter);
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									}).show();
				}

				else
				{ showproj();
				setListAdapter(mAdapter);}
			}
			break;
		case SPLIT_REQUEST:
			if (resultCode == Activity.RESULT_OK) {

				// While splits exist, both ids become -2 and the rows read See Split. Otherwise
				// the plain category and project are shown again.
				if (hassplit()) {
					mAdapter.setItem("Category", "See Split");
					mAdapter.setItem("Project", "See Split");
					_Category_id = -2;
					_Project_id = -2;
					setListAdapter(mAdapter);
				}

				else {
					showcat();
					showproj();
					setListAdapter(mAdapter);
				}

			}

			break;
		}
	}

	/**
	 * Returns column 4 of the account row, or 0 when no row is found.
	 */
	protected long get_acc_bal(long accid) {
		long _AccountCurrentBalance = 0;
		Cursor acc = db.getAccout(accid);
		if (acc.moveToFirst()) {
			_AccountCurrentBalance = acc.getLong(4);
		}
		return _AccountCurrentBalance;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle("");

		// Item ids come from the constants above; onContextItemSelected switches on them.
		menu.add(0, SELECT_CATEGORY, 0, "Select Category");
		menu.add(0, SELECT_TRANCFER, 0, "Select Transfer");
		menu.add(0, MENU_QUIT, 0, "Quit");

	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		super.onContextItemSelected(aItem);
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();

		switch (aItem.getItemId()) {
		case SELECT_CATEGORY:

			return true;
		case SELECT_TRANCFER:

			return true;
		}
		return false;

	}

	/**
	 * Keeps two index-aligned lists: mName holds row labels and mData holds values with ids. Rows
	 * are found by label with indexOf, so only the first row with a given label is reachable that
	 * way. The row count comes from mData.
	 */
	class MyCustomAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		private ArrayList<String> mName = new ArrayList<String>();

		public class itemdata {
			public int id;
			public String value;
		}

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;

		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		public MyCustomAdapter() {

		
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// id=-1 if has no id
		public void addItem(int _id, final String _name, final String _value) {

			itemdata i = new itemdata();

			i.id = _id;
			i.value = _value;

			mName.add(_name);
			mData.add(i);
			notifyDataSetChanged();
		}

		/**
		 * Looks up the first row with this label and replaces its value without notifying the
		 * list. Callers refresh afterwards through setItemID or setListAdapter.
		 */
		public void setItem(final String name, final String value) {

			itemdata i = mData.get(mName.indexOf(name));
			i.value = value;
			mData.set(mName.indexOf(name), i);
			;
		
		}

		public void setItemID(final String name, final int id) {

			itemdata i = mData.get(mName.indexOf(name));
			i.id = id;
			mData.set(mName.indexOf(name), i);
			;
			notifyDataSetChanged();
		}

		/**
		 * The row index for a label, or -1 when no row has it.
		 */
		public long getItemPos(final String name) {

			return mName.indexOf(name);

		}

		public void addSeparatorItem(final String item) {

			mName.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Positions listed in mSeparatorsSet report the separator type, and all others the
			// item type.
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
					: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		public int getCount() {
			return mData.size();
		}

		/**
		 * Returns the label, not the value; select_payee and select_account use it as their dialog
		 * title.
		 */
		public String getItem(int position) {
			return mName.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the TransViewHolder kept in the view tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			TransViewHolder holder; // to reference the child views for later
									// actions

			// if it's not recycled, inflate and initialize the layout

			if (convertView == null) {
				holder = new TransViewHolder();

				convertView = mInflater.inflate(R.layout.trans_edit_list_item,
						null);
				
				
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView) convertView
						.findViewById(R.id.TextView02);

			
				
				convertView.setTag(holder);
			} else {
				holder = (TransViewHolder) convertView.getTag();
			}

			holder.t.setText(mName.get(position));
			holder.tBal.setText(mData.get(position).value);
			// The colour is reset to white on every bind, because a recycled view may still be red
			// or green from an Amount row.
			holder.tBal.setTextColor(Color.WHITE);
			if(mName.get(position).equalsIgnoreCase("Amount"))
			{
				// A value with a minus sign is shown in red. Any other Amount value is green,
				// including text such as See Split.
				if(mData.get(position).value.contains("-"))
					holder.tBal.setTextColor(Color.RED);
				else
					holder.tBal.setTextColor(Color.GREEN);
				
			}

			return convertView;
		}

	}

	/**
	 * Holds the label and value TextViews of one inflated row and is stored as that row's tag.
	 */
	public static class TransViewHolder {
		public TextView t;
		public TextView tBal;
	
	}
}
