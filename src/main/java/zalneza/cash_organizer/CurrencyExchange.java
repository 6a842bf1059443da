/*
 * Edits an exchange rate between two currencies, together with a date. An existing rate is loaded
 * by id; otherwise the from and to currency ids come from extras, the date is today and the
 * starting rate is fetched from the database. The rate is shown as a pair of amounts with one side
 * fixed at 1, and editing either amount through Amount_Input recalculates the rate as to divided
 * by from. OK inserts or updates the row, sets two reload preferences if the rate changed, and
 * returns the row id.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CurrencyExchange extends Activity
{
	private long _fromID;
	private long _toID;
	long _id;
	/**
	 * Date stored as local midnight shifted by the zone offset, so it reads as midnight UTC of the
	 * chosen date; display code subtracts the offset again.
	 */
	private long _Datetime;
	private double _rate;
	private double _tocurramount;
	private double _fromcurramount;
	Date d = new Date();
	public static final String FROM_ID = "_fromID";
	public static final String TO_ID  = "_toID";
	public static final String ID  = "_id";

	private static final int EDIT_RATE_REQUEST = 0;
	private static final int EDIT_FROMCURRAMOUNT_REQUEST = 1;
	private static final int EDIT_TOCURRAMOUNT_REQUEST = 2;
	private static final int DATE_DIALOG_ID = 1001;
	
	private TextView mDate_tv;
	private TextView mFromCurr;
	private TextView mToCurr;
	private TextView mFromCurrAmount;
	private TextView mToCurrAmount;
	private String _tocurrsymb;
	private String _fromcurrsymb;
	private double _amount;
	private double _toamount;
	/**
	 * Rate as loaded; it stays 0 for a new entry, so OK with any nonzero rate counts as a change.
	 */
	private double _old_rate;

	Cursor c;
	Cursor cur;
	DBAdapter db;
	
  	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
            Locale.getDefault());
  	
  	/**
  	 * Shows between 2 and 5 fraction digits with at least one integer digit; with a dot separator,
  	 * 0.5 prints as 0.50 and 1.234567 as 1.23457.
  	 */
  	NumberFormat twoD = NumberFormat.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_exchange);
		Bundle extras = getIntent().getExtras();
		// -1 selects the new-rate path, which takes the currency ids from extras instead of from a
		// stored row.
		_id = extras.getLong(ID, -1);
		twoD.setMaximumFractionDigits(5);
		twoD.setMinimumFractionDigits(2);
		twoD.setMinimumIntegerDigits(1);

		mDate_tv = (TextView) findViewById(R.id.DateTextView);
		mFromCurr = (TextView) findViewById(R.id.TextViewFromCurr);
		mToCurr = (TextView) findViewById(R.id.TextViewToCurr);
		mFromCurrAmount = (TextView) findViewById(R.id.TextViewFromCurrAmount);
		mToCurrAmount = (TextView) findViewById(R.id.TextViewToCurrAmount);
		
		createListeners();

		db = Cash_Organizer.db;
		
		if (_id != -1)
		{
			c = db.getCurrencyRate(_id);
			// An id with no matching row stops setup here.
			if (!c.moveToFirst()) 
			{
				c.close();
				return;
			}
			
			// Columns 1 to 4 are read as from id, to id, rate and stored date.
			_fromID = c.getLong(1);
			_toID = c.getLong(2);
			_rate = c.getDouble(3);
			_old_rate = _rate;
			_Datetime = c.getLong(4);
			c.close();

			cur = db.getCurrency(_fromID);
			cur.moveToFirst();
			_fromcurrsymb = cur.getString(3);
			mFromCurr.setText(cur.getString(1));
			cur.close();
			
			cur = db.getCurrency(_toID);
			cur.moveToFirst();
			_tocurrsymb = cur.getString(3);
			mToCurr.setText(cur.getString(1));

			cur.close();
			d.setTime(_Datetime);
			Calendar cal = Calendar.getInstance();
			// Subtracts the standard zone offset to undo the shift added when the date was saved,
			// so the local date formats correctly.
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));
			mDate_tv.setText(dateFormat.format(d));

			// Puts 1 on the side whose amount would otherwise be below 1: rate 4 shows 1 from
			// against 4 to, and rate 0.5 shows 2 from against 1 to.
			if (_rate > 1)
				{
					_fromcurramount = 1;
					_tocurramount = _rate;
					mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
					mToCurrAmount.setText(twoD.format(_rate) + _tocurrsymb);
				}
				else
				{
					_fromcurramount = (double)1/_rate;
					_tocurramount = 1;
					mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
					mToCurrAmount.setText(twoD.format(_tocurramount) + _tocurrsymb);
				}
				_toamount = _amount/(double)100 * _rate;
			
		}
		else
		{
			
			Date __d = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(__d.getTime());
			cal = startOfDay(cal);
			// For UTC+1, local midnight is 23:00 UTC on the day before; adding 3,600,000 ms yields
			// midnight UTC of today.
			_Datetime = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET);
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));
			mDate_tv.setText(dateFormat.format(d));
			
			_fromID = extras.getLong(FROM_ID, -1);
			_toID = extras.getLong(TO_ID, -1);
			
			cur = db.getCurrency(_fromID);
			cur.moveToFirst();
			_fromcurrsymb = cur.getString(3);
			mFromCurr.setText(cur.getString(1));
			cur.close();
			
			cur = db.getCurrency(_toID);
			cur.moveToFirst();
			_tocurrsymb = cur.getString(3);
			mToCurr.setText(cur.getString(1));
			
			cur.close();
			// The starting rate for this currency pair comes from the database, and the same
			// 1-sided display rule as above follows.
			_rate = db.getCurrencyRate(_fromID,_toID);
			if (_rate > 1)
			{
				_fromcurramount = 1;
				_tocurramount = _rate;
				mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
				mToCurrAmount.setText(twoD.format(_rate) + _tocurrsymb);
			}
			else
			{
				_fromcurramount = (double)1/_rate;
				_tocurramount = 1;
				mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
				mToCurrAmount.setText(twoD.format(_tocurramount) + _tocurrsymb);
			}
			_toamount = _amount/(double)100 * _rate;
		}
		
		Button bDone = (Button) findViewById(R.id.bOK);
		bDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Refuses to save while either amount is zero, which onActivityResult leaves in
				// place after a zero entry.
				if (_tocurramount == 0 || _fromcurramount == 0)
					return;
				
				if (_id != -1)
				{
					// _id takes the value returned by the update call, and that value goes back to
					// the caller as the ID extra.
					_id = db.updateCurrencyRate(_id, _fromID, _toID, _rate, _Datetime);
				} else
				{
					_id = db.insertCurrencyRate(_fromID, _toID, _rate, _Datetime);
				}
				
				// The two reload flags are set to 1 only when the saved rate differs from the
				// loaded one.
				if (_rate != _old_rate)
				{
					SharedPreferences.Editor editor = Cash_Organizer.app_preferences.edit();
					editor.putLong("Budget_reload", 1);
					editor.putLong("account_list_reload", 1);
					editor.commit();
				}
				
				Intent intent = new Intent();
				intent.putExtra(ID, _id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void createListeners()
	{
		LinearLayout date_ll = (LinearLayout) findViewById(R.id.DateLinearLayout);
		LinearLayout fromcurr_ll = (LinearLayout) findViewById(R.id.ll_from_curr);
		LinearLayout tocurr_ll = (LinearLayout) findViewById(R.id.ll_to_curr);

		date_ll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The date can be picked only for a new entry; an existing rate keeps its date.
				if ( _id == -1)
					showDialog(DATE_DIALOG_ID);
			}
		});
		
		fromcurr_ll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				fromcurAmount();
			}
		});

		tocurr_ll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				tocurAmount();
			}
		});
	}
	
	/**
	 * Opens Amount_Input seeded with the rate; toPlainString avoids exponent form, so 0.00001 is
	 * sent as 0.000010 rather than 1.0E-5.
	 */
	void rateAmount()
	{
		Intent i = new Intent(this, Amount_Input.class);
		i.putExtra(Amount_Input.result, BigDecimal.valueOf(_rate).toPlainString());
		i.putExtra(Amount_Input._curcode, "");
		startActivityForResult(i, EDIT_RATE_REQUEST);
	}

	/**
	 * Sends the current from amount to Amount_Input; the reply arrives in onActivityResult under
	 * EDIT_FROMCURRAMOUNT_REQUEST.
	 */
	void fromcurAmount()
	{
		Intent i = new Intent(this, Amount_Input.class);
		i.putExtra(Amount_Input.result, BigDecimal.valueOf(_fromcurramount).toPlainString());
		i.putExtra(Amount_Input._curcode, "");
		startActivityForResult(i, EDIT_FROMCURRAMOUNT_REQUEST);
	}
	
	/**
	 * Sends the current to amount to Amount_Input; the reply arrives under
	 * EDIT_TOCURRAMOUNT_REQUEST.
	 */
	void tocurAmount()
	{
		Intent i = new Intent(this, Amount_Input.class);
		i.putExtra(Amount_Input.result, BigDecimal.valueOf(_tocurramount).toPlainString());
		i.putExtra(Amount_Input._curcode, "");
		startActivityForResult(i, EDIT_TOCURRAMOUNT_REQUEST);
	}
	
	protected Dialog onCreateDialog(int id)
	{
		final Calendar c = Calendar.getInstance();
        int cyear;
        int cmonth;
        int cday;
        DatePickerDialog dialog;
        switch (id)
		{
			case DATE_DIALOG_ID:
				Date d = new Date();
				c.setTime(d);
				// Undoes the zone shift, then reads year, month and day through the deprecated
				// Date getters, adding 1900 to the year.
				d.setTime(_Datetime - c.get(Calendar.ZONE_OFFSET));
				cyear = d.getYear() + 1900;
				cmonth = d.getMonth();
				cday = d.getDate();
			    dialog = new DatePickerDialog(this, mDateSetListener, cyear, cmonth, cday);
			    return dialog;
		}
		return null;
	}
	
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			Date d = new Date();
			// The day is set to 1 before the year and month, so a current date such as the 31st
			// cannot roll over into the next month when switching to a shorter one; the chosen day
			// is applied last.
			d.setDate(1);
			d.setYear(year - 1900);
			d.setMonth(monthOfYear);
			d.setDate(dayOfMonth);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(d.getTime());
			cal = startOfDay(cal);
			// Same shift as for a new entry: local midnight of the picked day plus the zone
			// offset.
			_Datetime = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET);
			d.setTime(_Datetime - cal.get(Calendar.ZONE_OFFSET));

			mDate_tv.setText(dateFormat.format(d));
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == EDIT_RATE_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// The parsed rate is kept even when zero, but the amounts are recalculated only
				// for a nonzero rate.
				_rate = Double.parseDouble(data.getStringExtra("result"));
				if (_rate != 0)
				{
					if (_rate > 1)
					{
						_fromcurramount = 1;
						_tocurramount = _rate;
						mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
						mToCurrAmount.setText(twoD.format(_rate) + _tocurrsymb);
					}
					else
					{
						_fromcurramount = (double)1/_rate;
						_tocurramount = 1;
						mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
						mToCurrAmount.setText(twoD.format(_tocurramount) + _tocurrsymb);
					}
				}
			}
		}
		else if (requestCode == EDIT_FROMCURRAMOUNT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// Negative input is made positive. The rate becomes to divided by from, so to 1
				// with from 2 gives 0.5.
				_fromcurramount = Math.abs(Double.parseDouble(data.getStringExtra("result")));
				mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);
				if (_fromcurramount != 0)
				{
					_rate = _tocurramount/_fromcurramount;
					_toamount = _amount/(double)100 * _rate;
				}
				else
				{
					// Zero leaves the rate unchanged and shows Error; the zero amount then blocks
					// OK.
					mFromCurrAmount.setText("Error");
				}
			}
		}
		else if (requestCode == EDIT_TOCURRAMOUNT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				_tocurramount = Math.abs(Double.parseDouble(data.getStringExtra("result")));
				mToCurrAmount.setText(twoD.format(_tocurramount) + _tocurrsymb);
				if (_tocurramount != 0)
				{
					// Same formula with the new to amount: to 3 over from 1 gives a rate of 3.
					_rate = _tocurramount/_fromcurramount;
					_toamount = _amount/(double)100 * _rate;
				}
				else
				{
					mToCurrAmount.setText("Error");
				}
			}
		}
	}
	
	/**
	 * Clears the time fields in place, in the calendar's own zone, and returns the same instance.
	 */
	public static Calendar startOfDay(Calendar c) {
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    return c;
	}

}
