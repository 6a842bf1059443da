/*
 * Lets the user choose one account group, or the all-accounts entry, and toggle whether closed
 * accounts are shown, then returns both to the caller. The launching intent must carry the
 * SELECTEDACCGROUP and SHOWCLOSEDACC extras. fillData reads group names from the database into
 * AccountCustomAdapter, which keeps its own item list and draws each row as a label with a radio
 * button. Each way out builds the same result intent with the group name and the closed-accounts
 * flag and finishes: a checkbox click, a list tap, or a return from the group-management screen.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AccountGroupSelectList extends ListActivity {
    /**
     * Request code for AccountGroupList; onActivityResult matches it to know the management screen
     * has closed.
     */
    private static final int ACCOUNT_GROUP_REQUEST = 7;

    private static final int MENU_QUIT = 0;

	
	/**
	 * Extra key for the group name, read at launch and written back in every result.
	 */
	public static final String SELECTEDACCGROUP = "selectedAccGroup";

	public static final String SHOWCLOSEDACC    = "showClosedAcc";
	
    private AccountCustomAdapter mAdapter;
    
	/**
	 * The fields from here through selectedPos are not read by the list flow; the current choice
	 * lives in selectedAccGroup and in each item's ischeck flag.
	 */
	long _acgId;
	Cursor c;
	DBAdapter db;
	Spinner filterSpinner;
	ArrayAdapter<acgData> adapter;
	int selectedPos=0;
	Button manageaccButton;
	boolean showClosedAcc;
	CheckBox showclosedaccCB;
	
	String selectedAccGroup;
	 final List<acgData>	_acgList = new ArrayList<acgData>();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountgroup_select_list);
        getListView().setEmptyView(findViewById(R.id.empty));
        
        Bundle extras =getIntent().getExtras(); 
        // The extras are read without a null check, so launching with no extras at all fails here.
        selectedAccGroup = extras.getString(SELECTEDACCGROUP);
        showClosedAcc    = extras.getBoolean(SHOWCLOSEDACC);
        
        showclosedaccCB = (CheckBox) findViewById(R.id.ShowClosedCheckBox);
        showclosedaccCB.setChecked(showClosedAcc);
        showclosedaccCB.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Any click finishes at once, so the flag is returned together with the group that
        		// was selected when the screen opened.
        		showClosedAcc = showclosedaccCB.isChecked();
        		Intent it = new Intent();
                it.putExtra(SELECTEDACCGROUP, selectedAccGroup);
                it.putExtra(SHOWCLOSEDACC, showClosedAcc);
                setResult(RESULT_OK,it);
                finish();        	        		
        	}
        });
        
        manageaccButton = (Button) findViewById(R.id.ManageButton);
        manageaccButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				manageAccountGroup();
			}

		});

        
        db = Cash_Organizer.db;
        // A failure while loading is swallowed, and the screen stays open with whatever fillData
        // managed to set before the error.
        try {
		    fillData();
        } catch (Throwable t) {
        }
        
        getListView().setTextFilterEnabled(true);
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View view, int position, long id) {
            	mAdapter.setSelectedPosition(position);

            	// The row's label is returned, not a database id. Tapping the first row yields the
            	// all-accounts string.
            	selectedAccGroup=mAdapter.getDesc(position);
            	Intent it = new Intent();
    	        it.putExtra(SELECTEDACCGROUP, selectedAccGroup);
                it.putExtra(SHOWCLOSEDACC, showClosedAcc);
    	        setResult(RESULT_OK,it);
    	        finish();
            }
        });
        
        registerForContextMenu(getListView());
    }
    
   
    
    private void manageAccountGroup(){
    	Intent i = new Intent(this, AccountGroupList.class);
		startActivityForResult(i,ACCOUNT_GROUP_REQUEST);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever result code AccountGroupList reports, this screen closes and hands back the
		// unchanged selection and flag.
		if (requestCode == ACCOUNT_GROUP_REQUEST) {
			Intent it = new Intent();

            it.putExtra(SELECTEDACCGROUP, selectedAccGroup);
            it.putExtra(SHOWCLOSEDACC, showClosedAcc);
      
			setResult(RESULT_OK,it);
	        finish();
		}		
	}
    
	private void fillData() {
		// The 0 passed as a resource id is not used for drawing, because getView inflates its own
		// row layout.
		mAdapter = new AccountCustomAdapter(this,0);
		c = db.getAllAccoutsGroup();
		
		// When at least one group exists, row 0 is the all-accounts entry and the group names
		// follow in cursor order. If no name matches selectedAccGroup, no radio button starts
		// checked.
		if (c.moveToFirst()) {
			if(getString(R.string.All_accounts).equalsIgnoreCase(selectedAccGroup)){
				mAdapter.addItem(0, getString(R.string.All_accounts),true);
			}else{
				mAdapter.addItem(0, getString(R.string.All_accounts),false);
			}
				
			
			// Names are compared without regard to case. With "Bank" stored and "bank" passed in,
			// the Bank row starts checked.
			for (int i=0;i<c.getCount();i++) {
				if(c.getString(0).equalsIgnoreCase(selectedAccGroup)){
					mAdapter.addItem(0, c.getString(0),true);
				}else{
					mAdapter.addItem(0, c.getString(0),false);
				}
				c.moveToNext();
			}
			setListAdapter(mAdapter);
		} else {
			// With no groups, the all-accounts entry is the only row, and it is checked whatever
			// selection was passed in.
			mAdapter.addItem(0, getString(R.string.All_accounts),true);
			setListAdapter(mAdapter);
		}
		c.close();
	}

	
	/**
	 * Pairs a display label with a long value. toString returns the label, which is what an
	 * ArrayAdapter shows for each entry.
	 */
	class acgData {

		long value;

		String spinnerText;

		public acgData(String spinnerText, long value) {
			this.spinnerText = spinnerText;
			this.value = value;
		}

		public String getSpinnerText() {
			return spinnerText;
		}

		public long getValue() {
			return value;
		}

		@Override
		public String toString() {
			return spinnerText;
		}
	}
	
	 /**
	  * Extends ArrayAdapter but keeps rows in its own mData list. getCount, getItem and getView
	  * are overridden to read mData, so the superclass's storage stays empty.
	  */
	 class AccountCustomAdapter extends ArrayAdapter {
	        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
	        private LayoutInflater mInflater;

	        public AccountCustomAdapter(Context context, int textViewResourceId) {
	              super(context, textViewResourceId);
	            
	            // getSystemService here is the enclosing activity's method, reached from this
	            // inner class.
	            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                  }

	        @Override
	        public void clear() {
	            // Empties mData without notifyDataSetChanged, unlike delAllItem, so an attached
	            // list is not redrawn.
	            mData.removeAll(mData);
	        }

	        /**
	         * Every call in fillData passes 0 as the id, so getId returns 0 for those rows.
	         */
	        public void addItem(int _id, String _desc, boolean _check){
	              itemdata i = new itemdata();
	              i.id = _id;
	            i.desc = _desc;
	              i.ischeck = _check;
	              mData.add(i);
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

	        public void setSelectedPosition(int pos){
	              // Writes the activity's selectedPos field. getView draws the radio state from
	              // ischeck, not from this position.
	              selectedPos = pos;
	              // inform the view of this change
	              notifyDataSetChanged();
	          }
	        
	        public void setSelectAll(){
	        	for(int i=0;i<mData.size();i++){
	        		(mData.get(i)).ischeck = true;
	        	}
	              notifyDataSetChanged();
	          }
	        
	        public void setDeSelectAll(){
	        	for(int i=0;i<mData.size();i++){
	        		(mData.get(i)).ischeck = false;
	        	}
	              notifyDataSetChanged();
	          }
	      
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            getItemViewType(position);
	            AccViewHolder holder = null;
	            // Rows are recycled. A new row caches its text and radio views in an AccViewHolder
	            // stored as its tag, and a reused row takes them back from the tag instead of
	            // searching again.
	            if (convertView == null) {
	                holder = new AccViewHolder();
	                convertView = mInflater.inflate(R.layout.accountgroup_select_list_item, null);
	                holder.t = (TextView)convertView.findViewById(R.id.TextView02);
	                holder.check = (RadioButton)convertView.findViewById(R.id.RadioButton01);
	                convertView.setTag(holder);
	            } else {
	                holder = (AccViewHolder)convertView.getTag();
	            }
	          holder.t.setText(mData.get(position).desc);
	          // Both values are set on every bind so that a recycled row never keeps the previous
	          // row's label or check state.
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
	            // The position doubles as the row id, so ids shift when items are added or
	            // removed.
	            return position;
	          }
	        
	        public int getId(int position){
	              return mData.get(position).id;
	          }
	        
	        public boolean getCheck(int position){
	              return mData.get(position).ischeck;
	          }
	        
	        public void setCheck(int position, boolean _check){
	              mData.get(position).ischeck = _check;
	          }
	        
	        public String getDesc(int position){
	            return mData.get(position).desc;
	        }
	      
	      public class itemdata {
	            public int id;
	            public String desc;
	              boolean ischeck;
	          }
	    }
	 
	 /**
	  * Caches a row's child views in the row's tag, filled on first inflation in getView.
	  */
	 static class AccViewHolder {
		    TextView 	t;
		    TextView 	bal;
		    RadioButton		check;
		  }
}
