/*
 * Shows a menu of five entries (reports, projects, payees, categories, currencies) and opens the
 * matching screen when one is tapped, routing on each entry's stored id. The back key returns the
 * host's tab bar to its first tab. A QIF importer runs on a worker thread behind a progress
 * dialog: it reads report.qif from external storage line by line, creates the accounts, payees,
 * categories and projects it names through the shared database adapter, and stores each record as
 * a transaction, a linked pair of transfer transactions, or a parent transaction with split rows.
 * MyCustomAdapter keeps the menu entries as two parallel lists, names and item data, and
 * TransViewHolder caches each row's views.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.achartengine.util.ImportQIF;

/**
 * More - Activity listing reports, projects, payees, categories and currencies
 *
 */
public class More extends ListActivity  {

	private ProgressDialog progDailog;

	/**
	 * Handler created with the activity; its handleMessage ignores every message, so the message
	 * sent by do_import_qif1 has no effect beyond being delivered.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){}
	};	

	private MyCustomAdapter mAdapter;
	/**
	 * Request codes that tag the category and project list activities started for a result.
	 */
	static final private int CATEGORY_REQUEST =1 ;
	static final private int PROJECT_REQUEST = 2;
	static final private int CURRENCIES_REQUEST = 3;

    /**
     * Database adapter; the import thread assigns it from Cash_Organizer.db before any query.
     */
    DBAdapter db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more);

		mAdapter = new MyCustomAdapter();

		// Each entry's id (first argument) equals its position here; onListItemClick routes on the
		// id, so an entry keeps its action only while its id stays paired with its title.
		mAdapter.addItem(0,this.getString(R.string.Reports), "", R.drawable.report_u);
		mAdapter.addItem(1,this.getString(R.string.Projects), "", R.drawable.project_u);
		mAdapter.addItem(2,this.getString(R.string.Payee), "", R.drawable.payee_u);
		mAdapter.addItem(3,this.getString(R.string.Categories), "", R.drawable.category_u);
		mAdapter.addItem(4,this.getString(R.string.Currencies), "", R.drawable.currency_u);

		setListAdapter(mAdapter);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed: instead of finishing this activity it switches the shared tab
		// host to its first tab.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			Cash_Organizer.mTabHost.setCurrentTab(0);
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}


	/**
	 * Routes on the adapter's item id rather than the raw position; an id with no matching branch
	 * does nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		//open project list
		if (mAdapter.getItemId(position)==1){
			// The project list opens with mode 0 and id 0, both put as long extras, and with
			// PROJECT_REQUEST as the request code.
			Intent i = new Intent(More.this, ProjectList.class);
			long m = 0;
			i.putExtra("_mode", m);
			long _Category_id = 0;
			i.putExtra("_id", _Category_id);			
			startActivityForResult(i, PROJECT_REQUEST);
		} else
			//run report ceter if next item was selected
			if (mAdapter.getItemId(position)==0){
				Intent i = new Intent(More.this, ReportCenterTabs.class);

				startActivity(i);
			} else
				//open payee list
				if (mAdapter.getItemId(position)==2){
					Intent i = new Intent(More.this, PayeeList.class);
					startActivity(i);
				}else
					//show categories
					if (mAdapter.getItemId(position)==3){
						// The category list gets the same long extras, mode 0 and id 0, under
						// CATEGORY_REQUEST.
						Intent i = new Intent(More.this, CategoryList.class);
						long m = 0;
						i.putExtra("_mode", m);
						long _Category_id = 0;
						i.putExtra("_id", _Category_id);			
						startActivityForResult(i, CATEGORY_REQUEST);
					}else
						if (mAdapter.getItemId(position)==4){
							Intent i = new Intent(More.this, CurrenciesList.class);
							startActivity(i);
						}
	}

	/**
	 * Shows an indeterminate progress dialog, sleeps five seconds on a background thread, sends an
	 * empty message to the handler and then dismisses the dialog from that thread.
	 */
	void do_import_qif1() {
		final ProgressDialog progDailog = ProgressDialog.show(More.this, "Progress dialogue sample ", "sample.example please wait....", true);
		new Thread() {
			public void run() {
				try {
					// here goes your long running task
					sleep(5000);
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(0);
				progDailog.dismiss();
			}
		}.start();
	}

	/**
	 * Imports report.qif on a background thread; the progress dialog is dismissed when parsing
	 * ends, whether by end of file, a malformed account header or a caught I/O exception.
	 */
	void do_import_qif() {
		final ProgressDialog progDailog = ProgressDialog.show(More.this, "QIF file import", "Please wait....", true);
		new Thread() {
			public void run() {
				//TODO localize
				db=Cash_Organizer.db;
				
				// Ids of the payee, project and category for the record being read; P and L lines
				// set them and the record's ^ line uses them.
				long _payeeId=0;
				long _projId=0;
				long _catId=0;

				// _parId walks down a category or project path; _parId_Ex and _parId_In hold the
				// Expence and Income root categories that category paths hang under.
				long _parId;
				long _parId_Ex;
				long _parId_In;
				
				//account for next transactions
				long _accId=-1;
				//notes,sms message
				String _note="";
				//matches sms numbers to contact
				String _number="";
				//contact that was resolved
				String _contact="";
				//trans date(day)
				Date d = new Date();
				//L - Category
				int	_parLevel=0;
				//$ Amount split
				long _amount=0;
				//transfer
				long _to_accId=-1;

				// The result of moveToFirst is not checked, so both root categories must already
				// exist; column 0 of the first row is taken as the id.
				Cursor C = db.getCategoryId("Expence");
				C.moveToFirst();
				_parId_Ex = C.getLong(0);

				C = db.getCategoryId("Income");
				C.moveToFirst();
				_parId_In = C.getLong(0);

				// Input is the fixed file report.qif at the root of external storage, decoded as
				// CP1251.
				File sdcard = Environment.getExternalStorageDirectory();
				File file = new File(sdcard,"report.qif");

				//read .qif
				try {
					FileInputStream fileIS = new FileInputStream(file);
					//win-1251
					BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS,"CP1251"));

					String readString = new String();

					//get account list
					db=Cash_Organizer.db;
					// Names of all existing accounts (column 1 of each row) go into accl, which
					// the parser consults and extends so each account name is inserted at most
					// once per import.
					Cursor acc = db.getAllAccouts(true);
					ArrayList<String> accl = new ArrayList<String>();
					if (acc.moveToFirst()) {
						do {
							accl.add(acc.getString(1));
						} while (acc.moveToNext());
					}
					
					String _num="";
					acc.moveToFirst();
					
					// Optional header: if the file starts with !Option:AutoSwitch followed by
					// !Account, the account list up to !Clear:AutoSwitch is read, where N sets the
					// pending name, T is skipped, and ^ creates the account if accl lacks it. If
					// the first line is anything else it is consumed and dropped.
					readString=buf.readLine();
					if (readString!=null && readString.equals("!Option:AutoSwitch")){
						
						readString=buf.readLine();
						if (readString!=null && readString.equals("!Account")){
							
							while((readString = buf.readLine()) != null && readString.equals("!Clear:AutoSwitch")==false) {
								if (readString.length()==0) continue;
								//accounts
								if (readString.charAt(0)=='N'){
									_num = readString.substring(1);
									continue;
								}

								
								//type is not used
								if (readString.charAt(0)=='T'){
									continue;
								}
								
								if (readString.charAt(0)=='^'){
									//look in account list
	
									if (accl.contains(_num)==false){
										db.insertAccount(_num,"",0,0,0,0,true,0);	
										//add to list
										accl.add(_num);										
									}else{						
										//get account properties						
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
					
					// Main pass: each line's first character selects the field it sets, and field
					// values accumulate until ^ ends the record.
					while((readString = buf.readLine()) != null ) {
						if (readString.length()==0) continue;
						//accounts
						if (readString.equals("!Account")){
							
							//N - The name of account for next transactions
							readString = buf.readLine();
							// An !Account block must be exactly N name, T type and ^ lines; any
							// other order stops the import by leaving this loop.
							if(!readString.startsWith("N")) break;
							String _num1 = readString.substring(1);
							
							if (accl.contains(_num1)==false){
								// _accId becomes the account every following transaction is booked
								// to, until the next !Account block.
								_accId = db.insertAccount(_num1,"",0,0,0,0,true,0);	
								//add to list
								accl.add(_num1);										
							}else{						
								//get account properties						
								acc = db.getAccoutId(_num1);
								acc.moveToFirst();
								_accId = acc.getLong(0);															
								acc.close();
							}					
														
							
							//type
							readString = buf.readLine();
							if(!readString.startsWith("T")) break;

							//end of account header
							readString = buf.readLine();
							// After the header the next line is read and falls through to the
							// field checks below, so the first transaction line is handled in this
							// same iteration.
							if (!readString.startsWith("^")) break;
							
							//first line of the transactions
							readString=buf.readLine();
							
							//clear payee
							_payeeId=-1;
							//$ Amount split
							_amount=0;
							//notes,sms message
							_note="";
							//matches sms numbers to contact
							_number="";
							//contact that was resolved
							_contact="";

						}

						//D - Trans date(day)
						if (readString.charAt(0)=='D'){
							// An apostrophe in the date text is turned into a dot so it matches
							// month.day.two-digit-year; if parsing fails, d keeps the previous
							// record's date, or the time of import for the first record.
							SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yy");
							try {
								d=formatter.parse(readString.substring(1).replace('\'', '.'));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							continue;
						}
						//P
						if (readString.charAt(0)=='P'){
							// Payees are matched by exact name; a new name is inserted and its
							// returned id used.
							Cursor Payee = db.getPayeeId(readString.substring(1));
							if (Payee.getCount()==0){
								Payee.close();
								_payeeId = db.insertPayee(readString.substring(1),"",0);
								continue;
							}else{							
								Payee.moveToFirst();
								_payeeId=Payee.getLong(0);
								Payee.close();
								continue;
							}

						}
						//amount
						if (readString.charAt(0)=='U'){
							// Amounts are stored as cents: "U-12,50" becomes -1250, rounded to
							// the nearest cent.
							_amount=ImportQIF.parseAmount(readString.substring(1));
							continue;
						}				 
						//notes
						if (readString.charAt(0)=='M'){
							_note=readString.substring(1);
							continue;
						}							

						//number
						if (readString.charAt(0)=='N'){
							_number=readString.substring(1);
							continue;
						}							

						//contact
						if (readString.charAt(0)=='A'){
							// An empty A line skips the continue and falls through the checks
							// below, none of which match it.
							if (readString.substring(1).equals("")==false){
								_contact=readString.substring(1);
								continue;
							}							
						}							

						//category
						if (readString.charAt(0)=='L'){
							
							String _cat="";
							String _proj="";
							
							//search "/" - is is project
							if (readString.indexOf('/', 0)==-1){
								//category only
								_cat=readString.substring(1);						
							}else{
								// category and project
								Pattern p1 = Pattern.compile("/", Pattern.LITERAL);
								// With a limit of -1 trailing empty strings are kept, so "Food/"
								// gives a project of "" and no project is created. The array has
								// at least two entries because a slash was found, and text after a
								// second slash is not used.
								String[] l_split = p1.split(readString.substring(1), -1);
								_cat=l_split[0];
								_proj= l_split[1];												
							}
							
							//select parents				
							_parId=_parId_Ex;
							if (_amount>=0)	_parId=_parId_In;
							_parLevel=1;
							
							// An L line sets the transfer target anew; the end of the record
							// clears it.
							_to_accId=-1;

							if (_cat.equals("")==false){							
								//	find to_acc
								if (_cat.indexOf('[')==0 && _cat.indexOf(']')==_cat.length()-1){
									//transfer
									String to_acc = _cat.substring(1,_cat.length()-1);

									if (accl.contains(to_acc)==false){
										_to_accId = db.insertAccount(to_acc,"",0,0,0,0,true,0);	
										//add to list
										accl.add(to_acc);										
									}else{						
										//get account properties						
										acc = db.getAccoutId(to_acc);
										acc.moveToFirst();
										_to_accId = acc.getLong(0);									
										acc.close();
									}

								}else{
									//regular category

									//split category
									String[] cat_split = _cat.split(":");
									// Each colon-separated segment is looked up by its name alone.
									// A missing one is inserted under the current parent at the
									// current level (fourth argument 0 for negative amounts, 1
									// otherwise); an existing one supplies its id and its stored
									// level plus one. Example: amount -1250 and L Food:Lunch,
									// neither present: Food is inserted under Expence at level 1,
									// Lunch under Food at level 2, and _catId is Lunch's id.
									for (String curCat : cat_split)									
						
									{

										C = db.getCategoryId(curCat);
										if (C.getCount()==0){
											if (_amount<0)	_parId=db.insertCategory(curCat,_parId,0,0,_parLevel);
											else _parId=db.insertCategory(curCat,_parId,0,1,_parLevel);
											_parLevel++;
										}else{							
											C.moveToFirst();
											_parId=C.getLong(0);
											_parLevel=C.getInt(1)+1;										
										}
										C.close();

									}
									_catId=_parId;

								}
							}	
							
							// Projects form their own tree, starting from parent 0 at level 0 and
							// walked segment by segment the same way but without the
							// sign-dependent argument; with no project text _projId becomes 0.
							_parId=0;
							_parLevel=0;
							
							if (_proj.equals("")==false){
								String[] proj_split = _proj.split(":");
								for (String curProj : proj_split) {
									Cursor P = db.getProjectId(curProj);
									if (P.getCount()==0){
										_parId=db.insertProject(curProj,"",_parId,0,0,_parLevel);
										_parLevel++;
									}else{							
										P.moveToFirst();
										_parId=P.getLong(0);
										_parLevel=P.getInt(1)+1;										
									}
									P.close();
								}
							}
							
							_projId=_parId;							

						}							

					
						//end of transaction
						if (readString.charAt(0)=='^'){
							// Records read before any !Account block have no account and are
							// dropped. A transfer is stored as two transactions with category -1,
							// carrying the amount and its negation on the source and target
							// accounts, and insertTransf links each to the other in both
							// directions.
							if (_accId!=-1){
								if (_to_accId==-1){
									db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId, _projId, _contact, _number, _note, 0, 0, 0,0);
								}else{
									long _transId=db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, -1, _projId, _contact, _number, _note, 0, 0, 0,0);
									long _to_transId=db.insertTrans_raw(d.getTime(), _payeeId, -_amount, _to_accId, -1, _projId, _contact, _number, _note, 0, 0, 0,0);
									db.insertTransf(_transId, _to_transId);
									db.insertTransf(_to_transId, _transId);
								}
							}
							//clear payee
							_payeeId=-1;
							//$ Amount split
							_amount=0;
							//notes,sms message
							_note="";
							//matches sms numbers to contact
							_number="";
							//contact that was resolved
							_contact="";							
							// Category, project and transfer target are reset too, so a record
							// without an L line stores category 0 and project 0.
							_catId=0;
							_projId=0;
							_to_accId=-1;
						}

						//Split transaction
						if (readString.charAt(0)=='S'){									
									//insert parent transaction
									long _transId=db.insertTrans_raw(d.getTime(), _payeeId, _amount, _accId, _catId, _projId, _contact, _number, _note, 0, 0, 0,0);

									//insert every split
							while((readString = buf.readLine()) != null ) {
								// Inside a split, lines are read here until ^. S sets the split's
								// category and project and E its note, and each $ inserts a split
								// row under the parent transaction inserted when the first S line
								// was met. The parent carries the record's total from U and is
								// stored whether or not an account block was seen.
								if (readString.length()==0) continue;

								//subcategory
								if (readString.charAt(0)=='S'){
									String _cat="";
									String _proj="";
									
									//search "/" - is is project
									if (readString.indexOf('/', 0)==-1){
										//category only
										_cat=readString.substring(1);						
									}else{
										// category and project
										Pattern p1 = Pattern.compile("/", Pattern.LITERAL);
										String[] l_split = p1.split(readString.substring(1), -1);
										_cat=l_split[0];
										_proj= l_split[1];												
									}

									
									// Split category paths use the same roots and level rules as L
									// lines, with the sign taken from _amount, which here is the
									// record total or the previous split's $ amount.
									_parId=_parId_Ex;
									if (_amount>=0)	_parId=_parId_In;
									_parLevel=1;			
									
									if (_cat.equals("")==false){																								
											//split category
											String[] cat_split = _cat.split(":");
											for (String curCat : cat_split)									
								
											{

												C = db.getCategoryId(curCat);
												if (C.getCount()==0){
													if (_amount<0)	_parId=db.insertCategory(curCat,_parId,0,0,_parLevel);
													else _parId=db.insertCategory(curCat,_parId,0,1,_parLevel);
													_parLevel++;
												}else{							
													C.moveToFirst();
													_parId=C.getLong(0);
													_parLevel=C.getInt(1)+1;										
												}
												C.close();

											}
									}										
									// If the S text has no category, _catId becomes the Income or
									// Expence root itself.
									_catId=_parId;
									
									_parId=0;
									_parLevel=0;
									
									if (_proj.equals("")==false){
										String[] proj_split = _proj.split(":");
										for (String curProj : proj_split) {
											Cursor P = db.getProjectId(curProj);
											if (P.getCount()==0){
												_parId=db.insertProject(curProj,"",_parId,0,0,_parLevel);
												_parLevel++;
											}else{							
												P.moveToFirst();
												_parId=P.getLong(0);
												_parLevel=P.getInt(1)+1;										
											}
											P.close();
										}
									}
									
									_projId=_parId;	
									
									continue;
								}
								
								//note
								if (readString.charAt(0)=='E' ){
									_note=readString.substring(1);
									continue;
								}
								
								//split amount
								if (readString.charAt(0)=='$' ){
									// Each $ line writes one split row at once, so the E and S
									// lines for a split must precede its $ line.
									_amount = ImportQIF.parseAmount(readString.substring(1));
									//insert into trans split
									db.insertTransSlit(_transId, _amount, _catId, _projId, _note);
									continue;
								}
								
								if (readString.charAt(0)=='^' ){									
									// This consumes the closing ^, so the split record's fields
									// are cleared here as at the outer end of a transaction.
									_payeeId=-1;_amount=0;_note="";_number="";_contact="";
									_catId=0;_projId=0;_to_accId=-1;
									break;
								}
							}
								
						}						
						
					}

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			

				progDailog.dismiss();
			}
		}.start();
	}

	/**
	 * AddItem Adapter
	 * 
	 */
	class MyCustomAdapter extends BaseAdapter {

		/**
		 * mName and mData are parallel lists indexed by position: mName holds the titles, mData
		 * the id, value text and icon of each entry; getCount uses mData's size.
		 */
		private ArrayList<String> mName= new ArrayList<String>();

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		/**
		 * Positions to render as separators; getItemViewType reports TYPE_SEPARATOR for any
		 * position in this set.
		 */
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		private LayoutInflater mInflater;

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		/**
		 * Per-entry data: id is returned by getItemId, value fills the second text view, and
		 * icon_id is a drawable resource.
		 */
		public class itemdata{
			public String value;
			public int id;
			public int icon_id;
		}

		public MyCustomAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Appends to both lists together, keeping their indexes aligned, then notifies the list to
		 * redraw.
		 */
		public void addItem(int _id, final String name, final String value, int icon_id) {
			itemdata i = new itemdata();
			i.id = _id;
			i.value = value;
			i.icon_id = icon_id;
			mName.add(name);
			mData.add(i);
			notifyDataSetChanged();
		}

		/**
		 * Finds the entry by title; an unknown title makes indexOf return -1 and mData.get throw
		 * IndexOutOfBoundsException, and setItemID below behaves the same.
		 */
		public void setItem(String name, String value) {
			itemdata i = mData.get(mName.indexOf(name));
			i.value = value;
			mData.set(mName.indexOf(name),i);
		}

		public void setItemID(String name, int id) {
			itemdata i = mData.get(mName.indexOf(name));
			i.id = id;
			mData.set(mName.indexOf(name),i);
			notifyDataSetChanged();
		}

		/**
		 * Returns the position of the title, or -1 if it is absent.
		 */
		public long getItemPos(String name) {
			return mName.indexOf(name);
		}

		public void addSeparatorItem(final String item) {
			mName.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return mName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mData.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is given; the holder stored as the
			// view's tag avoids repeated findViewById calls, and title and value are set again for
			// every position.
			TransViewHolder holder = null;
			getItemViewType(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.more_item, null);
				holder = new TransViewHolder();
				holder.t = (TextView)convertView.findViewById(R.id.TextView01);
				holder.tBal = (TextView)convertView.findViewById(R.id.TextView02);
				holder.icon = (ImageView)convertView.findViewById(R.id.ImageView01);
				holder.icon.setImageResource(mData.get(position).icon_id);
				convertView.setTag(holder);
			} else {
				holder = (TransViewHolder)convertView.getTag();
			}
			holder.t.setText(mName.get(position));
			holder.tBal.setText(mData.get(position).value );

			return convertView;
		}

	}
	
	/**
	 * Holds the title, value and icon views of one row and is stored as that row's tag.
	 */
	public static class TransViewHolder {
		public TextView t;
		public TextView tBal;
		ImageView icon;
	}	

}
