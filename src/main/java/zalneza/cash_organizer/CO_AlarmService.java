/*
 * Background service that keeps one DBAdapter open from onCreate until onDestroy and, on each
 * start, builds a WidgetUpdate from itself and that adapter. onBind returns null, so clients can
 * start it but cannot bind to it.
 */
package zalneza.cash_organizer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import zalneza.cash_organizer.widget.WidgetUpdate;

import java.util.Calendar;

public class CO_AlarmService extends Service {

	public final String SHOWCLOSEDACC = "showClosedAcc";
	boolean showClosedAcc = false;
	private final Calendar cFrom = Calendar.getInstance();
	private final Calendar cTo = Calendar.getInstance();

	private String[] SelectionArgs;
	private String Selection;
	public SharedPreferences app_preferences;
	public DBAdapter db;

	String[] acclist;
	long[] accid;
	String[] budgetlist;
	long[] budgetid;
	boolean[] _budget_acc_selections;
	boolean[] _budget_selections;
	boolean[] _acc_selections;
	public static String ACTION_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION.WIDGET.UPDATE.FROM.ACTIVITY";

	@Override
	public void onCreate() {
		
		// Service created
		db = new DBAdapter(this);
		// The adapter opened here serves every start until onDestroy closes it.
		db.open();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		db.close();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new WidgetUpdate(this, db);
		
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

}
