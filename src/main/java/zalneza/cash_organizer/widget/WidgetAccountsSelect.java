/*
 * Shows a checklist of names given by the launching activity and returns which ones the user
 * ticked. The caller passes three parallel arrays in the extras: ids, names and initial check
 * flags. fillData loads them row by row into an adapter that keeps its own item list. Tapping a
 * row flips its flag in the adapter. OK copies each flag back into the selections array by
 * position and returns it as the result, while Cancel returns no data.
 */
package zalneza.cash_organizer.widget;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import zalneza.cash_organizer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetAccountsSelect extends ListActivity {

    private BudgetSelectAdapter mAdapter;

    public static final String ID = "_id";

    long _id, _acgId;

    /**
     * accid, acclist and _acc_selections are parallel by index: row i shows acclist[i] and starts
     * checked as _acc_selections[i].
     */
    private long accid[];

    private String acclist[];

    private boolean _acc_selections[];


    /**
     * Extra keys shared with the launching activity; BUDGETS_SELECTIONS carries both the incoming
     * flags and the returned ones.
     */
    public static final String BUDGETS_SELECTIONS = "_acc_selections";
    public static final String BUDGETS_IDS = "accid";
    public static final String BUDGETS_LIST = "acclist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_account_list);

        Bundle extras = getIntent().getExtras();
        accid = extras.getLongArray(BUDGETS_IDS);
        acclist = extras.getStringArray(BUDGETS_LIST);
        _acc_selections = extras.getBooleanArray(BUDGETS_SELECTIONS);

        getListView().setEmptyView(findViewById(R.id.empty));


        // If fillData throws, the exception is swallowed and setListAdapter is never reached, so
        // the list stays on its empty view.
        try {
            fillData();
        } catch (Throwable e) {
        }
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View view,
                                    int position, long id) {

                // The tapped row's id is kept in _id and its flag inverted; setCheck notifies the
                // adapter so the checkbox redraws.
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
                // Writes back by position, so _acc_selections must be at least as long as the
                // list. Row i still matches index i because fillData adds rows in array order and
                // onCreate never reorders them.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    _acc_selections[i] = mAdapter.getCheck(i);
                }
                Intent intent = new Intent();
                // The same array that came in through the extras goes back, now holding the user's
                // choices.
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

            // The long id is narrowed to int to fit itemdata.id; the currency code is left empty
            // and the sort key 0.
            mAdapter.addItem((int) accid[i], acclist[i], "", _acc_selections[i], 0);
        }

        setListAdapter(mAdapter);
    }

    /**
     * Shows a message dialog whose Close button only cancels it.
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
     * Rows live in mData rather than in ArrayAdapter's own storage, so getCount, getItem and
     * getView all override the base to read mData.
     */
    class BudgetSelectAdapter extends ArrayAdapter {

        private ArrayList<WidgetAccountsSelect.BudgetSelectAdapter.itemdata> mData = new ArrayList<WidgetAccountsSelect.BudgetSelectAdapter.itemdata>();
        private LayoutInflater mInflater;

        /**
         * Empties mData without notifying the list, unlike delAllItem.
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
         * Orders mData by ascending sort key; each move method assigns the keys first and then
         * calls this.
         */
        public void sortItems() {
            Collections.sort(mData, new Comparator<itemdata>() {
                public int compare(final itemdata object1, final itemdata object2) {
                    return object1.sort > object2.sort ? 1 : -1;
                }
            });
        }

        /**
         * The chosen row gets key 0 and the others keys above it in list order; with four rows and
         * position 2 the keys become 1, 2, 0, 4, giving row 2, row 0, row 1, row 3.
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
         * Swaps a row with the one above it: the row takes key i-1 and the upper row i+1. With
         * three rows and position 2 the keys are 0, 2, 1, giving row 0, row 2, row 1. At position
         * 0 the row gets key -1 and stays first.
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
         * Mirror of move_up: the row takes key i+1 and the one below takes i-1, so position 0 in
         * three rows gives keys 1, 0, 2.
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

            WidgetAccountsSelect.AccViewHolder holder = null;

            // A recycled row carries its holder in its tag, so the child views are looked up only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new WidgetAccountsSelect.AccViewHolder();

                convertView = mInflater.inflate(R.layout.accountgroup_list_item, null);

                holder.descView = (TextView) convertView.findViewById(R.id.TextView02);
                holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox01);

                convertView.setTag(holder);
            } else {
                holder = (WidgetAccountsSelect.AccViewHolder) convertView.getTag();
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
         * Row ids are positions; getId returns the stored item id instead.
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
         * One row: its id, the shown text, a currency code, the check flag, and the sort key that
         * sortItems orders by.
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
