/*
 * Adapter that supplies the rows of a transaction report list, built from rows a caller appends
 * with addItem (after clear) and drawn in getView. Each row shows a status flag picked by the desc
 * code, a day-and-month date with the year in its own field, and a payee name. It also shows the
 * amount in hundredths with _symbl appended, and either a split marker, a bracketed account name
 * or category/project text. Names come from four int-keyed HashMaps through the get* lookups,
 * which return an empty string for ids at or below zero or ids not in the map.
 */
package zalneza.cash_organizer.reports;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TransReportListAdapter extends BaseAdapter {
    DBAdapter db;
    public String _symbl;
    private Context mContext;
    private final LayoutInflater mInflater;
    private Cursor mCursor;
    public long _defaultcurrency;
    /**
     * Backing list for the adapter; a list position is simply the index in the order rows were
     * added.
     */
    private ArrayList<itemdata> allTrans = new ArrayList<itemdata>();
    NumberFormat twoD;
    DateFormat df;
    public ArrayList<payeeItemdata> mAccount = new ArrayList<payeeItemdata>();
    public ArrayList<payeeItemdata> mCurrsymbl = new ArrayList<payeeItemdata>();

    /**
     * Lookup maps keyed by int, so the long ids passed to the get* methods are cast down before
     * lookup.
     */
    HashMap<Integer,String> payeeMap = new HashMap();

    HashMap<Integer,String> projectMap = new HashMap();
    HashMap<Integer,String> categoryMap = new HashMap();
    HashMap<Integer,String> accountMap = new HashMap();

    public TransReportListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        DBAdapter db = new DBAdapter(mContext);
        db = Cash_Organizer.db;
        twoD = Cash_Organizer.twoD;
        // Short locale date pattern with the year part stripped out
        SimpleDateFormat simpleDateformat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Removes the year field and its separators from the locale's short pattern; for example,
        // M/d/yy becomes M/d and dd.MM.yy becomes dd.MM, since the year is shown in year_tv
        // instead.
        simpleDateformat.applyPattern(simpleDateformat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
        df = simpleDateformat;
    }

    /**
     * Empties the rows but does not notify observers, so the list view only redraws when the
     * caller triggers it.
     */
    public void clear(){
        allTrans.clear();
    }

    /**
     * Appends one row. amount and balamount are in hundredths (getView divides by 100), and desc
     * is the status code 0, 1 or 2 that getView maps to a flag drawable.
     */
    public void addItem(int id, int desc, long date, long payeeid, long catid, long projid, long amount, long balamount,long acc){
        itemdata i = new itemdata();
        i.id = id;
        i.desc = desc;
        i.date = date;
        i.payeeid = payeeid;
        i.catid = catid;
        i.projid = projid;
        i.amount = amount;
        i.balamount = balamount;
        i.accid = acc;
        allTrans.add(i);
    }

    public class itemdata{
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

    @Override
    public int getCount() {
        return allTrans.size();
    }

    @Override
    public Object getItem(int position) {
        return allTrans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The stored int id, widened to long, serves as the stable row id.
        return allTrans.get(position).id;
    }

    public class payeeItemdata{
        public long id;
        public String desc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        transViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            holder = new transViewHolder();
            // Inflate a new view if the layout inflater has not recycled a new view.
            convertView = mInflater.inflate(R.layout.schedul_trans_list_item, parent, false);
            holder.flag_ll = (LinearLayout) convertView.findViewById(R.id.Flag_ll);
            holder.date_tv = (TextView) convertView.findViewById(R.id.TextView01);
            holder.payee_tv = (TextView) convertView.findViewById(R.id.TextView02);
            holder.year_tv = (TextView) convertView.findViewById(R.id.YearTextView);
            holder.amount_tv = (TextView) convertView.findViewById(R.id.TextView03);
            holder.cat_proj_tv = (TextView) convertView.findViewById(R.id.TextView05);
            // Associate the holder with the view for later lookup.
            convertView.setTag(holder);
        } else {
            // Read back the holder from the convertView
            holder = (transViewHolder) convertView.getTag();
        }

        // A desc outside 0 to 2 sets no background, so a recycled row keeps whatever flag it
        // showed before.
        int desc = allTrans.get(position).desc;
        if (desc == 0){
            holder.flag_ll.setBackgroundResource(R.drawable.unreconciled_mark_list);
        } else if (desc == 1){
            holder.flag_ll.setBackgroundResource(R.drawable.cleared_mark_list);
        } else if (desc == 2){
            holder.flag_ll.setBackgroundResource(R.drawable.reconciled_mark_list);
        }
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        // Subtracts the zone's standard offset from the stored millis before formatting in local
        // time. In a UTC+2 zone, 7,200,000 ms is taken off. Daylight saving is not part of
        // ZONE_OFFSET.
        d.setTime( allTrans.get(position).date - c.get(Calendar.ZONE_OFFSET));
        holder.date_tv.setText(df.format(d));
                
        // English locale keeps the year in Western digits regardless of device locale; it is
        // needed because df no longer contains a year.
        SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy",
                Locale.ENGLISH);
        holder.year_tv.setText(sdf_year.format(d));
        holder.payee_tv.setText(getPayee(allTrans.get(position).payeeid));
        // Example: amount -12345 is formatted as twoD.format(-123.45) followed by _symbl. If
        // _symbl was never set, string concatenation appends "null".
        holder.amount_tv.setText(twoD.format((double) allTrans.get(position).amount/100)+_symbl);
        // Zero counts as non-negative and is drawn black; only negative amounts get the red-brown
        // colour.
        if (allTrans.get(position).amount >= 0){
            holder.amount_tv.setTextColor(Color.BLACK);
        } else {
            holder.amount_tv.setTextColor(Color.rgb(191, 54, 4));
        }
        // Negative category ids act as markers: -2 shows a split label, and -1 shows the account
        // named by accid in brackets instead of category/project.
        if (allTrans.get(position).catid == -2){
            holder.cat_proj_tv.setText("<Split>");
        } else if (allTrans.get(position).catid == -1){
            String s = "["+getAccount(allTrans.get(position).accid)+"]";
            holder.cat_proj_tv.setText(s);
        } else {
            String s1 = getCategory(allTrans.get(position).catid);
            String s2 = getProject(allTrans.get(position).projid);
            // The slash is kept whenever either name is present, so a category with no project
            // shows as "Food/". Only both being empty gives blank text.
            if (s1.length()+s2.length()>0){
                holder.cat_proj_tv.setText(s1 + "/" + s2);
            } else{
                holder.cat_proj_tv.setText("");
            }
        }
        return convertView;
    }
        
    /**
     * Cached child views for one row, attached to the row view with setTag so recycled rows skip
     * findViewById.
     */
    class transViewHolder {
        LinearLayout flag_ll;
        TextView date_tv;
        TextView payee_tv;
        TextView year_tv;
        TextView amount_tv;
        TextView acc_tv;
        TextView cat_proj_tv;
    }

    /**
     * Appends to mAccount in call order; a repeated id is stored again as a separate entry.
     */
    public void addAccount(long _id, String _desc){
        payeeItemdata i = new payeeItemdata();
        i.id = _id;
        i.desc = _desc;
        mAccount.add(i);
    }
    /**
     * Ids of zero or below, and ids missing from accountMap, give "". The cast to int means an id
     * above the int range wraps before lookup.
     */
    public String getAccount(long _id){
        if (_id<=0){
            return "";
        } else {
            return (accountMap.get((int)_id)!=null)?accountMap.get((int)_id):"";
        }
    }
    public void addPayee(long _id, String _desc){
        payeeItemdata i = new payeeItemdata();
        i.id = _id;
        i.desc = _desc;
    }
    /**
     * Same rule as getAccount, applied to payeeMap; the result is used directly as the row's payee
     * text.
     */
    public String getPayee(long _id){
        if (_id<=0){
            return "";
        }  else {
            return (payeeMap.get((int)_id)!=null)?payeeMap.get((int)_id):"";
        }
    }
    public void addProject(long _id, String _desc){
        payeeItemdata i = new payeeItemdata();
        i.id = _id;
        i.desc = _desc;
    }
    public String getProject(long _id){
        if (_id<=0){
            return "";
        }  else {
            return (projectMap.get((int)_id)!=null)?projectMap.get((int)_id):"";
        }
    }
    public void addCategory(long _id, String _desc){
        payeeItemdata i = new payeeItemdata();
        i.id = _id;
        i.desc = _desc;
    }
    public String getCategory(long _id){
        if (_id<=0){
            return "";
        }  else {
            return (categoryMap.get((int)_id)!=null)?categoryMap.get((int)_id):"";
        }
    }

    /**
     * Appends to mCurrsymbl in call order, keeping duplicate ids as separate entries.
     */
    public void addCurrsymbl(long _id, String _desc){
        payeeItemdata i = new payeeItemdata();
        i.id = _id;
        i.desc = _desc;
        mCurrsymbl.add(i);
    }
}
