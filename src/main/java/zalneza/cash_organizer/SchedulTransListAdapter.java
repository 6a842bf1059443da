/*
 * Renders scheduled transactions as list rows from a cursor. newView inflates the row layout, and
 * bindView fills in the date, payee, amount with currency symbol, and category/project from cursor
 * columns 1 to 6. The names for payee, project, category and currency ids are not read from the
 * cursor. Instead they are looked up in four in-memory lists that callers fill beforehand through
 * the add methods. Each lookup scans its list in order, returns the first matching description,
 * and returns "" when nothing matches.
 */
package zalneza.cash_organizer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The Adapter class that
 * binds scheduled transactions to schedul_trans_list_item.xml
 * 
 */
public class SchedulTransListAdapter extends CursorAdapter {
    /**
     * Id/description pairs; duplicates are kept, and since lookups stop at the first match, the
     * earliest added entry wins.
     */
    public ArrayList<payeeItemdata> mPayee = new ArrayList<payeeItemdata>();
    public ArrayList<payeeItemdata> mProject = new ArrayList<payeeItemdata>();
    public ArrayList<payeeItemdata> mCategory = new ArrayList<payeeItemdata>();
    public ArrayList<payeeItemdata> mCurrsymbl = new ArrayList<payeeItemdata>();
    public String _symbl;
    private Context mContext;

    private Cursor mCursor;
    private final LayoutInflater mInflater;

    /**
     * Remember our context (so we can use it when constructing views) and get a
     * cursor to the data.
     */
    public SchedulTransListAdapter(Context context, Cursor c) {
        // The third argument turns on auto-requery, so the cursor is requeried when its content
        // changes.
        super(context, c, true);

        mInflater = LayoutInflater.from(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        LinearLayout flag_ll = (LinearLayout) view.findViewById(R.id.Flag_ll);
        flag_ll.setBackgroundResource(R.layout.gradient1);

        TextView t = (TextView) view.findViewById(R.id.TextView01);
        Date d=new Date();
        Calendar c = Calendar.getInstance();
        // Column 1 is a time in milliseconds. The default zone's raw offset is subtracted before
        // formatting in that zone, so the printed day and year equal the stored value's UTC fields
        // when no daylight saving applies.
        d.setTime(cursor.getLong(1) - c.get(Calendar.ZONE_OFFSET));
        // Pattern "d.MM" prints 5 March as "5.03"; the year goes to its own view.
        t.setText(new SimpleDateFormat("d.MM", Locale.ENGLISH).format(d));
        TextView year = (TextView) view.findViewById(R.id.YearTextView);
        year.setText(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(d));

        t = (TextView) view.findViewById(R.id.TextView02);
        t.setText(getPayee(cursor.getLong(2)));
        
        t = (TextView) view.findViewById(R.id.TextView03);

	    NumberFormat twoD = NumberFormat.getInstance();
	    twoD.setMinimumFractionDigits(2);
	    twoD.setMinimumIntegerDigits(1);
	    // Column 3 holds hundredths: 12345 shows as "123.45" in the device's number format,
	    // followed by the symbol for currency id in column 4. A negative amount such as -50 shows
	    // "-0.50" and is drawn in the reddish colour instead of black.
	    t.setText(twoD.format(cursor.getLong(3)/100.0)+ this.getCurrsymbl(cursor.getLong(4)));
	    if (cursor.getLong(3)>=0) {
		   t.setTextColor(Color.BLACK);
	    } else {
		   t.setTextColor(Color.rgb(191, 54, 4));
	    }

        t = (TextView) view.findViewById(R.id.TextView05);
         // Category id -2 marks a split transaction; the label then replaces the category/project
         // text.
         if (cursor.getLong(5) == -2) {
    	    t.setText("<Split>");
         } else {
        	String cs = this.getCategory(cursor.getLong(5));
        	String ps = this.getProject(cursor.getLong(6));
    	    // The slash appears if either name is found, so a category with no matching project
    	    // shows as "Food/".
    	    if (cs.length()+ps.length()>0 ) {
    	    	t.setText(cs + "/"+ ps);
     	    } else {
     	    	t.setText("");
     	    }
         }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.CursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.schedul_trans_list_item, parent, false);
        
        return view;
    }

	/**
	 * A single id/description pair type shared by all four lookup lists.
	 */
	public class payeeItemdata {
        public long id;
		public String desc;
    }

    public void addPayee(long _id, String _desc){
    	payeeItemdata i = new payeeItemdata();
    	i.id=_id;
    	i.desc=_desc;
    	mPayee.add(i);
    }

    public String getPayee(long _id){
		// Only positive payee ids are searched; 0 or a negative id returns "" at once. The other
		// three lookups also accept 0.
		if (_id>0) {
		    int location = 0;
		    while (location < mPayee.size()) {
		    	if (mPayee.get(location).id==_id) {
	    		    return mPayee.get(location).desc;
		    	}
		    	location++;
		    }
	    	return "";
		}
    	return "";
    }

    public void addProject(long _id, String _desc){
    	payeeItemdata i = new payeeItemdata();
    	i.id=_id;
    	i.desc=_desc;
    	mProject.add(i);
    }

    public String getProject(long _id){
		// Negative ids, such as the -2 split marker used for categories, return "" without
		// scanning.
		if (_id>=0) {
	        Iterator<payeeItemdata> i = mProject.iterator();
		    payeeItemdata currentCat;
		    while(i.hasNext())
		    {
		        currentCat = i.next();
		        if(currentCat.id == _id)
		        	return currentCat.desc;
		    }
	    	return "";
		}
    	return "";
    }

    public void addCategory(long _id, String _desc){
    	payeeItemdata i = new payeeItemdata();
    	i.id=_id;
    	i.desc=_desc;
    	mCategory.add(i);
    }

    public String getCategory(long _id){
		if (_id>=0) {
	        Iterator<payeeItemdata> i = mCategory.iterator();
		    payeeItemdata currentCat;
		    while(i.hasNext())
		    {
		        currentCat = i.next();
		        if(currentCat.id == _id)
		        	return currentCat.desc;
		    }
	    	return "";
		}
    	return "";
    }


    public void addCurrsymbl(long _id, String _desc){
    	payeeItemdata i = new payeeItemdata();
    	i.id=_id;
    	i.desc=_desc;
    	mCurrsymbl.add(i);
    }

    /**
     * A missing symbol yields "", so the amount is then shown with no currency suffix.
     */
    public String getCurrsymbl(long _id){
		if (_id>=0) {
	        Iterator<payeeItemdata> i = mCurrsymbl.iterator();
		    payeeItemdata currentCurr;
		    while(i.hasNext())
		    {
		        currentCurr = i.next();
		        if(currentCurr.id == _id)
		        	return currentCurr.desc;
		    }
	    	return "";
		}
    	return "";
    }


}
