/*
 * Checks the other ways into dimming: the quick settings tile, the boot receiver, the running and
 * stopped notifications, and the overlay permission watch. The tile and the watch poll on the main
 * looper, so those tests advance its clock with idleFor; the rest are checked through the services
 * and activities they start.
 */
package nu.mellera.brightness;

import static nu.mellera.brightness.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private static void idleFor(long millis) {
        // Runs main looper work scheduled within the next millis, for code that polls on a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tileMirrorsIsOnAndClickFlipsDimming() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // A stopped notification is posted first so the test can see the tile click cancel it.
        manager.notify(DimScreenService.STOPPED_NOTIFICATION_ID, new Notification());
        MyTileService service = Robolectric.setupService(MyTileService.class);
        prefs().edit().putBoolean("isOn", true).apply();
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        prefs().edit().putBoolean("isOn", false).apply();
        // The tile follows an "isOn" change made elsewhere once 500 ms of main looper time pass,
        // without another call.
        idleFor(500);
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());

        service.onClick();
        // From off, a click starts DimScreenService with no action, saves "isOn", marks the tile
        // active and cancels the stopped notification.
        assertNull(lastStartedService().getAction());
        assertTrue(prefs().getBoolean("isOn", false));
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertNull(shadowOf(manager).getNotification(DimScreenService.STOPPED_NOTIFICATION_ID));

        service.onClick();
        // From on, a click sends STOP, clears "isOn" and marks the tile inactive.
        assertEquals(DimScreenService.ACTION_STOP, lastStartedService().getAction());
        assertFalse(prefs().getBoolean("isOn", true));
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
        service.onStopListening();
    }

    @Test
    public void bootStartsDimmingUnlessItWasOff() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app().sendBroadcast(boot);
        idle();
        // With no "isOn" saved yet, boot starts DimScreenService.
        assertEquals(DimScreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        prefs().edit().putBoolean("isOn", false).apply();
        app().sendBroadcast(boot);
        idle();
        // Saved off, boot starts nothing; saved on, it starts the service again.
        assertNull(shadowOf(app()).getNextStartedService());
        prefs().edit().putBoolean("isOn", true).apply();
        app().sendBroadcast(boot);
        idle();
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void runningAndStoppedNotifications() {
        Notification running = new NotificationHelper().createNotification(app(), true);
        // The running notification's flags are exactly FLAG_NO_CLEAR, and its percent shows the
        // default level 70.
        assertEquals(Notification.FLAG_NO_CLEAR, running.flags);
        View view = running.contentView.apply(app(), null);
        assertEquals("70%", ((TextView) view.findViewById(R.id.notification_percent)).getText().toString());
        assertEquals(app().getString(R.string.notification_text),
                ((TextView) view.findViewById(R.id.notification_button_text)).getText().toString());
        // The add, sub and Stop buttons start DimScreenService with ADD, SUB and STOP.
        view.findViewById(R.id.add).performClick();
        assertEquals(DimScreenService.ACTION_ADD, lastStartedService().getAction());
        view.findViewById(R.id.sub).performClick();
        assertEquals(DimScreenService.ACTION_SUB, lastStartedService().getAction());
        view.findViewById(R.id.Stop).performClick();
        assertEquals(DimScreenService.ACTION_STOP, lastStartedService().getAction());
        NotificationHelper.setNotificationText(running, "33%");
        assertEquals("33%", ((TextView) running.contentView.apply(app(), null).findViewById(R.id.notification_percent)).getText().toString());

        Notification stopped = new NotificationHelper().createNotification(app(), false);
        // The stopped notification can be cleared, cancels itself on tap, and its add and sub
        // buttons have no listeners.
        assertEquals(0, stopped.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT));
        assertTrue((stopped.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        view = stopped.contentView.apply(app(), null);
        assertFalse(view.findViewById(R.id.add).hasOnClickListeners());
        assertFalse(view.findViewById(R.id.sub).hasOnClickListeners());
        // Its Stop button starts the service with no action, which in DimScreenService turns
        // dimming back on.
        view.findViewById(R.id.Stop).performClick();
        assertNull(lastStartedService().getAction());
    }

    @Test
    public void permissionWatchPollsUntilGrantedThenReturnsToTheScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        CheckPermissionService service = Robolectric.buildService(CheckPermissionService.class).create().startCommand(0, 1).get();
        // Two seconds without the permission: no activity started and the watch still running.
        idleFor(2000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        idleFor(300);
        // The grant is seen within 300 ms; MainActivity opens with "from_service" set and the
        // watch stops itself.
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("from_service", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
