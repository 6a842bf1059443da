/*
 * Lets the user edit a report filter made of a date range and sets of accounts, categories,
 * projects and payees. The filter travels in and out as an SQL-style selection string with
 * positional arguments. onCreate loads the choice lists from the shared database adapter, then
 * parses the incoming selection back into per-list boolean flags and row summaries. Each row opens
 * a picker activity, and onActivityResult copies the returned flags back. On OK, prepareFilter
 * rebuilds the selection and its arguments from the flags and returns them as the result.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportFilterActivity extends ListActivity {

    /**
     * Intent extra keys shared with the caller and the picker activities; the selection extras are
     * read in onCreate and written back by the OK button.
     */
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
    public static final String EXTRA_FILTER_PERIOD_FROM = "filter_period_from";
    public static final String EXTRA_FILTER_PERIOD_TO = "filter_period_to";
    public static final String ACCOUNT_LIST = "acclist";
    public static final String ACCOUNT_SELECTIONS = "_acc_selections";

    /**
     * Parallel arrays of row titles and summaries; index 0 is dates, 1 accounts, 2 categories, 3
     * projects and 4 payees, matching the positions handled in onListItemClick.
     */
    private String[] mMenuText;
    private String[] mMenuSummary;
    /**
     * Each selection array is parallel to its id and name arrays: a true flag at index i puts
     * id[i] into the filter.
     */
    private boolean[] _acc_selections;
    private long[] accid;
    private String[] acclist;
    /**
     * Epoch-millisecond bounds of the date filter; -1 means no range, and prepareFilter adds the
     * Datetime clause only when _from_date is zero or more.
     */
    long _from_date;
    long _to_date;
    boolean[] _cat_selections;
    String[] _catlist;
    /**
     * Count of leading _catlist entries that are real categories, the Unassigned slot included;
     * entries from cat_count on are bracketed accounts filtered through AltAmount instead of
     * Category_id.
     */
    int cat_count=0;
    private long[] _catid;
    boolean[] _proj_selections;
    String[] _projlist;
    private long[] _projid;
    boolean[] _payee_selections;
    String[] _payeelist;
    private long[] _payeeid;
    Cursor acc,proj,cat,pay;
    /**
     * The where-clause and its arguments, taken from the intent and overwritten by prepareFilter;
     * each ? consumes the next argument in order.
     */
    public String Selection;
    public String[] SelectionArgs;
    DBAdapter db;
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	/**
	 * Request codes that let onActivityResult tell the picker results apart.
	 */
	private static final int ACCOUNT_SELECT_REQUEST = 11;
	private static final int PROJECT_SELECT_REQUEST = 12;
	private static final int CATEGORY_SELECT_REQUEST = 13;
	private static final int PAYEE_SELECT_REQUEST = 14;
	private static final int DATE_FILTER_REQUEST = 1001;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_filter_list);
        int pos=0;
        
        // The extras bundle must be present, though the selection string inside it may be null,
        // which skips the parsing below.
        Bundle extras = getIntent().getExtras(); 
		Selection = extras.getString(EXTRA_FILTER_SELECTION);
		SelectionArgs = extras.getStringArray(EXTRA_FILTER_SELECTION_ARGS);
        
		int i;
		mMenuText=getResources().getStringArray(R.array.report_filter);
		mMenuSummary=new String[mMenuText.length];
		// Summaries start as empty strings rather than null so the parsing below can append names
		// with +=.
		for (i=0;i<mMenuSummary.length;i++) {mMenuSummary[i]="";}
		
		db= Cash_Organizer.db;

		// The account cursor is walked twice, here and again for the category list, so it is
		// closed only after both passes.
		acc=db.getAllAccouts(Cash_Organizer.showClosedAcc);
		acclist=new String[acc.getCount()];
		accid = new long[acc.getCount()];
		_acc_selections= new boolean[acc.getCount()];
		if (acc.moveToFirst()){
			do {
                accid[pos]=acc.getLong(0);
				acclist[pos]=acc.getString(1);
				pos++;
			} while (acc.moveToNext());
		}
		
		cat=db.getAllCategory();
		// Sized 1 + accounts + categories: slot 0 is Unassigned with id 0, then every category,
		// then every account. With 3 accounts and 5 categories there are 9 slots, categories at
		// 1..5, accounts at 6..8, and cat_count becomes 6.
		_cat_selections= new boolean[(int) (1+acc.getCount()+cat.getCount())];
		_catid=new long[(int) (1+acc.getCount()+cat.getCount())];
		_catlist=new String[(int) (1+acc.getCount()+cat.getCount())];
    	_catid[0]=0;
    	_catlist[0]="Unassigned";
        pos=1;
    	if (cat.moveToFirst()) {
    		do {
        		_catid[pos]=cat.getLong(0); 
        		_catlist[pos]=cat.getString(1);
                pos++;
    		} while (cat.moveToNext());
    	}
        cat_count=pos;
        if (acc.moveToFirst()){
            do {
                _catid[pos]=acc.getLong(0);
                _catlist[pos]="["+acc.getString(1)+"]";
                pos++;
            } while (acc.moveToNext());
        }

        acc.close();
        cat.close();
        proj=db.getAllProjects();
		// Projects and payees also reserve index 0 with id 0 for the unassigned or without-payee
		// choice.
		_proj_selections= new boolean[(int) (1+proj.getCount())];
		_projid = new long[(int) (1+proj.getCount())];
		_projlist =new String[(int) (1+proj.getCount())];
		_projid[0]=0;
		_projlist[0]="Unassigned";
		pos=1;
		if (proj.moveToFirst()){
			do {
				_projid[pos]=proj.getLong(0); 
				_projlist[pos]=proj.getString(1);
				pos++;
			} while (proj.moveToNext());
		}

		proj.close();
		pay=db.getAllPayee ();
		_payee_selections= new boolean[(int) (1+pay.getCount())];
		_payeeid = new long[(int) (1+pay.getCount())];
		_payeelist =new String[(int) (1+pay.getCount())];
		_payeeid[0]=0;
		_payeelist[0]="<Without Payee>";
		pos=1;
		if (pay.moveToFirst()){
			do {
				_payeeid[pos]=pay.getLong(0); 
				_payeelist[pos]=pay.getString(1);
				pos++;
			} while (pay.moveToNext());
		}
		
		pay.close();
		// Build submenu entries from current filter
		_from_date=-1;_to_date=-1;
		// Index into SelectionArgs that must advance once per ? placeholder seen in the selection.
		int hpos=0;
        if (Selection!=null) {
            // Groups are split on ") AND (" and their entries on " OR ". For "(Datetime>=? AND
            // Datetime<=?) AND (Account_id=? OR Account_id=?)" with args [from, to, 3, 5], the
            // first header reads args 0 and 1, and the two account headers then read args 2 and 3.
            String[] group_separated=Selection.split("\\) AND \\(");
            for (String group: group_separated) {
                String[] separated=group.split(" OR ");
                for (String header: separated) {
                    if (header.startsWith("(Datetime")) {
                        _from_date=Long.parseLong(SelectionArgs[hpos]);
                        hpos++;
                        // The date clause holds two placeholders, so the to-value is read after an
                        // extra step; the shared step at the end of the loop then moves past it.
                        _to_date=Long.parseLong(SelectionArgs[hpos]);
                        Date dfrom=new Date();
                        Calendar c=Calendar.getInstance();
                        // The shown date is the stored value minus the zone offset of a default
                        // Calendar.
                        dfrom.setTime(_from_date-c.get(Calendar.ZONE_OFFSET));
                        Date dto=new Date();
                        dto.setTime(_to_date-c.get(Calendar.ZONE_OFFSET));
                        mMenuSummary[0]=getString(R.string.From)+": "+df.format(dfrom)+" "+getString(R.string.To)+": "+df.format(dto);
                    } else if (header.startsWith("Account_id") || header.startsWith("(Account_id")) {
                        // Both prefixes are accepted because a group keeps its leading "(" only
                        // when it is the first group in the string. An argument that matches no id
                        // changes nothing.
                        for (i=0;i<accid.length;i++) {
                            if (Long.parseLong(SelectionArgs[hpos])==accid[i]) {
                                _acc_selections[i]=true;
                                mMenuSummary[1]+=acclist[i]+" ";
                            }
                        }
                    } else if (header.startsWith("Category_id") || header.startsWith("(Category_id")) {
                        // Only the real-category part below cat_count is searched, so a
                        // Category_id cannot flag a bracketed account entry that shares its id.
                        for (i=0;i<cat_count;i++) {
                            if (Long.parseLong(SelectionArgs[hpos])==_catid[i]) {
                                _cat_selections[i]=true;
                                mMenuSummary[2]+=_catlist[i]+" ";
                            }
                        }
                    } else if (header.startsWith("Project_id") || header.startsWith("(Project_id")) {
                        for (i=0;i<_projlist.length;i++) {
                            if (Long.parseLong(SelectionArgs[hpos])==_projid[i]) {
                                _proj_selections[i]=true;
                                mMenuSummary[3]+=_projlist[i]+" ";
                            }
                        }
                    } else if (header.startsWith("Payee_id") || header.startsWith("(Payee_id")) {
                        for (i=0;i<_payeeid.length;i++) {
                            if (Long.parseLong(SelectionArgs[hpos])==_payeeid[i]) {
                                _payee_selections[i]=true;
                                mMenuSummary[4]+=_payeelist[i]+" ";
                            }
                        }
                    } else if (header.startsWith("AltAmount") || header.startsWith("(AltAmount")) {
                        // AltAmount arguments are matched only against the bracketed account
                        // entries from cat_count on.
                        for (i=cat_count;i<_catlist.length;i++) {
                            if (Long.parseLong(SelectionArgs[hpos])==_catid[i]) {
                                _cat_selections[i]=true;
                                mMenuSummary[2]+=_catlist[i]+" ";
                            }
                        }
                    }

                    // Every header consumes one argument, so headers must come in the same order
                    // as their arguments, which is the order prepareFilter writes.
                    hpos++;
                }
            }
        }
		
		// OK rebuilds the selection from the current flags before returning it.
		Button bYes=(Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	prepareFilter();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FILTER_SELECTION, Selection);
                intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, SelectionArgs);
                setResult (RESULT_OK, intent);
                finish();
            }
		});
		
		Button bCancel=(Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel returns no extras, so the caller receives nothing for this filter.
                setResult(RESULT_CANCELED);
                finish();
            }
		});

    	// Shows the rows with the summaries built above.
    	refreshmenu();
    }
    
    // Refresh the list of values
    protected void refreshmenu() {
		// A new adapter is built on every call; simple_list_item_2 shows the title in text1 and
		// the summary in text2.
		setListAdapter(new SimpleAdapter(this, getListValues(), android.R.layout.simple_list_item_2,
				new String[] { IFilter.NAME, IFilter.DESC }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }
    
    // prepare filter
    protected void prepareFilter() {
    	// Two passes are made. The first counts arguments to size SelectionArgs. The second writes
    	// clauses and arguments in the order date, accounts, categories, projects, payees, which
    	// is the order onCreate parses them back in.
    	int pos,cc,i,selnum,firstsel;
    	// count total number of parameters
    	cc=0; pos=0;
    	// A date range contributes two arguments, from and to.
    	if (_from_date>=0) {cc+=2;}
    	while (pos<_acc_selections.length) {
    		if (_acc_selections[pos]) {cc++;}
    		pos++;
    	}
    	for (i=0;i<_catlist.length;i++) {
    		if (_cat_selections[i]) {cc++;}
    	}
    	for (i=0;i<_projlist.length;i++) {
    		if (_proj_selections[i]) {cc++;}
    	}
    	for (i=0;i<_payeelist.length;i++) {
    		if (_payee_selections[i]) {cc++;}
    	}
    	// now we have counter
    	Selection="";
    	SelectionArgs=new String[cc];
    	cc=0;
        // For a date range, accounts 2 and 7 and the Unassigned category, the result is
        // "(Datetime>=? AND Datetime<=?) AND (Account_id=? OR Account_id=?) AND (Category_id=?)"
        // with args [from, to, "2", "7", "0"].
        if (_from_date>=0) {
        	if (Selection.equals("")) { Selection="(Datetime>=? AND Datetime<=?)";}
        	else {Selection+=" AND (Datetime>=? AND Datetime<=?)";} 
        	SelectionArgs[cc]=Long.toString(_from_date);cc++;
        	SelectionArgs[cc]=Long.toString(_to_date);cc++;
        }
        selnum=0;
        for (i=0;i<acclist.length;i++) {
        	if (_acc_selections[i]) {selnum++;}
        }
        if (selnum>0) {
        	// A group opens with "(" when it is first, otherwise with " AND (", and its entries
        	// are joined by " OR ", which is the shape onCreate splits on.
        	if (Selection.equals("")) {Selection="(";} else {Selection+=" AND (";}
        	firstsel=0;
        	for (i=0;i<acclist.length;i++) {
            	if (_acc_selections[i]) {
            		if (firstsel==0) {Selection+="Account_id=?";firstsel++;}
            		else {Selection+=" OR Account_id=?";}
            		SelectionArgs[cc]=Long.toString(accid[i]);cc++;
            	}
            }
        	Selection+=")"; 
        }
        selnum=0;
        for (i=0;i<_catlist.length;i++) {
        	if (_cat_selections[i]) {selnum++;}
        }
        if (selnum>0) {
        	if (Selection.equals("")) {Selection="(";} else {Selection+=" AND (";}
        	firstsel=0;
        	for (i=0;i<cat_count;i++) {
            	if (_cat_selections[i]) {
            		if (firstsel==0) { Selection+="Category_id=?";firstsel++;}
            		else {Selection+=" OR Category_id=?";}
            		SelectionArgs[cc]=Long.toString(_catid[i]);cc++;
            	}
            }
            // Bracketed account entries join the same OR group as the categories; firstsel is
            // shared, so whichever entry comes first gets no OR.
            for (i=cat_count;i<_catlist.length;i++) {
                if (_cat_selections[i]) {
                    if (firstsel==0) { Selection+="AltAmount=?";firstsel++;}
                    else {Selection+=" OR AltAmount=?";}
                    SelectionArgs[cc]=Long.toString(_catid[i]);cc++;
                }
            }
        	Selection+=")"; 
        }
        selnum=0;
        for (i=0;i<_projlist.length;i++) {
        	if (_proj_selections[i]) {selnum++;}
        }
        if (selnum>0) {
        	if (Selection.equals("")) {Selection="(";} else {Selection+=" AND (";}
        	firstsel=0;
        	for (i=0;i<_projlist.length;i++) {
            	if (_proj_selections[i]) {
            		if (firstsel==0) { Selection+="Project_id=?";firstsel++;}
            		else {Selection+=" OR Project_id=?";}
            		SelectionArgs[cc]=Long.toString(_projid[i]);cc++;
            	}
            }
        	Selection+=")"; 
        }
        selnum=0;
        for (i=0;i<_payeelist.length;i++) {
        	if (_payee_selections[i]) {selnum++;}
        }
        if (selnum>0) {
        	if (Selection.equals("")) {Selection="(";} else {Selection+=" AND (";}
        	firstsel=0;
        	for (i=0;i<_payeelist.length;i++) {
            	if (_payee_selections[i]) {
            		if (firstsel==0) { Selection+="Payee_id=?";firstsel++;}
            		else {Selection+=" OR Payee_id=?";}
            		SelectionArgs[cc]=Long.toString(_payeeid[i]);cc++;
            	}
            }
        	Selection+=")"; 
        }
    }
    
    
    //класс для хранения информации об объекте с параметрами фильтра
    public interface IFilter {
        /**
         * Map keys shared by getListValues and the adapter's from-array in refreshmenu.
         */
        public static final String NAME = "name";
        public static final String DESC = "desc";

        public String getName();
        public String getDesc();
    }

    //получаем список значений
    private List<Map<String, String>> getListValues() {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();//список для хранения всех объектов
        // One map is made per row, in mMenuText order, so list positions line up with the summary
        // indexes.
        for (int i=0; i < mMenuText.length; i++) {//перебираем все объекты
            Map<String, String> v = new HashMap<String, String>();//создаем новый объект
            v.put(IFilter.NAME, mMenuText[i]);//устанавливаем в объект название пункта и его описание
            v.put(IFilter.DESC, mMenuSummary[i]);
            values.add(v);//добавляем объект в список
        }
        return values;//возвращаем список объектов
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions follow the mMenuText order; any row past index 4 does nothing.
		switch (position ) {
		case 0:
            // The current bounds are passed so the date screen can start from them; -1 signals no
            // range.
            Intent intent = new Intent(ReportFilterActivity.this, DateFilterActivity.class);
            intent.putExtra(EXTRA_FILTER_PERIOD_FROM, _from_date);
            intent.putExtra(EXTRA_FILTER_PERIOD_TO, _to_date);
            startActivityForResult(intent, DATE_FILTER_REQUEST);
			break;
		case 1:
			select_account(0);
			 break;
		case 2:
			select_categories(0);
			 break;
		case 3:
			select_projects(0);
			 break;
		case 4:
			select_payee(0);
			 break;
		}

	}

    private void select_account(int position) {
        // Sends parallel id, name and flag arrays; the picker is expected to return the flags
        // under ACCOUNT_SELECTIONS.
        Intent i = new Intent(this, ReportFilterAccountSelect.class);
        i.putExtra("accid", accid);
        i.putExtra(ACCOUNT_LIST, acclist);
        i.putExtra(ACCOUNT_SELECTIONS, _acc_selections);
        startActivityForResult(i, ACCOUNT_SELECT_REQUEST);
  }

    private void select_categories(int position) {
        Intent i = new Intent(this, ReportFilterCategorySelect.class);
        // Category flags travel under the "_proj_selections" key, and the category branch of
        // onActivityResult reads them back under that same key.
        i.putExtra("_catid", _catid);
        i.putExtra("_catlist", _catlist);
        i.putExtra("_proj_selections", _cat_selections);
        startActivityForResult(i, CATEGORY_SELECT_REQUEST);
  }

    private void select_projects(int position) {
        Intent i = new Intent(this, ReportFilterProjectSelect.class);
        i.putExtra("_projid", _projid);
        i.putExtra("_projlist", _projlist);
        i.putExtra("_proj_selections", _proj_selections);
        startActivityForResult(i, PROJECT_SELECT_REQUEST);
  }

    private void select_payee(int position) {
        Intent i = new Intent(this, ReportFilterPayeeSelect.class);
        // The payee picker gets the account extra keys, and its result is read back under
        // ACCOUNT_SELECTIONS.
        i.putExtra("accid", _payeeid);
        i.putExtra(ACCOUNT_LIST, _payeelist);
        i.putExtra(ACCOUNT_SELECTIONS, _payee_selections);
        startActivityForResult(i, PAYEE_SELECT_REQUEST);
  }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean[] returned_acc_selections;
    	boolean[] proj_selections;
    	boolean[] cat_selections;
    	
    	// Each branch copies the returned flags into the existing array, rebuilds that row's
    	// summary from the names, and redraws the list; a canceled picker leaves the filter
    	// unchanged.
    	switch (requestCode ) {
    	case DATE_FILTER_REQUEST:
            if (resultCode == RESULT_OK) {
    			Bundle extras = data.getExtras();
    			// Missing extras fall back to -1, which prepareFilter treats as no date range.
    			_from_date=extras.getLong(EXTRA_FILTER_PERIOD_FROM, -1);
    			_to_date=extras.getLong(EXTRA_FILTER_PERIOD_TO, -1);
                Date dfrom=new Date();
                Calendar c=Calendar.getInstance();
                dfrom.setTime(_from_date-c.get(Calendar.ZONE_OFFSET));
                Date dto=new Date();
                dto.setTime(_to_date-c.get(Calendar.ZONE_OFFSET));
                mMenuSummary[0]=getString(R.string.From)+": "+df.format(dfrom)+" "+getString(R.string.To)+": "+df.format(dto);
    			refreshmenu();            
    		}
            else {super.onActivityResult(requestCode, resultCode, data);}
    		break;
    	case ACCOUNT_SELECT_REQUEST:
    		if (resultCode == RESULT_OK) {
    			int i;
    			Bundle extras = data.getExtras();
    			returned_acc_selections=extras.getBooleanArray(ACCOUNT_SELECTIONS);
                mMenuSummary[1]="";
    			// The copy runs over the local length, so the returned array must be at least that
    			// long or the copy throws.
    			for (i=0;i<accid.length;i++) {
    				_acc_selections[i]=returned_acc_selections[i];
                    if (_acc_selections[i]) {mMenuSummary[1]+=acclist[i]+" ";}
    			}
    			refreshmenu();
    		}
    		break;
    	case PROJECT_SELECT_REQUEST:
    		if (resultCode == RESULT_OK) {
    			int i;
    			Bundle extras = data.getExtras();
    			proj_selections=extras.getBooleanArray("_proj_selections");
                mMenuSummary[3]="";
    			// As with accounts, the summary is cleared and rebuilt only from flags that are
    			// set.
    			for (i=0;i<_proj_selections.length;i++) {
    				_proj_selections[i]=proj_selections[i];
                    if (_proj_selections[i]) {mMenuSummary[3]+=_projlist[i]+" ";}
    			}
    			refreshmenu();
    		}
    		break;
    	case CATEGORY_SELECT_REQUEST:
    		if (resultCode == RESULT_OK) {
    			int i;
    			Bundle extras = data.getExtras();
    			cat_selections=extras.getBooleanArray("_proj_selections");
                mMenuSummary[2]="";
    			// Covers both real categories and bracketed accounts, since both share this array.
    			for (i=0;i<_cat_selections.length;i++) {
    				_cat_selections[i]=cat_selections[i];
                    if (_cat_selections[i]) {mMenuSummary[2]+=_catlist[i]+" ";}
    			}
    			refreshmenu();
    		}    		
    		break;
    	case PAYEE_SELECT_REQUEST:
    		if (resultCode == RESULT_OK) {
    			int i;
    			Bundle extras = data.getExtras();
    			returned_acc_selections=extras.getBooleanArray(ACCOUNT_SELECTIONS);
                mMenuSummary[4]="";
    			// Index 0 here is the without-payee entry, so selecting it adds "<Without Payee>"
    			// to the summary.
    			for (i=0;i<_payee_selections.length;i++) {
    				_payee_selections[i]=returned_acc_selections[i];
                    if (_payee_selections[i]) {mMenuSummary[4]+=_payeelist[i]+" ";}
    			}
    			refreshmenu();
    		}
    		break;
    	}
    }
    
}
