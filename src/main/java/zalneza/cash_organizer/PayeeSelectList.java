/*
 * Lets the user pick a payee and returns the chosen id to the caller under the "_id" extra.
 * fillData builds the list from every stored payee except the one whose id was passed in, adds a
 * "without a payer" entry with id -1, and sorts it. Picking an entry the adapter reports as id -2,
 * or pressing a row's button, creates a payee from the typed text when needed. After a payee is
 * created, or a child editor reports success, reload_payee rebuilds the shared
 * Cash_Organizer.payeeMap so other screens see the change.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PayeeSelectList extends ListActivity {

	private static final int VIEW_PAYEE_REQUEST = 3;

	public static final String ID = "_id";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * child screen replied.
	 */
	private static final int NEW_PAYEE_REQUEST = 1;
    private static final int EDIT_PAYEE_REQUEST = 2;
	private static final int DELETE_PAYEE_REQUEST = 4;
	private static final int MENU_QUIT = 0;
	private static final int DELETE_PAYEE = 2;
	private static final int EDIT_PAYEE = 3;
	
    /**
     * c is kept as a field so fillData can close the previous cursor before querying again; _id
     * first holds the payee to leave out of the list, then the id handed back as the result.
     */
    Cursor c;
    PayeeListAdapter padapter;
    long _id;
    DBAdapter db;

    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payee_list);
        getListView().setEmptyView(findViewById(R.id.empty));

        _id = getIntent().getExtras().getLong(ID, -1);
        
        db = Cash_Organizer.db;
        
        // Any failure while loading the list is swallowed, so the screen still opens.
        try {
			fillData();
		} catch (Throwable e) {
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					 int position, long id) {
				// The adapter, not the database, supplies this id, so -1 and -2 stand for its
				// special entries rather than stored rows.
				_id=padapter.getItemId(position);
                if(_id==-2) {	// new payee
                    String newdesc=padapter.getPayer(position).desc;
    				// Trims the text and strips [ ] ~ ; : " / \ ^, so " [Shop] " becomes "Shop".
    				newdesc = newdesc.trim().replace("[", "").replace("]",
                            "").replace("~", "").replace(";", "")
                            .replace(":", "").replace("\"", "")
                            .replace("/", "").replace("\\", "")
                            .replace("^", "");
                    // An empty cleaned name, or one that already exists, returns without a result,
                    // so the list stays open.
                    if(newdesc.length()==0) return;
                    Cursor pc = db.getPayeeId(newdesc);
                    boolean exists = pc.getCount()>0;
                    pc.close();
                    if(exists) return;
                    // Stores the name with its first character upper-cased ("shop" becomes
                    // "Shop").
                    _id=db.insertPayee(Character.toUpperCase(newdesc.charAt(0))+newdesc.subSequence(1,newdesc.length()).toString(),"",0);
                    // Refreshes payeeMap so it includes the payee just inserted before the id is
                    // returned.
                    reload_payee();
                }
				// The caller receives the chosen id; the "without a payer" entry returns -1.
				Intent intent = new Intent();
				intent.putExtra(ID, _id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		getListView().setTextFilterEnabled(true);
		
        registerForContextMenu(getListView());
}

 /**
  * Reads the text of the first child of the clicked view's parent row, cleans it the same way as
  * the item click, and returns that payee's id. If the name already exists, the existing id is
  * reused; otherwise a new capitalised payee is inserted.
  */
 public void myClickHandler(View v) {
    	
		RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
		
		TextView desc_tv = (TextView)vwParentRow.getChildAt(0);
		String newdesc=(String) desc_tv.getText();
		newdesc = newdesc.trim().replace("[", "").replace("]",
                "").replace("~", "").replace(";", "")
                .replace(":", "").replace("\"", "")
                .replace("/", "").replace("\\", "")
                .replace("^", "");
		if (newdesc.length() == 0) return;
		Cursor pc = db.getPayeeId(newdesc);
		if(pc.moveToFirst()) {
			_id = pc.getLong(0);
		} else {
			_id=db.insertPayee(Character.toUpperCase(newdesc.charAt(0))+newdesc.subSequence(1,newdesc.length()).toString(),"",0);
			reload_payee();
		}
		pc.close();
		
		Intent intent = new Intent();
		intent.putExtra(ID, _id);
		setResult(RESULT_OK, intent);
		finish();
	}
 
 /**
  * Clears payeeMap first so deleted payees drop out, then maps each payee id, cast to int, to its
  * column-1 name; the cursor is closed on both branches.
  */
 void reload_payee() {
 {
		Cash_Organizer.payeeMap.clear();
 	    Cursor pay=db.getAllPayee();
 	    if (pay.moveToFirst()){
 	    	try {
 	        // Fill the table of payee
 	        	do {
 	        		Cash_Organizer.payeeMap.put((int)pay.getLong(0),pay.getString(1));

 	        	} while (pay.moveToNext());            	    
 	        	} finally { pay.close();}
 	  }
 	  else pay.close();
 	}    
 }

    /**
     * Closes any earlier cursor before requerying, so repeated refreshes do not leave cursors
     * open.
     */
    private void fillData() {
        if (c != null) c.close();
        c=db.getAllPayee();
    	padapter = new PayeeListAdapter(this);
    	padapter.addItem(-1, getString(R.string.Without_a_payer));
           if (c.moveToFirst()) {
            	    	for (int k = 0; k < c.getCount(); k++) {
            	    		// The loop runs getCount times and advances by hand; the row whose id
            	    		// equals _id is left out of the list.
            	    		if(_id!=c.getLong(0)) padapter.addItem((int) c.getLong(0),c.getString(1));
            	    		c.moveToNext();
            	    	}
            	    }
    	padapter.sortItems();
    	setListAdapter(padapter);
    }

    @Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// All three request codes refresh both the list and the shared map on RESULT_OK; a
		// cancelled reply changes nothing.
		switch (requestCode) {
		case NEW_PAYEE_REQUEST:
			if (resultCode == RESULT_OK) {
				fillData();
                reload_payee();
			}
			break;
		case DELETE_PAYEE_REQUEST:
			if (resultCode == RESULT_OK) {
				fillData();
                reload_payee();
			}
			break;
		case EDIT_PAYEE_REQUEST:
			if (resultCode == RESULT_OK) {
				fillData();
                reload_payee();
			}
			break;
		}

	}

	public void createPayee() {
		Intent i = new Intent(this, Payee.class);
		i.putExtra(ID, -1);
		startActivityForResult(i, NEW_PAYEE_REQUEST);
	}

	/**
	 * Sends the adapter id at pos to PayeeDelete; a RESULT_OK reply triggers the refresh in
	 * onActivityResult.
	 */
	void delPayee(int pos) {
		long _id = padapter.getItemId(pos);
		Intent i = new Intent(this, PayeeDelete.class);
		i.putExtra(ID, _id);
		startActivityForResult(i, DELETE_PAYEE_REQUEST);
		
	}
}
