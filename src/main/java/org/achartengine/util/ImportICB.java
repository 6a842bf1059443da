/*
 * Restores the app's whole database from an .icb backup file on a background task: it checks a
 * two-byte header, deletes every existing table's rows, then reads a stream of tagged records.
 * Each record's values are gathered into the shared fields (the `_...` fields, the balances and
 * the `BUDGET...` fields). table_write stores each finished record through the matching save
 * method. While reading, each save method maps the file's ids to new database ids in lists. After
 * reading, the ordering passes use those lists to relink payees, parents and transfers and to add
 * opening-balance transactions. Progress runs 0–50 while reading and 50–100 across the later
 * passes.
 */
package org.achartengine.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 * The task runs once: onPreExecute takes a wake lock and shows the dialog, doInBackground imports
 * and sets res, and onPostExecute reports res and restarts the app. All parsing state lives in
 * fields, so an instance must not be executed twice.
 */
public class ImportICB extends AsyncTask<Void, Integer, Void>   { 
	/**
	 * Acquired in onPreExecute and released in onPostExecute, so the screen stays dimly on for the
	 * whole import.
	 */
	PowerManager.WakeLock wl;
	private ProgressDialog progressDialog;	
	
	private final Context context;  
	private final String icbFileName;
	private final DBAdapter db;
	/**
	 * Currency code of the current account or currency record; table_write does not clear it, so
	 * an account record without its own currency string reuses the previous one.
	 */
	String curname = "";
	private long currencyID;
    /**
     * Section names read by tag 4; table_write compares the current section against these to
     * choose the save method.
     */
    private static final String DB_NAME_ACCOUNT = "Cash Organizer Account";
    private static final String DB_NAME_BUDGET = "Cash Organizer Budget";
    private static final String DB_NAME_BUDGET_LIST = "Cash Organizer Budget List";
    private static final String DB_NAME_MEMORIZED = "Cash Organizer Memorized";
    private static final String DB_NAME_FUTURE = "Cash Organizer Planner";
    private static final String DB_NAME_CATEGORY = "Cash Organizer Category";
    private static final String DB_NAME_TRANSACTION = "Cash Organizer Transaction";
    private static final String DB_NAME_PROJECT = "Cash Organizer Project";
    private static final String DB_NAME_CUSTOMIZE = "Cash Organizer Customize";
    private static final String DB_NAME_CURRENCY = "Cash Organizer Currency";
    private static final String DB_NAME_CURRENCY_HISTORY = "Cash Organizer Currency History";
    
    /**
     * Each list pairs a new database id with the id the file used, filled as records are saved and
     * searched linearly by later records and the ordering passes.
     */
    private ArrayList<itemdata> accidlist = new ArrayList<ImportICB.itemdata>();
    private ArrayList<itemdata> projidlist = new ArrayList<ImportICB.itemdata>();
    private ArrayList<itemdata> catidlist = new ArrayList<ImportICB.itemdata>();
    /**
     * Key of the current transaction; split lines carry their parent's key inside theirs, and
     * transfers name their target by this key.
     */
    private String AKEY = "";
    private String _Guid = "";
    private String _Transferkey = "";
    /**
     * Every saved transaction, including planner ones, with its file key and payee, used by
     * payee_order, split lookup and transfer_order.
     */
    private ArrayList<transdata> transidlist = new ArrayList<ImportICB.transdata>();
    private ArrayList<transdata> splitidlist = new ArrayList<ImportICB.transdata>();
    /**
     * Pending transfer links: the new source transaction id plus the file key of the target,
     * resolved only after all records exist.
     */
    private ArrayList<transferdata> transferidlist = new ArrayList<ImportICB.transferdata>();
    private ArrayList<transferdata> splittransferidlist = new ArrayList<ImportICB.transferdata>();
    /**
     * Per-record account balances; saveacc stores beginBalance + ballonBalance as the opening
     * amount.
     */
    long balance; long beginBalance; long ballonBalance; long minBalance;
    String _curr_isocode = "";
    String curdesc = "";
    String cursuffix = "";
    String _CURRKEY = "";
    String _TAXCOEF = "";
    String _CURRCOEF = "";
    /**
     * Filled by savepayee and savebudget; payee entries also keep the name for matching
     * transactions that carry no payee id.
     */
    private ArrayList<itemdata> payidlist = new ArrayList<ImportICB.itemdata>();
    private ArrayList<itemdata> budgetidlist = new ArrayList<ImportICB.itemdata>();
    
    /**
     * Per-record values that table_write resets after each save, so a record never inherits them
     * from the previous one (`_Parent_id` resets to -1, the others to 0 or "").
     */
    private long _Acc_id, _Project_id, _Parent_id, _Cat_id, _Budget_id;
    String _table, _Contact, _Note;
	private String _Number;
	private long _Amount;
	private long _Payee_id;
	private long _Datetime;
	private long P_CLEARED, FIRSTDATE, TOTAL, ENTRIES, AUTOMATICALLY,
 REMIND, SPLITCOUNT, FIRSTENTRY, FTYPE, CLOSED, EVERYNDAYS, SPLITTYPE, VOID, P_FREQUENCY, P_FREQUENCY_INST_COUNT;
	/**
	 * Unlike the fields above, these are not reset by table_write, so they carry over when a later
	 * record omits them.
	 */
	int _Sort, _Desc, _type, closedhidden;
	String _desc;
	long _old_Category_id; long _old_Transfer_Account_id;
	private long _Transfer_Account_id; private long _Category_id;
	String _default_curr_isocode = "";
	private int _Mark;
	/**
	 * Budget limits and frequency are also left untouched by table_write; savebudgetlist reads
	 * whatever values were last set.
	 */
	private long BUDGETMONTH;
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
	private long P_BUDGETLIMITALL;
	private long CUSTOMIZEID;
	/**
	 * Group name and packed member list for saveaccgroup.
	 */
	private String STRING1 = "", STRING2 = "";
	private long _curr_id;
    
    /**
     * Only stores the arguments; the file is opened when the task runs.
     */
    public ImportICB(Context context, DBAdapter db, String icbfile) {
        this.context = context;
        this.db = db;
        this.icbFileName = icbfile;
    }
    
