/*
 * Shows the list of available reports and opens the one the user taps. onCreate fills a two-line
 * list from the string arrays R.array.reports and R.array.reports_desc through getListValues.
 * onListItemClick maps the tapped position to one report activity and passes an empty filter
 * selection and the current SelectionArgs as extras.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import zalneza.cash_organizer.reports.AccountBalanceReportLine;
import zalneza.cash_organizer.reports.CategoryIncomeExpenceReport;
import zalneza.cash_organizer.reports.IncomeExpenceByPayeeRepor;
import zalneza.cash_organizer.reports.NetWorthReportList;
import zalneza.cash_organizer.reports.ProfitLossStatementReport;
import zalneza.cash_organizer.reports.ProjectReportList;
import zalneza.cash_organizer.reports.TransactionReportList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportsList extends ListActivity  {

    public static final String EXTRA_REPORT_TYPE = "reportType";
    /**
     * Keys under which the filter selection and its arguments are passed to every report activity.
     */
    public static final String EXTRA_FILTER_SELECTION = "filter_selection";
    public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";

    /**
     * Request code that onActivityResult reacts to.
     */
    private static final int ACCOUNT_BALANCE_REPORT_REQUEST = 1;

    /**
     * Only entries 0 to 6 of these size-10 arrays are filled; the list on screen comes from the
     * resource arrays in getListValues, and these entries follow the same order as the position
     * mapping in onListItemClick.
     */
    private String[] mMenuText;
    private String[] mMenuSummary;
    
    /**
     * Selection is reset to an empty string before each launch; nothing in this class assigns
     * SelectionArgs, so it holds whatever other code stored there, null by default.
     */
    public String Selection;
    public String[] SelectionArgs;
    
    DBAdapter db;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reports_list);
        getListView().setEmptyView(findViewById(R.id.empty));

        mMenuText = new String[10];
        mMenuSummary = new String[10];
        
    	
        mMenuText[0] = "Net Worth";
        mMenuSummary[0] = "Net worth monthly based on account balances";

        mMenuText[1] = "Account Balances";
        mMenuSummary[1] = "Account balances summary";

        mMenuText[2] = "Records Report";
        mMenuSummary[2] = "Transactions from chosen accounts";

        mMenuText[3] = "Project Report";
        mMenuSummary[3] = "Summary income and expence on projects";

        mMenuText[4] = "Income & Expence Category";
        mMenuSummary[4] = "Income and expence summary based on categories";

        mMenuText[5] = "Income & Expence by Payee";
        mMenuSummary[5] = "Income and expences grouped by payee";

        mMenuText[6] = "Profit & Loss Statement";
        mMenuSummary[6] = "Monthly profit and loss";

        // The "name" and "desc" keys built in getListValues are bound to the first and second text
        // lines of each row.
        setListAdapter(new SimpleAdapter(this, getListValues(),
                android.R.layout.simple_list_item_2,
                new String[] { "name", "desc" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
        
        
        
    }
    
    /**
     * Builds one map per report entry; R.array.reports_desc must have at least as many entries as
     * R.array.reports, since it is indexed in step with it.
     */
    private List<Map<String, String>> getListValues() {
        String[] mMenu = getResources().getStringArray(R.array.reports);
        String[] mMenuDesc = getResources().getStringArray(R.array.reports_desc);

        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        
        int length = mMenu.length;
        for (int i = 0; i < length; i++) {
            Map<String, String> v = new HashMap<String, String>();
            v.put("name", mMenu[i]);
            v.put("desc", mMenuDesc[i]);
            values.add(v);
        }
        
        return values;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = null;

        // Every report is opened with an empty filter.
        this.Selection = "";
        
        // Positions 0 to 6 each open one report activity, so the order of entries in
        // R.array.reports must match these branches; every branch passes the same two extras.
        if (position==0){
            intent = new Intent(this, NetWorthReportList.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==1){
            intent = new Intent(this, AccountBalanceReportLine.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==2){
            intent = new Intent(this, TransactionReportList.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==3){
            intent = new Intent(this, ProjectReportList.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==4){
            intent = new Intent(this, CategoryIncomeExpenceReport.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==5){
            intent = new Intent(this, IncomeExpenceByPayeeRepor.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        else if (position==6){
            intent = new Intent(this, ProfitLossStatementReport.class);
            intent.putExtra(EXTRA_FILTER_SELECTION, this.Selection);
        	intent.putExtra(EXTRA_FILTER_SELECTION_ARGS, this.SelectionArgs);
        }
        
        // Launched with startActivity, so no result comes back from the report.
        startActivity(intent);
	    
    } 
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // Forwards to the superclass only for ACCOUNT_BALANCE_REPORT_REQUEST with a result other
        // than RESULT_OK; every other result is dropped.
        if (requestCode == ACCOUNT_BALANCE_REPORT_REQUEST) {
            if (resultCode != RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
}
