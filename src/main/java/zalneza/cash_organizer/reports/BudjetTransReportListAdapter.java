/*
 * Adapter that keeps transaction rows in its own list rather than in ArrayAdapter's storage, and
 * overrides clear, getCount, getItem and getItemId to use that list. The owning activity assigns
 * the id-to-name maps, currency symbol and default currency, then calls clear, addItem for each
 * row and sortItems before binding. getView draws each row with a status flag, date, year, payee,
 * signed amount and category/project or account text.
 */
package zalneza.cash_organizer.reports;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalneza.cash_organizer.Cash_Organizer;
import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BudjetTransReportListAdapter extends ArrayAdapter
{

	private final LayoutInflater mInflater;
	private Context mContext;
	
	
	DBAdapter db;
	DateFormat df;
	
	/**
	 * Backing list for getCount, getItem, getItemId and getView.
	 */
	private ArrayList<itemdata> allTrans;
	public ArrayList<payeeItemdata> mCurrsymbl = new ArrayList<payeeItemdata>();
	
	HashMap<Integer, String> payeeMap = new HashMap<Integer, String>();
	HashMap<Integer, String> projectMap = new HashMap<Integer, String>();
	HashMap<Integer, String> categoryMap = new HashMap<Integer, String>();
	HashMap<Integer, String> accountMap = new HashMap<Integer, String>();
	NumberFormat twoD;
	public String _symbl;
	public long _defaultcurrency;
	
	BudjetTransReportListAdapter(Context context) 
	{
		super(context, 0);
		this.allTrans = new ArrayList<itemdata>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

	    // Builds a short date pattern without the year: the regex drops each run of y letters
	    // together with the non-letter separators around it, e.g. "M/d/yy" becomes "M/d". The year
	    // gets its own view.
	    SimpleDateFormat dateFormat  = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault());
	    dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
		df =dateFormat;
		
		db = new DBAdapter(mContext);
		db = Cash_Organizer.db;
		twoD = Cash_Organizer.twoD;

	}
	@Override
	public void clear() {
		// Empties only the local list and does not notify observers; the activity calls
		// notifyDataSetChanged after loading.
		this.allTrans.clear();
	}
	/**
	 * Appends without notifying. amount is in hundredths and is what getView shows; balamount is
	 * stored but not read by getView.
	 */
	public void addItem(int _id,int _desc,long _date,long _payeeid,long _catid, long _projid, long amount, long _balamount, long _accid) {
		itemdata i = new itemdata();
		i.id = _id;
		i.desc = _desc;
		i.date = _date;
		i.payeeid = _payeeid;
		i.catid = _catid;
		i.projid = _projid;
		i.amount = amount;
		i.balamount = _balamount;
		i.accid = _accid;
		this.allTrans.add(i);
	}
	public void sortItems() {
		
		// Sorts by date only, ascending; Collections.sort is stable, so rows with equal timestamps
		// keep their insertion order.
		Collections.sort(this.allTrans, new Comparator<itemdata>() {
	        public int compare(itemdata o1, itemdata o2) {
	        	// Compares explicitly because subtracting the longs and casting to int could
	        	// overflow or flip the sign.
	        	return o1.date > o2.date ? 1 : (o1.date < o2.date ? -1 : 0);
	        }
		});
		
	}

	@Override
	public int getCount() {
		return this.allTrans.size();
	}


	@Override
	public Object getItem(int position) {
		return this.allTrans.get(position);
	}


	@Override
	public long getItemId(int position) {
		return this.allTrans.get(position).id;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	transViewHolder holder = null;
		// Inflates a row only when no recycled view is offered, and caches its child views in a
		// holder stored as the tag.
		if (convertView == null) {
			holder = new transViewHolder();
			convertView = mInflater.inflate(R.layout.schedul_trans_list_item, parent, false);
			
			holder.flag_ll = (LinearLayout) convertView.findViewById(R.id.Flag_ll);
			holder.date_tv = (TextView) convertView.findViewById(R.id.TextView01);
			holder.payee_tv = (TextView) convertView.findViewById(R.id.TextView02);
			holder.year_tv = (TextView) convertView.findViewById(R.id.YearTextView);
			holder.amount_tv = (TextView) convertView.findViewById(R.id.TextView03);
			holder.cat_proj_tv = (TextView) convertView.findViewById(R.id.TextView05);
			
			convertView.setTag(holder);

		}else 
		{
			holder = (transViewHolder) convertView.getTag();
		}
		
		// Desc 0, 1 and 2 select the unreconciled, cleared and reconciled marks; other values set
		// no background.
		int _Desc = this.allTrans.get(position).desc;
		if (_Desc == 0) 
			holder.flag_ll.setBackgroundResource(R.drawable.unreconciled_mark_list);//unreconciled
		else if (_Desc == 1) 
			holder.flag_ll.setBackgroundResource(R.drawable.cleared_mark_list);
		else if (_Desc == 2) 
			holder.flag_ll.setBackgroundResource(R.drawable.reconciled_mark_list);
		
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		// Subtracts the zone's raw offset before formatting in the local zone, so a value stored
		// as 00:00 UTC shows as 00:00 of that date in UTC+2 rather than 02:00. ZONE_OFFSET
		// excludes daylight saving.
		d.setTime(this.allTrans.get(position).date-c.get(Calendar.ZONE_OFFSET));
		holder.date_tv.setText(df.format(d));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy",Locale.ENGLISH);
		holder.year_tv.setText(dateFormat.format(d));
		holder.payee_tv.setText(this.getPayee(this.allTrans.get(position).payeeid));
		// Amounts are in hundredths, e.g. -2550 is formatted as -25.50 followed by the symbol, and
		// negative amounts get the red-brown color.
		holder.amount_tv.setText(twoD.format(allTrans.get(position).amount/100.00) + _symbl);
		if(allTrans.get(position).amount>=0)
			holder.amount_tv.setTextColor(Color.BLACK);
		else
			holder.amount_tv.setTextColor(Color.rgb(191, 54, 4));
		// Category id -2 shows "<Split>", and -1 shows the row's account name in brackets instead
		// of a category.
		if(allTrans.get(position).catid==-2)
			holder.cat_proj_tv.setText("<Split>");
		else
			if (allTrans.get(position).catid==-1)
			{
				String ts="["+getAccount(allTrans.get(position).accid)+"]";
				holder.cat_proj_tv.setText(ts);
			}
			else
			{
				String cs= this.getCategory(this.allTrans.get(position).catid);
				String ps= this.getProject(this.allTrans.get(position).projid);
				// The lookups return "" for unknown or non-positive ids, so the slash is written
				// only when at least one name exists, e.g. "Food/" when there is no project.
				if ((cs.length()+ ps.length())>0 )
					holder.cat_proj_tv.setText(cs+"/"+ps);
				else
					holder.cat_proj_tv.setText("");
			}
		
		return convertView;
	}
	class transViewHolder{
		LinearLayout flag_ll;
		TextView date_tv;
		TextView payee_tv;
		TextView year_tv;
		TextView acc_tv;
		TextView cat_proj_tv;
		TextView amount_tv;
		
	}
	public class payeeItemdata 
	{
		public long id;
		public String desc;
	}
	public void addAccount(long _id, String _desc) 
	{
		payeeItemdata i = new payeeItemdata();
		i.id = _id;
		i.desc = _desc;
	}
	/**
	 * Ids of 0 or less and ids missing from the map give "". The long id is narrowed to int to
	 * match the map keys, a pattern shared by the payee, project and category lookups.
	 */
	public String getAccount(long _id) 
	{
		if (_id <= 0)
			return("");
		return accountMap.get((int)_id) != null ? accountMap.get((int)_id) : "";
	}
	public void addPayee(long _id, String _desc) 
	{
		payeeItemdata i = new payeeItemdata();
		i.id = _id;
		i.desc = _desc;
		
	}
	public String getPayee(long _id) 
	{
		if (_id <= 0)
			return("");
		return payeeMap.get((int)_id) != null ? payeeMap.get((int)_id) : "";
	}
	public void addProject(long _id, String _desc) 
	{
		payeeItemdata i = new payeeItemdata();
		i.id = _id;
		i.desc = _desc;
		
	}
	public String getProject(long _id) 
	{
		if (_id <= 0)
			return("");
		return projectMap.get((int)_id) != null ? projectMap.get((int)_id) : "";
	}
	public void addCategory(long _id, String _desc) 
	{
		payeeItemdata i = new payeeItemdata();
		i.id = _id;
		i.desc = _desc;
		
	}
	public String getCategory(long _id) 
	{
		if (_id <= 0)
			return("");
		return categoryMap.get((int)_id) != null ? categoryMap.get((int)_id) : "";
	}

	/**
	 * Unlike the other add methods, this one stores the entry in mCurrsymbl.
	 */
	public void addCurrsymbl(long _id, String _desc) 
	{
		payeeItemdata i = new payeeItemdata();
		i.id = _id;
		i.desc = _desc;
		mCurrsymbl.add(i);
	}

 /**
  * One list row. id is the transaction _id, desc the status flag, date in milliseconds, and amount
  * in hundredths of the default currency.
  */
 public class itemdata 
	{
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
}
