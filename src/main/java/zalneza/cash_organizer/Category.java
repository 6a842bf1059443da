/*
 * Activity that either edits an existing category or creates a new one, chosen by the "_id" extra
 * (-1 means new). onCreate loads the row or the parent row, fills the name, the parent path and
 * the type radio buttons, and opens the name dialog at once for a new category. The name dialog,
 * the radio buttons and the category picker (CategorySelectList, reached through select_category
 * and answered in onActivityResult) all change the shared fields _name, _type and _parent_id. The
 * OK button runs saveCat, which works out parent, child and level from _type, rejects duplicate
 * sibling names, and then updates or inserts the row before returning RESULT_OK.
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
import android.widget.RadioButton;
import android.widget.TextView;

public class Category extends Activity {
	
	protected TextView name_tv;
	protected TextView parent_tv;
	
	/**
	 * Row id of the category being edited, or -1 when a new one is being created.
	 */
	long _id;
	long _parent_id;
	long _child_id;
	String _name;
	String _Note;

	/**
	 * Type code driven by the radio buttons: 1 income, 2 expense, 0 subcategory; saveCat replaces
	 * 0 with the parent's own type before writing.
	 */
	int _type;
	/**
	 * Depth written to the row: 1 for a category directly under the income or expense root, parent
	 * level plus one for a subcategory.
	 */
	int _level;
	
	Cursor c;
	DBAdapter	db;
	
	private RadioButton incomeRB;
	private RadioButton expenseRB;
	private RadioButton subcatRB;

	
	/**
	 * Request code for the picker, matched in onActivityResult.
	 */
	protected static final int CATEGORY_REQUEST=1;

	
	private static final int NAME_DIALOG_ID = 1;
	private static final int NOTE_DIALOG_ID = 2;

	public static final String ID="_id";
	public static final String PARENTID="_parent_id";
	public static String DESC;
	
	
    /** Called when the activity is first created. */
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		Bundle extras = getIntent().getExtras();
		_id=extras.getLong("_id", -1);
		_parent_id=extras.getLong("_parent_id", -1);

		name_tv = (TextView) findViewById(R.id.NameTextView);
		parent_tv = (TextView) findViewById(R.id.ParentTextView);
		incomeRB = (RadioButton) findViewById(R.id.IncomeRadioButton);
		expenseRB = (RadioButton) findViewById(R.id.ExpenceRadioButton);	
		subcatRB = (RadioButton) findViewById(R.id.SubcatRadioButton);
		
		createListeners();
		
		// Shared adapter owned by Cash_Organizer; it must be open before this screen starts,
		// because every later step queries it.
		db = Cash_Organizer.db;

		// edit existing category
		if(_id!=-1){

			c=db.getCategory(_id);
			c.moveToFirst();
			
			_name = c.getString(1);
			
			_level = 1;
			
			// The row's parent, child and level are read only when the caller also passed a parent
			// id; otherwise _parent_id stays -1 and _level stays 1, so the row is shown as top
			// level.
			if(_parent_id!=-1){
				_parent_id=c.getLong(2);
				_child_id=c.getLong(3);
				_level = c.getInt(5);
			}
			
			int _t= c.getInt(4);
			c.close();
			
			name_tv.setText(_name);
			
			// Any level other than 1 counts as a subcategory: the parent path is shown and the
			// subcategory button is checked, with _type set to 0.
			if(_level!=1){
				_type=0;
				parent_tv.setText(showcat(_parent_id));
				subcatRB.setChecked(true);
			}
			else
			{
				_type=_t;
				
				parent_tv.setText("");
				if(_t==2) expenseRB.setChecked(true);
				else if(_t==1) incomeRB.setChecked(true);
				
			}
			
			
		}
		// new category or subcategory
		else{
			name_tv.setText("");

			// A new entry under a parent becomes a subcategory when the parent's level is above 0;
			// under a level-0 parent it takes the parent's income or expense type instead.
			if(_parent_id >0){
				
				c=db.getCategory(_parent_id);
				c.moveToFirst();
				_type = c.getInt(4);
				_level = c.getInt(5);
				c.close();
				if(_level>0){
					_type=0;
					parent_tv.setText(showcat(_parent_id));
					subcatRB.setChecked(true);
				}	
				else{
					parent_tv.setText("");
					if(_type==2) expenseRB.setChecked(true);
					else if(_type==1) incomeRB.setChecked(true);
				}
			}
			else
			{
				parent_tv.setText("");
				// With no parent given, a new category defaults to income.
				_type = 1;
				incomeRB.setChecked(true);
			}
			showDialog(NAME_DIALOG_ID);
		}

		
		
		/**  on click ok button
		 */
		Button bDone = (Button) findViewById(R.id.bOK);
	    bDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				// On a failed save the screen stays open; saveCat has either shown a message or
				// returned without one when a lookup found nothing.
				if(saveCat()){
					Intent intent = new Intent();
					Category.this.setResult(RESULT_OK, intent);					
					Category.this.finish();
				}
				
			}
			
		});
		
		/** on click bCancel button
		 */
				
		Button bCancel = (Button) findViewById(R.id.bCancel);
	    bCancel.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				Category.this.setResult(RESULT_CANCELED);					
				Category.this.finish();
				}
			});						
	    }


	/**
	 * Maps the checked radio button to _type; choosing subcategory also opens the picker at once
	 * so a parent can be chosen.
	 */
	public void setType(){

		if(incomeRB.isChecked()){
			_type=1;
		}
		else if(expenseRB.isChecked() ){
			_type=2;
		}
		else if(subcatRB.isChecked() ){
			_type=0;
			select_category();
		}			
	}
	
	/**
	 * Opens CategorySelectList in mode 2 and passes this category's id, which is -1 for a new
	 * category.
	 */
	private void select_category() {
		
		Intent i = new Intent(Category.this, CategorySelectList.class);		
		int m = 2;
		i.putExtra("_mode", m);
		i.putExtra("_id", _id);

		startActivityForResult(i, CATEGORY_REQUEST);  
	}
	
	
	/**
	 * Returns true only after a row was written. For type 1 or 2 the parent is the row returned
	 * for "Income" or "Expence" with level 1; for type 0 the chosen parent gives both type and
	 * level.
	 */
	protected boolean saveCat()
	{
		
		// An empty name is refused with a message before any database work.
		if(name_tv.length()==0){
			showmess(getString(R.string.Empty_name));	
			return false;
		}
		else
		{
		
			_name = (String) name_tv.getText();
			
			if(_type==1){
				
				Cursor pcc = db.getCategoryId("Income");
				boolean found = pcc.moveToFirst();
				if(found){
					_parent_id =  pcc.getInt(0);
					_child_id=0;
					_level = 1;
				}
				pcc.close();
				if(!found)
					return false;
			}
			else if(_type==2){		
				Cursor pcc = db.getCategoryId("Expence");
				boolean found = pcc.moveToFirst();
				if(found){
					_parent_id =  pcc.getInt(0);
					_child_id=0;
					_level = 1;
				}
				pcc.close();
				if(!found)
					return false;
			}
			else if(_type==0){
				Cursor pcc = db.getCategory(_parent_id);
				boolean found = pcc.moveToFirst();
				if(found){
					_child_id=0;
					_type=pcc.getInt(4);
					_level = pcc.getInt(5)+1;
				}
				pcc.close();
				if(!found)
					return false;	
			}
			
			// Edit
			if(_id != -1){
				
			
				// Sibling names must be unique under one parent; the row being edited is skipped
				// by comparing ids so that it can keep its own name.
				Cursor cc = db.getAllCategoryByParentId(_parent_id);
				
				
				
				if(cc.moveToFirst()){
					do{
						if(cc.getString(1).equals(_name) && cc.getLong(0)!=_id){
							cc.close();
							showmess(getString(R.string.This_name_in_use));
							return false;
						}
					}while (cc.moveToNext());
				}
				cc.close();
				
				// A category can't be its own parent or child; this uses the same message as a
				// duplicate name.
				if( (_id == _parent_id) ||(_id == _child_id) ){
					
					showmess(getString(R.string.This_name_in_use));
					return false;					
				}
				
				db.updateCategory(_id, _name, _parent_id, _child_id,_type, _level);
				
			}
			// New category
			else {
				
				// For a new row any sibling with an equal name, compared case-sensitively, blocks
				// the insert.
				Cursor cc = db.getAllCategoryByParentId(_parent_id);
				
				if(cc.moveToFirst()){
					do{
						if(cc.getString(1).equals(_name)){
							cc.close();
							showmess(getString(R.string.This_name_in_use));
							return false;
						}
					}while (cc.moveToNext());
				}
				cc.close();
				
				db.insertCategory(_name, _parent_id, _child_id,_type, _level);
			}								
			return true;
		}		
	}
	
	protected boolean setlevel(long _pid, int _l){
		
		Cursor spc = db.getProjectByParentId(_pid);
		if(spc.moveToFirst()){
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE Project SET Level=");
			sql.append(Integer.toString(_l+1));
			sql.append(" WHERE Parent=");			
			sql.append(Long.toString(_pid));
			sql.append(";");
			db.db().execSQL(sql.toString());		
			
			do{
				setlevel(spc.getLong(0), _l+1);			
			}while(spc.moveToNext());
			return true;
		} 
		else
			return false;
	}
	
	/**
	 * Clicking the name row reopens the name dialog; the parent row only opens the picker while
	 * _type is 0.
	 */
	void createListeners() {
		
   	 LinearLayout name_ll = (LinearLayout) findViewById(R.id.NameLinearLayout);
  	 LinearLayout parent_ll = (LinearLayout) findViewById(R.id.ParentLinearLayout);
  	 
	    name_ll.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
	    
   	    	showDialog(NAME_DIALOG_ID);
        }
    });
    
    
    parent_ll.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View arg0) {

	        	if(_type==0) select_category();
        	}
    });
    
	incomeRB.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {

        	setType();
		}
	});

	expenseRB.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
			setType();
		}
	});
	
	subcatRB.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
			setType();
		}
	});

}
	
	
	/**
	 * showDialog creates each dialog once and reuses it, so the name box is filled from _name only
	 * when first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	
	 final EditText input;
	 Dialog dialog = null;
	 final Dialog _d;
	 
	  switch(id) {
	  	
	    case NAME_DIALOG_ID:

	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    	alert.setTitle(R.string.Name);

	    	input = new EditText(this);
	    	input.setEnabled(true);
	        input.setSingleLine();
	        input.setWidth(300);
	        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );	

	        input.setText(_name);			    

	    	alert.setView(input);
			alert.setPositiveButton( getString(R.string.Ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			
			// The typed name is trimmed and the characters [ ] ~ ; : " / \ ^ are removed; for
			// example "  Food:Out " becomes "FoodOut". Removing ":" keeps names apart from the
			// colon-separated paths built by showcat.
			String	newdesc = input.getText().toString();
			String newdesc0=newdesc;
		  		  
		  		  newdesc0 = newdesc0.trim();

				// remove reserved characters
				newdesc0 = newdesc0.replace("[", "");
				newdesc0 = newdesc0.replace("]", "");
				newdesc0 = newdesc0.replace("~", "");
				newdesc0 = newdesc0.replace(";", "");
				newdesc0 = newdesc0.replace(":", "");			      
				newdesc0 = newdesc0.replace("\"", "");
				newdesc0 = newdesc0.replace("/", "");
				newdesc0 = newdesc0.replace("\\", "");
				newdesc0 = newdesc0.replace("^", "");
				
				_name = newdesc0;
				name_tv.setText(_name);
		        
    			}
  		  });
		  
		  alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		  
		  public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
		    	
		    }
		 });

			_d = alert.create();

			// show the soft keyboard when the input gets focus
			input.setOnFocusChangeListener( new View.OnFocusChangeListener()
			    {
				public void onFocusChange( View v, boolean hasFocus )
				    {
				    if ( hasFocus )
				    	_d.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
				    }
				});
			
			
		    dialog = _d;
		    break; 


	    case NOTE_DIALOG_ID:

	    	AlertDialog.Builder alert_note = new AlertDialog.Builder(this);

	    	alert_note.setTitle(getString(R.string.Note));
	   	    	    	
	    	EditText input_note = new EditText(this);
	    	input_note.setEnabled(true);
	        input_note.setWidth(300);

	        input_note.setText(_Note);			    

	        alert_note.setView(input_note);

	        alert_note.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

		    	  
		  		  public void onClick(DialogInterface dialog, int whichButton) {
		    	}
		  
		    });

		    alert_note.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	    
			    public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
				}
		    });

		    dialog = alert_note.create();
		    break; 

	    }

	    return dialog;
}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// See which child activity is calling us back.
	    if(requestCode == CATEGORY_REQUEST){

	        if (resultCode == RESULT_OK) {
	        	
	        	Bundle extras = data.getExtras();
	            extras.getLong("_cat_acc", 0);
	            // The picker's "_id" becomes the parent; when it comes back as -1 the category
	            // falls back to type income.
	            _parent_id=extras.getLong("_id", -1);
	            
	            parent_tv.setText(showcat(_parent_id));
	            if(_parent_id==-1){
	            	incomeRB.setChecked(true);
	            	_type=1;
	            }
	        }

	    }	
	}

	
	/**
	 * Builds the full path of a category by following the parent column up to a row whose parent
	 * is 0, for example "Expence:Food:Lunch" for Lunch under Food under Expence. Returns "" when
	 * the id is not found.
	 */
	String showcat(long _catid)
	{
		Cursor cat = db.getAllCategory();

        if (cat.moveToFirst()) {
            do {
            	if(cat.getLong(0) == _catid){
            		String ps=cat.getString(1);
            		while(cat.getLong(2) != 0){
            			
            			long par = cat.getLong(2);
            			// Each step rewinds the cursor and scans the whole table again to find the
            			// parent row, so the cost grows with depth times row count.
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
	
	/**
	 * Shows a plain message box whose only button closes it.
	 */
	void showmess(String _mess)
	{
	    new AlertDialog.Builder(this)
	    .setMessage(_mess) 
	    .setPositiveButton(getString(R.string.Close),  new DialogInterface.OnClickListener() { 
	      public void onClick(DialogInterface arg0, int arg1) { 
	      arg0.cancel(); 
	      } 
	     }).show();
	}

}
