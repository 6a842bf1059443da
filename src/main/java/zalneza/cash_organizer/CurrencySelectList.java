/*
 * Lists every ISO 4217 currency so the user can pick one, and returns the chosen entry's id to the
 * caller. fillData fills a BaseAdapter with one row per currency, labelled by full name and code.
 * Each row's id is that currency's position in Iso4217Currency.values(). The adapter keeps a full
 * list and a filtered list; typed text runs its Filter, which keeps rows whose label contains the
 * text regardless of case, and the list shows only the filtered rows. Tapping a row finishes with
 * RESULT_OK and the id under ID.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import zalneza.cash_organizer.currency.Iso4217Currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class CurrencySelectList extends ListActivity {
	
	private static final int MENU_QUIT = 0;	
	
	
	public static final String ID = "_id";
	CurrencySelectAdapter curr_adapter;
    long _id;
	DBAdapter db;
	Cursor c;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_list);
		getListView().setEmptyView(findViewById(R.id.empty));
		Bundle extras = getIntent().getExtras();		
		_id = extras.getLong("_id", -1);
		 
		db = Cash_Organizer.db;
		
		// Any exception or error while filling is caught, which leaves the list without an adapter
		// so the empty view shows.
		try {
			fillData();		
		} catch (Throwable T){		
		}	
		
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {            	
            	Intent intent = new Intent();

            	// This id comes from getItemId, so it is the currency's index in
            	// Iso4217Currency.values(), not a database key.
            	intent.putExtra(CurrencySelectList.ID, id);
            	 
            	setResult(RESULT_OK, intent);
            	finish();
            	
               	
           }
    });
		
// Typing on the list feeds the adapter's filter.
getListView().setTextFilterEnabled(true);

registerForContextMenu(getListView());
		
}

	
	
	private void fillData(){		
		
		curr_adapter = new CurrencySelectAdapter(this);									
			
		Collection<Iso4217Currency> _curr = Arrays.asList(Iso4217Currency.values());
		int i = 0;
				
		// Ids follow the declaration order of the enum, starting at 0.
		for (Iso4217Currency curRow : _curr) {
			curr_adapter.addItem(i, curRow.getFullName() + " (" + curRow.name() +")"); 
			i++;
		
		
		}
		
		setListAdapter(curr_adapter);	
		
		
	}	
	
	
	public class CurrencySelectAdapter extends BaseAdapter  implements Filterable {


		
		/**
		 * allCurr holds every added row; filteredCurr is what the list displays and is replaced by
		 * each filter result.
		 */
		private ArrayList<curritem> allCurr=new ArrayList<curritem>();
		private ArrayList<curritem> filteredCurr=new ArrayList<curritem>();
		private LayoutInflater	inflater;
		private currFilter filter;
		int selectedPos=0;
		private Context context;

		class PayeeViewHolder {
			TextView t;						
		}

		CurrencySelectAdapter(Context context) {
			this.context=context;
			inflater = LayoutInflater.from(this.context);
			
		}

		public boolean areAllItemsEnabled()
		{ return true; }

		public boolean isEnabled(int arg0)
		{ return true; }

		@Override
		public int getCount() {
			return filteredCurr.size();
		}

		@Override
		public Object getItem(int position) {
			return getPayer(position);
		}

		@Override
		public long getItemId(int position) {
			return filteredCurr.get(position).id;
		}

		@Override
		public int getItemViewType(int position) { return 0;	}

		public void setSelectedPosition(int pos){
		    selectedPos = pos;
		    // inform the view of this change
		    notifyDataSetChanged();
		}
		
		public void sortItems() {
			
			
			Collections.sort(filteredCurr, new Comparator<curritem>() {

				@Override
				public int compare(curritem o1, curritem o2) {
				
					// Sorts filteredCurr by label, placing a label of <Empty> ahead of all others.
					if (o1.desc.compareTo("<Empty>") == 0) return -1; 
					if (o2.desc.compareTo("<Empty>") == 0) return 1;
					return o1.desc.compareTo(o2.desc);
				}			
			
			});
			
		}
		
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {

		    

			PayeeViewHolder holder;
			// Rows are inflated once and reused; the holder stored as the tag saves repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new PayeeViewHolder();
				convertView = inflater.inflate(R.layout.currency_select_list_item, null);
				holder.t = (TextView)convertView.findViewById(R.id.TextView01);
				convertView.setTag(holder);
			} else 
				holder = (PayeeViewHolder) convertView.getTag();								
					                    
		    
		    holder.t.setText(filteredCurr.get(position).desc);
		    
		    // Negative ids get italic white text on grey; fillData assigns ids from 0 upward, so
		    // its rows use black on white.
		    if (filteredCurr.get(position).id < 0) {
		    	holder.t.setTextAppearance(context, R.style.TextAppearance_Italic);
		    	holder.t.setTextColor(0xFFFFFFFF);
		    	convertView.setBackgroundColor(0xFF888888);
		    
		    }
		    else {
		    	holder.t.setTextAppearance(context, R.style.TextAppearance);
		    	holder.t.setTextColor(0xFF000000);
		    	convertView.setBackgroundColor(0xFFFFFFFF);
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

		/**
		 * Checks allCurr, so a filter that matches nothing does not count as empty.
		 */
		@Override
		public boolean isEmpty() {
			return allCurr.size() == 0;
		}


		public class curritem {
			public int id;
			public String desc;
			
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new currFilter();
			return filter;
		}

			public curritem getPayer(int position) {
				return filteredCurr.get(position);
			}

		private class currFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// Initiate our results object
				FilterResults results = new FilterResults();




				// No prefix is sent to filter by so we're going to send back the original array
				String prefixString ;
				if (prefix == null)
					prefixString = null;
				else 	
					prefixString = prefix.toString().trim();
				if (prefixString == null || prefixString.length() == 0) {
					synchronized (allCurr) {
						results.values = allCurr;
						results.count = allCurr.size();					
					}

				} else {
					ArrayList<curritem> curritems;

					synchronized (allCurr) {
						// Filters a copy so removing non-matching rows never touches allCurr;
						// iterating backwards keeps indexes valid across removals.
						curritems = (ArrayList<curritem>) allCurr.clone();
					}

					// Compare lower case strings
               for (int i=curritems.size()-1; i >= 0; i--) {
							curritem pi = curritems.get(i);		
						String description = pi.desc.toLowerCase();
						// Substring test, not prefix: typing eur keeps any label that contains
						// those letters anywhere.
						if (!description.contains(prefixString.toLowerCase()))
							curritems.remove(i);
					}

					results.values = curritems;
					results.count = curritems.size();

			}


			return results;
		}

		@Override
						protected void publishResults(CharSequence prefix, FilterResults results) {

			// Runs after performFiltering and swaps in the result list.
			filteredCurr = (ArrayList<curritem>) results.values;
			// Let the adapter know about the updated list
			notifyDataSetChanged();	

		}

		}

	
	public int insert(curritem curritem) {
		return 0;
	}
		
	/**
	 * New rows go into both lists so they show before any filter has run.
	 */
	public void addItem(int _id,String _desc) {
		
		curritem i = new curritem();
		i.id = _id;
		i.desc = _desc;
			
				
		allCurr.add(i);
		filteredCurr.add(i);
		notifyDataSetChanged();
			
	}
	
		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
