/*
 * Shows every account with its balance and keeps that list current while the screen is used.
 * onCreate opens one account cursor, and fillData wraps it in an AccountListAdapter. Before
 * fillData attaches the adapter, it loads the adapter's currency symbol and decimal-count maps.
 * The same cursor field backs the list, the context menu and item clicks: those handlers move it
 * to the touched position and read column 0 as the account id and column 1 as the description.
 * onResume and the results from the create and edit screens call requery on that cursor so the
 * list shows database changes.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AccountList extends ListActivity {
	private static final int NEW_ACCOUNT_REQUEST = 101;
	private static final int EDIT_ACCOUNT_REQUEST = 102;
	private static final int SETTINGS_REQUEST = 105;
	private static final int CREATE_ACCOUNT = 2001;
	private static final int DELETE_ACCOUNT = 2;
	private static final int EDIT_ACCOUNT = 3;
	private static final int SETTINGS = 4;
	/**
	 * Row position saved when an edit starts, so the same row can be selected again once the edit
	 * screen returns.
	 */
	private int __list_pos;
	private static final int MENU_QUIT = 0;
	Cursor c;
	DBAdapter db;
	AccountListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list);

		db = Cash_Organizer.db;
		// The cursor opened here is kept for the activity's whole life. onResume and the result
		// handlers call requery on it rather than opening a new one.
		c = db.getAllAccouts(true);
		try {
			fillData();
		} catch (Throwable t) {
			Log.e("db", t.toString());
		}

		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Accounts, balances and currencies change on other screens (the first account is
		// created over this tab), so the list is read again whenever the tab comes back.
		c.requery();
		// On first start, onCreate and onResume both run fillData, so the adapter is built twice.
		fillData();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cursor is moved to the pressed row first, because the header title is read from the
		// row the cursor is on.
		c.moveToPosition(info.position);
		menu.setHeaderTitle(c.getString(1));
		menu.add(0, EDIT_ACCOUNT, 0, "Edit Account");
		menu.add(0, DELETE_ACCOUNT, 0, "Delete Account");
		menu.add(0, MENU_QUIT, 0, "Quit");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean ret = true;
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			break;
		case DELETE_ACCOUNT:
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			c.moveToPosition(mi.position);
			// The account id comes from column 0 of the pressed row. requery then reloads the
			// shared cursor the adapter draws from.
			db.deleteAccount(c.getInt(0));
			c.requery();
			break;
		case EDIT_ACCOUNT:
			try {
				mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				__list_pos = mi.position;
				c.moveToPosition(mi.position);
				Intent i = new Intent(this, AccountCreate.class);
				// The id is sent as a long, along with the description from column 1.
				i.putExtra("_id", (long) c.getInt(0));
				i.putExtra(AccountCreate.DESC, c.getString(1));
				startActivityForResult(i, EDIT_ACCOUNT_REQUEST);
			} catch (Exception e) {

			}
			break;
		default:
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CREATE_ACCOUNT, 0, "New Account").setIcon(R.drawable.icon);
		menu.add(0, SETTINGS, 0, "Settings");
		menu.add(0, MENU_QUIT, 0, "Quit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			break;
		case CREATE_ACCOUNT:
			onCreateAccount();
			break;
		case SETTINGS:
			onSettings();
			// falls through: the item is reported as not handled
		default:
			ret = false;
		}
		return ret;
	}

	public void onCreateAccount() {
		Intent i = new Intent(this, AccountCreate.class);
		// -1 is sent in place of an existing account id, as an int extra.
		i.putExtra("_id", (int) -1);
		startActivityForResult(i, NEW_ACCOUNT_REQUEST);
	}

	public void onSettings() {
		Intent i = new Intent(this, Settings.class);
		startActivityForResult(i, SETTINGS_REQUEST);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		l.setSelection(position);
		// Moves the shared cursor to the tapped row. Nothing else happens on a tap.
		c.moveToPosition(position);

	}

	private void fillData() {
		// The adapter is built and its currency maps are filled before setListAdapter, because the
		// adapter's bindView reads both maps for every row.
		c.moveToFirst();
		adapter = new AccountListAdapter(this, c);
		Cursor cur = db.getAllCurrencies();
		if (cur.moveToFirst()) {
			do {
				// Currency column 0 is the key. Column 3 is the text appended to balances, and
				// column 4 is the number of decimals to show.
				adapter.CURRENCIES.put(cur.getLong(0), cur.getString(3));
				adapter.decimalsmap.put(cur.getLong(0), cur.getInt(4));
			} while (cur.moveToNext());
		}
		cur.close();
		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NEW_ACCOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				c.requery();
			} else
				super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == EDIT_ACCOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {
				// After an edit, the cursor is reloaded and the saved row is selected again, with
				// the cursor moved to it.
				c.requery();
				getListView().setSelection(__list_pos);
				c.moveToPosition(__list_pos);
			} else
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
