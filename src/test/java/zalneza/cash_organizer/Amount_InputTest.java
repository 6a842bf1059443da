package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zalneza.cash_organizer.AccountScreens.press;
import static zalneza.cash_organizer.AccountScreens.start;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculator, keyed by its labels, returns "result" and the currency code. */
@RunWith(RobolectricTestRunner.class)
public class Amount_InputTest {

	static String calc(String shown, String keys) {
		// The callers name the extras by Amount_Input's own fields, as here.
		Intent in = new Intent().putExtra(Amount_Input.result, shown).putExtra(Amount_Input._curcode, "USD-");
		Amount_Input calc = start(Amount_Input.class, in);
		press(calc, keys);
		calc.findViewById(R.id.bOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
		assertEquals("USD", shadowOf(calc).getResultIntent().getStringExtra("_curcode"));
		return shadowOf(calc).getResultIntent().getStringExtra("result");
	}

	@Test
	public void keysComputeTheResult() {
		String[][] cases = {
				{ "0", "12+3*2=", "30" }, // left to right
				{ "0", "5+3==", "11" }, // "=" repeats the last operation
				{ "0", "10/3=", "3.33" },
				{ "0", "7-9=", "-2" },
				{ "0", "5+-2=", "3" }, // a second operator replaces the first
				{ "-0", "42", "-42" }, // a new expense keeps its minus
				{ "12.5", "\u00b1", "-12.5" },
				{ "0", "123<<", "1" },
				{ "0", "9c4.5", "4.5" } };
		for (String[] c : cases)
			assertEquals(c[1], c[2], calc(c[0], c[1]));
	}
}
