package zalneza.cash_organizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/*
 * An adapter that displays the transactions.
 */
public class TransListAdapter extends BaseAdapter {
	// The context this adapter is running in
	private Context mContext;

	// Used to load the layout being used
	private final LayoutInflater mInflater;

	// List to hold all the transactions info
	private ArrayList<itemdata> allTrans;

	// Map to hold the payees id and desc
	HashMap<Integer, String> payeeMap;

	// Map to hold the projects id and desc
	static HashMap<Integer, String> projectMap = new HashMap<Integer, String>();

	// Map to hold the categories id and desc
	static HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();

	// Map to hold the accounts id and name
	static HashMap<Integer, String> accountMap = new HashMap<Integer, String>();

	// Date format
	DateFormat df;

	// 2 decimal formatter
	public NumberFormat twoD;

	// Currency symbol
	public String _symbl;

	/*
	 * A class to hold all the transaction info
	 */
	public class itemdata {
		/*
		 * id: 0, scheduled header; > 0 trans UID; < 0 scheduled trans ID desc:
		 * status flag, 0:Unreconciled, 1:Cleared, 2:Reconciled date: time in
		 * ms payeeid: payee id amount: amount in cents balamount: working
		 * balance in cents catid: category ID projid: project ID accid:
		 * transfer account ID
		 */

		public int id;
		public int desc;
		public long date;
		public long payeeid;
		public long catid;
		public long projid;
		public long amount;
		public long balamount;
		public long accid;
	}

	public class ppc_itemdata {
		/*
		 * id: id desc: description
		 */

		public long id;
		public String desc;
	}

	/*
	 * Holds the views of a list row.
	 */
	class transViewHolder {
		// Layout pointers
		LinearLayout flag_ll;

		TextView date_tv;
		TextView year_tv;
		TextView payee_tv;
		TextView amount_tv;
		TextView balamount_tv;
		TextView cat_proj_tv;
		TextView acc_tv;
	}

	/*
	 * Init
	 */
	TransListAdapter(Context context) {
		allTrans = new ArrayList<itemdata>();
		payeeMap = new HashMap<Integer, String>();

		mContext = context;
		mInflater = LayoutInflater.from(mContext);

		// Get a date format without year
		java.text.SimpleDateFormat tmpdf = (java.text.SimpleDateFormat) DateFormat
				.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		// The cast assumes the platform's SHORT date instance is a SimpleDateFormat, which is
		// needed for toPattern and applyPattern.
		String pat = tmpdf.toPattern();
		// Strips the year field together with the separators around it, so "M/d/yy" becomes "M/d"
		// and "dd.MM.yy" becomes "dd.MM". The year is shown on its own in year_tv.
		String patWoYear = pat.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
		tmpdf.applyPattern(patWoYear);
		df = tmpdf;
	}

	/*
	 * Clear all transactions.
	 */
	public void clear() {
		// This does not call notifyDataSetChanged. The list refreshes on the next addItem or an
		// explicit notify.
		allTrans.clear();
	}

	/*
	 * Add a transaction to the list.
	 * 
	 * @param id
	 * 
	 * 0, scheduled header; > 0 trans UID; < 0 scheduled trans ID
	 * 
	 * @param desc
	 * 
	 * status flag, 0:Unreconciled, 1:Cleared, 2:Reconciled
	 * 
	 * @param date time in ms
	 * 
	 * @param payeeid payee id
	 * 
	 * @param catid category ID
	 * 
	 * @param projid project ID
	 * 
	 * @param amount amount in cents
	 * 
	 * @param balamount working balance in cents
	 * 
	 * @param acc transfer account ID
	 */
	public void addItem(int id, int desc, long date, long payeeid, long catid,
			long projid, long amount, long balamount, long acc) {
		// Add an item to the all items list.
		itemdata tmpitemdata = new itemdata();

		tmpitemdata.id = id;
		tmpitemdata.desc = desc;
		tmpitemdata.date = date;
		tmpitemdata.payeeid = payeeid;
		tmpitemdata.catid = catid;
		tmpitemdata.projid = projid;
		tmpitemdata.amount = amount;
		tmpitemdata.balamount = balamount;
		tmpitemdata.accid = acc;

		allTrans.add(tmpitemdata);

		// Tell Android that the data in this adapter has changed
		notifyDataSetChanged();
		return;
	}

