/*
 * Imports a QIF text file from external storage into the app database in two background passes.
 * The user picks a file, a character encoding and a date order, and sees a preview of the file's
 * first lines. OK saves the encoding and date order to preferences and starts AccountcreateThread,
 * which scans the file for an !Account header and notes the layout of years and decimal
 * separators. Its handler then either asks for a target account through AccountSelectList, whose
 * result arrives in onActivityResult, or goes straight to TransimportThread. That thread creates
 * missing accounts, payees, categories and projects, inserts transactions and splits, and its
 * handler refreshes the shared name maps in Cash_Organizer before finishing. Both threads report
 * through Handler messages: arg1 is a percentage and arg2 is the shared outcome code res.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.achartengine.util.ImportQIF;

public class ImportQIF_Activity extends Activity {

	protected TextView file_tv, encoding_tv, date_tv, example_tv;	
	/**
	 * Shared database handle taken from Cash_Organizer in onCreate; both worker threads use it
	 * from their own threads.
	 */
	DBAdapter db;
	
	private ImportQIF importQIF;
	
	ProgressDialog	progDialog;
	AccountcreateThread _AccountcreateThread;
	
	ProgressDialog	transprogDialog;
	TransimportThread _TransimportThread;

	/**
	 * Absolute paths of the listed QIF files, in the same order as the names shown in the file
	 * dialog, so a dialog index maps straight to a path.
	 */
	List<String> _pathlist = null;	
	
	/**
	 * Path of the chosen file; the empty string means none is chosen, and the OK button does
	 * nothing until it is set.
	 */
	String qifFileName = "";

	SharedPreferences app_preferences;
	/**
	 * Parser for QIF D lines; every pattern uses dots only, because the import rewrites '/',
	 * apostrophes and spaces in dates to fit them before parsing.
	 */
	SimpleDateFormat dateformatter;

	/**
	 * Names of all accounts, loaded in onCreate and extended by the import thread each time it
	 * creates an account, so a name seen twice in a file yields one account.
	 */
	final ArrayList<String> acclist = new ArrayList<String>();  	

	/**
	 * Outcome code shared between the worker threads and the handlers. 0 means a finished pass,
	 * and for the scan it also means no account section was found. 1 means the scan met an
	 * !Account line, -1 that the file could not be opened or decoded, -3 a read error and -4 a
	 * failure on close. show_example also resets it.
	 */
	int res = 0;

	String[] encStrings;
	Model[] encItems; 
	
	/**
	 * Account chosen in AccountSelectList for files without an account section. It stays 0
	 * otherwise, so records before the first !Account record are booked to account id 0. It is -1
	 * when the result carries no id, and then nothing is inserted at '^' until an !Account record
	 * sets another account.
	 */
	long _QIF_import_Account_id = 0;
	
	/**
	 * Set by the import thread when it inserts a category or project, so trans_handler reloads
	 * only the maps that changed.
	 */
	boolean cat_added = false;
	boolean proj_added = false;
	
	String _codepage;
	int _dateformat;
	
	/**
	 * Where the pre-scan found a four-digit year among the three date parts: 0 none, 1 first, 2
	 * second, 3 third. Only select_dateformat reads it, and it picks yyyy patterns for any nonzero
	 * value present when Yes is pressed.
	 */
	int _yearformatlong;
		
	char delimgr;
	/**
	 * Decimal separator detected by the pre-scan from amounts that end in two digits; it is reset
	 * to 0 at the start of each scan.
	 */
	char delim;

	private static final int ACCOUNT_REQUEST_QIF_IMPORT= 8;	
    
    /**
     * Runs on the main thread, because the handler is built while the activity is constructed. Any
     * message whose arg1 reaches 100 ends the import. The dialog closes, accounts and payees are
     * reloaded, categories and projects are reloaded only if the thread added some, and the
     * activity finishes with RESULT_OK.
     */
    final Handler trans_handler = new Handler() {
    	public void handleMessage(Message msg) {
    		int total = msg.arg1;
    		int t_trf = msg.arg2;
    		transprogDialog.setProgress(total);
    		if (total >= 100){
    			transprogDialog.dismiss();
    			_TransimportThread.setState(AccountcreateThread.STATE_DONE);
    			reload_accounts();
    			reload_payee();
    			if (cat_added) reload_category();
    			if (proj_added) reload_project();
    			setResult(RESULT_OK);
    			finish();	
    		}
    	}
    };

    /**
     * Receives the pre-scan's progress. At 100 it reads res, so the thread must write res before
     * sending that message, as both run and send_done do.
     */
    final Handler account_handler = new Handler() {
    	public void handleMessage(Message msg) {
    		int total = msg.arg1;
    		int t_res = msg.arg2;
    		progDialog.setProgress(total);
    		if (total >= 100){
    			progDialog.dismiss();
    			_AccountcreateThread.setState(AccountcreateThread.STATE_DONE);
    			// no account section in the file: ask for the target account
    			if (res == 0){
    				select_account();
    			} else {
    				// Any nonzero res, the negative error codes included, starts the import
    				// directly.
    				do_import_trans();
    			}
    		}
    	}
    };
        

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_qif);
        
        createListeners();

        file_tv = (TextView)findViewById(R.id.FileTextView);
        encoding_tv = (TextView)findViewById(R.id.EncodingTextView);
        // Here encStrings holds the date-format labels; select_encoding uses a local array of the
        // same name for encodings.
        encStrings = getResources().getStringArray(R.array.dateformats);
        date_tv = (TextView)findViewById(R.id.DateTextView);
        example_tv = (TextView)findViewById(R.id.example_textView);
    	
    	// db and app_preferences are shared objects held by Cash_Organizer; this activity only
    	// borrows them.
    	db = Cash_Organizer.db;
		Cursor acc;
		acc = db.getAllAccouts(true);
		if (acc.moveToFirst()){
			do{
				acclist.add(acc.getString(1));
			} while (acc.moveToNext());
			acc.moveToFirst();
		}	
    	
		acc.close();
    	app_preferences = Cash_Organizer.app_preferences;
    	
    	// Encoding and date order come from preferences, defaulting to CP1251 and index 0 (day
    	// first); OK writes them back.
    	_codepage = app_preferences.getString("QIF_encoding", "CP1251");
    	encoding_tv.setText(_codepage);
    	_dateformat = app_preferences.getInt("QIF_dateformat", 0);
    	date_tv.setText(encStrings[_dateformat]);
    	// The index follows the same mapping as select_dateformat: 0 is day first, 1 is year first
    	// and any other value is month first. Two-digit years are assumed here.
    	if (_dateformat == 0){
    		dateformatter = new SimpleDateFormat("dd.MM.yy");
    	} else if (_dateformat ==1) {
    		dateformatter = new SimpleDateFormat("yy.MM.dd");
    	} else {
    		dateformatter = new SimpleDateFormat("MM.dd.yy");
    	}
    	// No four-digit year is known until the pre-scan has run.
    	_yearformatlong = 0;
    	
    	Button bDone = (Button)findViewById(R.id.bOK);
    	bDone.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				// Preferences are committed before the scan starts, so the chosen settings are
				// kept even if the import later fails.
				if (!qifFileName.equals("")){
					SharedPreferences.Editor ed = app_preferences.edit();
					ed.putString("QIF_encoding", _codepage);
					ed.putInt("QIF_dateformat", _dateformat);
					ed.commit();
					Intent intent = new Intent();
			        setResult(RESULT_OK, intent);
					progDialog = new ProgressDialog(ImportQIF_Activity.this);
			        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        progDialog.setMessage(getString(R.string.Importing_QIF_file_Please_wait));
			        progDialog.setProgress(0);
			        progDialog.show();
			        // The scan thread reports to account_handler, which later starts the second
			        // pass.
			        _AccountcreateThread = new AccountcreateThread(account_handler);
			        _AccountcreateThread.setFile(qifFileName);
			        _AccountcreateThread.start();
				}			
			}
    	});
    	
    	Button bCancel = (Button)findViewById(R.id.bCancel);
    	bCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	setResult(RESULT_CANCELED);
		        finish();	        	
	        }
    	});    	
}	
    	
    	/**
    	 * Hooks the three setting rows to their pickers. The file picker opens only when external
    	 * storage is mounted; otherwise the tap does nothing.
    	 */
    	void createListeners(){    
    		LinearLayout file_ll = (LinearLayout)findViewById(R.id.FileLinearLayout); 
    		LinearLayout encoding_ll = (LinearLayout)findViewById(R.id.EncodingLinearLayout); 
    		LinearLayout date_ll = (LinearLayout)findViewById(R.id.DateLinearLayout);

    		file_ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
	    			if (isExternalStorageAvail()){
	    				select_QIF_file();
	    			}
				}
    		});
    		
    		encoding_ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
	    			select_encoding();
				}
    		});

    		date_ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					select_dateformat();
				}
    		});
    		
    	}
    	
    
    
    /**
     * First pass: reads the whole file once without writing to the database. It learns whether the
     * file has an account section and how its dates and amounts are laid out, and its result is
     * the value of res in the final message.
     */
    private class AccountcreateThread extends Thread {
        
        Handler mHandler;
        
        int mState;
        int total;
        
        String fileName;
        
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        
        AccountcreateThread(Handler h) {
            mHandler = h;
        }
        
        public void setState(int state) {
        	mState = state;
        }
        
    	public void setFile(String filename){
    		fileName = filename;
    	}
        
        public void run() {
        	mState = STATE_RUNNING;  
        	long progress = 0;
        	String readString = new String();
        	
            File queryQIF = new File(fileName);
            // Length in bytes, used only as the progress denominator. An empty file yields no
            // lines, so the division by a zero length is never reached.
            long iLen = queryQIF.length();
            
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(queryQIF);
            } catch (FileNotFoundException e) {
                res = -1;
				e.printStackTrace();
				// The completion message is still sent so that the handler closes the progress
				// dialog.
				send_done(mHandler);
				return;
            }
            
            BufferedReader buf = null;
			try {
				// Throws when the runtime does not support the chosen encoding name.
				buf = new BufferedReader(new InputStreamReader(fis, _codepage));
			} catch (UnsupportedEncodingException e) {
				res = -1;
				e.printStackTrace();
				send_done(mHandler);
				return;
			}
                   
			res = 0;
			try{                        				
				delim = 0;
		while ((readString = buf.readLine()) != null) {
			// Progress counts decoded characters without line breaks against a length in bytes, so
			// the percentage is only an estimate; the final message is the one that reports 100.
			progress += readString.length();
			Message msg = mHandler.obtainMessage();
    		msg.arg1 = (int)(progress * 100 / iLen);
    		mHandler.sendMessage(msg);
			if (readString.length() == 0) continue;
			// Only a line that is exactly !Account after trimming counts here, while the import
			// pass acts on any line that contains it.
			if (readString.trim().equals("!Account")){
				res = 1;
			}
	        // A date such as D12/31/1998 splits on non-digits into 12, 31 and 1998, so the third
	        // part has four digits and _yearformatlong becomes 3. A later date line changes the
	        // value only if it also has a four-digit part.
	        if (readString.charAt(0) == 'D'){
	        	String dateStr = readString.substring(1);
	        	String dateParts[] = dateStr.split("\\D");
	        	if (dateParts.length == 3){
	        		if (dateParts[0].length() == 4){
	        			_yearformatlong = 1;
	        		} else if (dateParts[1].length() == 4){
	        			_yearformatlong = 2;
	        		} else if (dateParts[2].length() == 4){
	        			_yearformatlong = 3;
	        		}
	        	}
		        continue;
	        }
			// For T1,234.56 the parts are 1, 234 and 56. The last part has two digits, so the
			// separator is taken three characters from the end, which gives '.'.
			if (readString.charAt(0) == 'U' || readString.charAt(0) == 'T'){
	        	String amountStr = readString.substring(1);
	        	String amountParts[] = amountStr.split("\\D");
	        	if (amountParts.length >= 2){
	            	if (amountParts[amountParts.length-1].length() == 2){
	            		delim = amountStr.charAt(amountStr.length()-3);
	            	}
	        	}
	        	continue;
	        }
		}
			} catch (IOException e) {
				res = -3;
				e.printStackTrace();
			} finally {
				// buf is always set by this point, since both failures above return early.
				try {
					buf.close();
				} catch (IOException e) {
					res = -4;
       			    e.printStackTrace();
				}
			}   
			// The final message carries 100 and res, and the handler uses them to choose the next
			// step.
			Message msg = mHandler.obtainMessage();
    		msg.arg1 = 100;
    		msg.arg2 = res;
    		mHandler.sendMessage(msg);
        }
    };
    
    
    /**
     * Shows the start of the chosen file, decoded with the current encoding, so the user can judge
     * whether that encoding is right; it runs again whenever the encoding changes. On an open or
     * decoding failure it returns and leaves the old preview in place.
     */
    private void show_example(){
	        File queryQIF = new File(qifFileName);
	        
	        FileInputStream fis = null;
	        try {
	            fis = new FileInputStream(queryQIF);
	        } catch (FileNotFoundException e) {
	            res = -1;
				e.printStackTrace();
				return;
	        }
	        
	        BufferedReader buf = null;
			try {
				buf = new BufferedReader(new InputStreamReader(fis, _codepage));
			} catch (UnsupportedEncodingException e) {
				res = -1;
				e.printStackTrace();
				return;
			}
                              
			res = 0;
			try{
	        	String readString = new String();
	        	String exampleString = new String();
	        	int i = 0;
		        while ((readString = buf.readLine()) != null) {
		        	exampleString += readString + "\n";
		        	// The counter is tested after each line is appended, so up to 102 lines are
		        	// shown.
		        	if (i++ > 100) break;
		        }
		        example_tv.setText(exampleString);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}                     
    }
       
    /**
     * Tells the user that a target account is needed; closing the message opens the account list.
     */
    private void select_account(){
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);  	
		dlg.setMessage(getString(R.string.Select_Account));
		dlg.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
	    		do_select_account();
			}
		});
		dlg.show();	    		
    }

	/**
	 * The result returns to onActivityResult with request code ACCOUNT_REQUEST_QIF_IMPORT.
	 */
	private void do_select_account(){
		Intent i = new Intent(ImportQIF_Activity.this, AccountSelectList.class);
		i.putExtra("_id", 0);
		startActivityForResult(i, ACCOUNT_REQUEST_QIF_IMPORT);		
	}
	    	
    
    /**
     * Starts the second pass with its own dialog. It is reached either from account_handler or
     * after the user has picked an account.
     */
    private void do_import_trans(){    	
	    transprogDialog = new ProgressDialog(ImportQIF_Activity.this);
	    transprogDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
	    transprogDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    transprogDialog.setMessage(getString(R.string.Importing_QIF_file_Please_wait));
	    transprogDialog.setProgress(0);
	    transprogDialog.show();
	    _TransimportThread = new TransimportThread(trans_handler);
	    _TransimportThread.setFile(qifFileName);
	    _TransimportThread.start();
    }
    
    /**
     * Second pass: reads the file record by record and writes it to the database. Lines are read
     * into readString. When an inner loop meets a line it does not handle, it jumps back to
     * nextLine with that line still held, so the outer loop dispatches it. Lines of sections other
     * than !Account and !Type:Bank are read past one at a time.
     */
    private class TransimportThread extends Thread {
        
        Handler mHandler;
        
        int mState;
        int total;
        
        String fileName;
        
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        
        TransimportThread(Handler h) {
            mHandler = h;
        }
        
        public void setState(int state) {
        	mState = state;
        }
        
    	public void setFile(String filename){
    		fileName = filename;
    	}
        
        public void run() {
        	mState = STATE_RUNNING;  
        	long progress = 0;
        	String readString = new String();
        	
            File queryQIF = new File(fileName);
            long iLen = queryQIF.length();
            
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(queryQIF);
            } catch (FileNotFoundException e) {
                res = -1;
				e.printStackTrace();
				send_done(mHandler);
				return;
            }
            
            BufferedReader buf = null;
			try {
				buf = new BufferedReader(new InputStreamReader(fis, _codepage));
			} catch (UnsupportedEncodingException e) {
				res = -1;
				e.printStackTrace();
				send_done(mHandler);
				return;
			}
                   
			res = 0;
			try{
	        	// _num holds the account name from the N line of an !Account record.
	        	String _num = new String();	
	        	long _accId = 0;
	        	long _projId = 0;
	        	long _catId = 0;
	        	
	        	// -1 means the current record is not a transfer; otherwise the value is the id of
	        	// the account named in brackets in its category.
	        	long _to_accId = -1;

	        	long _parId_Ex = 0;
	        	long _parId_In = 0;
	        	long _parId = 0;
	        	int	 _parLevel = 0;

	        	// Ids of the top-level Expence and Income categories. New category paths are hung
	        	// under one of them according to the sign of the amount, and each id stays 0 if
	        	// its category is missing.
	        	Cursor C = db.getCategoryId("Expence");
	        	if (C.moveToFirst()){
	        		_parId_Ex = C.getLong(0);
	        	}
	        	C.close();
	        	C = db.getCategoryId("Income");
	        	if (C.moveToFirst()){
	        		_parId_In = C.getLong(0);
	        	}
	        	C.close();
	        	
	    		// Date of the current record. It starts as the import time and keeps the last
	    		// parsed date when a D line fails to parse.
	    		Date d = new Date();
	        	
		        // Transactions go to the account the user chose until an !Account record names
		        // another.
		        _accId = _QIF_import_Account_id;
		        
		        String _cat = "";
		        String _proj = "";
		        
		        String[] cat_split;
		        Cursor P;
		        
		        // The first line is read before the loop, and each branch reads its own next line,
		        // so the loop body never reads on entry.
		        readString = buf.readLine();
		        // "continue nextLine" handles the line held in readString again at the top
		        nextLine:
				while (readString != null) {
					progress += readString.length();
					Message msg = mHandler.obtainMessage();
		    		msg.arg1 = (int)(progress * 100 / iLen);
		    		mHandler.sendMessage(msg);
				
			        if (readString.contains("!Option:AutoSwitch")){
						readString = buf.readLine();
				        continue;
			        }
			        if (readString.contains("!Clear:AutoSwitch")){
						readString = buf.readLine();
				        continue;
			        }
			        if (readString.contains("!Account")){
		        	    _num = "";
		        	    // Reads account records until the next header. At '^' the named account is
		        	    // created, or looked up by name if acclist already has it, and it becomes
		        	    // the account for the following transactions.
		        	    while (true) {
		        	    	readString = buf.readLine();
		        	    	if (readString == null) continue nextLine;
		        	    	progress += readString.length();
		        	    	if (readString.length() == 0) continue;
		        	    	if (readString.charAt(0) == 'N'){
		        	    		_num = readString.substring(1);
		        	    		continue;
		        	    	}
		        	    	if (readString.charAt(0) == 'T'){
		        	    		// account type is read but not used
		        	    		readString.substring(1);
		        	    		continue;
		        	    	}
		        	    	if (readString.charAt(0) == '^'){
		        	    		if (!acclist.contains(_num)){
		        	    			_accId = db.insertAccount(_num, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
		        	    			acclist.add(_num);
		        	    		} else {
		        	    			Cursor acc = db.getAccoutId(_num);
		        	    			acc.moveToFirst();
		        	    			_accId = acc.getLong(0);
		        	    			acc.close();
		        	    		}
		        	    		_num = "";
		        	    		continue;
		        	    	}
		        	    	// A header line ends the account block and is handed back, still held
		        	    	// in readString, to the outer loop.
		        	    	if (readString.charAt(0) == '!'){
		        	    		continue nextLine;
		        	    	}
		        	    }
			        }
		            // Each line of a bank section is one field of a transaction record; the fields
		            // collect in the locals below until '^' writes the record.
		            if (readString.contains("!Type:Bank")){
			        	
		        	    // _payeeId starts at 0 for the first record and is set to -1 after each
		        	    // record, so from the second record on, a record without a P line is saved
		        	    // with -1.
		        	    long _payeeId = 0;
		        	    String _contact = "";
		        	    String _number = "";
		        	    String _note = "";
		        	    long _amount = 0;

		        		long _transId = -1;

		        		int _status = 0;

        	    		_note = "";
		        	    _projId = 0;
		        	    _catId = 0;
		        						        	    
			        	while (true) {
			        		readString = buf.readLine();
			        		if (readString == null) continue nextLine;
				        	progress += readString.length();
					        msg = mHandler.obtainMessage();
				    		msg.arg1 = (int)(progress * 100 / iLen);
				    		mHandler.sendMessage(msg);
				    		if (readString.length() == 0) continue;
				        	
				        	if (readString.charAt(0) == 'D'){ 
					        	try {
				        			// Separators are turned into dots so that the dot patterns of
				        			// dateformatter match. With a month-first format, D1/ 5'98
				        			// becomes 1.05.98, which is 5 January 1998.
				        			d = dateformatter.parse(readString.substring(1).replace('\'','.').replace(' ','0').replace('/','.'));
				        	    } catch (ParseException e) {
				        			e.printStackTrace();
				        			continue;
				        	    }
			        	    	Calendar cal =  Calendar.getInstance();
			        	    	// Adding the default zone's standard offset turns local midnight
			        	    	// into midnight UTC in the stored milliseconds; ZONE_OFFSET does
			        	    	// not include daylight saving.
			        	    	d.setTime(d.getTime()+ cal.get(Calendar.ZONE_OFFSET));
				        		continue;
				        	}

		        	    	if (readString.charAt(0) == 'P'){ 
				        		// Payees are matched by exact name and created the first time they
				        		// appear.
				        		Cursor Payee = db.getPayeeId(readString.substring(1));
				        		if (Payee.getCount() == 0){		//new Payee
				        			Payee.close();
				        			_payeeId = db.insertPayee(readString.substring(1), "", 0);			        				
			        				} else {
				        			Payee.moveToFirst();
			        				_payeeId = Payee.getLong(0);					        					
			        				Payee.close();
			        			} 
						        continue;
				        	}
				        	
						// Amounts become a whole number of hundredths by joining all digit groups.
						// T-1,234.56 splits into an empty part, 1, 234 and 56, giving 123456 and
						// then -123456. T100 has no two-digit last group, so 00 is appended,
						// giving 10000.
						if (readString.charAt(0) == 'U' || readString.charAt(0) == 'T'){
				        	String amountStr = readString.substring(1);
				        	String amountParts[] = amountStr.split("\\D");
				        	String digits = new String();
				        	if (amountParts[amountParts.length-1].length() == 2){
					        	for (String part : amountParts){
					        		digits += part;
					        	}
				        	} else {
					        	for (String part : amountParts){
					        		digits += part;
					        	}
					        	digits += "00";
				        	}
				        	_amount = Long.parseLong (digits);
				        	if (amountStr.charAt(0) == '-') _amount = -_amount;
				        	continue;
				        }
				if (readString.charAt(0) == 'M'){
			        		_note = readString.substring(1);
			        		continue;
				}

			        	if (readString.charAt(0) == 'N') {
					        		_number = readString.substring(1);
					        		continue;
					    }

			        	// The cleared status maps blank to 0, * to 1 and X to 2; any other mark
			        	// keeps the previous value.
			        	if (readString.charAt(0) == 'C') { 
			        			if (readString.substring(1).trim().equals("")){
			        				_status = 0;
			        			} else if (readString.substring(1).trim().equals("*")){
			        				_status = 1;
			        			} else if (readString.substring(1).trim().equals("X")){
			        				_status = 2;
			        			}
			        			continue;
			        			}					        		

				        	// An empty A line leaves any address set by earlier lines of the same
				        	// record.
				        	if (readString.charAt(0) == 'A'){
				        		if (!readString.substring(1).equals("")){
					        		_contact = readString.substring(1);
				        		}
					        	continue;
				        	}
				        	
						// An L line holds a category and an optional project as category/project,
						// each a colon-separated path; for Food:Lunch/Trip the category path is
						// Food:Lunch and the project is Trip. The sign of the amount picks the
						// Expence or Income root, so the T line must come before L for a negative
						// amount to be filed under Expence.
						if (readString.charAt(0) == 'L'){
	        		        		Cursor C1;
	        		        		
						        	_cat = "";
						        	_proj = "";
						        	int k = readString.indexOf('/',0);
						        	if (k  == -1){
						        		_cat = readString.substring(1);
						        	} else {
								        Pattern p = Pattern.compile("/", Pattern.LITERAL);
								        // The -1 limit keeps trailing empty parts, so "Food/"
								        // still yields two entries and l_split[1] exists.
								        String[] l_split = p.split(readString.substring(1), -1);
								        _cat = l_split[0];
								        _proj = l_split[1];
						        	}

									_parLevel = 1;
									
									if (_amount < 0){
										_parId = _parId_Ex; 
									} else {
										_parId = _parId_In; 
									}
	
									_to_accId = -1;
						        	if (!_cat.equals("")){
						        		// A category written as [Name] is a transfer to the
						        		// account Name, which is created if needed; the record
						        		// then gets no category from this line.
						        		if ((_cat.indexOf('[') == 0) && (_cat.indexOf(']') == _cat.length()-1)){
						        			String to_acc = _cat.substring(1, _cat.length()-1);
						        			if (!acclist.contains(to_acc)){
									        	_to_accId = db.insertAccount(to_acc, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);			        				
									        	acclist.add(to_acc);
						        			} else {
							        			Cursor acc = db.getAccoutId(to_acc);
							        			acc.moveToFirst();
							        			_to_accId = acc.getLong(0);					        					
							        			acc.close();
						        			}			        			
						        		} else {
								        	// Each path segment is looked up by name alone. A
								        	// missing segment is created under the previous one at
								        	// the next level, with 0 for expense or 1 for income
								        	// as the fourth argument. An existing one becomes the
								        	// parent, at its own level plus one. For Food:Lunch
								        	// with no Food yet, Food is added at level 1 under the
								        	// root, Lunch at level 2 under Food, and Lunch's id
								        	// becomes the category.
								        	cat_split = _cat.split(":");
							        		for (String curCat : cat_split){
							        			C1 = db.getCategoryId(curCat);
							        			if (C1.getCount() == 0){	//new category
							        				C1.close();
							        				if (_amount < 0){
							        					_parId = db.insertCategory(curCat, _parId, 0, 0, _parLevel);
							        				} else {
							        					_parId = db.insertCategory(curCat, _parId, 0, 1, _parLevel);
							        				}
							        				_parLevel++;
							        				cat_added = true;
							        		} else {
							        			C1.moveToFirst();
							        			_parId = C1.getLong(0);
							        			_parLevel = C1.getInt(1) + 1;
							        			C1.close();
							        		} 			        		
							        	}
							        	_catId = _parId;
						        		}
						        	}
				        	
						        	// Projects use the same path walk, but they start from no
						        	// parent at level 0.
						        	_parId = 0;
									_parLevel = 0;
									
						        	if (!_proj.equals("")){
							        	String[] proj_split = _proj.split(":");
						        		for (String curProj : proj_split){
						        			P = db.getProjectId(curProj);
						        			if (P.getCount() == 0){		//new Project
						        				P.close();
						        				_parId = db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
						        				_parLevel++;
						        				proj_added = true;
						        			} else {
						        				P.moveToFirst();
						        				_parId = P.getLong(0);
						        				_parLevel = P.getInt(1) + 1;
						        				P.close();
						        			}
						        		}
						        	}
	        		        		// With no project part, _parId is still 0 here, so the record
	        		        		// gets no project.
	        		        		_projId = _parId;
	        		        		continue;
	        				}
			        
						if (readString.charAt(0) == '^'){
							// With no target account (-1), the record is not saved.
							if (_accId == -1){
							} else {					        			
	        		    		if (_to_accId == -1){			//This isn't transfer 
				        				db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId, _projId, 
						        			_contact, _number, _note, _status, 0, 0, 0);	
				        			} else if (_accId == _to_accId){
									 	// A transfer to the record's own account is saved as a
									 	// plain entry with category 0.
									 	db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, 0, _projId, 
						        			_contact, _number, _note, _status, 0, 0, 0);									 	
				        			} else {
									 	// A transfer to another account passes -1 as the category
									 	// and the target account id as the twelfth argument.
									 	db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -1, _projId, 
						        			_contact, _number, _note, _status, 0, _to_accId, 0);									 	
				        			}		        	    	    		
	        		        		}
	        		        		
				            		// Per-record fields and the transfer target are cleared for the
				            		// next record, while the date is left as it is.
				            		_note = "";
				            		_payeeId = -1;
				            		_contact = "";
				            		_number = "";

				            		_projId = 0;
				            		_catId = 0;

						        	_status = 0;
		        				
						        	_amount = 0;
						        	_to_accId = -1;
						        	continue;
	        					}
	        				
				        		// A split record: the fields read so far are saved as one
				        		// transaction with category -2, and its id links each split row
				        		// inserted below. The loop then reads S (category and project), E
				        		// (memo) and $ (amount) lines and inserts a split at each $, until
				        		// it meets '^', a header or the end of the file.
				        		if (readString.charAt(0) == 'S'){
				        			_transId = db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -2, _projId, 
		        			_contact, _number, _note, _status, 0, 0, 0);					        			
					        	// the first split line is the current one
					        	for (; readString != null; readString = buf.readLine()) {
						        	progress += readString.length();
						        	if (readString.length() == 0) continue;
						        	
						        	// Split categories follow the rules of L lines, except that a
						        	// transfer is stored as the negated account id in _catId. The
						        	// sign test uses _amount, which is the record total for the
						        	// first split and the previous split's amount after that.
						        	if (readString.charAt(0) == 'S'){
						        		Cursor C1;
								        _parLevel = 1;
								        
								        _cat = "";
								        _proj = "";
								    	_parId = 0;
											
								        int k = readString.indexOf('/',0);
								        if (k  == -1){
								        	_cat = readString.substring(1);
								        } else {
								        	Pattern p = Pattern.compile("/", Pattern.LITERAL);
								        	String[] l_split = p.split(readString.substring(1), -1);
								        	_cat = l_split[0];
								        	_proj = l_split[1];
								        }
	
										if (_amount < 0){
											_parId = _parId_Ex; // Migrate to Expense
										} else {
											_parId = _parId_In; // Migrate to Income
										}
	
									    if (!_cat.equals("")){
									    		if ((_cat.indexOf('[') == 0) && (_cat.indexOf(']') == _cat.length()-1)){
									        			String to_acc = _cat.substring(1, _cat.length()-1);
									        			if (!acclist.contains(to_acc)){
										        			_to_accId = db.insertAccount(to_acc, "", Cash_Organizer._defaultcurrency, 0, 0, 0, false, 0);
										        			acclist.add(to_acc);
									        			} else {
										        			Cursor acc = db.getAccoutId(to_acc);
										        			acc.moveToFirst();
										        			_to_accId = acc.getLong(0);					        					
										        			acc.close();
									        			}			        			
									        			// For a target account with id 7 the split gets
									        			// category -7.
									        			_catId = -_to_accId;
									    		} else {
										    		cat_split = _cat.split(":");
									        		for (String curCat : cat_split){
									        			C1 = db.getCategoryId(curCat);
									        			if (C1.getCount() == 0){		//new category
									        				C1.close();
									        				if (_amount < 0){
									        					_parId = db.insertCategory(curCat, _parId, 0, 0, _parLevel);
									        				} else {
									        					_parId = db.insertCategory(curCat, _parId, 0, 1, _parLevel);
									        				}
									        				_parLevel++;
									        				cat_added = true;
									        			} else {
									        				C1.moveToFirst();
									        				_parId = C1.getLong(0);
									        				_parLevel = C1.getInt(1) + 1;
									        				C1.close();
									        			} 			        		
									        		}
									        		_catId = _parId;
									    		}
									    	}
		
									    _parId = 0;
									    _parLevel = 0;
									    if (!_proj.equals("")){
									        String[] proj_split = _proj.split(":");
									        for (String curProj : proj_split){
									          P = db.getProjectId(curProj);
									          if (P.getCount() == 0){		//new Project
									            	P.close();
									            	_parId = db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
									            	_parLevel++;
									            	proj_added = true;
									          }	else {
									             P.moveToFirst();
									             _parId = P.getLong(0);
									             _parLevel = P.getInt(1) + 1;
									             P.close();
									          } 			        		
									    	}
									    }
									    _projId = _parId;
						        	}
										if (readString.charAt(0) == 'E'){
						        		_note = readString.substring(1);
						        		continue;
						        		}

						        	// Split amounts join every digit group without appending 00,
						        	// so $-12.50 gives 1250 and then -1250. The split row takes
						        	// the category, project and memo set most recently.
						        	if (readString.charAt(0) == '$'){
						        		String amountStr = readString.substring(1);
							            String amountParts[] = amountStr.split("\\D");
							            String digits = new String();
						            	for (String part : amountParts){
						            		digits += part;
						            	}
							            _amount = Long.parseLong (digits);
						            	if (amountStr.charAt(0) == '-') _amount = -_amount;
							            
							            db.insertTransSlit(_transId, _amount, _catId, _projId, _note);
		    		        			continue;			        				    		        		
						        		}
						        	
						        	// The closing '^' or header line is consumed here; the record
						        	// loop resumes by reading the line after it.
						        	if (readString.charAt(0) == '^') {
										break;
						        		}
				        		
						        	if (readString.charAt(0) == '!') {
		            					break;
						        		}				        		
					        	}			        			
					        	// the split record's fields are cleared as at "^"
					        	_note = "";
					        	_payeeId = -1;
					        	_contact = "";
					        	_number = "";
					        	_projId = 0;
					        	_catId = 0;
					        	_status = 0;
					        	_amount = 0;
					        	_to_accId = -1;
				        		continue;
				        	}

						// A header inside a bank section ends the section and is handed back to
						// the outer loop.
						if (readString.charAt(0) == '!'){
							continue nextLine;
							}
		            }
		            } 
		            // Lines that no branch handles, such as those of other !Type sections, are
		            // passed over here.
		            readString = buf.readLine();
			}
			} catch (IOException e) {
				res = -3;
				e.printStackTrace();
			} finally {
				try {
					buf.close();
				} catch (IOException e) {
					res = -4;
	       			    e.printStackTrace();
				}
			}   
			// Sent both on success and after read errors, so trans_handler finishes the activity
			// once the thread gets this far.
			Message msg = mHandler.obtainMessage();
    		msg.arg1 = 100;
    		msg.arg2 = res;
    		mHandler.sendMessage(msg);
        }
    };
    
   	/**
   	 * Opens the file picker, or shows a message when external storage is unavailable.
   	 */
   	void importQIF(){        	
	        
			if (isExternalStorageAvail()){
				select_QIF_file();
			} else {
				Toast.makeText(ImportQIF_Activity.this, getString(R.string.External_storage_is_not_available), Toast.LENGTH_SHORT).show();        				
			}
    }
    	
    /**
     * Posts the completion message for early exits, so the waiting handler still closes its dialog
     * and moves on.
     */
    private void send_done(Handler h){
    	Message msg = h.obtainMessage();
    	msg.arg1 = 100;
    	msg.arg2 = res;
    	h.sendMessage(msg);
    }

    private boolean isExternalStorageAvail(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);        	
    }
        	
	/**
	 * Lists QIF files in the external storage root and lets the user choose one. It returns as
	 * soon as the dialog is shown, with -1 only when no file was found; the choice itself reaches
	 * qifFileName through the dialog callbacks.
	 */
	int select_QIF_file(){        	    	
    	int ret = 0;
    	
    	_pathlist = new ArrayList<String>(); 
    	_pathlist.clear();  
    	File sdcard = Environment.getExternalStorageDirectory();
    	String destpath = sdcard.getAbsolutePath();
    	File m_CurrentDirectory = new File(destpath); 	    	

    	FilenameFilter filter = new FilenameFilter() {
    		@Override
    		public boolean accept(File dir, String filename) {
    	    	File sel = new File(dir, filename);
    	    // The test is a substring match in all-lower or all-upper case, so a name such as
    	    // a.qif.txt also passes.
    	    return filename.contains(".qif") || filename.contains(".QIF");
        	}
    	};

    	File[] fileList = m_CurrentDirectory.listFiles(filter);
    	
    	if (fileList == null || fileList.length == 0){        			
    		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);  	
    		dlg.setTitle(getString(R.string.Warning));
    		dlg.setIcon(android.R.drawable.ic_dialog_alert);
    		dlg.setMessage(getString(R.string.No_backup_files_on_SD_card));
    		dlg.setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface arg0, int arg1) {
    			}
    		});
    		dlg.show(); 
	    ret = -1;
    	} else {
	    CharSequence[] items = new CharSequence[fileList.length];
    	
	    if (fileList.length != 0){        				        			
	        for (int i = 0; i < fileList.length; i++) {
	        	items[i] = fileList[i].getName();
	        	_pathlist.add(fileList[i].getAbsolutePath());
	    		}
	    	} 
	    
	    final String prevFileName = qifFileName;
	    // The first file is preselected, so Yes without a tap picks it; No restores the name held
	    // before the dialog opened.
	    qifFileName = _pathlist.get(0);
		final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    alt_bld.setCancelable(false);
	    alt_bld.setTitle(getString(R.string.Files));
	    alt_bld.setPositiveButton(getString(R.string.Yes),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    				// qifFileName has been set
	    				file_tv.setText(qifFileName);
	    				show_example();
	    			}
	    		});
	    alt_bld.setNegativeButton(getString(R.string.No),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
		    			qifFileName = prevFileName;
		    			dialog.cancel();
	    			}
	    		});
	    alt_bld.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	            	// Each tap replaces the chosen path at once; Yes only displays it and loads
	            	// the preview.
	            	ImportQIF_Activity.this.qifFileName = _pathlist.get(item);
	            }
	       });
	    AlertDialog alert = alt_bld.create();
	    alert.show();	         	    
  }
    	
    	return ret;
    }
    
    /**
     * Index of the last chosen encoding, used to preselect it when the dialog opens again.
     */
    int selencoding = 0;
    
    /**
     * Builds the encoding list from entries of the form name, newline, description, and skips
     * entries that do not split into exactly two parts. The tapped index is applied to the same
     * array, so the two line up only while every entry has two parts. A choice updates _codepage
     * and refreshes the preview.
     */
    int select_encoding(){      
        
	    // This local array shadows the field of the same name, which holds the date formats.
	    String encStrings[] = getResources().getStringArray(R.array.encodings);
		encItems = new Model[encStrings.length];
	    	
	    final EncodeAdapter adapter = new EncodeAdapter(this, 0);
	    
	    for(String _s : encStrings){
	    	String[] esplit = _s.split("\n");
	    	if (esplit.length == 2) {
	    		adapter.addItem(esplit[0], esplit[1], _codepage.equals(esplit[0]));
	    		}
	    	}
	        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        alt_bld.setCancelable(true);
	        alt_bld.setTitle(getString(R.string.Encoding));
	        alt_bld.setSingleChoiceItems(adapter, selencoding, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	            	selencoding = item;
	            	String[] esplit = encStrings[selencoding].split("\n");
	            	if (esplit.length == 2) {
	            		_codepage = esplit[0];
	            		encoding_tv.setText(_codepage);
	    				show_example();
	            		}
	            	dialog.dismiss();
	            }
	       });
	    	AlertDialog alert = alt_bld.create();
	    	alert.show();	         	            	                                	
    	
    	return 0;
    }    	

    /**
     * Lets the user pick the date order. The list always opens on the first entry, but Yes applies
     * selpos, which keeps the last tap across dialogs. Four-digit year patterns are used when
     * _yearformatlong is nonzero at the moment Yes is pressed.
     */
    int select_dateformat(){      
        	
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setCancelable(false);
        alt_bld.setTitle(getString(R.string.Date_format));
        alt_bld.setPositiveButton(getString(R.string.Yes),
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				// encStrings here is the field holding the date-format labels.
        				date_tv.setText(encStrings[selpos]);
        				_dateformat = selpos;
        				
        		    	if (_dateformat == 0){
        		    		if (_yearformatlong == 0){
        		    			dateformatter = new SimpleDateFormat("dd.MM.yy");        			
        		    		} else {
        		    			dateformatter = new SimpleDateFormat("dd.MM.yyyy");        			        		    			
        		    		}
        		    	} else if (_dateformat ==1) {
        		    		if (_yearformatlong == 0){
        		    			dateformatter = new SimpleDateFormat("yy.MM.dd");        			
        		    		} else {
        		    			dateformatter = new SimpleDateFormat("yyyy.MM.dd");        			        		    			
        		    		}
        		    	} else {
        		    		if (_yearformatlong == 0){
        		    			dateformatter = new SimpleDateFormat("MM.dd.yy");        			
        		    		} else {
        		    			dateformatter = new SimpleDateFormat("MM.dd.yyyy");        			        		    			
        		    		}
        		    	}
        			}
        		});
        alt_bld.setNegativeButton(getString(R.string.No),
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
	        			dialog.cancel();
        			}
        		});
        alt_bld.setSingleChoiceItems(encStrings, 0,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                	selpos = item;
                }
           });
        AlertDialog alert = alt_bld.create();
        alert.show();	         	            	                                		
    	
    	return 0;
    }    	

    /**
     * Last tapped date-format index; only the Yes button applies it.
     */
    int selpos = 0;
    
    /**
     * One row of the encoding list: the encoding name and its description. isChecked is set when
     * the name matches the current encoding.
     */
    private class Model {
    	String encoding;
    	String countries;
    	boolean isChecked;
    }	
    
    /**
     * Holds the two text views of a reused row; balance shows the description.
     */
    static class AccViewHolder {
    	TextView text, balance;
    }	    
    		
	/**
	 * Keeps its own item list and overrides getCount and getItem, so the ArrayAdapter's base
	 * storage stays empty and addItem is how rows are added.
	 */
	private class EncodeAdapter extends ArrayAdapter<Model>{

    	private ArrayList<Model> items;
    	private LayoutInflater mInflater;
    	
    	public EncodeAdapter(Context context, int textViewResourceId){
    		super(context, textViewResourceId);
    		this.items = new ArrayList<Model>();
    		this.mInflater = (LayoutInflater)ImportQIF_Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    		
    	}

    	/**
    	 * notifyDataSetChanged lets an attached list redraw after each row is added.
    	 */
    	public void addItem(String _enc, String _desc, boolean _check) { 
    		Model i = new Model();
    		i.encoding = _enc;
    		i.countries = _desc;
    		i.isChecked = _check;
    		items.add(i); 
    		notifyDataSetChanged(); 
    	}

    	@Override
    	public int getCount() {
    		return items.size();
    	}

    	@Override
    	public Model getItem(int position) {
    		return items.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {

    	// A ViewHolder keeps references to children views to avoid unneccessary calls
    	// to findViewById() on each row.
    	    AccViewHolder holder;	

    		int type = getItemViewType(position);
    		if (convertView == null) {
    			holder = new AccViewHolder();
    			convertView = mInflater.inflate(R.layout.encode_list_item, null);

    			holder.text = (TextView) convertView.findViewById(R.id.TextView01);
    			holder.balance = (TextView) convertView.findViewById(R.id.TextView02);
    			convertView.setTag(holder);
    		} 
    		else {
    			holder = (AccViewHolder) convertView.getTag(); // Get the ViewHolder back to get fast access to the TextViews.
    		}

    		Model m = items.get(position);
    		if (m != null)
    		{
    			holder.text.setText(m.encoding);
        		holder.balance.setText(m.countries);
    		}

    		return convertView;
    	}

    }

    /**
     * Handles the account picker's result. On OK the chosen id, or -1 when it is missing, becomes
     * the import target and the second pass starts; any other result closes the activity without
     * importing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           switch(requestCode) {
           case ACCOUNT_REQUEST_QIF_IMPORT:  
               if(resultCode == RESULT_OK) {
            	   _QIF_import_Account_id = data.getExtras().getLong("_id", -1);
		           do_import_trans(); 
               } else {
            	   finish();
               }
           }
    }
    	
    /**
     * Rebuilds Cash_Organizer.accountMap from the database, so accounts created by the import
     * appear elsewhere; ids are narrowed to int keys.
     */
    void reload_accounts(){
        Cash_Organizer.accountMap.clear();
    	Cursor acc = db.getAllAccouts(true);
    	if (acc.moveToFirst()){
    		try{
    			do{
                    Cash_Organizer.accountMap.put((int)acc.getLong(0), acc.getString(1));
    			}
    			while (acc.moveToNext());
    		} finally {
    			acc.close();
    		}
    	}
    }
    
    /**
     * Rebuilds payeeMap in the same way, so it gains the payees the import created.
     */
    void reload_payee() {
    	Cash_Organizer.payeeMap.clear();
    	Cursor pay = db.getAllPayee();
    	if (pay.moveToFirst()){
    		try{
    			do{
		            Cash_Organizer.payeeMap.put((int)pay.getLong(0), pay.getString(1));
    			}
    			while (pay.moveToNext());
    		} finally {
    			pay.close();
    		}
    	}
    }
    
    /**
     * Rebuilds categoryMap with full paths by walking each row's parent chain inside the same
     * cursor. Column 2 is the parent id, and the walk stops at parent 0 or at a row whose column 5
     * is 1. For rows 3 Food (parent 0) and 8 Lunch (parent 3), Lunch maps to Food:Lunch. Each
     * parent search rescans from the first row, so the cursor is moved back to pos before the
     * entry is stored.
     */
    void reload_category(){
    	Cash_Organizer.categoryMap.clear();
        Cursor cat = db.getAllCategory();
		if (cat.moveToFirst()){
   			try{
   				int pos = 0;
   				do {
			        String ps = cat.getString(1);
			        while (cat.getLong(2) != 0 && cat.getInt(5) != 1){
			        	long par = cat.getLong(2);
			        	cat.moveToFirst();
			        	do{
			        		if( par == cat.getLong(0)){
			        			ps = cat.getString(1) + ":" + ps;
			        			break;
			        		}
			        	}while (cat.moveToNext());
			        }
			        cat.moveToPosition(pos);
                    Cash_Organizer.categoryMap.put((int)cat.getLong(0), ps);
   					pos++;
   				} while(cat.moveToNext());
   			} finally {
  					cat.close();
		        }
		} 
    }
    
    /**
     * Runs the same walk for projects, with the parent id in column 3 and no other stop condition.
     */
    void reload_project(){
        Cash_Organizer.projectMap.clear();
        Cursor proj = db.getAllProjects();
		if (proj.moveToFirst()){
			int pos = 0;
			try{
				do {			        
			        String ps = proj.getString(1);
			        while (proj.getLong(3) != 0){
			        	long par = proj.getLong(3);
			        	proj.moveToFirst();
			        	do {
			        		if( par == proj.getLong(0)){
			        			ps = proj.getString(1) + ":" + ps;
			        			break;
			        		}
			        	}while (proj.moveToNext());
			        }

			        proj.moveToPosition(pos);
                    Cash_Organizer.projectMap.put((int)proj.getLong(0), ps);
		        	pos++;
			    } while (proj.moveToNext());
		        } finally {
		        	proj.close();
		        }
			} 
		// After the maps are rebuilt, the preference key account reload is set to 1.
		SharedPreferences.Editor ed = Cash_Organizer.app_preferences.edit();
		ed.putLong("account reload", 1);
		ed.commit();
    }

}
