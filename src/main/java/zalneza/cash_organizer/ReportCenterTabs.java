/*
 * Runs a two-tab report screen: the first tab hosts the ReportsList activity and the second lists
 * saved reports from db.getAllMyReports. fillData reopens that cursor and rebuilds a two-line list
 * from its name and description columns (2 and 3); it runs at creation, on every tab change, after
 * a delete and after a confirmed rename. Tapping a saved report matches its stored type (column 1)
 * against the R.array.reports strings and opens that report with the saved selection (column 4)
 * and arguments split on ';' (column 5). The context menu renames a report through SaveReport or
 * deletes it after a confirmation dialog. myreports_cursor is shared by all these paths and is
 * read by list position.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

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

public class ReportCenterTabs extends TabActivity
{
	private static final int MENU_QUIT = 0;
	/**
	 * Extra keys read by the report activities; SaveReport is given the same keys as literal
	 * strings.
	 */
	public static final String EXTRA_FILTER_SELECTION = "filter_selection";
	public static final String EXTRA_FILTER_SELECTION_ARGS = "filter_selection_args";
	/**
	 * Context-menu ids; RENAME_MY_REPORT is also the request code for SaveReport.
	 */
	private static final int RENAME_MY_REPORT = 3001;
	private static final int DELETE_MY_REPORT = 3002;
	DBAdapter db;
	/**
	 * Id of the report being renamed, kept until onActivityResult deletes the old row.
	 */
	long _id;
	/**
	 * Row n of the list matches row n of this cursor, because fillData adds one list entry per
	 * cursor row, in order.
	 */
	Cursor myreports_cursor;
	private ListView my_repoerts_listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_center_tabs);

		db = Cash_Organizer.db;
		// TabActivity requires the layout to contain a TabHost with the id android.R.id.tabhost.
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost); // The
		// activity
		// TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		View base_reports_tabview = createTabView(tabHost.getContext(),
				getString(R.string.Base_Reports));
		View my_reports_tabview = createTabView(tabHost.getContext(),
				getString(R.string.My_Reports));

		my_repoerts_listView = (ListView) findViewById(R.id.my_reports_list);
		my_repoerts_listView.setEmptyView(findViewById(R.id.empty));
		// The first tab embeds ReportsList as a child activity.
		spec = tabHost.newTabSpec("Base Reports")
				.setIndicator(base_reports_tabview)
				.setContent(new Intent(this, ReportsList.class));

		tabHost.addTab(spec);

		// Do the same for the other tabs

		spec = tabHost
				.newTabSpec("My Reports")
				.setIndicator(my_reports_tabview)
				.setContent(R.id.my_reports_list);
		tabHost.addTab(spec);

		// Wires the saved-report list's click and menu handlers and performs its first load.
		createMyReportsTabContent();

		tabHost.setCurrentTab(0);

		// Every switch, in either direction, reloads the saved-report list.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				fillData();
			}
		});

	}

	protected View createTabView(final Context context, final String text)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		// Converts 45 dp to pixels: at density 2.0 the tab is 90 px tall, and weight 1 shares the
		// width equally between tabs.
		final float scale = getResources().getDisplayMetrics().density;
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) (45 * scale),
				1.0f));
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		tv.setTextSize(16);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		return view;
	}

	public void createBaseReportsTabContent()
	{
	}

	public void createMyReportsTabContent()
	{
		my_repoerts_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						do_report(position);
					}

				});
		// Every row gets the same menu; the position is read later from the selected item.
		my_repoerts_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{ 

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				menu.setHeaderTitle(getString(R.string.My_Report));
				menu.add(0, RENAME_MY_REPORT, 0, getString(R.string.Rename));
				menu.add(0, DELETE_MY_REPORT, 0,
						getString(R.string.Delete_My_Report));
				menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
			}

		});

		fillData();
	}

	/**
	 * Opens the report type stored in the row at _position. The stored type must equal one of the
	 * first seven R.array.reports entries, in that array's order; an unmatched type or an invalid
	 * position opens nothing.
	 */
	void do_report(int _position)
	{
		String __reptype, __Selection, __SelectionArgs[];
		Intent c_report;
		String[] mMenu = getResources().getStringArray(R.array.reports);
		if (myreports_cursor.moveToPosition(_position))
		{
			__reptype = myreports_cursor.getString(1);
			__Selection = myreports_cursor.getString(4);
			// Example: "a;b" becomes {"a", "b"}, passed as a String array extra.
			__SelectionArgs = myreports_cursor.getString(5).split(";");
			if (__reptype.equals(mMenu[0]))
			{
				c_report = new Intent(this, NetWorthReportList.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[1]))
			{
				c_report = new Intent(this, AccountBalanceReportLine.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[2]))
			{
				c_report = new Intent(this, TransactionReportList.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[3]))
			{
				c_report = new Intent(this, ProjectReportList.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[4]))
			{
				c_report = new Intent(this, CategoryIncomeExpenceReport.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[5]))
			{
				c_report = new Intent(this, IncomeExpenceByPayeeRepor.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			} else if (__reptype.equals(mMenu[6]))
			{
				c_report = new Intent(this, ProfitLossStatementReport.class);
				c_report.putExtra(EXTRA_FILTER_SELECTION, __Selection);
				c_report.putExtra(EXTRA_FILTER_SELECTION_ARGS,
						__SelectionArgs);
				startActivity(c_report);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		String __reptype, __Selection, __SelectionArgs[];
		switch (item.getItemId())
		{ 
			case RENAME_MY_REPORT:
			{
				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo(); // Выбрали позицию
				// The cursor is moved to the pressed row so its id, type, selection and arguments
				// go to SaveReport.
				myreports_cursor.moveToPosition(mi.position);
				_id = myreports_cursor.getLong(0);
				__reptype = myreports_cursor.getString(1);
				__Selection = myreports_cursor.getString(4);
				__SelectionArgs = myreports_cursor.getString(5).split(";");

				Intent i = new Intent(this, SaveReport.class);
				i.putExtra("_id", _id);
				i.putExtra("Report", __reptype);
				i.putExtra("filter_selection", __Selection);
				i.putExtra("filter_selection_args", __SelectionArgs);
				startActivityForResult(i, RENAME_MY_REPORT);
				return true;
			}
			case DELETE_MY_REPORT:
			{

				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo(); // Выбрали позицию
				// The Yes handler reads the id from the cursor's current row, so the cursor must
				// not move or be reloaded while the dialog is open.
				myreports_cursor.moveToPosition(mi.position);

				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.Delete_saved_report))
						.setPositiveButton(getString(R.string.Yes),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{

										db.deleteMyReport(myreports_cursor
												.getInt(0));
										fillData();

									}
								}).setNegativeButton(
								getString(R.string.No), null).show();

				return true;
			}
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (requestCode == RENAME_MY_REPORT)
		{

			if (resultCode == RESULT_OK)
			{

				// Only on RESULT_OK is the report with the stored id deleted; cancelling
				// SaveReport leaves it in place.
				db.deleteMyReport(_id);
				fillData();
				// получить id сохренного запроса и удалить его, т.к. его
				// заменил сохренный с новым именем.
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The cursor stays open while the activity lives, because clicks and menus read it, and is
		// closed only here.
		if (myreports_cursor != null)
		{
			myreports_cursor.close();
		}
		super.onDestroy();
	}

	private void fillData()
	{
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		// The previous cursor is closed before requerying, so each refresh owns exactly one open
		// cursor.
		if (myreports_cursor != null)
		{
			myreports_cursor.close();
		}
		myreports_cursor = db.getAllMyReports();
		if (myreports_cursor.moveToFirst())
		{
			for (int i = 0, length = myreports_cursor.getCount(); i < length; i++)
			{
				Map<String, String> v = new HashMap<String, String>();
				v.put("name", myreports_cursor.getString(2));
				v.put("desc", myreports_cursor.getString(3));
				values.add(v);
				myreports_cursor.moveToNext();
			}
		}
		// Maps "name" to text1 and "desc" to text2 of the platform two-line row.
		my_repoerts_listView.setAdapter(new SimpleAdapter(this, values,
				android.R.layout.simple_list_item_2, new String[]
				{
					"name", "desc"
				}, new int[]
				{
					android.R.id.text1, android.R.id.text2
				}));

	}
}
