/*
 * Shows every account as a checkable row and lets the user load, edit, save, copy, rename and
 * delete named account groups, and reorder the accounts. fillData reads the accounts into
 * AccountGroupAdapter, sorted by their stored Sort value, with every row checked. The group
 * chooser hands the picked name to setAccountGroup, which rechecks the rows from that group's
 * stored rows. The option and dialog handlers write the checked account ids back under a group
 * name. The activity shares selectedAccGroup (the All accounts label means no stored group),
 * datachanged and sortchanged, and the OK button writes changed Sort values back and returns the
 * last tapped account id.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list screen whose rows come from the inner AccountGroupAdapter. All group edits go straight to
 * the database through db, so only the sort order waits for the OK button.
 */
public class AccountGroupList extends ListActivity
{
    /**
     * The shared database helper taken from Cash_Organizer.db in onCreate. Every query and update
     * in this class goes through it.
     */
    DBAdapter		 db;

    private static final int MENU_QUIT 					= 0;
    /**
     * Option menu item ids. onPrepareOptionsMenu finds the Save item by SAVE_ACCOUNT_GROUP, so
     * these must match the ids used in onCreateOptionsMenu.
     */
    private static final int SAVE_ACCOUNT_GROUP 	  	= 1;
    private static final int SAVE_AS_ACCOUNT_GROUP 		= 2;
    private static final int RENAME_ACCOUNT_GROUP 		= 3;
    private static final int DELETE_ACCOUNT_GROUP 		= 4;
    private static final int SELECT_ALL_ACCOUNTS 		= 5;
    private static final int DESELECT_ALL_ACCOUNTS 		= 6;
    /**
     * Extra key under which the OK button returns _id to the caller.
     */
    public final static String ID   = "_id";
    /**
     * Account id of the row tapped last. It stays 0 if no row was tapped before OK.
     */
    long _id;
    
    TextView filter_tv;
    /**
     * Set whenever checks change by tap or select/deselect all, and cleared when a group is
     * loaded. When it is set and a real group is selected, switching groups first asks whether to
     * save.
     */
    boolean datachanged;
    /**
     * Set by any context menu reorder. It tells the OK handler to compare the adapter's sort
     * values with the database.
     */
    boolean sortchanged;
    
    /**
     * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog. They are
     * kept apart from the menu ids.
     */
    private static final int SAVEAS_DIALOG_ID   = 2001;
    private static final int RENAME_DIALOG_ID   = 2002;

    Cursor c;
    
    LinearLayout filter_ll;
    
    private AccountGroupAdapter mAdapter;
    
    Spinner	filterSpinner;
    /**
     * Name of the current group. When it equals the All_accounts string, no stored group is
     * selected, and save, rename and delete do nothing.
     */
    String selectedAccGroup;
    /**
     * Written by AccountGroupAdapter.setSelectedPosition on every row tap.
     */
    int selectedPos = 0;

    final List<acgData> _acgList = new ArrayList<acgData>();

    
	/**
	 * Pairs a display label with a numeric value. toString returns the label, so an ArrayAdapter
	 * shows the label text.
	 */
	class acgData {
		String spinnerText;
		long value;

		public acgData(String spinnerText, long value) {
			this.spinnerText = spinnerText;
			this.value = value;
		}

		public String getSpinnerText() {
			return spinnerText;
		}

		public long getValue() {
			return value;
		}

		@Override
		public String toString() {
			return spinnerText;
		}
	}
	
	ArrayAdapter<acgData> adapter;
	int newid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must supply the empty view, filter text and bar, report filter layout and
        // both buttons looked up below.
        setContentView(R.layout.accountgroup_list); 
        
        // The empty view shows when no adapter is set, which fillData leaves unset when the query
        // returns no rows.
        getListView().setEmptyView(findViewById( R.id.empty ));
        
        getIntent().getExtras();
 
        filter_tv = (TextView) findViewById(R.id.FilterTextView);
        db = Cash_Organizer.db;
        
      	try {
      		fillData();
      	
            // Starts in the All accounts state, which matches fillData adding every row already
            // checked.
            selectedAccGroup = getString(R.string.All_accounts);
            filter_tv.setText(selectedAccGroup);
      	}catch(Throwable t)
      	{}

      	
    	// Both flags start clear, so the first group switch neither prompts to save nor the OK
    	// button rewrites sort values.
    	datachanged = false;
    	sortchanged = false;
    	
