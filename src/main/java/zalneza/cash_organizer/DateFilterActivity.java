/*
 * Lets the user pick both ends of a report period and hands them back. onCreate takes the ends
 * from the intent or falls back to the current month, shows them, and opens a DatePickerDialog for
 * whichever end is tapped; OK returns both values under the same extra keys, Cancel returns none.
 * Every stored value comes from dayBound, and each display step subtracts ZONE_OFFSET again to get
 * back the local day.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the period of a report filter. Both ends are kept and returned as the reports store
 * dates: local 00:00:00.000 of the first day and 23:59:59.999 of the last day, each plus
 * ZONE_OFFSET.
 */
public class DateFilterActivity extends Activity {

	private static final int FROM_DATE_DIALOG_ID = 0;
	private static final int TO_DATE_DIALOG_ID = 1;

	/**
	 * -1 when the intent carries no value; only _from_date is tested for that below.
	 */
	long _from_date;
	long _to_date;
	TextView from_tv, to_tv;
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_date);

		_from_date = getIntent().getLongExtra(ReportFilterActivity.EXTRA_FILTER_PERIOD_FROM, -1);
		_to_date = getIntent().getLongExtra(ReportFilterActivity.EXTRA_FILTER_PERIOD_TO, -1);
		// Without a period the current month is offered, the reports' own default.
		if (_from_date < 0) {
			Calendar c = Calendar.getInstance();
			_from_date = dayBound(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, false);
			// getActualMaximum gives the real length of this month, e.g. 29 for February in a leap
			// year, so _to_date is the end of its last day.
			_to_date = dayBound(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.getActualMaximum(Calendar.DAY_OF_MONTH), true);
		}

		from_tv = (TextView) findViewById(R.id.FromTextView);
		to_tv = (TextView) findViewById(R.id.ToTextView);
		showDates();

		LinearLayout from_ll = (LinearLayout) findViewById(R.id.FromDateLinearLayout);
		from_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(FROM_DATE_DIALOG_ID);
			}
		});
		LinearLayout to_ll = (LinearLayout) findViewById(R.id.ToDateLinearLayout);
		to_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
			}
		});

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The values go back unchanged, already in dayBound form.
				intent.putExtra(ReportFilterActivity.EXTRA_FILTER_PERIOD_FROM, _from_date);
				intent.putExtra(ReportFilterActivity.EXTRA_FILTER_PERIOD_TO, _to_date);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Start (00:00:00.000) or end (23:59:59.999) of the local day, plus ZONE_OFFSET.
	 */
	static long dayBound(int year, int month, int day, boolean end) {
		Calendar c = Calendar.getInstance();
		// clear zeroes every field, including milliseconds, so the start bound is exactly
		// 00:00:00.000 rather than keeping parts of the current time.
		c.clear();
		if (end) {
			c.set(year, month, day, 23, 59, 59);
			c.set(Calendar.MILLISECOND, 999);
		} else {
			c.set(year, month, day);
		}
		// ZONE_OFFSET leaves out daylight saving. In UTC+2, local midnight of day D is 22:00 UTC
		// of the day before, and adding 7,200,000 ms gives a value equal to 00:00 UTC of day D.
		return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET);
	}

	private void showDates() {
		Calendar c = Calendar.getInstance();
		// Subtracting the offset undoes dayBound, so df prints the local day the user picked.
		from_tv.setText(getString(R.string.From) + ": " + df.format(new Date(_from_date - c.get(Calendar.ZONE_OFFSET))));
		to_tv.setText(getString(R.string.To) + ": " + df.format(new Date(_to_date - c.get(Calendar.ZONE_OFFSET))));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Calendar c = Calendar.getInstance();
		// Activity keeps one managed dialog per id, so this start date is the stored one when that
		// dialog is first made.
		c.setTimeInMillis((id == FROM_DATE_DIALOG_ID ? _from_date : _to_date) - c.get(Calendar.ZONE_OFFSET));
		return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (id == FROM_DATE_DIALOG_ID) {
					// The start bound for from and the end bound for to make a one-day period
					// cover the whole day; from is not compared with to.
					_from_date = dayBound(year, monthOfYear, dayOfMonth, false);
				} else {
					_to_date = dayBound(year, monthOfYear, dayOfMonth, true);
				}
				showDates();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
