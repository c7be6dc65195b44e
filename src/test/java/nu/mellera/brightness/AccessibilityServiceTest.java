/*
 * Drives the accessibility service through the same broadcast that DimScreenService sends and
 * checks the DimView overlays it adds. Connecting starts DimScreenService with DUMMY when "isOn"
 * is saved true and with STOP otherwise. "on," and "val," messages show the overlay at a level,
 * "off" removes it, and unbinding stops the dim service and further commands.
 */
package nu.mellera.brightness;

import static nu.mellera.brightness.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {

    private final AccessibilityService service = Robolectric.setupService(AccessibilityService.class);

    /**
     * Sends the message as DimScreenService.sendToAccessibility does, then idles the main looper
     * so the receiver has run before the assertions.
     */
    private static void command(String msg) {
        app().sendBroadcast(new Intent("nu.mellera.brightness.pro.acc").setPackage(app().getPackageName()).putExtra("msg", msg));
        idle();
    }

    @Test
    public void connectRestoresTheSavedState() {
        prefs().edit().putBoolean("isOn", true).putInt("bb", 40).apply();
        service.onServiceConnected();
        assertEquals(DimScreenService.ACTION_DUMMY, shadowOf(app()).getNextStartedService().getAction());
        // Saved level 40 gives alpha 255 - 10200/100 = 153.
        assertEquals(153, alpha(overlays().get(0)));
    }

    @Test
    public void messagesShowChangeAndHideTheOverlay() {
        service.onServiceConnected();
        assertEquals(DimScreenService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
        assertTrue(overlays().isEmpty());

        command("on,50");
        // Level 50 gives 255 - 12750/100 = 255 - 127 = 128.
        assertEquals(128, alpha(overlays().get(0)));
        assertTrue(prefs().getBoolean("isOn", false));
        command("val,150");
        // A level above 100 shows alpha 0, as level 100 does.
        assertEquals(0, alpha(overlays().get(0)));
        // Malformed and unknown messages leave the single overlay as it was.
        command("val,x");
        command("val");
        command("dim,10");
        assertEquals(1, overlays().size());
        assertEquals(0, alpha(overlays().get(0)));

        command("off");
        assertTrue(overlays().isEmpty());
        assertFalse(prefs().getBoolean("isOn", true));
        // After "off", a "val," message shows the overlay again; -5 gives full alpha 255, as level
        // 0 does.
        command("val,-5");
        assertEquals(255, alpha(overlays().get(0)));
    }

    @Test
    public void unbindStopsTheDimService() {
        service.onServiceConnected();
        shadowOf(app()).clearStartedServices();
        service.onUnbind(new Intent());
        assertEquals(DimScreenService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
        command("on,50");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void belowApi33OnlyThisAppsSignatureSendsCommands() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Changed only around connecting, where the receiver is registered, and restored in
        // finally so later tests see the real version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            service.onServiceConnected();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String permission = shadowOf(app()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("nu.mellera.brightness.pro.acc"))
                .findFirst().get().broadcastPermission;
        // The receiver is registered with a signature-level permission, checked through the
        // package manager below.
        assertNotNull(permission);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                app().getPackageManager().getPermissionInfo(permission, 0).getProtection());
        command("on,50");
        assertEquals(128, alpha(overlays().get(0)));
    }
}
