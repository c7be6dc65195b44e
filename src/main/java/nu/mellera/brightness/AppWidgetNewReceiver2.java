/*
 * Connects one home-screen widget provider to WidgetUpdater with the NEW_SMALL type: every
 * broadcast goes to handleWidgetIntent before the standard AppWidgetProvider dispatch, and
 * onUpdate redraws the given ids through updateWidgets with -1 as last argument.
 */
package nu.mellera.brightness;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class AppWidgetNewReceiver2 extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        WidgetUpdater.handleWidgetIntent(context, intent, WidgetUpdater.WidgetType.NEW_SMALL);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds, WidgetUpdater.WidgetType.NEW_SMALL, -1);
    }
}
