/*
 * Restores a gzip-compressed text backup in the block format ExportICA writes, replacing the
 * current database. doInBackground reads the whole file into memory, then calls deleteDatabase and
 * open on the DBAdapter. It replays the lines inside one transaction: a "^...:" header picks the
 * table, "column:value" lines fill a ContentValues, and "^^" inserts the row. After the
 * transaction ends, recalc_budgets turns each account's begin balance into a transaction and
 * recomputes the balances. The wake lock and spinner span onPreExecute to onPostExecute, where the
 * sign of res picks the message; either dialog's button restarts Cash_Organizer and ends the
 * process.
 */
package org.achartengine.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class ImportICA extends AsyncTask<Void, Integer, Void>{


	private final Context context;
	private final String icaFileName;
	private final DBAdapter db;
	/**
	 * Written on the worker thread and read in onPostExecute; 1 is success, and -1 to -4 mark the
	 * step that failed.
	 */
	int res = 0;
	
	private ProgressDialog progressDialog;
	
    PowerManager.WakeLock wl;  

    
	public ImportICA(Context c,DBAdapter cdb,String fileName) {  
        context = c;
        db = cdb;
        icaFileName = fileName;
    }
	
    @Override  
    protected void onPostExecute(Void result) {  
             if(progressDialog.isShowing()){
                progressDialog.dismiss();
             }

             
             wl.release();
             
             // A read failure before deleteDatabase leaves res negative and the old database
             // untouched, so the error dialog can follow an import that changed nothing.
             if(res > 0){
	    		new AlertDialog.Builder(this.context)
            	    .setMessage(context.getString(R.string.Successfully_restored_backup_file))
            	    .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener()  {

            	        public void onClick(DialogInterface arg0, int arg1) {
            	            arg0.cancel();
            	            
            	            // Starts the main activity and then ends the process, so the app comes
            	            // back up with the replaced database.
            	            Intent i = new Intent(context, Cash_Organizer.class);

            	    		context.startActivity(i);
            	    		System.exit(0);
            	        }
            	    })
            	    .show();
             }
             else{
	        		new AlertDialog.Builder(this.context)
	        	    .setMessage(context.getString(R.string.Illegal_ica_file))
	        	    .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener()  {

	        	        public void onClick(DialogInterface arg0, int arg1) {
	        	            arg0.cancel();
	        	            
	        	            Intent i = new Intent(context, Cash_Organizer.class);

	        	    		context.startActivity(i);
	        	    		System.exit(0);
	        	        }
	        	    })
	        	    .show();
             }
    }  

    @Override  
    protected void onPreExecute() {  
            // Keep the device awake while the backup file is restored
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
            wl = pm.newWakeLock(0x20000006, "Import icb-file");  
            wl.acquire();  
        
            progressDialog = new ProgressDialog(context);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage(context.getString(R.string.Backup_file_import));
        	progressDialog.setCancelable(false);
        	progressDialog.setProgress(0);
        	progressDialog.show();
        	
    }  

    protected void onProgressUpdate(Integer... progress) {
    	
        progressDialog.setProgress((int) (progress[0]));
    }  
    
    @Override  
    protected Void doInBackground(Void... params) {  
    		GZIPInputStream zos = null;
    		
			// Failure codes: -1 the file cannot be opened, -2 its gzip header cannot be read, -3 a
			// read fails, -4 close fails.
			res = 1;
			FileInputStream inFileStream = null;
			try {
				inFileStream = new FileInputStream(icaFileName);
			} catch (FileNotFoundException e) {
				res = -1;
				e.printStackTrace();
				return null;
			}
			try {
				// The GZIPInputStream constructor reads the gzip header, so a file that is not
				// gzip fails here with -2 before the database is touched.
				zos = new GZIPInputStream(new BufferedInputStream(inFileStream));
			} catch (IOException e) {
				res = -2;
				e.printStackTrace();
				try {
					inFileStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(zos));


			try {
				// The whole file is read first, then the existing database is removed, so the
				// file's contents become the only data.
				StringBuilder sb = new StringBuilder();
				// Reading everything before deleteDatabase means a failed read returns before any
				// existing data is removed.
				try {
					for(;;){
						String l = br.readLine();
						if(l == null)
							break;
						sb.append(l).append('\n');
					}
				} catch (IOException e1) {
					res = -3;
					e1.printStackTrace();
					return null;
				}
				BufferedReader lines = new BufferedReader(new StringReader(sb.toString()));
				// From here the old data is gone whatever the parse finds.
				db.deleteDatabase();
				db.open();
				// All inserts share this transaction, which is committed only when
				// setTransactionSuccessful is reached below.
				db.db().beginTransaction();
				try {
					boolean data_section = false;
					ContentValues cv = new ContentValues();
					String table = null;
					for(;;){
						String s = lines.readLine();
						if(s == null)
							break;
						
						if(s.startsWith("^")){
							if("^^".equals(s) ){
								// Rows are inserted only when a table is set and at least one
								// column was read, so a block with no column lines is dropped and
								// the loop keeps going.
								if(table != null && cv.size() > 0){
									db.db().insert(table, null, cv);
									// Clearing the state makes any column lines between "^^" and
									// the next header get ignored.
									table = null;
									data_section = false;
								}
								continue;
							}
							// For "^TABLE:Account" the colon is at index 6, giving table
							// "Account"; a "^" line without a colon changes nothing.
							int i = s.indexOf(":");
							if(i > 0){
								table = s.substring(i+1);
								data_section = true;
								cv.clear();
							}
							continue;
						}
						
						if(!data_section)
							continue;
						
						// Splits at the first colon, so "memo:a:b" gives column "memo" and value
						// "a:b"; lines with no colon or a leading colon are skipped.
						int i = s.indexOf(":");
						if(i > 0){
							String col = s.substring(0,i);
							String val = s.substring(i+1);
							cv.put(col, val.replace('\t', '\n'));
						}
						
					}
					
					db.db().setTransactionSuccessful();
				}
				catch (IOException e1) {
					res = -3;
					e1.printStackTrace();
				}
				finally {
					// Without setTransactionSuccessful the transaction is rolled back here;
					// recalc_budgets still runs in both cases.
					db.db().endTransaction();
					recalc_budgets();
				}
			}
			finally {
				try {
					// Closing the reader also closes the gzip and file streams beneath it.
					br.close();
				} catch (IOException e1) {
					res = -4;
					e1.printStackTrace();
					return null;
				}
			}
			
			return null;
    } 
    
    /**
     * Moves every account's nonzero begin balance into a transaction with the payee "Open
     * Balance", then recalculates each account's balance.
     */
    void recalc_budgets(){
		Date d= new Date();
		Calendar cal = Calendar.getInstance();
		// The deprecated setYear counts from 1900, so this gives January 1, 1990, keeping the
		// current time of day.
		d.setYear(90);
		d.setMonth(0);
		d.setDate(1);
	
		// ZONE_OFFSET is the zone's raw offset in milliseconds, not counting daylight saving time.
		long dd = d.getTime() +  cal.get(Calendar.ZONE_OFFSET);
		
		// Reuses an existing payee with this name, or inserts one, so the new transactions have a
		// payee id.
		Cursor pc = db.getPayeeId("Open Balance");
		long pid;
		if(pc.moveToFirst()){
			pid =  pc.getLong(0);
		}
		else{
			pid = db.insertPayee("Open Balance", "", 0);
		}
		pc.close();
		Cursor acc = db.getAllAccouts(true);
		if(acc.moveToFirst()){
			do{
				long beginBalance = acc.getLong(5);
				// The begin balance is set to 0 after its transaction is inserted, so a second run
				// finds zero and adds nothing.
				if(beginBalance != 0){
		    		db.insertTrans_raw(dd, pid, beginBalance, acc.getLong(0), 0, 0, "", "", "", 2, beginBalance, 0, 0);
		    		db.updateAccountBeginBalance(acc.getLong(0), 0);
				}
				
	    		// Runs for every account, including those whose begin balance was already zero.
	    		db.recalcAccountBalance(acc.getLong(0));
			}while(acc.moveToNext());
		}
		acc.close();
	}
}
