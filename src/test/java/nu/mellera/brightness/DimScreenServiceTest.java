/*
 * Runs DimScreenService under Robolectric through start intents and through its Messenger, with a
 * test client whose handler records every reply. Tests check the overlay alpha for the level, the
 * saved "bb" and "isOn", widget broadcasts, the notification text, what the client is told, the
 * STOP and DUMMY paths, and the hand-off to the accessibility service.
 */
package nu.mellera.brightness;

import static nu.mellera.brightness.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DimScreenServiceTest {

    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied, since the framework recycles a Message once handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });
    private final ServiceController<DimScreenService> service = Robolectric.buildService(DimScreenService.class).create();

    private void start(Intent intent) {
        // Delivers the intent to onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void send(int what, int arg1) throws RemoteException {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = client;
        // Sends straight to the service's binder with this test's client as replyTo, then idles so
        // the main-looper handler runs before the assertions.
        new Messenger(service.get().onBind(null)).send(msg);
        idle();
    }

    private Message lastReply() {
        return replies.get(replies.size() - 1);
    }

    private String notificationPercent() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return ((TextView) n.contentView.apply(app(), null).findViewById(R.id.notification_percent)).getText().toString();
    }

    @Test
    public void startShowsOneOverlayAtTheLevel() {
        prefs().edit().putInt("bb", 30).apply();
        start(new Intent());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Saved level 30 gives alpha 255 - 7650/100 = 179.
        assertEquals(179, alpha(overlays().get(0)));

        start(new Intent().putExtra("level", 40));
        // A second start reuses the one overlay and only changes its alpha: 40 gives 153.
        assertEquals(1, overlays().size());
        assertEquals(153, alpha(overlays().get(0)));
        assertTrue(prefs().getBoolean("isOn", false));
        assertEquals(40, prefs().getInt("bb", 0));
        Intent update = lastBroadcast("android.appwidget.action.APPWIDGET_UPDATE");
        assertEquals(40, update.getIntExtra("curAlpha", -1));
        assertTrue(update.getBooleanExtra("isOn", false));
    }

    @Test
    public void addSubAndMessengerChangeTheLevel() throws RemoteException {
        send(2, 0);
        // Registering before any start answers what 2 with arg1 0, not dimming.
        assertEquals(2, lastReply().what);
        assertEquals(0, lastReply().arg1);

        prefs().edit().putInt("bb", 95).apply();
        start(new Intent(DimScreenService.ACTION_ADD));
        assertEquals(1, lastReply().what);
        // 95 plus 10 is clamped to 100 and replied as what 1; alpha 0 means no dimming.
        assertEquals(100, lastReply().arg1);
        assertTrue(prefs().getBoolean("isOn", false));
        assertEquals(0, alpha(overlays().get(0)));
        start(new Intent(DimScreenService.ACTION_SUB));
        assertEquals(90, prefs().getInt("bb", 0));

        send(1, 20);
        // A client level of 20 while dimming gives alpha 255 - 51 = 204 and the notification
        // percent "20%".
        assertEquals(204, alpha(overlays().get(0)));
        assertEquals("20%", notificationPercent());
        send(2, 0);
        assertEquals(1, lastReply().arg1);

        send(3, 0);
        int count = replies.size();
        start(new Intent(DimScreenService.ACTION_SUB));
        // After unregistering, a step start sends no reply.
        assertEquals(count, replies.size());
    }

    @Test
    public void stopHidesReportsAndPostsTheStoppedNotification() throws RemoteException {
        start(new Intent());
        send(2, 0);
        start(new Intent(DimScreenService.ACTION_STOP));
        assertTrue(overlays().isEmpty());
        assertFalse(prefs().getBoolean("isOn", true));
        assertEquals(0, lastReply().what);
        assertFalse(lastBroadcast("android.appwidget.action.APPWIDGET_UPDATE").getBooleanExtra("isOn", true));
        // Stop leaves the foreground, stops the service and posts the stopped notification under
        // its own id.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(DimScreenService.STOPPED_NOTIFICATION_ID));
    }

    @Test
    public void dummyOnlyGoesForeground() {
        start(new Intent(DimScreenService.ACTION_DUMMY));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(overlays().isEmpty());
        // DUMMY adds no overlay and writes no "isOn".
        assertFalse(prefs().contains("isOn"));
    }

    @Test
    public void accessibilityOverlayIsDrivenByBroadcasts() {
        enableAccessibilityService();
        AccessibilityService accessibility = Robolectric.setupService(AccessibilityService.class);
        accessibility.onServiceConnected();

        start(new Intent().putExtra("level", 40));
        // DimScreenService hands drawing to the accessibility service, so the one overlay is that
        // service's: level 40 gives 153, ADD to 50 gives 128, and STOP removes it.
        assertEquals(1, overlays().size());
        assertEquals(153, alpha(overlays().get(0)));
        start(new Intent(DimScreenService.ACTION_ADD));
        assertEquals(1, overlays().size());
        assertEquals(128, alpha(overlays().get(0)));
        start(new Intent(DimScreenService.ACTION_STOP));
        assertTrue(overlays().isEmpty());
    }
}
