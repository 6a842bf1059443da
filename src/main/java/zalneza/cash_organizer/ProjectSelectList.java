/*
 * Shows all projects as an indented tree and lets the user pick one; the chosen id goes back to
 * the caller as an ID extra with RESULT_OK. onCreate reads the ID and MODE extras and builds the
 * list through fillData and orderData. orderData sorts rows by level and name and then moves each
 * child row after its parent. Mode 1 adds a "Without project" row, and mode 2 hides the passed
 * project together with the deeper rows that follow it. Typed text on a row with id -2, or in a
 * row button, inserts a new project, rebuilds Cash_Organizer.projectMap and opens the Project
 * editor, and cancelling that editor deletes the new project again. The context menu adds
 * subprojects, edits projects or deletes them through child activities whose results refresh the
 * list.
 */
package zalneza.cash_organizer;

import android.app.ListActivity;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProjectSelectList extends ListActivity
{

	private static final int MENU_QUIT = 0;
	private static final int ADD_PROJECT = Menu.FIRST + 3;
	private static final int ADD_SUBPROJECT = Menu.FIRST + 4;
	private static final int EDIT_PROJECT = Menu.FIRST + 2;
	private static final int DELETE_PROJECT = Menu.FIRST + 1;
	private static final int CREATE_PROJECT = Menu.FIRST;
	/**
	 * Also the request code for the editor opened after a quick insert, so onActivityResult can
	 * tell that result apart from the 1000-range requests.
	 */
	private static final int EDIT_PROJECT_ON_EXIT = Menu.FIRST + 5;
	/**
	 * Read from the MODE extra, and -1 when the extra is absent: 1 adds the no-project row and
	 * preselects _id, while 2 drops _id's subtree from the list.
	 */
	long _mode;
	private static final int NEW_PROJECT_REQUEST = 1000;
	private static final int NEW_SUBPROJECT_REQUEST = 1001;
	private static final int EDIT_PROJECT_REQUEST = 1002;
	private static final int DELETE_PROJECT_REQUEST = 1003;

	/**
	 * _id starts as the project passed in and is overwritten by clicks and inserts; par_id holds
	 * the chosen parent until NEW_SUBPROJECT_REQUEST returns.
	 */
	long _id , par_id;
	/**
	 * The parent row's level, stored when a subproject is requested and raised by one when the new
	 * project comes back.
	 */
	int _Level;
	public static final String ID = "_id";
	public static final String MODE = "_mode";

	/**
	 * Cursor over all projects; orderData closes it before opening a fresh one.
	 */
	Cursor c;
	DBAdapter db;
	LinearLayout ll ,oknob;
	private ProjectListAdapter mAdapter;
	int selectedPos = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_list);

		getListView().setEmptyView(findViewById(R.id.empty));

		Bundle extras = getIntent().getExtras();
		// getExtras() must not be null here, so callers have to start this activity with at least
		// one extra.
		_id = extras.getLong(ID, -1);
		_mode = extras.getLong(MODE, -1);

		db = Cash_Organizer.db;

		c = db.getAllProjects();
		try
		{
			fillData();

		} catch (Throwable e) {}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// The row id comes from the adapter's own data, not from the ListView id
						// argument.
						_id = mAdapter.getId(position);
						// A row with id -2 holds a name to create rather than an existing project.
						if (_id == -2)
						{
							String newdesc = mAdapter.getDesc(position);
							// Removes surrounding spaces and bracket, separator and quote
							// characters; ':' in particular joins path segments in reload_project.
							// Example: " [home]/x " becomes "homex".
							newdesc = newdesc.trim();
							newdesc = newdesc.replace("[", "");
							newdesc = newdesc.replace("]", "");
							newdesc = newdesc.replace("~", "");
							newdesc = newdesc.replace(";", "");
							newdesc = newdesc.replace(":", "");
							newdesc = newdesc.replace("\"", "");
							newdesc = newdesc.replace("/", "");
							newdesc = newdesc.replace("\\", "");
							newdesc = newdesc.replace("^", "");
							Cursor pc = db.getProjectId(newdesc);
							int found = pc.getCount();
							pc.close();
							// An empty cleaned name, or one that getProjectId already finds,
							// inserts nothing.
							if (found > 0 || newdesc.length() == 0)
							{} else {

								// Only the first character is upper-cased: "repairs" becomes
								// "Repairs".
								newdesc = Character.toUpperCase(
										newdesc.charAt(0))
										+ newdesc.subSequence(1,
												newdesc.length()).toString();
								// The new id replaces _id, so the editor result can either return
								// it or delete it.
								_id = db.insertProject(newdesc, "", 0, 0, 0, 0);
								reload_project();
								EditProjectOnExit(_id);
							}
						} else {

							Intent intent = new Intent();
							intent.putExtra(ID, _id);
							setResult(RESULT_OK, intent);
							finish();
						}

					}

				});

		getListView().setTextFilterEnabled(true);

		registerForContextMenu(getListView());

	}

	public void myClickHandler(View v)
	{
		// Assumes the clicked view sits in a RelativeLayout whose first child is the TextView
		// holding the name.
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		TextView desc_tv;
		desc_tv = (TextView) vwParentRow.getChildAt(0);
		// The cast requires the TextView text to be a plain String; a styled CharSequence would
		// throw ClassCastException.
		String newdesc = (String) desc_tv.getText();
		newdesc = newdesc.trim();
		newdesc = newdesc.replace("[", "");
		newdesc = newdesc.replace("]", "");
		newdesc = newdesc.replace("~", "");
		newdesc = newdesc.replace(";", "");
		newdesc = newdesc.replace(":", "");
		newdesc = newdesc.replace("\"", "");
		newdesc = newdesc.replace("/", "");
		newdesc = newdesc.replace("\\", "");
		newdesc = newdesc.replace("^", "");
		// Unlike the list click, the empty check comes before the database lookup.
		if (newdesc.length() == 0)
			return;
		Cursor pc = db.getProjectId(newdesc);

		// As with the list click, an existing name inserts nothing.
		boolean found = pc.moveToFirst();
		pc.close();
		if (found)
			return;

		newdesc = Character.toUpperCase(newdesc.charAt(0))
				+ newdesc.subSequence(1, newdesc.length()).toString();
		_id = db.insertProject(newdesc, "", 0, 0, 0, 0);
		reload_project();
		EditProjectOnExit(_id);
	}

	/**
	 * Opens the Project editor for the given id; its result arrives under EDIT_PROJECT_ON_EXIT.
	 */
	private void EditProjectOnExit(long _i)
	{
		Intent i = new Intent(this, Project.class);
		i.putExtra("_id", _i);
		startActivityForResult(i, EDIT_PROJECT_ON_EXIT);
	}

	/**
	 * Rebuilds the shared id-to-path map. For each row it follows parent ids (column 3) by
	 * rescanning the cursor from the start and prefixing each ancestor's name (column 1) and ':'
	 * until the parent id is 0. Example: Home (id 1, parent 0) and Repairs (id 2, parent 1) give 2
	 * → "Home:Repairs".
	 */
	void reload_project()
	{
		Cash_Organizer.projectMap.clear();
		Cursor proj = db.getAllProjects();
		if (proj.moveToFirst())
		{
			int pos = 0;
			try
			{
				do
				{
					String ps = proj.getString(1);
					// After a match the cursor rests on the ancestor row, so this test reads that
					// ancestor's parent next.
					while (proj.getLong(3) != 0)
					{
						long par = proj.getLong(3);
						proj.moveToFirst();
						do
						{
							if (par == proj.getLong(0))
							{
								ps = proj.getString(1) + ":" + ps;
								break;
							}
						} while (proj.moveToNext());
					}
					// The inner scans moved the cursor, so it is put back on the row being mapped
					// before its id is read.
					proj.moveToPosition(pos);
					Cash_Organizer.projectMap.put((int) proj.getLong(0), ps);
					pos++;
				} while (proj.moveToNext());
			} finally {
				proj.close();
			}
		} else
			proj.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{

		// The EDIT_PROJECT menu also uses this code, so edits and new projects refresh the same
		// way.
		if (requestCode == NEW_PROJECT_REQUEST)
		{

			if (resultCode == RESULT_OK)
			{
				fillData();
				reload_project();

			}
		} else if (requestCode == NEW_SUBPROJECT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// The editor created an ordinary project; it is rewritten below with par_id as its
				// parent and a level one deeper than the parent row.
				_id = data.getExtras().getLong(ID, -1);
				Cursor proj = db.getProject(_id);
				proj.moveToFirst();
				String _desc = proj.getString(1);
				String _note = proj.getString(2);
				int _Type = proj.getInt(5);
				proj.close();
				_Level++;
				db.updateProject(_id, _desc, _note, par_id, 0, _Type, _Level);
				fillData();
				reload_project();

			}
		} else if (requestCode == EDIT_PROJECT_ON_EXIT)
		{
			if (resultCode == RESULT_OK)
			{
				Intent intent = new Intent();
				intent.putExtra(ID, _id);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				db.deleteProject(_id);
			}
			reload_project();
		} else if (requestCode == DELETE_PROJECT_REQUEST)
		{
			 
			if (resultCode == RESULT_OK)
			{
				fillData(); 
				reload_project(); 
			}
		}

	}

	/**
	 * Builds a fresh adapter on every refresh rather than reusing the old one.
	 */
	private void fillData()
	{
		mAdapter = new ProjectListAdapter(this);

		orderData(); 
		setListAdapter(mAdapter);

	}

	/**
	 * Loads every project into the adapter and orders it. Repeated neighbour passes, as many as
	 * there are rows, move lower levels first. Within level 0 they sort names ascending but skip
	 * the "Without project" row. Deeper rows of equal level are exchanged when the later row's
	 * first character is greater. Example: levels [1, 0] become [0, 1].
	 */
	private void orderData()
	{
		int i, j;
		mAdapter.clear();
		if (_mode == 1)
		{
			mAdapter.addItem(-1, getString(R.string.Without_project), "", -1, -1, -1, 0);
		}
		// Closes the cursor opened earlier (in onCreate or the previous refresh) before
		// requerying.
		if (c != null)
			c.close();
		c = db.getAllProjects();
		if (c.moveToFirst())
		{
			for (i = 0; i < c.getCount(); i++)
			{
				mAdapter.addItem(c.getInt(0), c.getString(1), c.getString(2),
						c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6));				
				c.moveToNext();
			}

			if (mAdapter.getCount() > 1)
			{
				for (i = 0; i < mAdapter.getCount(); i++)
				{
					for (j = 1; j < mAdapter.getCount(); j++)
					{
						if (mAdapter.getLevel(j) < mAdapter.getLevel(j - 1))
						{
							mAdapter.exchangeItems(j - 1, j);
						} else {
							if (mAdapter.getLevel(j) == mAdapter.getLevel(j - 1))
							{
								// Level == 0;
								if (mAdapter.getLevel(j) == 0)
								{
									if (!mAdapter.getDesc(j).equals(getString(R.string.Without_project))
											&& !mAdapter.getDesc(j - 1).equals(getString(R.string.Without_project)))
									{
										if (mAdapter.getDesc(j).compareTo(mAdapter.getDesc(j - 1)) < 0)
											mAdapter.exchangeItems(j - 1, j);
									}
								} else {
									if (mAdapter.getDesc(j).charAt(0) > mAdapter.getDesc(j - 1).charAt(0))
										mAdapter.exchangeItems(j - 1, j);

								}
							}
						}
					}
				}
				// Перенос дочерних следом за родителем
				if (mAdapter.getCount() > 2) {
					for (i = 0; i < mAdapter.getCount() - 1; i++) {
						for (j = i + 1; j < mAdapter.getCount(); j++) {
							if (mAdapter.getParent(j) == mAdapter.getId(i)) {
								for (int k = j; k > i + 1; k--) {
								mAdapter.exchangeItems(k - 1, k);
								}
							}
						}
					}					
				}
			}

			if (_mode == 1)
			{
				// Установить курсор на _id
				for (i = 0; i < mAdapter.getCount(); i++)
				{
					// Remembers the row of the incoming project so it can be shown as selected.
					if (mAdapter.getId(i) == _id)
					{
						selectedPos = i;
						break;						
					}
				}
			} else if (_mode == 2)
			{
				int _lev;
				for (i = 0; i < mAdapter.getCount(); i++)
				{

					// The subtree is contiguous because children were moved behind their parent,
					// so deleting while the next row is deeper removes exactly that subtree.
					if (mAdapter.getId(i) == _id)
					{
						_lev = mAdapter.getLevel(i);
						mAdapter.delItem(i);
						while (i < mAdapter.getCount()
								&& _lev < mAdapter.getLevel(i)) {
							mAdapter.delItem(i);
						}
					}
				}
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		int id;
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Mode 1 is plain selection, so no editing menu is shown there.
		if (_mode != 1)
		{
			id = mAdapter.getId(mi.position);
			menu.setHeaderTitle(mAdapter.getDesc(mi.position));
			menu.add(0, ADD_SUBPROJECT, 0, getString(R.string.Add_SubProject));
			if (mAdapter.getParent(mi.position) > 0)
			{
				menu.add(0, EDIT_PROJECT, 0, getString(R.string.Edit_Project));
			} else {
				menu.add(0, EDIT_PROJECT, 0, getString(R.string.Edit_Project));
			}
			// Delete is offered only when the row directly below is not this project's child,
			// which is always the case for the last row.
			if (mi.position < mAdapter.getCount() - 1)
			{
				if (id != mAdapter.getParent(mi.position + 1))
				{
					menu.add(0, DELETE_PROJECT, 0,
							getString(R.string.Delete_Project));
				}
			} else {
				menu.add(0, DELETE_PROJECT, 0, getString(R.string.Delete_Project));
			}
			menu.add(0, MENU_QUIT, 0, getString(R.string.Close_menu));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		switch (item.getItemId())
		{

			case DELETE_PROJECT:
			{
				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				long id = mAdapter.getId(mi.position);
				delProj(mi.position);
				return false;
			}
			case EDIT_PROJECT:
			{
				try
				{
					AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					long id = mAdapter.getId(mi.position);
					Intent i = new Intent(this, Project.class);
					i.putExtra(ID, id);
					// Uses NEW_PROJECT_REQUEST so a successful edit refreshes the list and the
					// map.
					startActivityForResult(i, NEW_PROJECT_REQUEST);
					return false;
				} catch (Exception e) {
					return false;
				}
			}
			case ADD_SUBPROJECT:
			{
				try
				{
					AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					// Parent id and level are kept in fields until the new project comes back in
					// onActivityResult.
					par_id = mAdapter.getId(mi.position);
					_Level = mAdapter.getLevel(mi.position);
					Intent i = new Intent(this, Project.class);
					i.putExtra(ID, (int) -1);
					startActivityForResult(i, NEW_SUBPROJECT_REQUEST);
					return false;
				} catch (Exception e) {
					return false;
				}
			}
			default:
				break;
		}

		return false;
	}

	/**
	 * Passes the row's id to ProjectDelete; the list refreshes only if that activity returns
	 * RESULT_OK.
	 */
	void delProj(int pos)
	{
		long _id = mAdapter.getId(pos);
		int _lev = mAdapter.getLevel(pos);

		Intent i = new Intent(this, ProjectDelete.class);
		i.putExtra(ID, _id);
		startActivityForResult(i, DELETE_PROJECT_REQUEST);
	}

	/**
	 * Caches a row's TextView so recycled views skip findViewById; getView fills only t.
	 */
	static class CatViewHolder
	{
		TextView bal;
		TextView t;
	}

	/**
	 * Keeps rows in its own mData list; getCount, getItem and getView read that list instead of
	 * ArrayAdapter's storage.
	 */
	class ProjectCustomAdapter extends ArrayAdapter
	{

		private ArrayList<itemdata> mData = new ArrayList();

		private LayoutInflater mInflater;

		public ProjectCustomAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void clear()
		{
			// Empties mData without calling notifyDataSetChanged, unlike delAllItem.
			mData.removeAll(mData);
		}

		public void addItem(int _id, String _desc, String _note, int _parent,
				int _child, int _type, int _level)
		{
			itemdata i = new itemdata();
			i.id = _id;
			i.desc = _desc;
			i.note = _note;
			i.parent = _parent;
			i.child = _child;
			i.type = _type;
			i.level = _level;
			mData.add(i);
			notifyDataSetChanged();
		}

		public void delItem(int i)
		{
			mData.remove(i);
			notifyDataSetChanged();
		}

		public void delAllItem()
		{
			mData.removeAll(mData);
			notifyDataSetChanged();
		}

		/**
		 * Moves the row at pos2 up to pos1 and shifts the rows between them down one place; for
		 * neighbours this is a swap. It does nothing unless pos1 < pos2. Example: [A,B,C] with
		 * (0,2) gives [C,A,B].
		 */
		public void exchangeItems(int pos1, int pos2)
		{
			itemdata i;
			if (pos1 < pos2)
			{
				i = new itemdata();
				i = mData.get(pos2);
				for (int k = pos2; k > pos1; k--)
				{
					mData.set(k, mData.get(k - 1));
				}
				mData.set(pos1, i);
				notifyDataSetChanged();
			}
		}

		public class itemdata
		{
			public int id;
			public String desc;
			public String note;
			public int parent;
			public int child;
			public int type;
			public int level;
		}

		public void setSelectedPosition(int pos)
		{
			selectedPos = pos;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CatViewHolder holder;

			int rowType = getItemViewType(position);
			if (convertView == null)
			{
				holder = new CatViewHolder();
				convertView = mInflater.inflate(R.layout.project_list_item,
						null);
				holder.t = (TextView) convertView.findViewById(R.id.TextView01);
				convertView.setTag(holder);
			} else {
				holder = (CatViewHolder) convertView.getTag();
			}
			// Indents 40 pixels per level, so a level-2 row gets 80 pixels of left padding.
			convertView.setPadding(mData.get(position).level * 40, 0, 0, 0);
			holder.t.setText(mData.get(position).desc);			
			return convertView;
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the position, not the project id; use getId for that.
			return position;
		}

		public int getParent(int position)
		{
			return mData.get(position).parent;
		}

		public int getChild(int position)
		{
			return mData.get(position).child;
		}

		public int getId(int position)
		{
			return mData.get(position).id;
		}

		public int getLevel(int position)
		{
			return mData.get(position).level;
		}

		public int getType(int position)
		{
			return mData.get(position).type;
		}

		public String getDesc(int position)
		{
			return mData.get(position).desc;
		}

	}
}
