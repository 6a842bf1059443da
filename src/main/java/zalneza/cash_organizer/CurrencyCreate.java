/*
 * Edits a single currency record (description, ISO code, symbol and decimal count). It loads an
 * existing row when an id extra is passed, or starts from a blank form. The symbol and decimals
 * rows open managed dialogs whose choices update both the fields and the labels. The OK button
 * then updates or inserts through the shared database adapter and returns RESULT_OK. A newly
 * inserted currency is also written to the default shared preferences as the default currency.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CurrencyCreate extends Activity 
{
	/**
	 * Row id of the currency being edited; -1 means a new currency, and after OK inserts one it
	 * holds the new row id.
	 */
	long _id;
	DBAdapter db;
	
	private TextView mDescriptionEditText;
	private TextView mISOcode_tv;
	private TextView mSymbol_tv;
	private TextView mDecimals_tv;
	
	long  _defaultcurrency;

	public static String DESC;
    public static final String ID = "_id";
    
    private static final int SYMBOL_DIALOG_ID = 1;
    private static final int DECIMALS_DIALOG_ID = 2;
    

    /**
     * Symbol and decimal count are kept in fields as well as in labels, so the dialogs can seed
     * their controls from them and OK can save the decimal count as an int.
     */
    String _symbol;
    int _decimals;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
			super.onCreate(savedInstanceState);
			setContentView(R.layout.currency);
			Bundle extras = getIntent().getExtras();
			// A missing extra gives -1, which selects the blank-form path below; getExtras()
			// returns null when the caller passes no extras at all, so at least one extra is
			// required.
			_id = extras.getLong(ID, -1);
					
			createListeners();
			
			mDescriptionEditText = (TextView) findViewById(R.id.TextViewCurrDesc);
			mISOcode_tv = (TextView) findViewById(R.id.TextViewISOcode);
			mSymbol_tv = (TextView) findViewById(R.id.SymbolTextView);
			mDecimals_tv = (TextView) findViewById(R.id.DigitsTextView);
			
			
			db = Cash_Organizer.db;
			if (_id != -1)
			{         
				// Columns 1 to 4 are read as description, ISO code, symbol and decimals; if the
				// cursor has no row, the labels stay as the layout defines them.
				Cursor c = db.getCurrency(_id);
		        if (c.moveToFirst())
		        {			
					mDescriptionEditText.setText(c.getString(1));
					mISOcode_tv.setText(c.getString(2));
					_symbol = c.getString(3);
					mSymbol_tv.setText(_symbol);
					_decimals = c.getInt(4);
			        mDecimals_tv.setText(Integer.toString(_decimals));
		        }	
		        c.close();
			}
			else
			{
				mDescriptionEditText.setText("");
				mISOcode_tv.setText("");
				// New currencies default to 2 decimals, which also preselects the third entry of
				// the decimals dialog.
				_decimals = 2;
		        mDecimals_tv.setText(Integer.toString(_decimals));
			}
			
			Button bDone = (Button)findViewById(R.id.bOK);
			bDone.setOnClickListener(new View.OnClickListener() 
			{  
			    public void onClick(View v)
			    { 
			    	if (_id != -1) 
			    	{
			    		db.updateCurrency(_id,
			    						mDescriptionEditText.getText().toString(),
			    						mISOcode_tv.getText().toString(),
			    						mSymbol_tv.getText().toString(),
			    						_decimals);
			        } 
			    	else 
			        {
			    		// The insert returns the new row id, which is stored back into _id before
			    		// it is passed to set_pref.
			    		_id = db.insertCurrency(mDescriptionEditText.getText().toString(),
			        			mISOcode_tv.getText().toString(),
			    				mSymbol_tv.getText().toString(),
			    				_decimals);			    		
			    		// A new currency becomes the default currency.
			    		set_pref(_id);
			    	}
			        Intent intent = new Intent();
			        setResult(RESULT_OK, intent);
			        finish();
			    }
			});
		    
		    Button bCancel = (Button)findViewById(R.id.bCancel);
			bCancel.setOnClickListener(new View.OnClickListener() 
			{
			    public void onClick(View arg0)
			    {
			        // Nothing is written to the database on cancel.
			        setResult(RESULT_CANCELED);
			        finish();
			    }
			 });					
	} 	
	
	
	void createListeners()
	{
		LinearLayout symbol_ll = (LinearLayout) findViewById(R.id.SymbolLinearLayout);
    	LinearLayout decimals_ll = (LinearLayout) findViewById(R.id.DigitsLinearLayout);
        
    	symbol_ll.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View arg0) 
            {
                    showDialog(SYMBOL_DIALOG_ID);
            }
         });
    	
    	decimals_ll.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View arg0) 
            {
                    showDialog(DECIMALS_DIALOG_ID);
            }
         });
	}
 	
	/**
	 * Stores the id under "Default_currency" in the default shared preferences; commit() writes
	 * synchronously, before the activity finishes.
	 */
	protected void set_pref(long currid)
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putLong("Default_currency", currid);
		editor.commit();
	}
	
	/**
	 * Activity builds each managed dialog once per id and reuses it on later showDialog calls, so
	 * the symbol field and the checked decimal are seeded from the values current at the first
	 * show only.
	 */
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog name_dialog = null;
        switch(id) 
        {
	        case SYMBOL_DIALOG_ID:
	        {
	            AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
	            alert.setTitle("Symbol");          
	            // Set an EditText view to get user input 
	            final EditText input = new EditText(this);
	            input.setEnabled(true);
	            input.setSingleLine();
	            input.setWidth(300);
	            input.setText(_symbol);
	            alert.setView(input);
	
	            alert.setPositiveButton("Ok", 
							            	new DialogInterface.OnClickListener()
										  	{
							            		public void onClick(DialogInterface dialog,
							            				int whichButton) 
							            		{
							            			String newdesc;
													newdesc = input.getText().toString();
							                        // Trims the text and strips the characters [ ] ~ ; :
							                        // " / \ ^ from the symbol, so " $; " becomes "$"; an
							                        // empty result is still accepted.
							                        newdesc = newdesc.trim()
											                .replace("[", "")
											                .replace("]", "")
											                .replace("~", "")
											                .replace(";", "")
											                .replace(":", "")
											                .replace("\"", "")
											                .replace("/", "")
											                .replace("\\", "")
											                .replace("^", "");						                    
							            			_symbol = newdesc;
							            			mSymbol_tv.setText(_symbol);
							            		}
						});
	
	        alert.setNegativeButton("Cancel",
	        		 new DialogInterface.OnClickListener()
				  	{
	        		public void onClick(DialogInterface dialog,
	        				int whichButton) 
	        		{
	        			dialog.cancel();
	        		}
	        });
	
	        name_dialog = alert.create();
	        // A final copy lets the focus listener below reach the dialog that was just created.
	        final Dialog name_dialog1 = name_dialog;
	        
	        input.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	        {
	            public void onFocusChange(View v, boolean hasFocus)
	            {
	                    if (hasFocus) 
	                    {
	                            // Forces the soft keyboard open whenever the input field gains
	                            // focus.
	                            name_dialog1.getWindow().setSoftInputMode(
	                                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                    }
	            }
	        });
	
	        break;
        }
        case DECIMALS_DIALOG_ID:
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.Decimals));
            final CharSequence[] encStrings = { "0", "1", "2"};
            // The list position equals the decimal count, so choosing item 1 sets _decimals to 1;
            // only 0 to 2 can be picked.
            alert.setSingleChoiceItems(encStrings,
                    _decimals,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) 
                        {
                    		_decimals = item;
                    		mDecimals_tv.setText(Integer.toString(_decimals));
                		    dialog.dismiss();
                        }
                    });
            name_dialog = alert.create();
            break;
		}
        default:
        	break;
        }
        // Null for any id other than the two dialog ids.
        return name_dialog;
        

	}
}