        final LinearLayout filterlayout = (LinearLayout) findViewById(R.id.ReportFilterLinearLayout);
    	filterlayout.setVisibility(LinearLayout.GONE);
    	
        filter_ll = (LinearLayout)findViewById(R.id.LinearLayoutFilter);
        // Tapping the filter bar opens the single-choice group chooser.
        filter_ll.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			select_account_group(_acgId);
    		}
    	});

        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// setSelectedPosition calls notifyDataSetChanged, while setCheck below does not.
				// The queued refresh repaints the toggled checkbox once this handler returns.
				mAdapter.setSelectedPosition(position);
				// getId gives the account id. The id parameter of this callback is the row
				// position, because getItemId returns the position.
				_id = mAdapter.getId(position);
				if (mAdapter.getCheck(position))
					mAdapter.setCheck(position, false);
				else
					mAdapter.setCheck(position, true);
				datachanged = true;
			}
        });
        
        Button bYes = (Button)findViewById(R.id.bOK);
        bYes
            .setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {

                	// Only reordering is saved here. Group membership was already written by the
                	// menu actions.
                	if (sortchanged)
                	{
     	           		// Walks every stored account, finds the adapter row with the same id, and
     	           		// writes that row's sort only when it differs. For example, rows A sort 0
     	           		// and B sort 1 against stored A 5 and B 1 update only A.
     	           		Cursor ac = db.getAllAccouts(true);
    	           		if (ac.moveToFirst())
    	           		{
    	               			for (int i=0;i<ac.getCount();i++)
    	               			{
    	                   			for (int j=0;j<mAdapter.getCount();j++)
    	                   			{
    	                   				// column 0 is the account id, column 8 its sort order
    	                   				if (mAdapter.getId(j)==ac.getLong(0))
    	                   				{
        	                   				if (mAdapter.getSort(j)!=ac.getLong(8))
        	                   					db.updateAccountSort(mAdapter.getId(j),mAdapter.getSort(j));
    	                   					// Stops the inner search at the first adapter row
    	                   					// matching this account.
    	                   					break;
    	                   				}
    	                   			}
    	                   			ac.moveToNext();
    	                   		}
    	               	}
    	               	ac.close();
                	}
                	// The result carries the last tapped account id, not a group name.
                	Intent mIntent = new Intent();
                	mIntent.putExtra(AccountGroupList.ID, _id);
                	setResult(RESULT_OK, mIntent);
                	finish();
                }
            });

        Button bNo = (Button)findViewById(R.id.bCancel);
        bNo
            .setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                	// Cancel drops unsaved reordering. Groups written through the menu stay
                	// written.
                	setResult(RESULT_CANCELED);
                	finish();
                }
            });

        // Long-pressing a row opens the reorder menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

