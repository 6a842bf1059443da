/*
 * Lets the user pick which accounts a report should include. It starts from parallel id, name and
 * selection arrays passed in the launching intent, and returns the selections array as an OK
 * result. fillData turns those arrays into rows of AccountGroupAdapter, whose check flags hold the
 * live selection. List taps, the Select All and Deselect All menu items, and choosing a named
 * account group all rewrite those flags. Account groups are stored through DBAdapter as rows
 * pairing a group name with an account id. The localized All accounts string in selectedAccGroup
 * marks the built-in group, which save, rename and delete all skip.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unchecked")
public class ReportFilterAccountSelect extends ListActivity {

	public static final String ID="_id";
	public static final String ACCOUNT_LIST="acclist";	
	public static final String ACCOUNT_IDS="accid";	
	/**
	 * Extra keys shared with the caller; ACCOUNT_SELECTIONS names both the incoming flags and the
	 * returned result.
	 */
	public static final String ACCOUNT_SELECTIONS="_acc_selections";



	private final static int MENU_QUIT = 0;

	private final static int MOVE_TO_FIRST=1001;
	private final static int MOVE_UP=1002;	
	private final static int MOVE_DOWN=1003;



	private final static int SAVE_ACCOUNT_GROUP=1;
	private final static int SAVE_AS_ACCOUNT_GROUP=2;
	private final static int RENAME_ACCOUNT_GROUP=3;
	private final static int DELETE_ACCOUNT_GROUP=4;
	private final static int SELECT_ALL_ACCOUNTS=5;
	private final static int DESELECT_ALL_ACCOUNTS=6;



	/**
	 * Parallel arrays from the intent: index i of each describes the same account. fillData adds
	 * rows in that order, so adapter position i maps back to _acc_selections[i].
	 */
	private long[] accid;
	private String[] acclist;
	private boolean[] _acc_selections;


	/**
	 * Last tapped row, written by AccountGroupAdapter.setSelectedPosition.
	 */
	int selectedPos = 0;
	long _acgId;
	private final static int SAVEAS_DIALOG_ID = 2001;
	private final static int RENAME_DIALOG_ID = 2002;

	String selectedAccGroup;

	/**
	 * Set when any check flag changes; setAccountGroup reads it to offer saving the current group
	 * before switching, and clears it after switching.
	 */
	boolean datachanged;
	boolean sortchanged;

	TextView filter_tv ;
	LinearLayout filter_ll;

	int newid;
	DBAdapter db;

	ArrayAdapter<acgData> adapter;

	final List<acgData> _acgList = new ArrayList<acgData>();

	Spinner filterSpinner;

	long _id;

	Cursor c;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are read directly, so the caller must supply all three arrays, with accid and
		// the selections at least as long as acclist.
		Bundle extras = getIntent().getExtras();
		accid=extras.getLongArray(ACCOUNT_IDS);
		acclist = extras.getStringArray(ACCOUNT_LIST);
		_acc_selections=extras.getBooleanArray(ACCOUNT_SELECTIONS);

		setContentView(R.layout.accountgroup_list);

		getListView().setEmptyView(findViewById(R.id.empty));

		filter_tv = (TextView) findViewById(R.id.FilterTextView);

		// Uses the application-wide DBAdapter held by Cash_Organizer.
		db = Cash_Organizer.db;

		try {
			fillData();

			// The screen always starts on All accounts, whatever selections were passed in.
			selectedAccGroup = getString(R.string.All_accounts);
			filter_tv.setText(selectedAccGroup);

		} catch (Throwable e) {
		}

		datachanged = false;
		sortchanged = false;

		TextView _title_tv = (TextView) findViewById(R.id.ReportFilterTextView);
		_title_tv.setText(getString(R.string.Account_select));

		filter_ll = (LinearLayout) findViewById(R.id.LinearLayoutFilter);
		filter_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_account_group( _acgId);
			}
		});

		getListView().setTextFilterEnabled(true);

		// Tapping a row flips its check flag and marks the data as changed; the row's account id
		// is kept in _id.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView arg0, View view, int position, long id) 
			{
				mAdapter.setSelectedPosition(position);
				_id=mAdapter.getId(position); // Get _id of entry

				if (mAdapter.getCheck(position))
					mAdapter.setCheck(position, false);
				else
					mAdapter.setCheck(position, true);

				datachanged=true;
			}
		});

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Copies the check flags back in row order, relying on rows matching the incoming
				// array order.
				for (int i=0; i< mAdapter.getCount(); i++)
				{
					_acc_selections[i]=mAdapter.getCheck(i);
				}

				// Both flags start true and each entry clears one of them, e.g. [true,false]
				// clears both, while [true,true] keeps only _is_all_selected.
				boolean _is_all_selected=true;
				boolean _is_all_unselected=true;

				for (int i=0; i<_acc_selections.length; i++)
				{
					if (!_acc_selections[i]) 
					{	
						_is_all_selected=false;
					}else
					{
						_is_all_unselected=false;
					}
				}

				// When every account is checked, the returned array is all false. fillData treats
				// all-false input as everything selected, so reopening the screen shows every row
				// checked again.
				if (_is_all_selected)
				{
					for (int i=0; i<_acc_selections.length; i++)
					{
						_acc_selections[i]=false;
					}
				}

				// With nothing checked, or an empty array, a message is shown and the activity
				// stays open without setting a result.
				if(_is_all_unselected)
				{
					showmess("Select Account");
				}else
				{	
					Intent intent = new Intent();
					intent.putExtra(ACCOUNT_SELECTIONS, _acc_selections); 
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		registerForContextMenu(getListView());
	}


	/**
	 * Offers a single-choice list whose entry 0 is All accounts, followed by one entry per group
	 * name from column 0 of getAllAccoutsGroup. The preselected entry is the one equal to
	 * selectedAccGroup, else 0. For groups Home and Work with Work current, the items are [All
	 * accounts, Home, Work] and entry 2 is checked.
	 */
	private void select_account_group(long position) {
		CharSequence _acg_items[];

		_acgList.clear();

		int _pos_acc =0;

		Cursor acg = db.getAllAccoutsGroup();
		// One extra slot for the leading All accounts entry.
		_acg_items= new CharSequence[acg.getCount()+1];

		int i=1;

		_acg_items[0]=getString(R.string.All_accounts);

		if (acg.moveToFirst()) {
			do
			{
				if (acg.getString(0).equals(selectedAccGroup))
					_pos_acc=i;

				_acg_items[i]=acg.getString(0);
				i=i+1;
			} while (acg.moveToNext());
		}
		acg.close();


		final ArrayAdapter<acgData> adapter = new ArrayAdapter<acgData>(this,
				android.R.layout.simple_spinner_item, _acgList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(true);

		alt_bld.setSingleChoiceItems(_acg_items, _pos_acc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen entry's text becomes the new group; setAccountGroup may still prompt
				// to save before switching.
				setAccountGroup(_acg_items[item]);
				dialog.cancel();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();

	}


	public void setnewid(int item)
	{
		newid=item;
	}


	/**
	 * Switches to group acgdesc and rewrites every row's check flag from it. If a named group has
	 * unsaved edits, a prompt appears first: Yes saves under the old name, then switches; No
	 * leaves both group and checks unchanged. Edits made while All accounts is current are dropped
	 * without asking.
	 */
	public void setAccountGroup(CharSequence acgdesc) {

		if (datachanged && !selectedAccGroup.equals(getString(R.string.All_accounts)))
		{
			// Kept in a final local because the Yes handler runs later, after this method returns.
			final String newselectedAccGroup=(String) acgdesc;

			new AlertDialog.Builder(this)
			.setMessage("Save Account Group?") 
			.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface arg0, int arg1) {

					// save it 
					save_account_group();

					selectedAccGroup=newselectedAccGroup;
					filter_tv.setText(selectedAccGroup);
					datachanged = false;


					if (selectedAccGroup.equals(getString(R.string.All_accounts))){
						mAdapter.setSelectAll();
					} else 
					{
						// deselect all items
						mAdapter.setDeSelectAll();

						// Column 2 of each group row is an account id, and every adapter row with
						// that id is checked. Rows not in the group stay unchecked from the
						// deselect above.
						Cursor c = db.getAccoutsGroup(selectedAccGroup);
						if (c.moveToFirst()) {
							do {
								for (int i=0;i<mAdapter.getCount();i++)
								{
									if (mAdapter.getId(i) == c.getLong(2))
									{
										mAdapter.mData.get(i).ischeck = true;
									}
								}
							} while (c.moveToNext());
						}
						c.close();
						// Setting the adapter again makes the list rebind every row to the flags
						// written directly above.
						setListAdapter(mAdapter);
					}

				} 
			}) 
			.setNegativeButton(getString(R.string.No), null) 
			.show();

		} else
		{

			// Same switch as the Yes branch, without prompting.
			selectedAccGroup=(String) acgdesc;
			filter_tv.setText(selectedAccGroup);
			datachanged = false;

			// All accounts checks every row instead of reading the database.
			if (selectedAccGroup.equals(getString(R.string.All_accounts))){
				mAdapter.setSelectAll();
			}else
			{
				// deselect all items
				mAdapter.setDeSelectAll();

				Cursor c = db.getAccoutsGroup(selectedAccGroup);
				if (c.moveToFirst()) {
					do {
						for (int i=0;i<mAdapter.getCount();i++)
						{
							if (mAdapter.getId(i) == c.getLong(2))
							{
								mAdapter.mData.get(i).ischeck = true;
							}
						}
					} while (c.moveToNext());
				}
				c.close();


				setListAdapter(mAdapter);
			}
		}
	}

	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Save is disabled for All accounts, which save_account_group would skip anyway.
		if (selectedAccGroup.equals(getString(R.string.All_accounts)))
		{
			menu.findItem(SAVE_ACCOUNT_GROUP).setEnabled(false);	
		}else
		{
			menu.findItem(SAVE_ACCOUNT_GROUP).setEnabled(true);	
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// The item ids are the constants matched in onOptionsItemSelected; onPrepareOptionsMenu
		// looks Save up by SAVE_ACCOUNT_GROUP.
		menu.add(0, SELECT_ALL_ACCOUNTS, 0, getString(R.string.Select_All));
		menu.add(0, DESELECT_ALL_ACCOUNTS, 0, getString(R.string.Deselect_All));
		menu.add(0,SAVE_ACCOUNT_GROUP,0,getString(R.string.Save));
		menu.add(0, SAVE_AS_ACCOUNT_GROUP, 0, getString(R.string.Save_As));

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) 
		{
		case SAVE_ACCOUNT_GROUP:
			save_account_group();
			handled = true;
			break;		

		case SAVE_AS_ACCOUNT_GROUP:
			saveas_account_group();
			handled = true;
			break;		

		// Bulk changes also set datachanged, so a later group switch offers to save them.
		case SELECT_ALL_ACCOUNTS:
			mAdapter.setSelectAll();
			datachanged = true;
			handled = true;
			break;		

		case DESELECT_ALL_ACCOUNTS:
			mAdapter.setDeSelectAll();
			datachanged = true;
			handled = true;
			break;		


		}

		return handled;

	}

	/**
	 * Replaces the stored membership of the current group: its rows are deleted, then one row is
	 * inserted per checked account. With nothing checked the group has no rows left, so later name
	 * checks treat the name as free.
	 */
	public void save_account_group() {

		if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
		{
			db.deleteAccountGroup(selectedAccGroup);

			for (int i=0;i<mAdapter.getCount();i++)
			{
				if (mAdapter.getCheck(i))
					db.insertAccountGroup(selectedAccGroup,mAdapter.getId(i));
			}
		}
	}

	public void saveas_account_group() {

		showDialog(SAVEAS_DIALOG_ID);

	}


	public void rename_account_group() {

		if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
			showDialog(RENAME_DIALOG_ID);

	}

	/**
	 * After deletion the screen falls back to All accounts. Because selectedAccGroup is already
	 * All accounts, setAccountGroup skips its save prompt and checks every row.
	 */
	public void delete_account_group() {
		if (!selectedAccGroup.equals(getString(R.string.All_accounts)))
		{

			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.Delete_Account_Group)) 
			.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface arg0, int arg1) {

					db.deleteAccountGroup(selectedAccGroup);
					selectedAccGroup = getString(R.string.All_accounts);
					filter_tv.setText(selectedAccGroup);
					setAccountGroup(selectedAccGroup);

				} 
			}) 
			.setNegativeButton(getString(R.string.No), null) 
			.show();

		}
	}

	/**
	 * showDialog calls this only the first time for each id and reuses the created dialog
	 * afterwards. Field text and values captured here, such as old, therefore come from that first
	 * call.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch(id) {
		case SAVEAS_DIALOG_ID:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.Save_As));

			// Set an EditText view to get user input 
			final EditText input = new EditText(this); 
			input.setEnabled(true);
			input.setSingleLine();
			input.setWidth(300);
			input.setText("");

			alert.setView(input);

			alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newacc = input.getText().toString();
					// A name counts as in use if the group query returns any row. Otherwise
					// checked accounts are inserted under it and it becomes the current group;
					// datachanged is left as it was.
					Cursor agc = db.getAccoutsGroup(newacc);
					boolean _in_use = agc.moveToFirst();
					agc.close();
					if(!_in_use)
					{
						for (int i=0;i<mAdapter.getCount();i++)
						{
							if (mAdapter.getCheck(i))
								db.insertAccountGroup(newacc,mAdapter.getId(i));
						}

						selectedAccGroup = newacc;
						filter_tv.setText(selectedAccGroup);

					}else
					{
						showmess("This name in use");
					}
				}
			});

			alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.cancel();
				}
			});



			final Dialog name_dialog=alert.create();

			// Forces the soft keyboard open once the name field gains focus.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						name_dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			dialog=name_dialog;

			break;

		case RENAME_DIALOG_ID:

			// Captured so the old group's rows can be deleted after they are copied under the new
			// name.
			final String old = selectedAccGroup;

			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);

			alert1.setTitle(getString(R.string.Rename_Account_Group));

			// Set an EditText view to get user input 
			final EditText input1 = new EditText(this); 
			input1.setEnabled(true);
			input1.setSingleLine();
			input1.setWidth(300);
			input1.setText(selectedAccGroup);

			alert1.setView(input1);

			alert1.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newacc = input1.getText().toString();
					Cursor agc = db.getAccoutsGroup(newacc);
					// Rows go in under the new name before the old rows are deleted. The renamed
					// group therefore holds the current check flags, not what was stored under the
					// old name.
					if(!agc.moveToFirst())
					{
						for (int i=0;i<mAdapter.getCount();i++)
						{
							if (mAdapter.getCheck(i))
								db.insertAccountGroup(newacc,mAdapter.getId(i));
						}

						db.deleteAccountGroup(old);

						selectedAccGroup = newacc;
						filter_tv.setText(selectedAccGroup);

					}else
					{
						showmess("This name in use");
					}
				}
			});

			alert1.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					dialog.cancel();
				}
			});



			final Dialog name_dialog1=alert1.create();

			input1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						name_dialog1.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			dialog=name_dialog1;

			break;

		}

		return dialog;
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

	}



	private AccountGroupAdapter mAdapter;

	/**
	 * Builds the adapter from the intent arrays. Input with no true entry is treated as everything
	 * selected, so every row starts checked.
	 */
	private void fillData() {

		mAdapter = new AccountGroupAdapter(this,0);

		boolean _is_all_selected=true;

		for (int i=0; i<_acc_selections.length; i++)
		{
			if (_acc_selections[i]) 
			{	
				_is_all_selected=false;
				break;
			}
		}

		if (_is_all_selected)
		{
			for (int i=0; i<_acc_selections.length; i++)
			{
				_acc_selections[i]=true;
			}
		}


		for (int i=0; i < acclist.length; i++ )
		{
			// Ids are narrowed to int for addItem; each row gets an empty currency code and sort
			// key 0.
			mAdapter.addItem((int) accid[i], acclist[i], "", _acc_selections[i] , 0) ;	
		}

		setListAdapter(mAdapter);
	}


	/**
	 * toString returns spinnerText so an ArrayAdapter displays the text.
	 */
	class acgData {
		String spinnerText;
		long value;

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

		public String toString() {
			return spinnerText;
		}
	}


	/**
	 * Caches a row's two views so getView looks them up once per inflated layout.
	 */
	static class AccViewHolder {
		TextView t;
		CheckBox check;
	}

	/**
	 * Keeps rows in its own mData list, and getCount, getItem and getView all read that list.
	 * setCheck and direct writes to ischeck do not call notifyDataSetChanged, so the list shows
	 * them only after a later refresh.
	 */
	class AccountGroupAdapter extends ArrayAdapter {

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private LayoutInflater mInflater;

		public AccountGroupAdapter(Context context, int textViewResourceId) {
			super(context,textViewResourceId);
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void clear() {
			mData.removeAll(mData);	  
		}

		public class itemdata {
			public int id;
			boolean ischeck;
			public String desc;
			public String ISOcurrcode;
			public int sort;
		} 

		public void addItem(int _id, final String _desc, final String _ISOcurrcode, final boolean _check, int _sort) {
			itemdata i=new itemdata();
			i.id=_id;
			i.desc=_desc;
			i.ISOcurrcode=_ISOcurrcode;
			i.ischeck=_check;
			i.sort=_sort;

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

		public void setSelectedPosition(int pos){
			selectedPos=pos;
			notifyDataSetChanged();	  
		}
		public void setSelectAll() {
			for (int i=0;i<mData.size();i++)
				mData.get(i).ischeck=true;
			notifyDataSetChanged();	  

		}

		public void setDeSelectAll() {
			for (int i=0;i<mData.size();i++)
				mData.get(i).ischeck=false;
			notifyDataSetChanged();	  

		}



		/**
		 * Orders rows by ascending sort key.
		 */
		public void sortItems () {
			Collections.sort(mData,new Comparator<itemdata>(){
				public int compare(itemdata o1, itemdata o2) {
					return (int) (o1.sort > o2.sort ? 1 : -1);}
			});	  
		}

		/**
		 * The chosen row gets key 0 and every other row keeps its old order with keys 1 to n. With
		 * 3 rows and position 2, keys are 1,2,0, giving order [2,0,1].
		 */
		public void move_to_first (int position) {

			int ss=1;

			for (int i=0;i<mData.size();i++) {
				if (i!=position)
				{	
					mData.get(i).sort=ss;
				}else
				{	
					mData.get(i).sort=0;
				}
				ss++;
			}

			sortItems();
			notifyDataSetChanged();
		}

		/**
		 * Swaps the row with the one above by giving the row key position-1 and the row above key
		 * position. For position 2 those keys are 1 and 2, and all other rows keep their index.
		 */
		public void move_up (int position) {

			for (int i=0;i<mData.size();i++) {
				if (i==position) 
				{	
					mData.get(i).sort=i-1;
				}else if (i==position-1)
				{
					mData.get(i).sort=i+1;
				}else
				{	
					mData.get(i).sort=i;
				}
			}

			sortItems();		
			notifyDataSetChanged();
		}

		/**
		 * Mirror of move_up, swapping the row with the one below.
		 */
		public void move_down (int position) {

			for (int i=0;i<mData.size();i++) {
				if (i==position) 
				{	
					mData.get(i).sort=i+1;
				}else if (i==position+1)
				{	
					mData.get(i).sort=i-1;
				}else
				{	
					mData.get(i).sort=i;
				}
			}
			sortItems();
			notifyDataSetChanged();
		}


		/**
		 * Reuses convertView when the list supplies one, so only text and check state are set per
		 * call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			getItemViewType(position);
			AccViewHolder holder;

			if (convertView == null) {
				holder = new AccViewHolder();
				convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);
				holder.t = (TextView)convertView.findViewById(R.id.TextView02);
				holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);
				convertView.setTag(holder);
			} else {
				holder = (AccViewHolder)convertView.getTag();
			}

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
		 * Returns the row position; the account id comes from getId.
		 */
		public long getItemId(int position) {
			return position;
		}


		public int getId(int position) {
			return mData.get(position).id;
		}

		public boolean getCheck(int position) {
			return mData.get(position).ischeck;
		}

		public void setCheck(int position, boolean b) {
			mData.get(position).ischeck=b;
		}

		public String getDesc(int position) {
			return mData.get(position).desc;
		}

	}  

	/**
	 * Shows a modal message with a single Close button.
	 */
	void showmess(String _mess) {
		new AlertDialog.Builder(this)
		.setMessage(_mess) 
		.setPositiveButton("Close", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface arg0, int arg1) {


				arg0.cancel();
			} 
		}) 

		.show();
	}
}
