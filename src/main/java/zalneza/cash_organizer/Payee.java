/*
 * Edits one payee's name and note, and creates a new payee when no id arrives in the intent
 * extras. onCreate loads the row for a given id into two text views, or opens the name dialog at
 * once for a new entry. Tapping either row reopens its dialog from onCreateDialog, whose OK button
 * writes the field back to _name or _note and to the view. The done button copies both views into
 * the fields and calls savePayee, which checks the name and then updates or inserts through the
 * shared DBAdapter before the activity finishes with RESULT_OK; cancel finishes with
 * RESULT_CANCELED.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Payee extends Activity {

	/**
	 * Shared database adapter taken from Cash_Organizer.db rather than opened here.
	 */
	DBAdapter db;
	
	/**
	 * Intent extra key for the payee id; -1 or a missing extra means a new payee.
	 */
	public static final String ID = "_id";
	
	protected TextView name_tv, note_tv;
	
	/**
	 * Row id being edited, or -1 for a new payee; savePayee branches on it.
	 */
	long _id;
	
	private static final int NAME_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;
	
	String _name, _note;
	
	Cursor c;
	
	public static String DESC;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payee1);
	    
		Bundle extras1 = getIntent().getExtras(); 
		// With no extras at all the activity also falls back to -1 and takes the create path.
		_id = extras1 != null ? extras1.getLong(ID, -1) : -1; 
		
		db = Cash_Organizer.db;
		
		name_tv = (TextView)findViewById(R.id.NameTextView);
		note_tv = (TextView)findViewById(R.id.NoteTextView);
		
		createListeners();
		
		if (_id != -1) {
			c = db.getPayee(_id);
			
			c.moveToFirst();
			// Column 1 of the getPayee cursor is read as the name and column 2 as the note.
			_name = c.getString(1);
			_note = c.getString(2);
			c.close();
			
			name_tv.setText(_name);
			note_tv.setText(_note);
		}
		else {
			name_tv.setText("");
			note_tv.setText("");
			// A new payee starts with the name dialog open, so the name is typed first.
			showDialog(NAME_DIALOG_ID);
		}
	
	    Button bDone = (Button) findViewById(R.id.bOK);
		bDone.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  // At save time the views are the source of truth; the dialogs' OK buttons keep
				  // them in step with the fields.
				  _name = name_tv.getText().toString();
				  _note = note_tv.getText().toString();
				  // On a failed save the activity stays open so the name can be corrected;
				  // savePayee has already shown the reason.
				  if (savePayee()) {
					  Intent intent = new Intent();
					  setResult(RESULT_OK, intent);
					  finish();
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

	}
	
	void createListeners() {
	 
		LinearLayout name_ll = (LinearLayout)findViewById(R.id.NameLinearLayout);
		LinearLayout note_ll = (LinearLayout)findViewById(R.id.NoteLinearLayout);
		
		name_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(NAME_DIALOG_ID);
			}
		});		

		note_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			  showDialog(NOTE_DIALOG_ID);
		    }
		});	
 	}
	
	/**
	 * Returns true once the payee is written. An empty name shows an alert and returns false. An
	 * existing id is updated with no duplicate-name check; a new payee is first looked up by name
	 * and refused with a message if any row matches, otherwise inserted.
	 */
	protected boolean savePayee() {
		boolean saved;

		if (_name.length() == 0)	{ 
			new AlertDialog.Builder(Payee.this)
			.setMessage(getString(R.string.Empty_name))
			.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.show();
			
			saved = false;
		}
		else {
			if (_id != -1) {
				db.updatePayee(_id, _name, _note , 0);
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			
			} else {
				
				// Any row returned for this exact name counts as a clash, so a second payee with
				// the same name cannot be created here.
				Cursor c = db.getPayeeId(_name);
				int count = c.getCount();
				c.close();
				if (count > 0) {
					showmess(getString(R.string.This_name_in_use));
					return false;
				}

				db.insertPayee(_name, _note, 0);
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			saved = true;
		}
		
		return saved;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Final so the focus listeners below can reach the created dialog's window.
	    final Dialog _d;
		switch(id) {
	    case NAME_DIALOG_ID:
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(R.string.Name);  
	        final EditText input = new EditText(this);
	        input.setEnabled(true);
	        input.setSingleLine();
	        input.setWidth(300);
	        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	        // Android creates a managed dialog once per id and then reuses it, so the text is
	        // seeded from _name only on first creation.
	        input.setText(_name);

	        alert.setView(input);  
	        alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int whichButton) {   
	        		String newdesc =  input.getText().toString();
	        		// Trims, then strips every [ ] ~ ; : " / \ ^ character; e.g. " Bob's [Cafe] "
	        		// becomes "Bob's Cafe". PayeeList.myClickHandler applies the same stripping.
	        		newdesc = newdesc.trim().replace("[","").replace("]", "").replace("~","").replace(";","").replace(":","").replace("\"","").replace("/","").replace("\\","").replace("^","");
	        		_name = newdesc;
	        		name_tv.setText(_name);
	        }
	        });  

	        alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
	          public void onClick(DialogInterface dialog, int whichButton) {  
	            dialog.cancel();
	          }  	         
	        });  

	        _d = alert.create();

			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
				public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    // Forces the soft keyboard open as soon as the input gains focus inside
	                    // the dialog.
	                    _d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                }
	            }
	        });  
			
	        return _d;
	    case NOTE_DIALOG_ID:
	        AlertDialog.Builder alert_note = new AlertDialog.Builder(this);

	        alert_note.setTitle(getString(R.string.Note));  
	        final EditText input_note = new EditText(this);
	        input_note.setEnabled(true);
	        input_note.setWidth(300);
	        input_note.setText(_note);

	        alert_note.setView(input_note);  
	        alert_note.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int whichButton) {  
	        		// Notes are stored as typed, without the character stripping applied to names.
	        		_note = input_note.getText().toString();
	        		note_tv.setText(_note);
	        }  
	        });  

	        alert_note.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
		      public void onClick(DialogInterface dialog, int whichButton) {  
		        dialog.cancel();  
		      }  
		    });  

	        _d = alert_note.create();

			input_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
				public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    _d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                }
	            }
	        });  

	        return _d;
	    default:
	        // Unknown ids produce no dialog.
	        return null;
	    }
	}

	/**
	 * Shows a one-button alert with the given message; used for the name-in-use refusal.
	 */
	void showmess(String _mess) {
		
		new AlertDialog.Builder(Payee.this)
		.setMessage(_mess)
		.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		})
		.show();
	}
}
