/*
 * Runs dimming as a foreground service driven by start intents and by messages from one bound
 * client. Each start goes to the foreground first. STOP tears down, DUMMY only marks dimming, and
 * any other start reloads the level, changes it and turns dimming on. showLevel is the shared
 * path: it saves the level, then draws its own DimView or, while the accessibility service is
 * enabled, broadcasts the level to it, and refreshes the notification and widgets. Replies carry
 * what 0 for stopped, 1 for a stepped level and 2 for the on/off answer.
 */
package nu.mellera.brightness;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import overlay.DimView;

/**
 * Keeps the dim overlay on screen as a foreground service. The level is brightness in percent, so
 * 100 shows no dimming. It is kept in "bb" and the on/off state in "isOn".
 */
public class DimScreenService extends Service {

    static final String ACTION_ADD = "nu.mellera.brightness.pro.ADD";
    static final String ACTION_SUB = "nu.mellera.brightness.pro.SUB";
    static final String ACTION_STOP = "nu.mellera.brightness.pro.STOP";
    static final String ACTION_DUMMY = "nu.mellera.brightness.pro.DUMMY";
    /** Id of the stopped notification; MyTileService cancels it when it turns dimming on. */
    static final int STOPPED_NOTIFICATION_ID = 119240;
    /**
     * Separate from STOPPED_NOTIFICATION_ID, so the stopped notification posted in stop() is not
     * removed by stopForeground(true), which removes this one.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 119241;

    private SharedPreferences prefs;
    private Notification notification;
    private DimView overlay;
    /**
     * The single registered client; replaced by each register message and cleared on unregister or
     * when a send to it fails.
     */
    private Messenger client;
    private boolean dimming;
    /**
     * Brightness percent; ADD and SUB keep it within 0 to 100, while a "level" extra or a client
     * message is used as sent.
     */
    private int level;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // new level from the client
                case 1:
                    setLevel(msg.arg1);
                    break;
                // client registers and asks whether dimming is on
                case 2:
                    client = msg.replyTo;
                    // Answers what 2 with arg1 1 while dimming, 0 otherwise.
                    reply(2, dimming ? 1 : 0);
                    break;
                // client unregisters
                case 3:
                    client = null;
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        level = prefs.getInt("bb", 70);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every caller may use startForegroundService, so the service always goes to the
        // foreground first, STOP included.
        notification = new NotificationHelper().createNotification(this, true);
        // createNotification may give null; the service then skips startForeground, and showLevel
        // skips the notification update.
        if (notification != null)
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);

        // A null intent, as on a sticky restart, has no action and falls through to turning
        // dimming on at the saved level.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stop();
            return START_NOT_STICKY;
        }
        if (ACTION_DUMMY.equals(action)) {
            // The accessibility service shows its own overlay and only needs the foreground.
            dimming = true;
            return START_STICKY;
        }

        level = prefs.getInt("bb", 70);
        // ADD and SUB step the saved level by ten and clamp to 0..100, so "bb" 95 plus ADD gives
        // 100 and SUB from 100 gives 90; other starts take the "level" extra, keeping the saved
        // level when it is absent.
        boolean step = ACTION_ADD.equals(action) || ACTION_SUB.equals(action);
        if (step)
            level = Math.max(0, Math.min(100, level + (ACTION_ADD.equals(action) ? 10 : -10)));
        else if (intent != null)
            level = intent.getIntExtra("level", level);
        turnOn();
        if (step)
            reply(1, level);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private void turnOn() {
        // The earlier state picks the accessibility message: "on," when dimming starts, "val,"
        // when only the level changes.
        boolean wasDimming = dimming;
        dimming = true;
        prefs.edit().putBoolean("isOn", true).apply();
        showLevel(wasDimming);
    }

    /**
     * Applies a level from the client; the overlay changes only while dimming.
     */
    private void setLevel(int newLevel) {
        // While off, the level is only held in memory; the next start reloads "bb" and so drops
        // it.
        level = newLevel;
        if (dimming)
            showLevel(true);
    }

    private void showLevel(boolean change) {
        prefs.edit().putInt("bb", level).apply();
        // With the accessibility service enabled, this overlay is removed and that service draws
        // instead, so one overlay dims.
        if (AppUtils.isAccessibilityServiceEnabled(this)) {
            removeOverlay();
            sendToAccessibility((change ? "val," : "on,") + level);
        } else {
            addOverlay();
            // Integer division maps percent to black alpha: level 30 gives 255 - 7650/100 = 255 -
            // 76 = 179; 100 gives 0 and 0 gives 255.
            overlay.setAlpha(255 - 255 * level / 100);
        }
        if (notification != null && notification.contentView != null) {
            NotificationHelper.setNotificationText(notification, level + "%");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.notify(FOREGROUND_NOTIFICATION_ID, notification);
        }
        updateWidgets();
    }

    private void stop() {
        if (AppUtils.isAccessibilityServiceEnabled(this))
            sendToAccessibility("off");
        removeOverlay();
        dimming = false;
        prefs.edit().putBoolean("isOn", false).apply();
        reply(0, 0);
        updateWidgets();

        // Removes the foreground notification, then posts the stopped one, which stays after
        // stopSelf ends the service.
        stopForeground(true);
        Notification stopped = new NotificationHelper().createNotification(this, false);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (stopped != null && manager != null)
            manager.notify(STOPPED_NOTIFICATION_ID, stopped);
        stopSelf();
    }

    private void addOverlay() {
        if (overlay != null)
            return;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touchable, so touches and keys reach the apps below; the layout
        // flags let it cover the whole screen, and TRANSLUCENT lets the alpha show.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        overlay = new DimView(this);
        wm.addView(overlay, params);
    }

    private void removeOverlay() {
        if (overlay == null)
            return;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
            wm.removeView(overlay);
        // Cleared even when no window manager was found, so the next addOverlay builds a new view.
        overlay = null;
    }

    private void sendToAccessibility(String msg) {
        Intent intent = new Intent("nu.mellera.brightness.pro.acc");
        intent.setPackage(getPackageName());
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    private void updateWidgets() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(getPackageName());
        // "curAlpha" carries the level percent, not the alpha computed in showLevel.
        intent.putExtra("curAlpha", level);
        intent.putExtra("isOn", dimming);
        sendBroadcast(intent);
    }

    private void reply(int what, int arg1) {
        if (client == null)
            return;
        try {
            // Any failure drops the client; replies are skipped until it registers again.
            client.send(Message.obtain(null, what, arg1, 0));
        } catch (Exception e) {
            // the client is gone
            client = null;
        }
    }
}
