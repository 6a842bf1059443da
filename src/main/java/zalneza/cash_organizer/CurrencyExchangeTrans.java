/*
 * Edits one exchange rate between two currencies, either loading an existing rate by its id or
 * starting a new one at 1.0 for the currency pair passed in. The rate is shown as a pair of
 * amounts with one side fixed at 1, plus the passed amount converted at that rate. Tapping a row
 * opens Amount_Input, and onActivityResult recomputes the rate and the other displays from
 * whichever value came back. The date row opens a picker that stores midnight of the chosen day.
 * OK writes the rate through the shared DBAdapter and returns its id, and Cancel returns no data.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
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

public class CurrencyExchangeTrans extends Activity	{

	
	private static final int EDIT_RATE_REQUEST = 0;
	public static final String ID = "_id";
	public static final String AMOUNT = "_amount";
	private static final int EDIT_FROMCURRAMOUNT_REQUEST = 1;
	private static final int EDIT_TOCURRAMOUNT_REQUEST = 2;
	private static final int EDIT_TOAMOUNT_REQUEST = 3;
	public static final String FROM_ID = "_fromID";
	public static final String TO_ID = "_toID";
	private TextView mFromCurrAmount;
	private TextView mToCurrAmount;
	private TextView mFromCurrAmountFull;
	private TextView mToCurrAmountFull;
	/**
	 * The two sides of the displayed pair; _rate is kept equal to their quotient, to divided by
	 * from.
	 */
	private double _fromcurramount;
	private double _tocurramount;
	/**
	 * Amount in hundredths, read from the intent; every display divides it by 100.
	 */
	private double _amount;	
	long _id;
	DBAdapter db;
	Cursor c;
	Cursor cur;
	Date d = new Date();
	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());	
	private double _rate;
	private double _toamount;
	private String _fromcurrsymb;
	private String _tocurrsymb;
	private TextView mDate_tv;
	/**
	 * Local midnight of the chosen day minus the zone offset; adding the offset back gives the
	 * moment that is formatted for display.
	 */
	private long _Datetime;
	private TextView mFromCurr;
	private TextView mToCurr;
	private long _fromID;
	private long _toID;
	private static final int DATE_DIALOG_ID = 1001;
    NumberFormat twoD = NumberFormat.getInstance();
	
	
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_exchange_trans);

		Bundle extras = getIntent().getExtras();		
		_id = extras.getLong(ID, -1);
		// The amount arrives as a long but is kept as a double, so later divisions by 100 keep
		// their fractions.
		_amount = extras.getLong(AMOUNT,0);		
		// Shows at least two and at most five decimals, e.g. 1.5 as 1.50 and 0.123456 as 0.12346.
		twoD.setMaximumFractionDigits(5);
		twoD.setMinimumFractionDigits(2);
		twoD.setMinimumIntegerDigits(1);
		
		
		
		mDate_tv = (TextView)findViewById(R.id.DateTextView);		
		mFromCurr = (TextView)findViewById(R.id.TextViewFromCurr);
		mToCurr = (TextView)findViewById(R.id.TextViewToCurr);
		mFromCurrAmount = (TextView) findViewById(R.id.TextViewFromCurrAmount);
		mToCurrAmount = (TextView) findViewById(R.id.TextViewToCurrAmount);
		mFromCurrAmountFull = (TextView) findViewById(R.id.TextViewFromCurrFullAmount);
		mToCurrAmountFull = (TextView) findViewById(R.id.TextViewToCurrFullAmount);	
	
		// Listeners are attached before the database lookups, so the rows stay tappable even if
		// the edit path returns early below.
		createListeners();
		
		db = Cash_Organizer.db;
		
		if (_id != -1) { // Edit existing
			c = db.getCurrencyRate(_id);
			// An unknown id leaves the currencies, date and pair unfilled.
			if (c.moveToFirst() == false) {
				return;
			}
			// Columns 1 to 4 of the rate row are read as from id, to id, rate and date.
			_fromID = c.getLong(1);
			_toID = c.getLong(2);
			_rate = c.getDouble(3);
			_Datetime = c.getLong(4);
			
			cur = db.getCurrency(_fromID);
			cur.moveToFirst();
			// Column 3 of a currency row is used as its symbol and column 1 as the name shown.
			_fromcurrsymb = cur.getString(3);
			mFromCurr.setText(cur.getString(1));	
			cur = db.getCurrency(_toID);
			cur.moveToFirst();
			_tocurrsymb = cur.getString(3);
			mToCurr.setText(cur.getString(1));	
			
			d.setTime(_Datetime);
			Calendar cal = Calendar.getInstance();
			// Only this second setTime counts; it adds the zone offset back onto the stored date.
			d.setTime(_Datetime+cal.get(Calendar.ZONE_OFFSET));			
			mDate_tv.setText(dateFormat.format(d));
			
			// Keeps the smaller side at 1: rate 1.25 shows 1.00 from and 1.25 to, while rate 0.8,
			// or exactly 1, takes the else branch and shows 1.25 from and 1.00 to.
			if (_rate > 1) {
				_fromcurramount = 1;
				_tocurramount = _rate;
				mFromCurrAmount.setText(twoD.format(_fromcurramount) +_fromcurrsymb);
				mToCurrAmount.setText(twoD.format(_rate) +_tocurrsymb);
			}
			else {
				_fromcurramount = 1/_rate; 
				_tocurramount = 1;				
				mFromCurrAmount.setText(twoD.format(_fromcurramount) +_fromcurrsymb);
				mToCurrAmount.setText(twoD.format(_tocurramount) +_tocurrsymb);				
				}
			// Example: _amount 2500 at rate 1.2 shows 25.00 from and 30.00 to.
			_toamount = _amount/100*_rate;
			mFromCurrAmountFull.setText(twoD.format(_amount/100) + _fromcurrsymb);
			mToCurrAmountFull.setText(twoD.format(_amount/100*_rate) + _tocurrsymb);
			
		} else { // new rate			
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now.getTime());
			cal = startOfDay(cal);
			// Today's local midnight with the zone offset subtracted, the same form the date
			// picker stores.
			_Datetime = cal.getTimeInMillis()-cal.get(Calendar.ZONE_OFFSET);					
			// Shows the field d, which holds the time the activity object was created.
			mDate_tv.setText(dateFormat.format(d));
			_fromID =  extras.getLong(FROM_ID, -1);
			_toID = extras.getLong(TO_ID,-1);		
			cur = db.getCurrency(_fromID);
			cur.moveToFirst();
			_fromcurrsymb = cur.getString(3);
			mFromCurr.setText(cur.getString(1));	
			cur = db.getCurrency(_toID);
			cur.moveToFirst();
			_tocurrsymb = cur.getString(3);
			mToCurr.setText(cur.getString(1));	
			
			// A new rate starts at 1.0, but both pair amounts stay 0 until one is edited, so OK
			// does nothing before then.
			_rate=1.0;
			
			}
		
		
		
		Button bDone = (Button) findViewById(R.id.bOK);
		 
	     bDone.setOnClickListener(new View.OnClickListener()
		 {
	    	 public void onClick(View v) {
	    		
	    		 // Saving requires both pair amounts to be nonzero; otherwise the click is ignored
	    		 // and the screen stays open.
	    		 if (_tocurramount != 0 && _fromcurramount != 0) {
	    		
		    		if (_id != -1) { // edit existing
		    			 
		    			 // The value returned by the update replaces _id and is what goes back to
		    			 // the caller.
		    			 _id = db.updateCurrencyRate(_id, _fromID, _toID, _rate, _Datetime);			    		
				    		
		    			 Intent intent = new Intent();
		    			    
		    			 intent.putExtra(ID, _id);
		    			    
		    			 setResult(RESULT_OK,intent);		    					    		
		    			 finish();
		    			
			    		} else { // new currency rate
			    			
			    			_id= db.insertCurrencyRate(_fromID, _toID, _rate, _Datetime);
				    			    			    			    			    		
				    		Intent intent = new Intent();
				    			    
				    		intent.putExtra(ID, _id);
				    			    
				    		setResult(RESULT_OK,intent);		    					    		
				    		finish();							    		
				    								
			    		}
	    		 }
	    	 }		      
		 });
	     
	     Button bCancel = (Button) findViewById(R.id.bCancel);
	        
	        bCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	setResult(RESULT_CANCELED);
	    			finish();
	            }
	        });

	        
}
	
	
	/**
	 * Wires the date row to the picker dialog and the three amount rows to the methods that open
	 * Amount_Input.
	 */
	void createListeners(){
		LinearLayout layout = (LinearLayout) findViewById(R.id.DateLinearLayout);
		
		
		LinearLayout fromcurr_ll = (LinearLayout)findViewById(R.id.ll_from_curr);
		LinearLayout tocurr_ll = (LinearLayout)findViewById(R.id.ll_to_curr);
		LinearLayout toamount_ll = (LinearLayout)findViewById(R.id.ll_amount);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		fromcurr_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fromcurAmount();
			}
		});
		
		tocurr_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tocurAmount();
			}
		});
		
		
		toamount_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toAmount();
			}
		});
	}


	
  
