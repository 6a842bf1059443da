/*
 * Tests the category screens against both the database and the in-memory
 * Cash_Organizer.categoryMap. The screens covered are the More tab's category list (create, add
 * subcategory, rename, delete with or without a replacement) and the category picker in its modes.
 * Each test first builds Cash_Organizer, which opens the database and seeds the roots. Screens are
 * then driven through Flow, and each child's result is handed back with Flow.back so the caller
 * refreshes before it is checked.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/**
	 * Static database of the app, taken only after Cash_Organizer has been built in start().
	 */
	DBAdapter db;

	@Before
	public void start() {
		// Building the main activity creates the database and the Expence and Income roots that
		// the tests read.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
	}

	/**
	 * Returns the first row whose TextView01 text equals text exactly. Each row is rendered fresh
	 * through Flow.row. A missing name throws AssertionError rather than returning -1, so a bad
	 * position never reaches a tap.
	 */
	static int find(ListActivity a, String text) {
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			if (text.equals(((TextView) Flow.row(a, i).findViewById(R.id.TextView01)).getText().toString()))
				return i;
		throw new AssertionError(text + " not listed");
	}

	/** More -> Categories: new, subcategory, edit, delete with a replacement. */
	@Test
	public void categoryTreeFromMoreTab() {
		More more = Tabs.open(4);
		Flow.tapRow(more, 3);
		CategoryList list = Flow.next(more);

		Flow.click(list, R.id.ButtonNew);
		Category cat = Flow.next(list);
		Flow.type("Food");
		Flow.click(cat, R.id.ExpenceRadioButton);
		Flow.click(cat, R.id.bOK);
		// Handing the editor's result back lets the list and categoryMap take in the new category
		// before the lookups below.
		Flow.back(list, cat);
		Cursor c = db.getCategoryId("Food");
		assertTrue(c.moveToFirst());
		int food = c.getInt(0);
		// categoryMap is keyed by the int id, and a category directly under a root maps to its
		// bare name.
		assertEquals("Food", Cash_Organizer.categoryMap.get(food));

		Flow.longPress(list, find(list, "Food"), 4 /* ADD_SUBCATEGORY */);
		cat = Flow.next(list);
		Flow.type("Lunch");
		Flow.click(cat, R.id.bOK);
		Flow.back(list, cat);
		c = db.getCategoryId("Lunch");
		assertTrue(c.moveToFirst());
		int lunch = c.getInt(0);
		// A subcategory maps to its full path joined with ':', so Lunch under Food becomes
		// "Food:Lunch".
		assertEquals("Food:Lunch", Cash_Organizer.categoryMap.get(lunch));

		Flow.tapRow(list, find(list, "Lunch"));
		cat = Flow.next(list);
		// Tapping the name row opens the text dialog that Flow.type fills and confirms.
		Flow.click(cat, R.id.NameLinearLayout);
		Flow.type("Dinner");
		Flow.click(cat, R.id.bOK);
		Flow.back(list, cat);
		// The id stays the same through the rename; only the mapped path changes.
		assertEquals("Food:Dinner", Cash_Organizer.categoryMap.get(lunch));

		long acc = db.insertAccount("Cash", "", 0, 0, 0, 0, false, 0);
		// A -500 record booked on Lunch, so the delete below can be seen to move it to the
		// replacement category.
		long trans = db.insertTrans_raw(0, -1, -500, acc, lunch, 0, "", "", "", 0, 0, 0, 0);
		Flow.longPress(list, find(list, "Dinner"), 2 /* DELETE_CATEGORY */);
		CategoryDelete del = Flow.next(list);
		// The replacement comes from a CategorySelectList started by the delete screen, and its
		// name is then shown in ParentTextView.
		Flow.click(del, R.id.ParentLinearLayout);
		CategorySelectList pick = Flow.next(del);
		Flow.tapRow(pick, find(pick, "Food"));
		Flow.back(del, pick);
		assertEquals("Food", ((TextView) del.findViewById(R.id.ParentTextView)).getText().toString());
		Flow.click(del, R.id.bOK);
		Flow.back(list, del);
		assertFalse(db.getCategory(lunch).moveToFirst());
		assertFalse(Cash_Organizer.categoryMap.containsKey(lunch));
		c = db.db().rawQuery("SELECT Category_id FROM Transactions WHERE _id=?", new String[] { String.valueOf(trans) });
		assertTrue(c.moveToFirst());
		// The record that was on the deleted Lunch now carries Food's id.
		assertEquals(food, c.getInt(0));

		// Deleted without a pick, its records become uncategorized (0), not transfers (-1).
		Flow.longPress(list, find(list, "Food"), 2 /* DELETE_CATEGORY */);
		Flow.click(del = Flow.next(list), R.id.bOK);
		Flow.back(list, del);
		// requery reruns the same query for the same transaction id, now that Food is deleted with
		// no replacement picked.
		assertTrue(c.requery() && c.moveToFirst());
		assertEquals(0, c.getInt(0));
	}

	/**
	 * Starts CategorySelectList directly with the _mode and _id extras a calling screen would
	 * send. setup() loads its rows, so callers can read them at once.
	 */
	static CategorySelectList picker(int mode, long id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategorySelectList.class);
		i.putExtra("_mode", mode);
		i.putExtra("_id", id);
		return Robolectric.buildActivity(CategorySelectList.class, i).setup().get();
	}

	/**
	 * Joins every row's TextView01 text, each followed by '|', so an empty list gives "" and a
	 * one-row list ends with '|'.
	 */
	static String rows(ListActivity a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			s.append(((TextView) Flow.row(a, i).findViewById(R.id.TextView01)).getText()).append('|');
		return s.toString();
	}

	/** The picker in its modes (1 transaction, 2 parent, 3 budget), filter and create by typing. */
	@Test
	public void categoryPicker() {
		Cursor c = db.getCategoryId("Expence");
		c.moveToFirst();
		long food = db.insertCategory("Food", c.getLong(0), 0, 2, 1);
		long lunch = db.insertCategory("Lunch", food, 0, 2, 2);
		c = db.getCategoryId("Income");
		c.moveToFirst();
		db.insertCategory("Salary", c.getLong(0), 0, 1, 1);
		long usd = db.insertCurrency("US Dollar", "USD", "$", 2);
		long cash = db.insertAccount("Cash", "", usd, 0, 0, 0, false, 0);
		long bank = db.insertAccount("Bank", "", usd, 0, 0, 0, false, 0);

		// TransTabs passes mode 1 and its own account negated: that account is no transfer target.
		CategorySelectList pick = picker(1, -cash);
		// Accounts are listed in brackets with their currency code. Cash is left out because its
		// id was passed negated, so only Bank remains as a transfer target.
		assertEquals("Uncategorized|Income|Salary|Expence|Food|Lunch|Transfer|[Bank (USD)]|", rows(pick));
		Flow.tapRow(pick, find(pick, "Lunch"));
		assertEquals(lunch, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		Flow.tapRow(pick = picker(1, -cash), find(pick, "[Bank (USD)]"));
		assertEquals(bank, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		// An account pick returns its id in _id together with _cat_acc 0. The -1 default makes a
		// missing extra fail.
		assertEquals(0, shadowOf(pick).getResultIntent().getLongExtra("_cat_acc", -1));

		// In parent mode for Food, only the roots and Expence are offered. Food itself, its
		// subcategory Lunch, Uncategorized, Transfer and the accounts are all absent.
		assertEquals("Income|Salary|Expence|", rows(picker(2, food)));
		// Budget mode drops Uncategorized but lists both accounts, Cash included, since id 0
		// excludes none.
		assertEquals("Income|Salary|Expence|Food|Lunch|Transfer|[Cash (USD)]|[Bank (USD)]|", rows(picker(3, 0)));

		pick = picker(1, -cash);
		Flow.filter(pick, "lun");
		// While filtering, the typed text is the first row, followed by the matching category and
		// the rows of its ancestors.
		assertEquals("lun|Expence|Food|Lunch|", rows(pick));
		// A typed name of reserved characters only creates nothing, tapped or by Create.
		int categories = db.getAllCategory().getCount();
		Flow.filter(pick, "::");
		Flow.tapRow(pick, 0);
		Flow.row(pick, 0).findViewById(R.id.button1).performClick();
		assertEquals(categories, db.getAllCategory().getCount());
		// The picker not finishing shows that no result was returned for the reserved-character
		// name.
		assertFalse(pick.isFinishing());
		Flow.filter(pick, "snacks");
		// button1 on the typed row is Create. It opens the Category editor for the typed name, and
		// OK saves it.
		Flow.row(pick, 0).findViewById(R.id.button1).performClick();
		Category edit = Flow.next(pick);
		Flow.click(edit, R.id.bOK);
		Flow.back(pick, edit);
		// The name typed as "snacks" is stored as "Snacks", so the lookup uses the capitalised
		// form.
		c = db.getCategoryId("Snacks");
		assertTrue(c.moveToFirst());
		// After the editor returns, the picker itself finishes with the new category's id as its
		// result.
		assertEquals(c.getLong(0), shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		assertEquals("Snacks", Cash_Organizer.categoryMap.get(c.getInt(0)));
	}
}
