/*
 * Backs the payee list with two lists: allPayee holds every item added through addItem, and
 * filteredPayee holds the rows actually shown, which getCount, getItemId and getView read.
 * PayeeFilter rebuilds filteredPayee from allPayee for typed text and puts first a row with id -2
 * that carries the text itself. When the text is empty, the filter restores the full list. Ids -2
 * and -1 get gray italic rows, with the create button shown only for -2; other ids get plain white
 * rows.
 */
package zalneza.cash_organizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PayeeListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Every added item in insertion order; filtering copies it but never changes it.
	 */
	private ArrayList<payeeitem> allPayee = new ArrayList<payeeitem>();
	/**
	 * Rows currently displayed; positions passed in by the list view index into this list.
	 */
	private ArrayList<payeeitem> filteredPayee = new ArrayList<payeeitem>();
	private Context context;
	private LayoutInflater inflater;
	private PayeeFilter filter;
	int selectedPos = 0;		
	/**
	 * Set by sortItems so that publishResults re-sorts when the filter is cleared.
	 */
	boolean sorted = false;

	public class payeeitem  {
		public String desc;
		public int id;
	}   

	static class PayeeViewHolder {
		TextView t;
		Button create_button;
	}

	PayeeListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	
	
	 @Override  
	 public boolean isEnabled(int position) {
	        return true;
	  }

	@Override
	public int getCount() {
		 return filteredPayee.size();
	}

	@Override
	public Object getItem(int position) {
		return getPayer(position);
	}

	@Override
	public long getItemId(int position) {
		return filteredPayee.get(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public void setSelectedPosition(int pos) {
		 selectedPos=pos;
		 notifyDataSetChanged();
	}

	/**
	 * Sorts only the shown rows: an id -1 item goes first, then rows are ordered by desc with
	 * String.compareTo, which is case-sensitive, so "Zed" sorts before "apple".
	 */
	public void sortItems() {
		sorted = true;
		Collections.sort(filteredPayee, new Comparator<payeeitem>()
	     {
	         public int compare(payeeitem o1, payeeitem o2) 
	         {
	        	 if (o1.id == -1) return -1;
	        	 if (o2.id == -1) return 1;
	        	 return o1.desc.compareTo(o2.desc);
	         }
	     });
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayeeViewHolder holder;
		if (convertView == null) {
			holder = new PayeeViewHolder();
			// Views are recycled through the holder, so each branch below sets text style, colour,
			// button visibility and background; otherwise a reused row would keep the previous
			// row's look.
			convertView = inflater.inflate(R.layout.payee_list_item, null);
			holder.t = (TextView) convertView.findViewById(R.id.TextView01);
			holder.create_button = (Button) convertView.findViewById(R.id.button1);
			convertView.setTag(holder);
		} else {
			holder = (PayeeViewHolder) convertView.getTag();
		}
		holder.t.setText(filteredPayee.get(position).desc);
		
		if (filteredPayee.get(position).id == -2) {
			holder.t.setTextAppearance(context, R.style.TextAppearance_Italic);
			holder.t.setTextColor(Color.WHITE);
			holder.create_button.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.GRAY);
		} else if (filteredPayee.get(position).id == -1) {
			holder.t.setTextAppearance(context, R.style.TextAppearance_Italic);
			holder.t.setTextColor(Color.WHITE);
			holder.create_button.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.GRAY);
		} else {
			holder.t.setTextAppearance(context, R.style.TextAppearance);
			holder.t.setTextColor(Color.BLACK);
			holder.create_button.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Based on allPayee, so a filter that matches nothing still counts as non-empty and the
		// list's empty view stays hidden.
		return allPayee.size() == 0;
	}   


	@Override
    public Filter getFilter()
    {
        // A single filter is created on first use and reused.
        if(filter == null)
            filter = new PayeeFilter();
        return filter;
 
    }
	 
    public payeeitem getPayer(int position) {  
    	return filteredPayee.get(position);
    }

    /**
     * The same object goes into both lists, so a change to an item shows in both.
     */
    public void addItem(final int _id, final String _desc) {
        payeeitem i = new payeeitem();
        i.id = _id;
        i.desc = _desc;
        allPayee.add(i);
        filteredPayee.add(i);
        notifyDataSetChanged();
}

	public int insert(payeeitem payeeitem) {
		return 0;
	}

	private class PayeeFilter extends Filter
	{     	 
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
        	String prefixString = (prefix == null) ? null : prefix.toString().trim();
 
            // An empty or all-space prefix publishes a copy of allPayee, sorted when published if the
            // owner sorted the list (AccountSelectList keeps its own order).
            if(prefixString == null || prefixString.length() <= 0) {
                synchronized(allPayee)  {
                    results.values = new ArrayList<payeeitem>(allPayee);
                    results.count = allPayee.size();
                }
            }
            else {
                ArrayList<payeeitem> payeeitems;
                synchronized(allPayee) {
                	payeeitems = (ArrayList<payeeitem>)allPayee.clone();

                	// Extra first row carrying the typed text, shown with a "create" button
                	payeeitem i = new payeeitem();
                	i.id = -2;
                	i.desc = prefixString;

                	// The typed text always contains itself, so this row survives the loop below
                	// and stays first.
                	payeeitems.add(0,i);
                }
                // Matches anywhere in the description, ignoring case, not only at the start;
                // walking backwards keeps indices valid while removing. E.g. "ca" over Cafe, Taxi
                // and Bank leaves the -2 "ca" row and Cafe.
                for (int i=(payeeitems.size()-1); i>=0; i--) {
                	payeeitem pi  = payeeitems.get(i);
                    String description = pi.desc.toLowerCase();
                    if(!description.contains(prefixString.toLowerCase())) 
                        payeeitems.remove(i);
                }
                results.values = payeeitems;
                results.count = payeeitems.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
        	// Runs on the UI thread; filtered results keep allPayee's order and are not sorted.
        	filteredPayee = (ArrayList<payeeitem>)results.values;
        	if (sorted && (prefix == null || prefix.toString().trim().length() <= 0))
        		sortItems();
            notifyDataSetChanged();
        }		
	}

}
