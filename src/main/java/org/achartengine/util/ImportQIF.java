/*
 * Imports a QIF-style text file, decoded as CP1251, into the app database on a background thread,
 * creating accounts, payees, categories, projects, transactions, transfers and splits as it reads
 * records. onPreExecute takes a screen-dim wake lock and shows a spinner that cannot be cancelled.
 * doInBackground keeps the current record's fields in local variables until a '^' line ends the
 * record. onPostExecute then releases the lock and picks a success or failure dialog from the
 * shared field res. An optional leading block between "!Option:AutoSwitch" and "!Clear:AutoSwitch"
 * only registers account names.
 */
package org.achartengine.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class ImportQIF extends  AsyncTask<Void, Integer, Void>
{	   
		    private final Context context;
		    private DBAdapter db;
		    private final String qifFileName;
			private ProgressDialog progressDialog;
		    /**
		     * Acquired in onPreExecute and released in onPostExecute, so the screen stays dimly on
		     * for the whole import.
		     */
		    PowerManager.WakeLock wl;	
		    /**
		     * Copied once from the static field at construction, so a later change to
		     * Cash_Organizer._defaultcurrency does not affect a running import.
		     */
		    private long _defaultcurrency=0;		    	
		    /**
		     * Outcome code read by onPostExecute: 1 once the file opens and parsing starts, -1 if
		     * the file is missing, -3 after a read error, -4 if closing fails; only a positive
		     * value shows the success message.
		     */
		    int res=0;
		    
			public ImportQIF(Context context_, DBAdapter db_, String qifFileName_)
		    {
		        this.context = context_;
		        this.db=db_;
		        this.qifFileName=qifFileName_;
		        this._defaultcurrency=Cash_Organizer._defaultcurrency;
		    }
			
			@Override
			protected void onPostExecute( final Void _result_v)
			{	            
				// AsyncTask runs onPreExecute before this method, so progressDialog and wl are
				// already set here.
				if(progressDialog.isShowing()){
	                progressDialog.dismiss();
	            }
				wl.release();
				if(res > 0){
					AlertDialog.Builder backupFinish = new AlertDialog.Builder(context);
					backupFinish.setMessage(
				    		context.getString(R.string.Successfully_restored_backup_file))
						   .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener() 
						   		{
						    		public void onClick(DialogInterface arg0, int arg1) 
						    		{
						    			arg0.cancel();        
						    			final Intent i = new Intent(context, Cash_Organizer.class);
						    			context.startActivity(i); 
						    			System.exit(0);
						    		}
						    	})
						    	.show();
				}
				else{
					// This branch differs from the success branch only in its message; its button
					// also starts the main activity and ends the process.
					AlertDialog.Builder backupFinish = new AlertDialog.Builder(context);
					backupFinish.setMessage(
				    		context.getString(R.string.Illegal_ica_file))
						   .setPositiveButton(context.getString(R.string.Close), new DialogInterface.OnClickListener() 
						   		{
						    		public void onClick(DialogInterface arg0, int arg1) 
						    		{
						    			arg0.cancel();        
						    			final Intent i = new Intent(context, Cash_Organizer.class);
						    			context.startActivity(i); 
						    			System.exit(0);
						    		}
						    	})
						    	.show();
				}
			}
			@Override
			protected void onPreExecute() 
			{				
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    	wl = pm.newWakeLock(
		    			(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),"Import icb-file");
				wl.acquire();
				
				progressDialog = new ProgressDialog(context) ; 
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progressDialog.setMessage(context.getString(R.string.Backup_file_import));
	            progressDialog.setCancelable(false);
	            progressDialog.setProgress(0);
	            progressDialog.show();
			}
			@Override
			protected void onProgressUpdate(final Integer... values){			    	
			    progressDialog.setProgress(values[0]);		    	
		    }
			@Override
			protected Void doInBackground(final Void... unused) 
			{
				File queryQIF = new File(qifFileName);
				FileInputStream fis;				
				try {
					fis = new FileInputStream(queryQIF);
				} catch (FileNotFoundException e1) {
					res=-1;
					e1.printStackTrace();
					return null;
				}
				final int fileLength=(int)queryQIF.length();
				BufferedReader buf = null;
				try {
				    // Each byte of the file maps to one character under CP1251.
				    buf = new BufferedReader(new InputStreamReader(fis,"CP1251"));				    
				} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
				}				
				// Set before parsing, so any file that opens counts as success unless an
				// IOException later overwrites it.
				res=1;
				try{
					String line = "";
					
					// The first line is read ahead; both the AutoSwitch check and the main loop
					// start from it.
					line = buf.readLine();

					Cursor acc = db.getAllAccouts(true);
					// Known account names; each one decides whether an account is inserted or its
					// id is looked up by name.
					ArrayList<String> acclist = new ArrayList<String>();
					// the first row is not taken into the list
					if(acc.moveToFirst()) {
						while (acc.moveToNext()){
							acclist.add(acc.getString(1));
						}
						acc.moveToFirst();
					}
					acc.close();
					long _parId_Ex=0;
					{
						// Id of the root expense category, or 0 if absent; new categories of
						// negative records hang under it.
						Cursor categoryCursor = db.getCategoryId("Expence");
						if(categoryCursor.moveToFirst())/* if cursor is not empty*/{
							_parId_Ex = categoryCursor.getLong(0);
						}
						categoryCursor.close();
					}				
					long _parId_In=0;
					{
						// Id of the root income category, or 0 if absent; new categories of
						// records with amount zero or above hang under it.
						Cursor categoryCursor = db.getCategoryId("Income");
						if(categoryCursor.moveToFirst())/* if cursor is not empty*/{
							_parId_In = categoryCursor.getLong(0);
						}
						categoryCursor.close();
					}

					// Per-record state; _to_accId of -1 means the record is not a transfer.
					long 	_to_accId = -1, _payeeId=0, _projId = 0, _catId = 0;
					long _accId;							
					String _num="";
					String 	_note="", _contact="", _number="";
					int _parLevel;					
					// Starts as the current time and keeps the last parsed date, because records
					// do not reset it.
					Date d = new Date();
					Pattern p1;
					// Held in hundredths, as returned by parseAmount.
					long _amount = 0;
					
					if(line != null)	
						if(line.equals("!Option:AutoSwitch"))
					{
						line = buf.readLine();							
						if(line != null)	
							if(line.equals("!Account")){
								//!Option:AutoSwitch
								//!Account
								//NСчет 1(иконка)
								//TБанковский
								//^
								//!Clear:AutoSwitch									

								while((line = buf.readLine()) != null){	
									// Leaves line equal to "!Clear:AutoSwitch", which the check
									// before the main loop then skips.
									if(line.equals("!Clear:AutoSwitch"))break;	
									
									if(line.length()==0)continue;
									if(line.charAt(0)=='N'){
										_num=line.substring(1);
										continue;
									}
									// T lines carry the account type, which this import does not
									// store.
									if(line.charAt(0)=='T'){
										line.substring(1);
										continue;
									}
									if(line.charAt(0)=='^'){
										if(!acclist.contains(_num)){
											db.insertAccount(_num, "", _defaultcurrency, 0, 0, 0, false, 0);
											acclist.add(_num);
										}
										else{
											Cursor accountCursor = db.getAccoutId(_num);														
											accountCursor.moveToFirst();//else we does not know id acc
											_accId = accountCursor.getLong(0);
											accountCursor.close();
										}
									}
								}
							}
					}
					
					// -1 means no !Account block has been read yet; '^' writes a transaction only
					// after one has set an account.
					_accId = -1;	
					if(line != null && line.equals("!Clear:AutoSwitch"))
						line = buf.readLine();
					// The body handles the current line and the condition reads the next one, so
					// each continue moves on to a fresh line.
					do {							
						if(line == null)break;							
						// An !Account block must be exactly N, T and ^ lines in that order; a
						// wrong first letter breaks out of the loop and ends the import. The line
						// after ^ is handled in the same pass.
						if(line.equals("!Account")){
							//!Account
							//NКошелек
							//TНаличные
							//^
							line = buf.readLine();//N
							if(line.charAt(0)!='N')break;
							_num=line.substring(1);	
							if(!acclist.contains(_num)){
								_accId=db.insertAccount(_num, "", _defaultcurrency, 0, 0, 0, false,0);
								acclist.add(_num);
							}
							else{
								Cursor accountCursor = db.getAccoutId(_num);														
								accountCursor.moveToFirst();//else we does not know id acc
								_accId = accountCursor.getLong(0);
								accountCursor.close();
							}
							line = buf.readLine();//T
							if(line.charAt(0)!='T')break;
							line.substring(1);
							line = buf.readLine();//^
							if(line.charAt(0)!='^')break;	
							line = buf.readLine();
							_payeeId = -1;_number="";_amount = 0;_note="";_contact="";
						}
						if(line == null)break;
						if(line.length()==0)continue;
						// For example "D10'06'13" becomes "10.06.13" and parses as MM.dd.yy to
						// October 6, 2013; on a parse error d keeps its previous value.
						if(line.charAt(0)=='D'){							
							//D10'06'13							
							SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yy"); //don't set locale - it's English format
							try {
								d = formatter.parse(line.substring(1).replace('\'','.'));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							continue;
						}
						// The payee is looked up by name and inserted if absent; either way its id
						// is kept for the record.
						if(line.charAt(0)=='P'){
							//P123456
							Cursor payeeCursor = db.getPayeeId(line.substring(1));
							if(payeeCursor.getCount()==0){
								payeeCursor.close();
								_payeeId=db.insertPayee(line.substring(1), "", 0 ) ;
								continue;
							}
							payeeCursor.moveToFirst();
							_payeeId = payeeCursor.getLong(0);
							payeeCursor.close();
							continue;
						}
						// For example "U-1 234,56" yields -123456.
						if(line.charAt(0)=='U'){
							//U123,45
							_amount=parseAmount(line.substring(1));
							continue;
						}
						if(line.charAt(0)=='M'){
							//M123456
							_note=line.substring(1);
							continue;
						}
						if(line.charAt(0)=='N'){
							//N123456
							_number=line.substring(1);
							continue;
						}
						// An empty A line keeps the previous contact instead of clearing it.
						if(line.charAt(0)=='A'){
							//A123456
							if(!line.substring(1).equals(""))_contact=line.substring(1);
							continue;
						}
						// Format is category[/project]; a split limit of -1 keeps empty parts, so
						// "LFood/" gives project "". Category lookups go by name only, not by
						// parent.
						if(line.charAt(0)=='L'){
							String _cat="", _proj="";
							//LАлкоголь							
							if(line.indexOf('/',0)==-1)_cat=line.substring(1);
							else{
								p1 = Pattern.compile("/", Pattern.LITERAL);
					        	String[] l_split = p1.split(line.substring(1), -1);
					        	_cat=l_split[0];
					        	_proj=l_split[1];
							}							
							//LКошелька переслан
							_parLevel=1;							
							long _parId;
							// The amount's sign picks the root, so U must come before L within a
							// record.
							if(_amount<0)_parId=_parId_Ex;
							else _parId=_parId_In;
							
							_to_accId=-1;
							if(!_cat.equals("")){
								//[Счет 2]
								if(_cat.indexOf('[',0) != 0 || _cat.indexOf(']',0) != _cat.length()-1){
									// Walks a ':' path from the root: for "Car:Fuel" with a
									// negative amount, Car is inserted under the expense root at
									// level 1 if missing, then Fuel under Car at level 2; an
									// existing entry supplies its own id and its level column plus
									// one. The fourth insertCategory argument is 0 for negative
									// amounts and 1 otherwise.
									p1 = Pattern.compile(":", Pattern.LITERAL);
									for(String curCat : p1.split(_cat)){
										Cursor categoryCursor = db.getCategoryId(curCat);
										if(categoryCursor.getCount()==0){
											if(_amount<0)_parId=db.insertCategory(curCat, _parId, 0, 0, _parLevel);
											else _parId=db.insertCategory(curCat, _parId, 0, 1, _parLevel);
											_parLevel++;
										}
										else{
											categoryCursor.moveToFirst();
											_parId = categoryCursor.getLong(0);
											_parLevel = categoryCursor.getInt(1)+1;
										}
										categoryCursor.close();
									}
									_catId = _parId;
								}
								else{
									String to_acc = _cat.substring(1,_cat.length()-1);
									if(!acclist.contains(to_acc)){
										_to_accId=db.insertAccount(to_acc, "", _defaultcurrency, 0, 0, 0, false, 0);
										acclist.add(to_acc);
									}
									else{
										Cursor accountCursor = db.getAccoutId(to_acc);														
										accountCursor.moveToFirst();//else we does not know id acc
										_to_accId = accountCursor.getLong(0);
										accountCursor.close();
									}
								}
							}							
							// Projects start from parent 0 and level 0 and are walked like
							// categories.
							_parId=0;
							_parLevel=0;
							if(!_proj.equals("")){								
								p1 = Pattern.compile(":", Pattern.LITERAL);								
								for(final String curProj : p1.split(_proj)){
									Cursor projectCursor = db.getProjectId(curProj);
									if(projectCursor.getCount()==0){
										_parId=db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
										_parLevel++;
									}
									else{
										projectCursor.moveToFirst();
										_parId = projectCursor.getLong(0);
										_parLevel = projectCursor.getInt(1)+1;
									}
									projectCursor.close();
								}
							}								
							_projId = _parId;							
							continue;
						}
						// A plain record becomes one transaction. A transfer becomes two with
						// opposite amounts and category -1, linked both ways by insertTransf; for
						// example -5000 from A to [B] gives A -5000 and B +5000.
						if(line.charAt(0)=='^'){
							//^
							//Если перевод со счета на счет														
							if(_accId != -1){
								if(_to_accId == -1){
									db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId,
											_projId, _contact, _number, _note, 0, 0, 0, 0);									
								}
								else{
									long _transId=db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -1,
											_projId, _contact, _number, _note, 0, 0, 0, 0);
									long _to_transId=db.insertTrans_raw(d.getTime(), _payeeId, -_amount, _to_accId, -1,
											_projId, _contact, _number, _note, 0, 0, 0, 0);
									db.insertTransf(_transId,_to_transId);
									db.insertTransf(_to_transId,_transId);
								}
							}
							// Payee, number, amount, note, contact, category, project and target
							// account are reset. The date carries over to the next record.
							_payeeId = -1;_number="";_amount = 0;_note="";_contact="";
							_catId = 0;_projId = 0;_to_accId = -1;
							continue;
						}
						// The parent transaction is written at once with the current fields. The
						// inner loop then reads S (category/project), E (memo) and $ (amount)
						// lines.
						if(line.charAt(0)=='S'){
							long _transId=db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId,
									_projId, _contact, _number, _note, 0, 0, 0, 0);									
							//S
							//LАлкоголь
							
							do{
								line = buf.readLine();//SLАлкоголь
								if(line == null)break;
								if(line.length()==0)continue;
								// Parsed like an L line but without the bracketed transfer check.
								if(line.charAt(0)=='S'){
									String _cat="", _proj="";
									//LАлкоголь
									if(line.indexOf('/',0)==-1)_cat=line.substring(1);
									else{
										p1 = Pattern.compile("/", Pattern.LITERAL);
							        	String[] l_split = p1.split(line.substring(1), -1);
							        	_cat=l_split[0];
							        	_proj=l_split[1];
									}
									
									_parLevel=1;							
									long _parId;
									if(_amount<0)_parId=_parId_Ex;
									else _parId=_parId_In;
									if(!_cat.equals("")){
										p1 = Pattern.compile(":", Pattern.LITERAL);
										for(final String curCat : p1.split(_cat)){
											Cursor categoryCursor = db.getCategoryId(curCat);
											if(categoryCursor.getCount()==0){
												if(_amount<0)_parId=db.insertCategory(curCat, _parId, 0, 0, _parLevel);
												else _parId=db.insertCategory(curCat, _parId, 0, 1, _parLevel);
												_parLevel++;
											}
											else{
												categoryCursor.moveToFirst();
												_parId = categoryCursor.getLong(0);
												_parLevel = categoryCursor.getInt(1)+1;
											}
											categoryCursor.close();
										}
									}
									_catId = _parId;									
									_parId=0;
									_parLevel=0;
									if(!_proj.equals("")){
										p1 = Pattern.compile(":", Pattern.LITERAL);										
										for(final String curProj : p1.split(_proj)){
											Cursor projectCursor = db.getProjectId(curProj);
											if(projectCursor.getCount()==0){
												_parId=db.insertProject(curProj, "", _parId, 0, 0, _parLevel);
												_parLevel++;
											}
											else{
												projectCursor.moveToFirst();
												_parId = projectCursor.getLong(0);
												_parLevel = projectCursor.getInt(1)+1;
											}
											projectCursor.close();
										}
									}								
									_projId = _parId;
									continue;
								}
								if(line.charAt(0)=='E'){										
									_note=line.substring(1);
									continue;
								}
								if(line.charAt(0)=='$'){
									//355,82
									_amount=parseAmount(line.substring(1));
									// Each $ line writes one split with the category, project and
									// note last set, so S and E must come before their $.
									db.insertTransSlit(_transId, _amount, _catId, _projId, _note);
									continue;
								}
								// Ends the split group; the outer loop's condition then reads the
								// next line.
								if(line.charAt(0)=='^'){
									_payeeId = -1;_number="";_amount = 0;_note="";_contact="";
									_catId = 0;_projId = 0;_to_accId = -1;
									break;
								}
							} while (true);							
						}
					}
					while (( line = buf.readLine()) != null);
				}	
				catch(IOException ex){
					res=-3;
					ex.printStackTrace();
	        	}				
				finally{
				    try {
						buf.close();
					} catch (IOException e) {
						res=-4;
						e.printStackTrace();
						return null;
					}
		        }
		    	return null;
			}
			/**
			 * Returns hundredths, rounded half up. For "1 234,56" the last separator is ',',
			 * giving "1234.56" and 123456. For "1.234.567" the last '.' gives "1234.567" and
			 * 123457. "42" gives 4200. Non-numeric text makes BigDecimal throw
			 * NumberFormatException.
			 */
			public static long parseAmount(String s){
				// The last '.' or ',' is the decimal mark; other separators and spaces are dropped.
				s = s.replace(" ", "");
				int dec = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
				if(dec >= 0)
					s = s.substring(0, dec).replace(".", "").replace(",", "") + "." + s.substring(dec + 1);
				return new BigDecimal(s).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
			}
}