/**
 * Opens Amount_Input seeded with the current from-side amount as a plain decimal string; the reply
 * comes back under EDIT_FROMCURRAMOUNT_REQUEST.
 */
void fromcurAmount() {
	Intent i = new Intent(this,Amount_Input.class);
	i.putExtra(Amount_Input.result, BigDecimal.valueOf(_fromcurramount).toPlainString());
	i.putExtra(Amount_Input._curcode, "");
	startActivityForResult(i,EDIT_FROMCURRAMOUNT_REQUEST);					

}  


void tocurAmount() {
	Intent i = new Intent(this,Amount_Input.class);
	i.putExtra(Amount_Input.result, BigDecimal.valueOf(_tocurramount).toPlainString());
	i.putExtra(Amount_Input._curcode, "");
	startActivityForResult(i,EDIT_TOCURRAMOUNT_REQUEST);					

}  

/**
 * Edits the converted amount itself; onActivityResult then derives the rate from it.
 */
void toAmount() {
	Intent i = new Intent(this,Amount_Input.class);
	i.putExtra(Amount_Input.result, BigDecimal.valueOf(_toamount).toPlainString());
	i.putExtra(Amount_Input._curcode, "");
	startActivityForResult(i,EDIT_TOAMOUNT_REQUEST);					


}  

