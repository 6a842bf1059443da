/*
 * Presents the names from the launching intent as a checklist and hands back the ticked state of
 * each. The caller's extras hold three arrays matched by index: ids, names and starting flags.
 * fillData turns them into rows of an adapter backed by its own list. Row taps toggle the flag in
 * that list. The OK button writes each row's flag into the same flags array and returns it, and
 * the Cancel button finishes with a cancelled result.
 */
package zalneza.cash_organizer.widget;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalneza.cash_organizer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetBudgetsSelect extends ListActivity {

    private BudgetSelectAdapter mAdapter;

    public static final String ID = "_id";

    long _id, _acgId;

    /**
     * These three arrays share indexes: row i displays acclist[i], carries accid[i] and is ticked
     * according to _acc_selections[i].
     */
    private long accid[];

    private String acclist[];

    private boolean _acc_selections[];
    Cursor cursor;

    /**
     * Extra keys agreed with the launching activity; the flags travel in and back out under
     * BUDGETS_SELECTIONS.
     */
    public static final String BUDGETS_SELECTIONS = "_acc_selections";
    public static final String BUDGETS_IDS = "accid";
    public static final String BUDGETS_LIST = "acclist";
    LinearLayout filter_ll;
    TextView filter_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_budget_list);
        // The empty view is attached before the data is read, so it shows whenever the list ends
        // up with no adapter or no rows.
        getListView().setEmptyView(findViewById(R.id.empty));
        Bundle extras = getIntent().getExtras();
        accid = extras.getLongArray(BUDGETS_IDS);
        acclist = extras.getStringArray(BUDGETS_LIST);
        _acc_selections = extras.getBooleanArray(BUDGETS_SELECTIONS);

        // Any throw inside fillData is caught and dropped; setListAdapter is then skipped and the
        // empty view stays visible.
        try {
            fillData();
        } catch (Throwable e) {
        }
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View view,
                                    int position, long id) {

                // Stores the tapped row's id in _id and inverts its flag; setCheck refreshes the
                // list so the checkbox follows.
                _id = mAdapter.getId(position);
                if (mAdapter.getCheck(position))
                    mAdapter.setCheck(position, false);
                else
                    mAdapter.setCheck(position, true);

            }
        });

        Button bYes = (Button) findViewById(R.id.bOK);
        bYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies flags by position, which needs _acc_selections to have an entry for every
                // row; positions still match the caller's arrays since rows are added in array
                // order and never moved here.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    _acc_selections[i] = mAdapter.getCheck(i);
                }
                Intent intent = new Intent();
                // Returns the received array itself, overwritten with the current ticks.
                intent.putExtra(BUDGETS_SELECTIONS, _acc_selections);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button bCancel = (Button) findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }


    private void fillData() {

        mAdapter = new BudgetSelectAdapter(this, 0);

        for (int i = 0; i < acclist.length; i++) {

            // accid[i] is cast down to int for itemdata.id; no currency code is given and every
            // sort key starts at 0.
            mAdapter.addItem((int) accid[i], acclist[i], "", _acc_selections[i], 0);
        }

        setListAdapter(mAdapter);
    }

    /**
     * Pops up a dialog with the given text and a Close button that dismisses it.
     */
    void showmess(String _mess) {
        new AlertDialog.Builder(this)
                .setMessage(_mess)
                .setPositiveButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();

                            }
                        }).show();
    }

    static class AccViewHolder {
        TextView descView;
        CheckBox check;
    }

    /**
     * Keeps its rows in mData instead of ArrayAdapter's internal list, which is why the count,
     * item and view methods below are all overridden to read mData.
     */
    class BudgetSelectAdapter extends ArrayAdapter {

        private ArrayList<WidgetBudgetsSelect.BudgetSelectAdapter.itemdata> mData = new ArrayList<WidgetBudgetsSelect.BudgetSelectAdapter.itemdata>();
        private LayoutInflater mInflater;

        /**
         * Clears mData but, unlike delAllItem, does not tell the list to redraw.
         */
        public void clear() {
            mData.removeAll(mData);
        }

        public BudgetSelectAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(int _id, String _desc, String _ISOcurrcode, boolean _check, int _sort) {
            itemdata i = new itemdata();
            i.id = _id;
            i.desc = _desc;
            i.ISOcurrcode = _ISOcurrcode;
            i.ischeck = _check;
            i.sort = _sort;
            mData.add(i);
            notifyDataSetChanged();
        }

        public void delItem(int position) {
            mData.remove(position);
            notifyDataSetChanged();
        }

        public void delAllItem() {
            mData.removeAll(mData);
            notifyDataSetChanged();
        }

        /**
         * Sorts mData ascending by each item's sort field; the move methods set those fields just
         * before calling it.
         */
        public void sortItems() {
            Collections.sort(mData, new Comparator<itemdata>() {
                public int compare(final itemdata object1, final itemdata object2) {
                    return object1.sort > object2.sort ? 1 : -1;
                }
            });
        }

        /**
         * Assigns key 0 to the chosen row and rising keys to the rest; for four rows and position
         * 1 the keys are 1, 0, 3, 4, so the order becomes row 1, row 0, row 2, row 3.
         */
        public void move_to_first(int position) {
            int ss = 1;
            for (int i = 0; i < mData.size(); i++) {
                if (i != position) {
                    mData.get(i).sort = ss;
                } else {
                    mData.get(i).sort = 0;
                }
                ss++;
            }
            sortItems();
            notifyDataSetChanged();
        }

        /**
         * Moves a row one place up by giving it key i-1 and the row above key i+1; for position 1
         * in three rows the keys are 2, 0, 2, giving row 1 first. Position 0 gets key -1 and
         * remains on top.
         */
        public void move_up(int position) {
            for (int i = 0; i < mData.size(); i++) {
                if (i == position) {
                    mData.get(i).sort = i - 1;
                } else if (i == (position - 1)) {
                    mData.get(i).sort = i + 1;
                } else {
                    mData.get(i).sort = i;
                }

            }
            sortItems();
            notifyDataSetChanged();
        }

        /**
         * Moves a row one place down: it takes key i+1 and the next row i-1, so position 1 in
         * three rows gives keys 0, 2, 1.
         */
        public void move_down(int position) {
            for (int i = 0; i < mData.size(); i++) {
                if (i == position) {
                    mData.get(i).sort = i + 1;
                } else if (i == (position + 1)) {
                    mData.get(i).sort = i - 1;
                } else {
                    mData.get(i).sort = i;
                }

            }
            sortItems();
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);

            WidgetBudgetsSelect.AccViewHolder holder = null;

            // Only a freshly inflated row needs its child views looked up; a recycled one already
            // holds them in its tag.
            if (convertView == null) {
                holder = new WidgetBudgetsSelect.AccViewHolder();

                convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);

                holder.descView = (TextView) convertView.findViewById(R.id.TextView02);
                holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);

                convertView.setTag(holder);
            } else {
                holder = (WidgetBudgetsSelect.AccViewHolder) convertView.getTag();
            }

            holder.descView.setText(mData.get(position).desc);

            holder.check.setChecked(mData.get(position).ischeck);

            return convertView;
        }


        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        /**
         * Uses the position as the row id; the item's own id comes from getId.
         */
        public long getItemId(int position) {
            return position;
        }

        public int getId(int position) {
            return mData.get(position).id;
        }

        public boolean getCheck(int position) {
            return mData.get(position).ischeck;
        }

        public void setCheck(int position, boolean _check) {
            mData.get(position).ischeck = _check;

            notifyDataSetChanged();
        }

        public String getDesc(int position) {
            return mData.get(position).desc;
        }

        /**
         * One list entry: id, displayed text, currency code, tick flag and the key sortItems
         * orders by.
         */
        public class itemdata {
            public int id;
            public String desc;
            public String ISOcurrcode;
            boolean ischeck; //false
            public int sort;
        }
    }

}
