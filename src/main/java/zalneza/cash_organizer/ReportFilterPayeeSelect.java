/*
 * Lets the user pick which payees a report filter covers, working from parallel arrays of ids,
 * names and check flags passed in the launching intent's extras. onCreate reads the arrays, and
 * fillData loads them into the list adapter as checkable rows. Taps on rows, or the Select All and
 * Deselect All menu items, flip the rows' flags. The OK button copies the flags back into the
 * selection array in row order and returns it as the result, with everything selected encoded as
 * nothing selected; Cancel returns no data. The three arrays must be the same length and aligned
 * by index.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReportFilterPayeeSelect extends ListActivity {

	public static final String ID = "_id";
	public static final String ACCOUNT_IDS = "accid";
	public static final String ACCOUNT_LIST = "acclist";
	/**
	 * This key both reads the incoming flags and names the boolean array returned on OK.
	 */
	public static final String ACCOUNT_SELECTIONS = "_acc_selections";

 	private static final int SAVE_ACCOUNT_GROUP = Menu.FIRST;
 	private static final int SAVE_AS_ACCOUNT_GROUP = Menu.FIRST+1;
 	private static final int RENAME_ACCOUNT_GROUP = Menu.FIRST+2;
 	private static final int DELETE_ACCOUNT_GROUP = Menu.FIRST+3;
 	/**
 	 * Only these two item ids are added to the options menu.
 	 */
 	private static final int SELECT_ALL_ACCOUNTS = Menu.FIRST+4;
 	private static final int DESELECT_ALL_ACCOUNTS = Menu.FIRST+5;

 	private static final int MENU_QUIT = 0;
 	
   	private static final int SAVEAS_DIALOG_ID = 2001;
   	private static final int RENAME_DIALOG_ID = 2002;
   	
 	private static final int MOVE_TO_FIRST = 1001;
 	private static final int MOVE_UP = 1002;
 	private static final int MOVE_DOWN = 1003;
	
 	long _id;
 	long _acgId;
	boolean datachanged;
	boolean sortchanged;
	int newid;

	TextView	filter_tv;
	LinearLayout filter_ll;
	Spinner filterSpinner;
	int selectedPos=0;
	private long[] accid;
	private String[] acclist;
	private boolean[] _acc_selections;

	Cursor c;
	DBAdapter db;
	
	final List<acgData> _acgList = new ArrayList<acgData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the intent that invoked this Activity.
		Intent launchingIntent = getIntent();
		Bundle extras = launchingIntent.getExtras();
		
		// Entry i of each array describes the same payee, and fillData indexes all three by the
		// length of the name list.
		accid = extras.getLongArray(ACCOUNT_IDS); 
		acclist = extras.getStringArray(ACCOUNT_LIST); 
		_acc_selections = extras.getBooleanArray(ACCOUNT_SELECTIONS);

		setContentView(R.layout.accountgroup_list);

        // The above layout contains a list id "android:list"
        // which ListActivity adopts as its list -- we can
        // access it with getListView().
        getListView().setEmptyView(findViewById(R.id.empty));

        filter_tv = (TextView) findViewById(R.id.FilterTextView);
        
     	db = Cash_Organizer.db;
    	
    	// Any failure while building the adapter is only logged under the "db" tag, and onCreate
    	// carries on wiring the screen.
    	try {
    		fillData();
    	} catch (Throwable tx) {
    		Log.e("db", tx.toString());
    	}
    	
 		datachanged = false;
		sortchanged = false;

 		filter_ll = (LinearLayout) findViewById(R.id.LinearLayout02);
 		// The filter row of this layout is hidden, and the title below is set to the payee prompt.
 		filter_ll.setVisibility(View.GONE);
        
		TextView _title_tv = (TextView) findViewById(R.id.ReportFilterTextView);
		_title_tv.setText(getString(R.string.Payee_select));
 		
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View view, final int position, final long id) {
         		// setSelectedPosition calls notifyDataSetChanged, so the redraw that follows picks
         		// up the check toggled below; setCheck itself does not notify.
         		mAdapter.setSelectedPosition(position);
          		_id = mAdapter.getId(position);
          		
          		if(mAdapter.getCheck(position))
          			mAdapter.setCheck(position, false);
          		else
          			mAdapter.setCheck(position, true);
          		
          		datachanged = true;
          		return;
            }
        });
        
 		Button bYes = (Button)findViewById(R.id.bOK);
 		bYes.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				// copy the check states into the selections
 				for (int i = 0; i<mAdapter.getCount(); i++)						
 					_acc_selections[i] = mAdapter.getCheck(i);
 				
 				// all selected means no filter, so clear all selections
 				boolean _is_all_selected=true;
 				boolean _is_all_unselected=true;
 				// The pass records whether any flag is false and whether any is true; for example
 				// {true,false} clears both flags, so neither branch below changes the array.
 				for(int i=0; i<_acc_selections.length; i++) {
 					if(!_acc_selections[i]) {
 						_is_all_selected=false;
 					}else {
 						_is_all_unselected=false;
 					}
 				}
 				// For example {true,true,true} becomes {false,false,false} before it is returned.
 				if(_is_all_selected) {
 					for(int i=0; i<_acc_selections.length; i++)
 						_acc_selections[i]=false;
 				}
 				
 				// The test uses the flags computed before clearing, so the cleared all-selected
 				// case is still returned; only a genuinely all-false choice keeps the activity
 				// open with the dialog.
 				if(_is_all_unselected) {
 					showmess("Select Payee");
 				}else {
 					Intent intent = new Intent();
 					intent.putExtra(ACCOUNT_SELECTIONS, _acc_selections);
 					setResult(RESULT_OK, intent);

 					// close activity				
 					finish();
 				}
 			}
 		});
 		
 		Button bCancel = (Button)findViewById(R.id.bCancel);
 		// Cancel sends RESULT_CANCELED with no intent, so the caller keeps its own selection
 		// array.
 		bCancel.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View arg0) {
 				// no changes
 				setResult(RESULT_CANCELED);

 				// close activity				
 				finish();
 			}
 		});
 		registerForContextMenu(getListView());	
	}

	/**
	 * Caches the row's checkbox and label in the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	static class AccViewHolder {
	    CheckBox check;
	    TextView t;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SELECT_ALL_ACCOUNTS, 0, getString(R.string.Select_All));   
		menu.add(0, DESELECT_ALL_ACCOUNTS, 0, getString(R.string.Deselect_All));   
		return true;
	}

	/**
	 * Returns true only for the two handled ids; any other item is reported as unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
	 	case SELECT_ALL_ACCOUNTS:
	 		mAdapter.setSelectAll();
	 		ret = true;
    		break;
    		
	 	case DESELECT_ALL_ACCOUNTS:
	 		mAdapter.setDeSelectAll();
	 		ret = true;
    		break;
		}
		return ret;
	}

	/**
	 * Pairs a display string with a long value; toString returns the text, so an adapter that
	 * shows objects by toString displays the string directly.
	 */
	class acgData {
		 public acgData(String spinnerText, long value) {
		        this.spinnerText = spinnerText;
		        this.value = value;
		    }
		 String spinnerText;
		 long value;
		
		 public String getSpinnerText() {
			 return spinnerText;
		 }
		 
		 public long getValue() {
			 return value;
		 }
		 
		 public String toString() {
			 return spinnerText;
		 }
	}
	
	/**
	 * Keeps rows in its own mData list rather than the ArrayAdapter's storage, so getCount,
	 * getItem and getView are overridden to read mData.
	 */
	class AccountGroupAdapter	extends ArrayAdapter {
		public class itemdata {
			public int id;
			public String desc;
			public String ISOcurrcode;
			/**
			 * The row's checked state, the only per-row value the OK handler reads back.
			 */
			boolean ischeck;
			public int sort;
		}

		private ArrayList<itemdata> mData = new ArrayList();
		private LayoutInflater mInflater;

		public AccountGroupAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

         /**
          * Empties mData without notifying the list, unlike delAllItem.
          */
         public void clear() {
        	 mData.removeAll(mData);
         }
 
    	public void addItem(final int _id, final String _desc, final String _ISOcurrcode, final boolean _check, final int _sort) {
    		itemdata i = new itemdata();
    		i.id = _id;
    		i.desc = _desc;
    		i.ISOcurrcode = _ISOcurrcode;
    		i.ischeck = _check;
    		i.sort = _sort;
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

		public void setSelectedPosition(int pos) {
			// selectedPos is a field of the enclosing activity, not of the adapter.
			selectedPos = pos;
    		notifyDataSetChanged();
		}
		
		public void setSelectAll() {
			for(int i=0; i<mData.size(); i++) {
	     		mData.get(i).ischeck = true;
			}
     		notifyDataSetChanged();
		}
		public void setDeSelectAll() {
			for(int i=0; i<mData.size(); i++) {
	     		mData.get(i).ischeck = false;
			}
     		notifyDataSetChanged();
		}
		
		/**
		 * Orders mData ascending by the sort field; each move method below rewrites every row's
		 * sort before calling it.
		 */
		public void sortItems(){
			Collections.sort(mData, new Comparator<itemdata>() {
			    @Override
			    public int compare(itemdata o1, itemdata o2)
			    {
			        return o1.sort > o2.sort ? 1 : -1;
			    }
			});
		}
		
		/**
		 * With four rows and position 2, the sorts become 1,2,0,4, so row 2 moves to the top and
		 * the rest keep their relative order.
		 */
		public void move_to_first(int position) {
			int ss=1;
			for(int i=0; i<mData.size(); i++) {
				if(i != position)
					mData.get(i).sort = ss;
				else
					mData.get(i).sort = 0;
					
				ss++;
			}
			sortItems();
			notifyDataSetChanged();
		}

		/**
		 * With position 2, that row gets sort 1 and row 1 gets 2, while the others keep their
		 * index, so the two rows swap.
		 */
		public void move_up(int position) {
			for(int i=0; i<mData.size(); i++) {
				if(i == position) {
					mData.get(i).sort = i - 1;
				}else {
					if(i == position - 1) {
						mData.get(i).sort = i + 1;
					}else {
						mData.get(i).sort = i;
					}
				}
			}
			sortItems();
			notifyDataSetChanged();
		}

		/**
		 * Mirrors move_up: with position 2, that row gets sort 3 and row 3 gets 2, swapping it
		 * with the row below.
		 */
		public void move_down(int position) {
			for(int i=0; i<mData.size(); i++) {
				if(i == position) {
					mData.get(i).sort = i + 1;
				}else {
					if(i == position + 1) {
						mData.get(i).sort = i - 1;
					}else {
						mData.get(i).sort = i;
					}
				}
			}
			sortItems();
			notifyDataSetChanged();
		}
		
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            AccViewHolder holder;
            // A row is inflated only when no recycled view is passed in; otherwise its holder is
            // reused.
            if (convertView == null) {
               holder = new AccViewHolder();
               convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);
               holder.t = (TextView) convertView.findViewById(R.id.TextView02);
               holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);
               convertView.setTag(holder);
           } else {
               holder = (AccViewHolder) convertView.getTag();
           }

        	// Both label and checkbox are set on every call, since a recycled row still shows the
        	// previous row's data.
        	holder.t.setText(mData.get(position).desc);
        	holder.check.setChecked(mData.get(position).ischeck);
        	
           return convertView;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        /**
         * Item ids are just row positions; the stored payee id is read through getId.
         */
        public long getItemId(int position) {
            return position;
        }
        /**
         * Returns the id as narrowed to int when fillData added the row.
         */
        public int getId(final int position) {
            return mData.get(position).id;
        }

        public boolean getCheck(final int position) {
            return mData.get(position).ischeck;
        }

        public void setCheck(final int position, final boolean _check) {
            mData.get(position).ischeck = _check;
        }

        public String getDesc(final int position) {
            return mData.get(position).desc;
        }

	}

	private AccountGroupAdapter mAdapter;

	private void fillData() {

		// A fresh adapter is built on each call and replaces the list's adapter.
		mAdapter = new AccountGroupAdapter(this, 0);
		
		// check if none selected and set all selected
		boolean _is_all_selected=true;
		// The loop stops at the first true flag. If none is found, every flag is set true, so an
		// all-false array, as OK returns for all selected, shows as fully checked. This rewrites
		// the array received from the intent.
		for(int i=0; i<_acc_selections.length; i++) {
			if(_acc_selections[i]) {
				_is_all_selected=false;
				break;
			}
		}
		if(_is_all_selected) {
			for(int i=0; i<_acc_selections.length; i++)
				_acc_selections[i]=true;
		}
		
		for(int i=0; i<acclist.length; i++) {
			// Every row gets an empty currency code and sort 0, and the id is narrowed to int.
			mAdapter.addItem((int)accid[i], acclist[i], "" ,_acc_selections[i],0);
 		}

 		setListAdapter(mAdapter);

	}
	
	/**
	 * Shows the message in a dialog whose Close button cancels it; the activity stays open
	 * underneath.
	 */
	void showmess(String _mess) {
   	    new AlertDialog.Builder(this)
   	       .setMessage(_mess)
   	       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface arg0, int arg1) {
   	                arg0.cancel();
   	           }
   	       }).show();
		}	
}
