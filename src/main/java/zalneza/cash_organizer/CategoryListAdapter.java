/*
 * Shows categories as an indented list and narrows it as the user types. addItem puts each row
 * into both a full list and a shown list; getView and the position getters read only the shown
 * list, and the filter replaces that list with its result. Filtering keeps case-insensitive
 * substring matches plus the parents of kept rows, and puts in front a row with id -2 holding the
 * typed text, whose button is then shown. The parent test looks only at the next row, so rows must
 * be added with each parent before its children.
 */
package zalneza.cash_organizer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter to manage the category list.
 */
public class CategoryListAdapter extends BaseAdapter implements Filterable
{
public class itemdata {
    public int parent;                   // parent_id
    public int child;
    public String desc;
    public int id;
    public int type;                    // 0 - Transfer, 1 - Income, 2 - Expense
    public int level;
}

    /**
     * Every row added, in add and exchange order; the filter locks it while reading it off the UI
     * thread.
     */
    private ArrayList<itemdata> allCategory = new ArrayList<itemdata>();
    /**
     * Rows on screen; getCount, getItem and all position getters index this list, which
     * publishResults replaces.
     */
    private ArrayList<itemdata> filteredCategory = new ArrayList<itemdata>();
    
    private CategoryFilter filter;
    private LayoutInflater mInflater;
    /**
     * Bounded once in the constructor so getView can reuse them on every row.
     */
    Drawable expImage, incImage, transImage;


	private Context context;
	
    /**
     * Constructor
     * 
     * @param context
     */
    CategoryListAdapter(Context context)
    {
    	this.context = context;
    	
        mInflater = LayoutInflater.from(this.context);
        
        expImage = context.getResources().getDrawable(R.drawable.cat_expense);
        expImage.setBounds(0, 0, expImage.getIntrinsicWidth(), expImage
				.getIntrinsicHeight());

        incImage = context.getResources().getDrawable(R.drawable.cat_income);
        incImage.setBounds(0, 0, incImage.getIntrinsicWidth(),
				incImage.getIntrinsicHeight());

        transImage = context.getResources().getDrawable(R.drawable.cat_trans);
        transImage.setBounds(0, 0, transImage.getIntrinsicWidth(),
				transImage.getIntrinsicHeight());
    }
    
    
    static class CatViewHolder {
        TextView t;
        Button create_button;
    }

    
    /**
     * Empties both lists without notifying.
     */
    public void clear() {
        allCategory.removeAll(allCategory);
        filteredCategory.removeAll(filteredCategory);

    }
    
    public void addItem(int _id, String _desc, int _parent, int _child, int _type, int _level) {
    	itemdata i = new itemdata();
    	
    	i.id = _id;
    	i.desc = _desc;
    	i.parent = _parent;
    	i.child = _child;
    	i.type = _type;
    	i.level = _level;
    	
    	allCategory.add(i);
    	filteredCategory.add(i);
    	notifyDataSetChanged();
    }
    

    public void delItem(int position) {
    	allCategory.remove(position);
    	filteredCategory.remove(position);
        notifyDataSetChanged();
    }
    
    public void delAllItem() {
    	allCategory.removeAll(allCategory);
    	notifyDataSetChanged();
    }
    
    /**
     * Moves the row at pos2 to pos1 in both lists, shifting rows between down by one; the moved
     * row is read from the shown list, so both lists need the same order.
     */
    public void exchangeItems(int pos1, int pos2)
    {
    	if (pos1 < pos2)
    	{
    		itemdata id = new itemdata();
    		int i;
    		id = filteredCategory.get(pos2);
    		
    		i = pos2;
    		
    		while (i > pos1)
    		{
    			allCategory.set(i, allCategory.get(i-1));
    			filteredCategory.set(i, filteredCategory.get(i - 1));

    			i--;
    		}
    		
    		allCategory.set(pos1, id);
    		filteredCategory.set(pos1, id);
    		
    		notifyDataSetChanged();
    	}
    }

    public void setSelectedPosition(int pos){
    	notifyDataSetChanged();
    	}


