/*
 * Edits one budget's limit. onCreate loads the budget row and, when its period index is 0, also
 * loads twelve per-month amounts, then shows them as currency text. Tapping the overall amount or
 * a month row stores the target in month and launches Amount_Input. onActivityResult converts the
 * returned decimal string back to hundredths and writes it into limit or monthlimit. The period
 * picker switches between the month list and the single-limit layout. OK rewrites the month rows
 * and the budget row, then finishes with cFrom and cTo as result extras; Cancel finishes without
 * writing.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BudgetLimit extends Activity {

	public static final String ID = "_id";
	public static final String EXTRA_FILTER_PERIOD_FROM = "filter_period_from"; // extras
	public static final String EXTRA_FILTER_PERIOD_TO = "filter_period_to"; // extras
	public static final String EXTRA_FILTER_PERIOD_TYPE = "filter_period_type"; // extras
	public static final String EXTRA_FILTER_DONT_SHOW_NO_FILTER = "filter_dont_show_no_filter";
	/**
	 * Request code passed to startActivityForResult in limitAmount and matched in
	 * onActivityResult.
	 */
	private static final int EDIT_LIMIT_REQUEST = 100;
	long _id;
	DBAdapter db;
	/**
	 * Index into the budget_period_type string array; 0 selects per-month limits, any higher value
	 * the single limit.
	 */
	int period;
	/**
	 * Overall limit in hundredths of the currency unit, so 12345 displays as 123.45.
	 */
	long limit;
	/**
	 * Per-month limits in hundredths, index 0 for the first month row through 11 for the last.
	 */
	long[] monthlimit;
	long accID, catID;
	String desc;
	String groupdesc;
	String curcode;
	private long _defaultcurrency;
	private TextView filter_tv;
	private LinearLayout filter_ll;
	private LinearLayout recurr_ll;
	/**
	 * Range handed back to the caller on OK; only the select* methods below move it away from the
	 * creation time.
	 */
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();
	private DateFormat df;
	private TextView limit_tv;
	private LinearLayout ll_LimitAmount;
	LinearLayout ll_Jan;
	LinearLayout ll_Feb;
	LinearLayout ll_March;
	LinearLayout ll_April;
	LinearLayout ll_May;
	LinearLayout ll_June;
	LinearLayout ll_July;
	LinearLayout ll_Augest;
	LinearLayout ll_Sep;
	LinearLayout ll_Oct;
	LinearLayout ll_Nov;
	LinearLayout ll_Dec;
	TextView tv_Jan;
	TextView tv_Feb;
	TextView tv_March;
	TextView tv_April;
	TextView tv_May;
	TextView tv_June;
	TextView tv_July;
	TextView tv_Augest;
	TextView tv_Sep;
	TextView tv_Oct;
	TextView tv_Nov;
	TextView tv_Dec;
	ScrollView sv_months;
	/**
	 * Which amount the pending Amount_Input edit targets: 0 to 11 for a month row, -1 for the
	 * overall limit; set by limitAmount and read by onActivityResult.
	 */
	int month;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.budget_limit);
		Bundle extras = getIntent().getExtras();
		// A missing key gives -1.
		_id = extras.getLong(ID, -1);
		monthlimit = new long[12];
		month = -1;
		db = Cash_Organizer.db;
		Cursor c = db.getBudgetLimit(_id);
		// If the query returns no row, desc, catID, limit, period, groupdesc and accID keep their
		// defaults of 0 or null.
		if (c.moveToFirst()) { 
			desc = c.getString(1);
			catID = c.getLong(2);
			limit = c.getLong(3);
			period = c.getInt(4);
			// Negative stored periods are clamped to 0 so set_period and the picker index the
			// string array from its start.
			if (period < 0) {
				period = 0;
			}
			groupdesc = c.getString(5);
			accID = c.getLong(6);
		}
		c.close();
		// The currency code is appended to every amount shown, e.g. 12345 with code X shows
		// "123.45X".
		curcode = get_defaultcurrencycode();
		filter_tv = (TextView) findViewById(R.id.FilterTextView);
		filter_ll = (LinearLayout) findViewById(R.id.LinearLayoutFilter);
		filter_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select_period(0);
			}
		});
		df = android.text.format.DateFormat.getDateFormat(this);
		sv_months =(ScrollView)findViewById(R.id.ScrollView01);
		ll_LimitAmount = (LinearLayout) findViewById(R.id.LinearLayoutLimitAmount);
		recurr_ll = (LinearLayout) findViewById(R.id.recuurLinearLayout);
		ll_Jan = (LinearLayout) findViewById(R.id.LinearLayoutJan);
		ll_Feb = (LinearLayout) findViewById(R.id.LinearLayoutFeb);
		ll_March = (LinearLayout) findViewById(R.id.LinearLayoutMarch);
		ll_April = (LinearLayout) findViewById(R.id.LinearLayoutApril);
		ll_May = (LinearLayout) findViewById(R.id.LinearLayoutMay);
		ll_June = (LinearLayout) findViewById(R.id.LinearLayoutJune);
		ll_July = (LinearLayout) findViewById(R.id.LinearLayoutJuly);
		ll_Augest = (LinearLayout) findViewById(R.id.LinearLayoutAugest);
		ll_Sep = (LinearLayout) findViewById(R.id.LinearLayoutSep);
		ll_Oct = (LinearLayout) findViewById(R.id.LinearLayoutOct);
		ll_Nov = (LinearLayout) findViewById(R.id.LinearLayoutNov);
		ll_Dec = (LinearLayout) findViewById(R.id.LinearLayoutDec);
		// Each row passes its fixed index to limitAmount; the overall amount uses -1.
		ll_LimitAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(-1);
			}
		});
		ll_Jan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(0);
			}
		});
		
		ll_Feb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(1);
			}
		});
		
		ll_March.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(2);
			}
		});
		
		ll_April.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(3);
			}
		});
		
		ll_May.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(4);
			}
		});
		ll_June.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(5);
			}
		});
		
		ll_July.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(6);
			}
		});
		
		ll_Augest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(7);
			}
		});
		
		ll_Sep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(8);
			}
		});
		ll_Oct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(9);
			}
		});
		
		ll_Nov.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(10);
			}
		});
		
		ll_Dec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limitAmount(11);
			}
		});
		tv_Jan = (TextView) findViewById(R.id.TextViewJan);
		tv_Feb = (TextView) findViewById(R.id.TextViewFeb);
		tv_March = (TextView) findViewById(R.id.TextViewMarch);
		tv_April= (TextView) findViewById(R.id.TextViewApril);
		tv_May = (TextView) findViewById(R.id.TextViewMay);
		tv_June = (TextView) findViewById(R.id.TextViewJune);
		tv_July = (TextView) findViewById(R.id.TextViewJuly);
		tv_Augest= (TextView) findViewById(R.id.TextViewAugest);
		tv_Sep = (TextView) findViewById(R.id.TextViewSep);
		tv_Oct = (TextView) findViewById(R.id.TextViewOct);
		tv_Nov = (TextView) findViewById(R.id.TextViewNov);
		tv_Dec = (TextView) findViewById(R.id.TextViewDec);
		limit_tv = (TextView) findViewById(R.id.LimitTextView);
		// Pattern #0.00 keeps at least one integer digit and exactly two decimals, so 5 hundredths
		// shows as 0.05.
		DecimalFormat twoD = new DecimalFormat("#0.00");
		twoD.setMinimumFractionDigits(2);
		limit_tv.setText(twoD.format(limit/100.)+curcode); 
		// Month amounts are loaded only for period 0; otherwise monthlimit stays all zero.
		if(period == 0){
			Cursor mlac = db.getBudgetMonthAmounts(_id);
			// Only a full set of twelve rows is used; any other count leaves monthlimit at zero
			// and the month views with their layout text.
			if(mlac.getCount()==12){
				mlac.moveToFirst();
				for(int i = 0; i < 12; i++){
					// Rows are taken in cursor order, the first row filling index 0, with the
					// amount read from column 3.
					monthlimit[i] = mlac.getLong(3);
					mlac.moveToNext();
				}
				tv_Jan.setText(twoD.format(monthlimit[0]/100.)+curcode);
				tv_Feb.setText(twoD.format(monthlimit[1]/100.)+curcode);
				tv_March.setText(twoD.format(monthlimit[2]/100.)+curcode);
				tv_April.setText(twoD.format(monthlimit[3]/100.)+curcode);
				tv_May.setText(twoD.format(monthlimit[4]/100.)+curcode);
				tv_June.setText(twoD.format(monthlimit[5]/100.)+curcode);
				tv_July.setText(twoD.format(monthlimit[6]/100.)+curcode);
				tv_Augest.setText(twoD.format(monthlimit[7]/100.)+curcode);
				tv_Sep.setText(twoD.format(monthlimit[8]/100.)+curcode);
				tv_Oct.setText(twoD.format(monthlimit[9]/100.)+curcode);
				tv_Nov.setText(twoD.format(monthlimit[10]/100.)+curcode);
				tv_Dec.setText(twoD.format(monthlimit[11]/100.)+curcode);
			}
			mlac.close();
		}
		Button bOk = (Button) findViewById(R.id.bOK);
		bOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// Month rows are deleted on every OK, so leaving period 0 drops them; for period 0
				// all twelve are written back, zeros included.
				db.deleteBudgetMonthAmounts(_id);
				if(period == 0){
					for(int i = 0; i < 12; i++){
						db.insertBudgetMonthAmounts(_id, i, monthlimit[i]);
					}
				}
				// The edited limit and period are saved along with the other fields exactly as
				// onCreate read them.
				db.updateBudget(_id, desc, catID, limit, period, groupdesc, accID);
				// The caller receives the range as epoch milliseconds.
				data.putExtra(EXTRA_FILTER_PERIOD_FROM, cFrom.getTimeInMillis());
				data.putExtra(EXTRA_FILTER_PERIOD_TO, cTo.getTimeInMillis());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Nothing is written to the database on cancel; edits held in limit and monthlimit
				// are discarded with the activity.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Applies the loaded period so the matching layout is visible before the user interacts.
		set_period(period);
	}

	/**
	 * Looks up the app-wide default currency id and returns column 3 of its row, or an empty
	 * string when no row exists; the cursor is closed on both paths.
	 */
	private String get_defaultcurrencycode() {
		_defaultcurrency = Cash_Organizer._defaultcurrency;
		Cursor cur = db.getCurrency(_defaultcurrency);
		try {
			if (cur.moveToFirst()) {
				return cur.getString(3);
			}
			return "";
		} finally {
			cur.close();
		}
	}
	
	/**
	 * Zero is sent as the string "-0"; any other amount as a plain decimal, e.g. 1250 becomes
	 * "12.5" via BigDecimal.valueOf(12.5).toPlainString().
	 */
	void limitAmount(int _month){
		// Stored before launching so onActivityResult knows which amount the result belongs to.
		month = _month;
		Intent i = new Intent(this, Amount_Input.class);
		if(_month == -1){
			if (limit == 0) {
				i.putExtra(Amount_Input.result, "-0");
			} else
				i.putExtra(Amount_Input.result, BigDecimal.valueOf(limit / 100.0)
						.toPlainString());

		}else{
			if (monthlimit[_month] == 0) {
				i.putExtra(Amount_Input.result, "-0");
			} else
				i.putExtra(Amount_Input.result, BigDecimal.valueOf(monthlimit[_month] / 100.0)
						.toPlainString());
		}
			i.putExtra(Amount_Input._curcode, curcode + "-");
		startActivityForResult(i, EDIT_LIMIT_REQUEST);
	}

	/**
	 * Mutates the given Calendar in place to midnight and returns the same object, so calls chain
	 * straight into getTimeInMillis.
	 */
	public static Calendar startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c; 
	}

	/**
	 * Mutates in place to the last millisecond of the day, 23:59:59.999, so a range ending here
	 * includes the whole day.
	 */
	public static Calendar endOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c;
	}

	/**
	 * Moves back one year, then to the first and last day of that year, giving the whole previous
	 * calendar year; the same Calendar is reused, so the year set by add holds for both ends.
	 */
	protected void selectLastYear() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.YEAR, -1);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
		c.set(Calendar.MONTH, 11);
		c.set(Calendar.DAY_OF_MONTH, 31);
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
	}

	protected void selectLastQuarter() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int m = 0;
		c.add(Calendar.MONTH, -m);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
		c.add(Calendar.MONTH, -m + 1 - 3);
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
	}

	/**
	 * Starts at the first of the previous month; adding one month reaches the first of the current
	 * month and subtracting a day gives the previous month's last day, whatever its length from 28
	 * to 31.
	 */
	protected void selectLastMonth() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
	}

	/**
	 * cTo is taken from today before c is moved back to the first of January, so the range runs
	 * from the start of the year to the end of today.
	 */
	protected void selectCurrentYear() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
	}

	protected void selectCurrentQuarter() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
		int m = 0;
		c.add(Calendar.MONTH, -m);
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
	}

	/**
	 * Same order as selectCurrentYear: end of today first, then the first day of the current
	 * month.
	 */
	protected void selectCurrentMonth() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		cTo.setTimeInMillis(endOfDay(c).getTimeInMillis());
		c.set(Calendar.DAY_OF_MONTH, 1);
		cFrom.setTimeInMillis(startOfDay(c).getTimeInMillis());
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DecimalFormat twoD = new DecimalFormat("#0.00");
		twoD.setMinimumFractionDigits(2);
		// Results for other request codes, or a non-OK result, change nothing.
		if (requestCode == EDIT_LIMIT_REQUEST) {
			if (resultCode == RESULT_OK) {
				// A month's amount goes to its slot only; the single limit changes only when it is
				// the one edited.
				long limit = (new BigDecimal(data.getStringExtra("result")))
				.multiply(new BigDecimal("100.0")).longValue();
				// The decimal string times 100 is truncated by longValue, e.g. "12.345" gives
				// 1234. For period 0 the value lands in the slot chosen by month and only that
				// month's view is refreshed.
				if(period == 0){
					monthlimit[month] = limit;
					switch(month){
					case 0:
						tv_Jan.setText(twoD.format(limit/100.)+curcode);
						break;
					case 1:
						tv_Feb.setText(twoD.format(limit/100.)+curcode);
						break;
					case 2:
						tv_March.setText(twoD.format(limit/100.)+curcode);
						break;
					case 3:
						tv_April.setText(twoD.format(limit/100.)+curcode);
						break;
					case 4:
						tv_May.setText(twoD.format(limit/100.)+curcode);
						break;
					case 5:
						tv_June.setText(twoD.format(limit/100.)+curcode);
						break;
					case 6:
						tv_July.setText(twoD.format(limit/100.)+curcode);
						break;
					case 7:
						tv_Augest.setText(twoD.format(limit/100.)+curcode);
						break;
					case 8:
						tv_Sep.setText(twoD.format(limit/100.)+curcode);
						break;
					case 9:
						tv_Oct.setText(twoD.format(limit/100.)+curcode);
						break;
					case 10:
						tv_Nov.setText(twoD.format(limit/100.)+curcode);
						break;
					case 11:
						tv_Dec.setText(twoD.format(limit/100.)+curcode);
						break;
					}
				}else{
					// The local limit shadows the field, so this.limit is needed to store it.
					this.limit = limit;
					limit_tv.setText(twoD.format(limit/100.)+curcode);
					// Non-negative limits show in black, negative ones in a red-brown tint.
					if (limit >= 0)
						limit_tv.setTextColor(Color.BLACK);
					else
						limit_tv.setTextColor(Color.rgb(191, 54, 4));
				}
			}// if (resultCode == RESULT_OK)
		}//if (requestCode == EDIT_LIMIT_REQUEST) 
	}

	/**
	 * Fills a single-choice dialog with one entry per budget_period_type string, marking the
	 * current period checked in the adapter. Choosing an entry stores its index in period, applies
	 * it through set_period and closes the dialog.
	 */
	private void select_period(final long position) {
		final PeriodSelectArrayAdapter mAdapter = new PeriodSelectArrayAdapter(
				this, 0);
		Resources res = getResources();
		String[] periodStrings = res.getStringArray(R.array.budget_period_type);
		int pos = 0;
		do {
			// Each entry's id is its array index, so which in the click handler equals the period
			// value.
			if (period == pos) {
				mAdapter.addItem(pos, periodStrings[pos], true);
			} else {
				mAdapter.addItem(pos, periodStrings[pos], false);
			}
			pos++;
		} while (pos < periodStrings.length);

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(true);
		alt_bld.setSingleChoiceItems(mAdapter, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						period = which;
						set_period(period);
						dialog.cancel();
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Shows the period's name and toggles layouts: index 0 shows the month scroll view and hides
	 * the recurring block, any higher index does the reverse.
	 */
	private void set_period(int __period) {
		Resources res = getResources();
		String periodStrings[] = res
				.getStringArray(R.array.budget_period_type);
		filter_tv.setText(periodStrings[__period]);
			if(__period > 0){
				sv_months.setVisibility(LinearLayout.GONE);
				recurr_ll.setVisibility(LinearLayout.VISIBLE);
			}else{
				recurr_ll.setVisibility(LinearLayout.GONE);
				sv_months.setVisibility(LinearLayout.VISIBLE);
			}
	}

	/**
	 * Keeps its own list of itemdata instead of ArrayAdapter's storage; getCount, getItem and
	 * getView all read mData, so rows must be added through addItem.
	 */
	class PeriodSelectArrayAdapter extends ArrayAdapter {

		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		private LayoutInflater mInflater = (LayoutInflater) BudgetLimit.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public PeriodSelectArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public void clear() {
			mData.removeAll(mData);
		}

		public void addItem(final int _id, final String _desc,
				final boolean _check) {

			final itemdata item = new itemdata();
			item.id = _id;
			item.desc = _desc;
			item.ischeck = _check;
			mData.add(item);
			// Notifying after each add lets an attached list redraw.
			notifyDataSetChanged();
		}

		public void delItem(int position) {
			mData.remove(position);
			notifyDataSetChanged();
		}

		public void delAllItem() {
			mData.removeAll(mData);
			notifyDataSetChanged();
		}

		public void setSelectedPosition(int pos) {
			notifyDataSetChanged();
		}

		/**
		 * Recycles convertView when one is offered, reusing the holder stored in its tag;
		 * otherwise inflates the row layout and caches its text and radio views. Text and checked
		 * state then come from mData at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			getItemViewType(position);
			AccViewHolder holder;
			if (convertView == null) {
				holder = new AccViewHolder();
				convertView = mInflater
						.inflate(R.layout.accountgroup_select_list_item, null);
				holder.t = (TextView) convertView
						.findViewById(R.id.TextView02);
				holder.check = (RadioButton) convertView
						.findViewById(R.id.RadioButton01);
				convertView.setTag(holder);
			} else {
				holder = (AccViewHolder) convertView.getTag();
			}
			holder.t.setText(mData.get(position).desc);
			holder.check.setChecked(mData.get(position).ischeck);
			return convertView;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * The position doubles as the id; getId returns the stored period index instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		public int getId(int position) {
			return ((itemdata) mData.get(position)).id;
		}

		public boolean getCheck(int position) {
			return ((itemdata) mData.get(position)).ischeck;
		}

		public void setCheck(final int position, final boolean _check) {
			final itemdata item = (itemdata) mData.get(position);
			item.ischeck = _check;
		}

		public String getDesc(int position) {
			return ((itemdata) mData.get(position)).desc;
		}

		/**
		 * One picker row: period index, display name and whether it is the current period.
		 */
		public class itemdata {
			public int id;
			public String desc;
			boolean ischeck;
		}

	}

	/**
	 * Caches a row's label and radio button in the view's tag so getView skips findViewById on
	 * reused rows.
	 */
	static class AccViewHolder {
		TextView t;
		RadioButton check;
	}
}
