/*
 * Builds the app's shared state on every launch and then the tab screen. onCreate opens a new
 * DBAdapter into the public static db, makes sure the "Expence" and "Income" root categories
 * exist, looks up the default currency symbol, refills the four id-to-name maps and raises three
 * reload flags before the five tabs are added, and opens AccountCreate when no account exists. The
 * options menu starts the About screen, writes a timestamped .ica backup to external storage,
 * restores a chosen .ica file or starts the QIF import. A successful import is followed by a
 * balance recalculation of every account in accountMap.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.achartengine.util.ExportICA;
import org.achartengine.util.ImportICA;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The launcher: opens the database and the shared maps, then hosts the Accounts, Records,
 * Budgets, Planner and More tabs. Imports and "set as default" relaunch it, so onCreate reloads
 * everything each time.
 */
public class Cash_Organizer extends TabActivity {

	/**
	 * Replaced by a newly opened adapter on each onCreate; SchedulePeriod and
	 * AccountBalanceReportLine reach the database through this field.
	 */
	public static DBAdapter db;
	public static SharedPreferences app_preferences;
	public static TabHost mTabHost;

	// Other classes keep references to these maps, so they are only cleared and refilled.
	public static final HashMap<Integer, String> accountMap = new HashMap<Integer, String>();
	public static final HashMap<Integer, String> payeeMap = new HashMap<Integer, String>();
	public static final HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();
	public static final HashMap<Integer, String> projectMap = new HashMap<Integer, String>();

	/**
	 * Fixed to exactly two fraction digits by the static block, so in a locale with a dot 5 shows
	 * as 5.00 and 1.234 as 1.23.
	 */
	public static final NumberFormat twoD = NumberFormat.getInstance();
	/**
	 * Taken from the "Default_currency" preference, 0 when it is unset; the symbol stays "" when
	 * no currency row matches that id.
	 */
	public static long _defaultcurrency = 0;
	public static String _defaultcurrencysymbl = "";
	public static boolean showClosedAcc = false;

	/**
	 * Request codes for activity results and menu item ids are separate sets; onActivityResult
	 * reacts only to IMPORT_QIF_REQUEST.
	 */
	private static final int NEW_ACCOUNT_REQUEST = 101;
	private static final int IMPORT_QIF_REQUEST = 102;
	private static final int ABOUT = 1;
	private static final int BACKUP = 2;
	private static final int RESTORE = 3;
	private static final int IMPORT_QIF = 4;

	static {
		twoD.setMinimumFractionDigits(2);
		twoD.setMaximumFractionDigits(2);
	}

	// ImportQIF_Activity's loaders fill the shared maps; its reload_project also sets
	// "account reload".
	static void reload_maps() {
		// Only the loader's db field and reload methods are used here; db is set first so every
		// reload reads the adapter opened in onCreate.
		ImportQIF_Activity loader = new ImportQIF_Activity();
		loader.db = db;
		loader.reload_accounts();
		loader.reload_payee();
		loader.reload_category();
		loader.reload_project();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		db = new DBAdapter(this);
		db.open();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// More, Settings, Category and the importers read both roots without checking.
		Cursor root = db.getCategoryId("Expence");
		// moveToFirst is false only when no row has that name, so each root is inserted at most
		// once per launch and existing ones are left alone.
		if (!root.moveToFirst())
			db.insertCategory("Expence", 0, 0, 2, 0);
		root.close();
		root = db.getCategoryId("Income");
		if (!root.moveToFirst())
			db.insertCategory("Income", 0, 0, 1, 0);
		root.close();

		_defaultcurrency = app_preferences.getLong("Default_currency", 0);
		_defaultcurrencysymbl = "";
		Cursor cur = db.getCurrency(_defaultcurrency);
		// Column 3 of the currency row is taken as the symbol.
		if (cur.moveToFirst())
			_defaultcurrencysymbl = cur.getString(3);
		cur.close();

		reload_maps();

		// TransList, BudgetList and ScheduledTransList load only when their flag is set.
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putLong("account reload", 1);
		editor.putLong("Budget_reload", 1);
		editor.putLong("Scheduled_reload", 1);
		// commit writes synchronously, so the flags are stored before any tab activity is created
		// below.
		editor.commit();

		mTabHost = getTabHost();
		addTab(AccountList.class, R.string.Accounts, R.drawable.acc_tab);
		addTab(TransList.class, R.string.Records, R.drawable.trans_tab);
		addTab(BudgetList.class, R.string.Budgets, R.drawable.budget_tab);
		addTab(ScheduledTransList.class, R.string.Planner, R.drawable.planner_tab);
		addTab(More.class, R.string.More, R.drawable.more_tab);
		mTabHost.setCurrentTab(0);

		// Checked after reload_maps so it reflects the database, and after the tabs so the
		// new-account screen opens over them.
		if (accountMap.isEmpty()) {
			Intent i = new Intent(this, AccountCreate.class);
			i.putExtra("_id", -1L);
			startActivityForResult(i, NEW_ACCOUNT_REQUEST);
		}
	}

	private void addTab(Class<?> screen, int label, int icon) {
		// Each tab indicator is its own inflated view; the icon is set as the top drawable, above
		// the label.
		View indicator = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		TextView text = (TextView) indicator.findViewById(R.id.tabsText);
		text.setText(label);
		text.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		// The tag is the screen's simple class name, for example "TransList".
		mTabHost.addTab(mTabHost.newTabSpec(screen.getSimpleName()).setIndicator(indicator)
				.setContent(new Intent(this, screen)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ABOUT, 0, getString(R.string.About));
		menu.add(0, BACKUP, 0, getString(R.string.Backup_Database));
		menu.add(0, RESTORE, 0, getString(R.string.Restore_Database));
		menu.add(0, IMPORT_QIF, 0, getString(R.string.Import_QIF));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		File sdcard = Environment.getExternalStorageDirectory();
		switch (item.getItemId()) {
		case ABOUT:
			startActivity(new Intent(this, About.class));
			return true;
		case BACKUP:
			// Gives a name of the form cash_organizer_<date>_<time>.ica in the root of external
			// storage.
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			new ExportICA(this, db, new File(sdcard, "cash_organizer_" + name + ".ica").getAbsolutePath()).execute();
			return true;
		case RESTORE:
			// final so the click listener can index it; listFiles returns null when the directory
			// cannot be read, handled below together with no matches.
			final File[] files = sdcard.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".ica");
				}
			});
			if (files == null || files.length == 0) {
				new AlertDialog.Builder(this).setMessage(getString(R.string.No_backup_files_on_SD_card))
						.setNeutralButton(getString(R.string.Close), null).show();
				return true;
			}
			// names runs parallel to files, so the dialog position which picks files[which]
			// directly.
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++)
				names[i] = files[i].getName();
			new AlertDialog.Builder(this).setTitle(getString(R.string.Files))
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new ImportICA(Cash_Organizer.this, db, files[which].getAbsolutePath()).execute();
						}
					}).show();
			return true;
		case IMPORT_QIF:
			startActivityForResult(new Intent(this, ImportQIF_Activity.class), IMPORT_QIF_REQUEST);
			return true;
		}
		// Any other item id falls back to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// insertTrans_raw leaves the balances to its caller.
		if (requestCode == IMPORT_QIF_REQUEST && resultCode == RESULT_OK) {
			// Every id currently in accountMap is recalculated; other requests or a cancelled
			// import change nothing.
			for (int id : accountMap.keySet())
				db.recalcAccountBalance(id);
		}
	}
}
