/*
 * Offers a list of accounts to pick from, leaving out the one whose id came in the "_id" extra,
 * and returns the chosen row's id. fillData queries each account joined with its currency's ISO
 * code, in the accounts' sort order. It includes closed accounts only when
 * Cash_Organizer.showClosedAcc is set, and labels each row "name (ISO)". A tap returns the
 * adapter's id for that row and closes the screen.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

public class AccountSelectList extends ListActivity {
    private static final int NEW_ACCOUNT_REQUEST = 1;
    private static final int EDIT_ACCOUNT_REQUEST = 2;
    private static final int CREATE_ACCOUNT = 1001;
    private static final int DELETE_ACCOUNT = 1002;
    private static final int EDIT_ACCOUNT = 1003;
    private static final int MENU_QUIT = 0;
	public static final String ID = "_id";
	
	long _id;
	Cursor c;
	DBAdapter db;
	PayeeListAdapter padapter;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_select_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        // Defaults to -1 when the extra is absent, so no account is hidden in that case.
        _id = getIntent().getExtras().getLong(ID,-1);

        db = Cash_Organizer.db;
    	try {
	        fillData();
	        // Lists longer than 20 rows force the soft keyboard open, so typing can feed the
	        // list's text filter.
	        if(padapter.getCount()>20){
    			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
	        }
		} catch (Throwable t) {
        }
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View view, int position, long id) {
    			_id = (long)padapter.getItemId(position);
    			Intent it = new Intent();
    	        it.putExtra(ID, _id);
    	        setResult(RESULT_OK,it);
    			// Keeps the keyboard hidden as the chosen id is returned and the screen closes.
    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	        finish();
            }
        });
        getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());
    }
    
    @Override
    public void onWindowFocusChanged(boolean bool) {
        super.onWindowFocusChanged(bool);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard from the list's window every time focus changes.
        imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
    }
    
	private void fillData() {
		padapter = new PayeeListAdapter(this);

    	// Closed<=1 admits open and closed accounts, while Closed<=0 admits only open ones.
    	c = db.db().rawQuery("SELECT Account._id,Account.Desc,Currency.Iso_code FROM Currency,Account WHERE Currency._id=Account.CurrencyID AND Account.Closed<="+(Cash_Organizer.showClosedAcc?"1":"0")+" ORDER BY Account.Sort",null);

        // With no matching accounts, no adapter is set, so the list falls back to its empty view.
        if ((c.moveToFirst())) {
	      	for (int i=0;i<c.getCount();i++) {
               //hide selected account
               if (_id != c.getLong(0))
               	padapter.addItem((int)c.getLong(0), c.getString(1)+" ("+c.getString(2)+")");
               c.moveToNext();
	      	}
	      	setListAdapter(padapter);
        }
        c.close();
	}
}