@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    case DATE_DIALOG_ID:
        Date d = new Date();
		Calendar cal = Calendar.getInstance();
		// Adds the zone offset back to the stored date so the picker opens on the stored day.
		d.setTime(_Datetime+cal.get(Calendar.ZONE_OFFSET));
		// Date.getYear counts from 1900, and getMonth is zero-based as DatePickerDialog expects.
		int cyear = d.getYear()+1900;
		int cmonth = d.getMonth();
		int cday = d.getDate();
        dialog = new DatePickerDialog(this,mDateSetListener, cyear, cmonth, cday);
        break;
    default:
        dialog = null;
        break;
    }
    return dialog;
}

private DatePickerDialog.OnDateSetListener mDateSetListener =
    new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now.getTime());
			// Starts from today's midnight and then replaces year, month and day, so the time of
			// day stays 00:00.
			cal = startOfDay(cal);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			_Datetime = cal.getTimeInMillis()-cal.get(Calendar.ZONE_OFFSET);
			
			d.setTime(_Datetime+cal.get(Calendar.ZONE_OFFSET));
			mDate_tv.setText(dateFormat.format(d));
			
		}
};

protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	if (requestCode == EDIT_RATE_REQUEST) { // rate
		
		if (resultCode == RESULT_OK) {
						
			_rate = Double.parseDouble(((String) data.getStringExtra("result")));					
				
		} 
	} else if (requestCode == EDIT_FROMCURRAMOUNT_REQUEST) {				
												
			if (resultCode == RESULT_OK) {						
			
				_fromcurramount = Double.parseDouble(((String) data.getStringExtra("result")));	
				mFromCurrAmount.setText(twoD.format(_fromcurramount) + _fromcurrsymb);				
				
				// A zero from-side amount leaves the rate unchanged and shows Error in its place.
				if (_fromcurramount != 0) {
					// The rate follows from the pair: from 2 and to 3 give 1.5, and with _amount
					// 1000 the converted amount becomes 15.00.
					_rate=_tocurramount/_fromcurramount;
					_toamount = _amount/100*_rate;
					mToCurrAmountFull.setText(twoD.format(_toamount) + _tocurrsymb);					
					
				}
				
				else
					mFromCurrAmount.setText("Error");
					
			} 
										

	} else if (requestCode == EDIT_TOCURRAMOUNT_REQUEST) {				
														
			if (resultCode == RESULT_OK) {						
			
				_tocurramount = Double.parseDouble(((String) data.getStringExtra("result")));	
				mToCurrAmount.setText(twoD.format(_tocurramount) + _tocurrsymb);				
				
				if (_tocurramount != 0) {
					// Rate is recomputed as to divided by from, using the new to-side value.
					_rate=_tocurramount/_fromcurramount;
					_toamount = _amount/100*_rate;
					mToCurrAmountFull.setText(twoD.format(_toamount) + _tocurrsymb);					
					
				}
				
				else
					mToCurrAmount.setText("Error");
					
			} 												

	} else if (requestCode == EDIT_TOAMOUNT_REQUEST) {				
		
		if (resultCode == RESULT_OK) {						
			
			_toamount = Double.parseDouble(((String) data.getStringExtra("result")));	
			mToCurrAmountFull.setText(twoD.format(_toamount) + _tocurrsymb);		
			
			// The rate is the converted amount per whole unit: toamount 15 with _amount 1000 gives
			// 15/1000*100 = 1.5, so the pair becomes 1.00 and 1.50.
			if (_toamount != 0 && _amount != 0) {
				_rate = _toamount/_amount*100;					
				
				if (_rate > 1) {
					_fromcurramount = 1;
					_tocurramount = _rate;
					// The side fixed at 1 is written as the literal 1.00 instead of being
					// formatted.
					mFromCurrAmount.setText("1.00" + _fromcurrsymb);
					mToCurrAmount.setText(twoD.format(_rate) + _tocurrsymb);
				} else {
					_fromcurramount = 1/_rate;
					_tocurramount = 1;					
					mFromCurrAmount.setText(twoD.format(1/_rate) + _fromcurrsymb);
					mToCurrAmount.setText("1.00" + _tocurrsymb);	
				}					
			}
			else
				mToCurrAmountFull.setText("Error");
				
			}	
	}	
	
	
}
/**
 * Clears the time fields of the given calendar in place and returns the same object.
 */
public static Calendar startOfDay(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY,0);
    c.set(Calendar.MINUTE,0);
    c.set(Calendar.SECOND,0);
    c.set(Calendar.MILLISECOND,0);
    return c;
}


}