    public View getView(int position, View convertView, ViewGroup parent) {
        
    	final CatViewHolder holder;
    	int type = getItemViewType(position);
    	
    	if (convertView == null)
         {
    		convertView
					= mInflater.inflate(R.layout.category_list_item, null);

    		holder = new CatViewHolder();
         	 /*  Find the text view in this row of the Listview */
             holder.t = (TextView) convertView.findViewById(R.id.TextView01);
             holder.create_button = (Button) convertView.findViewById(R.id.button1);
         	 
         	 convertView.setTag(holder);
 
         }else {
        	 holder = (CatViewHolder) convertView.getTag();
        	 }
    	 
    	// Negative levels draw as level 0: no padding and the header style.
    	int __id = filteredCategory.get(position).id;
    	int __lev = filteredCategory.get(position).level;
    	
    	if (__lev < 0) 
    		__lev = 0;
    	
         convertView.setPadding(__lev*20, 0, 0, 0);
    	
    	 holder.t.setText(filteredCategory.get(position).desc);
    	 
    	 // Rows with id -1 use the italic text style.
    	 if (filteredCategory.get(position).id == -1){
    		 holder.t.setTextAppearance(context, R.style.TextAppearance_Italic);
    	 }
    	 else
    	 {
    		 holder.t.setTextAppearance(context, R.style.TextAppearance);
    	 }

    	 if (__lev == 0)
    	 {
    		 holder.t.setTextColor(Color.WHITE);
    		 convertView.setBackgroundColor(Color.GRAY);
             holder.t.setCompoundDrawables(null, null, null, null);
    	 }
    	 else 
    	 {
    		 holder.t.setTextColor(Color.BLACK);
    		 convertView.setBackgroundColor(Color.WHITE);
    		 
    		 // Only rows with a positive id get a type icon.
    		 if (__id > 0)
    		 {
	    		 if (filteredCategory.get(position).type == 1)
	    		 {
	                 holder.t.setCompoundDrawables(null, null, incImage, null);
	    		 }
	    		 else if (filteredCategory.get(position).type == 2)
	    		 {
	                 holder.t.setCompoundDrawables(null, null, expImage, null);
	    		 }
	    		 else if (filteredCategory.get(position).type == 0)
	    		 {
	                 holder.t.setCompoundDrawables(null, null, transImage, null);
	    		 }
    		 }
    		 else
    		 {
                 holder.t.setCompoundDrawables(null, null, null, null);
    		 }
    		 
    	 }
    	 
    	 // Only the entry made from the typed text shows the create button
    	 if (__id == -2)
    		 holder.create_button.setVisibility(Button.VISIBLE);
    	 else
    		 holder.create_button.setVisibility(Button.GONE);
    	 
    	 
        return convertView;
    }

    public int getCount() {
        return filteredCategory.size();
    }

    public Object getItem(int position) {
        return filteredCategory.get(position);
    }

    
    /**
     * Returns the position, not the category id.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getParent(int position) {
        return filteredCategory.get(position).parent;
    }

    public int getChild(int position) {
        return filteredCategory.get(position).child;
    }

    public int getId(int position) {
        return filteredCategory.get(position).id;
    }
    
    public int getLevel(int position) {
        return filteredCategory.get(position).level;
    }
    
    public int getType(int position) {
        return filteredCategory.get(position).type;
    }

    public String getDesc(int position) {
        return filteredCategory.get(position).desc;
    }

    @Override
    public Filter getFilter()
    {
        // The filter is created on first use and reused afterwards.
        if (filter == null)
        {
            filter = new CategoryFilter();
        }
        return filter;
    }
    
	/**
	 * Filters the categories by description.
	 */
	private class CategoryFilter extends Filter
	{
	    /**
	     * Runs on the Filter's worker thread; publishResults then runs on the UI thread.
	     */
	    @Override
	    protected FilterResults performFiltering(CharSequence prefix)
	    {
	        FilterResults results = new FilterResults();

	        String prefixString;
	        if (prefix == null)
	        {
	        	prefixString = null;
	        }
	        else
	        {
	        	// Trimmed, so text of only spaces counts as no text and yields the full list.
	        	prefixString = prefix.toString().trim();
	        }
	        
	        	
	        if (prefixString != null && prefixString.length() > 0)
	        {
	        	
                ArrayList<itemdata> projectitems;
                synchronized (allCategory)
                {
                   // ArrayList.clone is shallow: only the list is new, the rows are shared with
                   // allCategory.
                   projectitems = (ArrayList<itemdata>) allCategory.clone();
                   
                   
                   itemdata i = new itemdata();
               	
                   // This typed-text row always contains its own text, so a non-empty search
                   // always keeps it first.
                   i.id = -2;
                   i.desc = prefixString;
                   i.parent = 0;
                   i.child = 0;
                   i.type = 1;
                   i.level = 0;

               	projectitems.add(0, i);
               	
                }
                
                // Keep matching items and the parents of kept items
            	for (int i=projectitems.size()-1; i>=0; i--)
            	{
            		// Walking from the end means the row after i has already been kept; a
            		// non-matching row survives only when that row names it as parent. E.g. for
            		// "bre" with Food (id 3), Meat (parent 3), Bread (parent 3): Bread stays, Meat
            		// goes, then Food stays because Bread now follows it.
            		itemdata pi = projectitems.get(i);
            		
            		String description = pi.desc.toLowerCase();
                    if (!description.contains(prefixString.toLowerCase()))
                    {
                    	// if it is the last item then delete it
                    		if (i == projectitems.size()-1){
                    			projectitems.remove(i);
                    		}
                    		else
                    		{
                    			itemdata pinext = projectitems.get(i+1);
                    			
                    			if (pi.id != pinext.parent){
                    				projectitems.remove(i);
                    			}
                    		}
                    	
                	}
                    
            	}
                
	            results.values = projectitems;
	            results.count = projectitems.size();
	        }
	        else
	        {
	            synchronized (allCategory)
	            {
	                // With no text, the full list itself is published, not a copy.
	                results.values = allCategory;
	                results.count = allCategory.size();
	            }
	        }
	        return results;
	    }

	    @Override
	    protected void publishResults(CharSequence prefix, FilterResults results)
	    {
	        // Replaces the shown list; getCount and the getters now index the filter result.
	        filteredCategory = (ArrayList<itemdata>) results.values;
	        notifyDataSetChanged();
	    }
	}	

}
