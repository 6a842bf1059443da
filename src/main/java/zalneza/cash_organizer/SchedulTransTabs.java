package zalneza.cash_organizer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

/**
 * Editor of a scheduled-transaction template (a Transactions row with Desc -2). It has the
 * Details and Split tabs of SchedulExcepTransTabs, whose code it shares, and a third tab for the
 * template's repeat row. Started by ScheduledTransList with _id -1 for a new template, or the id
 * of the template to edit or of a fresh copy; returns the template's _id.
 */
public class SchedulTransTabs extends SchedulExcepTransTabs {
	private SchedulePeriod.Period period;
	// The template's date when the screen opened, -1 for a new one.
	private long _templ_Datetime=-1;

	@Override
	public void setContentView(int layoutResID) {
		// SchedulExcepTransTabs.onCreate asks for trans_tabs; this layout adds the repeat tab.
		super.setContentView(R.layout.schedul_trans_tabs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View period_tabview = createTabView(tabHost.getContext(), getString(R.string.Recurring));
		tabHost.addTab(tabHost.newTabSpec("Period").setIndicator(period_tabview).setContent(R.id.Period_LinearLayout));

		period = new SchedulePeriod.Period(this, db, _id);
		ListView period_listView = (ListView) findViewById(R.id.period_list);
		period_listView.setEmptyView(findViewById(R.id.period_empty));
		period_listView.setAdapter(period);
		period_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				period.edit(position);
			}
		});

		Button bCancel = (Button)findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// A template row made only to hold new splits goes with them.
				if(split_del_on_cancel){
					db.deleteTransSplitByTransId(_id);
					db.deleteScheduledTrans(_id);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void createDetailTabContent(){
		super.createDetailTabContent();
		Calendar cal = Calendar.getInstance();
		if(_id!=-1){
			// The template's own date and amount, not those of an occurrence.
			_Datetime=_templ_Datetime=c.getLong(1);
			_Amount=c.getLong(3);
			show_amount(_Amount);
		}else{
			_Datetime=new Date().getTime()+cal.get(Calendar.ZONE_OFFSET);
			_Account_id=Cash_Organizer.app_preferences.getLong("Account", 0);
			_currency_symbl="";
			showAccount((int)_Account_id);
			_Contact="";
			_Number="";
			_Note="";
		}
		Date d=new Date();
		d.setTime(_Datetime-cal.get(Calendar.ZONE_OFFSET));
		date_tv.setText(dateFormat1.format(d)+dateFormat.format(d));
	}

	@Override
	void create_Split(){
		// New splits need a parent row; for a new template it is a template row (Desc -2), so no
		// account balance changes.
		if(_id==-1){
			split_del_on_cancel=true;
			_id=db.insertScheduledTrans(_Datetime,_Payee_id,_Amount,_Account_id,_Category_id,_Project_id,_Contact,
					_Number, _Note,-2,0,0,0);
		}
		super.create_Split();
	}

	/**
	 * Writes the template with Desc -2, a transfer's account in column 12, and its repeat row. A
	 * changed date becomes the template's next date.
	 */
	@Override
	void save_trans(){
		long __transf=(_Category_id==-1)?_Transfer_Account_id:0;
		if(_id==-1)
			_id=db.insertScheduledTrans(_Datetime,_Payee_id,_Amount,_Account_id,_Category_id,_Project_id,_Contact,
					_Number, _Note,-2,0,__transf,0);
		else
			db.updateScheduledTrans(_id,_Datetime,_Payee_id,_Amount,_Account_id,_Category_id,_Project_id,_Contact,
					_Number, _Note,-2,0,__transf,0);
		period.save(_id);
		if(_Datetime!=_templ_Datetime)
			db.setTransExceptionLastDate(_id,_Datetime);
		Intent intent= new Intent();
		intent.putExtra(ID,_id);
		setResult(RESULT_OK, intent);
		finish();
	}
}
