/*
 * Lets the user pick which categories and accounts a report filter includes, and returns the
 * choice as a boolean array. onCreate reads ids, names and current selections from the intent.
 * fillData and orderData then build one checkable list: an "<Unassigned>" row, the database
 * categories sorted into a parent-then-children tree, a "Transfer" header and one bracketed row
 * per account. The OK button copies the row checks back into the selection array and returns it
 * with RESULT_OK, while Cancel returns RESULT_CANCELED.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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

public class ReportFilterCategorySelect extends ListActivity {

	private final static int SELECT_ALL_PROJECTS = 5;
	private final static int DESELECT_ALL_PROJECTS = 6;
	private final static int SELECT_INCOME_CATEGORIES = 7;
	private final static int SELECT_EXPENCE_CATEGORIES = 8;
	private CategoryReportFilterAdapter mAdapter;

	/**
	 * Selection slots shared with the caller: index 0 is "<Unassigned>", 1..n are the n categories
	 * in getAllCategory order, and one slot per account follows. orderData reads it and the OK
	 * handler writes it, so its length must be at least 1 + categories + accounts.
	 */
	boolean _cat_selections[];

	Cursor categoryCursor;
	private final static int RENAME_DIALOG_ID = 2002;
	private final static int SAVEAS_DIALOG_ID = 2001;


	TextView filter_tv;
	LinearLayout filter_ll;
	Spinner filterSpinner;

	DBAdapter db;
	int newid;
	long _id;
	/**
	 * Ids matched against category rows on OK; the id at index j must belong to the same item as
	 * _cat_selections[j].
	 */
	private long _catid[];
	String [] _catlist;

	int selectedPos = 0;

	public final static String ID = "_id";
	public final static String CATEGORY_IDS = "_catid";
	public final static String CATEGORY_LIST = "_catlist";
	public final static String CATEGORY_SELECTIONS = "_proj_selections";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry all three arrays, because fillData indexes into the
		// selections array directly.
		final Bundle extras = getIntent().getExtras();
		_catid = extras.getLongArray(CATEGORY_IDS);
		_catlist= extras.getStringArray(CATEGORY_LIST);
		_cat_selections = extras.getBooleanArray(CATEGORY_SELECTIONS);
		
		setContentView(R.layout.accountgroup_list);
		this.getListView().setEmptyView(this.findViewById(R.id.empty));




		TextView _title_tv; 

		filter_tv = (TextView) findViewById(R.id.FilterTextView);


		db=Cash_Organizer.db;

		// If orderData throws, setListAdapter is never reached and the list stays empty, while
		// mAdapter keeps whatever rows were already added.
		try {
			fillData();
		} catch (Throwable t) {
			// errors while filling the list are ignored
		}

		filter_ll=(LinearLayout) findViewById(R.id.LinearLayout02);
		filter_ll.setVisibility(View.GONE);


		_title_tv = (TextView) findViewById(R.id.ReportFilterTextView);
		_title_tv.setText(getString(R.string.Category_select));

		getListView().setTextFilterEnabled(true); 



		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Toggles the tapped row's check, including rows whose checkbox getView hides.
				mAdapter.setSelectedPosition(position);
				_id = mAdapter.getId(position);

				// update check state
				if (!mAdapter.getCheck(position)) {
					mAdapter.setCheck(position, true);
				}
				else {
					mAdapter.setCheck(position, false);
				}
			}

		});

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both flags start true and the scan clears them: any checked row clears
				// _is_all_unselected, and only an unchecked row with a visible checkbox clears
				// _is_all_selected.
				boolean _is_all_selected=true, _is_all_unselected=true;

				for (int i=0; i<mAdapter.getCount(); i++){
					if (mAdapter.getCheck(i)==false) {
						// Only unchecked rows with a visible checkbox (level above 0, or
						// "<Unassigned>") count against "all selected". Unchecked top-level rows,
						// whose checkbox is hidden, do not.
						if (mAdapter.getLevel(i)>0 || mAdapter.getId(i)==0) {
							_is_all_selected=false;
						}
					}
					else
						_is_all_unselected=false;
				}

				// With no row checked, a dialog asks for a choice and the screen stays open.
				if (_is_all_unselected) {
					showmess("Select Category");

				} else
				{

					// When every visible box is checked, the array is returned all false. fillData
					// reads an array with no true entry as "everything", so both ends agree.
					if (_is_all_selected) {
						for (int i=0; i<_cat_selections.length; i++)
							_cat_selections[i]=false;
					}
					else {
						for (int i=0; i<mAdapter.getCount(); i++) {
							// Category rows and "<Unassigned>" are matched by id through _catid,
							// because the tree sort moved them away from their cursor order.
							if (mAdapter.getType(i)!=-3) {

								for (int j=0; j<_cat_selections.length; j++) {
									if (mAdapter.getId(i)==_catid[j]) {
										_cat_selections[j] = mAdapter.getCheck(i);
										break;
									}
								}
							} else {

								// account rows follow the "Transfer" row
								if (mAdapter.getId(i)!=-3) {
									// Rows run Unassigned, n categories, Transfer, then accounts,
									// so account k sits at row n+2+k and its slot is n+1+k, one
									// less than its row. For example, with 3 categories the first
									// account is row 5 and slot 4.
									_cat_selections[i-1] = mAdapter.getCheck(i);
								}
							}
						}
					}


					// The caller reads the updated array from this extra.
					Intent intent = new Intent();
					intent.putExtra(CATEGORY_SELECTIONS, _cat_selections);
					setResult(RESULT_OK, intent);

					finish();
				}
			}

		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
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
        menu.add(0, SELECT_INCOME_CATEGORIES, 0, getString(R.string.Select_Income_Categories));        
        menu.add(0, SELECT_EXPENCE_CATEGORIES, 0, getString(R.string.Select_Expense_Categories));        

        return true;
    }	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case SELECT_ALL_PROJECTS:
                mAdapter.setSelectAll();
                break;
            
            case DESELECT_ALL_PROJECTS:
                mAdapter.setDeSelectAll();
                break;

            // The income (type 1) and expense (type 2) choices only add checks, and rows already
            // checked stay checked.
            case SELECT_INCOME_CATEGORIES:
                for (int i=0; i<mAdapter.getCount(); i++) {
                	if (mAdapter.getType(i)==1)
                		mAdapter.setCheck(i, true);
                }
                break;
                
            case SELECT_EXPENCE_CATEGORIES:
                for (int i=0; i<mAdapter.getCount(); i++) {
                	if (mAdapter.getType(i)==2)
                		mAdapter.setCheck(i, true);
                }
                break;
            default:
                result = false;
        }
        return result;
    }


	/**
	 * Builds the adapter, fills it through orderData, then applies the empty-means-all rule before
	 * attaching it to the list.
	 */
	private void fillData() {

		mAdapter= new CategoryReportFilterAdapter(this,0);


		orderData();


		// Despite its name, this flag ends true only when no slot is selected. In that case every
		// slot and every row is checked, including Transfer and the top-level rows.
		boolean _is_all_selected=true;

		for (int i=0; i<_cat_selections.length; i++) {
			if (_cat_selections[i]==true) {
				_is_all_selected=false;
				break;
			}
		}
		
		if (_is_all_selected) {
			for (int i=0; i<_cat_selections.length; i++)
				_cat_selections[i]=true;
		}
			
		if (_is_all_selected) {
			mAdapter.setSelectAll();
		}

		setListAdapter(mAdapter);

	}

	/**
	 * Appends rows in three groups. The sorts below run only when the category cursor has rows,
	 * and account slots are counted from the category cursor's size.
	 */
	private void orderData() {


		mAdapter.clear();

		if(_cat_selections[0]==true)
			mAdapter.addItem(0, "<Unassigned>", "", -1, -1, 0,-1, true);
		else
			mAdapter.addItem(0, "<Unassigned>", "", -1, -1, 0,-1, false);

		// Columns are read by position as id, name, parent, child, type and level.
		categoryCursor=db.getAllCategory();
		if (categoryCursor.moveToFirst()!=false) {	
			for (int i=0;i<categoryCursor.getCount();i++) {
				if (_cat_selections[i+1]==true)
					mAdapter.addItem(categoryCursor.getInt(0), categoryCursor.getString(1), "", categoryCursor.getInt(2),	categoryCursor.getInt(3),	categoryCursor.getInt(4), categoryCursor.getInt(5),true);
				else
					mAdapter.addItem(categoryCursor.getInt(0), categoryCursor.getString(1), "", categoryCursor.getInt(2),	categoryCursor.getInt(3),	categoryCursor.getInt(4), categoryCursor.getInt(5),false);
				categoryCursor.moveToNext();
			}

			//  level ordering

			for (int i=0; i<mAdapter.getCount(); i++) {
				// Repeated adjacent swaps put lower levels first and, within one level, put rows
				// with the greater first character first. "<Unassigned>" at level -1 takes part
				// too. Only the first character is compared, so names sharing it keep their
				// relative order.
				for (int j=1; j<mAdapter.getCount(); j++) {
					if (mAdapter.getLevel(j) < mAdapter.getLevel(j-1)) {
						mAdapter.exchangeItems(j-1, j);
					}
					else
						if (mAdapter.getLevel(j) == mAdapter.getLevel(j-1)) {
							if (mAdapter.getDesc(j).charAt(0) > mAdapter.getDesc(j-1).charAt(0)) {
								mAdapter.exchangeItems(j-1, j);
							}
						}
				}
			}        

			//  move children right after their parent
			if(mAdapter.getCount()>2) {
				// For each row i, every later row whose parent equals i's id is shifted up to i+1.
				// A later match therefore lands ahead of an earlier one, which reverses siblings
				// from their level-sort order and leaves them in ascending first-character order.
				for (int i=0; i<mAdapter.getCount()-1; i++) {
					for (int j=i+1; j<mAdapter.getCount(); j++) {
						if (mAdapter.getParent(j) == mAdapter.getId(i)) {
							for (int k=j; k>i+1; k--) {
								mAdapter.exchangeItems(k-1, k);
							}
						}
					}
				}
			}
		}
		
		// The Transfer row has id -3 and type -3. The OK handler skips it when writing, so it has
		// no slot of its own.
		mAdapter.addItem(-3, "Transfer", "", -1, -1, -3,-1, false);
		
		Cursor acc=db.getAllAccouts(Cash_Organizer.showClosedAcc);
		if (acc.moveToFirst()!=false)
			for (int i=0;i<acc.getCount();i++) {

				// Accounts get type -3 and level 1, so getView indents them with a visible
				// checkbox, and the menu's income and expense choices never touch them.
				mAdapter.addItem(acc.getInt(0),"["+acc.getString(1)+"]", "", -1,-1,-3,1,_cat_selections[categoryCursor.getCount()+1+i]);
				acc.moveToNext();
			}
		acc.close();
		categoryCursor.close();
		

	}


	void showmess(String _mess) {

		new AlertDialog.Builder(ReportFilterCategorySelect.this)
		.setMessage(_mess)
		.setPositiveButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
					}
				}
				).show();
	}

	/**
	 * Caches a row's views in the convertView tag so recycled rows skip findViewById.
	 */
	static class AccViewHolder {
		TextView t,bal;
		CheckBox check;

	}

	/**
	 * Keeps its rows in mData rather than the ArrayAdapter's own storage, overriding getCount,
	 * getItem and getItemId to read from it.
	 */
	class CategoryReportFilterAdapter extends ArrayAdapter{

		public class itemdata
		{
			public int id, level, parent, child, type;
			public String desc, note;
			boolean ischeck;
		}

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;
		
		public CategoryReportFilterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Empties mData without notifyDataSetChanged; orderData's following addItem calls do the
		 * notifying.
		 */
		public void clear() {
         mData.removeAll(mData); 
      }
				
		
		public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level, boolean _check) {
			itemdata i;

			i=new itemdata();

			i.id=_id;
			i.desc=_desc;
			i.note=_note;
			i.parent=_parent;
			i.child=_child;
			i.type=_type;
			i.level=_level;
			i.ischeck=_check;

			mData.add(i);


			this.notifyDataSetChanged();
		}

		public void delItem(int position) {

			mData.remove(position);

			this.notifyDataSetChanged();
		}

		public void delAllItem() {

			mData.removeAll(mData); 

			this.notifyDataSetChanged();
		}

		public void setSelectAll() {
			for (int i=0;i<mData.size();i++)
				mData.get(i).ischeck=true;
			this.notifyDataSetChanged();
		}

		public void setDeSelectAll() {
			for (int i=0;i<mData.size();i++)
				mData.get(i).ischeck=false;
			this.notifyDataSetChanged();
		}

		/**
		 * Moves the item at pos2 to pos1 and shifts the rows between them down by one; for
		 * adjacent positions this is a swap, and pos1 >= pos2 does nothing. For example, rows
		 * A,B,C with (0,2) become C,A,B.
		 */
		public void exchangeItems(int pos1, int pos2) {	
			if (pos1 < pos2) {
				itemdata id=new itemdata();
				
				id=mData.get(pos2);
				
				for (int i=pos2; i>pos1; i--) {
					mData.set(i, mData.get(i-1));
				}

				mData.set(pos1, id);
								
				this.notifyDataSetChanged();      
			}
		}

		/**
		 * Stores the position in the activity's selectedPos field.
		 */
		public void setSelectedPosition(int pos){
			selectedPos = pos;
			// inform the view of this change
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccViewHolder holder;
			getItemViewType(position);
			if (convertView == null) {
				holder = new AccViewHolder();

				convertView = mInflater.inflate(R.layout.accountgroup_list_item , null);

				holder.t = (TextView) convertView.findViewById(R.id.TextView02);
				holder.bal  = (TextView) convertView.findViewById(R.id.TextView03);

				holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);

				convertView.setTag(holder);

				convertView.setTag(holder);
			} else {
				holder = (AccViewHolder) convertView.getTag();
			}
			// Rows above level 0 are indented 40 pixels per level and show a checkbox on white;
			// for example, level 2 starts 80 pixels in.
			if (mData.get(position).level>0) {
				convertView.setPadding(mData.get(position).level*40,0,0,0);
				holder.check.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.WHITE);
			}
			else {
				// At level 0 or below, only the id 0 "<Unassigned>" row shows its checkbox. Other
				// rows, such as Transfer, turn gray with the checkbox hidden.
				convertView.setPadding(8,0,0,0);
				if (mData.get(position).id==0) {
				holder.check.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.WHITE);
				}
				else {
					holder.check.setVisibility(View.GONE);
					convertView.setBackgroundColor(Color.GRAY);
				}

				
				
			}
			
			holder.t.setText(mData.get(position).desc);
			holder.check.setChecked(mData.get(position).ischeck);

			return convertView;
		}

		public int getCount() 
		{ 
			return mData.size(); 
		} 

		public Object getItem(int position) 
		{ 
			return mData.get(position); 
		}

		/**
		 * Returns the position, not the stored id; getId gives the record id.
		 */
		public long getItemId(int position) 
		{ 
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

		public boolean getCheck(int position) { 
			return mData.get(position).ischeck; 
		}   

		/**
		 * Each change notifies the adapter, so the menu loops refresh once per row they change.
		 */
		public void setCheck(int position, boolean _check) { 
			mData.get(position).ischeck=_check; 

			this.notifyDataSetChanged();
		}   

	}

}
