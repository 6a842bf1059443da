/*
 * Shows the accounts, budgets and scheduled-transaction occurrences picked for the home-screen
 * widget, and broadcasts a two-line summary of them to the widget. init loads accounts, budget
 * groups, categories and the stored picks from the WidgetAccountsBudgets table into parallel
 * arrays. fillData then empties the adapter and rebuilds rows through fillAccountData,
 * fillBudgetData and fillScheduledData, each of which also resets and recounts its attention
 * counter. The options menu starts the selection screens; their results rewrite table rows and
 * refill the list, while the scheduled toggle lives in the WidgetShowScheduled preference. On
 * pause, updateWidget turns the counters into broadcast extras, and each row's type picks its
 * layout in the inner adapter.
 */
package zalneza.cash_organizer.widget;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.widgets.TextProgressBar;

public class WidgetInfo extends ListActivity {

	/**
	 * Database connection used by every query here. init opens a new one only when neither this
	 * field nor the main activity's shared connection is set.
	 */
	DBAdapter db;

	Cursor c;
	/**
	 * Cursor over all accounts, opened in init and kept open. fillAccountData closes it and
	 * queries it again on each refill, so balances are current.
	 */
	Cursor acc;
	Button closeButton;
	Button setupButton;
	Spinner filterSpinner;
	CheckBox showclosedaccCB;
	DateFormat df;
	NumberFormat twoD;
	SharedPreferences app_preferences;
	/**
	 * Attention counters, each reset to zero by its fill method and only ever incremented there,
	 * so they are never negative when updateWidget reads them.
	 */
	private int _acc_attn;
	private int _budg_attn;
	private int _sched_attn;

	/**
	 * Menu item ids; onOptionsItemSelected switches on these values.
	 */
	private static final int MENU_QUIT = 0;
	private static final int ACCOUNTS = 1000;
	private static final int ACCOUNTS_GROUPS = 1001;
	private static final int CLOSE = 9999;
	private static final int SCHEDULED = 1003;
	private static final int BUDGETS = 1002;

	/**
	 * Request codes that onActivityResult uses to tell the account result from the budget result.
	 */
	private static final int ACCOUNT_SELECT_REQUEST = 12;
	private static final int ACCOUNT_GROUP_REQUEST = 7;
	private static final int BUDGET_SELECT_REQUEST = 13;

	private WidgetInfoAdapter mAdapter;

	/**
	 * Parallel to accid and acclist: true where that account is picked for the widget's account
	 * section.
	 */
	private boolean[] _acc_selections;
	/**
	 * Parallel to budgetlist: true where that budget group is picked for the widget.
	 */
	private boolean[] _budget_selections;
	/**
	 * Parallel to accid and refilled for each budget group in turn: true for the accounts that
	 * group names, so prepareFilter can limit its query to them.
	 */
	private boolean[] _budget_acc_selections;

	public static final String SHOWCLOSEDACC = "showClosedAcc";
	public static final String SELECTEDACCGROUP = "selectedAccGroup";

	/**
	 * One extra key, used both to send the current picks to a selection screen and to read its
	 * result, for accounts and budgets alike.
	 */
	public static final String ACCOUNT_SELECTIONS = "_acc_selections";
	public static final String ACCOUNT_LIST = "acclist";

	private long [] budgetid;
	/**
	 * Budget group names in the order getAllBudgetGroups returns them. Stored budget picks are
	 * matched to these by text.
	 */
	private String [] budgetlist;
	Cursor budget_cursor;
	private long [] accid;
	private String [] acclist;

	/**
	 * Category id to parent category id (column 2 of the category cursor), filled in init and
	 * walked by get_all_subcat.
	 */
	HashMap<Integer, Integer> __catMap = new HashMap<Integer, Integer>();
	ArrayList<Integer> __catArrayList = new ArrayList<Integer>();

