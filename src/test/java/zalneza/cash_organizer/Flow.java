package zalneza.cash_organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Moves through the screens the way a user does: opens what a screen started, hands a finished
 * screen's result back to its caller, taps rows, long-press menu items and dialog buttons.
 */
final class Flow {

	/** Starts the activity that from started last, with the intent from put. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			return (T) Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives the finished child's result to the caller that started it for a result. */
	static void back(Activity caller, Activity child) {
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void click(Activity a, int viewId) {
		a.findViewById(viewId).performClick();
		idle();
	}

	static void tapRow(ListActivity a, int position) {
		ListView l = a.getListView();
		l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
		idle();
	}

	/** Picks a long-press menu item on a row, as the menu built by onCreateContextMenu offers it. */
	static void longPress(ListActivity a, int position, int itemId) {
		ListView l = a.getListView();
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
		a.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	/** Types into the text dialog on show (the name dialogs) and presses its OK. */
	static void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Filters a list by typed text, as the list's text filter does; waits for the filter thread. */
	static void filter(ListActivity a, String text) {
		final boolean[] done = { false };
		((Filterable) a.getListView().getAdapter()).getFilter().filter(text, new Filter.FilterListener() {
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		for (int i = 0; i < 500 && !done[0]; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			idle();
		}
	}

	static View row(ListActivity a, int position) {
		ListView l = a.getListView();
		return l.getAdapter().getView(position, null, l);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
