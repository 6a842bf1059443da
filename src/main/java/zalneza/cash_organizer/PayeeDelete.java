/*
 * Deletes one payee after moving its transactions to another payee. The id to delete arrives in
 * the intent extras. Tapping the parent row opens PayeeSelectList for a result, and the returned
 * id is stored as _new_id and shown by name. The OK button rewrites Payee_id in Transactions from
 * the old to the new id unless they match, then deletes the payee and finishes with RESULT_OK.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PayeeDelete extends Activity {

	DBAdapter db;
	
	public static final String ID = "_id";
	
	protected TextView payee_del_tv, new_payee_tv;
	
	/**
	 * _new_id starts at -1; if no replacement is picked, the OK button reassigns the transactions
	 * to id -1.
	 */
	long _id, _new_id;
	
	String _name;
	
	Cursor c;

	protected static final int PAYEE_REQUEST = 1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payee_delete);
	    
		Bundle extras1 = getIntent().getExtras(); 
		// Gives -1 when the extra is missing.
		_id = extras1.getLong(ID, -1); 
		
		db = Cash_Organizer.db;
		
		_new_id = -1;
		
		new_payee_tv = (TextView)findViewById(R.id.ParentTextView);

		new_payee_tv.setText("");
		
		createListeners();
		
		Button bDone = (Button) findViewById(R.id.bOK);
		bDone.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  
				  // When the chosen id equals the deleted one, the update is skipped.
				  if (_new_id != _id)
					  db.db().execSQL("UPDATE Transactions SET Payee_id="+Long.toString(_new_id)+" WHERE Payee_id="+Long.toString(_id)+";");
				  
				  db.deletePayee(_id);
				  
				  Intent intent = new Intent();
				  setResult(RESULT_OK, intent);
				  finish();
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
  	
	private void select_payee () {
		Intent i = new Intent(PayeeDelete.this, PayeeSelectList.class);
    	// Passes the id being deleted to the picker under the same key.
    	i.putExtra(ID, _id);
    	startActivityForResult(i, PAYEE_REQUEST);
	}

	void createListeners() {
		
		
		LinearLayout parent_ll = (LinearLayout)findViewById(R.id.ParentLinearLayout);
		
		parent_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				select_payee();
			}
		});		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// See which child activity is calling us back.
		switch (requestCode) {
		
		case PAYEE_REQUEST:
			if (resultCode == RESULT_OK) { 
				Bundle extras1 = data.getExtras(); 
				// A result without the id extra sets _new_id back to -1.
				_new_id = extras1.getLong(ID, -1); 
				new_payee_tv.setText(showpayee(_new_id));
			}
	        break;

	    default:
	    	break;
		}
	}
	
	 /**
	  * Looks up a payee's name for display and returns an empty string when no row matches; the
	  * finally closes the cursor on both paths.
	  */
	 String showpayee(long _pid) {
		  Cursor c = db.getPayee(_pid);
		  try {
			  if (c.moveToFirst()) {
				  return  c.getString(1);
			  }
			  return "";
		  } finally {
			  c.close();
		  }
	 }
}
