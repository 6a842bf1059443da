/*
 * Binds each row of an account cursor to a list item showing name, balance and a coloured flag.
 * The rows use cursor columns 1 (name), 3 (currency id), 4 (balance), 6 (flag threshold) and 7
 * (closed marker). The two public maps must hold an entry for every currency id before rows are
 * bound. Their values give the suffix text and decimal count for each balance.
 */
package zalneza.cash_organizer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AccountListAdapter extends CursorAdapter {
    /**
     * Maps currency id to the text written right after a balance.
     */
    public volatile ConcurrentHashMap<Long,String>   	CURRENCIES = new ConcurrentHashMap<Long,String>();
    /**
     * Maps currency id to decimal places. An id missing from this map fails on unboxing in
     * bindView.
     */
    public 		 volatile HashMap<Long,Integer> decimalsmap = new HashMap<Long,Integer>();

	private final LayoutInflater mInflater;
	private Cursor mCursor;
	NumberFormat twoD;
	
    private Currencies _curr;
	
	private Context   					mContext;
    
	public AccountListAdapter(Context context, Cursor c) {
		// Passing true turns on CursorAdapter's auto-requery, so the list reloads when the
		// cursor's contents change.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
		mContext  = context;
		// One NumberFormat is shared by all rows, and bindView resets its fraction digits before
		// each use.
		twoD = NumberFormat.getInstance();
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		LinearLayout flag_ll=(LinearLayout)view.findViewById(R.id.Flag_ll);
		// A non-zero column 6 acts as a threshold. With 10000 there and a balance of 5000, the
		// flag turns red. A zero threshold, or a balance at or above it, keeps the flag white.
		if(cursor.getLong(6)!=0){
			if(cursor.getLong(4)>=cursor.getLong(6))
				flag_ll.setBackgroundResource(R.layout.gradient_account_white);
			else
				flag_ll.setBackgroundResource(R.layout.gradient_account_red);
		}
		else
			flag_ll.setBackgroundResource(R.layout.gradient_account_white);
    	
    	
    	TextView t = (TextView)view.findViewById(R.id.TextView01);
		// A positive column 7 adds a red italic "closed" note after the name, rendered as HTML.
		if (cursor.getInt(7) > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(cursor.getString(1));
			sb.append("<i><font color='red'>");
			sb.append(" (");
			sb.append(mContext.getString(R.string.closed));
			sb.append(")");
			sb.append("</i></font>");
			t.setText(Html.fromHtml(sb.toString()));
		}else{
			t.setText(cursor.getString(1));
		}
    	
       	// Minimum and maximum are set to the same count, so every balance shows exactly that many
       	// decimals, padded with zeros.
       	twoD.setMinimumFractionDigits(decimalsmap.get(cursor.getLong(3)));
    	twoD.setMaximumFractionDigits(decimalsmap.get(cursor.getLong(3)));
    	
    	TextView tBal = (TextView)view.findViewById(R.id.TextView02);
    	// Column 4 stores hundredths. -2550 with 2 decimals becomes -25.5 and is formatted as
    	// -25.50, with the currency text appended without a space.
    	tBal.setText(twoD.format(cursor.getLong(4)/100.0)+CURRENCIES.get(cursor.getLong(3)));
    	// Zero and positive balances are black, and negatives are a dark orange-red.
    	if(cursor.getLong(4)>=0)
    		tBal.setTextColor(Color.BLACK);
    	else
    		tBal.setTextColor(Color.rgb(0xbf,0x36,0x04));
  	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.accountlistitem, parent, false);
    
		return view;
	}

}
