/*
 * Writes the contents of a fixed list of database tables to a gzip-compressed text file on a
 * background thread. A non-cancelable spinner and a wake lock are held from onPreExecute until
 * onPostExecute. doInBackground opens the file, wraps it in gzip and a buffered writer, and calls
 * backupTable once per table in a set order. Each row becomes a block that starts with a "^TABLE:"
 * header line, holds one "column:value" line per non-null column, and ends with "^^". The field
 * res carries the outcome from the worker thread to onPostExecute, and its sign picks the success
 * or error dialog.
 */
package org.achartengine.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class ExportICA extends AsyncTask<Void, Integer, Void>{


	private final Context context;
	private final String icaFileName;
	private final DBAdapter db;
	/**
	 * Set in doInBackground and read in onPostExecute; 1 means no step failed, and each negative
	 * value names the step that did.
	 */
	int res = 0;
	
	/**
	 * Created in onPreExecute, which AsyncTask runs before onProgressUpdate and onPostExecute, so
	 * both can use it without a null check.
	 */
	private ProgressDialog progressDialog;

	
    /**
     * Acquired in onPreExecute and released in onPostExecute, so it covers the whole write.
     */
    PowerManager.WakeLock wl;  


	public ExportICA(Context c,DBAdapter cdb,String fileName) {  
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
             
             // res only stays positive when no catch block below replaced the initial 1.
             if(res > 0){
	    		new AlertDialog.Builder(this.context)
            	    .setMessage(context.getString(R.string.Successfully_stored_backup_file))
            	    .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener()  {

            	        public void onClick(DialogInterface arg0, int arg1) {
            	            arg0.cancel();
            	        }
            	    })
            	    .show();
             }
             else{
	        		new AlertDialog.Builder(this.context)
	        	    .setMessage(context.getString(R.string.Error_of_writing_backup_file))
	        	    .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener()  {

	        	        public void onClick(DialogInterface arg0, int arg1) {
	        	            arg0.cancel();
	        	        }
	        	    })
	        	    .show();
             }
    }  

    @Override  
    protected void onPreExecute() {  
            // Keep the device awake while the backup file is written
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
            wl = pm.newWakeLock(0x20000006, "Import icb-file");  
            wl.acquire();  
             
            progressDialog = new ProgressDialog(context);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage(context.getString(R.string.Backup_file_export));
        	progressDialog.setCancelable(false);
        	progressDialog.setProgress(0);
        	progressDialog.show();
        	
    }  

    protected void onProgressUpdate(Integer... progress) {
   	
        progressDialog.setProgress((int) (progress[0]));
    }  
    
    @Override  
    protected Void doInBackground(Void... params) {  
    		GZIPOutputStream zos = null;
    		
    		// Starts as success, and each catch overwrites it: -1 the file cannot be opened, -2
    		// the gzip header write fails, -3 a table write fails, -4 flush fails, -5 close fails.
    		res = 1;
			FileOutputStream outChannel = null;
			try {
				outChannel = new FileOutputStream(icaFileName);
			} catch (FileNotFoundException e) {
				res = -1;
				e.printStackTrace();
				return null;
			}
			try {
				// The GZIPOutputStream constructor writes the gzip header, which is why it can
				// throw; nothing owns the file stream yet, so it is closed here by hand.
				zos = new GZIPOutputStream(new BufferedOutputStream(outChannel));
			} catch (IOException e) {
				res = -2;
				e.printStackTrace();
				try {
					outChannel.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return null;
			}
			
			// Closing this writer closes the gzip and file streams beneath it, so it is the only
			// close needed once this line is reached.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos));
			
			try {
				// ImportICA inserts rows in the order they appear in the file, so this call order
				// is also the insertion order on restore.
				backupTable("Account",bw);
				backupTable("AccountGroup",bw);
				backupTable("Currency",bw);
				backupTable("Currency_exchange",bw);
				backupTable("Transactions", bw);
				backupTable("Transfers", bw);
				backupTable("SplitTransfers", bw);
				backupTable("SplitTransactions", bw);
				backupTable("ScheduledTransRepeat",bw);
				backupTable("ScheduledTransGroup",bw);
				backupTable("TransException",bw);
				backupTable("Category",bw);
				backupTable("Payee",bw);
				backupTable("PayeeTemplate",bw);
				backupTable("Project",bw);

				backupTable("Budget",bw);
				backupTable("BudgetGroup",bw);
				backupTable("BudgetMonthAmounts",bw);
				backupTable("MyReports",bw);
			}
			catch (IOException e1) {
				res = -3;
				e1.printStackTrace();
				return null;
			}
			finally {
				// Runs after a table write error too, so the partial file is still flushed and
				// closed; a failure here sets res to -4 or -5 instead.
				try {
					bw.flush();
				} catch (IOException e1) {
					res = -4;
					e1.printStackTrace();
					return null;
				}

				try {
					bw.close();
				} catch (IOException e1) {
					res = -5;
					e1.printStackTrace();
					return null;
				}
			}
			return null;
    } 
    
    void backupTable(String table,BufferedWriter w) throws IOException{
		// The cursor is closed in the finally below even when a write throws partway through a
		// table.
		Cursor c1 = db.db().rawQuery("SELECT * FROM " + table,null);
		try {
		final String[] columns = c1.getColumnNames();
		final int columns_cnt = columns.length;
		
		// A table with no rows writes nothing, not even its header line.
		for(;c1.moveToNext();){
			w.write("^TABLE:"); w.write(table); w.write("\n");
			
			for(int i = 0;i<columns_cnt;i++){
				String s =  c1.getString(i);
				// Null columns get no line at all; for a row whose second of three columns is
				// null, the block holds only the first and third columns' lines.
				if(s != null){
					w.write(columns[i]);
					w.write(":");
					// Newlines become tabs so each value stays on one line; ImportICA turns every
					// tab back into a newline, so a tab already in a value also returns as a
					// newline.
					w.write(s.replace('\n', '\t'));
					w.write("\n");
				}
			}
			w.write("^^\n");
		}
		} finally {
			c1.close();
		}
    }

}
