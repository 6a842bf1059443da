/*
 * Creates or edits one project, a node in a tree where each row stores its parent id and a depth
 * level. With an ID extra, the row is loaded and shown; without one, the screen starts under the
 * SUBPROJID parent and opens the name dialog at once. The parent is chosen through
 * ProjectSelectList, and showproj displays it as a colon-joined path. On OK, saveProj rejects an
 * empty or duplicate sibling name, then updates or inserts the row; when the project moves,
 * setlevel recomputes the levels of its whole subtree. The saved id is returned to the caller.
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
import android.widget.TextView;

public class Project extends Activity {

	private static final int NAME_DIALOG_ID = 1;
	/**
	 * _id is -1 for a new project; _subproj_id is the chosen parent, where 0 means no new parent
	 * was chosen (edit) or the root (create).
	 */
	long _id,_subproj_id;
	String _name,_note;

	/**
	 * Copies of the row's columns 3 to 6, written back unchanged unless the parent changes.
	 */
	int  _Parent,_Child,_Type,_Level;
	
	public static final String ID = "_id";
    public static final String SUBPROJID = "_subproj_id";

    
	protected TextView name_tv;
	protected TextView parent_tv;
    protected static final int PROJECT_REQUEST = 2;
	
    Cursor c;
    DBAdapter db;
	boolean closedhidden;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project1);
       	
        Bundle extras = getIntent().getExtras();
        _id=extras.getLong(ID,-1);
        _subproj_id=extras.getLong(SUBPROJID,0);
        
        db = Cash_Organizer.db;
        
		this.name_tv = (TextView)this.findViewById(R.id.NameTextView);
		this.parent_tv = (TextView)this.findViewById(R.id.ParentTextView);
		createListeners();
		
		if(_id!=-1) {
	        // getProject's columns are read by position: 1 name, 2 note, 3 parent, 4 child, 5
	        // type, 6 level.
	        c=db.getProject(_id);	        
	        	c.moveToFirst();
	    	    _name=c.getString(1);
	    	    _note=c.getString(2);
	    	    _Parent=c.getInt(3);
	    	    _Child=c.getInt(4);
	    	    _Type=c.getInt(5);
	    	    _Level=c.getInt(6);
	    	    c.close();
	    	    name_tv.setText(_name);
	    	    parent_tv.setText(showproj(_Parent));
		} else {
			name_tv.setText("");
			parent_tv.setText(showproj(_subproj_id));
			// A new project has no name yet, so the name dialog opens immediately.
			showDialog(NAME_DIALOG_ID);
		}
		
        Button bDone = (Button)findViewById(R.id.bOK);
        bDone.setOnClickListener(new View.OnClickListener(){
        	@Override
           	public void onClick(View v) {
        	// When saveProj returns false it has already shown an alert, and the screen stays open
        	// for correction.
        	if(saveProj()) {
            Intent intent = new Intent();
            intent.putExtra(ID, _id);
            setResult(RESULT_OK, intent);
            finish();
        	}
        }
        });
        
        Button bCancel = (Button)findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setResult(RESULT_CANCELED);
				finish();
			}
        });
		
	}

    void createListeners() {
    	
      	LinearLayout name_ll = (LinearLayout)this.findViewById(R.id.NameLinearLayout);
    	LinearLayout parent_ll = (LinearLayout)this.findViewById(R.id.ParentLinearLayout);
    	
    	name_ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v){
	   			showDialog(NAME_DIALOG_ID);
	   		}
	   		});

    	parent_ll.setOnClickListener(new View.OnClickListener(){
  			public void onClick(final View v){
  				select_project();
  	   		}
  	   		});
    	
    }
    
	private void select_project() {
		Intent i = new Intent(this, ProjectSelectList.class);
        // Sends mode 2 as a long extra together with this project's id; ProjectSelectList decides
        // what they mean.
        long m=2;
		i.putExtra("_mode", m);
        i.putExtra("_id", _id);
		startActivityForResult(i, PROJECT_REQUEST);
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case PROJECT_REQUEST:
			if (resultCode == RESULT_OK) {
	        	// The picked id becomes the pending parent, which saveProj uses; a missing extra
	        	// gives 0.
	        	_subproj_id=data.getExtras().getLong(ID,0);
	        	parent_tv.setText(showproj(_subproj_id));
			}
			break;
		}
	}
	
    
	@Override
	protected Dialog onCreateDialog(final int itemId) {
		Dialog _d = null;
		switch (itemId) {
		case NAME_DIALOG_ID:
			// onCreateDialog builds this dialog once and showDialog reuses it, so the OK handler
			// writes the cleaned name back into input for the next opening.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.Name);
            final EditText input;

            input = new EditText(this);
            input.setEnabled(true);
            input.setSingleLine();
            input.setWidth(300);
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setText(_name);
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {

                            // Button OK
                        	String newdesc = input.getText().toString();
                        	// Uses the same character stripping as the payee screen; a name that
                        	// ends up empty is caught later by saveProj.
                        	newdesc = newdesc.trim().replace("[", "").replace("]",
                                    "").replace("~", "").replace(";", "")
                                    .replace(":", "").replace("\"", "")
                                    .replace("/", "").replace("\\", "")
                                    .replace("^", "");
                        			_name = newdesc;
                            input.setText(_name);
                            name_tv.setText(_name);
                            dialog.dismiss();
                        }
                    });
            alert.setNegativeButton(getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            // Canceled.
                            dialog.cancel();
                        }
                    });
            _d=alert.create();
            {
            	// A final copy lets the focus listener reach the dialog's window.
            	final Dialog __d = _d;
                input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
       			@Override
    			public void onFocusChange(final View v,
    					final boolean hasFocus) {
    				// Forces the soft keyboard to show when the name field gains focus.
    				if (hasFocus) {
    					__d.getWindow().setSoftInputMode(
    							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    				}				
       			}
       			});
            }
			break;
		}

		return _d;
	}
	
    /**
     * Finds the row with id _pid, then climbs parent links (column 3) until it reaches parent 0.
     * Each step rescans from the first row to find the parent and prefixes that parent's name. For
     * example, C under B under A gives "A:B:C". The method returns "" when no row matches. It also
     * clears parent_tv, which the caller then sets.
     */
    String showproj(long _pid) {
        long par;
        String ps;

    	Cursor proj = db.getAllProjects();
        if (proj.moveToFirst()){
        	parent_tv.setText("");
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
    
    protected boolean saveProj() {
    	
        // The check reads the displayed name, which the dialog already cleaned.
        if (this.name_tv.length() == 0) {
        	new AlertDialog.Builder(this)
        	.setMessage(getString(R.string.Empty_name))
            .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            }).show();
			return false;
        } else {
        	_name = (String) this.name_tv.getText();
    
    		// Test if project name is already used
    		if(_id!=-1) {
                // Test if project name is already used in same level
                Cursor pc = db.getProjectByParentId(_subproj_id!=0 ? _subproj_id : _Parent);
         	    if(pc.moveToFirst()) {
         	    	do {
         	    		if(pc.getString(1).equals(_name)&& pc.getLong(0)!=_id){
                new AlertDialog.Builder(this)
                .setMessage(getString(R.string.This_name_in_use))
                .setPositiveButton(getString(R.string.Close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                dialog.cancel();
                            }
                        })
                .show();
                        pc.close(); return false;
        }
         	       } while(pc.moveToNext());
         	    }
         	    pc.close();
    			// When moving under a new parent, the level becomes the parent's level plus one,
    			// and setlevel pushes the change down. For example, parent level 2 gives this
    			// project 3 and its children 4. If the parent row is gone, nothing is saved.
    			if(_subproj_id!=0) {
    				Cursor subproj=db.getProject(_subproj_id);
    				if(subproj.moveToFirst()) {
    					int _l=subproj.getInt(6);
    					subproj.close();
   	    			db.updateProject(_id, _name, _note, _subproj_id, _Child, _Type, _l+1);
   	        		setlevel(_id,_l+1);
       	        	} else return false;
    			} else 
       	    db.updateProject(_id, _name, _note, _Parent, _Child, _Type, _Level);		} else {
    			// For a new project, a root entry gets parent 0 and level 0; otherwise the
    			// parent's level plus one is used, as in the edit path.
    			if(name_uniq(_subproj_id,_name)) {
    				if(_subproj_id!=0) {
      				Cursor subproj=db.getProject(_subproj_id);
    				if(subproj.moveToFirst()) {
    					int _l=subproj.getInt(6);
    					subproj.close();
   	    				_id = db.insertProject(_name, "", _subproj_id, 0, 0, _l+1);
   	        			} else return false;
    				} else
    					_id = db.insertProject(_name, "", 0, 0, 0, 0);
    		    } else {
    		    	new AlertDialog.Builder(this)
    		    	 .setMessage(getString(R.string.This_name_in_use))
    		    	 .setPositiveButton(getString(R.string.Close),
    		    	 new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.cancel();
						}
					}).show();
    		    	return false;
    		}
    		}
        	return true;
        }
    }

    /**
     * Scans the children of _subproj_id and returns false as soon as one is named _name, true when
     * none match.
     */
    protected boolean name_uniq(long __subproj_id, String __name) {

        Cursor pc = db.getProjectByParentId(_subproj_id);
 	    if(pc.moveToFirst()) {
 	    	do {
                if(pc.getString(1).equals(_name)) {	pc.close(); return false; }

	       } while(pc.moveToNext());
		}
          pc.close();
          return true;
    }
    

    /**
     * Sets the Level of every direct child of _pid to _l+1 in one SQL statement, then recurses
     * into each child, so each deeper generation gets one more. It returns whether _pid had any
     * children; leaves end the recursion.
     */
    protected boolean setlevel(long _pid, final int _l) { 

        Cursor spc = db.getProjectByParentId(_pid);
   	    if(spc.moveToFirst()) {
   	    	db.db().execSQL("UPDATE Project SET Level="+ Integer.toString(_l+1) +" WHERE Parent="+Long.toString(_pid)+";"); 
   	    	do {
   	    		setlevel(spc.getLong(0), _l+1);
   	    	} while(spc.moveToNext());
   	    	spc.close();
   	    	return true;
   	    }
   	    spc.close();
      	return false;
    }
  }
