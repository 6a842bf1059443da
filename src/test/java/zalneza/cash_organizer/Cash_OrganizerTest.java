/*
 * Checks what a first start on an empty database does. Building Cash_Organizer must lay out five
 * tabs with their labels and screens, seed the Expence and Income root categories, and write both
 * reload preferences. It must also start AccountCreate for a new account. Afterwards each tab
 * opens, and the Currencies screen reaches the ISO currency picker.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Cash_OrganizerTest {

	@Test
	public void firstStartOpensTheTabsAndAsksForAnAccount() {
		// setup() runs the whole lifecycle through resume, so all first-start work has finished
		// before any assertion reads the shared static state.
		Cash_Organizer main = Robolectric.buildActivity(Cash_Organizer.class).setup().get();

		String[] labels = { "Accounts", "Records", "Budgets", "Planner", "More" };
		Class<?>[] screens = { AccountList.class, TransList.class, BudgetList.class, ScheduledTransList.class, More.class };
		for (int i = 0; i < labels.length; i++) {
			// Tab index i is matched against labels[i] and screens[i], so both arrays must keep
			// the tab order.
			assertEquals(labels[i], ((TextView) Tabs.spec(i).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
			assertEquals(screens[i].getName(), Tabs.spec(i).getContentAsIntent().getComponent().getClassName());
		}

		assertTrue(Cash_Organizer.db.getCategoryId("Expence").moveToFirst());
		assertTrue(Cash_Organizer.db.getCategoryId("Income").moveToFirst());
		// The 0 default in getLong means a preference that was never written fails the check
		// instead of passing silently.
		assertEquals(1L, Cash_Organizer.app_preferences.getLong("Scheduled_reload", 0));
		assertEquals(1L, Cash_Organizer.app_preferences.getLong("Budget_reload", 0));

		Intent create = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountCreate.class.getName(), create.getComponent().getClassName());
		// The 0 default in getLongExtra makes a missing _id extra fail, so the -1 must really be
		// sent.
		assertEquals(-1L, create.getLongExtra("_id", 0));
		// Each tab opens on the empty database.
		for (int i = 0; i < labels.length; i++)
			Tabs.open(i);
		// With no currency yet, More -> Currencies -> New currency opens the ISO list.
		More more = Tabs.open(4);
		// Row 4 of More leads to the currency list, the same row that CurrenciesTest.openList
		// uses.
		Flow.tapRow(more, 4);
		CurrenciesList currencies = Flow.next(more);
		currencies.onOptionsItemSelected(new RoboMenuItem(1 /* NEW_CURRENCY_REQUEST */));
		assertEquals(CurrencySelectList.class.getName(), shadowOf(currencies).getNextStartedActivity().getComponent().getClassName());
	}
}
