/*
 * Lists the stored exchange rates from one source currency, whose id comes in the launching
 * intent, to a target currency the user picks. onCreate shows the source name and then calls
 * select_currency, which either takes the only other currency directly or offers a single-choice
 * dialog. Picking a target closes the previous cursor c, queries the rates for the pair and binds
 * them to the list through fillData. Row taps open CurrencyExchange for editing, the options menu
 * opens it for a new rate, and the context menu deletes a rate after confirmation. _id, _toId and
 * c are shared by all these handlers, and c is requeried when a child screen returns RESULT_OK.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CurrencyExchangeList extends ListActivity {
	private static final int MENU_QUIT = 0;
	private static final int DELETE_CURRENCY_EXCHANGE = Menu.FIRST + 1;
	/**
	 * Serves both as the request code and as the options menu item id, so one value links the menu
	 * entry to its result handling.
	 */
	private final static int NEW_CURRENCY_EXCHANGE_REQUEST = 1;
	private final static int EDIT_CURRENCY_EXCHANGE_REQUEST = 2;
	private static final int EDIT_CURRENCY_EXCHANGE = Menu.FIRST + 2;
	public static final String ID = "_id";
	DBAdapter db;
	Cursor c;
	/**
	 * _id is the source currency and _toId the chosen target; _toId keeps its default 0 until a
	 * target has been chosen.
	 */
	long _id, _toId;
	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
			Locale.getDefault());
	int newid;
	/**
	 * Set in onCreate to exactly two fraction digits, so a rate of 1.5 is shown as 1.50, with the
	 * locale's separator.
	 */
	NumberFormat twoD = NumberFormat.getInstance();
	private TextView mFromCurr, mToCurr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_exchange_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		// The launching intent must carry extras; if it has no ID entry, _id becomes -1.
		_id = getIntent().getExtras().getLong(ID, -1);
		twoD.setMinimumFractionDigits(2);
		twoD.setMaximumFractionDigits(2);

		createListeners();

		db = Cash_Organizer.db;
		
		mFromCurr = (TextView) this.findViewById(R.id.TextViewFromCurr);
		// Column 2 of the source currency row is the text shown as the source.
		Cursor cur = db.getCurrency(_id);
		cur.moveToFirst();
		mFromCurr.setText(cur.getString(2));
		cur.close();
		mToCurr = (TextView) this.findViewById(R.id.TextViewToCurr);
		mToCurr.setText("");

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				editCurrencyRate(id);
			}
		});
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());

		Button bDone = (Button) findViewById(R.id.bOK);
		bDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches return RESULT_OK with an empty intent, so the caller gets no data
				// back.
				if (_id != -1l) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Runs last because it writes to mToCurr and may bind the list, and both need the views
		// found above.
		select_currency();
	}

	/**
	 * Needs c already queried for the current pair. The list scrolls to its last row; with 5 rates
	 * that is position 4.
	 */
	private void fillData() {
		c.moveToFirst();
		CurrencyExchangeAdapter adapter = new CurrencyExchangeAdapter(this, c);

		setListAdapter(adapter);
		getListView().setSelection(adapter.getCount() - 1);
	}

	/**
	 * id is the row id that the CursorAdapter reads from the cursor's _id column, passed on under
	 * the ID key.
	 */
	public void editCurrencyRate(long id) {
		try {
				Intent intent = new Intent(this, CurrencyExchange.class);
				intent.putExtra(ID, id);
				startActivityForResult(intent, EDIT_CURRENCY_EXCHANGE_REQUEST);
		} catch (Exception e) {
		}
	}

	void createListeners() {
		LinearLayout to_currency_ll = (LinearLayout) this
				.findViewById(R.id.ToCurrLinearLayout);

		// Tapping the target currency area opens the selection again, so the user can switch
		// pairs.
		to_currency_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select_currency();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(getString(R.string.Currency_rate));
		menu.add(0, DELETE_CURRENCY_EXCHANGE, 0, getString(R.string.Delete_currency_rate));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case DELETE_CURRENCY_EXCHANGE:
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Positions c on the long-pressed row now. The Yes handler later deletes that row by
			// its column 0 id, read here.
			c.moveToPosition(mi.position);
			// Read before the dialog opens, because the Yes handler runs later, when c may point
			// to another row.
			final long rateId = c.getLong(0);
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.Delete_currency_rate) + "?")
					.setPositiveButton(getString(R.string.Yes),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									db.deleteCurrencyRate(rateId);
									// The CursorAdapter was built with auto-requery, so requerying
									// c also refreshes the list.
									CurrencyExchangeList.this.c.requery();
								} // end onClick
							})
					.setNegativeButton(getString(R.string.No), null).show();
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, NEW_CURRENCY_EXCHANGE_REQUEST, 0,
				getString(R.string.New_currency_rate));
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		Intent intent;
		switch (item.getItemId()) {
		case MENU_QUIT:
			ret = true;
			break;

		case NEW_CURRENCY_EXCHANGE_REQUEST:
			try {
				intent = new Intent(this, CurrencyExchange.class);
				// -1 as the rate id marks a new rate; the pair comes from _id and _toId.
				intent.putExtra("_id", -1);
				intent.putExtra("_fromID", _id);
				intent.putExtra("_toID", _toId);
				startActivityForResult(intent, NEW_CURRENCY_EXCHANGE_REQUEST);
			} catch (Exception e) {
			}
			ret = true;
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves the list as it is; only RESULT_OK causes a requery.
		if (requestCode == NEW_CURRENCY_EXCHANGE_REQUEST)
			if (resultCode == RESULT_OK) {
				c.requery();
			}
		if (requestCode == EDIT_CURRENCY_EXCHANGE_REQUEST)
			if (resultCode == RESULT_OK) {
				c.requery();
			}
	}

	/**
	 * Lists every currency except the source. pos counts only the rows added, so selpos is the
	 * dialog position of the current target. For example, with currencies 1, 2 and 3, _id 1 and
	 * _toId 3, the items are 2 and 3 and selpos is 1. If no row matches _toId, selpos stays -1 and
	 * nothing is preselected.
	 */
	private void select_currency() {
		AlertDialog.Builder alt_bld;
		CurrencySelectArrayAdapter mAdapter = new CurrencySelectArrayAdapter(this, 0);
		Cursor acc = db.getAllCurrencies();
		int selpos = -1;
		if (acc.moveToFirst()) {
			int pos = 0;
			do {
				// the source currency itself is not offered as a target
				if (_id != acc.getLong(0)) {
					if (_toId == acc.getLong(0)) {
						mAdapter.addItem((int) acc.getLong(0),
								acc.getString(2), true);
						selpos = pos;
					} else {
						mAdapter.addItem((int) acc.getLong(0),
								acc.getString(2), false);
					}
					pos++;
				}
			} while (acc.moveToNext());

			// With a single candidate the dialog is skipped. With no candidate the dialog opens
			// with an empty list, and with an empty currency table nothing is shown at all.
			if ( mAdapter.getCount() == 1 )
			{
				mToCurr.setText(mAdapter.getDesc(0));
				_toId = mAdapter.getId(0);
				// The previous pair's cursor is closed before c is replaced by the new query.
				if (c != null)
					c.close();
				c = db.getCurrencyRateByFromIdToId(_id, _toId);
		        try{
		        	fillData();
		        }
		        catch (Throwable th)
		        {
		        }
			}
			else
			{ 
			alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(true);
			alt_bld.setSingleChoiceItems(mAdapter, selpos,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mToCurr.setText(mAdapter.getDesc(which));
							_toId = mAdapter.getId(which);
							if (c != null)
								c.close();
							c = db.getCurrencyRateByFromIdToId(_id, _toId);
					        try{
					        	fillData();
					        }
					        catch (Throwable th)
					        {
					        }
							// The dialog closes once a choice has been applied.
							dialog.cancel();
						}
					});
			AlertDialog alert = alt_bld.create();
			alert.show();
			}
		}
		// The adapter holds copies of each id and name, so the cursor can be closed while the
		// dialog is still open.
		acc.close();
	}

	/**
	 * Keeps its items in mData and overrides getCount and getItem, so the rows shown come from
	 * mData rather than from ArrayAdapter's own storage.
	 */
	class CurrencySelectArrayAdapter extends ArrayAdapter {
		private ArrayList<itemdata> mData = new ArrayList<itemdata>();

		private LayoutInflater mInflater;

		public CurrencySelectArrayAdapter(Context context,
				int textViewResourceId) {
			super(context, textViewResourceId);
			// getSystemService is the enclosing activity's method, reached from this inner class.
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Unlike delAllItem, this empties the list without notifying observers.
		 */
		public void clear() {
			mData.removeAll(mData);
		}

		public void addItem(int _id, String _desc, boolean _check) {
			itemdata i = new itemdata();
			i.id = _id;
			i.desc = _desc;
			i.ischeck = _check;
			mData.add(i);
			this.notifyDataSetChanged();
		}

		public void delItem(int position) {
			mData.remove(position);
			this.notifyDataSetChanged();
		}

		public void delAllItem() {
			mData.removeAll(mData);
			this.notifyDataSetChanged();
		}

		public void setSelectedPosition(int pos) {
			this.notifyDataSetChanged();
		}

		public class itemdata {
			public int id;
			public String desc;
			boolean ischeck;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			AccViewHolder holder;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new AccViewHolder();
				convertView = mInflater.inflate(R.layout.accountgroup_select_list_item, null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView02);
				holder.check = (RadioButton) convertView
						.findViewById(R.id.RadioButton01);

				convertView.setTag(holder);
			} else {
				holder = (AccViewHolder) convertView.getTag();
			}

			holder.t.setText(mData.get(position).desc);
			// The radio button shows the ischeck flag stored for the row, set when the item was
			// added or through setCheck.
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
		 * Returns the position, not the currency id; getId returns the currency id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public int getId(int position) {
			return mData.get(position).id;
		}

		public boolean getCheck(int position) {
			return mData.get(position).ischeck;
		}

		public void setCheck(int position, boolean _check) {
			mData.get(position).ischeck = _check;
		}

		public String getDesc(int position) {
			return mData.get(position).desc;
		}

		// Keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		class AccViewHolder {
			RadioButton check;
			TextView t;
		}
	}

	/**
	 * Binds each rate row of c. Column 4 holds the date in milliseconds and column 3 holds the
	 * rate.
	 */
	public class CurrencyExchangeAdapter extends CursorAdapter {
		private Cursor mCursor;
		private Context mContext;
		private final LayoutInflater mInflater;
		private Currencies _curr;

		public CurrencyExchangeAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView t = (TextView) view.findViewById(R.id.TextView01);

			Calendar cal = Calendar.getInstance();
			// the stored date is shifted back by the local zone offset before formatting
			t.setText(dateFormat.format(cursor.getLong(4) - cal.get(Calendar.ZONE_OFFSET)));

			TextView tBal = (TextView) view.findViewById(R.id.TextView02);
			// The rate uses the activity's shared two-decimal format.
			tBal.setText(twoD.format(cursor.getDouble(3)));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.currency_exchange_list_item,
					parent, false);
			return v;
		}
	}
	
    public void setnewid (int item)
    {
    	newid = item;
    }

}
