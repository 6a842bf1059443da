/*
 * Drives the payee screens under Robolectric: the More tab's payee list for create, rename and
 * delete with a replacement, and the payee picker and payee list creating a payee from typed text.
 * Before each test the main activity is built and the test takes its static db. Each step is then
 * checked three ways: the database rows, the static payeeMap (keyed by the int id) and the text of
 * the rows on screen. The id helper is shared with ProjectsTest.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.CategoriesTest.find;
import static zalneza.cash_organizer.CategoriesTest.rows;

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
public class PayeesTest {

	DBAdapter db;

	@Before
	public void start() {
		// The main activity is built before db is read from its static field, so db and payeeMap
		// are the ones that activity set up.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
	}

	/**
	 * Asserts that the cursor has a row and returns column 0 of its first row, so a lookup that
	 * finds nothing fails the test.
	 */
	static long id(Cursor c) {
		assertTrue(c.moveToFirst());
		return c.getLong(0);
	}

	/** More -> Payee: new, edit, delete with a replacement picked in PayeeSelectList. */
	@Test
	public void payeesFromMoreTab() {
		// Bakery exists before the list opens, so it is listed and can later take over the deleted
		// payee's transactions.
		long bakery = db.insertPayee("Bakery", "", 0);
		More more = Tabs.open(4);
		Flow.tapRow(more, 2);
		PayeeList list = Flow.next(more);

		Flow.click(list, R.id.ButtonNew);
		Payee payee = Flow.next(list);
		Flow.type("Shop");
		Flow.click(payee, R.id.bOK);
		Flow.back(list, payee);
		// The new payee is in the table and in payeeMap under its id cast to int, and the list
		// shows the rows sorted by name.
		long shop = id(db.getPayeeId("Shop"));
		assertEquals("Shop", Cash_Organizer.payeeMap.get((int) shop));
		assertEquals("Bakery|Shop|", rows(list));

		// Rows are found by their text, not a fixed position, because the order follows the names.
		Flow.tapRow(list, find(list, "Shop"));
		payee = Flow.next(list);
		Flow.click(payee, R.id.NameLinearLayout);
		Flow.type("Market");
		Flow.click(payee, R.id.bOK);
		Flow.back(list, payee);
		// A rename keeps the id: the same key now maps to the new name.
		assertEquals("Market", Cash_Organizer.payeeMap.get((int) shop));

		long acc = db.insertAccount("Cash", "", 0, 0, 0, 0, false, 0);
		// The second argument is the payee, so this -500 transaction belongs to Market and must be
		// moved when Market is deleted.
		long trans = db.insertTrans_raw(0, shop, -500, acc, 0, 0, "", "", "", 0, 0, 0, 0);
		Flow.longPress(list, find(list, "Market"), 2 /* DELETE_PAYEE */);
		PayeeDelete del = Flow.next(list);
		Flow.click(del, R.id.ParentLinearLayout);
		// The parent row opens the picker that chooses the replacement payee.
		PayeeSelectList pick = Flow.next(del);
		// The payee being deleted is not offered.
		assertEquals("Without a payee|Bakery|", rows(pick));
		Flow.tapRow(pick, find(pick, "Bakery"));
		Flow.back(del, pick);
		assertEquals("Bakery", ((TextView) del.findViewById(R.id.ParentTextView)).getText().toString());
		Flow.click(del, R.id.bOK);
		Flow.back(list, del);
		// After OK the payee is gone from the table, from payeeMap and from the list.
		assertFalse(db.getPayee(shop).moveToFirst());
		assertFalse(Cash_Organizer.payeeMap.containsKey((int) shop));
		assertEquals("Bakery|", rows(list));
		// The transaction's Payee_id must now be Bakery's id.
		Cursor c = db.db().rawQuery("SELECT Payee_id FROM Transactions WHERE _id=?", new String[] { String.valueOf(trans) });
		assertEquals(bakery, id(c));
	}

	/** The picker as TransTabs opens it; a typed name is created by its row or its Create button. */
	@Test
	public void payeePickerCreatesByTyping() {
		long bakery = db.insertPayee("Bakery", "", 0);
		// The picker is given an _id of -1L and no payee preselected.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PayeeSelectList.class).putExtra("_id", -1L);
		PayeeSelectList pick = Robolectric.buildActivity(PayeeSelectList.class, i).setup().get();
		Flow.filter(pick, "bak");
		// The typed text is row 0, ahead of the matches, and "bak" matches "Bakery" whatever the
		// case, so row 1 is the existing payee.
		assertEquals("bak|Bakery|", rows(pick));
		Flow.tapRow(pick, 1);
		assertEquals(bakery, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));

		// A new picker is built because the first one has already set its result.
		pick = Robolectric.buildActivity(PayeeSelectList.class, i).setup().get();
		Flow.filter(pick, "cafe");
		// Tapping the typed row creates the payee; a lookup by "Cafe" finds what was typed as
		// "cafe".
		Flow.tapRow(pick, 0);
		long cafe = id(db.getPayeeId("Cafe"));
		assertEquals(cafe, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		assertEquals("Cafe", Cash_Organizer.payeeMap.get((int) cafe));

		// The Create button of PayeeList's typed row reuses an existing payee of that name; tapping the row creates one.
		PayeeList list = Robolectric.buildActivity(PayeeList.class).setup().get();
		Flow.filter(list, "Cafe");
		Flow.row(list, 0).findViewById(R.id.button1).performClick();
		assertEquals(cafe, shadowOf(list).getResultIntent().getLongExtra("_id", 0));
		list = Robolectric.buildActivity(PayeeList.class).setup().get();
		Flow.filter(list, "tea");
		Flow.tapRow(list, 0);
		assertEquals(id(db.getPayeeId("Tea")), shadowOf(list).getResultIntent().getLongExtra("_id", 0));

		// Clearing the typed text shows the payees sorted again.
		db.insertPayee("Apple", "", 0);
		list = Robolectric.buildActivity(PayeeList.class).setup().get();
		Flow.filter(list, "e");
		// Typing "e" and then clearing it must bring back the full list sorted by name.
		Flow.filter(list, "");
		assertEquals("Apple|Bakery|Cafe|Tea|", rows(list));
	}
}
