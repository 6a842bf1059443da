/*
 * Holds project rows for ProjectList and narrows them as the user types. Every row goes into two
 * lists: allProject keeps insertion order, and filteredProject is what the accessors,
 * exchangeItems and getView use, so positions refer to the shown rows. ProjectFilter builds a new
 * shown list from a copy of allProject plus a leading typed row with id -2, and publishResults
 * swaps it in. getView draws that typed row gray with its Create button visible.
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

public class ProjectListAdapter extends BaseAdapter implements Filterable 
{
	private Context context;		  	// The hosting context.
	private LayoutInflater inflater;	// An inflater to use when creating or getting views.
	/**
	 * The filter reads it under its own lock, because Filter runs filtering off the main thread.
	 */
	private ArrayList<projectitem> allProject = new ArrayList<projectitem>();
	/**
	 * After an empty filter this is the same list object as allProject.
	 */
	private ArrayList<projectitem> filteredProject = new ArrayList<projectitem>();
	int selectedPos = 0 ;
	private ProjectFilter filter;
	
	public class projectitem 
	{
		public int id;
		public String desc;
		public String note;
		public int parent;
		public int child;
		public int type;
		public int level;	
	}
	
    ProjectListAdapter(Context context) 
    {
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

	public void clear()
    {
    	allProject.removeAll(allProject);
    	filteredProject.removeAll(allProject);
    }
	
	public projectitem getPayer(int position) 
	{
		return filteredProject.get(position);
	}

	public void addItem(int _id, String _desc, String _note, int _parent, int _child, int _type, int _level) 
	{
		projectitem i = new projectitem();
    	i.id= _id;
    	i.desc = _desc;
    	i.note = _note; 
    	i.parent = _parent;
    	i.child = _child;
    	i.type = _type;
    	i.level = _level;
       	// The same object goes into both lists, so a field change shows in either.
       	allProject.add(i);
       	filteredProject.add(i);
       	notifyDataSetChanged();
	}
    
    public void delItem(int position) 
	{
       	allProject.remove(position);
       	filteredProject.remove(position);
       	notifyDataSetChanged();
	}
    
    @Override
    public int getCount() 
    {
        return filteredProject.size();
    }

	@Override
	public Object getItem(int position) 
	{
		return getPayer(position); // Get project
	}

	@Override
	public long getItemId(int position) 
	{
		// Returns the project id, so the typed row reports -2.
		return filteredProject.get(position).id;
	}
	
	public String getDesc(int position)
    {
    	return filteredProject.get(position).desc;
    }
	
    public int getParent (int position)
    {
    	return filteredProject.get(position).parent;
    }
    
    public int getChild (int position)
    {
    	return filteredProject.get(position).child;
    }

    public int getId (int position)
    {
    	return filteredProject.get(position).id;
    }
    
    public int getLevel (int position)
    {
    	return filteredProject.get(position).level;
    }
    
    public int getType (int position)
    {
    	return filteredProject.get(position).type;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
    
    /**
     * Reorders filteredProject only; allProject keeps insertion order, and every later filter
     * starts again from that order.
     */
    public void exchangeItems(int pos1, int pos2)
    {
    	projectitem i = new projectitem();
    	/* Move the item at pos2 to pos1 and shift the items from pos1 up to pos2-1
    	 * one place down: for example, with pos1 = 0 and pos2 = 3, 3 goes to 0, 0 to 1, 1 to 2 and 2 to 3
    	 */
    	if ( pos1 < pos2 )
    	{
    		i = filteredProject.get(pos2);
    		int k;
    		for (k= pos2; k > pos1; k--)
    		{
    			filteredProject.set(k, filteredProject.get(k-1));
    		}
    		filteredProject.set(pos1, i);
           	notifyDataSetChanged();
    	}
    }
    
    public void setSelectedPosition(int pos)
	{
		selectedPos = pos;
	    // inform the view of this change
	    notifyDataSetChanged();
	}
	
    /* Project view holder */
	static class ProjectViewHolder 
	{
	    TextView t;
	    Button create_button;
	}

    public View getView(int position, View convertView, ViewGroup parent)
	{			
		int type = getItemViewType(position);
        ProjectViewHolder holder;
        if ( convertView == null)
        {
        	holder = new ProjectViewHolder();
	        convertView = inflater.inflate(R.layout.project_list_item, null);
	        holder.t = (TextView) convertView.findViewById(R.id.TextView01);
	        holder.create_button = (Button) convertView.findViewById(R.id.button1);
	    	convertView.setTag(holder);
        } 
        else
	    	holder = (ProjectViewHolder) convertView.getTag();
        
        // Indent according to level
        convertView.setPadding(filteredProject.get(position).level * 40, 0, 0, 0);
    	holder.t.setText(filteredProject.get(position).desc);
		// Typed row from ProjectFilter: italic white text on gray with the Create button shown.
		if (filteredProject.get(position).id == -2) 
		{
			holder.t.setTextAppearance(context, R.style.TextAppearance_Italic);
			holder.t.setTextColor(Color.WHITE);
			holder.create_button.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.GRAY);
		} else if (filteredProject.get(position).id == -1) {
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
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isEmpty() 
	{
		// Based on allProject, so the ListView's empty view appears only when there are no
		// projects, whatever the filter shows.
		return allProject.size() == 0;
	}
	
	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (filter == null) {
			filter = new ProjectFilter();
		}
		return filter;
	}
	
	private class ProjectFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence s) {
			FilterResults results = new FilterResults();
			
			// Trimmed text; null or blank shows every row.
			String prefix= (s == null ? null : s.toString().trim());
			
			if(prefix == null || prefix.length() == 0) {
				synchronized(allProject) {
					// The list itself is handed over, not a copy.
					results.values = allProject;
					results.count = allProject.size();
				}
			}else{
				ArrayList<projectitem> l;
				synchronized(allProject) {
					// A shallow copy, so the removals below leave allProject intact.
					l = (ArrayList<projectitem>) allProject.clone();
					projectitem i = new projectitem();
			    	// This typed row always survives the loop below, because its name is the
			    	// prefix itself.
			    	i.id= -2;
			    	i.desc = prefix;
			    	i.note = ""; 
			    	i.parent = 0;
			    	i.child = 0;
			    	i.type = 0;
			    	i.level = 0;
			    	l.add(0,i);
				}
				// Keep matching items and the parents of the items kept after them
				for (int i=l.size()-1; i>=0; i--) {
					// Walking from the end means l.get(i+1) is already the nearest kept row, so a
					// non-matching row stays when that row is its child. With prefix "fo", Home
					// (id 2) followed by Food (parent 2) keeps both, Home only because of Food.
					projectitem pi = l.get(i);
					String description = pi.desc.toLowerCase();
					// Case-insensitive substring match anywhere in the name.
					if(!description.contains(prefix.toLowerCase())) {
						if(i==(l.size()-1)){
							l.remove(i);
						}else{
							projectitem pinext = l.get(i+1);
							if(pi.id!=pinext.parent){
								l.remove(i);
							}
						}
					}
				}
				results.values = l;
				results.count = l.size();
				
			}
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence s, FilterResults results) {
			// Runs on the main thread and replaces the shown list outright, without copying.
			filteredProject= (ArrayList<projectitem>) results.values;
			notifyDataSetChanged();
		}

	}
	
}
