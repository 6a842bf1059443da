/*
 * Shows a picker list of categories, and in some modes accounts, and returns the chosen row's id
 * and type to the caller as the activity result. onCreate reads the id and mode extras, and
 * orderData fills and orders the adapter from the database. A click either returns the row or, for
 * a new-name row, inserts a category and opens the Category editor. The editor's result decides
 * whether the new category is kept, with the category path map rebuilt, or deleted again. The
 * fields _id and _cat_acc carry the choice from the click to onActivityResult.
 */
package zalneza.cash_organizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CategorySelectList extends ListActivity {

	private static final int MENU_QUIT = 0;
	public static final String ID = "_id";
	public static final String CAT_ACC = "_cat_acc";
	public static final String MODE = "_mode";
	long newcatid;

	int selectedPos = 0;

	DBAdapter db;

	/**
	 * Id of the root expense category found by orderData; it stays 0 if no row matches and is the
	 * parent of every category created here.
	 */
	long root_expence = 0;

	private static final int DELETE_CATEGORY = 3;
	private static final int EDIT_CATEGORY = 4;
	private static final int ADD_SUBCATEGORY = 5;
	private static final int EDIT_CATEGORY_ON_EXIT = 6;

	private static final int NEW_CAT_REQUEST = 2;
	protected static final int CATEGORY_DELETE_REQUEST = 1;

	/**
	 * Caller's mode: 1 adds an Uncategorized row and accounts, 2 hides the category in _id with
	 * its subcategories, 3 adds accounts; -1 when absent.
	 */
	int _mode;
	Cursor c;
	Cursor acc;

	private CategoryListAdapter mAdapter;
	/**
	 * Starts as the caller's id (0 if absent), then holds the clicked or newly inserted id that is
	 * returned.
	 */
	long _id;
	long _cat_acc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_select_list);
		getListView().setEmptyView(findViewById(R.id.empty));

		Bundle extras = getIntent().getExtras();
		_id = extras.getLong(CategorySelectList.ID, 0);
		_mode = extras.getInt(CategorySelectList.MODE, -1);
		db = Cash_Organizer.db;

		try {
			// Errors are swallowed, so the activity still opens if filling fails.
			fillData();
		} catch (Throwable tx) {
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				if (mAdapter.getType(position) != -3) {

					_cat_acc = mAdapter.getType(position);
					_id = mAdapter.getId(position);

					// An id of -2 marks a row whose text is taken as the name of a new category.
					if (_id == -2) {
						String newdesc = mAdapter.getDesc(position);

						// Brackets are among the stripped characters, so a new name can never take
						// the [Desc (ISO)] form that orderData gives account rows.
						newdesc = newdesc.trim();
						newdesc = newdesc.replace("[", ""); // [ not allowed
						newdesc = newdesc.replace("]", ""); // ] not allowed
						newdesc = newdesc.replace("~", ""); // ~ not allowed
						newdesc = newdesc.replace(";", ""); // ; not allowed
						newdesc = newdesc.replace(":", ""); // : not allowed
															// (parent
															// delimiter)
						newdesc = newdesc.replace("\"", ""); // " not allowed
						newdesc = newdesc.replace("/", ""); // / not allowed
						newdesc = newdesc.replace("\\", ""); // \\ not allowed
						newdesc = newdesc.replace("^", ""); // ^ not allowed

						// Nothing is created when only spaces or reserved characters were entered.
						if (newdesc.length() == 0)
							return;

						Cursor cc = db.getCategoryId(newdesc);
						boolean inUse = cc.getCount() > 0;
						cc.close();

						if (inUse)
							showmess(getString(R.string.This_name_in_use));
						else {
							// First letter upper-cased: "rent" is stored as "Rent".
							newdesc = Character.toUpperCase(newdesc.charAt(0))
									+ newdesc.subSequence(1, newdesc.length())
											.toString();
							// If the editor is cancelled, onActivityResult deletes this row again.
							_id = db.insertCategory(newdesc, root_expence, 0,
									2, 1);
							EditCategoryOnExit(_id);
						}
					} else {
						// Level-0 rows cannot be picked; any other row returns its id and type.
						if (mAdapter.getLevel(position) != 0) {
							Intent intent = new Intent();
							intent.putExtra(ID, _id);
							intent.putExtra(CAT_ACC, _cat_acc);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		});

		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}

	/**
	 * Button handler for a row layout: the name is read from child 0 of the button's parent
	 * RelativeLayout and goes through the same cleaning, duplicate check and insert as the -2 row,
	 * with _cat_acc fixed at 1.
	 */
	public void myClickHandler(View v) {
		RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
		TextView desc_tv = (TextView) vwParentRow.getChildAt(0);
		String newdesc = (String) desc_tv.getText();

		newdesc = newdesc.trim();
		newdesc = newdesc.replace("[", ""); // [ not allowed
		newdesc = newdesc.replace("]", ""); // ] not allowed
		newdesc = newdesc.replace("~", ""); // ~ not allowed
		newdesc = newdesc.replace(";", ""); // ; not allowed
		newdesc = newdesc.replace(":", ""); // : not allowed(parent delimiter)
		newdesc = newdesc.replace("\"", ""); // " not allowed
		newdesc = newdesc.replace("/", ""); // / not allowed
		newdesc = newdesc.replace("\\", ""); // \\ not allowed
		newdesc = newdesc.replace("^", ""); // ^ not allowed

		if (newdesc.length() == 0)
			return;

		Cursor cc = db.getCategoryId(newdesc);
		boolean inUse = cc.getCount() > 0;
		cc.close();

		if (inUse)
			showmess(getString(R.string.This_name_in_use));
		else {
			newdesc = Character.toUpperCase(newdesc.charAt(0))
					+ newdesc.subSequence(1, newdesc.length()).toString();

			_cat_acc = 1;
			_id = db.insertCategory(newdesc, root_expence, 0, 2, 1);
			EditCategoryOnExit(_id);
		}
	}

	/**
	 * Rebuilds Cash_Organizer.categoryMap from id to full path, prefixing parent names with colons
	 * while climbing parent ids in column 2 until the parent is 0 or column 5 is 1. Example: Lunch
	 * under Food, whose parent is 0, maps to "Food:Lunch".
	 */
	void reload_category() {
		String ps;
		long par;
		int pos = 0;

		Cash_Organizer.categoryMap.clear();

		// prepare categories
		Cursor cat = db.getAllCategory();
		if (cat.moveToFirst()) {
			try {
				do {
					ps = cat.getString(1);
					while (true) {
						if (cat.getLong(2) != 0 && cat.getInt(5) != 1) {
							par = cat.getLong(2);
							// Each parent lookup rescans from the first row and leaves the cursor
							// on the parent, which becomes the next step of the climb.
							cat.moveToFirst();
							do {
								if (par == cat.getLong(0)) {
									ps = cat.getString(1) + ":" + ps;
									break;
								}
							} while (cat.moveToNext());
						} else
							break;
					}
					// Returns to the row being named so moveToNext continues from it.
					cat.moveToPosition(pos);
					Cash_Organizer.categoryMap.put((int) cat.getLong(0), ps);
					pos++;
				} while (cat.moveToNext());
			} finally {
				cat.close();
			}
		}
	}

	private void EditCategoryOnExit(long categoryId) {
		Intent i = new Intent(this, Category.class);
		i.putExtra("_id", categoryId);
		i.putExtra("_parent_id", root_expence);
		startActivityForResult(i, EDIT_CATEGORY_ON_EXIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == EDIT_CATEGORY_ON_EXIT) {
			if (resultCode == RESULT_OK) {
				// The map is rebuilt before the caller gets the new id, so its path is already
				// present.
				reload_category();
				Intent intent = new Intent();
				intent.putExtra(ID, _id);
				intent.putExtra(CAT_ACC, _cat_acc);
				setResult(RESULT_OK, intent);
				finish();
			} else
				db.deleteCategory(_id);
		}
	}

	private void fillData() {
		mAdapter = new CategoryListAdapter(this);
		orderData();
		setListAdapter(mAdapter);

	}

	private void orderData() {
		mAdapter.clear();
		int i, j, k, l;

		if(_mode == 1)
			mAdapter.addItem(-1, getString(R.string.Uncategorized), -1, -1, -2, -1);

		c = db.getAllCategory();

		if (c.moveToFirst()) {

			for (i = 0; i < c.getCount(); i++) {
				mAdapter.addItem(c.getInt(0), c.getString(1), c.getInt(2),
						c.getInt(3), c.getInt(4), c.getInt(5));
				// The last row with column 4 equal to 2 and column 5 equal to 0 becomes the root
				// expense.
				if (c.getInt(4) == 2 && c.getInt(5) == 0)
					root_expence = c.getInt(0);
				c.moveToNext();
			}

			// Adjacent swaps move lower levels forward and, at equal level, the larger name
			// forward, giving descending names; a row named Uncategorized is not moved by name
			// when it is the later of a pair.
			for (i = 0; i < mAdapter.getCount(); i++)
				for (j = 1; j < mAdapter.getCount(); j++) {
					if (mAdapter.getLevel(j) < mAdapter.getLevel(j - 1))
						mAdapter.exchangeItems(j - 1, j);
					else if (mAdapter.getLevel(j) == mAdapter.getLevel(j - 1)
							&& !mAdapter.getDesc(j).equals(getString(R.string.Uncategorized))) {
						if (mAdapter.getDesc(j).compareTo(mAdapter.getDesc(j - 1)) > 0)
							mAdapter.exchangeItems(j - 1, j);
					}
				}

			// Each child is pulled up to just behind its parent, landing in front of children
			// moved earlier, which reverses the descending names. Example: P, B, A with both
			// children of P: B stays at 1, A moves to 1, giving P, A, B.
			if (mAdapter.getCount() > 2){
				for (i = 0; i < mAdapter.getCount() - 1; i++) {
					for (j = i + 1; j < mAdapter.getCount(); j++) {
						if (mAdapter.getParent(j) == mAdapter.getId(i)) {
							for (k = j; k > i + 1; k--) {
								mAdapter.exchangeItems(k - 1, k);
							}
						}
					}
				}
			}
			

			// remove current category and its subcategories
			if (_mode == 2) {
				// After grouping, descendants follow their category at deeper levels, so deleting
				// at l until the level drops back removes the whole subtree.
				for (l = 0; l < mAdapter.getCount(); l++) 
				{
					if(mAdapter.getId(l) == _id){
						int _lev = mAdapter.getLevel(l);
						mAdapter.delItem(l);
						while(l < mAdapter.getCount() && _lev < mAdapter.getLevel(l))
							mAdapter.delItem(l);
					}
				}					
			}
		}


		if (_mode == 1 || _mode == 3) {

			mAdapter.addItem(-3, getString(R.string.Transfer), -1, -1, -3, 0);

			// fill transfers
			acc = db.db().rawQuery(
					"SELECT Account._id,Account.Desc,Currency.Iso_code "
							+ "FROM Currency,Account "
							+ "WHERE Currency._id=Account.CurrencyID AND Account.Closed<="
							+ (Cash_Organizer.showClosedAcc ? "1" : "0"), null);

			if (acc.moveToFirst()) {
				for (i = 0; i < acc.getCount(); i++) {

					// Skips the account whose id equals -_id.
					if (-_id != acc.getInt(0))
						mAdapter.addItem(acc.getInt(0), "["
								+ acc.getString(1) + " ("
								+ acc.getString(2) + ")]", -1, -1, 0, 1);

					acc.moveToNext();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (c != null)
			c.close();
		if (acc != null)
			acc.close();
		super.onDestroy();
	}

	void showmess(String _mess) {

		new AlertDialog.Builder(this)
				.setMessage(_mess)
				.setPositiveButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}
}
