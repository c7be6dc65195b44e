/*
 * Static helpers that answer yes/no questions about the device and app state: whether overlays may
 * be drawn, whether this app's accessibility service is enabled, whether a paired package with a
 * matching signature is installed, and whether a given service of this package is running. It also
 * converts dp to pixels. None of them throw: every system lookup is wrapped so that any failure
 * yields false.
 */
package nu.mellera.brightness;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

abstract class AppUtils {

    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 this returns true without asking the system, because runtime overlay
        // permission only exists from API 23 on.
        return (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context));
    }

    public static float dpToPx(float dp, Context context) {
        // The float cast keeps the division exact; for example densityDpi 480 gives 480/160 = 3,
        // so 10 dp becomes 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160);
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // An enabled service belongs to this app when its id, which has the form "package/class",
        // starts with our package name.
        String appPkg = context.getPackageName();

        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager == null) return false;

            // The mask -1 sets every feedback-type bit, so enabled services of all feedback types
            // are returned.
            List<AccessibilityServiceInfo> serviceList = accessibilityManager.getEnabledAccessibilityServiceList(-1);

            if (serviceList != null && serviceList.size() > 0) {
                for (AccessibilityServiceInfo si : serviceList) {
                    if (si == null) continue;
                    if (si.getId().startsWith(appPkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            // If the lookup through the given context throws, it is repeated once through the
            // application context. A second failure falls through to false.
            try {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accessibilityManager == null) return false;

                List<AccessibilityServiceInfo> serviceList = accessibilityManager.getEnabledAccessibilityServiceList(-1);

                if (serviceList != null && serviceList.size() > 0) {
                    for (AccessibilityServiceInfo si : serviceList) {
                        if (si == null) continue;
                        if (si.getId().startsWith(appPkg)) {
                            return true;
                        }
                    }
                }
            } catch (Exception ignored2) {}
        }

        return false;
    }

    // True when the pro package is installed and signed with the same key
    static boolean isProInstalled(Context context) {
        if (context == null)
            return false;

        try {
            String ourPackage = context.getPackageName();

            // The check only runs when this is the base package. Any other package name, or any
            // exception from checkSignatures, leads to false.
            if (ourPackage != null && ourPackage.equals("nu.mellera.brightness")) {
                if (context.getPackageManager().checkSignatures(context.getPackageName(), "nu.mellera.brightness.pro") == PackageManager.SIGNATURE_MATCH)
                    return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    public static boolean isServiceRunning(Context context, Class serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager == null)
                return false;

            // Integer.MAX_VALUE is the maximum number of entries to return, so the list is not cut
            // short.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service == null || service.service == null)
                    continue;

                // Only services of our own package are compared. A null serviceClass never
                // matches, so it yields false.
                if (!service.service.getPackageName().equals(context.getPackageName()))
                    continue;

                if (serviceClass != null && serviceClass.getName().equals(service.service.getClassName()))
                    return true;
            }
        } catch (Exception e) {}

        return false;
    }
}
