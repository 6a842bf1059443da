/*
 * Shows every project as an indented tree and lets the user create, edit and delete projects and
 * add sub-projects. orderData reads all rows from db.getAllProjects into a fresh
 * ProjectListAdapter, sorts them by level and then moves each child directly below its parent.
 * Creating, editing and deleting happen in the Project or ProjectDelete activity started for a
 * result. On RESULT_OK the list is rebuilt and reload_project refills Cash_Organizer.projectMap
 * with colon-joined paths. Typing filters the rows and adds a typed row with id -2, which creates
 * a project of that name directly. In mode 1 the list also gets an <Empty> row and records the
 * position of the row whose id came in the intent.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProjectList extends ListActivity 
{
    /**
     * Replaced on every fillData call; all position-based lookups here read its current, possibly
     * filtered, row order.
     */
    private ProjectListAdapter mAdapter;
    /**
     * Item ids offset from Menu.FIRST; CREATE_PROJECT is used in the options menu and the others
     * in the context menu.
     */
    private static final int CREATE_PROJECT = Menu.FIRST;
    private static final int DELETE_PROJECT = Menu.FIRST + 1;
    private static final int EDIT_PROJECT = Menu.FIRST + 2;
    private static final int ADD_PROJECT = Menu.FIRST + 3;
    private static final int ADD_SUBPROJECT = Menu.FIRST + 4;
    private static final int MENU_QUIT = 0;
    /**
     * Request codes matched in onActivityResult; all four lead to the same rebuild on RESULT_OK.
     */
    private static final int NEW_PROJECT_REQUEST = 1000;
    private static final int NEW_SUBPROJECT_REQUEST = 1001;
    private static final int EDIT_PROJECT_REQUEST = 1002;
    private static final int DELETE_PROJECT_REQUEST = 1003;
    DBAdapter db;
    Cursor cursor;
    public static final String ID = "_id";
	/**
	 * Starts as the intent's id (default -1) and is overwritten with the id of each tapped row.
	 */
	long _id;
	public static final String MODE = "_mode";
	long _mode; // 0 - manage, 1 - select
	/**
	 * Set only by ADD_SUBPROJECT; editProject and the EDIT case declare locals of the same name
	 * that hide it.
	 */
	long par_id; // Parent for a new sub-project
	int _Level; // Level of the project chosen as parent
	/**
	 * In mode 1, orderData sets this to the row holding the intent's id, and
	 * ProjectCustomAdapter.getView paints that row dark gray.
	 */
	int selectedPos = 0 ;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		Bundle bundle = this.getIntent().getExtras();
		// A missing MODE extra gives -1, which acts like manage mode because every check tests
		// only for 1.
		_id = bundle.getLong(ID,-1);
		_mode = bundle.getLong(MODE,-1);
	 	db = Cash_Organizer.db;
        // This first cursor is closed and replaced when orderData queries again.
        cursor = db.getAllProjects();
        // Any exception or error while building the list is swallowed, so the activity still
        // opens.
        try
		{fillData();}catch (Throwable e){}
        // Sends typed keys to the adapter's Filter, which narrows the rows and prepends the typed
        // row with id -2.
        getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	mAdapter.setSelectedPosition(position);
            	_id = mAdapter.getId(position);
            	// Tapping the typed row acts like its Create button: findViewById returns that
            	// button, and its parent row holds the TextView that myClickHandler reads.
            	if (_id == -2) myClickHandler(view.findViewById(R.id.button1));
            	else editProject(position);
            }
        });
    }
	
	/**
	 * Called from the typed row's Create button and from its tap. The name is stripped as in
	 * ProjectSelectList and inserted with its first letter upper-cased, unless it is already in
	 * use; then the list and projectMap are rebuilt.
	 */
	public void myClickHandler(View v)
	{
		// Relies on the row layout placing the description TextView as the first child of the
		// RelativeLayout that also holds the button.
		TextView desc_tv = (TextView) ((RelativeLayout) v.getParent()).getChildAt(0);
		// Example: "  home/work; " trims to "home/work;" and loses ";" and "/", giving "homework".
		String newdesc = desc_tv.getText().toString().trim().replace("[","").replace("]", "").replace("~","").replace(";","").replace(":","").replace("\"","").replace("/","").replace("\\","").replace("^","");
		// If a project with the stripped name already exists, nothing is inserted; an empty name
		// is also skipped.
		Cursor pc = db.getProjectId(newdesc);
		if (!pc.moveToFirst() && newdesc.length() > 0)
		{
			// For example "homework" is stored as "Homework".
			db.insertProject(Character.toUpperCase(newdesc.charAt(0)) + newdesc.substring(1), "", 0, 0, 0, 0);
			fillData();
			reload_project();
		}
		// Closed whether or not a row was inserted.
		pc.close();
	}

	/**
	 * Maps each project id to its full path, with parents first and joined by colons. With Home
	 * (id 2, parent 0) and Food (parent 2), Food's id maps to "Home:Food".
	 */
	void reload_project()
	{
		String ps;
		// Cleared first so deleted projects leave no entries.
		Cash_Organizer.projectMap.clear();
        Cursor proj = db.getAllProjects();
        if (proj.moveToFirst()) 
        {
            int pos = 0;
            try {
                do 
                {
                    // Column 1 holds the name and column 3 the parent id, which is 0 for a
                    // top-level project.
                    ps = proj.getString(1);
                    // Each pass scans from the first row for the current parent and prepends its
                    // name. The cursor is left on that parent row, so the loop test moves on to
                    // the grandparent until a parent of 0.
                    while ( proj.getLong(3) != 0)
                    {
                    	long par = proj.getLong(3);
                    	proj.moveToFirst();
                    	do {
                    		if ( par == proj.getLong(0))
                    		{
                    			ps = proj.getString(1) + ":" + ps;
                    			break;
                    		}
                    	} while (proj.moveToNext());
                    }
                    // The upward walk moved the cursor, so it is set back to this row before
                    // reading its id and advancing.
                    proj.moveToPosition(pos);
                    Cash_Organizer.projectMap.put((int)proj.getLong(0), ps);
                    pos++;
                } while (proj.moveToNext());
            } 
            finally
            {        
                    // Closed in finally even if the walk throws.
                    proj.close();
            }            
        }
        else
            proj.close();
        SharedPreferences.Editor ed;
		ed = Cash_Organizer.app_preferences.edit();
		// Sets the shared "account reload" preference to 1; commit writes it synchronously.
		ed.putLong("account reload", 1);
		ed.commit();
	}

    /**
     * Starts Project for a top-level project, with the id and parent extras both -1; the result
     * comes back under NEW_SUBPROJECT_REQUEST.
     */
    public void CreateProject()
    {            
		Intent i = new Intent(this, Project.class);
		i.putExtra(ID, -1);
    	i.putExtra("_subproj_id", -1);
    	startActivityForResult(i, NEW_SUBPROJECT_REQUEST);
    }

    /**
     * Sends the row's id and its parent id; position refers to the current adapter order.
     */
    public void editProject(int position)
    {            
    	long id = mAdapter.getId(position);
    	long par_id = mAdapter.getParent(position);
		Intent i = new Intent(this, Project.class);
		i.putExtra(ID, id);
    	i.putExtra("_subproj_id", par_id);
    	startActivityForResult(i, EDIT_PROJECT_REQUEST);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CREATE_PROJECT, 0, getString(R.string.New_Project));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
            case CREATE_PROJECT:
              onCreateProject();
              break;
            default:
            	result = false;
        }
        return result;
    }

    /**
     * Unlike CreateProject, sends no "_subproj_id" extra.
     */
    private void onCreateProject() 
    {
		Intent i = new Intent(this, Project.class);
		i.putExtra(ID, -1);
		startActivityForResult(i, NEW_PROJECT_REQUEST);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each handled request rebuilds the list and the path map only on RESULT_OK; a cancelled
		// child activity leaves both unchanged.
		if (requestCode == NEW_PROJECT_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				fillData();
				reload_project();
			}
		}
		else if (requestCode == EDIT_PROJECT_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
				{
					fillData();
					reload_project();
				}
		}
		else if (requestCode == NEW_SUBPROJECT_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
				{
					fillData();
					reload_project();
				}
		}
		else if (requestCode == DELETE_PROJECT_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
				{
					fillData();
					reload_project();
				}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * A new adapter on every call, so the previous adapter's rows and filter state are dropped.
     */
    private void fillData() 
	{		
    	mAdapter = new ProjectListAdapter(this);
    	orderData()  ; 
    	setListAdapter(mAdapter);
    }
  
    /**
     * Fills mAdapter from a fresh query and sorts it in place with exchangeItems, which reorders
     * only the adapter's shown list.
     */
    private void orderData()
    {
    	/* 
    	 * First, order on a level basis
    	 * Second, order the members of each level
    	 * Third, order them according to their parent-child links
    	 */
    	mAdapter.clear();
    	// Added before the projects, so the sort treats it as a level-0 row named "<Empty>".
    	if ( _mode == 1)
    		mAdapter.addItem(-2, "<Empty>", "", -1,-1,-1,0);
        // Closes the cursor from onCreate or from the last call; the new cursor stays open in the
        // field.
        if (cursor != null)
        	cursor.close();
        cursor = db.getAllProjects();
        if (cursor.moveToFirst()) 
        {    
        	// Get all projects from database and add to the list.
        	int i = 0;
        	// Columns 0 to 6 become id, name, note, parent, child, type and level.
        	for (i = 0; i < cursor.getCount(); i++)
        	{
        		mAdapter.addItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                		cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
        		cursor.moveToNext();
        	}
        	int j = 0;
        	/* Order first on level basis */
        	if ( mAdapter.getCount() > 1)
        	{
        		// One adjacent pass per row, and exchangeItems on neighbours is a swap. Lower
        		// levels move up, level-0 names go in ascending compareTo order, and rows sharing
        		// a deeper level go in descending order of their first character only.
        		for (i =0; i < mAdapter.getCount(); i++)
        		{
        			for ( j = 1; j < mAdapter.getCount(); j++)
        			{
        				if ( mAdapter.getLevel(j) < mAdapter.getLevel(j-1))
        					mAdapter.exchangeItems(j-1, j);
        				else if ( mAdapter.getLevel(j) == mAdapter.getLevel(j-1))
        				{
        					if ( mAdapter.getLevel(j) == 0)
        					{
            					if ( mAdapter.getDesc(j).compareTo(mAdapter.getDesc(j-1)) < 0)
                					mAdapter.exchangeItems(j-1, j);        						
        					}
        					else
        					{
            					// The next step reverses this. With A, B and then children c, b of
            					// A, moving c and then b to just below A gives A, b, c, B.
            					if ( mAdapter.getDesc(j).charAt(0) > mAdapter.getDesc(j-1).charAt(0))
                					mAdapter.exchangeItems(j-1, j);  
        					}
        				}
        			}
        		}
        		// Now place each child right after its parent
        		if ( mAdapter.getCount() > 2)
        		{
                	int k = 0;
        			// For each row i, every later row whose parent is row i's id is rotated back
        			// to i+1. For example [A, B, a1 with parent A] becomes [A, a1, B]; a
        			// grandchild moves once its parent's row is reached as i.
        			for ( i = 0; i < mAdapter.getCount()-1; i++)
        			{
        				for ( j = i+1; j < mAdapter.getCount(); j++)
        				{
        					if ( mAdapter.getParent(j) == mAdapter.getId(i))
        					{
        						for (k = j; k > i+1; k--)
        							mAdapter.exchangeItems(k-1, k);
        					}
        				}
        			}
        		}
        	}
        	// If no row matches the intent's id, selectedPos keeps its earlier value.
        	if ( _mode == 1)
        	{
        		for ( i = 0; i < mAdapter.getCount(); i++)
        		{
        			if ( mAdapter.getId(i) == _id)
        			{
        				selectedPos = i;
        				break;
        			}
        		}
        	}
        }
        else
        	return;
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	  AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
      	  int id;
      // Select mode gets no context menu.
      if ( _mode != 1)
      {	  
      	  id = mAdapter.getId(mi.position);
      	  menu.setHeaderTitle(mAdapter.getDesc(mi.position));
      	  menu.add(0, ADD_SUBPROJECT, 0, getString(R.string.Add_SubProject));
      	  long par_id = mAdapter.getParent(mi.position);
      	  menu.add(0, EDIT_PROJECT, 0, getString(R.string.Edit_Project));
      	  // Only offer deletion if the next item is not a sub-project of this one
      	  if ( mi.position < mAdapter.getCount()-1 )
      	  {
      		  // Relies on orderData putting a project's children right after it, so in that order
      		  // a project with sub-projects has one directly below; the last row always gets
      		  // Delete.
      		  if ( id != mAdapter.getParent(mi.position+1))
      			  menu.add(0, DELETE_PROJECT, 0, getString(R.string.Delete_Project));                    		  	
      	  }
      	  else
      		  menu.add(0, DELETE_PROJECT, 0, getString(R.string.Delete_Project));        		  	
      	  // MENU_QUIT has no case in onContextItemSelected, so choosing it only closes the menu.
      	  menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
      }
    }
    
    public boolean onContextItemSelected(MenuItem item) 
    {
    	  super.onContextItemSelected(item);
    	  AdapterView.AdapterContextMenuInfo mi = null;
    	  switch (item.getItemId()) 
    	  {
    	    case ADD_SUBPROJECT:
			  	try
    		  	{
					mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	    		// The new project gets ID -1 and this row's id as "_subproj_id".
    	    		par_id = mAdapter.getId(mi.position);
    	    		_Level = mAdapter.getLevel(mi.position);
    				Intent i = new Intent(this, Project.class);
    				i.putExtra(ID, -1);
    				i.putExtra("_subproj_id", par_id);
    				startActivityForResult(i, NEW_SUBPROJECT_REQUEST);
    	    	} 
    		  	catch (Exception e)
    		  	{
    		  		Context contexto = getApplicationContext();
    		  		String proba = e.toString();
    		  	}
              break;
    	    case DELETE_PROJECT:
    	    {
    	    	mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	    	long id = mAdapter.getId(mi.position);
    	    	// The deletion itself runs in ProjectDelete; the list refreshes only if it returns
    	    	// RESULT_OK.
    	    	delProj(mi.position);
    	    	break;
    	    }
    	    case EDIT_PROJECT:
    	    {
    		  	try
    		  	{
					mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					long id = mAdapter.getId(mi.position);
					long par_id = mAdapter.getParent(mi.position);
					Intent i = new Intent(this, Project.class);
					i.putExtra(ID, id);
					i.putExtra("_subproj_id", par_id);
					startActivityForResult(i, EDIT_PROJECT_REQUEST);
    		  	}
    		  	catch(Exception e)
    		  	{

    		  	}
    	    }
    	}
    	// Returns false for every item, handled or not.
    	return false;
    }
    
    /**
     * Opens ProjectDelete with only the row's project id, under DELETE_PROJECT_REQUEST.
     */
    void delProj ( int pos)
    {
    	long _id = mAdapter.getId(pos);
    	int _level = mAdapter.getLevel(pos);
    	Intent i = new Intent(this, ProjectDelete.class);
    	i.putExtra(ID, _id);
    	startActivityForResult(i, DELETE_PROJECT_REQUEST);
    }

	/**
	 * Cached in each row view's tag so ProjectCustomAdapter.getView can skip findViewById on
	 * recycled rows.
	 */
	static class CatViewHolder 
	{
	    TextView bal ;
	    TextView t;
	}

	/**
	 * ArrayAdapter that keeps its own list with the same row fields; getItemId returns the
	 * position, and in mode 1 getView highlights the activity's selectedPos.
	 */
	class ProjectCustomAdapter extends ArrayAdapter 
    {	
		
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;
		public class itemdata {
			public int id;
			public String desc;
			public String note;
			public int parent;
			public int child;
			public int type;
			public int level;	
		}
		
        public ProjectCustomAdapter (Context context, int textViewResourceId) 
        {
        	super(context, textViewResourceId);
        	// Uses the enclosing activity's getSystemService.
        	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void clear()
        {
    		// removeAll with the list itself empties it; unlike delAllItem it sends no change
    		// notice.
    		mData.removeAll(mData);
        }

        public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level) 
    	{
        	itemdata i = new itemdata();
        	i.id= _id;
        	i.desc = _desc;
        	i.note = _note; 
        	i.parent = _parent;
        	i.child = _child;
        	i.type = _type;
        	i.level = _level;
           	mData.add(i);
           	notifyDataSetChanged();
    	}
        
        public void delItem(int position) 
    	{
           	mData.remove(position);
           	notifyDataSetChanged();
    	}
        
        public void delAllItem() 
    	{
        	mData.removeAll(mData);
           	notifyDataSetChanged();
    	}
        
        /**
         * Neighbouring positions (pos2 = pos1 + 1) give a plain swap; pos1 >= pos2 changes
         * nothing.
         */
        public void exchangeItems(int pos1, int pos2)
        {
        	/* Move the item at pos2 to pos1 and shift the items from pos1 up to pos2-1
        	 * one place down: for example, with pos1 = 0 and pos2 = 3, 3 goes to 0, 0 to 1, 1 to 2 and 2 to 3
        	 */
        	if ( pos1 < pos2 )
        	{
        		itemdata i = new itemdata();
        		i = mData.get(pos2);
        		int k;
        		for (k= pos2; k > pos1; k--)
        		{
            		mData.set(k, mData.get(k-1));
        		}
        		mData.set(pos1, i);
               	notifyDataSetChanged();
        	}
        }
        
    	public void setSelectedPosition(int pos)
    	{
    		// Writes the activity's selectedPos, which getView compares against.
    		selectedPos = pos;
	         // inform the view of this change
	         notifyDataSetChanged();
    	}
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	int type = getItemViewType(position);
            CatViewHolder holder;
            if ( convertView == null)
            {
            	holder = new CatViewHolder();
    	        convertView = mInflater.inflate(R.layout.project_list_item, null);
    	        holder.t = (TextView) convertView.findViewById(R.id.TextView01);
    	    	convertView.setTag(holder);
            } 
            else
    	    	holder = (CatViewHolder) convertView.getTag();
            
            // Indent according to level
            convertView.setPadding(mData.get(position).level * 40, 0, 0, 0);
        	// With the indent just set, a level-2 row gets 80 pixels of left padding.
        	holder.t.setText(mData.get(position).desc);
        	
        	if ( _mode == 1)
        	{
        		// Both branches set a color because recycled views keep whatever background was
        		// set last.
        		if ( selectedPos == position)
        			convertView.setBackgroundColor(Color.DKGRAY);
        		else
        			convertView.setBackgroundColor(Color.BLACK);
        	}

            return convertView;
        }
        
        @Override
        public int getCount() 
        {
            return mData.size();
        }
        
        @Override
        public Object getItem(int position) 
        {
            return mData.get(position);
        }
        
        @Override
        public long getItemId(int position) 
        {
            // Returns the row position, not the project id.
            return position;
        }
        
        public int getParent (int position)
        {
        	return mData.get(position).parent;
        }
        
        public int getChild (int position)
        {
        	return mData.get(position).child;
        }

        public int getId (int position)
        {
        	return mData.get(position).id;
        }
        
        public int getLevel (int position)
        {
        	return mData.get(position).level;
        }
        
        public int getType (int position)
        {
        	return mData.get(position).type;
        }
        
        public String getDesc(int position)
        {
        	return mData.get(position).desc;
        }
        
    }


}
