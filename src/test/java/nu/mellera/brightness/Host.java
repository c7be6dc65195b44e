/*
 * Static helpers that read state off the Robolectric application: preferences, the main looper,
 * window-manager overlays, started services, broadcasts and the enabled accessibility services.
 */
package nu.mellera.brightness;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import overlay.DimView;

/** What the tests read off the Robolectric host. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlays added to the window manager. */
    static List<View> overlays() {
        // Only DimView instances count, so other views the window manager holds do not affect
        // sizes or get(0).
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        return views.stream().filter(view -> view instanceof DimView).collect(Collectors.toList());
    }

    /** The alpha that a DimView draws black with. */
    static int alpha(View view) {
        // DimView.setAlpha sets a ColorDrawable background, so that color's alpha is the dimming
        // alpha.
        return Color.alpha(((ColorDrawable) view.getBackground()).getColor());
    }

    static Intent lastStartedService() {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // The most recent start, or null when nothing was started.
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Scans from the newest broadcast back and returns the latest with the action, or null
        // when there is none.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    static void enableAccessibilityService() {
        // Makes this app's AccessibilityService the only enabled service that the shadow
        // AccessibilityManager reports.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app(), AccessibilityService.class));
        shadowOf(app().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }
}
