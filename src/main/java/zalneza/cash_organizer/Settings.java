/*
 * Settings screen whose seven list rows either open the payee, category, project and currency
 * lists or run one of three imports into the shared DBAdapter. The text import reads report.txt
 * and the QIF import reads report.qif from external storage. Both create missing accounts, payees
 * and category or project paths by name before writing transactions, then call after_import to
 * reload the maps and recalculate balances. The ICB import empties every table, and ProgressThread
 * then parses the binary backup. It loads each record's properties into activity fields and
 * flushes them through table_write into save methods, which record backup-to-new id pairs in the
 * list fields. When the thread reports 100, the handler runs payee_order, proj_order, cat_order,
 * transfer_order and set_default_curr over those lists and relaunches the app.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.achartengine.util.ImportQIF;

public class Settings extends ListActivity {
	/**
	 * ISO code of the current ICB currency or account record, set by string property 301. saveacc
	 * and savecurr read it and rewrite RUR as RUB before any lookup. table_write does not reset
	 * it, so it carries over into later records.
	 */
	String curname = "";
	private MyCustomAdapter mAdapter;
	/**
	 * One entry per account that saveacc wrote, pairing the backup account id (fromicb_id) with
	 * the new row id. savetrans, saveschedultrans and saveaccgroup translate backup ids through
	 * it, so an account missing here makes its transactions be skipped.
	 */
	private ArrayList<itemdata> accidlist = new ArrayList<itemdata>();
	/**
	 * Projects written by saveproj, each with its backup id, backup parent id and a level of -1
	 * that proj_order later computes.
	 */
	private ArrayList<itemdata> projidlist = new ArrayList<itemdata>();
	/**
	 * Categories written by savecat, with the same backup id, parent and level bookkeeping that
	 * cat_order resolves after parsing.
	 */
	private ArrayList<itemdata> catidlist = new ArrayList<itemdata>();
	/**
	 * Key of the current ICB transaction record. It is stored as fromicb_key, and split entries
	 * find their parent by this key minus its first character and last four characters.
	 */
	private String AKEY = "";
	private String _Guid = "";
	/**
	 * Backup key of the other half of a transfer. transfer_order compares it with the fromicb_key
	 * of the saved transactions to link the two halves.
	 */
	private String _Transferkey = "";
	/**
	 * Transactions saved during the ICB import with their backup key and payee reference.
	 * payee_order and transfer_order read them after parsing ends.
	 */
	private ArrayList<transdata> transidlist = new ArrayList<transdata>();
	/**
	 * Split entries saved by SPLITTYPE 2 records, keyed by their own AKEY, used to resolve split
	 * transfers.
	 */
	private ArrayList<transdata> splitidlist = new ArrayList<transdata>();
	/**
	 * One entry per transfer half, holding the new transaction id and the backup key of the
	 * opposite half.
	 */
	private ArrayList<transferdata> transferidlist = new ArrayList<transferdata>();
	/**
	 * Transfer records (SPLITTYPE 4) that transfer_order links to split entries through
	 * insertSplitTransf.
	 */
	private ArrayList<transferdata> splittransferidlist = new ArrayList<transferdata>();
	String _curr_isocode = "";
	String curdesc = "";
	String _CURRKEY = "";
	String _TAXCOEF = "";
	String _CURRCOEF = "";
	/**
	 * Set only when an info record has section Options and name Default Currency. While it stays
	 * empty, set_default_curr leaves the preferences unchanged.
	 */
	String _default_curr_isocode = "";

	/**
	 * Holds the settings rows as two parallel lists, names in mName and row data in mData. Lookups
	 * by name use indexOf, so the first row with a matching name wins and names are expected to be
	 * unique.
	 */
	class MyCustomAdapter extends BaseAdapter {

		private ArrayList<String> mName = new ArrayList<String>();
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		private LayoutInflater mInflater;

		/**
		 * Row payload: a numeric id and the text shown in the second column. Inside the adapter
		 * the name itemdata resolves to this nested class, not to the outer class with the same
		 * name.
		 */
		public class itemdata {
			public int id;
			public String value;
		}

		/**
		 * View type codes returned by getItemViewType. getViewTypeCount reports two types, so the
		 * list keeps separate recycled views for each.
		 */
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = 2;

		public MyCustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Appends the name and its data at the same index, which keeps mName and mData aligned for
		 * getView, then refreshes the list.
		 */
		public void addItem(int _id, final String _name, final String _value) {
			itemdata i = new itemdata();
			i.id = _id;
			i.value = _value;
			mName.add(_name);
			mData.add(i);
			notifyDataSetChanged();
		}

		/**
		 * Finds the row by name and replaces its value. A name that is not present gives index -1,
		 * and get throws IndexOutOfBoundsException. Unlike setItemID, it does not call
		 * notifyDataSetChanged.
		 */
		public void setItem(final String name, final String value) {
			itemdata i = mData.get(mName.indexOf(name));
			i.value = value;
			mData.set(mName.indexOf(name), i);
		}

		public void setItemID(final String name, final int id) {
			itemdata i = mData.get(mName.indexOf(name));
			i.id = id;
			mData.set(mName.indexOf(name), i);
			notifyDataSetChanged();
		}

		/**
		 * Returns -1 when no row has this name.
		 */
		public long getItemPos(final String name) {
			return mName.indexOf(name);
		}

		public void addSeparatorItem(final String item) {
			mName.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Positions stored in mSeparatorsSet report the separator type; every other position
			// is an ordinary item.
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			// The count comes from mData, so entries that exist only in mName are not counted as
			// rows.
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return mName.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, which is what onListItemClick dispatches on.
			return position;
		}

		/**
		 * Inflates settings_item once per recycled view and caches its two TextViews in a
		 * TransViewHolder tag. Later binds then only set the name and the value text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			getItemViewType(position);
			TransViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.settings_item, null);
				holder = new TransViewHolder();
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView) convertView.findViewById(R.id.TextView02);
				convertView.setTag(holder);

			} else {
				holder = (TransViewHolder) convertView.getTag();
			}
			holder.t.setText(mName.get(position));
			holder.tBal.setText(mData.get(position).value);
			return convertView;
		}
	}

	/**
	 * Caches the name and value TextViews of a row so getView avoids repeated findViewById calls.
	 */
	public static class TransViewHolder {
		public TextView t;
		public TextView tBal;

	}

	/**
	 * Builds the seven rows in a fixed order, and onListItemClick maps positions 0 to 6 onto that
	 * same order. Adding or reordering rows needs both places changed. The OK and Cancel buttons
	 * both just close the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		// The database handle is shared through Cash_Organizer's static field, not opened here.
		db = Cash_Organizer.db;
		mAdapter = new MyCustomAdapter();
		mAdapter.addItem(-1, "Payee", "");
		mAdapter.addItem(-1, "Categories", "");
		mAdapter.addItem(-1, "Projects", "");
		mAdapter.addItem(-1, "Import", "");
		mAdapter.addItem(-1, "Import QIF", "");
		mAdapter.addItem(-1, "Currencies", "");
		mAdapter.addItem(-1, "Import ICB", "");

		setListAdapter(mAdapter);

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.this.finish();
			}
		});
		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Settings.this.finish();
			}
		});
	}

	/**
	 * Request codes for the category and project pickers. onActivityResult is empty, so their
	 * results are ignored.
	 */
	private static final int CATEGORY_REQUEST = 1;
	private static final int PROJECT_REQUEST = 2;
	private static final int CURRENCIES_REQUEST = 3;

	/**
	 * Dispatches on the row position set up in onCreate: 0 payees, 1 categories, 2 projects, 3
	 * text import, 4 QIF import, 5 currencies, 6 ICB backup import.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		if (position == 0) {
			Intent i = new Intent(this, PayeeList.class);

			startActivity(i);

		} else if (position == 1) {
			Intent i = new Intent(this, CategoryList.class);
			// Both extras are put as long values (mode 0, id 0), so the receiving list has to read
			// them as longs.
			long m = 0;
			i.putExtra("_mode", m);
			long _Category_id = 0;
			i.putExtra("_id", _Category_id);
			startActivityForResult(i, CATEGORY_REQUEST);
		} else if (position == 2) {
			Intent i = new Intent(this, ProjectList.class);
			long m = 0;
			i.putExtra("_mode", m);
			long _Category_id = 0;
			i.putExtra("_id", _Category_id);
			startActivityForResult(i, PROJECT_REQUEST);
		} 
		else if (position == 3) { // Import from SD-card
			
			// Reads report.txt from the external storage root in CP1251. The first line is a
			// header, and each further line is tab-separated: 0 date, 1 account, 3 payee, 5
			// category path, 6 project path, 9 amount. Columns 7, 2 and 4 go into the slots that
			// the QIF import fills with contact, number and note.
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard, "report.txt");// имя файла
			FileInputStream fileIS = null;
			try {
				fileIS = new FileInputStream(file);
				BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS, "CP1251"));
				String readString = new String();
				readString = buf.readLine();	// skip first line
				
				db = Cash_Organizer.db;
				// Account names already in the database are collected so each file account is
				// created at most once. New names are appended to this list as they are inserted.
				Cursor acc = db.getAllAccouts(true);
				acc.moveToPosition(-1);
				ArrayList<String> acclist = new ArrayList<String>();
				while (acc.moveToNext()) {
					acclist.add(acc.getString(1));
				}
				acc.moveToFirst();
				// Row ids of the root categories named Expence and Income, used as the parent of
				// the first segment of every category path.
				Cursor C = db.getCategoryId("Expence");
				C.moveToFirst();
				long _parId_Ex = C.getLong(0);
				C = db.getCategoryId("Income");
				C.moveToFirst();
				long _parId_In = C.getLong(0);
				
				
				long _accId;
				long _payeeId = 0;
				
				while ((readString = buf.readLine()) != null) {

					// Each data line needs at least ten tab-separated fields, since index 9 is
					// read.
					String[] split = readString.split("\t");
					_payeeId = 0;
					// An unknown account is created with the default currency and zero balances; a
					// known one is looked up by name to get its id.
					if (!acclist.contains(split[1])) {
						_accId = db.insertAccount(split[1], "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
						acclist.add(split[1]);
					} else {
						acc = db.getAccoutId(split[1]);
						acc.moveToFirst();
						_accId = acc.getLong(0);
						acc.close();
					}
					// An empty payee column leaves the payee id at 0. Otherwise the payee is
					// looked up by name and inserted if missing.
					if (!split[3].equals("")) {
						Cursor Payee = db.getPayeeId(split[3]);
						if (Payee.getCount() == 0) {
							_payeeId = db.insertPayee(split[3], "", 0);
						} else {
							Payee.moveToFirst();
							_payeeId = Payee.getLong(0);
						}
						Payee.close();
					}
					long _parId = 0L;
					int _parLevel = 0;
					// A project path such as Home:Repairs is resolved one segment at a time. For
					// example, if Home exists as id 5 at level 0, it becomes the parent with level
					// 1, and a missing Repairs is then inserted under 5 at level 1. Lookup is by
					// name alone, so a segment name that already exists anywhere is reused.
					if (!split[6].equals("")) {
						String[] proj_split = split[6].split(":");
						for (String curProj : proj_split) {
							Cursor P = db.getProjectId(curProj);
							if (P.getCount() == 0) {
								_parId = db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
								_parLevel++;
							} else {
								P.moveToFirst();
								_parId = P.getLong(0);
								_parLevel = P.getInt(1) + 1;
							}
							P.close();
						}
					}		
					// The last resolved segment becomes the project, or 0 when the column is
					// empty.
					long _projId = _parId;
					_parLevel = 1;
					
					// A minus sign anywhere in the amount column selects the expense root and
					// makes new categories type 0; otherwise the income root is used with type 1.
					// Path levels below the root start at 1.
					if (split[9].contains("-")) {
						_parId = _parId_Ex; 
					} else {
						_parId = _parId_In; 
					}
					if (!split[5].equals("")) {
						String[] cat_split = split[5].split(":");
						for (String curCat : cat_split) {
							Cursor C1 = db.getCategoryId(curCat);
							if (C1.getCount() == 0) {
								if (split[9].contains("-")) {
									_parId = db.insertCategory(curCat, _parId, 0, 0, _parLevel);
								} else {
									_parId = db.insertCategory(curCat, _parId, 0, 1, _parLevel);
								}
								_parLevel++;
							} else {
								C1.moveToFirst();
								_parId = C1.getLong(0);
								_parLevel = C1.getInt(1) + 1;
							}
							C1.close();
						}

					}
					// With an empty category column the transaction lands directly on the Expence
					// or Income root chosen above.
					long _catId = _parId;
					Date d = new Date();
					// Dates must be day.month.four-digit year.
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

					try {
						d = formatter.parse(split[0]);
					} catch (ParseException e) {
						// A line whose date does not parse is left out, and the rest is read.
						e.printStackTrace();
						continue;
					}
					// The amount column uses a decimal comma and is stored in hundredths. For
					// example, -12,50 becomes -12.5, then -1250 after multiplying by 100 and
					// rounding.
					db.insertTrans_raw(d.getTime(), _payeeId, Math.round(Double.parseDouble(split[9].replace(',', '.')) * 100), _accId, _catId, _projId,
							split[7], split[2], split[4], 0, 0, 0, 0);		
				}
				// Runs only after the whole file was read. An exception in the try skips both the
				// recalculation and the Done toast.
				after_import();
				Context context = getApplicationContext();
				CharSequence text = getString(R.string.Done);
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileIS != null) {
					try {
						fileIS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
			else if (position == 4) {
				// The QIF import starts only when the dialog's Import button is pressed.
				new AlertDialog.Builder(this).setTitle("Import QIF file").setPositiveButton("Import", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						do_import_qif();
					}
				}).show();
			} else if (position == 5) {
				Intent i = new Intent(this, CurrenciesList.class);

				startActivity(i);

			} else if (position == 6) { // backup import 
				// Shows the picker of .icb files; the actual import starts from that dialog's Yes
				// button.
				PopulateList();
			}

	}

	/**
	 * Run when an import ends: insertTrans_raw leaves the balances to its caller, and the shared
	 * maps are refilled as Cash_Organizer.onCreate fills them.
	 */
	void after_import() {
		// The maps are reloaded first because the loop walks accountMap's keys, and accounts
		// created by the import would otherwise be missing from it.
		Cash_Organizer.reload_maps();
		for (int id : Cash_Organizer.accountMap.keySet())
			db.recalcAccountBalance(id);
	}

	/**
	 * Shows an indeterminate progress dialog while a worker sleeps five seconds, then posts an
	 * empty message. The handler reads arg1 0 from it, sets progress 0 and, being below 100, does
	 * nothing else. The local dialog is then dismissed.
	 */
	void do_import_qif1() {
		final ProgressDialog progDailog = ProgressDialog.show(this, "Progress dialogue sample ", "ceveni.com please wait....", true);
		new Thread() {
			public void run() {
				try {
					sleep(5000);
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(0);
				progDailog.dismiss();
			}
		}.start();
	}

	/**
	 * Parses report.qif (CP1251) on a new worker thread, so every database call here runs off the
	 * UI thread. Records are built from single-letter lines, and each one is written when its
	 * terminating ^ line arrives. after_import is posted back to the UI thread once the file is
	 * done or an I/O error ends reading.
	 */
	void do_import_qif() {
		final ProgressDialog progDailog = ProgressDialog.show(this, "QIF file import", "Please wait....", true);
		new Thread() {
			public void run() {
		db = Cash_Organizer.db;	
		// Root category ids for the expense and income branches, read before the file is opened.
		Cursor C = db.getCategoryId("Expence");
		C.moveToFirst();
		long _parId_Ex = C.getLong(0);
		C = db.getCategoryId("Income");
		C.moveToFirst();
		long _parId_In = C.getLong(0);
		  File sdcard = Environment.getExternalStorageDirectory();
		  File file = new File(sdcard,"report.qif");//имя файла
		  FileInputStream fileIS = null;
			try {
				fileIS = new FileInputStream(file);
				BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS, "CP1251"));
				String readString = new String();
				
				
				db = Cash_Organizer.db;
				Cursor acc = Settings.this.db.getAllAccouts(true);
				acc.moveToPosition(-1);
				ArrayList<String> acclist = new ArrayList<String>();
				while (acc.moveToNext()) {
					acclist.add(acc.getString(1));
				}
				acc.moveToFirst();
				
				long _accId = -1;
				long _to_accId = -1;
				long _payeeId = 0;
				long _projId = 0;
				long _catId = 0;
				String _note = "";
				String _contact = "";
				String _number = "";
				long _amount = 0;
				String _num = "";
				String _cat = "";
				String _proj = "";
				Date d = new Date();
				long _transId;
				long _to_transId;

				// If the first line is !Option:AutoSwitch, a block of account names follows. Each
				// N line names an account and each ^ creates it if missing, until
				// !Clear:AutoSwitch. Any other first line sets reuse so the main loop processes
				// that line instead of reading past it.
				readString = buf.readLine();
				// Example: a file starting with !Account sets reuse to true, and the first pass of
				// the main loop handles that header without calling readLine.
				boolean reuse = readString != null && !readString.equals("!Option:AutoSwitch");
				if (readString != null && readString.equals("!Option:AutoSwitch")) { // skip some header lines
					readString = buf.readLine();
					if (readString != null && readString.equals("!Account")) { // skip some header lines
						while ((readString = buf.readLine()) != null) {
							if (readString.equals("!Clear:AutoSwitch")){
								break;
							}
							if (readString.length() == 0) {
								continue;
							}
							if (readString.charAt(0) == 'N') { 
								_num = readString.substring(1);
								continue;
							}
							if (readString.charAt(0) == 'T') { 
								// The account type of the AutoSwitch list is read but not kept.
								readString.substring(1);
								continue;
							}
							if (readString.charAt(0) == '^') { // ending transaction in group
								if (!acclist.contains(_num)) {
									db.insertAccount(_num, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
									acclist.add(_num);
								} else {
									acc = db.getAccoutId(_num);
									acc.moveToFirst();
									acc.getLong(0);
									acc.close();
								}
								continue;
							}

						}
					}
				}
				// Each iteration handles one line. reuse is cleared at once so only the very first
				// line can bypass readLine.
				while (reuse || (readString = buf.readLine()) != null) {
					reuse = false;
					
					// An account header must be followed by an N name line, a T type line and a ^
					// marker, in that order. Any other line ends the whole import. The line after
					// the marker is read at once and the record fields are cleared.
					if (readString.equals("!Account")) { // skip some header lines
						readString = buf.readLine(); // name of account
						if (readString.charAt(0) == 'N') { 
							_num = readString.substring(1);
							if (!acclist.contains(_num)) {
								_accId = db.insertAccount(_num, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
								acclist.add(_num);
							} else {
								acc = db.getAccoutId(_num);
								acc.moveToFirst();
								_accId = acc.getLong(0);
								acc.close();
							}
						} else {
							break;
						}
						readString = buf.readLine(); // type of account
						if (readString.charAt(0) == 'T') { // 
							readString.substring(1);
						} else {
							break;
						}
						readString = buf.readLine(); // start marker of transactions
						if (readString.charAt(0) != '^') { // 
							break;
						}
						readString = buf.readLine(); //
						_payeeId = -1;
						_amount = 0;
						_note = "";
						_contact = "";
						_number = "";
					}
					
					if (readString == null) {
						break;
					}
					if (readString.length() == 0) {
						continue;
					}
					// The QIF date uses month.day then an apostrophe before a two-digit year; the
					// apostrophe is turned into a dot so MM.dd.yy can parse it. A failed parse
					// keeps the previous record's date.
					if (readString.charAt(0) == 'D') {
						SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yy");
						try {
							d = formatter.parse(readString.substring(1).replace('\'', '.'));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					else if (readString.charAt(0) == 'P') {
						// The payee is matched by exact name and inserted if missing.
						Cursor Payee = db.getPayeeId(readString.substring(1));
						if (Payee.getCount() == 0) {
							_payeeId = db.insertPayee(readString.substring(1), "", 0);
						} else {
							Payee.moveToFirst();
							_payeeId = Payee.getLong(0);
						}
						Payee.close();
					}
					else if (readString.charAt(0) == 'U') {
						// Only U lines set the amount. Lines whose first character matches no
						// branch, including T, are skipped.
						_amount = ImportQIF.parseAmount(readString.substring(1));
					}
					else if (readString.charAt(0) == 'M') {
						_note = readString.substring(1);
					}
					else if (readString.charAt(0) == 'N') {
						_number = readString.substring(1);
					}
					else if (readString.charAt(0) == 'A') {
						// An empty A line leaves the previous contact value in place.
						if (!readString.substring(1).equals(""))
							_contact = readString.substring(1);
					}
					else if (readString.charAt(0) == 'L') { // category or transfer in QIF
						// An L value of the form category/project is split at the slash. For
						// example, Food:Lunch/Trip gives category Food:Lunch and project Trip.
						// With limit -1 a trailing empty project is kept, and parts after a second
						// slash are ignored.
						if (readString.indexOf('/', 0) == -1) {
							_cat = readString.substring(1);
							_proj = "";
						} else {
							Pattern p = Pattern.compile("/", Pattern.LITERAL);
							String[] l_split = p.split(readString.substring(1), -1);
							_cat = l_split[0];
							_proj = l_split[1];
						}
						int _parLevel = 1;
						long _parId;
						// The sign picks the expense or income root, which works only if the U
						// line came before L. With _amount still 0 the income root is used.
						if (_amount < 0) {
							_parId = _parId_Ex; 
						} else {
							_parId = _parId_In; 
						}
						_to_accId = -1;
						if (!_cat.equals("")) {
							// A category in brackets such as [Savings] marks a transfer to that
							// account, which is created if missing. _catId is left unchanged in
							// this case.
							if (_cat.indexOf('[', 0) == 0 && _cat.indexOf(']', 0) == _cat.length() - 1) {
								String to_acc = _cat.substring(1, _cat.length() - 1);
								if (!acclist.contains(to_acc)) {
									_to_accId = db.insertAccount(to_acc, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
									acclist.add(to_acc);
								} else {
									acc = db.getAccoutId(to_acc);
									acc.moveToFirst();
									_to_accId = acc.getLong(0);
									acc.close();
								}
							} else {
								String[] cat_split = _cat.split(":");
								for (String curCat : cat_split) {
									C = db.getCategoryId(curCat);
									if (C.getCount() == 0) {
										if (_amount < 0) {
											_parId = db.insertCategory(curCat, _parId, 0, 0, _parLevel);
										} else {
											_parId = db.insertCategory(curCat, _parId, 0, 1, _parLevel);
										}
										_parLevel++;
									} else {
										C.moveToFirst();
										_parId = C.getLong(0);
										_parLevel = C.getInt(1) + 1;
									}
									C.close();
								}
								_catId = _parId;
							}
						}
						// The project path is resolved the same way as in the text import,
						// starting from parent 0 and level 0.
						_parId = 0L;
						_parLevel = 0;
						if (!_proj.equals("")) {
							String[] proj_split = _proj.split(":");
							for (String curProj : proj_split) {
								Cursor P = db.getProjectId(curProj);
								if (P.getCount() == 0) {
									_parId = db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
									_parLevel++;
								} else {
									P.moveToFirst();
									_parId = P.getLong(0);
									_parLevel = P.getInt(1) + 1;
								}
								P.close();
							}
						}
						_projId = _parId;	
					}
					else if (readString.charAt(0) == '^') { // ending transaction
						// Transactions before the first account block (_accId -1) are dropped. A
						// transfer writes two rows with opposite amounts and category -1, linked
						// in both directions, each naming the other account.
						if (_accId != -1) {
							if (_to_accId == -1) {
								_transId = db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId, _projId, _contact, _number, _note, 0, 0, 0, 0);
							} else {
								_transId = db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -1, _projId, _contact, _number, _note, 0, 0, _to_accId, 0);
								_to_transId = db.insertTrans_raw(d.getTime(), _payeeId, -_amount, _to_accId, -1, _projId, _contact, _number, _note, 0, 0, _accId, 0);
								db.insertTransf(_transId, _to_transId);
								db.insertTransf(_to_transId, _transId);
							}
						}
						// Clearing these fields makes the next record start empty. The date d and
						// the account _accId are kept, so later records inherit them until a new D
						// line or account header appears.
						_payeeId = -1;
						_amount = 0;
						_note = "";
						_contact = "";
						_number = "";
						_to_accId = -1;
						_catId = 0;
						_projId = 0;
					}
					else if (readString.charAt(0) == 'S') { //SplitTrans
						// The split header is written at once with category -2 and the fields read
						// so far. The loop starts on this S line; each $ line writes one split with
						// the category, project and E note read before it. The loop ends at ^ or at
						// end of file, and the record's fields are then cleared as at ^.
						_transId = db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -2, _projId, _contact, _number, _note, 0, 0, 0, 0);
						// The loop starts on the S line that entered this branch, so its first
						// iteration handles that line as the first split category.
						for (; readString != null; readString = buf.readLine()) {
							if (readString.length() == 0) {
								continue;
							}
							if (readString.charAt(0) == 'S') { // category of split entry
								if (readString.indexOf('/', 0) == -1) {
									_cat = readString.substring(1);
									_proj = "";
								} else {
									Pattern p = Pattern.compile("/", Pattern.LITERAL);
									String[] l_split = p.split(readString.substring(1), -1);
									_cat = l_split[0];
									_proj = l_split[1];
								}
								int _parLevel = 1;
								long _parId;
								// On the first S line _amount is still the whole transaction
								// amount. After a $ line it holds the previous split's amount,
								// which then decides the root for the next split's category.
								if (_amount < 0) {
									_parId = _parId_Ex; 
								} else {
									_parId = _parId_In; 
								}
								if (!_cat.equals("")) {
									String[] cat_split = _cat.split(":");
									for (String curCat : cat_split) {
										C = db.getCategoryId(curCat);
										if (C.getCount() == 0) {
											if (_amount < 0) {
												_parId = db.insertCategory(curCat, _parId, 0, 0, _parLevel);
											} else {
												_parId = db.insertCategory(curCat, _parId, 0, 1, _parLevel);
											}
											_parLevel++;
										} else {
											C.moveToFirst();
											_parId = C.getLong(0);
											_parLevel = C.getInt(1) + 1;
										}
										C.close();
									}
								}
								_catId = _parId;
								_parId = 0L;
								_parLevel = 0;
								if (!_proj.equals("")) {
									String[] proj_split = _proj.split(":");
									for (String curProj : proj_split) {
										Cursor P = db.getProjectId(curProj);
										if (P.getCount() == 0) {
											_parId = db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
											_parLevel++;
										} else {
											P.moveToFirst();
											_parId = P.getLong(0);
											_parLevel = P.getInt(1) + 1;
										}
										P.close();
									}
								}
								_projId = _parId;
								continue;
							}
							// The E note is not cleared between splits, so a split without its own
							// E line reuses the previous note.
							if (readString.charAt(0) == 'E') { // transaction description
								_note = readString.substring(1);
								continue;
							}
							// Each $ line writes one split under the header inserted above, with
							// the category, project and note current at that moment.
							if (readString.charAt(0) == '$') { // transaction amount
								_amount = ImportQIF.parseAmount(readString.substring(1));
								db.insertTransSlit(_transId, _amount, _catId, _projId, _note);
								continue;
							}
							// At end of file readString becomes null and the for loop stops. The
							// outer loop's next readLine also returns null, which ends the import.
							if (readString.charAt(0) == '^') {
								break;
							}

						}
						_payeeId = -1;
						_amount = 0;
						_note = "";
						_contact = "";
						_number = "";
						_to_accId = -1;
						_catId = 0;
						_projId = 0;
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileIS != null) {
					try {
						fileIS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// after_import is posted to the UI thread after all database writes of the worker have
			// finished.
			runOnUiThread(new Runnable() {
				public void run() {
					after_import();
				}
			});
			progDailog.dismiss();
		}
		}.start();
	}

	/**
	 * Returns false when the file cannot be opened or has fewer than two bytes.
	 */
	private boolean isIcbHeader(String fn) {
		byte[] head = new byte[2];
		try {
			FileInputStream fis = new FileInputStream(fn);
			try {
				if (fis.read(head, 0, 2) < 2) {
					return false;
				}
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			return false;
		}
		// Same checks as ProgressThread.run: 1 or 'I', then a format version of at most 2.
		return (head[0] == 1 || head[0] == 'I') && head[1] <= 2;
	}

	/**
	 * The header is checked before anything is deleted, so a file that fails the check leaves the
	 * database untouched. Once it passes, every table is emptied before parsing starts, so data is
	 * lost even if the parse stops early. The method returns 0 right away without waiting for the
	 * thread.
	 */
	int do_import_icb(String fn) { // delete any Cash_Organizer data
		if (!isIcbHeader(fn)) {
			return -1;
		}
		db.deleteAllAccount();
		db.deleteAllAccountGroup();
		db.deleteAllBudget();
		db.deleteAllBudgetGroup();
		db.deleteAllBudgetMonthAmounts();
		db.deleteAlCurrency();
		db.deleteAllCurrencyRate();
		db.delallTrans();
		db.deleteAllTransSplit();
		db.deleteAllTransf();
		db.deleteAllSplitTransf();
		db.deleteAllScheduledTransRepeat();
		db.deleteAllCategory();
		db.deleteAllPayee();
		db.deleteAllProject();

		int res = 0;
		// A horizontal dialog shows the percent values that ProgressThread posts through handler.
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setMessage("Backup file import. Please wait.");
		progDialog.setProgress(0);
		// thread
		progressThread = new ProgressThread(handler);
		progressThread.setFile(fn);
		// The file is parsed on the worker thread. Messages it posts queue on handler and
		// arrive after this method returns, by which point progDialog is set.
		progressThread.start();

		// show the dialog
		progDialog.show();
		return res;
	}

	// define the handler
	final Handler handler = new Handler() {
		// Receives progress in arg1 as a percent of the file consumed.
		@Override
		public void handleMessage(Message msg) { // get the total and add it to the progress bar
			// get the current value of the variable total from the message data and update the progress bar.
			int total = msg.arg1;
			progDialog.setProgress(total);
			// ProgressThread posts 100 once after its parse loop, even when parsing stopped on an
			// error. After an I/O exception no 100 arrives and these steps do not run.
			if (total >= 100) {
				progDialog.dismiss();
				// ensure the thread is going to stop
				progressThread.setState(ProgressThread.STATE_DONE);
				// These passes run in order. Payees are attached to transactions, then project and
				// category trees are rebuilt, then transfer halves are linked, then the default
				// currency is saved. All of them depend on the id lists filled during parsing.
				payee_order();
				proj_order();
				cat_order();
				transfer_order();
				set_default_curr();
				
				// Restarts the app's launch activity with CLEAR_TOP so its screens reload from the
				// imported data.
				Intent i = getBaseContext().getPackageManager()
					      .getLaunchIntentForPackage( getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	};
	/**
	 * Index of the file chosen in the ICB picker.
	 */
	private int newid;
	ProgressThread progressThread;
	ProgressDialog progDialog;
	/**
	 * These fields, together with those at the end of the class, hold the properties of the ICB
	 * record being parsed. The table_set methods fill them, and table_write resets most of them
	 * after each save.
	 */
	String _desc;
	int _type;
	int _Type;
	long _id;
	int _Desc;
	int _Sort;
	private long _Payee_id;
	long _Project_id;
	long _Cat_id;
	long _Acc_id;
	private long _Amount;
	private long _Datetime;
	private long _Budget_id;
	private long _Category_id;
	private long _Account_id;
	private long _Transfer_Account_id;
	private long _old_Category_id;
	private long _old_Transfer_Account_id;
	private long _curr_id;
	private int _Mark;
	private String _Number;
	private String _Contact;
	int closedhidden;
	String _Note;
	long _Parent_id;
	DBAdapter db;
	String _table;

	/**
	 * Transactions are inserted with payee 0, and this pass sets the real payee. A positive backup
	 * payee id is matched against payidlist's backup ids. Otherwise the transaction description is
	 * matched against payee names, and the first match wins. A transaction that matches nothing
	 * keeps payee 0.
	 */
	void payee_order() {
		// найти все транзакции с payeeid  и записать payee_id в транзакции по старому payee_id
		for (int t = 0; t < transidlist.size(); t++) {
			if (transidlist.get(t).fromicb_payeeid > 0) { // пробуем по fromicb_payeeid
				for (int p = 0; p < payidlist.size(); p++) {
					if (transidlist.get(t).fromicb_payeeid == payidlist.get(p).fromicb_id) {
						db.updateTransPayee(transidlist.get(t).id, payidlist.get(p).id);
						break;
					}
				}
			} else { // пробуем по названию
				for (int p = 0; p < payidlist.size(); p++) {
					if (transidlist.get(t).desc.equals(payidlist.get(p).desc)) {
						db.updateTransPayee(transidlist.get(t).id, payidlist.get(p).id);
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs only when the table has at least one project. First, the first list entry whose parent
	 * is not a backup id of any entry gets level 0. Then levels spread down: with A(1, parent 0),
	 * B(2, parent 1) and C(3, parent 2), A is 0, B is 1 and C is 2. Entries that are never reached
	 * stay at -1.
	 */
	void proj_order() {
		Cursor pc = db.getAllProjects();

		if (pc.moveToFirst()) { // проставляем Level во временном листе
			int i;
			for (i = 0; i < projidlist.size(); i++) {
				boolean isroot = true;
				for (int j = 0; j < projidlist.size(); j++) {
					if (projidlist.get(i).fromicb_parent_id == projidlist.get(j).fromicb_id) {
						isroot = false;
						break;
					}

				}
				if (isroot) {
					long l2 = projidlist.get(i).fromicb_id;
					projidlist.get(i).level = 0;
					break;
				}
			}
			// There are as many passes as entries, enough for a chain in which each project is the
			// child of the previous one.
			for (int l = 0; l < projidlist.size(); l++) {
				for (i = 0; i < projidlist.size(); i++) {
					if (projidlist.get(i).level == l) {
						for (int j = 0; j < projidlist.size(); j++) {
							if (projidlist.get(j).fromicb_parent_id == projidlist.get(i).fromicb_id) {
								projidlist.get(j).level = l + 1;
							}
						}
					}
				}
			}
			// Each row whose column 3 equals an entry's backup id is rewritten with that entry's
			// new id and computed level.
			pc.moveToFirst(); // обновляем уровень вложенности проектов
			for (i = 0; i < pc.getCount(); i++) {
				for (int j = 0; j < projidlist.size(); j++) {
					if (pc.getLong(3) == projidlist.get(j).fromicb_id) {
						db.updateProject(pc.getLong(0), pc.getString(1), pc.getString(2), projidlist.get(j).id, pc.getLong(4), pc
								.getInt(5), projidlist.get(j).level);
						break;
					}
				}
				pc.moveToNext();
			}
			// обновляем дерево проектов - перевязываем
			pc.close();
			pc = db.getAllProjects();

			pc.moveToFirst(); //
			for (i = 0; i < pc.getCount(); i++) {
				// Rows still at level -1 are deleted; rows at level 0 are rewritten with parent 0.
				if (pc.getInt(6) == -1) {
					db.deleteProject(pc.getLong(0)); // нет мастера
				} else if (pc.getInt(6) == 0) {
					db.updateProject(pc.getLong(0), pc.getString(1), pc.getString(2), 0, pc.getLong(4), pc.getInt(5), pc.getInt(6));
				}
				pc.moveToNext();
			}
		}
	}

	/**
	 * Same level computation as proj_order, over catidlist, with rows matched on column 2 and
	 * given the entry's level plus one. Afterwards fresh Expence and Income roots are inserted.
	 */
	void cat_order() {
		Cursor cc = db.getAllCategory();

		if (cc.moveToFirst()) { // проставляем Level во временном листе
			int i;
			for (i = 0; i < catidlist.size(); i++) {
				boolean isroot = true;
				for (int j = 0; j < catidlist.size(); j++) {
					if (catidlist.get(i).fromicb_parent_id == catidlist.get(j).fromicb_id) {
						isroot = false;
						break;
					}

				}
				if (isroot) {
					long l2 = catidlist.get(i).fromicb_id;
					catidlist.get(i).level = 0;
					break;
				}
			}
			for (int l = 0; l < catidlist.size(); l++) {
				for (i = 0; i < catidlist.size(); i++) {
					if (catidlist.get(i).level == l) {
						for (int j = 0; j < catidlist.size(); j++) {
							if (catidlist.get(j).fromicb_parent_id == catidlist.get(i).fromicb_id) {
								catidlist.get(j).level = l + 1;
							}
						}
					}
				}
			}
			cc.moveToFirst(); // обновляем уровень вложенности категорий
			for (i = 0; i < cc.getCount(); i++) {
				for (int j = 0; j < catidlist.size(); j++) {
					if (cc.getLong(2) == catidlist.get(j).fromicb_id) {
						db.updateCategory(cc.getLong(0), cc.getString(1), catidlist.get(j).id, cc.getLong(3), cc.getInt(4), catidlist.get(j).level + 1);
						break;
					}
				}
				cc.moveToNext();
			}
			
			long expid = db.insertCategory("Expence", 0, 0, 2, 0);
			long incid = db.insertCategory("Income", 0, 0, 1, 0);
			// обновляем дерево категорий - перевязываем
			cc.close();
			cc = db.getAllCategory();

			cc.moveToFirst(); //
			for (i = 0; i < cc.getCount(); i++) {
				// Rows left at level -1 are deleted. Level-1 rows are attached to the new Income
				// root when column 4 is 1 and to the Expence root otherwise.
				if (cc.getInt(5) == -1) {
					db.deleteCategory(cc.getLong(0)); // нет мастера
				} else if (cc.getInt(5) == 1) {
					if (cc.getInt(4) == 1) {
						db.updateCategory(cc.getLong(0), cc.getString(1), incid, cc.getLong(3), cc.getInt(4), cc.getInt(5));
					} else {
						db.updateCategory(cc.getLong(0), cc.getString(1), expid, cc.getLong(3), cc.getInt(4), cc.getInt(5));
					}

				}
				cc.moveToNext();
			}

		}
	}

	/**
	 * For each transfer half, every saved transaction whose backup key equals the recorded
	 * opposite key gets a link from this half to it. Each half adds only its own direction, so a
	 * pair gets links both ways only when both halves were saved.
	 */
	void transfer_order() {

		for (int j = 0; j < transferidlist.size(); j++) { // проход позиций перевода
			for (int t = 0; t < transidlist.size(); t++) { // проход по транзакциям
				if (transferidlist.get(j).fromicb_to_transid.equals(transidlist.get(t).fromicb_key)) {
					db.insertTransf(transferidlist.get(j)._from_transid, transidlist.get(t).id);
				}
			}
		}

		// Split transfers are matched against split entry keys, and the link is stored from the
		// split entry to the transfer transaction.
		for (int j = 0; j < splittransferidlist.size(); j++) { // проход позиций перевода
			for (int t = 0; t < splitidlist.size(); t++) { // проход по транзакциям
				if (splittransferidlist.get(j).fromicb_to_transid.equals(splitidlist.get(t).fromicb_key)) {
					db.insertSplitTransf(splitidlist.get(t).id, splittransferidlist.get(j)._from_transid);
				}
			}
		}
	}
	
	/**
	 * Saves the currency row id for the backup's default ISO code under Default_currency. If the
	 * code is empty or no currency row has it, nothing is written.
	 */
	void set_default_curr() {
		
		
		if (!_default_curr_isocode.equals("")) { // Save default currency
			Cursor cc = db.getCurrencyByISOcode(_default_curr_isocode);
			if (cc.moveToFirst()) { 
		    	int _defaultcurrency = cc.getInt(0);
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    	SharedPreferences.Editor editor = app_preferences.edit();
		    	editor.putLong("Default_currency", _defaultcurrency);
		    	editor.commit();
			}
		}
	}

	// inner class
	private class ProgressThread extends Thread {

		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		/**
		 * The parse loop keeps running only while mState equals this value.
		 */
		final static int STATE_RUNNING = 1;

		String _fn;
		int mState;
		int total;
		Handler mHandler;

		// Constructor with an argument that specifies Handler on main thread
		// to which messages will be sent by this thread.

		ProgressThread(Handler h) {
			mHandler = h;
		}

		public void setState(int state) {
			mState = state;
		}

		public void setFile(String filename) {
			_fn = filename;
		}

		// checks that a field of 'chars' UTF-16 characters plus 'trailing' bytes starting at 'from' lies inside the buffer
		private boolean fitsBuffer(byte[] buf, int from, int chars, int trailing) {
			return chars >= 0 && from >= 0 && from + 2 * chars + trailing <= buf.length;
		}

		/**
		 * Reads the file through an 8192-byte window. Byte 0 must be 1 or 'I' and byte 1 at most
		 * 2, and parsing then starts at offset 13. Each element begins with a tag byte; multi-byte
		 * numbers are little-endian and strings are UTF-16 code units, low byte first.
		 */
		public void run() {
			mState = STATE_RUNNING;

			byte[] bbuff = new byte[8192];

			File queryICB = new File(_fn);
			int iLen = (int) queryICB.length();
			try {
				int pos = 0;
				int fullpos = 0;
				FileInputStream fis = new FileInputStream(queryICB);
				fis.read(bbuff, 0, 8192);
				if (bbuff[0] != 1 && bbuff[0] != 'I') { // не ICB
					fis.close();
					return;
				}
				pos++;
				if (bbuff[pos] > 2) { // Формат выше нашего ICB версии
					fis.close();
					return;
				}
				pos += 4;
				boolean bWriteRec = false;
				long l;
				short word;
				pos += 8;
				int res = 0;
				String str;
				total = 0;
				// The loop stops when res turns negative: -5 at end of data, -6 on an unknown tag
				// or a field that does not fit the window, -2 from tag 3 with a following 0.
				while (mState == STATE_RUNNING) {

					// Past the 4096 mark the unread bytes are moved to the front and the freed
					// tail is refilled. fullpos counts consumed bytes for the percent: 50000 of
					// 100000 gives 50.
					if (pos > 4096) {
						for (int i = pos; i < 8192; i++) {
							bbuff[i - pos] = bbuff[i];
						}
						fis.read(bbuff, 8192 - pos, pos);
						fullpos = fullpos + pos;
						pos = 0;
						Message msg = mHandler.obtainMessage();
						msg.arg1 = fullpos * 100 / iLen;
						mHandler.sendMessage(msg);
					}
					switch (bbuff[pos]) {
					// Skips the tag and one byte. If the next byte is 1, it skips three more bytes
					// and a counted UTF-16 string. For any other value pos stays on that byte, and
					// the next pass dispatches on it as a tag.
					case 3:
						pos++;
						pos++;
						if (bbuff[pos] == 0) {
							res = -2;

						} else if (bbuff[pos] == 1) {
							pos++;
							pos += 2;
							word = (short) (((short) bbuff[pos + 1] & 255) << 8);
							word += (short) bbuff[pos] & 255;
							if (!fitsBuffer(bbuff, pos, word, 0)) {
								res = -6;
								break;
							}
							pos = pos + 2 * word;

						}
						break;
					// The length is a single signed byte, so a value of 128 or more becomes
					// negative and fitsBuffer rejects it. The pending record is written before
					// _table changes, because table_write dispatches on the table name.
					case 4: // table name
						pos++;
						int len = bbuff[pos];
						pos++;
						if (!fitsBuffer(bbuff, pos, len, 0)) {
							res = -6;
							break;
						}
						char[] cc = new char[len];
						for (int i = 0; i < len; i++) {
							cc[i] = (char) (((bbuff[i * 2 + 1 + pos] & 255) << 8) + (bbuff[i * 2 + pos] & 255));
						}
						str = String.valueOf(cc);
						pos = pos + 2 * len;
						if (bWriteRec) {
							table_write();
						}
						bWriteRec = false;
						_table = str;
						break;
					case 5:
						pos++;
						pos++;
						pos++;
						pos++;
						break;
					// The previous record is written first, so its fields are saved before the new
					// record's properties overwrite them.
					case 13: // start of a new record
						if (bWriteRec) {
							table_write();
						}
						pos++;
						bWriteRec = true;
						break;

					// Two 16-bit fields follow the tag: the property ident and the character
					// count. A count above 32767 wraps negative in the short and is rejected by
					// fitsBuffer.
					case 17: // String value property - Long string support
						pos++;
						short ident = (short) (((short) bbuff[pos + 1] & 255) << 8);
						ident += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 0)) {
							res = -6;
							break;
						}
						cc = new char[word];
						for (int i = 0; i < word; i++) {
							cc[i] = (char) (((bbuff[i * 2 + 1 + pos] & 255) << 8) + (bbuff[i * 2 + pos] & 255));
						}
						pos = pos + 2 * word;
						str = String.valueOf(cc);
						table_set_string_prop(ident, str, false);
						break;
					case 18: // Date value property
						pos++;
						ident = (short) (((short) bbuff[pos + 1] & 255) << 8);
						ident += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						// Eight bytes, least significant first, form a signed tick count.
						l = ((long) bbuff[pos + 7] & 255) << 56;
						l += ((long) bbuff[pos + 6] & 255) << 48;
						l += ((long) bbuff[pos + 5] & 255) << 40;
						l += ((long) bbuff[pos + 4] & 255) << 32;
						l += ((long) bbuff[pos + 3] & 255) << 24;
						l += ((long) bbuff[pos + 2] & 255) << 16;
						l += ((long) bbuff[pos + 1] & 255) << 8;
						l += ((long) bbuff[pos] & 255);
						pos += 8;
						l = l - 116444736000000000L; // 100 ns ticks since 1601-01-01 to ticks since 1970-01-01
						l = l / 10000; // to ms
						table_set_long_prop(ident, l, false);
						break;
					case 19: // int value property
						pos++;
						ident = (short) (((short) bbuff[pos + 1] & 255) << 8);
						ident += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						// The shifts are done in int, so the 32-bit value is sign-extended into
						// the long: bytes FF FF FF FF give -1.
						l = (bbuff[pos + 3] & 255) << 24;
						l += (bbuff[pos + 2] & 255) << 16;
						l += (bbuff[pos + 1] & 255) << 8;
						l += (bbuff[pos] & 255);
						pos += 4;
						table_set_long_prop(ident, l, false);
						break;
					case 20: // Long value property
						pos++;
						ident = (short) (((short) bbuff[pos + 1] & 255) << 8);
						ident += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						// Masking with 255L keeps the whole calculation in long, so all eight
						// bytes are kept.
						l = (bbuff[pos + 7] & 255L) << 56;
						l += (bbuff[pos + 6] & 255L) << 48;
						l += (bbuff[pos + 5] & 255L) << 40;
						l += (bbuff[pos + 4] & 255L) << 32;
						l += (bbuff[pos + 3] & 255L) << 24;
						l += (bbuff[pos + 2] & 255L) << 16;
						l += (bbuff[pos + 1] & 255L) << 8;
						l += (bbuff[pos] & 255L);
						pos += 8;
						table_set_long_prop(ident, l, false);
						break;
					case 21: // info value: section, name, value
						// The open record is written before this non-record element. The first two
						// strings reserve two extra bytes in the fit check for the length field
						// that follows each of them.
						if (bWriteRec) {
							table_write();
						}
						bWriteRec = false;
						pos++;
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 2)) {
							res = -6;
							break;
						}
						cc = new char[word];
						for (int i = 0; i < word; i++) {
							cc[i] = (char) (((bbuff[i * 2 + 1 + pos] & 255) << 8) + (bbuff[i * 2 + pos] & 255));
						}
						pos = pos + 2 * word;
						String str1 = String.valueOf(cc);
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 2)) {
							res = -6;
							break;
						}
						cc = new char[word];
						for (int i = 0; i < word; i++) {
							cc[i] = (char) (((bbuff[i * 2 + 1 + pos] & 255) << 8) + (bbuff[i * 2 + pos] & 255));
						}
						pos = pos + 2 * word;

						String str2 = String.valueOf(cc);
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 0)) {
							res = -6;
							break;
						}
						cc = new char[word];
						for (int i = 0; i < word; i++) {
							cc[i] = (char) (((bbuff[i * 2 + 1 + pos] & 255) << 8) + (bbuff[i * 2 + pos] & 255));
						}
						pos = pos + 2 * word;

						String str3 = String.valueOf(cc);
						// Of all info values, only Options/Default Currency is kept.
						if (str1.equals("Options")) { // настройки
							if (str2.equals("Default Currency")) { // вал по умолчанию
								_default_curr_isocode = str3;
							}
						}
						break;
					case 22: // skip two strings and 4 bytes
						pos++;
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 2)) {
							res = -6;
							break;
						}
						pos = pos + 2 * word;
						word = (short) (((short) bbuff[pos + 1] & 255) << 8);
						word += (short) bbuff[pos] & 255;
						pos++;
						pos++;
						if (!fitsBuffer(bbuff, pos, word, 4)) {
							res = -6;
							break;
						}
						pos = pos + 2 * word;
						pos = pos + 4;
						break;
					default:
						res = -6;
					}
					// fullpos + pos is the absolute file offset; reaching the file length marks
					// the end.
					if (fullpos + pos >= iLen) {
						res = -5;
					}
					if (res < 0) { // any error
						break;
					}
				}
				// The record still open at the end of the file is written here.
				if (res == -5 && bWriteRec) {
					table_write();
				}
				fis.close();
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 100;
				mHandler.sendMessage(msg);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Stores a string property in the field for its ident; idents not listed are ignored. 135
		 * and 1006 both set _Guid, and 1002 and 114 both set _Note.
		 */
		void table_set_string_prop(short ident, String str, boolean flag) {
			switch (ident) {
			case 101:
				AKEY = str;
				break;
			case 301:
				curname = str;
				break;
			case 304:
				curdesc = str;
				break;
			case 601:
				_CURRKEY = str;
				break;
			case 602:
				_TAXCOEF = str;
				break;
			case 1000:
				_CURRCOEF = str;
				break;
			case 110:
				_desc = str;
				break;
			case 135:
				_Guid = str;
				break;
			case 109:
				_Number = str;
				break;
			case 116:
				_Transferkey = str;
				break;
			case 1002:
				_Note = str;
				break;
			case 1006:
				_Guid = str;
				break;

			case 804:
				STRING1 = str;
				break;
			case 805:
				STRING2 = str;
				break;
			case 114:
				_Note = str;
				break;
			}
		}

		/**
		 * Stores a numeric property in the field for its ident; unlisted idents are ignored. 151
		 * and 108 both set _Datetime, 1001 and 115 both set _Payee_id, and 430 and 504 both set
		 * _type. The int fields keep only the low 32 bits.
		 */
		void table_set_long_prop(short ident, long val, boolean flag) {
			switch (ident) {
			case 405:
				BUDGETLIMITMONTH1 = val;
				break;
			case 406:
				BUDGETLIMITMONTH2 = val;
				break;
			case 407:
				BUDGETLIMITMONTH3 = val;
				break;
			case 408:
				BUDGETLIMITMONTH4 = val;
				break;
			case 409:
				BUDGETLIMITMONTH5 = val;
				break;
			case 410:
				BUDGETLIMITMONTH6 = val;
				break;
			case 411:
				BUDGETLIMITMONTH7 = val;
				break;
			case 412:
				BUDGETLIMITMONTH8 = val;
				break;
			case 413:
				BUDGETLIMITMONTH9 = val;
				break;
			case 414:
				BUDGETLIMITMONTH10 = val;
				break;
			case 415:
				BUDGETLIMITMONTH11 = val;
				break;
			case 416:
				BUDGETLIMITMONTH12 = val;
				break;
			case 403:
				BUDGETMONTH = val;
				break;
			case 501:
				_Budget_id = val;
				break;
			case 401:
				_Cat_id = val;
				break;
			case 1001:
				_Payee_id = val;
				break;
			case 201:
				_Project_id = val;
				break;
			case 203:
				_Parent_id = val;
				break;
			case 151:
				_Datetime = val;
				break;
			case 108:
				_Datetime = val;
				break;
			case 112:
				_Amount = val;
				break;
			case 104:
				_Acc_id = val;
				break;
			case 113:
				balance = val;
				break;
			case 115:
				_Payee_id = val;
				break;
			case 160:
				_Sort = (int) val;
				break;
			case 1003:
				closedhidden = (int) val;
				break;
			case 125:
				SPLITTYPE = val;
				break;
			case 132:
				VOID = val;
				break;
			case 430:
				_type = (int) val;
				break;
			case 504:
				_type = (int) val;
				break;
			case 801:
				CUSTOMIZEID = val;
				break;
			case 252:
				FTYPE = val;
				break;
			case 253:
				FIRSTDATE = val;
				break;
			case 254:
				FIRSTENTRY = val;
				break;
			case 255:
				ENTRIES = val;
				break;
			case 256:
				TOTAL = val;
				break;
			case 257:
				REMIND = val;
				break;
			case 258:
				SPLITCOUNT = val;
				break;
			case 259:
				CLOSED = val;
				break;
			case 260:
				AUTOMATICALLY = val;
				break;

			case 262:
				EVERYNDAYS = val;
				break;
			}
		}

		/**
		 * Table names must match exactly; an unknown table saves nothing, but its fields are still
		 * reset.
		 */
		void table_write() { // go to DB
			if (_table.equals("Cash Organizer Account")) { // account
				saveacc();
			} else if (_table.equals("Cash Organizer Project")) { // project
				saveproj();
			} else if (_table.equals("Cash Organizer Category")) { // category
				savecat();
			} else if (_table.equals("Cash Organizer Transaction")) { //
				savetrans();
			} else if (_table.equals("Cash Organizer Currency")) { //
				savecurr();
			} else if (_table.equals("Cash Organizer Currency History")) { //
				savecurrhist();
			} else if (_table.equals("Cash Organizer Memorized")) {
				savepayee();
			} else if (_table.equals("Cash Organizer Budget")) {
				savebudget();
			} else if (_table.equals("Cash Organizer Budget List")) { //
				savebudgetlist();
			} else if (_table.equals("Cash Organizer Customize")) {
				saveaccgroup();
			} else if (_table.equals("Cash Organizer Planner")) {
				saveschedultrans();
			}

			// Fields not reset here keep the previous record's values: curname, curdesc, the
			// currency key and coefficients, _type, balance, _Sort, closedhidden, CUSTOMIZEID,
			// STRING1, STRING2 and the budget month limits. VOID goes back to 1, so only a record
			// that sets it to 0 counts as a balance transaction. _Desc goes back to 0, which
			// ordinary transactions are then written with.
			_desc = "";
			SPLITTYPE = 0;
			AKEY = "";
			_Parent_id = -1;
			_Datetime = 0;
			_Amount = 0;
			_Acc_id = 0;
			_Cat_id = 0;
			_Payee_id = 0;
			_Project_id = 0;
			_Budget_id = 0;
			_Transferkey = "";
			_Guid = "";
			_Contact = "";
			_Number = "";
			_Note = "";
			FTYPE = 0;
			FIRSTDATE = 0;
			FIRSTENTRY = 0;
			ENTRIES = 0;
			TOTAL = 0;
			REMIND = 0;
			SPLITCOUNT = 0;
			CLOSED = 0;
			AUTOMATICALLY = 0;
			EVERYNDAYS = 0;
			VOID = 1;
			_Desc = 0;

		}

		/**
		 * Writes a planner record like savetrans, with _Desc -2 marking it as scheduled, then
		 * registers its repetition. Unlike savetrans, it does not stop when the account id is
		 * unmapped; the account then stays 0.
		 */
		protected void saveschedultrans() {
			long _new_Acc_id = 0;
			long _new_Cat_id = 0;
			long _new_Project_id = 0;
			long _transf_acc_id = 0;
			long _transid;
			long __sid;
			long _new_trans_id = -1;
			// FTYPE indexes this table, so it must be 0 to 12. For example, FTYPE 1 is stored as 3
			// and FTYPE 11 as 1.
			long[] periodsubs = {0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1, 2}; // map from old to new enumeration of repeat types

			// map _Acc_id=fromicb_id to id
			for (int j = 0; j < accidlist.size(); j++) {
				if (_Acc_id == accidlist.get(j).fromicb_id) {
					_new_Acc_id = accidlist.get(j).id;
					break;
				}
			}
			// map _Project_id==fromicb_id to id

			for (int j = 0; j < projidlist.size(); j++) {
				if (_Project_id == projidlist.get(j).fromicb_id) {
					_new_Project_id = projidlist.get(j).id;
					break;
				}
			}
			// map _Cat_id==fromicb_id to id
			if (_Cat_id > 0) { // category
				for (int j = 0; j < catidlist.size(); j++) {
					if (_Cat_id == catidlist.get(j).fromicb_id) {
						_new_Cat_id = catidlist.get(j).id;
						break;
					}
				}
			} else if (_Cat_id != 0) { // transfer
				// A negative category id names a transfer: -7 refers to the account with backup id
				// 7, and the category becomes -1.
				_new_Cat_id = -1;
				for (int j = 0; j < accidlist.size(); j++) {
					if (-_Cat_id == (accidlist.get(j)).fromicb_id) {
						_transf_acc_id = accidlist.get(j).id;
						break;
					}
				}
			}

			_transid = 0;
			_Desc = -2; // scheduled
			transdata i = new transdata();
			if (SPLITTYPE == 0) { // single
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance,
						_transf_acc_id, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id;
				i.desc = _desc;
				transidlist.add(i);

			} else if (SPLITTYPE == 1) { // split
				_new_Cat_id = -2;
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance, (long) 0, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id; // штатных транзакция
				i.desc = _desc;
				transidlist.add(i);

			} else if (SPLITTYPE == 2) { // split entry add to newest transaction
				_new_trans_id = -1;
				for (int j = 0; j < transidlist.size(); j++) {
					// The parent key is AKEY without its first character and last four; for
					// example, #T42_001 gives T42. AKEY needs at least five characters.
					if (AKEY.substring(1, AKEY.length() - 4).equals(transidlist.get(j).fromicb_key)) {
						_new_trans_id = transidlist.get(j).id;
						break;
					}
				}
				if (_new_trans_id != -1) {
					__sid = db.insertTransSlit(_new_trans_id, _Amount, _new_Cat_id, _new_Project_id, _Note);
					transdata s = new transdata();
					s.id = __sid;
					s.fromicb_key = AKEY;
					splitidlist.add(s);
				}

			} else if (SPLITTYPE == 4) { // transfer
				_new_Cat_id = -1;
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance,
						_transf_acc_id, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id;
				i.desc = _desc;
				transidlist.add(i);
				// the second part of the transfer is linked via _Transferkey->fromicb_to_transid->fromicb_key->id
				transferdata f = new transferdata();
				f._from_transid = _transid;
				f.fromicb_to_transid = _Transferkey;
				splittransferidlist.add(f);
			}
			// Every record that ends with category -1, a plain transfer or a SPLITTYPE 4 one, also
			// gets an entry in transferidlist.
			if (_new_Cat_id == -1) { // вторую часть записываем здесь
				transferdata f = new transferdata();
				f._from_transid = _transid;
				f.fromicb_to_transid = _Transferkey;
				transferidlist.add(f);

			}
			// Split entries leave _transid at 0 and get no repeat row.
			if (_transid > 0) {
				db.insertScheduledTransRepeat(_transid, periodsubs[(int) FTYPE], ENTRIES, 0);
			}
		}

		/**
		 * Finds the account's currency by ISO code in column 2 of the currency table, creating it
		 * from java.util.Currency data when missing. An ISO code that Currency rejects returns
		 * false before the account is written. That account is then absent from accidlist, and its
		 * transactions are skipped.
		 */
		protected boolean saveacc() {
			// find existed currency
			if (curname.equals("RUR"))
				curname = "RUB";

			if (curname.equals("ROL"))
				curname = "RON";

			Cursor cur;
			long currencyID;

			cur = db.getAllCurrencies();
			currencyID = -1;
			if (cur.moveToFirst()) {
				do {
					if (curname.equals(cur.getString(2))) {
						currencyID = cur.getLong(0);
						break;
					}
				} while (cur.moveToNext());
			}
			if (currencyID == -1) { // not exist add a new
				try {
					currencyID = db.insertCurrency(curname, curname, Currency.getInstance(curname).getSymbol(), Currency.getInstance(curname)
							.getDefaultFractionDigits());
				} catch (IllegalArgumentException e) {
					return false;
				}
				if (currencyID == -1) { // bad currency data
					return false;
				}
			}

			long new_acc_id = db.insertAccount(_desc, _Note, currencyID, balance, beginBalance, ballonBalance, closedhidden != 0, _Sort);
			itemdata i = new itemdata();
			i.id = new_acc_id;
			i.fromicb_id = _Acc_id;
			accidlist.add(i);
			return true;
		}

		void saveaccgroup() { // добавляем строго!!! только в типы счетов 
			// Only CUSTOMIZEID values from 1000 to 1100 are handled.
			if (CUSTOMIZEID < 1000 || CUSTOMIZEID > 1100) return;
			
			// STRING2 holds entries separated by # of the form account@flag. For example,
			// 12@1#13@0 adds only account 12 to group STRING1. An account id that is not in
			// accidlist stops the rest of the list, and a non-numeric id throws
			// NumberFormatException.
			String[] splits = STRING2.split("#");
			for (int j = 0; j < splits.length; j++){
				String[] sid = splits[j].split("@");
				if (sid.length == 2) { // номер счета и флаг
					if (sid[1].equals("1")) { // принадлежит типу счета
						int i;
						long _new_Acc_id = -1;
						for (i = 0; i < accidlist.size(); i++) { // ищем идентификатор
							if (Long.parseLong(sid[0]) == accidlist.get(i).fromicb_id) { // сравнение
								_new_Acc_id = accidlist.get(i).id;
								break;
							}
						}
						if (_new_Acc_id == -1) {
							return;
						}
						db.insertAccountGroup(STRING1, _new_Acc_id);
					}
				}
			}
		}

		void saveproj() { // project backup processing
			// The backup parent id and level -1 are placeholders that proj_order replaces once all
			// projects are known.
			long new_proj_id = db.insertProject(_desc, "", _Parent_id, 0, 0, -1);
			itemdata i = new itemdata();
			i.id = new_proj_id;
			i.fromicb_id = _Project_id;
			i.fromicb_parent_id = _Parent_id;
			i.level = -1;
			projidlist.add(i);
		}

		void savecat() {

			// Like saveproj, the parent and level -1 are rewritten by cat_order. _type is not
			// reset between records, so a category without its own type property inherits the
			// previous one.
			long new_cat_id = db.insertCategory(_desc, _Parent_id, 0, _type, -1);
			itemdata i = new itemdata();
			i.id = new_cat_id;
			i.fromicb_id = _Cat_id;
			i.fromicb_parent_id = _Parent_id;
			i.level = -1;
			catidlist.add(i);
		}

		/**
		 * Translates the backup account, project and category ids to new ids, then writes by
		 * SPLITTYPE: 0 single, 1 split header (category -2), 2 split entry under its parent, 4
		 * transfer. A record whose account was not saved is skipped entirely, split entries
		 * included. The payee is written as 0 and set later by payee_order.
		 */
		void savetrans() { // transaction backup processing
			long _new_Acc_id = 0;
			long _new_Cat_id = 0;
			long _new_Project_id = 0;
			long _transf_acc_id = 0;
			long _transid;
			long __sid;
			long _new_trans_id = -1;
			// map _Acc_id=fromicb_id to id
			for (int j = 0; j < accidlist.size(); j++) {
				if (_Acc_id == accidlist.get(j).fromicb_id) {
					_new_Acc_id = accidlist.get(j).id;
					break;
				}
			}
			if (_new_Acc_id == 0) { // no account
				return;
			}
			// map _Project_id==fromicb_id to id

			for (int j = 0; j < projidlist.size(); j++) {
				if (_Project_id == projidlist.get(j).fromicb_id) {
					_new_Project_id = projidlist.get(j).id;
					break;
				}
			}
			// map _Cat_id==fromicb_id to id
			if (_Cat_id > 0) { // category
				for (int j = 0; j < catidlist.size(); j++) {
					if (_Cat_id == catidlist.get(j).fromicb_id) {
						_new_Cat_id = catidlist.get(j).id;
						break;
					}
				}
			} else if (_Cat_id != 0) { // transfer
				_new_Cat_id = -1;
				for (int j = 0; j < accidlist.size(); j++) {
					if (-_Cat_id == (accidlist.get(j)).fromicb_id) {
						_transf_acc_id = accidlist.get(j).id;
						break;
					}
				}
			}

			// balance transaction: amount set to 0
			if (VOID == 0) { // balance transaction
				_Amount = 0;
			}

			_transid = 0;
			transdata i = new transdata();
			if (SPLITTYPE == 0) { // single
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance,
						_transf_acc_id, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id;
				i.desc = _desc;
				transidlist.add(i);

			} else if (SPLITTYPE == 1) { // split
				_new_Cat_id = -2; // split
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance,
						(long) 0, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id; // штатных транзакция
				i.desc = _desc;
				transidlist.add(i);

			} else if (SPLITTYPE == 2) { // split entry
				_new_trans_id = -1;
				for (int j = 0; j < transidlist.size(); j++) {
					if (AKEY.substring(1, AKEY.length() - 4).equals(transidlist.get(j).fromicb_key)) {
						_new_trans_id = transidlist.get(j).id;
						break;
					}
				}
				if (_new_trans_id != -1) {
					__sid = db.insertTransSlit(_new_trans_id, _Amount, _new_Cat_id, _new_Project_id, _Note);
					transdata s = new transdata();
					s.id = __sid;
					s.fromicb_key = AKEY;
					splitidlist.add(s);
				}

			} else if (SPLITTYPE == 4) { // transfer
				_new_Cat_id = -1;
				_transid = db.insertTrans_raw(_Datetime, 0, _Amount, _new_Acc_id, _new_Cat_id, _new_Project_id, _Contact, _Number, _Note, _Desc, balance,
						_transf_acc_id, 0);
				i.id = _transid;
				i.fromicb_key = AKEY;
				i.fromicb_payeeid = (long) _Payee_id; // штатных транзакция
				i.desc = _desc;
				transidlist.add(i);
				transferdata f = new transferdata();
				f._from_transid = _transid;
				f.fromicb_to_transid = _Transferkey;
				splittransferidlist.add(f);

			}
			if (_new_Cat_id == -1) { // вторую часть записываем здесь
				transferdata f = new transferdata();
				f._from_transid = _transid;
				f.fromicb_to_transid = _Transferkey;
				transferidlist.add(f);

			}
		}

		/**
		 * Renames an existing currency row with the same ISO code, or inserts one. A code that
		 * Currency rejects is skipped.
		 */
		void savecurr() {

			if (curname.equals("RUR"))
				curname = "RUB";

			Cursor cc;

			cc = db.getCurrencyByISOcode(curname);
			if (cc.getCount() == 0) {

				try {
					db.insertCurrency(curdesc, curname, Currency.getInstance(curname).getSymbol(), Currency.getInstance(curname)
							.getDefaultFractionDigits());
				} catch (IllegalArgumentException e) {
				}

			} else {
				cc.moveToFirst();
				db.updateCurrency(cc.getLong(0), curdesc, cc.getString(2), cc.getString(3), cc.getInt(4));

			}
		}

		/**
		 * _CURRKEY is the source ISO code, the target ISO code, then four-digit year, two-digit
		 * month and two-digit day, 14 characters in all. Any other length, or an empty
		 * coefficient, skips the record. NumberFormatException extends IllegalArgumentException,
		 * so bad digits or a bad coefficient also skip it.
		 */
		void savecurrhist() { // такой курс в формате
				try
				  {
				if (_CURRKEY.length() != 14) { // не рассчитываем
					return;
				}
				 if (_CURRCOEF.length() == 0) { // there is no data
						return;
				 	}
				
				String fromcurr = _CURRKEY.substring(0, 3);
				String tocurr = _CURRKEY.substring(3, 6);
				long _fromID, _toID;
				int _year = Integer.parseInt(_CURRKEY.substring(6, 10))	;
				int _month = Integer.parseInt(_CURRKEY.substring(10, 12))-1; // Date months are 0-based
				int _day = Integer.parseInt(_CURRKEY.substring(12, 14));		
				if (fromcurr.equals("RUR"))
					fromcurr = "RUB";
				if (tocurr.equals("RUR"))
					tocurr = "RUB";
				Cursor cc;
				cc = db.getCurrencyByISOcode(fromcurr);
				if (cc.getCount() == 0) {
					_fromID = db.insertCurrency(fromcurr, fromcurr, Currency.getInstance(fromcurr).getSymbol(), Currency.getInstance(fromcurr)
							.getDefaultFractionDigits());
				} else {
					cc.moveToFirst();
					_fromID = cc.getLong(0);
				}
				cc = db.getCurrencyByISOcode(tocurr);
				if (cc.getCount() == 0) {
					_toID = db.insertCurrency(tocurr, tocurr, Currency.getInstance(tocurr).getSymbol(), Currency.getInstance(tocurr)
							.getDefaultFractionDigits());
				} else {
					cc.moveToFirst();
					_toID = cc.getLong(0);
				}
				Date d = new Date();
				// The day is set to 1 before the year and month so a current day such as 31 cannot
				// roll the date into the next month; the real day is set last. The time of day
				// stays that of the moment of import.
				d.setDate(1);
				d.setYear(_year-1900);
				d.setMonth(_month);
				d.setDate(_day);

				// The whole coefficient is parsed.
				double rate = Double.parseDouble(_CURRCOEF);
				db.insertCurrencyRate(_fromID, _toID, rate, d.getTime());
				} catch (IllegalArgumentException e) {
				} finally {
				}
}

		/**
		 * The name is kept in payidlist so payee_order can match transactions that have no backup
		 * payee id.
		 */
		void savepayee() {
			long new_pay_id = db.insertPayee(_desc, _Note, 0);
			itemdata i = new itemdata();
			i.id = new_pay_id;
			i.fromicb_id = _Payee_id;
			i.desc = _desc;
			payidlist.add(i);
		}

		void savebudget() {
			// Budget groups are recorded with their backup id so savebudgetlist can find the group
			// each budget line belongs to.
			long new_budget_id = db.insertBudgetGroup(_desc, _type, -1);
			itemdata i = new itemdata();
			i.id = new_budget_id;
			i.fromicb_id = _Budget_id;
			budgetidlist.add(i);

		}

		/**
		 * Finds the new group for the backup budget id, names the budget after the group (column
		 * 1), maps the category or uses -1, and writes the twelve month limits as months 0 to 11.
		 * The month limits are not reset between records, so a missing one repeats the previous
		 * record's value.
		 */
		void savebudgetlist() {
			if (_Cat_id == 0L)
				return; // TTransfer "(NoCat?)" - не сохраняется
			Cursor gc;
			int j;
			long budgetgroupid = -1;
			for (j = 0; j < budgetidlist.size(); j++) { // найти в списке ту в которой добавляем
				if (budgetidlist.get(j).fromicb_id == _Budget_id) {
					budgetgroupid = budgetidlist.get(j).id;
					break;
				}
			}
			if (budgetgroupid == -1) {
				return;
			} // плохо
			gc = db.getBudgetGroupByID(budgetgroupid);
			if (gc.moveToFirst()) { // has record

				long _new_Cat_id = -1;
				for (j = 0; j < catidlist.size(); j++) {
					if (_Cat_id == catidlist.get(j).fromicb_id) {
						_new_Cat_id = catidlist.get(j).id;
						break;
					}
				}
				long new_budgetlist_id = db.insertBudget(gc.getString(1), _new_Cat_id, 0L, -1, gc.getString(1), -1);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 0, BUDGETLIMITMONTH1);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 1, BUDGETLIMITMONTH2);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 2, BUDGETLIMITMONTH3);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 3, BUDGETLIMITMONTH4);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 4, BUDGETLIMITMONTH5);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 5, BUDGETLIMITMONTH6);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 6, BUDGETLIMITMONTH7);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 7, BUDGETLIMITMONTH8);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 8, BUDGETLIMITMONTH9);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 9, BUDGETLIMITMONTH10);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 10, BUDGETLIMITMONTH11);
				db.insertBudgetMonthAmounts(new_budgetlist_id, 11, BUDGETLIMITMONTH12);
			}

		}
	}

	/**
	 * One transfer half: the new id of this transaction and the backup key of its counterpart.
	 */
	private class transferdata {
		long _from_transid;
		String fromicb_to_transid;
	}

	/**
	 * A saved transaction or split entry, with the backup data needed to attach its payee and
	 * transfer links after parsing.
	 */
	private class transdata {
		long id;
		String desc;
		String fromicb_key;
		long fromicb_payeeid;
	}

	/**
	 * Maps a backup id to its new row id. Projects and categories also carry the backup parent and
	 * a computed level, and payees carry their name.
	 */
	private class itemdata {
		long id;
		String desc;
		long fromicb_id;
		long fromicb_parent_id;
		int level;
	}

	/**
	 * Account or transaction balance from property 113, passed to the account and transaction
	 * inserts and kept across records.
	 */
	long balance;
	long beginBalance;
	long ballonBalance;
	long currencyID;
	private long AUTOMATICALLY;
	private long REMIND;
	private long ENTRIES;
	private long TOTAL;
	private long FTYPE;
	private long FIRSTDATE;
	private long FIRSTENTRY;
	private long EVERYNDAYS;
	private long CLOSED;
	private long SPLITTYPE;
	private long VOID;
	private long SPLITCOUNT;
	private long CUSTOMIZEID;
	private String STRING1 = "";
	private String STRING2 = "";
	private long BUDGETLIMITMONTH1;
	private long BUDGETLIMITMONTH2;
	private long BUDGETLIMITMONTH3;
	private long BUDGETLIMITMONTH4;
	private long BUDGETLIMITMONTH5;
	private long BUDGETLIMITMONTH6;
	private long BUDGETLIMITMONTH7;
	private long BUDGETLIMITMONTH8;
	private long BUDGETLIMITMONTH9;
	private long BUDGETLIMITMONTH10;
	private long BUDGETLIMITMONTH11;
	private long BUDGETLIMITMONTH12;
	private long BUDGETMONTH;

	private ArrayList<itemdata> payidlist = new ArrayList<itemdata>();
	private ArrayList<itemdata> budgetidlist = new ArrayList<itemdata>();

	/**
	 * Lists files in the external storage root whose name contains .icb anywhere. If none are
	 * found, or the directory cannot be listed, it warns and returns -1. Otherwise the first file
	 * is preselected, a choice updates icbFileName, and Yes passes it to do_import_icb, which
	 * empties the database. The dialog cannot be cancelled by Back.
	 */
	int PopulateList() {
		// принимаем список файлов ICB
		AlertDialog.Builder alt_bld;
		AlertDialog alert;
		File m_CurrentDirectory;
		_pathlist = new ArrayList<String>();
		_pathlist.clear();
		File sdcard = Environment.getExternalStorageDirectory();
		m_CurrentDirectory = new File(sdcard.getAbsolutePath());
		// Filter
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return (filename.contains(".icb"));
			}
		};
		File[] fileList = m_CurrentDirectory.listFiles(filter);
		if (fileList == null || fileList.length == 0) {
			new AlertDialog.Builder(this).setTitle("Warning").setIcon(android.R.drawable.ic_dialog_alert).setMessage("No backup files on SD card")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return -1;
		}
		CharSequence[] items = new CharSequence[fileList.length];

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				items[i] = fileList[i].getName();
				_pathlist.add(fileList[i].getAbsolutePath());
			}
		}
		icbFileName = _pathlist.get(0);

		alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);

		alt_bld.setTitle("Files");
		alt_bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				do_import_icb(icbFileName);
			}
		});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked No
				dialog.cancel();
			}
		});
		alt_bld.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setnewid(item);

			}
		});
		alert = alt_bld.create();
		alert.show();
		return 0;
	}

	String icbFileName;
	List<String> _pathlist = null;

	/**
	 * Keeps the chosen index and path so the Yes button imports the file selected last.
	 */
	public void setnewid(int item) {
		newid = item;
		icbFileName = _pathlist.get(newid);
	}

	/**
	 * Returns no dialog for any id; the dialogs of this screen are built and shown directly.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * Results from the category and project lists are not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}



}
