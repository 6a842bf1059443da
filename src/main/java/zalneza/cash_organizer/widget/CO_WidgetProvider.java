/*
 * Drives a home-screen widget with two text lines and two tap areas. The base class routes the
 * standard widget broadcasts to onUpdate, onDeleted, onEnabled and onDisabled, and views builds
 * the layout with its taps for both onUpdate and onReceive. A broadcast with the
 * update-from-activity action carries two strings that onReceive writes into the text lines before
 * pushing the views to every instance. The first instance switches on a separate receiver
 * component, and removing the last switches it off.
 */
package zalneza.cash_organizer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import zalneza.cash_organizer.CO_AlarmService;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.TransTabs;

public class CO_WidgetProvider extends AppWidgetProvider {
    private static final String TAG = "CO_WidgetProvider";
    /**
     * ACTION_WIDGET_RECEIVER is set on both tap intents, and ACTION_WIDGET_UPDATE_FROM_ACTIVITY is
     * the only action onReceive checks for.
     */
    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
    public static String ACTION_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION.WIDGET.UPDATE.FROM.ACTIVITY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts into calls to the callbacks below, so
        // those run before these views are pushed.
        super.onReceive(context, intent);
        // The views are replaced whole, so they carry the taps onUpdate sets.
        final RemoteViews rv = views(context);
        if (ACTION_WIDGET_UPDATE_FROM_ACTIVITY.equals(intent.getAction())) {
            String msg="null";
            String msg1="null";
            try {
                msg = intent.getStringExtra("msg");
                msg1 = intent.getStringExtra("msg1");
            } catch (NullPointerException e) {
            }
            // The extras "msg" and "msg1" fill the first and second lines; other actions push the
            // views without setting any text.
            rv.setTextViewText(R.id.appwidget_text1, msg);
            rv.setTextViewText(R.id.appwidget_text2, msg1);
        }
        // Updating by the provider's ComponentName reaches every placed instance at once, not a
        // single id.
        ComponentName cn = new ComponentName(context, CO_WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetIds, views(context));
        // The alarm service is started on each update pass, not only the first.
        context.startService(new Intent(context, CO_AlarmService.class));
    }

    // The widget's layout with its two taps: linearLayout2 opens TransTabs, linearLayout1 WidgetInfo.
    static RemoteViews views(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
        Intent active = new Intent(context, TransTabs.class);
        active.putExtra("_id", -1);
        active.putExtra(("_Account_id"), -1);

        // Both tap intents share this action and request code 0, yet they stay distinct
        // PendingIntents because their target activities differ.
        active.setAction(ACTION_WIDGET_RECEIVER);
        Intent showinfo = new Intent(context, WidgetInfo.class);
        showinfo.setAction(ACTION_WIDGET_RECEIVER);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent for TransTabs,
        // while the WidgetInfo one is reused as it stands.
        PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, active,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent showinfoPendingIntent = PendingIntent.getActivity(context, 0, showinfo,
                0);

        // linking the pending intents to the layouts of the widget
        updateViews.setOnClickPendingIntent(R.id.linearLayout2, actionPendingIntent);
        updateViews.setOnClickPendingIntent(R.id.linearLayout1, showinfoPendingIntent);
        return updateViews;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Each removed widget id is handed on so its stored title preference is deleted.
            CO_WidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process alive while the component state changes.
        pm.setComponentEnabledSetting(new ComponentName("zalneza.cash_organizer", "zalneza.cash_organizer.widget.CO_BroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName("zalneza.cash_organizer", "zalneza.cash_organizer.widget.CO_BroadcastReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Builds a bare layout for one widget id with the fixed text "123" in the first line;
     * titlePrefix is only logged, and these views carry no taps.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, String titlePrefix) {
        Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId + " titlePrefix=" + titlePrefix);
        CharSequence text = "123";
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
        views.setTextViewText(R.id.appwidget_text1, text);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
