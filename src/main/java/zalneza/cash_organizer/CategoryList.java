/*
 * Shows every category from the database as an indented tree, with level-0 rows drawn as Income,
 * Expense or Transfer headers. orderData loads the rows into the inner adapter, sorts them and
 * moves each child under its parent. Item clicks, the context menu and the New button start
 * Category or CategoryDelete for a result, and onActivityResult rebuilds the rows and the shared
 * id-to-path name map. When the launching intent has _mode 1, the list also gets a "<No category>"
 * row and account rows, highlights the row whose id equals _id, and its context menu gets no
 * items.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryList extends ListActivity
{
	private static final int MENU_QUIT = 0;	
	
	protected static final int CATEGORY_DELETE_REQUEST = 1;
	private static final int NEW_CAT_REQUEST = 1;
	private static final int ADD_SUBCATEGORY = 4;
    /**
     * Intent extra key for a category id; it is read from the launching intent and sent to
     * Category and CategoryDelete.
     */
    public static final String ID = "_id";
    private static final int DELETE_CATEGORY = 2;
    private static final int EDIT_CATEGORY = 3;
    
    ProjectListAdapter adapter;
    
    DBAdapter db;
    Cursor c;
    private CategoryCustomAdapter mAdapter;
    Button New_btn;
    Cursor acc;

    long newcatid;
	public static final String CAT_ACC = "_cat_acc";
	public static final String MODE = "_mode";
    /**
     * Category id to highlight in _mode 1, read from the launching intent (-1 when absent); a
     * click on a non-header row overwrites it with that row's id.
     */
    long _id;
    /**
     * Value 1 switches on the "<No category>" row, the account rows, the selection highlight and
     * the empty context menu; -1 when the extra is absent.
     */
    long _mode;
	long _cat_acc; /* 1 - Income, 2 - Expense, 0 - Transfer */;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list);
        
        getListView().setEmptyView(findViewById(R.id.empty));
        
        // _id and _mode must be read before fillData, because orderData uses both to add rows and
        // to find selectedPos.
        Bundle extras = getIntent().getExtras();   
        _id = extras.getLong("_id", -1);
        _mode = extras.getLong("_mode", -1);
        
        newcatid = -1;
       
        New_btn = (Button) findViewById(R.id.ButtonNew);
        New_btn.setOnClickListener(new View.OnClickListener()
        {        
        	/** Called when the button is clicked. */
	        public void onClick(View v) 
	        {
	           createCat();
			}
        });
        
        // Shared database helper held statically by Cash_Organizer; fillData queries it right
        // away, so it has to be set before this activity starts.
        db = Cash_Organizer.db;
        
        // Any Throwable raised while building the list is caught here and the activity carries on.
        try
        {
            fillData();
        }
        catch(Throwable t2)
        {
        	
        }
        
        if (_mode == 1)
        {
        	// orderData has set selectedPos to the row whose id equals _id, or left it at 0 when
        	// no row matched.
        	getListView().setSelection(selectedPos);
        }
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) { 
        	mAdapter.setSelectedPosition(position); 
        	// Level-0 rows (headers, and in _mode 1 the "<No category>" and account rows) open
        	// nothing; deeper rows open their editor after the highlight moves.
        	if(mAdapter.getLevel(position) != 0)
        	{
        		_id = mAdapter.getId(position); 
        		_cat_acc = mAdapter.getType(position); 
        		
        		editCat(position);
        	}
        }  
        });
        
        registerForContextMenu(getListView());
    }


    /**
     * Rebuilds Cash_Organizer.categoryMap from category id to a colon-joined name path, using
     * cursor columns 0 id, 1 name, 2 parent id and 5 level; e.g. Food (id 5, level 1) and
     * Groceries (id 9, parent 5, level 2) give 9 -> "Food:Groceries".
     */
    void reload_category()
    {
    	Cash_Organizer.categoryMap.clear();

    	Cursor cat = db.getAllCategory();
        if (cat.moveToFirst())
        {
			try
			{
	        	int pos = 0;
				do
					{
						String ps = cat.getString(1);
						// Prefix the name with the names of all its parents
						while (cat.getLong(2) != 0 && cat.getInt(5) != 1)
						{
							// Each pass finds the parent row, prefixes its name and leaves the
							// cursor on it, so the loop test then checks that parent's parent;
							// climbing stops at a parent id of 0 or a level-1 row, so level-0
							// names never enter a path.
							long par = cat.getLong(2);
							
							cat.moveToFirst();
							do
							{
								if (par == cat.getLong(0))
								{
									ps = cat.getString(1) + ":" + ps;
									break;
								}
								
							} while (cat.moveToNext());
						}

						// Return to the row being named; the parent scans moved the shared cursor,
						// and the outer moveToNext must continue from here.
						cat.moveToPosition(pos);
	
						Cash_Organizer.categoryMap.put((int) cat.getLong(0), ps);
						
						pos++;

					} while(cat.moveToNext());


			}
			finally
			{
				cat.close();
			}
        }
    }
    
    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById.
     */
    static class CatViewHolder {
        TextView t;
        Button create_button;
    }
    
    /**
     * Row index highlighted in _mode 1; written by orderData and by setSelectedPosition on click,
     * read by getView and onCreate.
     */
    int selectedPos = 0;
    
    /**
     * Keeps its rows in mData; getCount, getItem and getView read only that list, so positions
     * always index mData and the ArrayAdapter's own array stays empty.
     */
    class CategoryCustomAdapter extends ArrayAdapter {

        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        private LayoutInflater mInflater;

        public CategoryCustomAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empties the rows without notifying; orderData refills them with addItem, which notifies
         * on every call.
         */
        public void clear() {
            mData.removeAll(mData);
        }
        
        public void addItem(int _id, String _desc, int _parent, int _child, int _type, int _level) {
        	itemdata i = new itemdata();
        	
        	i.id = _id;
        	i.desc = _desc;
        	i.parent = _parent;
        	i.child = _child;
        	i.type = _type;
        	i.level = _level;
        	
        	mData.add(i);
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
        
        /**
         * Moves the row at pos2 up to pos1 and shifts the rows between down by one; e.g. [A,B,C,D]
         * with (1,3) gives [A,D,B,C]. For adjacent positions this is a swap, and nothing happens
         * unless pos1 < pos2.
         */
        public void exchangeItems(int pos1, int pos2)
        {
        	if (pos1 < pos2)
        	{
        		itemdata id = new itemdata();
        		int i;
        		id = mData.get(pos2);
        		
        		i = pos2;
        		
        		while (i > pos1)
        		{
        			mData.set(i, mData.get(i-1));
        			i--;
        		}
        		
        		mData.set(pos1, id);
        		
        		notifyDataSetChanged();
        	}
        }

        /**
         * Writes the activity's selectedPos, then redraws so getView can apply the highlight.
         */
        public void setSelectedPosition(int pos){
        	selectedPos = pos;
        	
        	notifyDataSetChanged();
        	}


        public View getView(int position, View convertView, ViewGroup parent) {
            
        	final CatViewHolder holder;
        	int type = getItemViewType(position);
        	
        	if (convertView == null)
             {
            	 holder = new CatViewHolder();
            	
            	 convertView = mInflater.inflate(R.layout.category_list_item, null); 
 
            	 /*  Find the text view in this row of the Listview */
 
            	 holder.t = (TextView) convertView.findViewById(R.id.TextView01);
            	 holder.create_button = (Button) convertView.findViewById(R.id.button1);
                  
                 holder.create_button.setVisibility(Button.GONE);
            	 
            	 convertView.setTag(holder);
 
             }else {
            	 holder = (CatViewHolder) convertView.getTag();
            	 }
        	 
             // Indent of 20 pixels per level, e.g. level 2 starts 40 pixels in.
             convertView.setPadding(mData.get(position).level*20, 0, 0, 0);
        	
        	 holder.t.setText(mData.get(position).desc);
        	 
        	// Icons are loaded on every call and given bounds, since setCompoundDrawables draws
        	// with the bounds already set.
        	Drawable expImage = getResources().getDrawable(R.drawable.cat_expense);
			expImage.setBounds(0, 0, expImage.getIntrinsicWidth(), expImage
					.getIntrinsicHeight());

			Drawable incImage = getResources().getDrawable(R.drawable.cat_income);
			incImage.setBounds(0, 0, incImage.getIntrinsicWidth(),
					incImage.getIntrinsicHeight());

        	 // Header rows show a fixed string for types 1, 2 and 0 instead of desc; level-0 rows
        	 // with other types, such as -2 or -1, keep their desc.
        	 if (mData.get(position).level == 0)
        	 {
        		 convertView.setBackgroundColor(Color.GRAY);
        		 holder.t.setTextColor(Color.WHITE);
                 holder.t.setCompoundDrawables(null, null, null, null);
        		 if (mData.get(position).type == 1)
        		 {
        			 holder.t.setText(R.string.Income);
        		 }
        		 else if (mData.get(position).type == 2)
        		 {
        			 holder.t.setText(R.string.Expense);
        		 }
        		 else if (mData.get(position).type == 0)
        		 {
        			 holder.t.setText(R.string.Transfer);
        		 }

        	 }
        	 else 
        	 {
        		 convertView.setBackgroundColor(Color.WHITE);
        		 holder.t.setTextColor(Color.BLACK);
        		 
        		 if (mData.get(position).type == 1)
        		 {
                     holder.t.setCompoundDrawables(null, null, incImage, null);
        		 }
        		 else if (mData.get(position).type == 2)
        		 {
                     holder.t.setCompoundDrawables(null, null, expImage, null);
        		 }
        		 else
        		 {
                     holder.t.setCompoundDrawables(null, null, null, null);
        		 }
        		 
        	 }
        	 
        	 // In _mode 1 these backgrounds replace the ones set above on every row.
        	 if (_mode == 1)
        	 {
	             if (selectedPos == position)
	                 convertView.setBackgroundColor(Color.DKGRAY);
	             else
	            	 convertView.setBackgroundColor(Color.BLACK);
        	 }
        	 
        	 
            return convertView;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public class itemdata {
            public int parent;                   // parent_id
            public int child;
            public String desc;
            public int id;
            public int type;                    // 0 - Transfer, 1 - Income, 2 - Expense
            public int level;
        }
        
        /**
         * Returns the position, not the category id; getId gives the database id.
         */
        public long getItemId(int position) {
            return position;
        }

        public int getParent(int position) {
            return mData.get(position).parent;
        }

        public int getChild(int position) {
            return mData.get(position).child;
        }

        public int getId(int position) {
            return mData.get(position).id;
        }
        
        public int getLevel(int position) {
            return mData.get(position).level;
        }
        
        public int getType(int position) {
            return mData.get(position).type;
        }

        public String getDesc(int position) {
            return mData.get(position).desc;
        }
}

    
    /**
     * Creates a fresh adapter, fills it and attaches it; later refreshes call orderData on this
     * same adapter instead.
     */
    private void fillData()
    {
        mAdapter = new CategoryCustomAdapter(this, 0);
        orderData();
        setListAdapter(mAdapter);
    }
    
    
    /**
     * Rebuilds all rows: the optional "<No category>" row, then categories from cursor columns 0
     * id, 1 name, 2 parent, 3 child, 4 type and 5 level, put into tree order, then in _mode 1 the
     * account rows.
     */
    private void orderData()
    {
    	mAdapter.clear();
    	
    	if (_mode == 1)
    	{
    		// Id -2 marks the "<No category>" choice; level 0 keeps it from opening the editor on
    		// click.
    		mAdapter.addItem(-2, "<No category>", -1, -1, -2, 0);
    	}
    	
    	c = db.getAllCategory();
		
        if (c.moveToFirst())
        {
        	int i;
            for (i=0; i<c.getCount(); i++)
            {
            	mAdapter.addItem(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5));
            	c.moveToNext();
            }
            
            // Sort categories by level, then by description
            for (i=0; i<mAdapter.getCount(); i++)
            {
            	// Adjacent passes repeated getCount times move lower levels up, and equal levels
            	// end in descending description order: "Food","Rent" is swapped to "Rent","Food".
            	for (int j=1; j<mAdapter.getCount(); j++)
            	{
            		if ( mAdapter.getLevel(j) < mAdapter.getLevel(j-1) )
            		{
            			mAdapter.exchangeItems(j-1, j);
            		}
            		else if (mAdapter.getLevel(j) == mAdapter.getLevel(j-1)) 
            		{
	            		if(mAdapter.getDesc(j).compareTo(mAdapter.getDesc(j-1)) > 0)
	            			mAdapter.exchangeItems(j-1, j);
            		}
            	}
            }
  	      
            // Move each child right below its parent
            if (mAdapter.getCount() > 2)
            {
	            // Each child of row i found later is moved to i+1, above children found before it,
	            // so the descending sort is reversed and siblings Z, Y, A end as A, Y, Z; visiting
	            // i+1 next then pulls that child's own children beneath it, giving each parent its
	            // subtree directly below.
	            for(i=0; i < mAdapter.getCount()-1; i++)
	            {
	            	for(int j=i+1; j<mAdapter.getCount(); j++)
	            	{
	            		if (mAdapter.getParent(j) == mAdapter.getId(i))
	            		{
	            			int k=j;
	            			// Adjacent moves from j down to i+1 shift the rows between down one;
	            			// the row shifted into j was already scanned, so the scan skips
	            			// nothing.
	            			while (k > i + 1)
	            			{
	            				mAdapter.exchangeItems(k-1, k);
	            				k--;
	            			}
	            		}
	            	}
	            }
        	}
            
            if (_mode == 1)
        	{
        		
	            for(int l=0; l<mAdapter.getCount(); l++)
	            {
	            	// Matches on category id only; the account rows are appended after this
	            	// search.
	            	if (mAdapter.getId(l) == _id)
	            	{
	            		selectedPos = l;
            		break;
	            	}
	            }
        	
        	}
        }
        
        c.close();
        
        if (_mode == 1)
    	{
			acc = db.getAllAccouts(true);
			
	        if (acc.moveToFirst())
	        {
	        	int i;
	            for (i=0; i<acc.getCount(); i++)
	            {
	            	// Accounts go after sorting, in cursor order, as level-0 rows of type -1, so
	            	// they draw as grey header rows showing their bracketed name.
	            	mAdapter.addItem(acc.getInt(0), "[" + acc.getString(1) + "]", -1, -1, -1, 0);
	            	acc.moveToNext();
	            }
           }
           acc.close();
    	}
    }
    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int id, par;
        
        // In _mode 1 no items are added at all.
        if (_mode != 1)
        {
	        id = (int)mAdapter.getId(mi.position);
	        
	        menu.setHeaderTitle(mAdapter.getDesc(mi.position));
	        
	        menu.add(0, ADD_SUBCATEGORY, 0, getString(R.string.Add_SubCategory));
	        par = (int)mAdapter.getParent(mi.position);
	        
	        // Only rows with a positive parent id get Edit and Delete; rows with parent 0 or less
	        // get only Add and Close.
	        if (par > 0)
	        {
	        	menu.add(0, EDIT_CATEGORY, 0, getString(R.string.Edit_Category));
		        // A category can be deleted only if it has no subcategories
		        if (mi.position < mAdapter.getCount()-1)
		        {
		        	// Relies on orderData placing children right after their parent: a next row
		        	// whose parent is this row means it has a subcategory, while the last row has
		        	// none below it.
		        	if (id != (int)mAdapter.getParent(mi.position+1)){
		        		menu.add(0, DELETE_CATEGORY, 0, getString(R.string.Delete_Category));
		        	}
		        }
		        else
		        	menu.add(0, DELETE_CATEGORY, 0, getString(R.string.Delete_Category));
	        }
	        
	        menu.add(0, MENU_QUIT, 0, getString(R.string.Close));
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo mi;
        long id, pid;
        
        switch (item.getItemId())
        {
        // Opens Category for this row with its parent id; the result returns under EDIT_CATEGORY.
        case EDIT_CATEGORY:
        	try
        	{
            mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            id = mAdapter.getId(mi.position);
            pid = mAdapter.getParent(mi.position);

            Intent i = new Intent(this, Category.class);
            i.putExtra(ID, id);
            i.putExtra("_parent_id", pid);
            startActivityForResult(i, EDIT_CATEGORY);
            
        	}
        	catch(Exception ex)
        	{
        		String ii = getApplicationContext().toString();
        		ii = ex.toString();
        	}
        	
            break;
        // Sends id -1 with the clicked row as parent, and reuses EDIT_CATEGORY as the request
        // code, so a successful result rebuilds the list the same way.
        case ADD_SUBCATEGORY:
        	try
        	{
            mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            pid = mAdapter.getId(mi.position);

            Intent i = new Intent(this, Category.class);
            i.putExtra(ID, (long)-1);
            i.putExtra("_parent_id", pid);
            startActivityForResult(i, EDIT_CATEGORY);
            
        	}
        	catch(Exception ex)
        	{
        		String ii = getApplicationContext().toString();
        		ii = ex.toString();
        	}
        	
            break;
            
        case DELETE_CATEGORY:
            mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            id = mAdapter.getId(mi.position);

            // CategoryDelete reports back under CATEGORY_DELETE_REQUEST.
            delCat(mi.position);
            break;
        case MENU_QUIT:
        	return false;
        }

        // Returns false for every item, handled or not.
        return false;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful branch calls orderData to rebuild the rows in place and reload_category to
        // refresh the shared name map; any other result changes nothing.
        if (requestCode == EDIT_CATEGORY)
        {
        	if (resultCode == RESULT_OK)
        	{
        		orderData();
        		reload_category();
        	}
        }
        else if (requestCode == CATEGORY_DELETE_REQUEST)
        {
        	// Reached for both CATEGORY_DELETE_REQUEST and NEW_CAT_REQUEST, which share code 1.
        	if (resultCode == RESULT_OK)
        	{
        		orderData();
        		reload_category();
        	}
        }
        else if (requestCode == NEW_CAT_REQUEST)
        {
        	if (resultCode == RESULT_OK)
        	{
        		Bundle bundle = data.getExtras();
        		long l = bundle.getLong("_cat_acc", 0);
        		newcatid = bundle.getLong("_id", -1);
        		reload_category();
        	}
        }
    }

    private static final int ADD_CATEGORY = Menu.FIRST;

    @Override
          public boolean onCreateOptionsMenu(Menu menu) {
              menu.add(0, ADD_CATEGORY, 0, getString(R.string.New_Category));

              return true;
          }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = true;

        switch(item.getItemId()) {
	        case ADD_CATEGORY:
	            // Same action as the New button.
	            createCat();
	            break;
	        default:
	      	  result = false;
	      	  break;
        }

        return result;
  	}
    
    /**
     * Id -1 and parent -1 ask Category for a new category with no parent.
     */
    void createCat()
    {
        Intent i = new Intent(this, Category.class);
        i.putExtra(ID, -1);
        i.putExtra("_parent_id", -1);
        startActivityForResult(i, NEW_CAT_REQUEST);

    }

    /**
     * Used by item clicks; sends the row's category id and parent id, as long extras.
     */
    void editCat(int pos)
    {
        long id, pid;

       id = mAdapter.getId(pos);
       pid = mAdapter.getParent(pos);

       Intent i = new Intent(this, Category.class);
       i.putExtra(ID, id);
       i.putExtra("_parent_id", pid);
       startActivityForResult(i, EDIT_CATEGORY);
    }
    
    void delCat(int pos)
    {
    	int level;
        long _id = mAdapter.getId(pos);
        level = mAdapter.getLevel(pos);
        int type = mAdapter.getType(pos);
        
    	// Only the category id is sent; a successful result triggers a rebuild in
    	// onActivityResult.
    	Intent i = new Intent(this, CategoryDelete.class);
        i.putExtra(ID, _id);
        startActivityForResult(i, CATEGORY_DELETE_REQUEST);
        
    }
}
