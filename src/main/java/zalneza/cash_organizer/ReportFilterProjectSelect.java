/*
 * Lets the user pick which projects a report includes and returns that choice to the calling
 * activity. onCreate reads three extras (project ids, names, selection flags). fillData and
 * orderData load an "<Unassigned>" row and every project from the database into
 * ProjectCustomAdapter, then sort the rows so each parent sits above its subprojects. List taps
 * toggle each row's check flag. On OK the flags are written back into the selection array, indexed
 * like the project-id extra, and returned under PROJECT_SELECTIONS, where an all-false array
 * stands for every project; Cancel returns RESULT_CANCELED with no data.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportFilterProjectSelect extends ListActivity{

	private ProjectCustomAdapter mAdapter;
	/**
	 * Position of the row last tapped, stored by the adapter's setSelectedPosition.
	 */
	int selectedPos=0;
    
    public static final String ID = "_id";

	public static final String PROJECT_IDS= "_projid";			//map ids of the projects to be reported
	public static final String PROJECT_LIST = "_projlist";		//list description of all projects available 
	public static final String PROJECT_SELECTIONS = "_proj_selections";		//List flag whether project is included in the report

	/**
	 * Dialog ids passed to showDialog by saveas_account_group and rename_account_group.
	 */
	private static final int SAVEAS_DIALOG_ID = 2001;
	private static final int RENAME_DIALOG_ID = 2002;
	/**
	 * Item ids for the two options-menu entries, matched in onOptionsItemSelected.
	 */
	private static final int SELECT_ALL_PROJECTS = Menu.FIRST+4;
	private static final int DESELECT_ALL_PROJECTS = Menu.FIRST+5;

	DBAdapter db;

	/**
	 * Name of the account group being edited; onCreate sets it to the All_accounts string, and
	 * save and rename do nothing while it holds that label.
	 */
	String selectedAccGroup;

	long _id;
	boolean datachanged,sortchanged;
	/**
	 * Project cursor opened and closed inside orderData.
	 */
	Cursor c;
	int newid;

	private long []_projid;
	String [] _projlist;
	/**
	 * Index 0 belongs to the "<Unassigned>" row and index i+1 to row i of db.getAllProjects(), so
	 * the array needs at least one more entry than that cursor has rows.
	 */
	boolean [] _proj_selections;
	long _acgId;

    TextView filter_tv;	
	LinearLayout filter_ll; 	
	Spinner filterSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // All three extras are read without checks, so the caller must supply them.
        Bundle extras = getIntent().getExtras();
		_projid = extras.getLongArray(PROJECT_IDS);
		_projlist = extras.getStringArray(PROJECT_LIST);
		_proj_selections = extras.getBooleanArray(PROJECT_SELECTIONS);
                
        setContentView(R.layout.accountgroup_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        filter_tv = (TextView) findViewById(R.id.FilterTextView);
        
        db = Cash_Organizer.db;
        
        // If loading fails, the error is only logged under the tag "db"; the screen still opens,
        // but the filter label is left unset.
        try {
        	fillData();           	
        	selectedAccGroup = getString(R.string.All_accounts);
        	filter_tv.setText(selectedAccGroup);
        }catch(Throwable e) {
        	Log.e("db",e.toString());
        }
        
        datachanged = false;
        sortchanged = false;
        filter_ll = (LinearLayout) findViewById(R.id.LinearLayout02);
        // The account-group filter row of the shared layout is hidden because this screen only
        // selects projects.
        filter_ll.setVisibility(View.GONE);
        
        TextView _title_tv = (TextView) findViewById(R.id.ReportFilterTextView);
        _title_tv.setText(getString(R.string.Project_select));
        
        getListView().setTextFilterEnabled(true);                
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each tap flips the row's check flag; setCheck does not call notifyDataSetChanged
            // itself, so the refresh here comes from setSelectedPosition, which runs first.
            public void onItemClick(AdapterView parent, View view, int position, long id) {
               mAdapter.setSelectedPosition(position);
               // _id takes the database id, not the list position that getItemId returns.
               _id = mAdapter.getId(position);
               if (mAdapter.getCheck(position)){
            	   mAdapter.setCheck(position, false);
            	   
               }else{
            	   mAdapter.setCheck(position, true);            	   
               }
               datachanged = true;
            }
          });
        
        
        Button bYes = (Button)findViewById(R.id.bOK); 
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		

		        // Copies the flags by list position only to feed the all/none test below; sorting
		        // can move rows away from their array index, so the else branch rewrites the flags
		        // by id.
		        for (int i=0;i<mAdapter.getCount();i++) {
		        	_proj_selections[i]=mAdapter.getCheck(i);
        			                     
				}

		        boolean _is_all_selected = true;
		        boolean _is_all_unselected = true;
		        for (int i=0;i<_proj_selections.length;i++){
		        	if (_proj_selections[i]==false)	_is_all_selected = false;	
		        	else _is_all_unselected = false;
		        }
		        // With nothing checked, the user sees a message and the activity stays open.
		        if (_is_all_unselected){
		        	showmess("Select Project");
		        }else{
		        	// Every project checked is encoded as all false, the same "no filter" form
		        	// that fillData accepts on input.
		        	if (_is_all_selected){
		        		for (int i=0;i<_proj_selections.length;i++) _proj_selections[i]=false;	
		        	}else{
				        // Each row's id is looked up in _projid and its flag is stored at the
				        // matching index; for example, with _projid {0, 7, 5}, a checked row with
				        // id 7 sets _proj_selections[1].
				        for (int i=0;i<mAdapter.getCount();i++) {
				        	for (int j=0;j<_proj_selections.length;j++){
				        		if (mAdapter.getId(i)==_projid[j]){
				                	_proj_selections[j]=mAdapter.getCheck(i);
				        			break;
				        		}
				        	}
						}		        		         
		        	}
		        	
	        		Intent intent = new Intent();
	        		intent.putExtra(PROJECT_SELECTIONS, _proj_selections);
	        		setResult(RESULT_OK, intent);
					finish();							        		
		        }
				        
			}
        });

		Button bCancel = (Button)findViewById(R.id.bCancel); 
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				// Cancel returns no intent, so the caller keeps its previous selection.
				setResult(RESULT_CANCELED);
				finish();
			}
        });

		registerForContextMenu(getListView());

    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SELECT_ALL_PROJECTS, 0, getString(R.string.Select_All));
		menu.add(0, DESELECT_ALL_PROJECTS, 0, getString(R.string.Deselect_All));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){	
		boolean result = false;	
        switch (item.getItemId()) {
	      case SELECT_ALL_PROJECTS:
	    	  mAdapter.setSelectAll();
	    	  result = true;
              break;
	      case DESELECT_ALL_PROJECTS:
	    	  mAdapter.setDeSelectAll();
	    	  result = true;
              break;              
        }
        
        return result;
    }

	/**
	 * Replaces the stored members of the named group: all rows for the group are deleted, then one
	 * row is inserted for each checked project id.
	 */
	public void save_account_group(){
		if (!selectedAccGroup.equals(getString(R.string.All_accounts))){
			db.deleteAccountGroup(selectedAccGroup);

		    for (int i=0;i<mAdapter.getCount();i++) {
		    	if (mAdapter.getCheck(i)){
			    	db.insertAccountGroup(selectedAccGroup, mAdapter.getId(i));		    		
		    	}    	
			}	        			                     
		}
	}

	public void saveas_account_group(){
		showDialog(SAVEAS_DIALOG_ID);
	}

    /**
     * The rename dialog is offered only for a named group, never for the All_accounts label.
     */
    public void rename_account_group(){
		if (!selectedAccGroup.equals(getString(R.string.All_accounts))){
			showDialog(RENAME_DIALOG_ID);
		}
	}
    
    /**
     * Results from launched activities are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {    	    	
    }

    /**
     * If no incoming flag is true, the array means "all projects", so every row is shown checked.
     */
    private void fillData() {    	
        mAdapter = new ProjectCustomAdapter(this,0);
    	
		orderData();
		
		boolean _is_all_selected = true;
        for (int i=0;i<_proj_selections.length;i++){
        	if (_proj_selections[i]){
        		_is_all_selected = false;
        		break;
        	}
        }		

		if (_is_all_selected)
        	mAdapter.setSelectAll();

		setListAdapter(mAdapter);
    }
    
    /**
     * Rebuilds the rows from the database and sorts them into a tree for display.
     */
    private void orderData() {
        mAdapter.clear();
               
        // The "<Unassigned>" row gets id 0 and level -1; since real levels are not below zero, the
        // sort keeps it first and getView gives it no indent.
        if (_proj_selections[0])
        	mAdapter.addItem(0,"<Unassigned>", "", -1, -1 ,-1, -1, true);				    	        	        	
		else
        	mAdapter.addItem(0,"<Unassigned>", "", -1, -1 ,-1, -1, false);
        
	    // Cursor columns 0 to 6 are passed to addItem as id, description, note, parent, child,
	    // type and level.
	    c = db.getAllProjects();
	    if (c.moveToFirst()) {
	          // Loop though the rows
	          for (int i=0;i<c.getCount();i++) {
	              
	          	  // The flag index is offset by one because index 0 belongs to "<Unassigned>".
	          	  if (_proj_selections[i+1])
	        		mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4) ,c.getInt(5), c.getInt(6), true);				    	        	
	          	  else
	            	mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4) ,c.getInt(5), c.getInt(6), false);
	          	  	              
	              c.moveToNext();
	          }
			  	        				
			  // Step one is a bubble sort with one pass per row: a lower level moves up, level-0
			  // rows are ordered by first character ascending, and deeper rows by first character
			  // descending. For example, level-0 "Home" then "Car" are swapped to Car, Home, while
			  // "Cab" and "Car" keep their order because only the first character is compared.
			  if (mAdapter.getCount()>1){
			
				for(int i=0;i<mAdapter.getCount();i++){
				  for(int j=1;j<mAdapter.getCount();j++){
					  //if parent account, then allways higher in view
					  if (mAdapter.getLevel(j)<mAdapter.getLevel(j-1)){
						  mAdapter.exchangeItems(j-1, j);
					  } 
					  else if (mAdapter.getLevel(j)==mAdapter.getLevel(j-1)){
						  if (mAdapter.getLevel(j)==0){
			    			  if (mAdapter.getDesc(j).charAt(0)<mAdapter.getDesc(j-1).charAt(0)) {
								  mAdapter.exchangeItems(j-1, j);
					  			}
						  }else {
			    			  //deeper levels are ordered by first character descending
				    		  if (mAdapter.getDesc(j).charAt(0)>mAdapter.getDesc(j-1).charAt(0)){
								  mAdapter.exchangeItems(j-1, j);
				    		  }						  
						  }		    		  		    		  
					  }
				  }			  
				}
	   			  //what we know: parent account is placed higher than its subaccounts	
				if (mAdapter.getCount()>2){
					// Step two moves every later row whose parent is row j's id to just below j
					// through adjacent swaps. Each child found is placed at j+1, so siblings end
					// up reversed, which turns step one's descending order into ascending; for
					// example, [P, Z, B] with Z and B under P becomes [P, B, Z].
					for (int j=0;j<mAdapter.getCount()-1;j++){
						for (int k=j+1;k<mAdapter.getCount();k++){
							if (mAdapter.getParent(k)==mAdapter.getId(j)){
								for (int l=k;l>j+1;l--){
									mAdapter.exchangeItems(l-1, l);
								}								
							}
						}
					}					
				} 
	   			  
			  }
		}	    
	    // Also reached when the cursor is empty, so the cursor is closed either way.
	    c.close();
    }
        
    /**
     * Shows a simple message box whose Close button dismisses it.
     */
    void showmess(String _mess){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ReportFilterProjectSelect.this);
    	
		alertbox.setMessage(_mess);
		alertbox.setPositiveButton("Close", new DialogInterface.OnClickListener() {
  	         // do something when the button is clicked
  	         public void onClick(DialogInterface arg0, int arg1) {
	        		arg0.cancel();
  	         }
        });
        alertbox.show();    	
    }
	
    /**
     * Caches a row's views in its tag so reused rows skip findViewById; bal is looked up but not
     * filled here.
     */
    static class AccViewHolder {
        TextView t;
        TextView bal;
        CheckBox check;
    }
    
    /**
     * Keeps its rows in its own list mData and overrides getCount, getItem and clear to use it, so
     * ArrayAdapter's internal storage stays empty.
     */
    class ProjectCustomAdapter extends ArrayAdapter{

        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        private LayoutInflater mInflater;
        
        public ProjectCustomAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        
        public class itemdata {
            public int id;			//unique identification in table
            public String desc;  //description
            public String note;  //note
            public int parent;	//parent id if it is a subproject
            public int child;
            public int type;
            public int level;		//sublevel
            
            /**
             * Check state of the row; getView redraws the checkbox from it.
             */
            boolean ischeck;
        }

        /**
         * Unlike delAllItem, this does not notify; orderData calls addItem right afterwards, and
         * each addItem call notifies.
         */
        public void clear(){
        	mData.removeAll(mData);
        }
        
        public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level, boolean _check){
        	 itemdata i = new itemdata();
        	 i.id = _id;
        	 i.desc = _desc;
        	 i.note = _note;
        	 i.parent = _parent;
        	 i.child = _child;
        	 i.type = _type;
        	 i.level = _level;
        	 i.ischeck  = _check;
        	 
             mData.add(i);
             // One refresh is requested per added row.
             notifyDataSetChanged();
        }

        public void delItem(int position){
        	mData.remove(position);
            notifyDataSetChanged();
        }

        public void delAllItem(){
        	mData.removeAll(mData);
            notifyDataSetChanged();
        }

        
        public void setSelectAll(){
        	for (int i=0;i<mData.size();i++){ 
        		mData.get(i).ischeck = true;
        	}
        	notifyDataSetChanged();
        }

        public void setDeSelectAll(){
        	for (int i=0;i<mData.size();i++){ 
        		mData.get(i).ischeck = false;
        	}
        	notifyDataSetChanged();
        }

        /**
         * When pos1 < pos2, moves the item at pos2 up to pos1 and shifts the items between them
         * down by one; for adjacent positions this is a swap. For example, exchangeItems(0, 2) on
         * [a, b, c, d] gives [c, a, b, d]. When pos1 >= pos2 nothing happens.
         */
        public void exchangeItems(int pos1, int pos2){
        	itemdata id;
        	if (pos1<pos2){
        		id = new itemdata();
        		id = mData.get(pos2);
        		for (int i=pos2;i>pos1;i--){
        			mData.set(i, mData.get(i-1));        		             
        		}
         		mData.set(pos1, id);
                notifyDataSetChanged();
                
        	}else return;
        }
        
        public void setSelectedPosition(int pos){
            selectedPos = pos;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            AccViewHolder holder;
            if (convertView == null) {
                holder = new AccViewHolder();
                convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);
                holder.t = (TextView) convertView.findViewById(R.id.TextView02);
                holder.bal = (TextView) convertView.findViewById(R.id.TextView03);
                holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);
                convertView.setTag(holder);
                convertView.setTag(holder);
            } else {
                holder = (AccViewHolder)convertView.getTag();
            }
            // Indents 40 pixels per level, so a level-2 row gets 80 pixels of left padding; the
            // negative level of "<Unassigned>" gets none.
            if (mData.get(position).level >= 0) convertView.setPadding((mData.get(position).level)*40,0,0,0);
            else convertView.setPadding(0,0,0,0);
            
            holder.t.setText(mData.get(position).desc);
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
            // Returns the list position; use getId for the project's database id.
            return position;
        }
        
        public int getParent(int position){
        	return mData.get(position).parent;
        }

        public int getChild(int position){
        	return mData.get(position).child;
        }

        public int getId(int position){
        	return mData.get(position).id;
        }
        
        public int getLevel(int position){
        	return mData.get(position).level;
        }
        
        public int getType(int position){
        	return mData.get(position).type;
        }

        public String getDesc(int position){
        	return mData.get(position).desc;
        }
        
        public boolean getCheck(int position){
        	return mData.get(position).ischeck;
        }

        public void setCheck(int position, boolean _check){
        	 mData.get(position).ischeck =_check;
        }
    }
}
