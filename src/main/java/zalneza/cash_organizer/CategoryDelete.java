/*
 * Activity that deletes the category given by the "_id" extra. The parent row opens
 * CategorySelectList in mode 2, and the chosen id comes back through onActivityResult as the
 * replacement, shown as a path by showcat. On OK the transactions are moved to the replacement,
 * the category and its budget rows are deleted, and reload flags are stored in the default shared
 * preferences when any budget row went. Cancel finishes with RESULT_CANCELED and changes nothing.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CategoryDelete extends Activity {
	
	protected TextView new_cat_tv;
	protected TextView cat_del_tv;
	
	long 	_id;
	long	_new_id;
	long	_child_id;
	String 	_name;

	/**
	 * Never assigned in this class, so it stays 0 and the parent row always opens the picker.
	 */
	int _type;
	int _level;
	
	Cursor c;
	DBAdapter	db;
	
	protected static final int CATEGORY_REQUEST=1;

	public static final String ID="_id";
	public static String DESC;
	
	
    /** Called when the activity is first created. */
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_delete);

		Bundle extras = getIntent().getExtras();
		_id=extras.getLong("_id", -1);

 		db = Cash_Organizer.db;
		// Stays 0 until a replacement is picked. Confirming without picking one leaves the moved
		// transactions uncategorized.
		_new_id = 0;

		new_cat_tv = (TextView) findViewById(R.id.ParentTextView);
		new_cat_tv.setText("");
		
		cat_del_tv = (TextView) findViewById(R.id.DelCatTextView);
		
		createListeners();
		
		/**  on click ok button
		 */
		Button bDone = (Button) findViewById(R.id.bOK);
	    bDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				// CHANGE CATEGORY IN ALL TRANSACTION FROM _ID to _NEW_ID
				// DELETE _ID
				if(_new_id != _id){
					StringBuilder sql = new StringBuilder();
					sql.append("UPDATE Transactions SET Category_id=");
					sql.append(Long.toString(_new_id));
					sql.append(" WHERE Category_id=");			
					sql.append(Long.toString(_id));
					sql.append(";");
					db.db().execSQL(sql.toString());				
				}
				
				db.deleteCategory(_id);
				
				// DELETE ALL BUDGET WHERE CATEGORY ID
				long cnt = db.db().delete("Budget", "Category_id=?", new String[]{String.valueOf(_id)});
				// The reload flags are written only when at least one budget row was deleted.
				if(cnt>0){
					
						SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(CategoryDelete.this);						
						SharedPreferences.Editor editor = app_preferences.edit();					
						editor.putLong("Budget_reload", 1) ;
						editor.putLong("Scheduled_reload", 1) ;
						editor.commit();
				}
				
				Intent intent = new Intent();
				CategoryDelete.this.setResult(RESULT_OK, intent);					
				CategoryDelete.this.finish();					

			}				
		});
		
		/** on click bCancel button
		 */
				
		Button bCancel = (Button) findViewById(R.id.bCancel);
	    bCancel.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				CategoryDelete.this.setResult(RESULT_CANCELED);					
				CategoryDelete.this.finish();
				}
			});						
	    }

	
	/**
	 * Opens the picker in mode 2 and passes the id being deleted.
	 */
	private void select_category() {
		
		Intent i = new Intent(CategoryDelete.this, CategorySelectList.class);		
		int m = 2;
		i.putExtra("_mode", m);
		i.putExtra("_id", _id);
			
		startActivityForResult(i, CATEGORY_REQUEST);  
	}
	
	
	void createListeners() {
		
  	 LinearLayout parent_ll = (LinearLayout) findViewById(R.id.ParentLinearLayout);
    
    parent_ll.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View arg0) {

	        	if(_type==0) select_category();
        	}
    });
    

}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// See which child activity is calling us back.
	    if(requestCode == CATEGORY_REQUEST){

	        if (resultCode == RESULT_OK) {
	        	
	        	Bundle extras = data.getExtras();
	            extras.getLong("_cat_acc", 0);
	            // A result without "_id" sets the replacement to -1.
	            _new_id=extras.getLong("_id", -1);
	            
	            new_cat_tv.setText(showcat(_new_id));
	        }

	    }	
	}


	/**
	 * Builds a colon-separated path like the one in Category, but it stops climbing at a level-1
	 * row, so the income or expense root above it is left out; for example Lunch at level 2 under
	 * Food at level 1 gives "Food:Lunch".
	 */
	String showcat(long _catid)
	{
		Cursor cat = db.getAllCategory();

        if (cat.moveToFirst()) {
            do {
            	if(cat.getLong(0) == _catid){
            		String ps=cat.getString(1);
            		// prepend parent names up to the first level
            		while(true){
            			if(cat.getLong(2) == 0) break;
            			if(cat.getInt(5) == 1) break;

            			long par = cat.getLong(2);
            			cat.moveToFirst();
            			do{
	            			if(par == cat.getLong(0)){
	            				ps = cat.getString(1)+":"+ps;
	            				break;
	            			}

            			}while(cat.moveToNext ());
            			
            		}
            			
           			cat.close();
           			return ps;
            	}

           } while (cat.moveToNext ());
        }
		
		cat.close();
		return "";
	}
}