	/*
	 * Build a payee item; the payee map is not changed.
	 * 
	 * @param _id Payee id
	 * 
	 * @param _desc Payee description
	 */
	public void addPayee(long _id, String _desc) {
		ppc_itemdata tmpitemdata = new ppc_itemdata();

		tmpitemdata.id = _id;
		tmpitemdata.desc = _desc;
		return;
	}

	/*
	 * Return a payee given its id.
	 * 
	 * @param _id Payee id
	 * 
	 * @return string
	 */
	public String getPayee(long _id) {
		// Check invalid payee.
		if (_id <= 0)
			return "";

		// Get from the map.
		if (payeeMap.get((int) _id) != null)
			return payeeMap.get((int) _id);

		// Ids of 0 or below and ids with no map entry both give "", never null. The id is narrowed
		// to int for the lookup, so values beyond int range wrap.
		return "";
	}

	/*
	 * Build a project item; the project map is not changed.
	 * 
	 * @param _id Project id
	 * 
	 * @param _desc Project description
	 */
	public void addProject(long _id, String _desc) {
		ppc_itemdata tmpitemdata = new ppc_itemdata();

		tmpitemdata.id = _id;
		tmpitemdata.desc = _desc;
		return;
	}

	/*
	 * Return a project given its id.
	 * 
	 * @param _id Project id
	 * 
	 * @return string
	 */
	public String getProject(long _id) {
		// Check invalid project.
		if (_id <= 0)
			return "";

		// Get from the map.
		if (projectMap.get((int) _id) != null)
			return projectMap.get((int) _id);

		return "";
	}

	/*
	 * Build a category item; the category map is not changed.
	 * 
	 * @param _id Category id
	 * 
	 * @param _desc Category description
	 */
	public void addCategory(long _id, String _desc) {
		ppc_itemdata tmpitemdata = new ppc_itemdata();

		tmpitemdata.id = _id;
		tmpitemdata.desc = _desc;
		return;
	}

	/*
	 * Return a category given its id.
	 * 
	 * @param _id Category id
	 * 
	 * @return string
	 */
	public String getCategory(long _id) {
		// Check invalid category.
		if (_id <= 0)
			return "";

		// Get from the map.
		if (categoryMap.get((int) _id) != null)
			return categoryMap.get((int) _id);

		return "";
	}

	/*
	 * Build an account item; the account map is not changed.
	 * 
	 * @param _id Account id
	 * 
	 * @param _desc Account description
	 */
	public void addAccount(long _id, String _desc) {
		ppc_itemdata tmpitemdata = new ppc_itemdata();

		tmpitemdata.id = _id;
		tmpitemdata.desc = _desc;
		return;
	}

	/*
	 * Return an account given its id.
	 * 
	 * @param _id Account id
	 * 
	 * @return string
	 */
	public String getAccount(long _id) {
		// Check invalid account.
		if (_id <= 0)
			return "";

		// Get from the map.
		if (accountMap.get((int) _id) != null)
			return accountMap.get((int) _id);

		return "";
	}

	/*
	 * Return the number of transactions.
	 */
	@Override
	public int getCount() {
		return allTrans.size();
	}

	/*
	 * Return the transaction information of the given index.
	 */
	@Override
	public Object getItem(int position) {
		return allTrans.get(position);
	}

	/*
	 * Return the id of the given index.
	 */
	@Override
	public long getItemId(int position) {
		// The header row reports item id 0 and scheduled rows report negative ids.
		return allTrans.get(position).id;
	}

	/*
	 * Return the date of the given index.
	 */
	public long getItemDate(int position) {
		return allTrans.get(position).date;
	}

