/*
 * Drives the project screens under Robolectric. In the More tab's project list the test creates a
 * project from the options menu and adds a subproject by long press. It then renames a project and
 * deletes it with a replacement, which moves its transactions. It also creates projects from the
 * typed row. The picker is checked in mode 0 and mode 1. projectMap holds each project's full
 * path, such as "House:Roof", keyed by the int id. Each step is checked against the table,
 * projectMap and the rows on screen.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.CategoriesTest.find;
import static zalneza.cash_organizer.CategoriesTest.rows;
import static zalneza.cash_organizer.PayeesTest.id;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

	DBAdapter db;

	@Before
	public void start() {
		// The test reads db and projectMap from the main activity's static fields, so the activity
		// must be built first.
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		db = Cash_Organizer.db;
	}

	/** More -> Projects: new, subproject, edit, delete with a replacement. */
	@Test
	public void projectsFromMoreTab() {
		// Car is created before the list opens and later takes over the deleted project's
		// transaction.
		long car = db.insertProject("Car", "", 0, 0, 0, 0);
		More more = Tabs.open(4);
		Flow.tapRow(more, 1);
		ProjectList list = Flow.next(more);

		// Options item 1 (CREATE_PROJECT) opens the project editor for a new top-level project.
		list.onOptionsItemSelected(new RoboMenuItem(1 /* CREATE_PROJECT */));
		Project proj = Flow.next(list);
		Flow.type("House");
		Flow.click(proj, R.id.bOK);
		Flow.back(list, proj);
		long house = id(db.getProjectId("House"));
		assertEquals("House", Cash_Organizer.projectMap.get((int) house));

		// Item 5 on House's row makes House the parent of the new project, so projectMap gives
		// "House:Roof" while the list row shows only "Roof".
		Flow.longPress(list, find(list, "House"), 5 /* ADD_SUBPROJECT */);
		proj = Flow.next(list);
		Flow.type("Roof");
		Flow.click(proj, R.id.bOK);
		Flow.back(list, proj);
		long roof = id(db.getProjectId("Roof"));
		assertEquals("House:Roof", Cash_Organizer.projectMap.get((int) roof));
		assertEquals("Car|House|Roof|", rows(list));

		// The note and the parent are written straight to the table, so the rename below can be
		// checked to leave column 2 ("tiles") unchanged.
		db.updateProject(roof, "Roof", "tiles", house, 0, 0, 1);
		Flow.tapRow(list, find(list, "Roof"));
		proj = Flow.next(list);
		Flow.click(proj, R.id.NameLinearLayout);
		Flow.type("Walls");
		Flow.click(proj, R.id.bOK);
		Flow.back(list, proj);
		// The same id now maps to the new name under the same parent.
		assertEquals("House:Walls", Cash_Organizer.projectMap.get((int) roof));
		// Renaming keeps the note.
		Cursor n = db.getProject(roof);
		n.moveToFirst();
		assertEquals("tiles", n.getString(2));

		long acc = db.insertAccount("Cash", "", 0, 0, 0, 0, false, 0);
		// The sixth argument is the project, so this transaction belongs to Walls and has a payee
		// of -1.
		long trans = db.insertTrans_raw(0, -1, -500, acc, 0, roof, "", "", "", 0, 0, 0, 0);
		Flow.longPress(list, find(list, "Walls"), 2 /* DELETE_PROJECT */);
		ProjectDelete del = Flow.next(list);
		Flow.click(del, R.id.ParentLinearLayout);
		ProjectSelectList pick = Flow.next(del);
		// The replacement picker lists the other projects but not the one being deleted.
		assertEquals("Car|House|", rows(pick));
		Flow.tapRow(pick, find(pick, "Car"));
		Flow.back(del, pick);
		assertEquals("Car", ((TextView) del.findViewById(R.id.ParentTextView)).getText().toString());
		Flow.click(del, R.id.bOK);
		Flow.back(list, del);
		assertFalse(db.getProject(roof).moveToFirst());
		assertFalse(Cash_Organizer.projectMap.containsKey((int) roof));
		// The transaction's Project_id must now be Car's id.
		Cursor c = db.db().rawQuery("SELECT Project_id FROM Transactions WHERE _id=?", new String[] { String.valueOf(trans) });
		assertEquals(car, id(c));

		// The typed row: its tap and its Create button create the project, once, then list it.
		Flow.filter(list, "dock");
		// Tapping typed row 0 creates "Dock" from "dock"; the Create button does the same for
		// "boat", and both are listed in sorted order.
		Flow.tapRow(list, 0);
		Flow.filter(list, "boat");
		Flow.row(list, 0).findViewById(R.id.button1).performClick();
		assertEquals("Boat|Car|Dock|House|", rows(list));
		assertEquals("Boat", Cash_Organizer.projectMap.get((int) id(db.getProjectId("Boat"))));
		Flow.filter(list, "Boat");
		// The Create button on a name that already exists adds no second row: the lookup count
		// stays 1.
		Flow.row(list, 0).findViewById(R.id.button1).performClick();
		assertEquals(1, db.getProjectId("Boat").getCount());
	}

	/** The picker: its long-press Add SubProject, and create by typing with no duplicates. */
	@Test
	public void projectPicker() {
		long car = db.insertProject("Car", "", 0, 0, 0, 0);
		// In mode 0 the picker is given Car's id as a long.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectSelectList.class).putExtra("_mode", 0L).putExtra("_id", car);
		ProjectSelectList pick = Robolectric.buildActivity(ProjectSelectList.class, i).setup().get();
		// Long-pressing in the picker adds a subproject, and the picker then lists it.
		Flow.longPress(pick, find(pick, "Car"), 5 /* ADD_SUBPROJECT */);
		Project proj = Flow.next(pick);
		Flow.type("Tyres");
		Flow.click(proj, R.id.bOK);
		Flow.back(pick, proj);
		long tyres = id(db.getProjectId("Tyres"));
		assertEquals("Car:Tyres", Cash_Organizer.projectMap.get((int) tyres));
		assertEquals("Car|Tyres|", rows(pick));

		// TransTabs' picker (mode 1): the Create button of the typed row adds the project after
		// its editor's OK, but not a second one of a name already there.
		i = new Intent(RuntimeEnvironment.getApplication(), ProjectSelectList.class).putExtra("_mode", 1L).putExtra("_id", -1);
		pick = Robolectric.buildActivity(ProjectSelectList.class, i).setup().get();
		// Mode 1 puts a "Without project" row before the projects.
		assertEquals("Without project|Car|Tyres|", rows(pick));
		Flow.filter(pick, "Car");
		Flow.row(pick, 0).findViewById(R.id.button1).performClick();
		assertEquals(1, db.getProjectId("Car").getCount());
		Flow.filter(pick, "boat");
		Flow.row(pick, 0).findViewById(R.id.button1).performClick();
		// For a new name the Create button opens the project editor. The project is saved only
		// after its OK, and its id becomes the picker's result.
		proj = Flow.next(pick);
		Flow.click(proj, R.id.bOK);
		Flow.back(pick, proj);
		long boat = id(db.getProjectId("Boat"));
		assertEquals(boat, shadowOf(pick).getResultIntent().getLongExtra("_id", 0));
		assertEquals("Boat", Cash_Organizer.projectMap.get((int) boat));
	}
}