//  Account group control    
    private void select_account_group(long position) 
    {
   		_acgList.clear();
   		
   		Cursor acg = db.getAllAccoutsGroup();

		// One slot more than the group count, because index 0 is the All accounts entry. For
		// groups Home and Work with Work selected, the items are All accounts, Home, Work and the
		// preselected index is 2.
		CharSequence [] _acg_items = new CharSequence[acg.getCount()+1];
		_acg_items[0]=getString(R.string.All_accounts);
   		
   		int spinnerPosition=0,i=1;
   		if (acg.moveToFirst()) 
   		{
       		do {

       			// A name that matches no group leaves the preselection at 0, which is All
       			// accounts.
       			if (acg.getString(0).equals(selectedAccGroup))
       				spinnerPosition = i;
       			
       			_acg_items[i]=acg.getString(0);
       			i++;
       			
         	}while (acg.moveToNext());
   		}
   		acg.close();

   		new ArrayAdapter<acgData>(this,android.R.layout.simple_spinner_item,_acgList)
   			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	     
	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setCancelable(true);
	    
	    // Picking an entry passes its label to setAccountGroup and closes the chooser.
	    alt_bld.setSingleChoiceItems(_acg_items, spinnerPosition, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	setAccountGroup(_acg_items[item]);
	            dialog.cancel();
	        }
	    });

	    AlertDialog alert = alt_bld.create();
   	    alert.show();
    
    }
    
    public void setnewid(int item)
    {
    	newid = item;
    }
    
    /**
     * Switches to the named group. If checks changed while a real group is selected, it first asks
     * whether to save. Yes saves the current group and then switches, and No keeps the current
     * group and its edits.
     */
    public void setAccountGroup (CharSequence acgdesc)
    {
    	if (datachanged&&!(selectedAccGroup.equals(getString(R.string.All_accounts))))
    	{
    	  	// The cast holds because the chooser's labels come from getString and cursor strings.
    	  	final String  newselectedAccGroup = (String) acgdesc;
       	   	new AlertDialog.Builder(this)
        	.setMessage("Save Account Group?")
         	.setPositiveButton("Yes",
        	   new DialogInterface.OnClickListener() {
        	       public void onClick(DialogInterface dialog, int which) {
        	       
        	       		// Runs before selectedAccGroup is reassigned, so the checks are saved
        	       		// under the old group's name.
        	       		save_account_group();

           	        	selectedAccGroup = newselectedAccGroup;
           	            filter_tv.setText(selectedAccGroup);
           	        	// The checks now mirror the stored group, so nothing is pending.
           	        	datachanged = false;
           	            
           	            if (selectedAccGroup.equals(getString(R.string.All_accounts)))
           	            {
           	            	mAdapter.setSelectAll();
           	            }else
           	            {
           	        	   	mAdapter.setDeSelectAll();
           	        	   	// Column 2 of each group row holds an account id. For example, a group
           	        	   	// with accounts 3 and 7 leaves only those rows checked.
           	        	   	Cursor c = db.getAccoutsGroup(selectedAccGroup);
           	        	   	
           	       	   		int i;
           	        	   	
           	                if (c.moveToFirst())
           	               	{
           	                	do {
           	        	           	for (i=0;i<mAdapter.getCount();i++)
           	        	        	{
           	        	        		if (mAdapter.getId(i)==c.getLong(2))
           	        	        		{
           	        	        			mAdapter.mData.get(i).ischeck=true;
           	        	        		}
           	        	        	}
           	                	}while (c.moveToNext());
           	               	}
           	                c.close();
           	                // Setting the adapter again redraws the list, because the direct
           	                // writes to ischeck do not notify.
           	                setListAdapter(mAdapter);
           	            }
        	       }
        	   }
        	 )
        	.setNegativeButton("No", null)
        	.show();
        
    	}else
    	{
        	// Either no real group was selected or nothing changed, so it switches without asking.
        	// The steps below repeat the Yes branch.
        	selectedAccGroup = (String) acgdesc;
            filter_tv.setText(selectedAccGroup);
        	datachanged = false;
            
            if (selectedAccGroup.equals(getString(R.string.All_accounts)))
            {
            	mAdapter.setSelectAll();
            }else
            {
        	   	mAdapter.setDeSelectAll();
        	   	Cursor c = db.getAccoutsGroup(selectedAccGroup);
        	   	
       	   		int i;
        	   	
                if (c.moveToFirst())
               	{
                	do {
        	           	for (i=0;i<mAdapter.getCount();i++)
        	        	{
        	        		if (mAdapter.getId(i)==c.getLong(2))
        	        		{
        	        			mAdapter.mData.get(i).ischeck=true;
        	        		}
        	        	}
                	}while (c.moveToNext());
               	}
                c.close();
                setListAdapter(mAdapter);
            }
    	}
        

    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

    	// Save is disabled for All accounts because there is no stored group to overwrite. Rename
    	// and Delete stay enabled but return without action in that state.
    	if (selectedAccGroup.equals(getString(R.string.All_accounts)))
    	{
    		menu.findItem(SAVE_ACCOUNT_GROUP  ).setEnabled(false);    		
    	}
    	else
    	{
    		menu.findItem(SAVE_ACCOUNT_GROUP  ).setEnabled(true);    		
    	}

    	
    	
    	return super.onPrepareOptionsMenu(menu); 
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Every item uses order 0, so the order of these add calls is the menu order.
        menu.add(0, SELECT_ALL_ACCOUNTS    , 0, getString(R.string.Select_All));
        menu.add(0, DESELECT_ALL_ACCOUNTS  , 0, getString(R.string.Deselect_All));
        menu.add(0, SAVE_ACCOUNT_GROUP     , 0, getString(R.string.Save));
        menu.add(0, SAVE_AS_ACCOUNT_GROUP  , 0, getString(R.string.Save_As));
        menu.add(0, RENAME_ACCOUNT_GROUP   , 0, getString(R.string.Rename));
        menu.add(0, DELETE_ACCOUNT_GROUP   , 0, getString(R.string.Delete));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_QUIT:
            finish();
            return true;
            
        case SAVE_ACCOUNT_GROUP:
        	save_account_group();
            return true;
            
        case SAVE_AS_ACCOUNT_GROUP:
        	saveas_account_group();
            return true;
            
        case RENAME_ACCOUNT_GROUP:
        	rename_account_group();
            return true;
            
        case DELETE_ACCOUNT_GROUP:
        	delete_account_group();
            return true;
            
        case SELECT_ALL_ACCOUNTS:
        	mAdapter.setSelectAll();
        	// Bulk changes count as edits, so a later group switch asks to save.
        	datachanged = true;
        	return true;
            
        case DESELECT_ALL_ACCOUNTS:
        	mAdapter.setDeSelectAll();
        	datachanged = true;
        	return true;
            
        }

        return false;
    }

    /**
     * Replaces the group's stored rows by deleting them all and inserting one row per checked
     * account. With nothing checked, the group is left with no rows.
     */
    public void save_account_group()
    {
    	if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
    	{
    		db.deleteAccountGroup(selectedAccGroup);
    		
    		for (int i=0;i<mAdapter.getCount();i++)
    		{
    			if (mAdapter.getCheck(i))
    				db.insertAccountGroup(selectedAccGroup,mAdapter.getId(i));
    		}
	    	
    	}
    }

    
    public void saveas_account_group ()
	{
    	// The dialog is built once in onCreateDialog and reused on later showings.
    	this.showDialog(SAVEAS_DIALOG_ID);
	}
    
	public void rename_account_group ()
	{
    	if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
    	{
    		// rebuild the dialog so it uses the currently selected group
    		this.removeDialog(RENAME_DIALOG_ID);
    		this.showDialog(RENAME_DIALOG_ID);
    	}
	}
	
	public void delete_account_group ()
	{
   		if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
    	{

    		new AlertDialog.Builder(this)
   	    	.setMessage("Delete Account Group?")
   	    	.setPositiveButton("Yes",
   	           new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int which) {
   	            	
   	            	   // Removes the stored rows and then falls back to All accounts.
   	            	   db.deleteAccountGroup(selectedAccGroup);
   	        	   	selectedAccGroup = getString(R.string.All_accounts);
   	           		filter_tv.setText(selectedAccGroup);
   	           		
   	           		// selectedAccGroup is already All accounts, so setAccountGroup skips the save
   	           		// prompt and checks every row.
   	           		setAccountGroup(selectedAccGroup);

   	               }
   	           }
   	    	)
   	    	.setNegativeButton("No", null)
   	    	.show();

   	   	
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Both cases return an AlertDialog whose EditText takes a group name. Yes validates the
		// name and writes the checked accounts under it.
		Dialog dialog = null;
		switch (id) {
		
	    case SAVEAS_DIALOG_ID:
	    	
	    {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);

	        alert.setTitle(getString(R.string.Save_As));

	        final EditText input = new EditText(this);
	        input.setEnabled(true);
	        input.setSingleLine();
	        input.setWidth(300);
	        input.setText("");
	        alert.setView(input);

	        final Dialog name_dialog;

	        alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {

	        	String  newacc = input.getText().toString();
	        	// Trims the text and then strips the listed characters. For example, "  [Trip]; "
	        	// becomes "Trip", while spaces inside brackets survive the trim.
	        	newacc = newacc.trim().replace("[","").replace("]","").replace("~","").replace(";","").replace(":","").replace("\"","").replace("/","").replace("\\","").replace("^","");
	        	Cursor agc;
	        	
	        	// A name that is empty after stripping is refused with a message, and nothing is
	        	// written.
	        	if (newacc.length()==0){
	        		showmess(getString(R.string.Empty_name));
	    	        }else {
	    	        	agc = db.getAccoutsGroup(newacc);
	    	        	// The name counts as taken if getAccoutsGroup returns any row for it.
	    	        	if (!agc.moveToFirst()) {
	    	    	    		// The new group gets the current on-screen checks, including
	    	    	    		// unsaved ones, and becomes the selected group.
	    	    	    		for (int i=0;i<mAdapter.getCount();i++)
	    	    	    		{
	    	    	    			if (mAdapter.getCheck(i))
	    	    	    				db.insertAccountGroup(newacc,mAdapter.getId(i));
	    	    	    		}
	    	    	        selectedAccGroup = newacc;
	    	    	        
	    	    	        filter_tv.setText(selectedAccGroup);
	    	    	        
	    	    	        } else showmess(getString(R.string.This_name_in_use));
	    	        	agc.close();
	    	        }	
	        			
	        	}
	        });

	        alert.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                }
	        });

	        name_dialog = alert.create();
       	    // Keeps the soft keyboard visible while the name field has focus.
       	    input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                public void onFocusChange(View v, boolean hasFocus){
                    if (hasFocus) {
                        name_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
        	});

	        dialog = name_dialog;
	        
	        break;
	    }
	    
	    case RENAME_DIALOG_ID:

	    	// Captured when the dialog is built. This is why rename_account_group removes the
	    	// dialog before showing it, so old names the current group.
	    	final String old = selectedAccGroup;
	        AlertDialog.Builder alert;
	        
	        alert = new AlertDialog.Builder(this);

	        alert.setTitle(getString(R.string.Rename_Account_Group));

	        final EditText input = new EditText(this);
	        input.setEnabled(true);
	        input.setSingleLine();
	        input.setWidth(300);
	        // Prefilled with the current name. Submitting it unchanged is reported as in use when
	        // that group has stored rows.
	        input.setText(selectedAccGroup);
	        alert.setView(input);

	        final Dialog name_dialog;

	        alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {

	        	String  newacc = input.getText().toString();
	        	newacc = newacc.trim().replace("[","").replace("]","").replace("~","").replace(";","").replace(":","").replace("\"","").replace("/","").replace("\\","").replace("^","");
    	       	Cursor agc;
    	       	
	        	if (newacc.length()==0){
	        		showmess(getString(R.string.Empty_name));
	    	        }else {
	    	        	agc = db.getAccoutsGroup(newacc);
	    	        	// Writes the on-screen checks under the new name first and deletes the old
	    	        	// group only afterwards. A taken name leaves both groups untouched.
	    	        	if (!agc.moveToFirst()) {
	    	    	    		for (int i=0;i<mAdapter.getCount();i++)
	    	    	    		{
	    	    	    			if (mAdapter.getCheck(i))
	    	    	    				db.insertAccountGroup(newacc,mAdapter.getId(i));
	    	    	    		}
	    	        	
	    	        	db.deleteAccountGroup(old);
	    	        	selectedAccGroup = newacc;
	    	        	
	    	        	filter_tv.setText(selectedAccGroup);
	    	        	
	    	        	} else showmess(getString(R.string.This_name_in_use));
	    	        	agc.close();
	    	        }	
	        			
	        	}
	        });

	        alert.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                }
	        });

	        name_dialog = alert.create();
       	    input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                public void onFocusChange(View v, boolean hasFocus){
                    if (hasFocus) {
                        name_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
        	});

	        dialog = name_dialog;
	        
	        break;
		}
	    return dialog;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
    /**
     * Loads account id, description, currency ISO code and Sort through a join of Account and
     * Currency. Closed is compared against 1 when showClosedAcc is set and against 0 otherwise.
     */
    private void fillData()
    {
    	
    	mAdapter = new AccountGroupAdapter(this,0);
    	    	  
        c = db.db().rawQuery("SELECT " + "Account" + "." + "_id" + 
							 "," + "Account" + "." + "Desc" + 
							 ","+ "Currency" + "." + "Iso_code" +
							 ","+ "Account" + "." + "Sort" +
							 " FROM " + "Currency" + "," + "Account" + 
							 " WHERE " + "Currency" + "." + "_id" + "=" + "Account" + "." + "CurrencyID" + 
							 " AND " + "Account" + "." + "Closed" + "<=" + ((Cash_Organizer.showClosedAcc)?"1":"0"),null);

        if (c.moveToFirst())
        {
	   		for (int i=0;i<c.getCount();i++)
	   		{
	   			// Cursor columns 0 to 3 match the SELECT order. Each row starts checked.
	   			mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2), true, c.getInt(3));
	   			c.moveToNext();
	   		}
	   		// Orders rows by ascending Sort before the list is shown.
	   		mAdapter.sortItems();
	   		// Set only when rows exist, so an empty result shows the empty view.
	   		setListAdapter(mAdapter);
       	}
        c.close();
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	  AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	  
    	  mAdapter.getId(mi.position);
    	  
    	  // The header names the long-pressed account, taken by its list position.
    	  menu.setHeaderTitle(mAdapter.getDesc(mi.position));
    	  
  		  menu.add(0, MOVE_TO_FIRST,  0, getString(R.string.Move_to_First));
		  menu.add(0, MOVE_UP,  0, getString(R.string.Move_Up));
		  menu.add(0, MOVE_DOWN,  0, getString(R.string.Move_Down));
    	  
    }

	/**
	 * Context menu ids, kept clear of the option menu and dialog ids.
	 */
	private static final int MOVE_TO_FIRST   = 1001;
	private static final int MOVE_UP   = 1002;
	private static final int MOVE_DOWN   = 1003;
  
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        // Set before the move runs, so the OK handler re-checks sort values even when a move
        // fails.
        sortchanged = true;

    	switch (item.getItemId())
       	{
        case MOVE_TO_FIRST:
			   try{
				   mAdapter.move_to_first(mi.position);
			   } 
			   catch (Exception e)
			   {
			   }
			 break;


        case MOVE_UP:
			   try{
				   mAdapter.move_up(mi.position);
			   } 
			   catch (Exception e)
			   {
			   }
			 break;


        case MOVE_DOWN:
			   try{
				   mAdapter.move_down(mi.position);
			   } 
			   catch (Exception e)
			   {
			   }
			 break;


       	}
        return false;
    }
    
    /**
     * Shows a one-button message dialog. The input dialogs use it for empty or taken names.
     */
    void showmess(String _mess){
   	    	new AlertDialog.Builder(this)
   	    	.setMessage(_mess)
   	    	.setPositiveButton("Close",
   	           new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int which) {
   	            	
   	            	dialog.cancel();
   	            	
   	               }
   	           }
   	    	)
   	    	.show();
    }
    
    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    static class AccViewHolder {
        TextView t;
        TextView bal;
        CheckBox check;
    }
    
	/**
	 * Keeps rows in its own mData list. getCount, getItem and getItemId read that list, not
	 * ArrayAdapter's storage, and the activity writes mData entries directly.
	 */
	class AccountGroupAdapter extends ArrayAdapter{

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;

		@Override
		public void clear() {
			// Empties mData without calling notifyDataSetChanged.
			mData.removeAll(mData);
	    }
	    
	    /**
	     * One account row: account id, description, currency code, sort key and check state.
	     */
	    public class itemdata{
	    	public int id;
	    	public String desc;
	    	public String ISOcurrcode;
	    	public int sort;
	    	boolean ischeck;
	    }

		public AccountGroupAdapter(Context context, int textViewResourceId) {
		    super(context, textViewResourceId);
		    // Uses the enclosing activity's getSystemService to get the inflater.
		    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final int _id, final String _desc, final String _ISOcurrcode,final boolean _check,final int _sort) {
			itemdata i = new itemdata();
			i.id=_id;
			i.desc=_desc;
			i.ISOcurrcode = _ISOcurrcode;
			i.ischeck=_check;
			i.sort= _sort;
			mData.add(i);
			// Notifies on each add, so fillData refreshes once per row.
			notifyDataSetChanged();
		}

		public void delItem(int position) {
			mData.remove(position);
			notifyDataSetChanged();
		}

		public void delAllItem() {
			mData.removeAll(mData);
			notifyDataSetChanged();
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			notifyDataSetChanged();
		}
		
		public void setSelectAll(){
	        for (int i = 0; i < mData.size(); i++)
	        	mData.get(i).ischeck = true;
	        notifyDataSetChanged();
		}
		
		public void setDeSelectAll(){
	        for (int i = 0; i < mData.size(); i++)
	        	mData.get(i).ischeck = false;
	        notifyDataSetChanged();
		}
		
        public void sortItems(){
        	
        	// Ascending by sort. Collections.sort is stable, so equal keys keep their current
        	// order.
        	Collections.sort(mData, new Comparator<itemdata>(){
        	    public int 	compare(itemdata o1, itemdata o2){
        	        return (o1.sort>o2.sort?1:(o1.sort<o2.sort?-1:0));
        	    }
        	});
        }
        
		/**
		 * Renumbers every row, giving the chosen one 0 and each other row its index plus 1. For 4
		 * rows and position 2, the keys become 1, 2, 0, 4, giving the order row2, row0, row1,
		 * row3.
		 */
		public void move_to_first(int position)
		{
			int ss=1;
			
			for (int i=0;i<mData.size();i++)
			{
				if (i!=position)
				{
					mData.get(i).sort=ss;
				} else
				{
					mData.get(i).sort=0;
				}
				ss++;
			}
			
	        sortItems();
	        notifyDataSetChanged();
		}
		
		/**
		 * Gives each row its index as key, except that the chosen row and the one above swap keys.
		 * For position 2 the keys become 0, 2, 1, 3. At position 0 the row gets -1 and stays
		 * first.
		 */
		public void move_up(int position)
		{
			for (int i=0;i<mData.size();i++)
			{
				if (i==position)
				{
					mData.get(i).sort=i-1;
				} else
				if (i==position-1)
				{
					mData.get(i).sort=i+1;
				} else
				{
					mData.get(i).sort=i;
				}
			}
			
	        sortItems();
	        notifyDataSetChanged();
		}
		
		/**
		 * Swaps the chosen row with the one below in the same way. The last row gets a key equal
		 * to the row count and stays last.
		 */
		public void move_down(int position)
		{
			for (int i=0;i<mData.size();i++)
			{
				if (i==position)
				{
					mData.get(i).sort=i+1;
				} else
				if (i==position+1)
				{
					mData.get(i).sort=i-1;
				} else
				{
					mData.get(i).sort=i;
				}
			}
			
	        sortItems();
	        notifyDataSetChanged();
		}
		
		
		/**
		 * Reuses convertView when given and rebinds the label and checkbox from mData each time.
		 * Because of this, a recycled row never keeps another row's check.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    getItemViewType(position);		    
		    AccViewHolder holder;

		    
		    if (convertView == null) {

		        holder = new AccViewHolder();
		        
		        convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);
		        
		        holder.t = (TextView)convertView.findViewById(R.id.TextView02);
		        holder.bal = (TextView)convertView.findViewById(R.id.TextView03);
		        holder.check = (CheckBox)convertView.findViewById(R.id.CheckBox01);
			        
		        convertView.setTag(holder);
		    }
		    else {
		        holder = (AccViewHolder)convertView.getTag();
		    }
		    
	        // The label is the description with the currency code in brackets, for example "Cash
	        // (EUR)".
	        holder.t.setText(mData.get(position).desc + " (" + mData.get(position).ISOcurrcode + ")");

	        holder.check.setChecked(mData.get(position).ischeck);
		  
		    return convertView;
		}

		@Override
		public int getCount() {
		    return mData.size();
		}

		@Override
		public Object getItem(int position) {
		    return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
		    // Returns the list position, not the account id, so callers use getId for the account.
		    return position;
		}
		
		/**
		 * The account id from the database, used when writing group rows and sort updates.
		 */
		public int getId(int position) {
		    return mData.get(position).id;
		}
		
		public boolean getCheck(int position) {
			    return mData.get(position).ischeck;
		}
		
		public void setCheck(int position, boolean _check) {
			mData.get(position).ischeck = _check;
		}
		
		public String getDesc(int position) {
		    return mData.get(position).desc;
		}

		/**
		 * The current sort key, which can differ from the stored value after a move.
		 */
		public int getSort(int position) {
		    return mData.get(position).sort;
		}

	
	}
	
    long      _acgId;	

}
