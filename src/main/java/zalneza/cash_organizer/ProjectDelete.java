/*
 * Deletes one project after letting the user choose a replacement for its transactions. The ID
 * extra names the project to remove; the replacement is picked through ProjectSelectList and shown
 * as a colon-joined path. On OK, transactions that point at the deleted id are switched to the
 * replacement with a direct SQL update, then the row is removed with deleteProject. RESULT_OK
 * tells the caller to refresh.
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

public class ProjectDelete extends Activity {

	/**
	 * _new_id is the replacement project, and stays -1 until one is picked.
	 */
	long _id,_new_id,_child_id;
	String _name;
	int _level;
	
	public static final String ID = "_id";
	public static String DESC;

    protected TextView new_proj_tv;
    protected TextView proj_del_tv;
    protected static final int PROJECT_REQUEST = 1;
	
    Cursor c;
    DBAdapter db;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_delete);
       	
        _id=getIntent().getExtras().getLong(ID,-1);
        
        db = Cash_Organizer.db;
        
        _new_id=-1;
        
    	this.new_proj_tv = (TextView)this.findViewById(R.id.ParentTextView);
		new_proj_tv.setText("");
    	this.proj_del_tv = (TextView)this.findViewById(R.id.DelCatTextView);

		createListeners();
		
        Button bDone = (Button)findViewById(R.id.bOK);
        bDone.setOnClickListener(
        		new View.OnClickListener(){
            	@Override
               	public void onClick(View v) {
            		// The update is skipped only when the replacement equals the deleted project.
            		// With nothing picked, transactions get Project_id -1.
            		if(_new_id!=_id) db.db().execSQL("UPDATE Transactions SET Project_id="+ Long.toString(_new_id) +" WHERE Project_id="+Long.toString(_id)+";");
            	    db.deleteProject(_id);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
        }});
        
        Button bCancel = (Button)findViewById(R.id.bCancel);
		bCancel.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						setResult(RESULT_CANCELED);
						finish();
		}});
		
	}

	private void select_project() {
		Intent i = new Intent(this, ProjectSelectList.class);
        long m=2;
		// Uses the same mode 2 and id extras as the project editor's parent picker.
		i.putExtra("_mode", m);
        i.putExtra("_id", _id);
		startActivityForResult(i, PROJECT_REQUEST);
	}
	
    void createListeners() {
    	
    	LinearLayout parent_ll = (LinearLayout)this.findViewById(R.id.ParentLinearLayout);
    	
    	parent_ll.setOnClickListener(new View.OnClickListener(){
  			public void onClick(final View v){
  				select_project();
  	   		}
  	   		});
    	
    }
    

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case PROJECT_REQUEST:
			if (resultCode == RESULT_OK) {
	        	// A reply without an id leaves the replacement as -1.
	        	_new_id=data.getExtras().getLong(ID,-1);
	        	new_proj_tv.setText(showproj(_new_id));
			}
			break;
		}
	}	

    
    /**
     * Builds the same colon-joined path as Project.showproj, for example "A:B:C", or "" when _pid
     * matches no row. It clears new_proj_tv first.
     */
    String showproj(long _pid) {
       	long par;
       	String ps;
       	
    	Cursor proj = db.getAllProjects();
        if (proj.moveToFirst()){
        	new_proj_tv.setText("");
        	do {
        		if(proj.getLong(0)==_pid) {
        	    	ps = proj.getString(1);        
        	    	while(proj.getLong(3)!=0) {
        	    		par=proj.getLong(3);
        	    		proj.moveToFirst();
        	    		while(par!=proj.getLong(0)) {
        	    			proj.moveToNext();}
        	    		ps = proj.getString(1) + ":" + ps;
        	    	}
        		    proj.close();
        		    return ps;
       	    	}   
        	} while (proj.moveToNext());
        }
        proj.close();
        return "";
    }
    
 }
