package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Edits the repeat row of one scheduled transaction (extra _Transaction_id) and returns OK or
 * CANCELED.
 */
public class SchedulePeriod extends ListActivity {
	public static final String TRANSACTION_ID="_Transaction_id";
	private long _Transaction_id;
	private Period period;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split);

		_Transaction_id = getIntent().getExtras().getLong(TRANSACTION_ID, -1);
		period = new Period(this, Cash_Organizer.db, _Transaction_id);
		setListAdapter(period);

		Button bYes = (Button) findViewById(R.id.bOK);
		bYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				period.save(_Transaction_id);
				setResult(RESULT_OK);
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		period.edit(position);
	}

	/**
	 * The rows of a template's repeat settings, shared with the repeat tab of SchedulTransTabs.
	 * Its row in ScheduledTransRepeat holds the period type (an index into period_type), a word
	 * with the repeats left in the low 16 bits and the day gap of "Every N days" in the high 16
	 * bits, and the flags: bit 0 enabled, bit 1 create automatically, bit 2 always (no count
	 * limit), as ScheduledTransList.check_new reads them.
	 */
	static class Period extends BaseAdapter {
		// Row order: period type, day gap, repeats left, then the three flags.
		private static final int[] names = { R.string.Period, R.string.Day_number, R.string.Repeat,
				R.string.Always, R.string.Enable, R.string.Create_automatically };
		private static final int[] bits = { 0, 0, 0, 1<<2, 1, 1<<1 };
		private final Context mContext;
		private final DBAdapter db;
		private final String[] period_types;
		long _Repeat_id=-1;
		// A template without a repeat row starts as monthly, enabled and without a count limit.
		int _PeriodType=7;
		long _RepeatNum=1,_DaysNum=1,_Flags=1|(1<<2);

		Period(Context context, DBAdapter _db, long _Transaction_id) {
			mContext = context;
			db = _db;
			period_types = context.getResources().getStringArray(R.array.period_type);
			Cursor strc = db.getScheduledTransRepeat(_Transaction_id);
			if (strc.moveToFirst()) {
				_Repeat_id = strc.getLong(0);
				_PeriodType = (int) strc.getLong(2);
				long word = strc.getLong(3);
				_RepeatNum = word & 0x0000ffff;
				_DaysNum = (word >> 16) & 0x0000ffff;
				_Flags = strc.getLong(4);
			}
			strc.close();
		}

		void save(long _Transaction_id) {
			long word = (_DaysNum << 16) + _RepeatNum;
			if (_Repeat_id == -1)
				_Repeat_id = db.insertScheduledTransRepeat(_Transaction_id, _PeriodType, word, _Flags);
			else
				db.updateScheduledTransRepeat(_Repeat_id, _Transaction_id, _PeriodType, word, _Flags);
		}

		void edit(final int position) {
			if (position == 0) {
				new AlertDialog.Builder(mContext)
				.setTitle(names[0])
				.setSingleChoiceItems(period_types, _PeriodType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						_PeriodType = item;
						notifyDataSetChanged();
						dialog.dismiss();
					}
				})
				.show();
			} else if (position < 3) {
				final EditText input = new EditText(mContext);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setText(String.valueOf(position == 1 ? _DaysNum : _RepeatNum));
				new AlertDialog.Builder(mContext)
				.setTitle(names[position])
				.setView(input)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// Each number has 16 bits of the word, and a day gap of 0 would
							// never move to the next date.
							long n = Math.min(Long.parseLong(input.getText().toString()), 0xffff);
							if (position == 1)
								_DaysNum = Math.max(n, 1);
							else
								_RepeatNum = n;
							notifyDataSetChanged();
						} catch (NumberFormatException e) {}
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
			} else {
				_Flags ^= bits[position];
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return names.length;
		}

		public Object getItem(int position) {
			return mContext.getString(names[position]);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.trans_edit_list_item, null);
			String value;
			if (position == 0)
				value = period_types[_PeriodType];
			else if (position == 1)
				value = String.valueOf(_DaysNum);
			else if (position == 2)
				value = String.valueOf(_RepeatNum);
			else
				value = mContext.getString((_Flags & bits[position]) > 0 ? R.string.Yes : R.string.No);
			((TextView) convertView.findViewById(R.id.TextView01)).setText(names[position]);
			((TextView) convertView.findViewById(R.id.TextView02)).setText(value);
			return convertView;
		}
	}
}
