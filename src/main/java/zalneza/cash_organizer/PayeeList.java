/*
 * Lists all payees from the database in a filterable list and starts Payee or PayeeDelete to
 * create, edit and delete them. Each time a child activity returns RESULT_OK, fillData rebuilds a
 * PayeeListAdapter from getAllPayee and reload_payee refreshes the shared Cash_Organizer.payeeMap.
 * While text filtering is active, the adapter adds a row holding the typed text. Choosing that row
 * runs myClickHandler, which finds or inserts a payee by that name and finishes with its id, so
 * the list also serves as a picker.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PayeeList extends ListActivity {

	DBAdapter db;
		
	PayeeListAdapter padapter;

	long _id;
	
	Cursor c;
	
	Button New_btn;
	
	private static final int MENU_QUIT = 0;
	
	public static final String ID = "_id";

	private static final int NEW_PAYEE_REQUEST = 1;
	
	private static final int EDIT_PAYEE_REQUEST = 2;

	private static final int VIEW_PAYEE_REQUEST = 3;

	private static final int DELETE_PAYEE_REQUEST = 4;

	/**
	 * Context-menu item ids reuse the values 2 and 3; they are matched only in
	 * onContextItemSelected, never against request codes.
	 */
	private static final int DELETE_PAYEE = EDIT_PAYEE_REQUEST;

	private static final int EDIT_PAYEE = VIEW_PAYEE_REQUEST;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payee_list);
		
		// The empty view follows the adapter's isEmpty, which looks at all payees, not at the
		// filtered rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		
		New_btn = (Button) findViewById(R.id.ButtonNew);
		New_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createPayee();
			}
		}); 
		
		db = Cash_Organizer.db;
				
		try {
			fillData();
		}
        catch(Throwable e) { }
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Id -2 marks the row the filter adds for typed text and is handled like a tap on
				// its create button; any other row opens the editor.
				if(padapter.getItemId(position)==-2) myClickHandler(view.findViewById(R.id.button1));
				else editPayee(position);
			}
		});

		// Typing filters through PayeeListAdapter.getFilter.
		getListView().setTextFilterEnabled(true);
		
		registerForContextMenu(this.getListView()); 
		
	}
	
	/**
	 * Reads the text of the first child of the button's parent row, so it relies on the list item
	 * layout putting the TextView first. After the same stripping as the Payee name dialog, an
	 * existing payee with that exact name is reused. Otherwise one is inserted with its first
	 * letter upper-cased; e.g. "cafe" is stored as "Cafe".
	 */
	public void myClickHandler(View v) {
		RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
	    
		Cursor pc;
		
		TextView desc_tv = (TextView)vwParentRow.getChildAt(0);  
		    
		String newdesc = (String)desc_tv.getText();
		newdesc = newdesc.trim().replace("[","").replace("]", "").replace("~","").replace(";","").replace(":","").replace("\"","").replace("/","").replace("\\","").replace("^","");
		// Text that is empty after stripping does nothing and leaves the list open.
		if (newdesc.length() == 0) return;
		    
		pc = db.getPayeeId(newdesc);
		if (pc.moveToFirst()) {
			_id = pc.getLong(0);
		}
		else {
			_id = db.insertPayee((Character.toUpperCase(newdesc.charAt(0)))+newdesc.subSequence(1, newdesc.length()).toString(), "", 0);    						    		
			// Refreshes payeeMap so the newly inserted id has a name there.
			reload_payee();
		}
				
		pc.close();
		Intent intent = new Intent();
		intent.putExtra(ID, _id);  
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Clears and refills the id-to-name map from every payee row; ids are cast from long to int.
	 */
	void reload_payee() {
		Cash_Organizer.payeeMap.clear();
  		Cursor pay = db.getAllPayee();
		try {
			if (pay.moveToFirst()) {
				do {
					Cash_Organizer.payeeMap.put((int) pay.getLong(0), pay.getString(1));
				} while (pay.moveToNext());
			}
		}
		finally {
			pay.close();
		}
	}
	
	private void fillData() {

		// Column 0 is the id and column 1 the name; each call builds a fresh adapter, so the list
		// reflects the database after a child activity changes it.
		c = db.getAllPayee();
		padapter = new PayeeListAdapter(this);

		if (c.moveToFirst()) {        
            for(int i=0; i<c.getCount();i++)
            {   
            	padapter.addItem((int) c.getLong(0), c.getString(1));
            	c.moveToNext();
            }

            // Sorting also sets the adapter's sorted flag, so clearing a filter later re-sorts.
            padapter.sortItems();
            setListAdapter(padapter);
        }
		else {
			setListAdapter(padapter);
		}
		c.close();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 

        // Positions index the adapter's currently shown rows, so the header names the row that was
        // pressed.
        menu.setHeaderTitle(
        		padapter.getPayer(info.position).desc		
        );
        						
		menu.add(0, EDIT_PAYEE, 0, getString(R.string.Edit_Payee));
		menu.add(0, DELETE_PAYEE, 0, getString(R.string.Delete_Payee));
		// The close item has id 0, which onContextItemSelected does not handle, so it returns
		// false.
		menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		super.onContextItemSelected(item);
		switch(item.getItemId()) 
		{
		    case DELETE_PAYEE:
		    {
		    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    	delPayee(mi.position);
				return true;
		    }
		    case EDIT_PAYEE:
		    	try {
    				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
 	
    				Intent i = new Intent(PayeeList.this, Payee.class);
    				// Passes the id of the row at the shown position.
    				i.putExtra(ID, padapter.getItemId(mi.position));
    				startActivityForResult(i, EDIT_PAYEE_REQUEST);
    			}
    			catch (Exception e) {
    			}
		       return true;
		    }
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is 1 and is matched in onOptionsItemSelected; MENU_QUIT is never added to
		// this menu.
		menu.add(0, Menu.FIRST, 0, getString(R.string.New_Payee));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case MENU_QUIT:
	    		return true;
	    	case Menu.FIRST:
	    		createPayee();
	    		return true;
	    }
	    return false;
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// See which child activity is calling us back.
		switch (requestCode) {
		
	    // Each successful return reloads both the list and payeeMap.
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

	    default:
	    	break;
		}
	}
  
	public void createPayee() {
		Intent i = new Intent(PayeeList.this, Payee.class);
		// -1 sends Payee down its create path.
		i.putExtra(ID, -1);
		startActivityForResult(i, NEW_PAYEE_REQUEST);

	}
	
	public void editPayee(int pos) {
		
	    Intent i = new Intent(PayeeList.this, Payee.class);
	    i.putExtra(ID, padapter.getItemId(pos));
	    startActivityForResult(i, EDIT_PAYEE_REQUEST);
	    
	}
	
	/**
	 * Opens PayeeDelete for the row's id; on RESULT_OK the list and payeeMap are reloaded.
	 */
	void delPayee(int pos) {
		long _id = padapter.getItemId(pos);
    	Intent i = new Intent(PayeeList.this, PayeeDelete.class);
		i.putExtra(ID, _id);
		startActivityForResult(i, DELETE_PAYEE_REQUEST);
	}
	
}
