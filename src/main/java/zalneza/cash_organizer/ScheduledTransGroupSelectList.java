/*
 * Shows the scheduled-transaction groups as a single-choice list so the user can pick one, create
 * one, rename one or delete one. The caller passes the current group name in the
 * SELECTEDSCHEDULGROUP extra. Every successful action returns a name in that same extra with
 * RESULT_OK and finishes. Rows come from the shared DBAdapter through fillData, which marks the
 * row whose name matches the current selection. The name dialogs are built in onCreateDialog, and
 * a delete removes each transaction's dependent rows before removing the group itself.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScheduledTransGroupSelectList extends ListActivity {
	
	private static final int    MENU_QUIT          = 0;
	private static final int    DELETE_GROUP_REQUEST = 3;
	private static final int    CHANGE_GROUP_DESC_REQUEST = 2;
    private static final int    ACCOUNT_GROUP_REQUEST = 7;
	/**
	 * Extra key used both ways: it carries the current group in, and the chosen, created or
	 * renamed group name back out.
	 */
	public static final String SELECTEDSCHEDULGROUP = "selectedSchedulGroup";

    private static final int SAVEAS_DIALOG_ID=2001;
    private static final int RENAME_DIALOG_ID=2002;


    /**
     * Position of the last tapped row, written by the adapter's setSelectedPosition.
     */
    int selectedPos = 0;
    
    RadioButton allschedulRB;
    Button manageschedulButton;
    Spinner filterSpinner;
    
    private SchedulGroupArrayAdapter mAdapter;
    
    DBAdapter db;
    Cursor c;
    
    /**
     * Current group name: starts as the caller's extra and is changed by a tap, the "all" radio
     * button or the rename menu item. fillData reads it to check the matching row, and the rename
     * dialog uses it as the old name.
     */
    String selectedSchedulGroup;
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduled_trans_group_select_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		
		Bundle e = getIntent().getExtras();
    	// The caller must supply this extra; the value is compared against the list rows and the
    	// "all" label below.
    	selectedSchedulGroup = e.getString(SELECTEDSCHEDULGROUP);
		
    	allschedulRB 	= (RadioButton) findViewById(R.id.AllAccountsRadioButton);
		
		
    	// The comparison ignores case, so a current value of "all" matches an "All" label.
    	if (selectedSchedulGroup.equalsIgnoreCase(getString(R.string.All_Shedulers))) allschedulRB.setChecked(true);
		
    	// Choosing "all" returns the localized label text itself as the result, in place of a real
    	// group name.
    	allschedulRB.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					selectedSchedulGroup = getString(R.string.All_Shedulers);
					Intent i = new Intent();
					i.putExtra(SELECTEDSCHEDULGROUP, selectedSchedulGroup);
					setResult(RESULT_OK, i);
					finish();
				}								
			});
		 
		
		manageschedulButton   = (Button) findViewById(R.id.ManageButton);
		
		manageschedulButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				createSchedulGroup();
			}			
		});
		
		// Shared database handle; it must already be open before fillData queries it.
		db = Cash_Organizer.db;
		
    	// Any Throwable from loading is caught and ignored, so the screen still opens.
    	try {
    		fillData();
		} catch (Throwable t) {
		}
    	
    	getListView().setTextFilterEnabled(true);
    	getListView().setOnItemClickListener(new OnItemClickListener() {
    		@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView arg0, View view, int position, long id) {
    			// List positions match adapter positions, so getDesc returns the tapped row's
    			// name.
    			mAdapter.setSelectedPosition(position);
    			selectedSchedulGroup = mAdapter.getDesc(position);
    			Intent i = new Intent();
				i.putExtra(SELECTEDSCHEDULGROUP, selectedSchedulGroup);
				setResult(RESULT_OK, i);
				finish();
			}
		});
    	
    	// A long press on a row opens the menu built in onCreateContextMenu.
    	registerForContextMenu(getListView());
	}
	
	private void createSchedulGroup(){
		showDialog(SAVEAS_DIALOG_ID);
	}
	
	/**
	 * Only ACCOUNT_GROUP_REQUEST is handled; it passes the current selection back whatever
	 * resultCode arrived.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACCOUNT_GROUP_REQUEST:
            	Intent i = new Intent();
				i.putExtra(SELECTEDSCHEDULGROUP, selectedSchedulGroup);
				setResult(RESULT_OK, i);
				finish();
            	break;           
            default:
            	break;
        }
    }
	
	/**
	 * Builds a fresh adapter on each call, so a reload after a delete replaces the whole list.
	 * Column 0 is taken as the group name. For example, with selection "Bills" and rows "bills"
	 * and "Rent", only "bills" is checked.
	 */
	private void fillData() {
		mAdapter = new SchedulGroupArrayAdapter(this, 0);
		c = db.getAllScheduledTransGroups();		
		if (c.moveToFirst()){
			// Walks exactly getCount rows, advancing with moveToNext after each one is added.
			for (int i=0;i<c.getCount();i++){
				if (c.getString(0).equalsIgnoreCase(selectedSchedulGroup))
					mAdapter.addItem(0, c.getString(0), true);
				else
					mAdapter.addItem(0, c.getString(0), false);
	    		c.moveToNext();	
	    	}
			// The adapter is set in both branches, so an empty result still shows the empty view.
			setListAdapter(mAdapter);
		}else setListAdapter(mAdapter);	
		
        
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(getString(R.string.Scheduled_group));
		// These menu item ids reuse the request constants, and onContextItemSelected switches on
		// them.
		menu.add(0, CHANGE_GROUP_DESC_REQUEST , 0, getString(R.string.Change_group_description));
		menu.add(0, DELETE_GROUP_REQUEST, 0, getString(R.string.Delete_Scheduled_Group));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {	
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo mi = null;
				    
		boolean ok = false;
	
		switch (item.getItemId()){
        case CHANGE_GROUP_DESC_REQUEST:
        	// mi.position indexes the adapter, because the menu is registered on the list view.
        	mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	selectedSchedulGroup = mAdapter.getDesc(mi.position);
        	// Built anew each time, so its field shows the group chosen now.
        	removeDialog(RENAME_DIALOG_ID);
        	showDialog(RENAME_DIALOG_ID);
        	ok = true;
        	break;
            case DELETE_GROUP_REQUEST:
            	mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            	// Copied into a final local so the confirm callback deletes the row that was
            	// long-pressed.
            	final String __selectedSchedulGroup = mAdapter.getDesc(mi.position);
            	new AlertDialog.Builder(this).setMessage(getString(R.string.Delete_Scheduled_Group)+"?")
            		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface arg0, int arg1){
            			Cursor sgc;
            			sgc = db.getAllScheduledTransByGroup(__selectedSchedulGroup);
                		if (sgc.moveToFirst()){
                			// For each transaction in the group (id in column 0), its repeat,
                			// exception and group-link rows are removed before the transaction
                			// itself.
                			do{
                				long _trid = sgc.getLong(0);
                				db.deleteScheduledTransRepeat(_trid);
                				db.deleteTransExceptionByTransId(_trid);
                				db.deleteScheduledTransFromScheduledTransGroup(_trid);
                				db.deleteScheduledTrans(_trid);                				
                			}while(sgc.moveToNext());
                		}
                		// The group row goes last, after its transactions, and fillData then
                		// rebuilds the list without it.
                		db.deleteScheduledTransGroup(__selectedSchedulGroup);
                		fillData();
            			}
            			
            		})
            		.setNegativeButton(getString(R.string.No), null)
            		.show();
                // The item counts as handled once the confirmation is shown; deletion only happens
                // on Yes.
                ok = true;
                break;               
            default:
            	ok = false;
            	break;
        }
		return ok;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // The activity caches each dialog by id until removeDialog is called. The create dialog is
        // therefore reused, and its text is only cleared when it is first built.
        Dialog dialog = null;

        switch(id) {
        case SAVEAS_DIALOG_ID:        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    		alert.setTitle(getString(R.string.Name));
    		final EditText input = new EditText(this);
			
    		input.setEnabled(true);
			input.setSingleLine();
			input.setWidth(300);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText("");
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String newsg = input.getText().toString();					
					// Trims the name, then strips [ ] ~ ; : " / \ and ^. For example, "  [Rent]; "
					// trims to "[Rent];" and is cleaned to "Rent".
					String inputac = newsg.trim().replace("[", "").replace("]", "").replace("~", "").replace(";", "").replace(":", "").replace("\"", "").replace("/", "").replace("\\", "").replace("^", "");
					// A name that is empty after cleaning shows a message and nothing is saved.
					if (inputac.length()==0) showmess(getString(R.string.Empty_name));
					else{
						Cursor sgc;
						sgc = db.getScheduledTransGroup(inputac);
						// Any scheduler group row for the cleaned name counts as "in use", and
						// nothing is inserted.
						if (sgc.moveToFirst()) {
							showmess(getString(R.string.This_name_in_use));
						} else {							
							// On success the cleaned name, not the raw input, is stored and
							// returned to the caller.
							db.insertScheduledTransGroup(inputac, -1);							
							Intent i = new Intent();
							i.putExtra(SELECTEDSCHEDULGROUP, inputac);
							setResult(RESULT_OK, i);
							finish();
						}					
					}
				}
			});
			alert.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			final Dialog name_dialog = alert.create();
			
			// When the field gains focus, the soft keyboard is forced visible for this dialog's
			// window.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});			
			dialog = name_dialog;
            break;
        case RENAME_DIALOG_ID:        	
        	AlertDialog.Builder alert2 = new AlertDialog.Builder(this);

    		alert2.setTitle(getString(R.string.Change_group_description));
    		final EditText input2 = new EditText(this);
			
    		input2.setEnabled(true);
			input2.setSingleLine();
			input2.setWidth(300);
			input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			// Prefilled with the group being renamed. It is current because the dialog is removed
			// and rebuilt before each show.
			input2.setText(selectedSchedulGroup);
			alert2.setView(input2);

			alert2.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String newsg = input2.getText().toString();					
					
					String inputac = newsg.trim().replace("[", "").replace("]", "").replace("~", "").replace(";", "").replace(":", "").replace("\"", "").replace("/", "").replace("\\", "").replace("^", "");
					if (inputac.length()==0) showmess(getString(R.string.Empty_name));
					else{						
						Cursor sgc;						
						// The lookup uses the cleaned new name; if any row comes back, the rename
						// is refused with the in-use message.
						sgc = db.getScheduledTransGroup(inputac);
						if (sgc.moveToFirst()) {
							showmess(getString(R.string.This_name_in_use));
						} else {
							// The old name in selectedSchedulGroup identifies the row, and the
							// caller receives the new cleaned name.
							db.updateScheduledTransGroup(selectedSchedulGroup, inputac);							
							Intent i = new Intent();
							i.putExtra(SELECTEDSCHEDULGROUP, inputac);
							setResult(RESULT_OK, i);
							finish();
						}					
					}
				}
			});
			alert2.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			final Dialog name_dialog2 = alert2.create();
			
			input2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						name_dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			
			dialog = name_dialog2;
            break;

        default:
            dialog = null;
        }
        return dialog;
    }
	
	/**
	 * Plain message box closed with one button. The name dialogs have already been dismissed by
	 * their own buttons when this appears, so the user reopens them to retry.
	 */
	void showmess(String _mess){
		new AlertDialog.Builder(this).setMessage(_mess)
		.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1){
				arg0.cancel();
			}			
		})
		.show();
	}
	
	/**
	 * Caches the views found in an inflated row, so recycled rows skip findViewById.
	 */
	static class AccViewHolder {
		TextView t;
		TextView bal;
		RadioButton check;
	}
	
	/**
	 * Keeps its own mData list and overrides getCount and getItem, so the superclass's item
	 * storage is bypassed. getView inflates its own row layout, so the resource id passed to the
	 * constructor is not used for rows.
	 */
	class SchedulGroupArrayAdapter extends ArrayAdapter {

        private ArrayList<itemdata> mData = new ArrayList<itemdata>();
        private LayoutInflater mInflater;
        
        public class itemdata{
			public int id;
			public String desc;		
			boolean ischeck;
		}

        public SchedulGroupArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public void clear(){
			mData.removeAll(mData);
		}
           
        public void addItem(int _id, String _desc, boolean _check) {
        	itemdata i = new itemdata();
        	i.id = _id;
        	i.desc = _desc;
        	i.ischeck = _check;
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
         * Stores the position and redraws; it does not change any row's ischeck flag.
         */
        public void setSelectedPosition(int pos){
			selectedPos = pos;
			notifyDataSetChanged();
        }
        
        public void setSelectAll(){
			for (int i=0;i<mData.size();i++) mData.get(i).ischeck = true;
			notifyDataSetChanged();
        }
        
        public void setDeSelectAll(){
			for (int i=0;i<mData.size();i++) mData.get(i).ischeck = false;
			notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           
        	getItemViewType(position);
            AccViewHolder holder;
            // A recycled row brings its holder in the tag; a new row is inflated and tagged once.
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
            // Set on every bind, because a recycled row still carries the previous row's checked
            // state.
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
            // Ids are just positions, so they change when rows are added or removed.
            return position;
        }
        
        public int getId(int position) {
            return mData.get(position).id;
        }
        
        public boolean getCheck(int position) {
            return mData.get(position).ischeck;
        }
                
        /**
         * Does not notify; call notifyDataSetChanged afterwards to redraw the radio buttons.
         */
        public void setCheck(int position, boolean _check){
        	mData.get(position).ischeck = _check;
        }
        
        public String getDesc(int position) {
            return mData.get(position).desc;
        }           
	}
	
	/**
	 * Pairs display text with a numeric value. toString returns the text, so an ArrayAdapter shows
	 * that text in a spinner.
	 */
	class acgData {
	    String spinnerText;
	    long value;

	    public acgData(String spinnerText, long value) {
	        this.spinnerText=spinnerText;
	        this.value=value;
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
	 * List of acgData entries and their adapter, with _acgId holding a numeric value alongside
	 * them.
	 */
	final List<acgData> _acgList = new ArrayList<acgData>();
	ArrayAdapter<acgData> adapter;	
	long _acgId;
}
