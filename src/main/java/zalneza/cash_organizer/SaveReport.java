/*
 * Lets the user name and annotate a report and store it through the shared DBAdapter. onCreate
 * reads the intent extras: a row id, the report text, and a filter selection with its arguments.
 * With a valid id it loads the name and note from getMyReports; otherwise it uses the report text
 * as the name. It then opens the name dialog at once. Taps on the name and note rows reopen the
 * two dialogs built in onCreateDialog, whose Ok buttons write into _name/_note and the text views.
 * The OK button calls saveReport, which inserts a row with the selection arguments joined by
 * semicolons.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SaveReport extends Activity {
	/**
	 * Extra key for the row id; a missing value reads as -1, which onCreate treats as a new report
	 * with no stored name or note.
	 */
	public static final String ID = "_id";
	public static final String REPORT = "Report"; 
	private static final int NAME_DIALOG_ID = 1; 
	private static final int NOTE_DIALOG_ID = 2; 
	// The string to filter the list
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
    public static String DESC;
    DBAdapter db;
    long _id;
    String _name;
    String _note;
    public String Report;
    public String Selection;
    public String[] SelectionArgs;

    protected TextView name_tv;
	protected TextView note_tv;
    
    Cursor c;

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_report);
        Bundle extras = getIntent().getExtras();
        _id = extras.getLong(ID, -1);
        Report = extras.getString(REPORT);
        Selection = extras.getString(EXTRA_FILTER_SELECTION);
        SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
        // The adapter is the static one held by Cash_Organizer, so it must already be open before
        // this screen starts.
        db=Cash_Organizer.db;

	    name_tv = (TextView) findViewById(R.id.NameTextView);
	    note_tv = (TextView) findViewById(R.id.NoteTextView);
	    
		createListeners();

		// Existing report: name and note come from columns 2 and 3 of the first row for this id,
		// and the cursor is closed right after reading them.
		if (_id != -1) {
		    c = db.getMyReports(_id);
		    c.moveToFirst();
		    
		    _name = c.getString(2);
		    _note = c.getString(3);
		    c.close();

		    name_tv.setText(_name);
		    note_tv.setText(_note);
		} else {
			_name = Report;
		    name_tv.setText(Report);
		    note_tv.setText("");
		}

		// Under Android's managed dialogs, onCreateDialog builds the dialog for an id on the first
		// showDialog and later calls reuse it, so the EditText keeps whatever it last held rather
		// than reloading _name.
		showDialog(NAME_DIALOG_ID);

		Button bDone = (Button) findViewById(R.id.bOK);

		bDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save edited information to database
				_name = name_tv.getText().toString();
				// Reading back from the text views picks up every dialog edit, since both Ok
				// handlers write there as well as into the fields.
				_note = note_tv.getText().toString();
				// The screen closes either way; the result is OK only when saveReport saved.
				Intent intent = new Intent();
				if (saveReport())
					setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancelled.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

	}
	
	void createListeners() {  
	    LinearLayout name_ll = (LinearLayout) findViewById(R.id.NameLinearLayout);
	    LinearLayout note_ll = (LinearLayout) findViewById(R.id.NoteLinearLayout);
	    

        name_ll.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			showDialog(NAME_DIALOG_ID);
    		}
    	});
        // set Note Listener
        note_ll.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			showDialog(NOTE_DIALOG_ID);
    		}
    	});

	}
	
	protected boolean saveReport() {
		// An empty name skips the insert and returns false, so the OK handler finishes without
		// setting a result and the caller gets the default RESULT_CANCELED.
		if (_name.length()==0) {
		  return false;
		} else {
		    // Each argument is followed by ';', so {"5","abc"} becomes "5;abc;" and an empty array
		    // becomes "".
		    String __sa = "";
		    for(int i=0;i<this.SelectionArgs.length;i++){
		        __sa += this.SelectionArgs[i];
		        __sa += ";";
		    }
			db.insertMyReport(Report, _name, _note, Selection, __sa, 0);
			return true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than the two dialog ids.
		Dialog _d = null;
		switch (id) {
		case NAME_DIALOG_ID:
		{
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(R.string.Name);
            final EditText input = new EditText(this);
            input.setEnabled(true);
            input.setSingleLine();
            input.setWidth(300);
            input.setText(_name);
            alert.setView(input);
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
		        // Strip special characters from the entered name
		        String newdesc = input.getText().toString();
		        // Trims the text and removes each of the nine characters [ ] ~ ; : " / \ ^, so "
		        // a;b/c " becomes "abc"; an all-stripped entry leaves an empty name, which
		        // saveReport refuses.
		        newdesc = newdesc.trim().replace("[", "").replace("]", "").replace("~", "").replace(";", "").replace(":", "").replace("\"", "").replace("/", "").replace("\\", "").replace("^", "");
		        _name = newdesc;
		        name_tv.setText(_name);
	          }
	        });
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	        	dialog.cancel();
	          }
	        });
	        _d = alert.create();
	        // Show the soft keyboard when the input gets focus
	        final Dialog _di = _d;
	        // The keyboard request goes through the dialog's window, which exists only after
	        // create(), hence the final copy _di captured here.
	        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	@Override
	        	public void onFocusChange(View v, boolean hasFocus) {
	        		if (hasFocus) {
	        			_di.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        		}
	        	}
	        });
	        break;
		}
		case NOTE_DIALOG_ID:
		{
			AlertDialog.Builder alert_note = new AlertDialog.Builder(this);

	        alert_note.setTitle(getString(R.string.Note));
            final EditText input_note = new EditText(this);
            input_note.setEnabled(true);
            input_note.setWidth(300);
            // Unlike the name field this one is not single-line, and its text is stored as typed
            // with no trimming or character removal.
            input_note.setText(_note);
            alert_note.setView(input_note);

	        alert_note.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
		        _note = input_note.getText().toString();
		        note_tv.setText(_note);
	          }
	        });
	        alert_note.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	            // Canceled.
	        	dialog.cancel();
	          }
	        });
	        _d = alert_note.create();
	        // Show the soft keyboard when the input gets focus
	        final Dialog _di = _d;
	        input_note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	@Override
	        	public void onFocusChange(View v, boolean hasFocus) {
	        		if (hasFocus) {
	        			_di.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        		}
	        	}
	        });
	        break;
		}
		default:
			break;
		}
		
		return _d;
	}

    /**
     * Shows a plain message box whose Close button only cancels it.
     */
    void showmess(String _mess) {
        new AlertDialog.Builder(this)
		.setMessage(_mess)
		.setPositiveButton("Close",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
	        }
	    }).show();
	}

}
