/*
 * Rebuilds the home-screen widgets of four provider types and wires their buttons.
 * handleWidgetIntent maps the type to its receiver's widget ids and picks the level from the
 * intent's curAlpha extra or the "bb" preference. If the intent carries isOn, that state is used
 * directly; otherwise each widget asks whether DimScreenService is running. updateWidgetView then
 * chooses a layout, writes the level, and makes the add, sub and main buttons either open
 * MainActivity (no overlay permission) or send ADD, SUB, STOP or a plain start to the service.
 */
package nu.mellera.brightness;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

abstract class WidgetUpdater {

    /**
     * Each value matches one receiver class in handleWidgetIntent, and NEW and NEW_SMALL also get
     * their own layouts and plain-number text.
     */
    public enum WidgetType {
        NORMAL, BIG, NEW, NEW_SMALL
    }

    public static PendingIntent createServiceIntent(Context context, Intent intent) {
        // On API 26 and later getForegroundService is used so the service may be started while the
        // app is in the background. From API 31, FLAG_IMMUTABLE is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, 0, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
        }
    }

    public static void handleWidgetIntent(Context context, Intent intent, WidgetType widgetType) {
        int[] appWidgetIds = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null widgetType would throw here, because a switch on an enum dereferences it.
        switch (widgetType) {
            case BIG:
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetBigReceiver.class));
                break;
            case NORMAL:
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetReceiver.class));
                break;
            case NEW:
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetNewReceiver.class));
                break;
            case NEW_SMALL:
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetNewReceiver2.class));
                break;
        }

        // With no placed widgets of this type the intent is ignored.
        if (appWidgetIds != null && appWidgetIds.length != 0) {
            // hasExtra guards the -2 default, so it is never used. A curAlpha of -1 makes
            // updateWidgetView reload the level from "bb".
            int alpha = intent.hasExtra("curAlpha") ? intent.getIntExtra("curAlpha", -2) : PreferenceManager.getDefaultSharedPreferences(context).getInt("bb", 70);
            // The mere presence of isOn decides the path. Its value, defaulting to false, is taken
            // as the service state instead of querying running services.
            if (intent.hasExtra("isOn")) {
                WidgetUpdater.updateWidgetsState(context, appWidgetManager, appWidgetIds, widgetType, alpha, intent.getBooleanExtra("isOn", false));
            } else {
                WidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds, widgetType, alpha);
            }

        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, WidgetType widgetType, int curAlpha) {
        // This path takes the running state from a live query of the system's running services.
        updateWidgetView(context, appWidgetManager, appWidgetId, widgetType, curAlpha, AppUtils.isServiceRunning(context, DimScreenService.class));
    }

    private static void updateWidgetView(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, WidgetType widgetType, int curAlpha, boolean isServiceRunning) {
        RemoteViews remoteViews;
        boolean hasOverlay = AppUtils.hasOverlayPermission(context);
        // Classic layouts switch to the alternate ...pro variant unless the service is running and
        // overlays are allowed. The NEW layouts stay fixed and show state through text colour
        // instead.
        switch (widgetType) {
            case BIG:
                remoteViews = new RemoteViews(context.getPackageName(),
                        (isServiceRunning && hasOverlay)
                                ? R.layout.appwidgetbigremoteview
                                : R.layout.appwidgetbigremoteviewpro);
                break;
            case NORMAL:
                remoteViews = new RemoteViews(context.getPackageName(),
                        (isServiceRunning && hasOverlay)
                                ? R.layout.appwidgetremoteview
                                : R.layout.appwidgetremoteviewpro);
                break;
            case NEW:
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.appwidgetremoteview_new);
                break;
            case NEW_SMALL:
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.appwidgetremoteview_new_s);
                break;
            // Mirrors NORMAL and is reached only if a new enum value is added without its own
            // case.
            default:
                remoteViews = new RemoteViews(context.getPackageName(),
                        (isServiceRunning && hasOverlay)
                                ? R.layout.appwidgetremoteview
                                : R.layout.appwidgetremoteviewpro);
                break;
        }


        // -1 means no level was supplied; for example, with "bb" stored as 45, the widget then
        // shows 45.
        if (curAlpha == -1) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            curAlpha = sharedPref.getInt("bb", 70);
        }

        // NEW widgets show the bare number, such as "45", while the others append "%", such as
        // "45%".
        remoteViews.setTextViewText(R.id.notification_percent,
                (widgetType == WidgetType.NEW || widgetType == WidgetType.NEW_SMALL) ? String.valueOf(curAlpha) : curAlpha + "%");

        if (!hasOverlay) {
            // Without overlay permission the service cannot dim the screen, so all three buttons
            // open MainActivity instead.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.add, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.sub, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btnOn, pendingIntent);
        } else {
            Intent addIntent = new Intent(context, DimScreenService.class);
            addIntent.setAction("nu.mellera.brightness.pro.ADD");
            // ADD and SUB carry isOn=true, just like the start intent below.
            addIntent.putExtra("isOn", true);
            PendingIntent addPendingIntent = createServiceIntent(context, addIntent);

            Intent subIntent = new Intent(context, DimScreenService.class);
            subIntent.setAction("nu.mellera.brightness.pro.SUB");
            subIntent.putExtra("isOn", true);
            PendingIntent subPendingIntent = createServiceIntent(context, subIntent);
            PendingIntent btnPendingIntent = null;
            // While running, the main button sends STOP. The NEW text turns white.
            if (isServiceRunning) {
                Intent intentStop = new Intent(context, DimScreenService.class);
                intentStop.setAction("nu.mellera.brightness.pro.STOP");
                btnPendingIntent = createServiceIntent(context, intentStop);
                if (widgetType == WidgetType.NEW || widgetType == WidgetType.NEW_SMALL) {
                    remoteViews.setTextColor(R.id.notification_percent, Color.WHITE);
                    if (widgetType == WidgetType.NEW) {
                        remoteViews.setTextColor(R.id.notification_percent_prc, Color.WHITE);
                    }
                }
            } else {
                // The start intent has no action, only the isOn extra.
                Intent intent = new Intent(context, DimScreenService.class);
                intent.putExtra("isOn", true);
                btnPendingIntent = createServiceIntent(context, intent);
                if (widgetType == WidgetType.NEW || widgetType == WidgetType.NEW_SMALL) {
                    remoteViews.setTextColor(R.id.notification_percent, -2171170);
                    if (widgetType == WidgetType.NEW) {
                        remoteViews.setTextColor(R.id.notification_percent_prc, -2171170);
                    }
                } else
                    remoteViews.setViewVisibility(R.id.notification_percent, View.INVISIBLE);
            }

            remoteViews.setOnClickPendingIntent(R.id.add, addPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.sub, subPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btnOn, btnPendingIntent);
        }
        // Replaces the widget's whole view with the freshly built RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Queries running services once per widget id, through updateWidget.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
                              int[] appWidgetIds, WidgetType widgetType, int level) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, widgetType, level);
        }
    }

    /**
     * Uses the state given by the caller for every widget id, without querying the system.
     */
    private static void updateWidgetsState(Context context, AppWidgetManager appWidgetManager,
                                           int[] appWidgetIds, WidgetType widgetType, int curAlpha, boolean isServiceRunning) {
        for (int i : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, i, widgetType, curAlpha, isServiceRunning);
        }
    }
}