	/**
	 * Runs on the UI thread after doInBackground. Any res of 0 or more counts as success. Both
	 * dialogs restart the main activity and then end the process, so no state from the import
	 * survives in memory.
	 */
	@Override
	protected void onPostExecute(Void result) {        
	    if (progressDialog.isShowing())
	        progressDialog.dismiss();        
 		wl.release();
 		if(res >= 0) new AlertDialog.Builder(context)
		     .setMessage(context.getString(R.string.Successfully_restored))
				 .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface arg0, int arg1 ) {
						arg0.cancel();
        		   		Intent i = new Intent(context, Cash_Organizer.class);
                        context.startActivity(i);
                		System.exit(0);
					}})
			      .show();
 		else new AlertDialog.Builder(context)
	     	.setMessage(context.getString(R.string.Illegal_icb_file))
 			 .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener() {
 				public void onClick( DialogInterface arg0, int arg1 ) {
 					arg0.cancel();
 	        		   		Intent i = new Intent(context, Cash_Organizer.class);
 	                        context.startActivity(i);
 	                		System.exit(0);
 				}})
 			      .show();
	}
	  
	@Override  
    protected void onPreExecute() {
		// The flags keep the screen dimly lit while the lock is held and leave it on briefly after
		// release.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Import icb-file");
 		wl.acquire();
		
        // The dialog cannot be cancelled, so the user cannot interrupt the import after the tables
        // have been wiped.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.Backup_file_import));        
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);           
        progressDialog.show();
	}

	/**
	 * values[0] is a percentage: doInBackground sends 0–50 while reading and 60–100 during the
	 * ordering passes.
	 */
	@Override  
    protected void onProgressUpdate(Integer... values) {              
         progressDialog.setProgress(values[0]);               
    }
	
	/**
	 * One saved account, project, category, payee or budget group: the new id, the file's id and
	 * parent id, and a tree level that stays -1 until proj_order or cat_order computes it.
	 */
	private class itemdata {
		long id, fromicb_id, fromicb_parent_id;
		int level; String desc;
	}

	/**
	 * One saved transaction or split line: new id, file key, file payee id and name, used to
	 * resolve splits, payees and transfers later.
	 */
	private class transdata {
		long id, fromicb_payeeid;
		String fromicb_key;
		String desc;
	}
	
	/**
	 * A transfer waiting for its target: the new id of the source transaction and the file key of
	 * the other side.
	 */
	private class transferdata {
		long _from_transid;
		String fromicb_to_transid;
	}

	/**
	 * Result code: 1 while reading, 0 when an unknown tag ends the stream, and negative on failure
	 * (-1 bad header or missing file, -2 bad version or stop tag, -5 ran into the end margin,
	 * -7/-8 I/O, -9 array errors).
	 */
	int res = 0;
	
    /**
     * Reads the file tag by tag: each loop reads one code byte, then the tag's payload, with all
     * multi-byte numbers and string characters little-endian. Property tags fill fields; tags 4,
     * 13 and 21 flush the pending record. After a successful read (res not negative), the ordering
     * passes run in a fixed order: payees, projects, categories and transfers, then the default
     * currency and the opening balances.
     */
    @Override
    protected Void doInBackground(Void...params) {
 		File icbfile = new File(icbFileName);
		FileInputStream instream;
		try {
			instream = new FileInputStream(icbfile);
		} catch (FileNotFoundException e) {
			res = -1;
			e.printStackTrace();
			return null;
		}
		// pos is not the read offset; it is a margin added to the bytes actually consumed, so the
		// loop stops once fewer than pos bytes remain. Example: iLen 1000 and pos 12 stop the loop
		// when 988 bytes are consumed.
		int iLen = (int) icbfile.length(), pos = 0; // reading progress
		int next_fullpos = 4096; // next update reading progress

		byte[] buf2 = new byte[2], buf4 = new byte[4], buf8 = new byte[8];
		short shortVal, StringLen;
		int intVal;
		long longVal;
		boolean bWriteRec = false;
		
		try {
			// The header is checked before anything is deleted, so a rejected file leaves the
			// database as it was.
			byte code = (byte)instream.read();
			if(code != 1 && code != 73) {
				res = -1;
				return null;}
			code = (byte)instream.read();
			if (code > 2) {
				res = -2;
				return null;}
			// From here on the old data is gone; any later failure leaves the database partly
			// restored.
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
			db.deleteAllMyReports();
			pos += 4;
			instream.skip(4);
			pos += 8;
			instream.skip(7);

			boolean read_cont = true;
			res = 1;
			// Each pass reads one tag byte; the loop ends when res drops to 0 or below or the end
			// margin is reached.
			while (read_cont) {
				code = (byte)instream.read();

				// Bytes consumed so far, measured right after the tag byte. Progress is published
				// at most once per 4096 bytes: with iLen 100000 and fullpos 5000, the next
				// threshold becomes 9096 and progress is 50*5000/100000 = 2.
				int fullpos = iLen - instream.available();
				if(next_fullpos < fullpos) {
					next_fullpos = fullpos + 4096;
					publishProgress(50 * fullpos / iLen);}
				
				switch (code) {
				// A sub-code of 0 stops the import as an error. Sub-code 1 skips a length-prefixed
				// UTF-16 string and widens the end margin by 3. Any other value is ignored.
				case 3:
					instream.skip(1);
					code = (byte)instream.read();
					if (code == 0) {
						read_cont = false;
						res = -2;}
					else
					if (code == 1) {
						++pos;
						pos += 2;
						instream.skip(2);
						instream.read(buf2);
						shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
								+ ((short) buf2[0] & 0xFF));
						
						instream.skip(shortVal * 2);}
					break;
				case 4:
					// Section header: a one-byte character count, then that many UTF-16LE
					// characters naming the table that later records belong to.
					intVal = (byte)instream.read();
					char[] acArray = new char[intVal];
					for (int acCount = 0; acCount < intVal; acCount++) {
						instream.read(buf2);
						acArray[acCount] = (char) (((buf2[1] & 0xFF) << 8) + (buf2[0] & 0xFF));}
					String table_prop = String.valueOf(acArray);					
					
					// Save table info
					if(bWriteRec) table_write();
					bWriteRec = false;
					// Clearing the flag means properties read before the next tag 13 are stored in
					// the fields but never written as a record of their own.
					_table = table_prop;

					break;
				// Three payload bytes that the import does not use.
				case 5:
					instream.skip(3);
					break;
				// Starts a record: the previous pending record, if any, is written first, so each
				// record is flushed when the next one begins.
				case 13:
					if(bWriteRec) table_write();
					bWriteRec = true;
					break;
				// String property: a 2-byte identifier, a 2-byte character count, then UTF-16LE
				// characters; table_set_string_prop decides which field receives it.
				case 17:
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					instream.read(buf2);
					StringLen = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));

					acArray = new char[StringLen];
					for (int acCount = 0; acCount < StringLen; acCount++) {
						instream.read(buf2);
						acArray[acCount] = (char) (((buf2[1] & 0xFF) << 8) + (buf2[0] & 0xFF));
					}
					String string_prop = String.valueOf(acArray);
					
					table_set_string_prop(shortVal, string_prop, bWriteRec);
					break;
				// Date property: an 8-byte little-endian count from which a fixed offset is
				// subtracted before dividing by 10000. Example: a raw value of that offset plus
				// 20000 gives 2.
				case 18:
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					instream.read(buf8);
					Long DateVal = (((((long) buf8[7] & 0xFFL) << 56)
							+ (((long) buf8[6] & 0xFFL) << 48)
							+ (((long) buf8[5] & 0xFFL) << 40)
							+ (((long) buf8[4] & 0xFFL) << 32)
							+ (((long) buf8[3] & 0xFFL) << 24)
							+ (((long) buf8[2] & 0xFFL) << 16)
							+ (((long) buf8[1] & 0xFFL) << 8)
							+ ((long) buf8[0] & 0xFFL))
							- 116444736000000000L) / 10000L;
					table_set_long_prop(shortVal, DateVal, bWriteRec);
					break;
				case 19:
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					// The shifts combine in int arithmetic, so a top byte of 0x80 or more keeps
					// the sign when widened to long: bytes FF FF FF FF give -1, not 4294967295.
					instream.read(buf4);
					// 32-bit signed value
					longVal = (((buf4[3] & 0xFF) << 24)
							+ ((buf4[2] & 0xFF) << 16)
							+ ((buf4[1] & 0xFF) << 8) + (buf4[0] & 0xFF));

					table_set_long_prop(shortVal, longVal, bWriteRec);
					break;
				// 8-byte little-endian integer property, assembled as an unsigned shift of each
				// byte so all 64 bits are kept.
				case 20:
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					instream.read(buf8);
					longVal = (((((long) buf8[7] & 0xFFL) << 56)
							+ (((long) buf8[6] & 0xFFL) << 48)
							+ (((long) buf8[5] & 0xFFL) << 40)
							+ (((long) buf8[4] & 0xFFL) << 32)
							+ (((long) buf8[3] & 0xFFL) << 24)
							+ (((long) buf8[2] & 0xFFL) << 16)
							+ (((long) buf8[1] & 0xFFL) << 8) + (((long) buf8[0] & 0xFFL))));

					table_set_long_prop(shortVal, longVal, bWriteRec);
					break;
				case 21:
					// Save table info
					if(bWriteRec) table_write();
					
					// Settings entry: three length-prefixed UTF-16 strings for section, key and
					// value.
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					char[] acArray1 = new char[shortVal];
					for (int acCount = 0; acCount < shortVal; acCount++) {
						instream.read(buf2);
						acArray1[acCount] = (char) (((buf2[1] & 0xFF) << 8) 
								+ (buf2[0] & 0xFF));
					}

					String SectionString = String.valueOf(acArray1);
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					char[] acArray2 = new char[shortVal];
					for (int acCount = 0; acCount < shortVal; acCount++) {
						instream.read(buf2);
						acArray2[acCount] = (char) (((buf2[1] & 0xFF) << 8) + (buf2[0] & 0xFF));
					}
					String KeyString = String.valueOf(acArray2);
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					char[] acArray3 = new char[shortVal];
					for (int acCount = 0; acCount < shortVal; acCount++) {
						instream.read(buf2);
						acArray3[acCount] = (char) (((buf2[1] & 0xFF) << 8) + (buf2[0] & 0xFF));
					}
					String ValueString = String.valueOf(acArray3);
					
					// Only the default currency is kept; set_default_curr applies it after import.
					if(SectionString.equals("Options") && KeyString.equals("Default Currency"))
						_default_curr_isocode = ValueString;
					break;
				// Skips two length-prefixed UTF-16 strings and three more bytes without storing
				// anything.
				case 22:
					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					instream.skip(shortVal * 2);

					instream.read(buf2);
					shortVal = (short) ((((short) buf2[1] & 0xFF) << 8)
							+ ((short) buf2[0] & 0xFF));
					instream.skip(shortVal * 2);

					instream.skip(3);
					break;
				// Any unknown tag sets res to 0, which ends the loop but still counts as success,
				// so the ordering passes run.
				default:
					res = 0;
					break;
				}

				// The end margin is checked before res, so reaching it reports -5 even if this tag
				// was valid.
				if (fullpos + pos >= iLen) {
					res = -5;
					break;
				}

				if (res <= 0)
					break;				
			}
			
			publishProgress(50);
		} catch (FileNotFoundException e) {
			res = -7;
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			res = -8;
			e.printStackTrace();
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			res = -9;
			e.printStackTrace();
			return null;
		} catch (NegativeArraySizeException e) {
			res = -9;
			e.printStackTrace();
			return null;
		} finally {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The order matters: payees and transfers use the transaction list, and the category roots
		// and opening-balance transactions must come after all records are saved.
		if(res >= 0) {
			// Update references
			payee_order();
			publishProgress(60);
			proj_order();
			publishProgress(70);
			cat_order();
			publishProgress(80);
			transfer_order();
			publishProgress(90);
			set_default_curr();
			recalc_budgets();
			publishProgress(100);}
		
		return null;
    }
    
    /**
     * Routes a string property to its field by identifier; 1002 and 114 both set `_Note`, and 135
     * and 1006 both set `_Guid`, so the later one in a record wins. Unknown identifiers are
     * ignored.
     */
    void table_set_string_prop(short ident, String str_prop, boolean use) {
    	switch(ident) {
		case 1002:
			_Note = str_prop;
			break;
		case 135:
			_Guid = str_prop;
			break;
		case 101:
			AKEY = str_prop;
			break;
		case 110:
			_desc = str_prop;
			break;
		case 1006:
			_Guid = str_prop;
			break;
		case 301:
			curname = str_prop;
			break;
		case 304:
			curdesc = str_prop;
			break;
		case 303:
			cursuffix = str_prop;
			break;
		case 601:
			_CURRKEY = str_prop;
			break;
		case 602:
			_TAXCOEF = str_prop;
			break;
		case 1000:
			_CURRCOEF = str_prop;
			break;
		case 114:
			_Note = str_prop;
			break;
		case 109:
			_Number = str_prop;
			break;
		case 116:
			_Transferkey = str_prop;
			break;
		case 804:
			STRING1 = str_prop;
			break;
		case 805:
			STRING2 = str_prop;
			break;
		default:
			break;
		}    	
    }

    /**
     * Routes a numeric property to its field by identifier; 151 and 108 both set `_Datetime`, and
     * 1001 and 115 both set `_Payee_id`. Unknown identifiers are dropped.
     */
    void table_set_long_prop(short ident, long val, boolean use) {
    	switch(ident) {
		case 151:
			_Datetime = val;
			break;
		case 1003:
			closedhidden = (int) val;
			break;
		case 403:
			BUDGETMONTH = val;
			break;
		case 404:
			P_BUDGETLIMITALL = val;
			break;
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
		case 1001:
			_Payee_id = val;
			break;
		case 132:
			VOID = val;
			break;
		case 112:
			_Amount = val;
			break;
		case 125:
			SPLITTYPE = val;
			break;
		case 108:
			_Datetime = val;
			break;
		case 104:
			_Acc_id = val;
			break;
		case 203:
			_Parent_id = val;
			break;
		case 201:
			_Project_id = val;
			break;
		case 115:
			_Payee_id = val;
			break;
		case 113:
			balance = val; // Saving balance
			break;
		case 167:
			ballonBalance = val; // Saving ballon balance
			break;
		case 163:
			minBalance = val; // Saving min balance
			break;
		case 161:
			beginBalance = val; // Saving initial balance
			break;
		case 117:
			P_CLEARED = val;
			break;
		case 255:
			ENTRIES = val;
			break;
		case 401:
			_Cat_id = val;
			break;
		case 501:
			_Budget_id = val;
			break;
		case 504:
			_type = (int) val;
			break;
		case 160:
			_Sort = (int) val;
			break;
		case 252:
			FTYPE = val; // Planner type
			break;
		case 257:
			REMIND = val;
			break;
		case 260:
			AUTOMATICALLY = val;
			break;
		case 253:
			FIRSTDATE = val;
			break;
		case 258:
			SPLITCOUNT = val;
			break;
		case 254:
			FIRSTENTRY = val;
			break;
		case 262:
			EVERYNDAYS = val;
			break;
		case 259:
			CLOSED = val;
			break;
		case 256:
			TOTAL = val;
			break;
		// The frequency also overwrites `_type`, which savebudget and savecat read.
		case 430:
			P_FREQUENCY = (int) val;
			_type = (int) val;
			break;
		case 431:
			P_FREQUENCY_INST_COUNT = (int) val;
			break;
		case 801:
			CUSTOMIZEID = val;
			break;
		default:
			break;
		}    	
    }

    /**
     * Writes the gathered record through the save method for the current section, then resets the
     * per-record fields. Records of sections not listed are discarded, but the reset still runs.
     */
    void table_write() {
    	if(_table.equals(DB_NAME_ACCOUNT)) saveacc();
    	else if(_table.equals(DB_NAME_PROJECT)) saveproj();
    	else if(_table.equals(DB_NAME_CATEGORY)) savecat();
    	else if(_table.equals(DB_NAME_TRANSACTION)) savetrans();
    	else if(_table.equals(DB_NAME_CURRENCY)) savecurr();
    	else if(_table.equals(DB_NAME_CURRENCY_HISTORY)) savecurrhist();
    	else if(_table.equals(DB_NAME_MEMORIZED)) savepayee();
    	else if(_table.equals(DB_NAME_BUDGET)) savebudget();
    	else if(_table.equals(DB_NAME_BUDGET_LIST)) savebudgetlist();
    	else if(_table.equals(DB_NAME_CUSTOMIZE)) saveaccgroup();
    	else if(_table.equals(DB_NAME_FUTURE)) saveschedultrans();

    	// Not cleared here: curname, curdesc, `_Sort`, `_type`, closedhidden, the budget limits,
    	// CUSTOMIZEID and STRING1/STRING2.
    	_desc = "";
    	SPLITTYPE = 0;
    	AKEY = "";
    	_Parent_id = -1; _Datetime = _Amount = _Acc_id = _Cat_id = _Payee_id = _Project_id = _Budget_id = 0;
    	_Transferkey = _Guid = _Contact = _Number = _Note = "";
    	P_CLEARED = 0;
    	balance = beginBalance = ballonBalance = minBalance = 0;
    	SPLITCOUNT = FIRSTDATE = FTYPE = CLOSED = REMIND = ENTRIES = TOTAL = FIRSTENTRY = EVERYNDAYS = AUTOMATICALLY = 0;
    	VOID = 0;
    	cursuffix = "";
    	_CURRCOEF = "";
    	_curr_isocode = "";
    	_CURRKEY = "";
    	_TAXCOEF = "";
    	P_FREQUENCY = P_FREQUENCY_INST_COUNT = 0;
    }

    /**
     * Saves a planner entry like savetrans, but marks it with description -2, keeps it when its
     * account is unknown (account 0), and adds a repeat rule and the next due date.
     */
    protected void saveschedultrans() {
    	long _new_Acc_id = 0;
		for(int j = 0; j < accidlist.size(); ++j)
			if(_Acc_id == accidlist.get(j).fromicb_id) {
				_new_Acc_id = accidlist.get(j).id;
				break;}
		long _new_Project_id = 0;
		for(int j = 0; j < projidlist.size(); ++j)
			if(_Project_id == projidlist.get(j).fromicb_id) {
				_new_Project_id = projidlist.get(j).id;
				break;}
		long _new_Cat_id = 0;
		long _transf_acc_id = 0;
		// A positive category is a file category id; a negative one names the transfer account by
		// its negated file id, e.g. -7 means the account saved with file id 7, and the category
		// becomes -1.
		if(_Cat_id > 0) {
	    	for(int j = 0; j < catidlist.size(); ++j)
	    		if(_Cat_id == catidlist.get(j).fromicb_id) {
	    			_new_Cat_id = catidlist.get(j).id;
	    			break;}}
		else if (_Cat_id != 0){
			_new_Cat_id = -1;
	    	for(int j = 0; j < accidlist.size(); ++j)
	    		if(-_Cat_id == accidlist.get(j).fromicb_id) {
	    			_transf_acc_id = accidlist.get(j).id;
	    			break;}
		}
			
		long _transid = 0;
    	transdata i; 
    	_Desc = -2; // Future transaction mark

    	i = new transdata();
    	// SPLITTYPE 0 is a plain entry, 1 a split parent with category -2, 2 one split line, and 4
    	// a transfer that is also queued as a split transfer.
    	if(SPLITTYPE == 0) {
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, _transf_acc_id, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);}
    	else if(SPLITTYPE == 1) {
    		_new_Cat_id = -2; // It's split category mark
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, 0, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);}
    	else if(SPLITTYPE == 2) {
    		long _new_trans_id = -1;
    		for(int j = 0; j < transidlist.size(); ++j)
    			if(AKEY.substring(1, AKEY.length()-4).equals(transidlist.get(j).fromicb_key)) {
    				_new_trans_id = transidlist.get(j).id;
    				break;}
    		if(_new_trans_id != -1) {
				long splitId = db.insertTransSlit(_new_trans_id, _Amount, _new_Cat_id, _new_Project_id, _Note);
				transdata s = new transdata();
				s.id = splitId;
	    		s.fromicb_key = AKEY;
				splitidlist.add(s);
    		}
    	}
    	else if(SPLITTYPE == 4) {
    		_new_Cat_id = -1;
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, _transf_acc_id, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);
    		transferdata f = new transferdata();
    		f._from_transid = _transid;
    		f.fromicb_to_transid = _Transferkey;
    		splittransferidlist.add(f);}

    	// Any entry with category -1, from a negative file category or SPLITTYPE 4, is queued for
    	// transfer_order.
    	if(_new_Cat_id == -1) {
    		// Save transfer query for future order
    		transferdata f = new transferdata();
    		f._from_transid = _transid;
    		f.fromicb_to_transid = _Transferkey;
    		transferidlist.add(f);}
    	
    	// Only entries that got a transaction row get a repeat rule; split lines have `_transid` 0
    	// and skip this.
    	if(_transid > 0) {
			// Maps the planner type from the file to the repeat period code
			long period[] = new long[13];
			period[1] = 3;
			period[2] = 4;
			period[3] = 5;
			period[4] = 6;
			period[5] = 7;
			period[6] = 8;
			period[7] = 9;
			period[8] = 10;
			period[9] = 11;
			period[10] = 12;
			period[11] = 1;
			period[12] = 2;

			// Flag bits: 1 when not closed, 2 when automatic, 4 when the entry count is 0. A FTYPE
			// outside 0–12 throws ArrayIndexOutOfBoundsException, and doInBackground turns it into
			// -9.
			if(ENTRIES < 0) ENTRIES = 0;
			long flag = 0;
			if(CLOSED == 0) flag |= 1;
			if(AUTOMATICALLY == 1) flag |= 2;
			if(ENTRIES == 0) flag |= 4;
			// For the every-N-days period, the count and the day step share one value: ENTRIES 5
			// and EVERYNDAYS 10 give (10 << 16) | 5 = 655365.
			if (period[(int) FTYPE] == 2 && EVERYNDAYS >= 1)
				db.insertScheduledTransRepeat(_transid, period[(int) FTYPE], ((ENTRIES & 0xFFFF) | ((EVERYNDAYS << 16) & 0xFFFF0000)), flag);
			else
				db.insertScheduledTransRepeat(_transid, period[(int) FTYPE], ENTRIES, flag);

			// xdt becomes the first occurrence after now, or the start date if it is still in the
			// future. Periods with no case here (code 0 or 1) keep the start date.
			long nowmillis = new Date().getTime();
			long xdt = _Datetime;
			switch((int)period[(int) FTYPE]) {
			// The month steps move to day 1 before adding months so the add cannot overflow. The
			// template day is then clamped to the month length: a start on the 31st gives the 28th
			// or 29th in February and the 31st again in March.
			case 12: // Year
		    		Calendar cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		int _templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {	  
			    		cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+12);
		    			if(_templ_day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) 
		    				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			else cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    			xdt = cal.getTimeInMillis();}
				break;
			// Fixed-length steps use division instead of a loop: with a start 10 days ago, periods
			// = 1 and xdt = start + 14 days, 4 days from now.
			case 3: // Week
				long _interval = 7L * 24 * 60 * 60 * 1000;
				long periods = (nowmillis - _Datetime) / _interval;
				if(_Datetime <= nowmillis) {
					xdt = _Datetime + (1 + periods) * _interval;
				}
				break;
			// With EVERYNDAYS 0 the interval is 0, periods stays 0 and xdt equals the start date.
			case 2: // Every N days
				_interval = EVERYNDAYS * 24 * 60 * 60 * 1000;
				periods = _interval > 0 ? (nowmillis - _Datetime) / _interval : 0;
				if(_Datetime <= nowmillis) {
					xdt = _Datetime + (1 + periods) * _interval;
				}
				break;
			case 11: // Biannual
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		_templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+6);
		    			if(_templ_day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) 
		    				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			else cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    			xdt = cal.getTimeInMillis();}
				break;
			case 10: // Quarterly
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		_templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+3);
		    			if(_templ_day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) 
		    				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			else cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    			xdt = cal.getTimeInMillis();}
				break;
			case 9: // Every two months
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		_templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+2);
		    			if(_templ_day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) 
		    				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			else cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    			xdt = cal.getTimeInMillis();}
				break;
			// Moves the start to the end of its month first, so this result is always a month end,
			// even when that date is still ahead.
			case 8: // Last day of month
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    		xdt = cal.getTimeInMillis(); // Last day current month
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
		    			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			xdt = cal.getTimeInMillis();}
				break;
			case 7: // Month
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		_templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			cal.set(Calendar.DAY_OF_MONTH, 1);
		    			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
		    			if(_templ_day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) 
		    				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    			else cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    			xdt = cal.getTimeInMillis();}
				break;
			// Alternates the template day and 15 days later. Example, template 10: the 10th, then
			// the 25th, then the 10th of next month. In February, the 14th or 15th goes to March
			// 1, and March 1 returns to the template day 14 or 15.
			case 5: // half month
		    		cal = Calendar.getInstance();
		    		cal.setTimeInMillis(_Datetime);
		    		_templ_day = cal.get(Calendar.DAY_OF_MONTH);
		    		while(xdt <= nowmillis) {
		    			cal.setTimeInMillis(xdt);
		    			if(cal.get(Calendar.MONTH) == Calendar.MARCH) {
		    				if(cal.get(Calendar.DAY_OF_MONTH) == 1 && 
		    						(_templ_day == 14 || _templ_day == 15))
		    					cal.set(Calendar.DAY_OF_MONTH, _templ_day);
		    				else if(cal.get(Calendar.DAY_OF_MONTH) >= 16) {						
						    	cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
				    			cal.set(Calendar.DAY_OF_MONTH, _templ_day);}
		    				else cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+15);}
		    			else if(cal.get(Calendar.MONTH) == Calendar.FEBRUARY) {
		    				// 14 is the middle of February
		    				if(cal.get(Calendar.DAY_OF_MONTH) == 14 || 
		    						cal.get(Calendar.DAY_OF_MONTH) == 15) {
		    					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
		    					cal.set(Calendar.DAY_OF_MONTH, 1);}
		    				else if(cal.get(Calendar.DAY_OF_MONTH) < 14)
		    					cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+15);
		    				else {
		    					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
		    					cal.set(Calendar.DAY_OF_MONTH, _templ_day);}}
		    			else {
		    				if(cal.get(Calendar.DAY_OF_MONTH) < 16) 
		    					cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+15);
		    				else {
		    					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
		    					cal.set(Calendar.DAY_OF_MONTH, _templ_day);}}
		    			xdt = cal.getTimeInMillis();}
				break;
			// Same arithmetic as the weekly case with a 28-day step; the two-week case below uses
			// 14 days.
			case 6: // Four weeks
				_interval = 28L * 24 * 60 * 60 * 1000;
				periods = (nowmillis - _Datetime) / _interval;
				if(_Datetime <= nowmillis) {
					xdt = _Datetime + (1 + periods) * _interval;
				}
				break;
			case 4: // Two-week
				_interval = 14L * 24 * 60 * 60 * 1000;
				periods = (nowmillis - _Datetime) / _interval;
				if(_Datetime <= nowmillis) {
					xdt = _Datetime + (1 + periods) * _interval;
				}
				break;
			}
			// Stores the computed next date for the new planner transaction.
			db.setTransExceptionLastDate(_transid, xdt);
    	}
	}
    
    /**
     * Finds or creates the account's currency by code, then inserts the account and records its
     * file id. It returns false and saves no account only if the currency insert yields -1;
     * table_write ignores the result.
     */
    protected boolean saveacc() {
    	if(curname.equals("RUR")) curname = "RUB";
    	if(curname.equals("ROL")) curname = "RON";
    	
		// Linear search comparing cursor column 2 with the code; currencyID stays -1 if no row
		// matches.
		Cursor cur = db.getAllCurrencies();
		currencyID = -1;
		if(cur.moveToFirst()) do {
			if(curname.equals(cur.getString(2))) {
				currencyID = cur.getLong(0);
				break;}
		} while(cur.moveToNext());
		cur.close();
		
		// java.util.Currency supplies the symbol and fraction digits; a code it does not know
		// throws IllegalArgumentException, and the code itself is used as the symbol with 2
		// digits.
		if(currencyID == -1) {
			try {
				currencyID = db.insertCurrency(curname, curname, Currency.getInstance(curname).getSymbol(), Currency.getInstance(curname).getDefaultFractionDigits());
	    	} catch (IllegalArgumentException e) {
	    		currencyID = db.insertCurrency(curname, curname, curname, 2);
			}
			if(currencyID == -1) return false;
		}
		    	
	    // The opening amount is beginBalance + ballonBalance, e.g. 1000 and 250 give 1250, which
	    // recalc_budgets later turns into an opening transaction.
	    long new_acc_id = db.insertAccount(_desc, _Note, currencyID, balance, 
	    		beginBalance+ballonBalance, minBalance, (CLOSED != 0), _Sort);
    	itemdata i = new itemdata();
    	i.id = new_acc_id;
    	i.fromicb_id = _Acc_id;
    	accidlist.add(i);

   		return true;
    }
    
    /**
     * Only customize ids 1000–1100 are account groups. STRING2 holds "#"-separated "fileId@flag"
     * pairs, and only pairs with flag "1" join the group: "3@1#5@0#8@1" adds accounts 3 and 8
     * under the name STRING1. An id not found stops the loop, leaving later pairs unsaved.
     */
    void saveaccgroup() {
    	if(CUSTOMIZEID >= 1000 && CUSTOMIZEID <= 1100) {
	    	String sid[] = STRING2.split("#");
	    	for(int j = 0; j < sid.length; ++j) {
	    		String c[] = sid[j].split("@");
	    		if(c.length == 2 && c[1].equals("1")) {
		    		long _new_Acc_id = -1;
		    		for(int i = 0; i < accidlist.size(); ++i)
		    			if(Long.parseLong(c[0]) == accidlist.get(i).fromicb_id) {
		    				_new_Acc_id = accidlist.get(i).id;
		    				break;}
		    		if(_new_Acc_id == -1) return;
		    		db.insertAccountGroup(STRING1, _new_Acc_id);
	    		}
	    	}
    	}
    }
    
    /**
     * The file's parent id is stored as a temporary parent; proj_order replaces it with the new id
     * and sets the level.
     */
    void saveproj() {
        long new_proj_id = db.insertProject(_desc, "", _Parent_id, 0, 0, -1);
    	
    	itemdata i = new itemdata();
    	i.id = new_proj_id;
    	i.fromicb_id = _Project_id;
    	i.fromicb_parent_id = _Parent_id;
    	i.level = -1;
    	projidlist.add(i);
    }

    /**
     * As with projects, the parent is the file id until cat_order relinks it; `_type` may be left
     * over from an earlier record.
     */
    void savecat() {
        long new_cat_id = db.insertCategory(_desc, _Parent_id, 0, _type, -1);
        itemdata i = new itemdata();
    	i.id = new_cat_id;
    	i.fromicb_id = _Cat_id;
    	i.fromicb_parent_id = _Parent_id;
    	i.level = -1;
    	catidlist.add(i);
    }

    /**
     * Saves a transaction. Records whose account was not imported are dropped, voided ones get
     * amount 0, and the cleared state becomes the description field. Category, split and transfer
     * handling match saveschedultrans.
     */
    void savetrans() {
		long _new_Acc_id = 0;
		for(int j = 0; j < accidlist.size(); ++j)
			if(_Acc_id == accidlist.get(j).fromicb_id) {
				_new_Acc_id = accidlist.get(j).id;
				break;}
		if(_new_Acc_id == 0) return;

		long _new_Project_id = 0;
		for(int j = 0; j < projidlist.size(); ++j)
			if(_Project_id == projidlist.get(j).fromicb_id) {
				_new_Project_id = projidlist.get(j).id;
				break;}

		long _new_Cat_id = 0;
		long _transf_acc_id = 0;
		if(_Cat_id > 0) {
	    	for(int j = 0; j < catidlist.size(); ++j)
	    		if(_Cat_id == catidlist.get(j).fromicb_id) {
	    			_new_Cat_id = catidlist.get(j).id;
	    			break;}}
		else if (_Cat_id != 0){
			_new_Cat_id = -1;
	    	for(int j = 0; j < accidlist.size(); ++j)
	    		if(-_Cat_id == accidlist.get(j).fromicb_id) {
	    			_transf_acc_id = accidlist.get(j).id;
	    			break;}
		}
			
    	if(VOID == 1) _Amount = 0;
    	_Desc = (int) P_CLEARED;
		
		long _transid = 0;
    	transdata i; 
    	
    	i = new transdata();
    	if(SPLITTYPE == 0) {
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, _transf_acc_id, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);}
    	else if(SPLITTYPE == 1) {
    		_new_Cat_id = -2; // It's split category mark
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, 0, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);}
    	else if(SPLITTYPE == 2) {
    		long _new_trans_id = -1;
    		for(int j = 0; j < transidlist.size(); ++j)
    			if(AKEY.substring(1, AKEY.length()-4).equals(transidlist.get(j).fromicb_key)) {
    				_new_trans_id = transidlist.get(j).id;
    				break;}
    		if(_new_trans_id != -1) {
				long splitId = db.insertTransSlit(_new_trans_id, _Amount, _new_Cat_id, _new_Project_id, _Note);
				transdata s = new transdata();
				s.id = splitId;
	    		s.fromicb_key = AKEY;
				splitidlist.add(s);
    		}
    	}
    	else if(SPLITTYPE == 4) {
    		_new_Cat_id = -1;
			_transid = db.insertTrans_raw(_Datetime, 0, _Amount, 
					_new_Acc_id, _new_Cat_id, _new_Project_id, 
					_Contact, _Number, _Note, _Desc, balance, _transf_acc_id, 0);
			i.id = _transid;
    		i.fromicb_key = AKEY;
			i.fromicb_payeeid = _Payee_id;
			i.desc = _desc;
			transidlist.add(i);
    		transferdata f = new transferdata();
    		f._from_transid = _transid;
    		f.fromicb_to_transid = _Transferkey;
    		splittransferidlist.add(f);}

    	if(_new_Cat_id == -1) {
    		// Save transfer query for future order
    		transferdata f = new transferdata();
    		f._from_transid = _transid;
    		f.fromicb_to_transid = _Transferkey;
    		transferidlist.add(f);}
    }
    
    /**
     * Adds the currency if no row has this code, otherwise updates its description while keeping
     * the stored code, suffix and digits from columns 2–4. An unknown code falls back to 2
     * fraction digits.
     */
    void savecurr() {
    	if(curname.equals("RUR")) curname = "RUB";
    	
		Cursor cc = db.getCurrencyByISOcode(curname);
		if(cc.getCount() == 0) {
			int digits = 2;
			try {
				digits = Currency.getInstance(curname).getDefaultFractionDigits();
			} catch (IllegalArgumentException e) {}
			db.insertCurrency(curdesc, 
					curname, cursuffix, digits);}
		else {
			cc.moveToFirst();
			db.updateCurrency(cc.getLong(0), curdesc, 
					cc.getString(2), cc.getString(3), cc.getInt(4));}
		cc.close();
    }
    
    /**
     * Stores one exchange rate. The 14-character key holds the source code (0–2), target code
     * (3–5), year (6–9), month (10–11) and day (12–13). Any failure, such as a bad number or a
     * code java.util.Currency does not know, is swallowed by the catch and the rate is skipped.
     */
    void savecurrhist() {
    	try {
    	if(_CURRKEY.length() == 14 && _CURRCOEF.length() != 0) {
    		double rate = new BigDecimal(_CURRCOEF).doubleValue();
    		String fromcurr = _CURRKEY.substring(0, 3);
    		String tocurr = _CURRKEY.substring(3, 6);
    		int _year = Integer.parseInt(_CURRKEY.substring(6, 10));
    		int _month = Integer.parseInt(_CURRKEY.substring(10, 12));
    		int _day = Integer.parseInt(_CURRKEY.substring(12, 14));
    		if(fromcurr.equals("RUR")) fromcurr = "RUB";
    		if(tocurr.equals("RUR")) tocurr = "RUB";

    		// Insert new currency
    		long _fromID, _toID;
    		Cursor cc = db.getCurrencyByISOcode(fromcurr);
    		if(cc.getCount() == 0)
    			_fromID = db.insertCurrency(fromcurr, fromcurr, Currency.getInstance(fromcurr).getSymbol(), Currency.getInstance(fromcurr).getDefaultFractionDigits());
    		else {
    			cc.moveToFirst();
    			_fromID = cc.getLong(0);}
    		cc.close();

    		cc = db.getCurrencyByISOcode(tocurr);
    		if(cc.getCount() == 0)
    			_toID = db.insertCurrency(tocurr, tocurr, Currency.getInstance(tocurr).getSymbol(), Currency.getInstance(tocurr).getDefaultFractionDigits());
    		else {
    			cc.moveToFirst();
    			_toID = cc.getLong(0);}
    		cc.close();

    		// The day is set to 1 before year and month so a current day such as the 31st cannot
    		// roll a shorter target month into the next one. The time of day stays the current
    		// time.
    		Date d = new Date();
    		d.setDate(1);
    		d.setYear(_year - 1900);
    		d.setMonth(_month - 1);
    		d.setDate(_day);
    		db.insertCurrencyRate(_fromID, _toID, rate, d.getTime());
    	}
    	} catch(Throwable ex) {}
    }
    
    /**
     * Payees keep their name so payee_order can match transactions that have no payee id.
     */
    void savepayee() {
        long new_pay_id = db.insertPayee(_desc, _Note, 0);
    	itemdata i = new itemdata();
    	i.id = new_pay_id;
    	i.fromicb_id = _Payee_id;
    	i.desc = _desc;
    	payidlist.add(i);
    }
    
    /**
     * Records the group's file id so savebudgetlist can find the group; `_type` may come from an
     * earlier record.
     */
    void savebudget() {
        long new_budget_id = db.insertBudgetGroup(_desc, _type, -1);
    	itemdata i = new itemdata();
    	i.id = new_budget_id;
    	i.fromicb_id = _Budget_id;
    	budgetidlist.add(i);
    }
    
    /**
     * Adds one category budget to an already saved group. It needs a non-zero category, a known
     * group and a readable group row; a category not in catidlist is stored as -1.
     */
    void savebudgetlist() {
    	if(_Cat_id == 0) return;
    	
    	long budgetgroupid = -1;
    	for(int j = 0; j < budgetidlist.size(); ++j)
    		if(budgetidlist.get(j).fromicb_id == _Budget_id) {
    			budgetgroupid = budgetidlist.get(j).id;
    			break;}
    	if(budgetgroupid == -1) return;
    	
    	Cursor gc = db.getBudgetGroupByID(budgetgroupid);
    	if(!gc.moveToFirst()) { gc.close(); return; }
    	
		long _new_Cat_id = -1;
    	for(int j = 0; j < catidlist.size(); ++j)
    		if(_Cat_id == catidlist.get(j).fromicb_id) {
    			_new_Cat_id = catidlist.get(j).id;
    			break;}
    	
    	// Maps the file frequency to the stored period: 3→4, 4→6, 5→7, 0–2 unchanged, anything
    	// else 0.
    	int period = 0;
    	if(P_FREQUENCY == 0) period = 0;
    	else if(P_FREQUENCY == 1) period = 1;
    	else if(P_FREQUENCY == 2) period = 2;
    	else if(P_FREQUENCY == 3) period = 4;
    	else if(P_FREQUENCY == 4) period = 6;
    	else if(P_FREQUENCY == 5) period = 7;
    	// The group name (column 1) is passed twice.
    	long new_budgetlist_id = db.insertBudget(gc.getString(1), _new_Cat_id, P_BUDGETLIMITALL, period, gc.getString(1), -1);
    	gc.close();

		// Month indexes 0–11 receive the twelve monthly limits in order.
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
    
    /**
     * Links each saved transaction to a payee: by file payee id when it is positive, otherwise by
     * equal name. Then every imported payee gets a template.
     */
    void payee_order() {
    	for(int t = 0; t < transidlist.size(); ++t) {
    		if(transidlist.get(t).fromicb_payeeid > 0) {
    			for(int p = 0; p < payidlist.size(); ++p)
    				if(transidlist.get(t).fromicb_payeeid == payidlist.get(p).fromicb_id) {
    					db.updateTransPayee(transidlist.get(t).id, payidlist.get(p).id);
    					break;}
    		}
    		else {
    			for(int p = 0; p < payidlist.size(); ++p)
    				if(transidlist.get(t).desc.equals(payidlist.get(p).desc)) {
    					db.updateTransPayee(transidlist.get(t).id, payidlist.get(p).id);
    					break;}
    		}
    	}

    	// Set payees templates
    	for(int p = 0; p < payidlist.size(); ++p)
    		db.setPayeeTemplate(payidlist.get(p).id);
    }
    
    /**
     * Rebuilds the project tree. It marks the first entry whose parent id matches no project as
     * level 0. It then passes once per entry, giving each child of a level-l entry level l+1, so
     * any chain reachable from that root gets its depth.
     */
    void proj_order() {
    	Cursor pc = db.getAllProjects();
        if (pc.moveToFirst()) {
        	// Cycle through all parents
        	for(int i = 0; i < projidlist.size(); ++i) {
        		// Only the first root found is used; trees under other roots stay at level -1.
        		boolean isroot = true;
            	for(int j = 0; j < projidlist.size(); ++j)
            		if(projidlist.get(i).fromicb_parent_id == projidlist.get(j).fromicb_id) {
                    	isroot = false;
            			break;}
            	if(isroot) {
                    long fromicb_id = projidlist.get(i).fromicb_id;
                    projidlist.get(i).level = 0;
                    break;}
        	}
            	
        	for(int l = 0; l < projidlist.size(); ++l) {
        		for(int i = 0; i < projidlist.size(); ++i)
        			if(projidlist.get(i).level == l)
        	        	for(int j = 0; j < projidlist.size(); ++j)
        	        		if(projidlist.get(j).fromicb_parent_id == projidlist.get(i).fromicb_id) {
        	        			projidlist.get(j).level = l + 1;
    	        		}}
        	
    		// Column 3 still holds the file parent id. Each row gets the matching entry's new id
    		// as parent and that parent entry's level, so children of the root get level 0.
    		pc.moveToFirst();
        	for(int i = 0; i < pc.getCount(); ++i) {
            	for(int j = 0; j < projidlist.size(); ++j)
            		if(pc.getLong(3) == projidlist.get(j).fromicb_id) {
                		db.updateProject(pc.getLong(0), pc.getString(1), pc.getString(2), 
                    		projidlist.get(j).id, pc.getLong(4), pc.getInt(5), 
                    		projidlist.get(j).level);
            			break;}
        		pc.moveToNext();}
        	pc.close();

        	// Rows still at level -1 (parent unknown, unreached, or the root entry itself) are
        	// deleted, and level-0 rows become top-level with parent 0.
        	pc = db.getAllProjects();
        	pc.moveToFirst();
        	for(int i = 0; i < pc.getCount(); ++i) {
        		// If exist circle references
        		if(pc.getInt(6) == -1)
            		db.deleteProject(pc.getLong(0));
        		// If exist orphan projects
        		else if(pc.getInt(6) == 0)
            		db.updateProject(pc.getLong(0), pc.getString(1), pc.getString(2), 
                		0, pc.getLong(4), pc.getInt(5), pc.getInt(6));
        		pc.moveToNext();}
        }
        pc.close();
    }
    
    /**
     * Same tree rebuild as proj_order, but rows get the parent's level plus one. It then adds
     * Expence and Income roots and hangs level-1 categories under them by type. Nothing runs, not
     * even the root inserts, if the category table is empty.
     */
    void cat_order() {
    	Cursor cc = db.getAllCategory();
        if (cc.moveToFirst()) {
        	// Cycle through all parents
        	for(int i = 0; i < catidlist.size(); ++i) {
        		boolean isroot = true;
            	for(int j = 0; j < catidlist.size(); ++j)
            		if(catidlist.get(i).fromicb_parent_id == catidlist.get(j).fromicb_id) {
                    	isroot = false;
            			break;}
            	if(isroot) {
                    long fromicb_id = catidlist.get(i).fromicb_id;
                    catidlist.get(i).level = 0;
                    break;}
        	}
            	
        	for(int l = 0; l < catidlist.size(); ++l) {
        		for(int i = 0; i < catidlist.size(); ++i)
        			if(catidlist.get(i).level == l)
        	        	for(int j = 0; j < catidlist.size(); ++j)
        	        		if(catidlist.get(j).fromicb_parent_id == catidlist.get(i).fromicb_id) {
        	        			catidlist.get(j).level = l + 1;
    	        		}}
        	
    		cc.moveToFirst();
        	// Column 2 holds the file parent id. Example: root R at level 0 and child A give A
        	// level 1, and A's child B gets level 2 with A's new id as parent.
        	for(int i = 0; i < cc.getCount(); ++i) {
            	for(int j = 0; j < catidlist.size(); ++j)
            		if(cc.getLong(2) == catidlist.get(j).fromicb_id) {
                		db.updateCategory(cc.getLong(0), cc.getString(1), 
                				catidlist.get(j).id, cc.getLong(3), cc.getInt(4), 
                				catidlist.get(j).level+1);
            			break;}
        		cc.moveToNext();}
        	// Both new roots have level 0, so the pass below neither deletes nor moves them.
        	long expid = db.insertCategory("Expence", 0, 0, 2, 0);
        	long incid = db.insertCategory("Income", 0, 0, 1, 0);
        	cc.close();

        	// Column 4 is compared with 1, the type given to the Income row; all other level-1
        	// categories go under Expence.
        	cc = db.getAllCategory();
        	cc.moveToFirst();
        	for(int i = 0; i < cc.getCount(); ++i) {
        		// If exists circle references or orphan categories
        		if(cc.getInt(5) == -1)
            		db.deleteCategory(cc.getLong(0));
        		// Attach top-level categories to the income or expense root
        		else if(cc.getInt(5) == 1)
        			if(cc.getInt(4) == 1)
                		db.updateCategory(cc.getLong(0), cc.getString(1), 
                    			incid, cc.getLong(3), cc.getInt(4), cc.getInt(5));
        			else
                		db.updateCategory(cc.getLong(0), cc.getString(1), 
                    			expid, cc.getLong(3), cc.getInt(4), cc.getInt(5));
        		cc.moveToNext();}
        }
        cc.close();
    }

    /**
     * Runs after all transactions are saved, since a transfer's target may appear later in the
     * file. There is no break, so every transaction with the matching key is linked.
     */
    void transfer_order() {
		for(int j = 0; j < transferidlist.size(); ++j)
			// Search for correct transfer with transaction _to_id(saving in _Transferkey)
			for(int t = 0; t < transidlist.size(); ++t)
				if(transferidlist.get(j).fromicb_to_transid.equals(transidlist.get(t).fromicb_key)) {
					db.insertTransf(transferidlist.get(j)._from_transid, transidlist.get(t).id);
				}

		// Split transfers pair a split line, found by its own key, with the source transaction,
		// then rewrite the split.
		for(int j = 0; j < splittransferidlist.size(); ++j)
			// Search for correct transfer with transaction _to_id(saving in _Transferkey)
			for(int t = 0; t < splitidlist.size(); ++t)
				if(splittransferidlist.get(j).fromicb_to_transid.equals(splitidlist.get(t).fromicb_key)) {
					// Create split transfer
					db.insertSplitTransf(splitidlist.get(t).id, splittransferidlist.get(j)._from_transid);
					
					// Set correct account id for bank transfer
					Cursor tc = db.getTransRaw(splittransferidlist.get(j)._from_transid);
					// Column 4 of the source transaction is its account.
					if(tc.moveToFirst()) {
						long accid = tc.getLong(4);

						Cursor splc = db.getTransSplit(splitidlist.get(t).id);
						if(splc.moveToFirst()) {
							long sprid = splc.getLong(1);
							long spram = splc.getLong(2);
							long splpr = splc.getLong(4);
							String splnote = splc.getString(5);
							// The account id is stored negated in the split's column 3 slot, the
							// same sign rule the file uses for a category that names an account.
							db.updateTransSplit(splitidlist.get(t).id, sprid, spram, -accid, splpr, splnote);
						}
						splc.close();
					}
					tc.close();
				}
    }
	
    /**
     * Does nothing unless the settings tag gave a default code and a currency with that code
     * exists; the row id is stored with commit, which writes synchronously.
     */
    void set_default_curr() {
    	if(_default_curr_isocode.equals("")) return;
    	
    	Cursor cc = db.getCurrencyByISOcode(_default_curr_isocode);
    	if(cc.moveToFirst()) {
    		int _defaultcurrency = cc.getInt(0);

			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putLong("Default_currency", _defaultcurrency);
			editor.commit();}
    	cc.close();
    }
    
    /**
     * Turns every account's stored opening amount into an "Open Balance" transaction, then
     * recalculates each balance. The payee is reused if present, otherwise created.
     */
    void recalc_budgets() {
		Date d = new Date();
		Calendar cal = Calendar.getInstance();
		d.setYear(90);
		d.setMonth(0);
		d.setDate(1);
		// The date is set by setYear(90), January 1 and the current time of day; adding
		// ZONE_OFFSET shifts it by the local zone's standard offset.
		long _Datetime = d.getTime() + cal.get(Calendar.ZONE_OFFSET);
	    Cursor pc = db.getPayeeId("Open Balance");
		long _payeeid;
        if (pc.moveToFirst()) _payeeid = pc.getLong(0);
        else _payeeid = db.insertPayee("Open Balance", "", 0);
        pc.close();

		Cursor acc = db.getAllAccouts(true);
		if(acc.moveToFirst()) do {
			long beginbalance = acc.getLong(5);
			// The opening amount is zeroed after the transaction is added, so recalcAccountBalance
			// counts it once: 1250 becomes a 1250 transaction and a begin balance of 0.
			if(beginbalance != 0) {
				db.insertTrans_raw(_Datetime, _payeeid, 
					beginbalance, acc.getLong(0), 0, 0, "", "", "", 2, beginbalance, 0, 0);
				db.updateAccountBeginBalance((acc.getLong(0)), 0);
			}
			// Runs for every account, including those with no opening amount.
			db.recalcAccountBalance(acc.getLong(0));
		} while(acc.moveToNext());
		acc.close();
    }
}