	/**
	 * Written only by the adapter's setSelectedPosition.
	 */
	int selectedPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_info_list);
		getListView().setEmptyView(findViewById(R.id.empty));

		// init must run first, because every fill method indexes the arrays that init sizes and
		// fills.
		init();
		try {
			// Any Throwable from filling is swallowed, so a failure here does not stop the screen
			// from opening; the list may then stay empty.
			fillData();
		} catch (Throwable e) {
		}
		closeButton = (Button) findViewById(R.id.bClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		setupButton = (Button) findViewById(R.id.bSetup);
		setupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				openOptionsMenu();
			}
		});

		registerForContextMenu(getListView());
	}

	/**
	 * Both broadcast paths use this one action, with the text under the extras "msg" and "msg1".
	 */
	public static String ACTION_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION.WIDGET.UPDATE.FROM.ACTIVITY";
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pushes the counters from the latest fill, so the widget reflects the
		// picks just made.
		updateWidget();
	}

	/**
	 * Also run by WidgetUpdate once its fill methods have set the counters.
	 */
	void updateWidget() {
		// No selection clause: any stored row, account or budget, counts as a configured widget.
		Cursor bgc = db.db().query("WidgetAccountsBudgets",
				new String[] {"Account_id"}, 
				null, null, null, null, null);
		boolean __configured = bgc.moveToFirst();
		bgc.close();
		if (__configured) {
			sendTextToWidget(this, _acc_attn, _budg_attn, _sched_attn);
		} else {
			Intent uiIntent = new Intent(ACTION_WIDGET_UPDATE_FROM_ACTIVITY);
			String msg1 = getString(R.string.Please_setup_widget);
			String msg2;
			// The second line stays empty while the scheduled section is switched off in the
			// preference.
			if (app_preferences.getLong("WidgetShowScheduled", 0) == 0) {
				msg2 = "";
			} else if (_sched_attn == 0) {
				msg2 = getString(R.string.No_schedulers);
			} else {
				msg2 = Integer.toString(_sched_attn) + " " + getString(R.string.Schedulers);
			}
			uiIntent.putExtra("msg", msg1);
			uiIntent.putExtra("msg1", msg2);
			sendBroadcast(uiIntent);
		}
	}

	/**
	 * Builds the first line from whether each count is zero or positive. For example, 2 accounts
	 * and 0 budgets give "2 " plus the Account and Attention strings; with both counts at zero the
	 * all-normal text is used instead.
	 */
	private void sendTextToWidget(Context context, int _accs, int _budgs, int _sched) {
		Intent uiIntent = new Intent(ACTION_WIDGET_UPDATE_FROM_ACTIVITY);
		String msg1 = "";

		if (_accs == 0 && _budgs == 0) {
			msg1 = getString(R.string.Budgets_and_accounts_normal);
		} else if (_accs > 0 && _budgs == 0) {
			msg1 = Integer.toString(_accs) + " " + getString(R.string.Account) + " " + getString(R.string.Attention);
		} else if (_accs == 0 && _budgs > 0) {
			msg1 = Integer.toString(_budgs) + " " + getString(R.string.Budget) + " " + getString(R.string.Attention);
		} else if (_accs > 0 && _budgs > 0) {
			msg1 = Integer.toString(_accs) + " " + getString(R.string.Account) + " " + getString(R.string.and) + " " + Integer.toString(_budgs) + " " + getString(R.string.Budget) + " " + getString(R.string.Attention);
		}

		String msg2;
		// Same second-line rule as the unconfigured branch of updateWidget, keyed on the scheduled
		// preference.
		if (app_preferences.getLong("WidgetShowScheduled", 0) == 0) {
			msg2 = "";
		} else if (_sched == 0) {
			msg2 = getString(R.string.No_schedulers);
		} else {
			msg2 = Integer.toString(_sched) + " " + getString(R.string.Schedulers);
		}
		uiIntent.putExtra("msg", msg1);
		uiIntent.putExtra("msg1", msg2);
		context.sendBroadcast(uiIntent);
	}

	void init() {

		app_preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		twoD = NumberFormat.getInstance();
		twoD.setMinimumFractionDigits(2);
		twoD.setMaximumFractionDigits(2);

		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		// Drop the year part from the short date pattern
		String pattern = dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
		// For a short pattern such as M/d/yy the regex drops "/yy" together with its separator,
		// leaving M/d; scheduled rows show the year in a separate view.
		dateFormat.applyPattern(pattern);
		df = dateFormat;

		// Reuses the connection of the main activity when it is already open, so only one adapter
		// holds the database. WidgetUpdate sets db to the connection it is given before init.
		if (db == null && Cash_Organizer.db == null) {
			db = new DBAdapter(this);
			db.open();
		} else if (db == null) {
			db = Cash_Organizer.db;
		}

		// The adapter gets the main activity's static name maps by reference, so its lookups see
		// those same map objects.
		mAdapter = new WidgetInfoAdapter(this, 0);
		mAdapter.accountMap = Cash_Organizer.accountMap;
		mAdapter.categoryMap = Cash_Organizer.categoryMap;
		mAdapter.projectMap = Cash_Organizer.projectMap;
		mAdapter.payeeMap = Cash_Organizer.payeeMap;
		
		
		int pos = 0;
		// Reads column 0 as the id, 1 as the name and 3 as the currency id passed to getCurrency;
		// fillAccountData later reads columns 4 and 6. All arrays are sized to the row count, so a
		// position means the same account in each.
		acc = db.getAllAccouts(Cash_Organizer.showClosedAcc);
		acclist = new String[acc.getCount()];
		accid = new long [acc.getCount()];
		_acc_selections = new boolean[acc.getCount()];
		_budget_acc_selections = new boolean[acc.getCount()];
		if (acc.moveToFirst()) {
			do {
				accid[pos] = acc.getLong(0);
				acclist[pos++] = acc.getString(1);
				Cursor cur = db.getCurrency(acc.getLong(3));
				if (cur.moveToFirst()) {
					// Keyed by account id, with column 3 of the currency row as the value that
					// views append after amounts. Accounts whose currency query finds nothing get
					// no entry.
					mAdapter.CURRENCIES.put(Long.valueOf(acc.getLong(0)), cur.getString(3));
				}
				cur.close();
			} while (acc.moveToNext());
		}

		// Account picks are the rows with a positive Account_id; budget picks are stored with
		// Account_id 0 and the group name in Desc. A stored id that matches no current account is
		// ignored.
		Cursor bgc = db.db().query("WidgetAccountsBudgets",
				new String[] {"Account_id"}, 
				"Account_id>0", null, null, null, null);
		if (bgc.moveToFirst()) {
			for (int g=0; g<bgc.getCount(); g++) {
				for (int i=0; i<accid.length; i++) {
					if (accid[i] == bgc.getLong(0)) {
						_acc_selections[i] = true;
					}
				}
				bgc.moveToNext();
			}
		}
		bgc.close();

		// Column 0 is the group name. Only names are kept, and the cursor is closed right after.
		budget_cursor = db.getAllBudgetGroups();
		budgetlist = new String [budget_cursor.getCount()];
		budgetid = new long [budget_cursor.getCount()];
		_budget_selections = new boolean[budget_cursor.getCount()];
		pos = 0;
		if (budget_cursor.moveToFirst()) {
			do {
				budgetlist[pos++] = budget_cursor.getString(0);
			} while (budget_cursor.moveToNext());
		}
		budget_cursor.close();
		
		// Rows with a non-empty Desc are budget picks. Matching is by exact name, so a stored name
		// that matches no group marks nothing.
		Cursor bc = db.db().query("WidgetAccountsBudgets",
				new String[] {"Desc"}, 
				"Desc<>''", null, null, null, null);
		if (bc.moveToFirst()) {
			for (int g=0; g<bc.getCount(); g++) {
				for (int i=0; i<budgetlist.length; i++) {
					if (budgetlist[i].equals(bc.getString(0))) {
						_budget_selections[i] = true;
					}
				}
				bc.moveToNext();
			}
		}
		bc.close();

		// Ids and parent ids are narrowed to int for the map.
		Cursor __cat = db.getAllCategory();
		if (__cat.moveToFirst()) {
			for (int i = 0; i < __cat.getCount(); i++) {
				__catMap.put((int)__cat.getLong(0), (int)__cat.getLong(2));
				__cat.moveToNext();
			}
		}
		__cat.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu __sm;

		// Only the items inside this submenu, and the exit item, carry ids that
		// onOptionsItemSelected handles.
		__sm = menu.addSubMenu(Menu.NONE, 1, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
		__sm.add(Menu.NONE, ACCOUNTS, 0, R.string.Accounts);
		__sm.add(Menu.NONE, BUDGETS, 0, R.string.Budgets);

		MenuItem __smcpi = __sm.add(Menu.NONE, SCHEDULED, 0, R.string.Scheduled_Transaction).setCheckable(true);
		// The check mark is rebuilt from the preference each time the menu is created.
		if (app_preferences.getLong("WidgetShowScheduled", 0) == 0) {
			__smcpi.setChecked(false);
		} else {
			__smcpi.setChecked(true);
		}

		__sm.add(Menu.NONE, CLOSE, 0, R.string.Close_menu);

		menu.add(2, MENU_QUIT, 0, R.string.Exit).setIcon(R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true only for exit; every other item falls through to false.
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			return true;
		case ACCOUNTS:
			select_account("");
			break;
		case BUDGETS:
			select_budgets("");
			break;
		case SCHEDULED:
			// Flips both the check mark and the stored flag, then refills so the scheduled section
			// appears or disappears; the widget text follows on the next pause.
			SharedPreferences.Editor editor = app_preferences.edit();
			if (item.isChecked()) {
				item.setChecked(false);
				editor.putLong("WidgetShowScheduled", 0L);
			} else {
				item.setChecked(true);
				editor.putLong("WidgetShowScheduled", 1L);
			}
			editor.commit();
			fillData();
			break;
		default:
			break;
		}

		return false;
	}

	private void select_account(String _budgetgroup) {
		// Passes the three parallel account arrays; the result must carry a boolean array under
		// the same key, at least as long as accid.
		Intent i = new Intent(this, WidgetAccountsSelect.class);
		i.putExtra("accid", accid);
		i.putExtra("acclist", acclist);
		i.putExtra(ACCOUNT_SELECTIONS,_acc_selections);
		startActivityForResult(i, ACCOUNT_SELECT_REQUEST);
	}

	private void select_budgets(String _budgetgroup) {
		// Reuses the account extra keys for budget groups, so the selection screen gets group
		// names under acclist.
		Intent i = new Intent(this, WidgetBudgetsSelect.class);
		i.putExtra("accid", budgetid);
		i.putExtra("acclist", budgetlist);
		i.putExtra(ACCOUNT_SELECTIONS,_budget_selections);
		startActivityForResult(i, BUDGET_SELECT_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An account result deletes every account row (Account_id>0) and inserts one row per
		// picked account with an empty Desc; budget rows are untouched.
		if (requestCode == ACCOUNT_SELECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				boolean[] ____acc_selections = data.getExtras().getBooleanArray(ACCOUNT_SELECTIONS);

				db.db().delete("WidgetAccountsBudgets", 
						"Account_id>0", null);
				for (int i=0; i<accid.length; i++) {
					_acc_selections[i] = ____acc_selections[i];
					if (_acc_selections[i]) {
						ContentValues initialValues = new ContentValues();
						initialValues.put("Account_id", accid[i]);
						initialValues.put("Desc", "");

						db.db().insert("WidgetAccountsBudgets", null, initialValues);
					}
				}

				fillData();
			}
		} else if (requestCode == BUDGET_SELECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				boolean[] ____acc_selections = data.getExtras().getBooleanArray(ACCOUNT_SELECTIONS);

				// A budget result replaces only the rows with Account_id 0, one per picked group
				// name, leaving account rows in place.
				db.db().delete("WidgetAccountsBudgets", 
						"Account_id=0", null);
				for (int i=0; i<budgetlist.length; i++) {
					_budget_selections[i] = ____acc_selections[i];
					if (_budget_selections[i]) {
						ContentValues initialValues = new ContentValues();
						initialValues.put("Account_id", 0);
						initialValues.put("Desc", budgetlist[i]);

						db.db().insert("WidgetAccountsBudgets", null, initialValues);
					}
				}

				fillData();
			}
		}
	}

	/**
	 * The call order fixes the list order: accounts, then budgets, then scheduled items. The
	 * adapter's clear does not notify, so setListAdapter afterwards rebinds the list.
	 */
	private void fillData() {

		mAdapter.clear();

		fillAccountData();
		fillBudgetData();
		fillScheduledData();

		setListAdapter(mAdapter);
	}

	/**
	 * Adds an Accounts header and one row per picked account, in cursor order, and counts accounts
	 * needing attention. Nothing is added when no account is picked.
	 */
	void fillAccountData() {

		_acc_attn = 0;
		
		if (_acc_selections.length == 0) {
			return;
		}
		
		boolean __show = false;
		for (int i=0; i<accid.length; i++){
			if (_acc_selections[i]) {
				__show = true;
				break;
			}
		}
		
		if (__show) {

			mAdapter.addItem(0,
					0,
					getString(R.string.Accounts),
					0, // date
					0, // payee
					0, // cat
					0, // project
					0, // amount
					0, // balance
					0,"");

			// The cursor from init is replaced with a fresh query so balances reflect changes made
			// since.
			acc.close();
			acc = db.getAllAccouts(Cash_Organizer.showClosedAcc);

			if (acc.moveToFirst()) {
				do {
					for (int i=0; i<accid.length; i++){
						if (accid[i] == acc.getLong(0) && _acc_selections[i]) {
							mAdapter.addItem(1,
									(int)acc.getLong(0),
									acc.getString(1),
									0, // date
									0, // payee
									0, // cat
									0, // project
									acc.getLong(6), // amount
									acc.getLong(4), // balance
									acc.getLong(0),"" // account_id
							);

							// Column 6 is the account's limit and column 4 its balance. With a
							// limit of 10000 and a balance of 9999 the account is counted; a zero
							// limit is never counted.
							if (acc.getLong(6) != 0 && acc.getLong(4) < acc.getLong(6)) {
								_acc_attn++;
							}
						}
					}
				} while (acc.moveToNext());
			}
		}
	}

	/**
	 * Adds a header and one row per transaction exception, earliest first. _sched_attn ends as the
	 * number of rows shown, and the header appears even when there are none.
	 */
	void fillScheduledData() {

		_sched_attn = 0;

		if (app_preferences.getLong("WidgetShowScheduled", 0) == 0) {
			return;
		}

		mAdapter.addItem(0,
				0,
				getString(R.string.Scheduled_Transactions),
				0, // date
				0, // payee
				0, // cat
				0, // project
				0, // amount
				0, // balance
				0,"");


		// Columns read: 0 transaction id, 1 occurrence time, 2 amount, 3 payee, 4 category, 5
		// project, 6 account, 7 flags.
		Cursor exc = db.db()
		.rawQuery(
				"SELECT t._id,e.Datetime,e.Amount,t.Payee_id,t.Category_id,t.Project_id,t.Account_id,e.Flags FROM " +
				"Transactions AS t," +
				"TransException AS e " +
				"WHERE t._id=e.Transaction_id " +
				"ORDER BY e.Datetime ASC", null);


		if (exc.moveToFirst()) {
			do {
				int _trid = (int) exc.getLong(0);
				long _dt = exc.getLong(1);
				long _am = exc.getLong(2);
				long _ac = exc.getLong(6);
				// Occurrences with negative flags are neither shown nor counted.
				if(exc.getLong(7)>=0) {
					mAdapter.addItem(3,
							_trid,
							"",
							_dt,            // date
							exc.getLong(3), // payee
							exc.getLong(4), // cat
							exc.getLong(5), // project
							_am,            // amount
							0,          // balance
							_ac ,"");// account_id
					_sched_attn++;
				}
			} while (exc.moveToNext());
		}
		exc.close();
	}

	/**
	 * Walks every budget group in database order and, for each picked one, adds a group row (type
	 * 2) followed by its budget rows (type 20). The group row's totals are patched once its
	 * budgets are summed. _budg_attn counts groups, not budgets.
	 */
	void fillBudgetData() {

		_budg_attn = 0;
		
		if (_budget_selections.length == 0) {
			return;
		}
		
		Cursor bc = db.getAllBudgetGroups();
		if (bc.moveToFirst()) {

			boolean __show = false;
			for (int i=0; i<budgetlist.length; i++){
				if (_budget_selections[i]) {
					__show = true;
					break;
				}
			}
			
			if (__show) {
				
				// Sets cFrom and cTo to the current month; get_cat_budget and prepareFilter read
				// them below.
				selectCurrentMonth();

				mAdapter.addItem(0,
						0,
						getString(R.string.Budgets),
						0, // date
						0, // payee
						0, // cat
						0, // project
						0, // amount
						0, // balance
						0,"");

				for (int i=0; i<bc.getCount(); i++) {

					boolean __budg_big = false;
					String _desc = bc.getString(0);
					bc.getInt(1);
					// Cleared for each group, so prepareFilter sees only the accounts of the group
					// being built.
					for (int a=0; a<_budget_acc_selections.length; a++) {
						_budget_acc_selections[a] = false;
					}
					for (int jj=0; jj<budgetlist.length; jj++) {
						if (_budget_selections[jj]) {
							if (budgetlist[jj].equals(_desc)) {

								String accs="";
								// Column 3 of each row is an account id. A -1 in the first row
								// means all accounts: no account is marked, and prepareFilter then
								// adds no account clause.
								Cursor bgac = db.getBudgetGroup(_desc);
								if (bgac.moveToFirst()){
									if (-1 != bgac.getLong(3)) {
										for (int j=0; j<bgac.getCount(); j++) {
											for (int a=0; a<accid.length; a++) {
												if (accid[a] == bgac.getLong(3)) {
													accs += acclist[a] + ", ";
													_budget_acc_selections[a] = true;
												}
											}
											bgac.moveToNext();
										}
										if (accs.length() > 0) {
											// Drops the trailing separator, so "Cash, Bank, "
											// becomes "Cash, Bank".
											accs = accs.substring(0,accs.length()-2);
										}
									} else {
										accs = getString(R.string.All_accounts);
									}
								}
								bgac.close();

								mAdapter.addItem(2,
										0,
										_desc,
										0, // date
										0, // payee
										0, // cat
										0, // project
										0, // amount
										0, // balance
										0, // account_id
										accs
								);

								long _gr_actbudget = 0;
								long _gr_curbudget = 0;
								// Index of the group row just added, kept so its totals can be set
								// after the loop over its budgets.
								int __gr_pos = mAdapter.getCount() - 1;

								// Budget rows: column 0 id, 1 name, 2 category id, 3 amount, 4
								// period, 6 account id.
								Cursor bgc = db.getAllBudgetByGroup(_desc);

								if (bgc.moveToFirst()) {
									ArrayList <ArrayList<Integer>> __cats = new ArrayList <ArrayList<Integer>> (); 
									for (int j=0; j<bgc.getCount(); j++) {
										long _catid = bgc.getLong(2);

										// Built in cursor order, so entry j pairs with budget row
										// j in the second pass below.
										__cats.add(get_all_subcat(_catid));

										bgc.moveToNext();
									}
									
									// remove subcategories that have their own budget from the parent's list
									if (__cats.size() > 1) {
										Iterator <ArrayList<Integer>> itr = __cats.iterator();
										while (itr.hasNext()) {
											Iterator <ArrayList<Integer>> itr1 = __cats.iterator();
											ArrayList<Integer> __a = (ArrayList<Integer>) itr.next();
											while (itr1.hasNext()) {
												ArrayList<Integer> __a1 = (ArrayList<Integer>) itr1.next();
												if (__a.contains(__a1.get(0)) && !__a.get(0).equals(__a1.get(0))) {
													__a.removeAll(__a1);
												}
											}
										}
									}
									
									long _budgetId = 0;
									long _period = 0;
									long _amount = 0;
									long _catid = 0;
									long _accid = 0;

									long _curbudget;
									long ab;

									// Second pass over the same rows, now that the category lists
									// are final.
									bgc.moveToFirst();
									for (int j=0; j<bgc.getCount(); j++) {
										_budgetId = bgc.getLong(0);
										_period = bgc.getInt(4);
										_amount = bgc.getLong(3);
										_catid = bgc.getLong(2);
										_accid = bgc.getLong(6);

										ab = calcActualBudget(_budgetId, (int) _period, _amount);

										_gr_actbudget = _gr_actbudget + ab;

										// A positive category sums spending in its list. -1 marks
										// an account budget: the negated account id sends
										// prepareFilter to its AltAmount branch. Any other value
										// spends 0 and adds nothing to the group.
										if (_catid > 0) {
											_curbudget = get_cat_budget(_catid, __cats.get(j));
											_gr_curbudget = _gr_curbudget + _curbudget;
										} else if (_catid == -1) {
											_curbudget = get_cat_budget( -_accid, __cats.get(j));
											_gr_curbudget = _gr_curbudget + _curbudget;
										} else {
											_curbudget = 0;
										}

										mAdapter.addItem(20,
												(int) _budgetId,
												bgc.getString(1),
												0, // date
												0, // payee
												_catid, // cat
												0, // project
												ab,
												_curbudget,
												_accid,"");
										
										int __progr = 0;
										if (ab != 0) {
											__progr = Math.abs((int)(_curbudget/ab*100.0));
										}
										// One budget whose progress reaches 100 is enough to count
										// its whole group as needing attention.
										if (__progr >= 100) {
											__budg_big = true;
										}
										
										bgc.moveToNext();
									}
									// Fills the group row, added earlier, with the sums of its
									// budgets' spending and monthly amounts.
									mAdapter.setCurrBudget(__gr_pos, _gr_curbudget);
									mAdapter.setBudget(__gr_pos, _gr_actbudget);
								} // if (bgc.moveToFirst()) {
								bgc.close();
							} // if (budgetlist[jj].equals(_desc)) {
						}

					} // for (int jj=0; jj<budgetlist.length; jj++) {
					if (__budg_big) {
						_budg_attn++;
					}
					bc.moveToNext();
				}
			} // if (__show) {
		}
		bc.close();
	}

	/**
	 * Sums the month's plain transactions matching prepareFilter's clause and then the split parts
	 * matching a query built here. Each amount is scaled by its account's rate to the default
	 * currency; the compound addition truncates each product to long, so -1000 at rate 1.5 adds
	 * -1500. Only rows with Desc>=0 are counted.
	 */
	protected long get_cat_budget(long catid, ArrayList<Integer> __subcat) {
		prepareFilter(catid, __subcat);
		Cursor c1 = db.db().query("Transactions",
				new String[] { "Amount", "Account_id" }, 
				"Desc>=0 " +
				"AND " +
				Selection, 
				SelectionArgs, null, null, null);
		long budg = 0;
		if (c1.moveToFirst()) {
			for (int i=0; i<c1.getCount(); i++) {
				budg += c1.getLong(0) * get_curr_rate(c1.getLong(1));
				c1.moveToNext();
			}
		}
		c1.close();

		// Counts the accounts picked for the widget's account section, not those of the current
		// budget group.
		int __accnum = 0;
		for (int i = 0; i < _acc_selections.length; i++) {
			if (_acc_selections[i]) {
				__accnum++;
			}
		}

		// split transactions are summed separately
		String p_query = "SELECT s.Amount, t.Account_id FROM Transactions AS t, SplitTransactions AS s " + 
		"WHERE t.Desc>=0 AND t._id=s.Transaction_id AND "; 
		// Bounds and ids go into the SQL text as numbers, giving for example "(t.Datetime>=F AND
		// t.Datetime<=T) AND (s.Category_id=5 OR s.Category_id=8)".
		p_query += "(t.Datetime>=";
		p_query += Long.toString(cFrom.getTimeInMillis());
		p_query += " AND t.Datetime<=";
		p_query += Long.toString(cTo.getTimeInMillis());
		if (catid > 0) {
			if (__accnum != 0 && __accnum != _acc_selections.length) {
				SelectionArgs = new String[2 + __subcat.size() + __accnum];
			} else {
				SelectionArgs = new String[2 + __subcat.size()];
			}
			p_query += ") AND (s.Category_id=";
			if (__subcat.size() == 1) {
				p_query += Long.toString(__subcat.get(0));
			} else {
				p_query += Long.toString(__subcat.get(0));
				for (int i = 1; i < __subcat.size(); i++) {
					p_query += " OR s.Category_id=";
					p_query += Long.toString(__subcat.get(i));
				}
			}
		} else {
			// For an account budget the negative category value is matched against s.Category_id
			// as is.
			p_query += ") AND (s.Category_id=";
			p_query += Long.toString(catid);
		}
		p_query += ")";

		// Whenever any account is picked for the widget, split parts are limited to those accounts
		// with an OR list.
		if (__accnum > 0) {
			int firstsel = 0;
			for (int i = 0; i < _acc_selections.length; i++) {
				if (_acc_selections[i]) {
					if (firstsel == 0) {
						p_query += " AND (t.Account_id=";
						firstsel++;
					} else {
						p_query += " OR t.Account_id=";
					}
					p_query += Long.toString(accid[i]);
				}
			}
			p_query += ")";
		}
		Cursor c2 = db.db().rawQuery(p_query, null);

		if (c2.moveToFirst()) {

			for (int i=0; i<c2.getCount(); i++) {
				budg += c2.getLong(0) * get_curr_rate(c2.getLong(1));
				c2.moveToNext();
			}
		}
		c2.close();

		return budg;
	}

	/**
	 * Rate from the account's currency to the default currency: 1 when they are the same, the
	 * stored rate otherwise, and 0 when the account is not found, so its amounts then add nothing.
	 */
	protected double get_curr_rate(long __accid) {
		Cursor ac = db.getAccout(__accid);
		double d = 0;
		if (ac.moveToFirst()) {
			long __curid = ac.getLong(3);
			// Read from the preference: the widget may start this screen, or WidgetUpdate, in a
			// process where Cash_Organizer has not run.
			long __defcur = app_preferences.getLong("Default_currency", 0);
			d = (__curid != __defcur) ? (db.getCurrencyRate(__curid, __defcur)) : 1;
		}
		ac.close();

		return d;
	}

	/**
	 * Output of prepareFilter, read by the query right after it in get_cat_budget; the two calls
	 * must stay in that order.
	 */
	private String Selection; 
	private String [] SelectionArgs;
	/**
	 * Month bounds set by selectCurrentMonth before any budget sums are computed.
	 */
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();

	/**
	 * Builds a clause with ? placeholders and its arguments. For category 5 with list [5,8] it
	 * gives "(Datetime>=? AND Datetime<=?) AND (Category_id=? OR Category_id=? )" with arguments
	 * [from, to, "5", "8"]. For an account budget it matches AltAmount against the negated id.
	 */
	protected void prepareFilter(long _catid, ArrayList<Integer> __subcat) {
		int pos;
		int __accnum = 0;
		for (int i = 0; i < _budget_acc_selections.length; i++) {
			if (_budget_acc_selections[i]) {
				__accnum++;
			}
		}

		if (_catid > 0) {
			if (__accnum != 0 && __accnum != _acc_selections.length) {
				SelectionArgs = new String[2 + __subcat.size() + __accnum];
			} else {
				SelectionArgs = new String[2 + __subcat.size()];
			}
			Selection = "(Datetime>=? AND Datetime<=?) AND (Category_id=? ";

			SelectionArgs[0] = Long.toString(cFrom.getTimeInMillis());
			SelectionArgs[1] = Long.toString(cTo.getTimeInMillis());
			if (__subcat.size() == 1) {
				SelectionArgs[2] = Long.toString(__subcat.get(0));
			} else {
				SelectionArgs[2] = Long.toString(__subcat.get(0));
				for (int i = 1; i < __subcat.size(); i++) {
					SelectionArgs[i+2] = Long.toString(__subcat.get(i));
					Selection += "OR Category_id=? ";
				}
			}
			Selection += ")";
			// Index where account arguments start, right after the dates and categories.
			pos = 2 + __subcat.size();

		} else {
			if (__accnum != 0 && __accnum != _acc_selections.length) {
				SelectionArgs = new String[3 + __accnum];
			} else {
				SelectionArgs = new String[3];
			}
			Selection = "(Datetime>=? AND Datetime<=?) AND (AltAmount=?)";

			SelectionArgs[0] = Long.toString(cFrom.getTimeInMillis());
			SelectionArgs[1] = Long.toString(cTo.getTimeInMillis());
			SelectionArgs[2] = Long.toString(-_catid);
			pos = 3;
		}

		// An account clause is added only when the group names some but not all accounts. With 3
		// accounts and a group naming only id 42, " AND (Account_id=?)" is appended with "42" at
		// index pos.
		if (__accnum != 0 && __accnum != _acc_selections.length) {
			Selection += " AND" + " " 
			+ "(";

			int firstsel = 0;
			int hpos = 0;
			for (int i = 0; i < _budget_acc_selections.length; i++) {
				if (_budget_acc_selections[i]) {
					if (firstsel == 0) {
						Selection +=  "Account_id=?";
						firstsel++;
					} else {
						Selection += " OR Account_id=?";
					}
					SelectionArgs[pos + hpos] = Long.toString(accid[i]);
					hpos++;
				}
			}
			Selection += ")";
		}

	}

	// recursive through category tree
	// find all subcategories for all levels
	// return arraylist
	ArrayList<Integer> get_all_subcat(long _catid) {
		ArrayList<Integer> result = new ArrayList<Integer>();

		result.add((int) _catid);

		for (Integer key : __catMap.keySet()) {
			if (__catMap.get(key) == _catid) {
				ArrayList<Integer> deeperList = get_all_subcat(key);
				result.addAll(deeperList);
			}
		}
		return result;
	}

	/**
	 * cTo becomes the end of today and cFrom the start of the month's first day. Both are shifted
	 * by the zone's raw offset, the same offset that getView subtracts from stored dates. endOfDay
	 * runs before the day is changed, and startOfDay then resets the time for the first day.
	 */
	protected void selectCurrentMonth() {
		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(System.currentTimeMillis());
		long _to_date = WidgetInfo.endOfDay(c).getTimeInMillis();
		cTo.setTimeInMillis(_to_date + c.get(Calendar.ZONE_OFFSET));

		c.set(Calendar.DAY_OF_MONTH, 1);
		long _from_date = WidgetInfo.startOfDay(c).getTimeInMillis();
		cFrom.setTimeInMillis(_from_date + c.get(Calendar.ZONE_OFFSET));
	}

	/**
	 * Mutates the given calendar and returns that same instance.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Calendar endOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c;
	}

	/**
	 * Turns a budget amount into a monthly figure according to its period code. Codes -1 and 0
	 * look up the row for the current month (Calendar.MONTH, January being 0) and give 0 if there
	 * is none. Code 1 turns 100 into 3043 (100*365.25/12); codes 2 and 3 scale by 30.4375 over 7
	 * and 14, so 700 under code 2 also gives 3043. Code 4 is unchanged; codes 5, 6 and 7 divide by
	 * 2, 3 and 12 with integer division; other codes give 0.
	 */
	private long calcActualBudget(long _id, int _budget_period,
			long _amount) {
		long __ret = 0;
		Cursor bmac;
		switch (_budget_period) {
		case -1:
		case 0:
			// get from budget month list by current month
			bmac = db.getBudgetMonthAmounts(_id);
			if (bmac.moveToFirst()) {
				Calendar cal = Calendar.getInstance();
				int _mn = cal.get(Calendar.MONTH);
				do {
					if (bmac.getInt(2) == _mn) {
						__ret = bmac.getLong(3);
						bmac.close();
						return __ret;
					}
				} while (bmac.moveToNext());
			}
			bmac.close();
			__ret = 0;
			break;
		case 1:
			__ret = (long) (_amount * 365.25 / 12);
			break;
		case 4:
			__ret = _amount;
			break;
		case 2:
			__ret = (long) (_amount * 30.4375 / 7);
			break;
		case 3:
			__ret = (long) (_amount * 30.4375 / 14);
			break;
		case 5:
			__ret = _amount / 2;
			break;
		case 6:
			__ret = _amount / 3;
			break;
		case 7:
			__ret = _amount / 12;
			break;
		default:
			__ret = 0;
		}
		return __ret;
	}

	/**
	 * Keeps its own row list; getCount and getItem are overridden to use it, so the ArrayAdapter's
	 * own storage is never filled. getView inflates a new view for every row rather than reusing
	 * convertView.
	 */
	class WidgetInfoAdapter extends ArrayAdapter {

		private LayoutInflater mInflater;
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		HashMap<Integer, String> payeeMap = new HashMap<Integer, String>();
		HashMap<Integer, String> projectMap = new HashMap<Integer, String>();
		HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();
		HashMap<Integer, String> accountMap = new HashMap<Integer, String>();
		/**
		 * Keyed by Long; the long account ids passed to get in getView are boxed to Long, so they
		 * match the keys put in init.
		 */
		public volatile ConcurrentHashMap<Long,String> CURRENCIES = new ConcurrentHashMap<Long,String>();
		
		
		public WidgetInfoAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Empties the rows without notifying the list; fillData rebinds with setListAdapter
		 * afterwards.
		 */
		@Override
		public void clear() {
			mData.removeAll(mData);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void addItem(int type,
				int id,
				String desc,
				long date, long payeeid, long catid, long projid, long amount,
				long balamount, long acc, String accs) {
			itemdata i = new itemdata();
			i.type = type;
			i.id = id;
			i.desc = desc;
			i.date = date;
			i.payeeid = payeeid;
			i.catid = catid;
			i.projid = projid;
			i.amount = amount;
			i.balamount = balamount;
			i.accid = acc;
			i.accs = accs;
			mData.add(i);
			// Notifies the list on every single add.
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

		public int getItemType(int position) {
			return mData.get(position).type;
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}

		public int getId(int position) {
			return mData.get(position).id;
		}

		/**
		 * These setters change a row in place without notifying; fillData's later setListAdapter
		 * shows the change.
		 */
		public void setBudget(int position, long _budget) {
			mData.get(position).amount = _budget;
		}

		public void setCurrBudget(int position, long _currbudget) {
			mData.get(position).balamount = _currbudget;
		}

		/**
		 * Returns "" for ids of zero or below and for ids not in the map; the id is narrowed to
		 * int for lookup. The three lookups that follow behave the same way.
		 */
		public String getCategory(long _id) {
			return (_id <= 0) ? ""
					: (categoryMap.get((int) _id) != null) ? categoryMap.get((int) _id) : "";
		}

		public String getAccount(long _id) {
			return (_id <= 0) ? ""
					: (accountMap.get((int) _id) != null) ? accountMap.get((int) _id) : "";
		}

		public String getPayee(long _id) {
			return (_id <= 0) ? ""
					: (payeeMap.get((int) _id) != null) ? payeeMap.get((int) _id) : "";
		}

		public String getProject(long _id) {
			return (_id <= 0) ? ""
					: (projectMap.get((int) _id) != null) ? projectMap.get((int) _id) : "";
		}

		/**
		 * The row type picks the layout and the fields to fill: 0 header, 1 account, 2 budget
		 * group, 20 budget, 3 scheduled occurrence. Amounts are stored in hundredths and divided
		 * by 100 for display.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemType(position);

			WidgetViewHolder holder = new WidgetViewHolder();
			if (type == 0) {
				convertView = mInflater.inflate(R.layout.widget_list_item, null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
			} else if (type == 1) {
				convertView = mInflater.inflate(R.layout.accountlistitem, null);

				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.bal = (TextView) convertView.findViewById(R.id.TextView02);
				holder.flag_ll = (LinearLayout) convertView.findViewById(R.id.Flag_ll);

			} else if (type == 2) { // budget group
				convertView = mInflater.inflate(R.layout.budget_list_item, null);

				holder.t = (TextView) convertView.findViewById(R.id.TextView02);
				holder.currbal = (TextView) convertView.findViewById(R.id.TextView03);
				holder.bal = (TextView) convertView.findViewById(R.id.CurrBadgetTextView);
				holder.pBar = (TextProgressBar) convertView.findViewById(R.id.ProgressBar01);
				holder.acc = (TextView) convertView.findViewById(R.id.AccountsTextView);

			} else if (type == 20) {// budget inside of budget group
				convertView = mInflater.inflate(R.layout.budget_list_item, null);

				holder.t = (TextView) convertView.findViewById(R.id.TextView02);
				holder.currbal = (TextView) convertView.findViewById(R.id.TextView03);
				holder.bal = (TextView) convertView.findViewById(R.id.CurrBadgetTextView);
				holder.pBar = (TextProgressBar) convertView.findViewById(R.id.ProgressBar01);
				holder.acc = (TextView) convertView.findViewById(R.id.AccountsTextView);

			} else if (type == 3) {
				convertView = mInflater.inflate(R.layout.schedul_trans_list_item, null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.bal = (TextView) convertView.findViewById(R.id.TextView02);
				holder.year = (TextView) convertView.findViewById(R.id.YearTextView);
				holder.tPayer = (TextView) convertView.findViewById(R.id.TextView02);
				holder.tAmount = (TextView) convertView.findViewById(R.id.TextView03);
				holder.tAcc = (TextView) convertView.findViewById(R.id.TextView05);
			} 
			convertView.setTag(holder);
			if (type == 0) {
				holder.t.setText(mData.get(position).desc);
			} else if (type == 1) {// account
				convertView.setBackgroundColor(Color.WHITE);
				holder.t.setText(mData.get(position).desc);
				holder.bal.setText(twoD.format(mData.get(position).balamount/100.0)+CURRENCIES.get(mData.get(position).accid));

				if (mData.get(position).balamount >= 0.0) {
					holder.bal.setTextColor(Color.BLACK);
				} else {
					holder.bal.setTextColor(Color.rgb(191, 54, 4));
				}

				// set flag
				if (mData.get(position).amount != 0) {
					if (mData.get(position).balamount > mData.get(position).amount) {
						holder.flag_ll.setBackgroundResource(R.layout.gradient_account_white);
					} else {
						holder.flag_ll.setBackgroundResource(R.layout.gradient_account_red);
					}
				} else {
					holder.flag_ll.setBackgroundResource(R.layout.gradient_account_white);
				}

			} else if (type == 2) { // budget group
				holder.acc.setVisibility(View.VISIBLE);
				holder.bal.setVisibility(View.VISIBLE);
				holder.currbal.setVisibility(View.VISIBLE);
				holder.pBar.setVisibility(View.VISIBLE);

				convertView.setBackgroundColor(Color.GRAY);
				holder.t.setTextColor(Color.WHITE);
				holder.t.setCompoundDrawables(null, null, null, null);
				holder.t.setText(mData.get(position).desc);
				holder.t.setPadding(0, 0, 0, 0);

				holder.acc.setText(mData.get(position).accs);
				holder.acc.setVisibility(View.VISIBLE);

				// Group rows hide the progress bar shown above and keep the accounts line; budget
				// rows do the opposite.
				holder.pBar.setVisibility(View.GONE);
				holder.currbal.setText(Html.fromHtml(twoD.format(mData.get(position).balamount/100.0) + Cash_Organizer._defaultcurrencysymbl + " " +
						"<i><font>"+getString(R.string.of)+"</i></font>"));
				holder.bal.setText(twoD.format(mData.get(position).amount/100.0) + Cash_Organizer._defaultcurrencysymbl);

				if (mData.get(position).amount >= 0.0) {
					holder.bal.setTextColor(Color.BLACK);
				} else {
					holder.bal.setTextColor(Color.rgb(191, 54, 4));
				}

				if (mData.get(position).balamount >= 0.0) {
					holder.currbal.setTextColor(Color.BLACK);
				} else {
					holder.currbal.setTextColor(Color.rgb(191, 54, 4));
				}

			} else if (type == 20) {// budget inside of budget group
				holder.acc.setVisibility(View.VISIBLE);
				holder.bal.setVisibility(View.VISIBLE);
				holder.currbal.setVisibility(View.VISIBLE);
				holder.pBar.setVisibility(View.VISIBLE);

				convertView.setBackgroundColor(Color.WHITE);
				holder.t.setTextColor(Color.BLACK);
				// Negative category values, as used for account budgets, show the account name in
				// brackets instead.
				if (mData.get(position).catid >= 0) {
					holder.t.setText(getCategory(mData.get(position).catid));
				} else {
					holder.t.setText("["+getAccount(mData.get(position).accid)+"]");
				}

				holder.t.setPadding(12, 0, 0, 0);

				int __progr=0;
				if (mData.get(position).amount != 0) {
					// Spending over budget as a whole percent, sign dropped. For example -7500 of
					// 10000 gives 75, which draws a yellow bar; 60 and 100 are the yellow and red
					// thresholds.
					__progr = Math.abs((int)(((double) mData.get(position).balamount)	/ mData.get(position).amount * 100));
				}

				if (__progr >= 100) {
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_progress));
				} else if (__progr >= 60) {
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.yelow_progress));
				} else {
					holder.pBar.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress));
				}
				holder.pBar.setProgress(__progr);
				holder.pBar.setText(Integer.toString(__progr)+"%");

				holder.acc.setVisibility(View.GONE);
				holder.currbal.setText(Html.fromHtml(twoD.format(mData.get(position).balamount/100.0) + Cash_Organizer._defaultcurrencysymbl + " " +
						"<i><font>"+getString(R.string.of)+"</i></font>"));
				holder.bal.setText(twoD.format(mData.get(position).amount/100.0) + Cash_Organizer._defaultcurrencysymbl);
				if (mData.get(position).amount >= 0.0) {
					holder.bal.setTextColor(Color.BLACK);
				} else {
					holder.bal.setTextColor(Color.rgb(191, 54, 4));
				}

				if (mData.get(position).balamount >= 0.0) {
					holder.currbal.setTextColor(Color.BLACK);
				} else {
					holder.currbal.setTextColor(Color.rgb(191, 54, 4));
				}

			} else if (type == 3) {
				convertView.setBackgroundColor(Color.WHITE);

				Date d = new Date();
				Calendar c = Calendar.getInstance();
				// Undoes the zone offset added to stored times, so the date shown matches the day
				// that was stored.
				d.setTime(mData.get(position).date - c.get(Calendar.ZONE_OFFSET));

				holder.t.setText(df.format(d));

				SimpleDateFormat yearFormat = (SimpleDateFormat) new SimpleDateFormat("yyyy", Locale.ENGLISH);
				holder.year.setText(yearFormat.format(d));
				
				holder.tPayer.setText(getPayee(mData.get(position).payeeid));
				String __cursym = CURRENCIES.get(mData.get(position).accid);
				if (__cursym == null) {
					__cursym = "";
				}
				holder.tAmount.setText(twoD.format(mData.get(position).amount/100.0) + __cursym);
				
				if (mData.get(position).amount >= 0.0) {
					holder.tAmount.setTextColor(Color.BLACK);
				} else {
					holder.tAmount.setTextColor(Color.rgb(191, 54, 4));
				}
				// Account id -2 shows a split marker instead of category and project.
				if(mData.get(position).accid == -2) {
					holder.tAcc.setText("<Split>");
				} else {
					String cs = getCategory(mData.get(position).catid);
					String ps = getProject(mData.get(position).projid);
					// The slash is kept when only one side is set, for example "Food/".
					if (cs.length() + ps.length() > 0) {
						holder.tAcc.setText(cs +"/"+ ps);
					} else {
						holder.tAcc.setText("");
					}
				}
			}

			return convertView;

		}

		/**
		 * One list row. amount and balamount differ by type: for accounts they are limit and
		 * balance, for budgets the monthly amount and the month's spending, for scheduled rows
		 * only amount is set.
		 */
		public class itemdata {
			public int type;
			public int id;
			public String desc;
			public long date;
			public long payeeid;
			public long catid;
			public long projid;
			public long amount;
			public long balamount;
			public long accid;
			public String accs;
		}
	}

	/**
	 * Holds a row's views. It is set as the tag, but getView builds a new holder each time.
	 */
	static class WidgetViewHolder {
		TextView t;
		TextView year;
		TextView bal;
		TextView acc;
		TextView currbal;
		TextView tPayer;
		TextView tAmount;
		TextView tAcc;
		TextProgressBar pBar;
		LinearLayout flag_ll;
	}

}
