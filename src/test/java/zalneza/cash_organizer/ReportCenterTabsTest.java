/*
 * Walks from the More tab to the report center. There it lists the base reports, saves the project
 * report with its filter, reopens it from My Reports, and renames and deletes it. ReportsTest
 * supplies the seed data and the helpers that start a recorded intent, fetch the next started
 * intent, read list rows and build context-menu items. rename drives the SaveReport screen from a
 * context menu, hands its result back to the center and returns the names listed in My Reports.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.reports.ReportsTest.next;
import static zalneza.cash_organizer.reports.ReportsTest.rowItem;
import static zalneza.cash_organizer.reports.ReportsTest.rows;
import static zalneza.cash_organizer.reports.ReportsTest.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zalneza.cash_organizer.reports.ProjectReportList;
import zalneza.cash_organizer.reports.ReportsTest;

@RunWith(RobolectricTestRunner.class)
public class ReportCenterTabsTest {

	@Test
	public void moreOpensTheReportsWhoseSavedFiltersReopenAndAreRenamedAndDeleted() {
		ReportsTest.makeData();
		More more = Tabs.open(4);
		shadowOf(more.getListView()).performItemClick(0);
		ReportCenterTabs center = start(next(more));
		TabHost tabs = (TabHost) center.findViewById(android.R.id.tabhost);
		// The Base Reports tab's content intent is started as its own activity to reach its list.
		ReportsList base = start(shadowOf(shadowOf(tabs).getSpecByTag("Base Reports")).getContentAsIntent());
		List<String> names = new ArrayList<String>();
		for (String row : rows(base))
			names.add(row.split("\\|")[0]);
		assertEquals("[Net Worth, Account Balances, Records, Project Report, Income/Expense by Category, Income/Expense by Payee, "
				+ "Profit and Loss]", names.toString());

		// save the project report of this month
		shadowOf(base.getListView()).performItemClick(3);
		ProjectReportList report = start(next(base));
		// Menu item 12 starts SaveReport; its intent is kept so the saved filter can be compared
		// later.
		shadowOf(report).clickMenuItem(12);
		Intent saving = next(report);
		SaveReport save = start(saving);
		save.findViewById(R.id.bOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		// Tab 1 holds My Reports, which must now list the one saved report.
		tabs.setCurrentTab(1);
		ListView mine = (ListView) center.findViewById(R.id.my_reports_list);
		assertEquals(1, mine.getAdapter().getCount());

		// it opens with the filter it was saved with
		shadowOf(mine).performItemClick(0);
		Intent reopened = next(center);
		assertEquals(ProjectReportList.class.getName(), reopened.getComponent().getClassName());
		// The reopened intent must carry the same selection and selection args, and must show the
		// same rows as the report that was saved.
		assertEquals(saving.getStringExtra("filter_selection"), reopened.getStringExtra("filter_selection"));
		assertArrayEquals(saving.getStringArrayExtra("filter_selection_args"), reopened.getStringArrayExtra("filter_selection_args"));
		assertEquals(rows(report), rows((ProjectReportList) start(reopened)));

		// an empty name saves nothing and keeps the report; another name replaces it
		assertEquals("[Project Report]", rename(center, " ;: "));
		assertEquals("[Kitchen costs]", rename(center, "Kitchen costs"));

		// Item 3002 on row 0 asks to delete the report; the positive button confirms, and idling
		// the main looper runs the posted work before the count is checked.
		center.onContextItemSelected(rowItem(3002, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mine.getAdapter().getCount());
	}

	private static String rename(ReportCenterTabs center, String name) {
		// Item 3001 on row 0 opens SaveReport for the saved report, where the new name is typed
		// into its dialog.
		center.onContextItemSelected(rowItem(3001, 0));
		Intent i = next(center);
		SaveReport save = start(i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		save.findViewById(R.id.bOK).performClick();
		// The result is handed back to the center explicitly. The names are then read from each
		// adapter item's "name" entry.
		shadowOf(center).receiveResult(i, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		ListView mine = (ListView) center.findViewById(R.id.my_reports_list);
		List<Object> names = new ArrayList<Object>();
		for (int k = 0; k < mine.getAdapter().getCount(); k++)
			names.add(((Map<?, ?>) mine.getAdapter().getItem(k)).get("name"));
		return names.toString();
	}
}