	/*
	 * Create a new View to hold the data depending on the item id: 1. id ==
	 * 0, header "Scheduled Transactions" 2. id > 0, transaction details, desc
	 * == 0: Unreconciled, desc == 1: Cleared, desc == 2: Reconciled 3. id < 0,
	 * scheduled transaction details
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		transViewHolder holder;
		// The sign of id selects the row kind. 0 is the scheduled header, positive ids are
		// transactions, and negative ids are scheduled transactions.
		int trans_id = allTrans.get(position).id;

		holder = new transViewHolder();

		// The three row kinds use different layouts, so a view is inflated on every call and
		// convertView is not reused.
		if (trans_id == 0) {
			convertView = mInflater.inflate(R.layout.widget_list_item, null);
			holder.date_tv = (TextView) convertView
					.findViewById(R.id.TextView01);
		} else if (trans_id > 0) {
			convertView = mInflater.inflate(R.layout.trans_list_item, parent,
					false);
			holder.flag_ll = (LinearLayout) convertView
					.findViewById(R.id.Flag_ll);
			holder.date_tv = (TextView) convertView
					.findViewById(R.id.TextView01);
			holder.payee_tv = (TextView) convertView
					.findViewById(R.id.TextView02);
			holder.year_tv = (TextView) convertView
					.findViewById(R.id.YearTextView);
			holder.amount_tv = (TextView) convertView
					.findViewById(R.id.TextView03);
			holder.balamount_tv = (TextView) convertView
					.findViewById(R.id.TextView04);
			holder.cat_proj_tv = (TextView) convertView
					.findViewById(R.id.TextView05);
		} else if (trans_id < 0) {
			convertView = mInflater.inflate(R.layout.trans_list_item_scheduled,
					parent, false);
			holder.flag_ll = (LinearLayout) convertView
					.findViewById(R.id.Flag_ll);
			holder.date_tv = (TextView) convertView
					.findViewById(R.id.TextView01);
			holder.payee_tv = (TextView) convertView
					.findViewById(R.id.TextView02);
			holder.year_tv = (TextView) convertView
					.findViewById(R.id.YearTextView);
			holder.amount_tv = (TextView) convertView
					.findViewById(R.id.TextView03);
			holder.balamount_tv = (TextView) convertView
					.findViewById(R.id.TextView04);
			holder.cat_proj_tv = (TextView) convertView
					.findViewById(R.id.TextView05);
		}

		// Attach the holder to the view
		convertView.setTag(holder);

		if (trans_id == 0) {
			// id == 0, header "Scheduled Transactions"
			holder.date_tv.setText(R.string.Scheduled_Transactions);
		} else if (trans_id > 0) {
			// id > 0, transaction details
			int status = allTrans.get(position).desc;
			// Statuses other than 0, 1 and 2 leave the flag background as inflated.
			if (status == 0) {
				// Unreconciled
				holder.flag_ll.setBackgroundResource(R.drawable.unreconciled_mark_list);
			} else if (status == 1) {
				// Cleared
				holder.flag_ll.setBackgroundResource(R.drawable.cleared_mark_list);
			} else if (status == 2) {
				// Reconciled
				holder.flag_ll.setBackgroundResource(R.drawable.reconciled_mark_list);
			}

			Date tmpdtm = new Date();
			Calendar cal = Calendar.getInstance();
			// Only the raw zone offset is subtracted; Calendar.ZONE_OFFSET leaves out the daylight
			// saving offset. At UTC+2 this takes 7,200,000 ms off the stored time before
			// formatting in the default zone.
			long offset = cal.get(Calendar.ZONE_OFFSET);
			tmpdtm.setTime(allTrans.get(position).date - offset);
			holder.date_tv.setText(df.format(tmpdtm));

			// Locale.ENGLISH keeps the year in ASCII digits whatever the device locale. It still
			// uses the default time zone, matching df.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.ENGLISH);
			holder.year_tv.setText(sdf.format(tmpdtm));

			holder.payee_tv.setText(getPayee(allTrans.get(position).payeeid));

			// Amounts are stored in cents, so -1250 is shown as -12.5 passed through twoD. twoD is
			// never assigned in this class and must be set before the list is drawn.
			holder.amount_tv.setText(twoD.format(allTrans.get(position).amount / 100.0));
			// Zero counts as non-negative and is drawn black. Only amounts below zero get the
			// red-brown colour.
			if (allTrans.get(position).amount >= 0)
				holder.amount_tv.setTextColor(Color.BLACK);
			else
				holder.amount_tv.setTextColor(Color.rgb(191, 54, 4));

			holder.balamount_tv.setText(twoD.format(allTrans.get(position).balamount / 100.0));
			if (allTrans.get(position).balamount >= 0)
				holder.balamount_tv.setTextColor(Color.rgb(128, 128, 128));
			else
				holder.balamount_tv.setTextColor(Color.rgb(191, 54, 4));

			// A catid of -2 marks a split transaction and -1 a transfer, whose account is shown in
			// brackets. Any other value is looked up as a category and combined with the project.
			if (allTrans.get(position).catid == -2) {
				String cat_str = "<" + mContext.getString(R.string.Split) + ">";
				holder.cat_proj_tv.setText(cat_str);
			} else if (allTrans.get(position).catid == -1) {
				String cat_str = "[" + getAccount(allTrans.get(position).accid)
						+ "]";
				holder.cat_proj_tv.setText(cat_str);
			} else {
				String catstr = getCategory(allTrans.get(position).catid);
				String projstr = getProject(allTrans.get(position).projid);
				// The lookups return "" rather than null, so lengths can be summed. A lone "/" is
				// avoided when both are empty, but one empty side still shows, e.g. "Food/".
				if (catstr.length() + projstr.length() > 0)
					holder.cat_proj_tv.setText(catstr + "/" + projstr);
				else
					holder.cat_proj_tv.setText("");
			}
		} else if (trans_id < 0) {
			// id < 0, scheduled transaction details
			Date tmpdtm = new Date();
			Calendar cal = Calendar.getInstance();
			// Same date shift and formatting as for regular transactions, so both row kinds show
			// the same day for the same stored value.
			long offset = cal.get(Calendar.ZONE_OFFSET);
			tmpdtm.setTime(allTrans.get(position).date - offset);
			holder.date_tv.setText(df.format(tmpdtm));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.ENGLISH);
			holder.year_tv.setText(sdf.format(tmpdtm));

			holder.payee_tv.setText(getPayee(allTrans.get(position).payeeid));

			holder.amount_tv.setText(twoD.format(allTrans.get(position).amount / 100.0));
			if (allTrans.get(position).amount >= 0)
				holder.amount_tv.setTextColor(Color.BLACK);
			else
				holder.amount_tv.setTextColor(Color.rgb(191, 54, 4));

			int status = allTrans.get(position).desc;
			// A scheduled row shows its balance only when its status is above 0. Otherwise the
			// balance field is blanked.
			if (status > 0) {
				holder.balamount_tv.setText(twoD.format(allTrans.get(position).balamount / 100.0));
				if (allTrans.get(position).balamount >= 0)
					holder.balamount_tv.setTextColor(Color.rgb(128, 128, 128));
				else
					holder.balamount_tv.setTextColor(Color.rgb(191, 54, 4));
			} else {
				holder.balamount_tv.setText("");
			}

			if (allTrans.get(position).catid == -2) {
				String cat_str = "<" + mContext.getString(R.string.Split) + ">";
				holder.cat_proj_tv.setText(cat_str);
			} else if (allTrans.get(position).catid == -1) {
				String cat_str = "[" + getAccount(allTrans.get(position).accid)
						+ "]";
				holder.cat_proj_tv.setText(cat_str);
			} else {
				String catstr = getCategory(allTrans.get(position).catid);
				String projstr = getProject(allTrans.get(position).projid);
				if (catstr.length() + projstr.length() > 0)
					holder.cat_proj_tv.setText(catstr + "/" + projstr);
				else
					holder.cat_proj_tv.setText("");
			}
		}

		return convertView;
	}
}
