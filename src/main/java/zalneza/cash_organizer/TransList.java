/*
 * Lists one account's transactions in a tab, followed by a separator row and the upcoming
 * scheduled-transaction occurrences with a running projected balance. The account to show comes
 * from the "Account" shared preference. onWindowFocusChanged reloads currency, balance and rows
 * when that preference changes or the "account reload" flag is set, and fillData rebuilds the
 * adapter from the shared database. Taps and the context menu open editor activities for result,
 * and onActivityResult refreshes the list and raises reload flags that other screens read.
 * Deleting and copying walk the transfer and split links, so paired rows in other accounts are
 * removed or duplicated along with the row itself.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TransList extends ListActivity  {
   /**
    * Id of the duplicate created by copyTrans; onActivityResult deletes it when the copy editor
    * returns without RESULT_OK.
    */
   long _copyid;
DBAdapter db;
int newid;
Cursor c;
/**
 * List position re-selected after fillData; -1, set on an account reload, makes fillData scroll to
 * the last regular rows instead.
 */
int lastpos=0;
 /**
  * Id of the account whose rows are shown; compared with the "Account" preference to detect a
  * switch.
  */
 long _accId;
 long _currencyID;
 String _symbl;
 private String currSymbol;
 private int _decimals;
 private TextView mTotal;
 private TextView mTodayTotal;
 private TextView mTodayBalance;
	private TextView filter_tv;

	private LinearLayout filter_ll;

 /**
  * Formats amounts with exactly the currency's decimal count, set when an account loads.
  */
 NumberFormat twoD=NumberFormat.getInstance(); 
 /**
  * Account balance in hundredths as read from the account row (show_acc_bal divides by 100); also
  * the start value of the scheduled running balance.
  */
 long _balance;
 /**
  * Balance seen at the previous reload; a difference sets "account_list_reload". It starts at 0 in
  * init, so the first load of a nonzero balance sets that flag.
  */
 long _old_balance;
 Button New_btn;

	// Menu item ids and request codes
	private static final int MENU_QUIT = 0;
	/**
	 * Request codes: NEW 1, EDIT 2, VIEW 3, DELETE 4, COPY 5, and 12 for scheduled edits;
	 * onActivityResult branches on these.
	 */
	private static final int NEW_TRANS_REQUEST = 1;
	private static final int EDIT_TRANS_REQUEST = 2;
	private static final int VIEW_TRANS_REQUEST = EDIT_TRANS_REQUEST+1;
	private static final int DELETE_TRANS_REQUEST = VIEW_TRANS_REQUEST+1;
	private static final int COPY_TRANS_REQUEST = DELETE_TRANS_REQUEST+1;
	private static final int EDIT_SCHEDULED_TRANS_REQUEST=12;
	
	/**
	 * Context menu item ids: MENU_QUIT 0, DELETE_TRANS 2, EDIT_TRANS 3, COPY_TRANS 4. MENU_QUIT
	 * has no case in onContextItemSelected, so choosing it only closes the menu.
	 */
	private static final int DELETE_TRANS = MENU_QUIT+2;
	private static final int EDIT_TRANS = DELETE_TRANS+1;
	private static final int COPY_TRANS = EDIT_TRANS+1;
	
	TransListAdapter adapter;
	   

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_list);
		// ListView shows this view in place of the list when the adapter has no rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		mTotal = (TextView) findViewById(R.id.TextViewTotal);
		
		mTodayTotal = (TextView) findViewById(R.id.TodayTotalTextView);		
		mTodayTotal.setVisibility(View.INVISIBLE);

		New_btn=(Button) findViewById(R.id.ButtonNew);
		New_btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	createTrans();
	            }
	        });	
		
		// Assigns db and adapter, which every later fillData and focus reload depends on.
		init();
	 
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
		    	// Remembered so the list returns to this row when the editor's result refreshes
		    	// it.
		    	lastpos=position;
		    	editTrans(position);
		    }
		    
		} );
		getListView().setTextFilterEnabled(true);
		
    	filter_tv = (TextView) findViewById(R.id.FilterTextView);
    	filter_ll= (LinearLayout) findViewById(R.id.LinearLayoutFilter);
    	filter_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select_account(_accId);
				}});

    	// A long press on a row opens the menu built in onCreateContextMenu.
    	registerForContextMenu(getListView());
		
	}

	protected void set_pref(long accid) {
		// Stores the chosen account under "Account", the key onWindowFocusChanged compares with
		// _accId.
		SharedPreferences app_preferences=PreferenceManager.getDefaultSharedPreferences(this);
		 SharedPreferences.Editor editor=app_preferences.edit();
		 editor.putLong("Account", accid);
		 editor.commit();
	}
	
@Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);

	
	SharedPreferences app_preferences=PreferenceManager.getDefaultSharedPreferences(this);

	
	// Reloads only when the stored account differs from the shown one or "account reload" is 1.
	// fillData itself sets that flag, so each refresh made outside this method is followed by one
	// full reload on the next focus gain.
	if((_accId !=app_preferences.getLong("Account", 0)) || 1 ==app_preferences.getLong("account reload", 0)) { 
		
	Cursor acc,cur;

	_accId=app_preferences.getLong("Account", 0);
  // Account row columns used here: 1 name, 3 currency id, 4 balance.
  acc=db.getAccout(_accId);
	if (acc.moveToFirst()) {
		String _ISOcode="";
		// Currency row: 0 id, 2 ISO code, 3 symbol, 4 decimal count. If no row is found, the
		// previous symbol and format stay in use and the label shows empty parentheses.
		cur=db.getCurrency(acc.getLong(3));
		if(cur.moveToFirst()) {
			_currencyID=cur.getLong(0);
			_symbl=cur.getString(3);
			_ISOcode=cur.getString(2);
			_decimals=cur.getInt(4);
			twoD.setMinimumFractionDigits(_decimals);
			twoD.setMaximumFractionDigits(_decimals);
		}
		cur.close();

		_balance=acc.getLong(4);
	  
	  	filter_tv.setText(acc.getString(1)+" ("+_ISOcode+")");
	  	// Makes fillData scroll near the end of the regular rows for a newly loaded account.
	  	lastpos=-1;
	  
	  fillData(_accId);

	
		// Written after fillData, so the "account reload" flag that fillData set to 1 ends up 0
		// and the next focus change does not reload again.
		SharedPreferences.Editor editor=app_preferences.edit();
	
		// Tells the account list to refresh when the balance changed, e.g. from 1000 to 850 after
		// an edit.
		if(_old_balance!=_balance)
			editor.putLong("account_list_reload", 1);
		
	editor.putLong("account reload", 0);
	editor.commit();


	   _old_balance=_balance;
	}else {
  	// No account row matches the stored id, so the picker opens for the user to choose one.
  	select_account(0);
	}
	acc.close();

}
}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key switches to the first tab.
		boolean ret=false;
		 if (keyCode== KeyEvent.KEYCODE_BACK) {
			 Cash_Organizer.mTabHost.setCurrentTab(0);
			 ret=true;;
		 		} else {
			 ret= super.onKeyDown(keyCode, event);
		 }
		return ret;
	}
	   
	private void init() {
		
		// The adapter resolves ids to names through the maps shared via Cash_Organizer.
		db=Cash_Organizer.db;
		adapter=new TransListAdapter(this);

		adapter.accountMap=Cash_Organizer.accountMap;
		adapter.payeeMap=Cash_Organizer.payeeMap;
		adapter.projectMap=Cash_Organizer.projectMap;
		adapter.categoryMap=Cash_Organizer.categoryMap;
		
		_old_balance=0;
	
		
	}
	
	
	private void fillData(long __accId) {
		// Rebuilds all rows: regular transactions first, then a separator and the scheduled
		// occurrences.
		adapter.clear() ;
		
		c=db.getTransByAccount(__accId);
		
		if(c.moveToFirst()) {
	    	for(int i=0;i<c.getCount();i++) {
        		adapter.addItem(c.getInt(0), c.getInt(10), c.getLong(1),c.getLong(2), c.getLong(5),c.getLong(6),c.getLong(3),c.getLong(11),c.getLong(12));
        		c.moveToNext();
      }
		}
		c.close();
		
		// Counts occurrence rows for the scroll position below; stays 0 when there are none, and
		// then no separator is added.
		int sched_pos=0;

		// Each exception with Flags >= 0 of a scheduled transaction in this account or with
		// Account_id 0 becomes a row, oldest first. The result holds all Transactions columns
		// (0-13), then e.Amount at 14, e.Datetime at 15 and e._id at 16.
		Cursor exc=db.db().rawQuery("SELECT t.*,e.Amount,e.Datetime,e._id FROM Transactions AS t,TransException AS e WHERE t._id=e.Transaction_id AND e.Flags>=0 AND (t.Account_id=0 OR t.Account_id="+String.valueOf(__accId)+") ORDER BY e.Datetime ASC",null);
		    
		if(exc.moveToFirst()) {
			// separator row between regular and scheduled transactions
			adapter.addItem(0,0, 0L,0L, 0L,0L, 0L,0L,0L);
    		sched_pos=exc.getCount();
    		// The running projected balance starts from the current account balance; e.g. 1000
    		// with occurrences -200 and +50 gives 800, then 850.
    		long __schedbal=_balance;
    		for(int i=0;i<exc.getCount();i++) {
    			// Only occurrences whose Account_id is above 0 enter the running balance; the
    			// others show 0. Ids are negated to mark occurrence rows, and each row carries the
    			// occurrence date, which edit and delete use to find the exception.
    			if(exc.getLong(4)>0) {
    				__schedbal+=exc.getLong(14);
    				adapter.addItem(-exc.getInt(0),(int)exc.getLong(4), exc.getLong(15),exc.getLong(2), exc.getLong(5),exc.getLong(6),exc.getLong(14),__schedbal,exc.getLong(12));
    			}else 
    				adapter.addItem(-exc.getInt(0),(int)exc.getLong(4), exc.getLong(15),exc.getLong(2), exc.getLong(5),exc.getLong(6), exc.getLong(14),0,exc.getLong(12));
    			
    			exc.moveToNext();
    		}
		}
		exc.close();
			
		
		// Set before setListAdapter so the adapter formats with the current currency.
		adapter._symbl=_symbl;
		
		adapter.twoD=twoD;
		
		show_acc_bal(__accId);
		
	  	setListAdapter(adapter);
	  	

		// Example: 30 regular rows, the separator and 4 occurrences give 35 rows and selection
		// 35-4-5 = 26, which shows the last four regular rows above the separator.
		if(lastpos<0) 
	  		getListView().setSelection(adapter.getCount()-sched_pos-5);
	  	else 
	  		getListView().setSelection(lastpos);

	  	SharedPreferences app_preferences=PreferenceManager.getDefaultSharedPreferences(this);
	  	
	 	 
	  	SharedPreferences.Editor editor=app_preferences.edit();
	
		// Marks the account for a full reload on the next focus change; onWindowFocusChanged
		// clears the flag right after its own call.
		editor.putLong("account reload", 1);
		
		editor.commit();
	  	
	  	
	}

	  @Override 
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	     AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) menuInfo;
	     // Row ids are positive for regular transactions, negative for scheduled occurrences and 0
	     // for the separator, which gets no menu.
	     long  __id = adapter.getItemId(info.position);
	     if(__id!=0) {
	    	 menu.setHeaderTitle(R.string.Record);
	    	 menu.add(0, EDIT_TRANS, 0, R.string.Edit_Record);
	    	 // Duplicate is offered only for regular transactions.
	    	 if(__id>0)
	    		 menu.add(0, COPY_TRANS, 0, R.string.Dublicate_Record);
	    	 menu.add(0, DELETE_TRANS, 0, R.string.Delete_Record);
	    	 menu.add(0, MENU_QUIT, 0, R.string.Close_menu);
	     }
	  }

	  @Override 
	  public boolean onContextItemSelected(MenuItem item) {
	     super.onContextItemSelected(item);
	      AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	      boolean ret=false;
	      switch (item.getItemId()) {
	      case EDIT_TRANS:
	    	  try {
	    		  lastpos=mi.position;
	    		  // Same path as a tap: scheduled occurrences (negative ids) go to SchedulExcepTransTabs.
	    		  editTrans(mi.position);
	      } catch (Exception e) {}
	    	  	ret= true;
	    	  break;
	      case COPY_TRANS:
	    	  try {
	    		  long _id = adapter.getItemId(mi.position);
			 			copyTrans(_id);
	      } catch (Exception e) {}
	    	  	ret= true;
	    	  break;
	      case DELETE_TRANS:
	    		// Read now into finals that the dialog listener can capture.
	    		final long __id=adapter.getItemId(mi.position);
	    		final long __datatime=adapter.getItemDate(mi.position);
				new AlertDialog.Builder(this).setMessage(getString(R.string.Delete_Record)+"?")
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
		    		// Regular rows go through delTrans, which also removes transfer partners and
		    		// split lines and refreshes the list; budgets are flagged to reload.
		    		if(__id>0) {
		    			delTrans( __id);
		    			SharedPreferences app_preferences=Cash_Organizer.app_preferences;
		    			SharedPreferences.Editor editor=app_preferences.edit();
		    			editor.putLong("Budget_reload", 1);
		    			editor.commit();
		    		} else {
		    			// negative ids are scheduled transaction exceptions
		    			Cursor  tec=db.getTransExceptionByTransIdDate(-__id, __datatime);
		    			boolean __found=tec.moveToFirst();
		    			long __excid=__found?tec.getLong(0):0;
		    			tec.close();
		    			if(__found) {
		    	 			db.deleteTransException(__excid);
		    				fillData(_accId);
		    				SharedPreferences app_preferences=Cash_Organizer.app_preferences;
			    			SharedPreferences.Editor editor=app_preferences.edit();
			    			editor.putLong("Scheduled_reload", 1);
			    			editor.commit();
		    			}
		    		}
					}
				}).setNegativeButton(R.string.No, null).show();
				
	    	  	ret= true;;
	      
	      }
	     return ret;
	  }
	  
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Each OK result refreshes the rows and flags budgets for reload; scheduled edits also
	        // flag the scheduled list.
	        if (requestCode == NEW_TRANS_REQUEST) {
	            if (resultCode == RESULT_OK) {
		    		fillData(_accId);
					SharedPreferences app_preferences=Cash_Organizer.app_preferences;
	    			SharedPreferences.Editor editor=app_preferences.edit();
	    			editor.putLong("Budget_reload", 1);
	    			editor.commit();
	            }
	        } else if(requestCode==EDIT_TRANS_REQUEST) {
	        	if (resultCode == RESULT_OK) {
	    			fillData(_accId);
					SharedPreferences app_preferences=Cash_Organizer.app_preferences;
	    			SharedPreferences.Editor editor=app_preferences.edit();
	    			editor.putLong("Budget_reload", 1);
	    			editor.commit();
	            }
			}else if(requestCode==COPY_TRANS_REQUEST) {
	        	// Any result other than RESULT_OK falls to the else branch, where delTrans also
	        	// drops the transfer partner and split rows that copyTrans inserted with the copy.
	        	if (resultCode == RESULT_OK) {
	    			fillData(_accId);
					SharedPreferences app_preferences=Cash_Organizer.app_preferences;
	    			SharedPreferences.Editor editor=app_preferences.edit();
	    			editor.putLong("Budget_reload", 1);
	    			editor.commit();
	            } else {
	            	// copy was cancelled, remove the duplicate
	    			delTrans(_copyid);
	    			
	    		}
			}else if(requestCode==EDIT_SCHEDULED_TRANS_REQUEST) {
	        	if (resultCode == RESULT_OK) {
	    			fillData(_accId);
					SharedPreferences app_preferences=Cash_Organizer.app_preferences;
	    			SharedPreferences.Editor editor=app_preferences.edit();
	    			editor.putLong("Budget_reload", 1);
	    			editor.putLong("Scheduled_reload", 1);
	    			editor.commit();
	            }
			}
	    }
		  
	  public void createTrans() {
   		   Intent i = new Intent(TransList.this, TransTabs.class);
   		   // An _id of -1 goes with the current account id; the result returns under
   		   // NEW_TRANS_REQUEST.
   		   i.putExtra("_id", -1);
   		i.putExtra("_Account_id", _accId);
		startActivityForResult(i, NEW_TRANS_REQUEST);
	  }
	  
	  public void editTrans(int __pos) {
	

	// Positive ids open TransTabs on the transaction. Negative ones open SchedulExcepTransTabs
	// with the scheduled transaction id and the occurrence date, passed under the "_Account_id"
	// key. The separator's 0 does nothing.
	long __id =adapter.getItemId(__pos);
	if(__id>0) {
	  				   Intent i = new Intent(TransList.this, TransTabs.class);
	  				   i.putExtra("_id", __id);
	  				startActivityForResult(i, EDIT_TRANS_REQUEST);
	  			} else if(__id<0){
	  				__id=-__id;
	  				long _datatime=adapter.getItemDate(__pos);
	  				
	  				 Intent i = new Intent(TransList.this, SchedulExcepTransTabs.class);
	  				 i.putExtra("_id", __id);
	  				 i.putExtra("_Account_id", _datatime);
	  				startActivityForResult(i, EDIT_SCHEDULED_TRANS_REQUEST);
	  				
	  				
	  			}
	  }

		/**
		 * Deletes a regular transaction with everything linked to it, then refreshes the list. A
		 * transfer (category -1) loses its partner and both link rows. If it is the partner of a
		 * split line elsewhere, that line is removed and the parent's amount shrinks by it, e.g. a
		 * parent of -300 with lines -100 and -200 becomes -200; with no line left, the parent's
		 * amount, category and project are zeroed.
		 */
		public void delTrans(long __id) {
			Cursor st,tc,transs,stc,__transs,__tc;
			final long __tid=__id;
			  long _Category_id=0;
				long _Transfer_id=__id;
				 tc=db.getTransRaw(__tid);
					if(tc.moveToFirst()) {
						_Category_id=tc.getLong(5);
					}
					tc.close();

					// category -1 marks a transfer
					if(_Category_id==-1) {
						st=db.getTransfByTrans(_Transfer_id);
			   			
			   			if(st.moveToFirst()) {
			   				final long To_Transaction_id=st.getLong(1);
			   				
				  			db.deleteTrans(To_Transaction_id);
				  			db.deleteTransf(_Transfer_id,To_Transaction_id);
				  			db.deleteTransf(To_Transaction_id,_Transfer_id);
				  			
			   			} 	
						st.close();
						stc=db.getSplitTransfByTrans(_Transfer_id);
			   			
			   			boolean __stfound=stc.moveToFirst();
			   			final long __split_id=__stfound?stc.getLong(0):0;
			   			stc.close();
			   			if(__stfound) {
			   				db.deleteSplitTransf(__split_id,_Transfer_id);
			   				Cursor __split_cursor=db.getTransSplit(__split_id);
			   				boolean __scfound=__split_cursor.moveToFirst();
			   				long __tansid=__scfound?__split_cursor.getLong(1):0;
			   				long __am=__scfound?__split_cursor.getLong(2):0;
			   				__split_cursor.close();
			   				if(__scfound) {
			   					db.deleteTransSplit(__split_id);
			   					__transs=db.getTransSplitByTrans(__tansid);
			   					boolean __tsfound=__transs.moveToFirst();
			   					__transs.close();
			   					if(__tsfound) {
			   						__tc=db.getTransRaw(__tansid);
			   						boolean __tcfound=__tc.moveToFirst();
			   						long __tram=__tcfound?__tc.getLong(3):0;
			   						__tc.close();
			   						if(__tcfound) {
			   							db.updateTransAmount(__tansid,__tram-__am);
			   						}
			   					} else {
			   						db.updateTransAmount(__tansid,0);
									db.updateTransCategory(__tansid, 0);
			   						db.updateTransProject(__tansid, 0);

			   					}
			   				}
			   			}	
					}
					// Each split line is deleted; a line with a negative category is a split
					// transfer, whose partner transaction and link are deleted first.
					transs=db.getTransSplitByTrans(_Transfer_id);
					if(transs.moveToFirst()) {
						do{
				   
				   long __catid=transs.getLong(3);
				   long __sid=transs.getLong(0);
				   if(__catid<0) {
					    stc=db.getSplitTransfBySplit(__sid);
		    			
		    			boolean __sfound=stc.moveToFirst();
		    			long __stfid=__sfound?stc.getLong(1):0;
		    			stc.close();
		    			if(__sfound) {
		    				
		    				db.deleteTrans(__stfid);
		    				db.deleteSplitTransf(__sid,__stfid);
		    			}
				   }
		    			db.deleteTransSplit(__sid);
		    		} while(transs.moveToNext());
					}
	    			
					transs.close();
	    			// The transaction itself goes last, together with any payee template made from
	    			// it.
	    			db.deleteTrans(_Transfer_id);
	    			db.deletePayeeTemplateByTransID(_Transfer_id);
	    			
		    		
		    		fillData(_accId);
		}
		
		/**
		 * Inserts a duplicate dated now, along with its transfer partner or split lines, stores
		 * its id in _copyid and opens it in TransTabs.
		 */
		public void copyTrans(long __id) {
	  		 Cursor tc,transs,sts;
			 tc=db.getTransRaw(__id);
			 if(tc.moveToFirst()) {

		    		Date d;
				    Calendar cal;
		    		d=new Date();
		    		cal=Calendar.getInstance();
		    		// Current time shifted by the zone's raw offset; no daylight saving offset is
		    		// added.
		    		long __Datetime=d.getTime()+cal.get(Calendar.ZONE_OFFSET);
	
					long __Payee_id=tc.getLong(2);
					long __Amount=tc.getLong(3);
					long __Account_id=tc.getLong(4);
					long __Category_id=tc.getLong(5);
					long __Project_id=tc.getLong(6);
					String __Contact=tc.getString(7);
					String __Number=tc.getString(8);
					String __Note=tc.getString(9);
					int __Desc=tc.getInt(10);
					long __bal=tc.getLong(11);
					long __Transf_Account_id=tc.getLong(12);
					
					
					 _copyid=db.insertTrans(__Datetime, __Payee_id, __Amount, __Account_id, __Category_id, __Project_id, __Contact, __Number, __Note, __Desc,__bal,__Transf_Account_id,0);		
					
					// A transfer copy gets a partner in the target account with the amount of
					// the original's partner, but only if the original link row exists.
					if(__Category_id==-1 && __Transf_Account_id>0) {
						
						sts=db.getTransfByTrans(__id);
			   			
						if(sts.moveToFirst()) {
							Cursor ttc=db.getTransRaw(sts.getLong(1));
							ttc.moveToFirst();
							// The partner's account fields are swapped, so it lives in the target
							// account and points back at the copy's account. Links are written in
							// both directions, as delTrans expects.
							long _toid=db.insertTrans(__Datetime, __Payee_id, ttc.getLong(3), __Transf_Account_id, __Category_id, __Project_id, __Contact, __Number, __Note, __Desc,__bal,__Account_id,0);
							db.insertTransf(_copyid, _toid);
							db.insertTransf(_toid, _copyid);
							ttc.close();
						}
						sts.close();
					} else {
					
					// Reached for non-transfers and for transfers without a target account; each
					// split line is copied onto the duplicate.
					transs=db.getTransSplitByTrans(__id);
					if(transs.moveToFirst()) {
						long __samount,__scatid,__sproject_id,newid;
						String __snote;
						do{
							__samount=transs.getLong(2);
							__scatid=transs.getLong(3);
							__sproject_id=transs.getLong(4);
							__snote=transs.getString(5);
					
						newid=db.insertTransSlit(_copyid, __samount, __scatid, __sproject_id, __snote);
						// negative split category is a transfer to account -__scatid
						if(__scatid<0) {
							// Its partner takes the amount of the original line's partner; a line
							// with no partner (as QIF import writes) gives the negated split amount.
							sts=db.getSplitTransfBySplit(transs.getLong(0));
							Cursor stc=db.getTransRaw(sts.moveToFirst()?sts.getLong(1):0);
							long _stoid=db.insertTrans(__Datetime, __Payee_id, stc.moveToFirst()?stc.getLong(3):-__samount, -__scatid, -1, __sproject_id, __Contact, __Number, __snote, __Desc,__bal,__Account_id,0);
							db.insertSplitTransf(newid, _stoid);
							sts.close();
							stc.close();
						}
					} while(transs.moveToNext());
					}
					transs.close();
					}
		    		 Intent i = new Intent(TransList.this, TransTabs.class);
		    		 i.putExtra("_id", _copyid);
		    			startActivityForResult(i, COPY_TRANS_REQUEST);
			 }
			 tc.close();
			 
		}

	  
	  /**
	   * True when the transaction has at least one split line.
	   */
	  boolean check_split(long _tid) {
		  Cursor transs=db.getTransSplitByTrans(_tid);
			return transs.getCount()>0;
	  }
	  
		/**
		 * Balance from column 4 of the account row, or 0 when no row matches.
		 */
		protected long get_acc_bal(long accid) {
			Cursor acc=db.getAccout(accid);
			if(acc.moveToFirst()) 
				return (acc.getLong(4));
			return 0;
		}	

		protected void show_acc_bal(long accid) {
			// Shows the cached balance; e.g. 12345 with two decimals and symbol "$" becomes
			// "123.45$" in a locale using a dot.
			mTotal.setText(twoD.format((_balance/100.00))+_symbl);
		}	

			private void select_account(final long id)
			{
				
				// Lists accounts in their sort order as "Name (ISO)"; closed ones appear only when
				// showClosedAcc is set.
				final AccountSelectArrayAdapter mAdapter = new AccountSelectArrayAdapter(this, 0);
				
				Cursor acc=db.db().rawQuery("SELECT Account._id,Account.Desc,Currency.Iso_code,Account.Sort FROM Currency,Account WHERE Currency._id=Account.CurrencyID AND Account.Closed<="+(Cash_Organizer.showClosedAcc?"1":"0")+" ORDER BY Account.Sort", null);
				int pos=0;
				// Index of the shown account in the list, or -1 when it is not listed, which
				// leaves no radio button checked.
				int selpos=-1;
				if(acc.moveToFirst()) {
				do{ 
					
						if (_accId == acc.getLong(0))
						{
							mAdapter.addItem((int)acc.getLong(0),acc.getString(1)+" ("+acc.getString(2)+")", true);
							selpos=pos;
						}else {
							mAdapter.addItem((int)acc.getLong(0),acc.getString(1)+" ("+acc.getString(2)+")", false);
							
						}
						pos++;
						
				} while(acc.moveToNext());
				// The dialog is built only when at least one account row exists.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		        alt_bld.setCancelable(true);
			    
		        alt_bld.setSingleChoiceItems(mAdapter, selpos,
		        		new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Maps the tapped row to its account id. fillData still uses the
		    					// previous account's currency and balance, but the "account
		    					// reload" flag it sets makes onWindowFocusChanged load both for
		    					// the new account on the next focus gain.
		    					_accId=mAdapter.getId(which);
		    					try {
		    					  	fillData(_accId);
		    				  	} catch(Throwable e) {
		    				  		
		    				  	}
		    					set_pref(_accId);
		    					
		    					dialog.cancel();
		    				}
		    				});
		        AlertDialog alert = alt_bld.create();
		        alert.show();
				}
				acc.close();
		}

			/**
			 * Picks by position in getAllAccouts(true), not by account id, and labels without the
			 * ISO code.
			 */
			public void setAccount(int id) {
				Cursor acc=db.getAllAccouts(true);
				acc.moveToPosition(id);
				_accId=acc.getLong(0);
				filter_tv.setText(acc.getString(1));
			}
	
			
				/**
				 * Holds a row's views in the row's tag so recycled rows skip findViewById.
				 */
				static class AccViewHolder {
					RadioButton check;
					TextView t;
				}
			
			/**
			 * Keeps its own list of id, label and checked flag and serves it through getCount,
			 * getItem and getView. getItemId returns the position, so getId is what gives the
			 * account id.
			 */
			class AccountSelectArrayAdapter extends ArrayAdapter {
				public class itemdata {
					public String desc;
					public int id;
				boolean ischeck;
				}
				private ArrayList<itemdata> mData = new ArrayList<itemdata>();
				private LayoutInflater mInflater;
				public AccountSelectArrayAdapter(Context context, int textViewResourceId) {
					super(context, textViewResourceId);
					mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				@Override
				public void clear() {
					// Unlike delAllItem, does not notify the list.
					mData.removeAll(mData);
				}
				public void addItem(int _id,String _desc, boolean _check)
				{
					itemdata i=new itemdata();
					
					i.id=_id;
					i.desc=_desc;
					i.ischeck=_check;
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
				public void setSelectedPosition(int pos){
					notifyDataSetChanged();
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final int type = getItemViewType(position);
					AccViewHolder holder;
					// Inflates only when no recycled view is given.
					if (convertView == null) {
						holder = new AccViewHolder();
						convertView = mInflater.inflate(R.layout.accountgroup_select_list_item, null);
						
						holder.t = (TextView)convertView.findViewById(R.id.TextView02);
						holder.check =  (RadioButton)convertView.findViewById(R.id.RadioButton01);
						convertView.setTag(holder);
					} else {
						holder = (AccViewHolder) convertView.getTag();
					}

					holder.t.setText(mData.get(position).desc);
					holder.check.setChecked(mData.get(position).ischeck);
					return convertView;
				}
				@Override
				public int getCount() {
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
					return position;
				}
				
				public int getId(int position)
				{
					return mData.get(position).id;
				}
				public boolean getCheck(int position)
				{
					return mData.get(position).ischeck;
				}
				public void setCheck(int position,boolean _check)
				{
					 mData.get(position).ischeck=_check;
				}
				
				public String getDesc(int position)
				{
					return mData.get(position).desc;
				}

			}
			
		/**
		 * Label and value pair; toString returns the label, so ArrayAdapter-based views display
		 * it.
		 */
		class acData{
			
			String desc;
			long value;
			public acData(String _desc,long value){
				this.desc=_desc;
				this.value=value;
			}
			public String getSpinnerText() {
		        return desc;
		    }
			public long getValue() {
		        return value;
		    }
			@Override
			public String toString() {
				return desc;
			}
			
		}
	}
