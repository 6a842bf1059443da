/*
 * Shows the splits of one transaction in a list, read through the shared database adapter using
 * the transaction id passed in the starting intent. fillData queries the splits into a cursor,
 * binds it to a cursor-backed adapter when rows exist, and closes the previous cursor once nothing
 * uses it; onDestroy closes whatever remains open. A long press on a row moves the shared cursor
 * to that row and then either opens the Split screen to edit it or deletes it and requeries. The
 * options menu opens Split for a new split, and a successful result from Split reloads the list.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SplitList extends ListActivity {
	/**
	 * Current split cursor; the context menu handlers move it to the pressed row and read column 0
	 * as the split id.
	 */
	Cursor c;
	Cursor cat;
	Cursor proj;
	DBAdapter db;
	private long _id;
	private long _Project_id;
	private long _Category_id;
	private long _Amount;
	private String _Note;
	public static final String ID =  "_id";
	/**
	 * Menu.FIRST is 1, so these context and options item ids are 1, 2 and 3.
	 */
	private static final int EDIT_SPLIT = Menu.FIRST;
	private static final int DELETE_SPLIT = Menu.FIRST + 1;
	private static final int MENU_QUIT = Menu.FIRST + 2;
	/**
	 * Request codes for startActivityForResult; NEW_SPLIT_REQUEST doubles as the options item id,
	 * so one value both selects the item and tags its result.
	 */
	private static final int EDIT_SPLIT_REQUEST = 4;
	SplitListAdapter adapter;
	int newid;
    private static final int NEW_SPLIT_REQUEST = 5;
	
/**
 * onCreate - Initialise le layout, fill data (fillData()), ecouteurs des boutons "OK", "Cancel"
 */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.split_list);
            getListView().setEmptyView(findViewById(R.id.empty));
            Bundle extras = getIntent().getExtras();
            // The starting intent must carry extras; if it has no ID entry, _id becomes -1.
            _id = extras.getLong(ID, -1);
			db = Cash_Organizer.db;
			fillData(_id);
			
            Button bSplit = (Button) findViewById(R.id.SplitButton);
            // The split button is relabelled to lead back to the transaction and only closes this
            // screen.
            bSplit.setText("Transaction");
            bSplit.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                    finish();
          }

});		
            
final Button bYes = (Button) findViewById(R.id.bOK);
            
            bYes.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                    //  News Record Created or update record
                    if( _id != -1){
                  
                          final Intent intent = new Intent();
                          setResult(RESULT_OK, intent);
                  }
                          else{
                        final Intent intent = new Intent();
                              setResult(RESULT_OK, intent);
                  }
                    finish();
              }


});
                
final Button bCancel = (Button) findViewById(R.id.bCancel);
            
            bCancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                              finish();
              }


});
        

registerForContextMenu(getListView());
}
  
/**
 * Keeps the previous cursor so it can be closed after the swap. If the query returns no rows, no
 * new adapter is built and the list keeps its old adapter, or shows the empty view if there is
 * none. Example: on the first call old is null and nothing is closed; on a later call with rows,
 * the new adapter holds the new cursor, so the old one is closed.
 */
private void fillData(long _transId) {
    Cursor old = c;
    c = db.getTransSplitByTrans(_transId);
  if (c.getCount() != 0)
  {
  	adapter = new SplitListAdapter(this,c);
        setListAdapter(adapter);
  }
  if (old != null && (adapter == null || adapter.getCursor() != old)) {
        old.close();
  }
}

  @Override
  protected void onDestroy() {
        // The adapter's cursor can differ from c when the latest query returned no rows, so both
        // are checked.
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
              adapter.getCursor().close();
        }
        if (c != null && !c.isClosed()) {
              c.close();
        }
        super.onDestroy();
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
     AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) menuInfo;
     // Positions the cursor on the long-pressed row; the item handler moves it again from its own
     // menu info.
     c.moveToPosition(info.position);
     menu.setHeaderTitle("Split");
     menu.add(0, EDIT_SPLIT, 0, "Edit Split");
     menu.add(0, DELETE_SPLIT, 0, "Delete Split");
     menu.add(0, MENU_QUIT, 0, "Quit");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
     super.onContextItemSelected(item);

     switch (item.getItemId()) {
        case EDIT_SPLIT:
           try {
              AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
           c.moveToPosition(mi.position);
           Intent i = new Intent(this, Split.class);    		
		// Column 0 is taken as the split id and passed as a long under ID.
		i.putExtra(ID, (long) c.getInt(0));
                    i.putExtra("Transaction_id", _id);
           startActivityForResult(i, EDIT_SPLIT_REQUEST);
           }
           catch (Exception ex) {
              getApplicationContext();
   ex.toString();
           }
           return true;

        case DELETE_SPLIT:
           AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        c.moveToPosition(mi.position);
           // Deletes by the row's column 0, then requery refreshes the same cursor the adapter
           // observes, so the list updates without calling fillData.
           db.deleteTransSplit(c.getInt(0));
           c.requery();
           return true;
     }
     
     return false;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
     menu.add(0, NEW_SPLIT_REQUEST, 0, "New Split").setIcon(R.drawable.icon);
     menu.add(0, MENU_QUIT, 0, "Quit");
     return true;     
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
     Intent i;
  
     switch (item.getItemId()) {
        case NEW_SPLIT_REQUEST:
              i = new Intent(this, Split.class);
          
              i.putExtra(ID, -1);
          i.putExtra("Transaction_id", _id);

              startActivityForResult(i, NEW_SPLIT_REQUEST);
              return true;
        case MENU_QUIT:
              // Quit is consumed here without any further action.
              return true;
     }

     return false;    
  }
  
@Override
@SuppressWarnings("deprecation")
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         //  Requete Nouveau Split
         if (requestCode == NEW_SPLIT_REQUEST) {
                if (resultCode == RESULT_OK) {
                	fillData(_id);
             }
                 else {
                         super.onActivityResult(requestCode, resultCode, data);
             }
         }
         
         if (requestCode == EDIT_SPLIT_REQUEST) {
             if (resultCode == RESULT_OK) {
                     fillData(_id);
         }
             else {
                     super.onActivityResult(requestCode, resultCode, data);
         }
     }
         
         if (requestCode == DELETE_SPLIT) {
             if (resultCode == RESULT_OK) {
                     fillData(_id);
         }
             else {
                     super.onActivityResult(requestCode, resultCode, data);
         }
     }
     
}
  
public class SplitListAdapter extends CursorAdapter {
    //original cursor  
    private Cursor mCursor;  
    // our layout inflater
    private final LayoutInflater mInflater;
    
    private Context mContext;
    
    // Constructor 
    public SplitListAdapter(Context context, Cursor c) {  
        // The true flag turns on auto-requery, so the list follows content changes in the cursor.
        super(context, c,true);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }  
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {      
            TextView t = (TextView) view.findViewById(R.id.TextView01); 
            // Column 5 fills the first text field, and column 2 is shown as an amount.
            t.setText(cursor.getString(5));
        
            TextView tBal = (TextView) view.findViewById(R.id.TextView02);
            // Amounts are stored in hundredths; for example 1250 becomes 12.5 before formatting
            // with Cash_Organizer.twoD.
            tBal.setText(Cash_Organizer.twoD.format(cursor.getLong(2) / 100.0));

    }
    
    @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Inflates the shared list item layout without attaching it to the parent;
                // bindView fills in its text.
                final View view = mInflater.inflate(R.layout.accountlistitem, parent, false);

                return view;
        }

    }

}
