/*
 * Launches Cash_Organizer and writes to standard output the label of each of five tabs and the
 * text of every row in the first tab's list; it asserts nothing.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches Cash_Organizer under Robolectric (the Android stand-in) and prints
 * the tab labels and the rows of the open tab. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Robolectric.buildActivity(Cash_Organizer.class).setup().get();
		StringBuilder out = new StringBuilder("Tabs:");
		// Tabs.spec makes each tab current on the shared TabHost before its indicator's label is
		// read.
		for (int i = 0; i < 5; i++)
			out.append(" [").append(((TextView) Tabs.spec(i).getIndicatorAsView().findViewById(R.id.tabsText)).getText()).append(']');
		Activity open = Tabs.open(0);
		out.append("\nOpen tab: ").append(open.getClass().getSimpleName());
		ListView list = (ListView) open.findViewById(android.R.id.list);
		// A list with no adapter is counted as having no rows.
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		for (int i = 0; i < rows; i++)
			out.append("\n  ").append(texts(list.getAdapter().getView(i, null, list)));
		if (rows == 0)
			out.append("\n  (no accounts yet: the first run opens AccountCreate)");
		System.out.println(out);
	}

	/**
	 * Collects text depth-first: a TextView gives its text plus a space, a ViewGroup joins its
	 * children's text, and any other view gives nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
