/*
 * Lists the stored currencies from one database cursor, marks the default one with an icon, and
 * lets the user add, edit, rate, delete or make default a currency. The cursor c is shared by the
 * adapter and the context menu, each moving it to the row at hand before reading column 0 as id
 * and column 1 as name. Adding goes through CurrencySelectList, whose returned index picks an
 * Iso4217Currency constant to insert; edits go through CurrencyCreate, and either result requeries
 * c to refresh the list. Changing the default saves it to preferences and relaunches the app.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import zalneza.cash_organizer.currency.Iso4217Currency;

import java.util.Currency;

public class CurrenciesList extends ListActivity  { 

	private static final int MENU_QUIT = 0;
	private static final int NEW_CURRENCY_REQUEST = 1;
	private static final int EDIT_CURRENCY_REQUEST = 2;
	/**
	 * Context menu ids start above Menu.FIRST, so none equals MENU_QUIT (0).
	 */
	private static final int DELETE_CURRENCY = Menu.FIRST+1;
	private static final int EDIT_CURRENCY = Menu.FIRST+2;
	private static final int CURRENCY_RATE = Menu.FIRST+3;
	private static final int CURRENCY_RATE_REQUEST = 3;
	private static final int DEFAULT_CURRENCY = Menu.FIRST+4;


	DBAdapter db;
	SimpleCursorAdapter adapter;
	Cursor c;
	int newid;
	/**
	 * Default currency id copied from Cash_Organizer at start; compared with column 0 to hide
	 * delete and to draw the mark.
	 */
	long _defaultcurrency;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currency_list);
        
        getListView().setEmptyView(findViewById(R.id.empty));        
        
		PreferenceManager.getDefaultSharedPreferences(this);
		_defaultcurrency = Cash_Organizer._defaultcurrency;	
		db = Cash_Organizer.db;
    	c = db.getAllCurrencies();
    	
    	try {
        	
        	fillData();
        	
        } 
        catch (Throwable tx) {}


        
		// For a cursor-backed list the id passed here is the row's _id value.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {		
		        editCurrency(id);
			}
		});        
		
        getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());


   }
	
    private void fillData() {
    	c.moveToFirst();
        adapter = new CurrencyListAdapter(this, android.R.layout.simple_list_item_1, c,
        	    new String[] {"Desc" }, new int[] {android.R.id.text1 });
        	setListAdapter(adapter);

    }	
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Setup the menu header
        c.moveToPosition(info.position);

        menu.setHeaderTitle(c.getString(1));  
        
        menu.add(0, EDIT_CURRENCY, 0, getString(R.string.Edit_currency));

        // Exchange rates are offered only when at least two currencies are stored.
        if(c.getCount() > 1)
        	menu.add(0, CURRENCY_RATE, 0, getString(R.string.Exchange_rate));

        // The default currency's own menu has neither delete nor set-as-default.
        if(_defaultcurrency != c.getInt(0)){
        	menu.add(0, DELETE_CURRENCY, 0, getString(R.string.Delete_currency));
        	menu.add(0, DEFAULT_CURRENCY, 0, getString(R.string.Set_as_default));
        }
        
        menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
	}

	public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        c.moveToPosition(mi.position);

        switch (item.getItemId()) {
        case EDIT_CURRENCY:
		    try {
		        Intent i = new Intent(this, CurrencyCreate.class);
		        i.putExtra("_id", (long)c.getInt(0));
		        startActivityForResult(i, EDIT_CURRENCY_REQUEST);
		    } catch (Exception e) {}
        	return true;
        	
        case CURRENCY_RATE:
		    try {
		        Intent ce = new Intent(this, CurrencyExchangeList.class);
		        ce.putExtra("_id", (long)c.getInt(0));
		        startActivityForResult(ce, CURRENCY_RATE_REQUEST);
		    } catch (Exception e) {}
        	return true; 
        	
        case DELETE_CURRENCY:
        	if(_defaultcurrency == c.getInt(0)) {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Delete_currency))
	            .setMessage(getString(R.string.This_is_default_currency))

	            .setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
	            .show();  	           
	            return false;
        	}
        	      	
        	// A result of -1 is reported as the currency being in use; otherwise requery drops the
        	// deleted row.
        	if(db.deleteCurrency(c.getLong(0))==-1)        	 
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Delete_currency))
	            .setMessage(getString(R.string.This_currency_in_use))

	            .setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
	            .show();        	
        	else
        		c.requery();
        		
        	return true; 
        	
       case DEFAULT_CURRENCY:      	
    	   _defaultcurrency = c.getInt( 0);

			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = app_preferences.edit();
			// Stored under "Default_currency" in the default shared preferences; commit writes
			// before the relaunch starts.
			editor.putLong("Default_currency", _defaultcurrency);
			editor.commit();
			
			// The package's launch intent with FLAG_ACTIVITY_CLEAR_TOP closes activities above the
			// launcher activity, so the app returns to its start screen.
			Intent i = getBaseContext().getPackageManager()
	         .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
    	   return true;
        }
        return false;
 	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// NEW_CURRENCY_REQUEST doubles as this item's id, matched in onOptionsItemSelected.
		menu.add(0, NEW_CURRENCY_REQUEST, 0,getString(R.string.New_currency));

		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_QUIT:
			return true;
	    case NEW_CURRENCY_REQUEST:
	    	CreateCurrency();
	        return true;
		}	
		return false;
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == NEW_CURRENCY_REQUEST) {
            if (resultCode == RESULT_OK) {
            	// The returned _id indexes Iso4217Currency.values(); symbol and fraction digits
            	// come from java.util.Currency for that code, e.g. USD gives 2 digits, JPY 0.
            	long id = data.getExtras().getLong("_id");
            	Iso4217Currency[] cc = Iso4217Currency.values();
            	
            	db.insertCurrency(cc[(int)id].getFullName(),
            			cc[(int)id].name(),
            			Currency.getInstance(cc[(int)id].name()).getSymbol(),
            			Currency.getInstance(cc[(int)id].name()).getDefaultFractionDigits());
            		
            	c.requery();
            	
            }
        }
        else if (requestCode == EDIT_CURRENCY_REQUEST && resultCode == RESULT_OK)
        	c.requery();
    }
	
	public void CreateCurrency() {
	    try {
	        Intent i = new Intent(this, CurrencySelectList.class);
	        // The current row's id, or -1 when no row is current, as in an empty list.
	        i.putExtra("_id", c.isBeforeFirst() || c.isAfterLast() ? -1L : (long)c.getInt(0));
	        startActivityForResult(i, NEW_CURRENCY_REQUEST);
	    } catch (Exception e) {}		
	}		
	public void editCurrency(long id) {
	    try {
	        Intent i = new Intent(this, CurrencyCreate.class);
	        i.putExtra("_id", id);
	        startActivityForResult(i, EDIT_CURRENCY_REQUEST);
	    } catch (Exception e) {}
	}




	
	/**
	 * Draws each row itself: inflates currency_list_item when no view is recycled, moves the
	 * cursor to the row, shows column 1 as title, and shows the mark bitmap only where column 0
	 * equals the outer _defaultcurrency.
	 */
	public class CurrencyListAdapter extends SimpleCursorAdapter {
	    
	    private Context context;
	    private Cursor c;
	    private android.graphics.Bitmap mIcon1;
		public CurrencyListAdapter(Context context, int layout, Cursor c,
		        String[] from, int[] to) {
		    super(context, layout, c, from, to);
		    this.c=c;
		    this.context = context;
		    mIcon1 = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.mark);
		}
		
		public View getView(int pos, View inView, ViewGroup parent) {
		    View v = inView;
		    if (v == null) {
		        LayoutInflater inflater = (LayoutInflater) 
		                                   context.getSystemService(
		                                        Context.LAYOUT_INFLATER_SERVICE); 
		        v = inflater.inflate(R.layout.currency_list_item, null);
		      }
		    // This is the activity's cursor c, so other code must reposition it before reading, as
		    // the context menu handlers do.
		    c.moveToPosition(pos);
			String bookmark = c.getString(1);
			ImageView iv = (ImageView) v.findViewById(R.id.bimage);
			if(_defaultcurrency == c.getLong(0))
				iv.setImageBitmap(mIcon1);
			else
				iv.setImageBitmap(null);
			
			TextView bTitle = (TextView) v.findViewById(R.id.btitle);
			bTitle.setText(bookmark);		    
		    return v;
		}
		}
}
