/*
 * Runs as an accessibility service that dims the screen by laying a non-focusable, non-touchable
 * DimView window over everything and setting its alpha from a dim level of 0 to 100. On connect it
 * restores the saved on/off state and level from default shared preferences and starts or stops
 * DimScreenService to match. It then listens for val, on and off command broadcasts that change
 * the overlay and the stored isOn flag. The overlay and dimLevel fields are shared by all these
 * paths. On unbind the receiver is removed and DimScreenService is told to stop.
 */
package nu.mellera.brightness;

import overlay.DimView;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    private DimView overlay = null;
    /**
     * Last requested dim level in percent; kept even while no overlay exists so showOverlay can
     * apply it.
     */
    private int dimLevel = 70;
    private BroadcastReceiver commandReceiver;

    /**
     * Always removes any existing overlay first, so at most one DimView is attached; if adding
     * fails, overlay is left null.
     */
    private void showOverlay() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }

        removeOverlay(wm);

        // TYPE_ACCESSIBILITY_OVERLAY exists from API 22; older systems fall back to TYPE_PHONE.
        int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        WindowManager.LayoutParams viewLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        viewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(dm);
        // A square as large as the longest side covers the screen in either orientation, e.g. a
        // 1080x2400 display gives a 2400x2400 window.
        int maxDim = Math.max(dm.heightPixels, dm.widthPixels);
        viewLayoutParams.height = maxDim;
        viewLayoutParams.width = maxDim;

        overlay = new DimView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Errors are caught as well as exceptions, so a failure here only logs and the
                // overlay is still added.
                overlay.setForceDarkAllowed(false);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        // Runs before addView so the view is attached with the clamped, stored level already
        // applied.
        setDimLevel(dimLevel);
        try {
            wm.addView(overlay, viewLayoutParams);
        } catch (Exception | Error e) {
            overlay = null;
        }
    }

    private void hideOverlay() {
        removeOverlay((WindowManager) getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Clears overlay whether or not removeView succeeds, so a later showOverlay never reuses a
     * stale view.
     */
    private void removeOverlay(WindowManager wm) {
        if (wm == null) {
            return;
        }
        if (overlay != null) {
            try {
                wm.removeView(overlay);
                overlay = null;
            } catch (Exception e) {
                overlay = null;
            }
        }
    }

    /**
     * Clamps to 0..100, stores the level, and passes 255 - 255*level/100 using integer division:
     * 70 gives 255 - 178 = 77, 0 gives 255 and 100 gives 0. With no overlay only the stored level
     * changes.
     */
    private void setDimLevel(int dlevel) {
        if (dlevel < 0) {
            dlevel = 0;
        } else if (dlevel > 100) {
            dlevel = 100;
        }
        dimLevel = dlevel;
        if (overlay != null) {
            overlay.setAlpha(255 - 255 * dlevel / 100);
        }
    }

    @Override
    protected void onServiceConnected() {
        Log.d("golf", "onServiceConnected");

        AccessibilityServiceInfo asi = getServiceInfo();
        // When the service info lacks the haptic feedback bit, the feedback type is replaced with
        // generic plus haptic and written back.
        if (asi != null && (asi.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) != AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
            asi.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC | AccessibilityServiceInfo.FEEDBACK_HAPTIC;
            setServiceInfo(asi);
        }

        super.onServiceConnected();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isOn = prefs.getBoolean("isOn", false);
        if (isOn) {
            // start dimscreenservice and restore the saved dim level
            Intent i = new Intent(this, DimScreenService.class);
            i.setAction("nu.mellera.brightness.pro.DUMMY");
            ContextCompat.startForegroundService(this, i);
            // Default 70 matches the field's initial value when nothing was saved under bb.
            dimLevel = prefs.getInt("bb", 70);
            showOverlay();
        } else {
            Intent i = new Intent(this, DimScreenService.class);
            i.setAction("nu.mellera.brightness.pro.STOP");
            startService(i);
        }

        commandReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Messages are comma-separated, a command then an optional level, e.g. val,40;
                // unknown commands fall through the switch and do nothing.
                String s = intent.getStringExtra("msg");
                Log.d("golf", "s = " + s);
                if (s != null) {
                    String cmd[] = s.split(",");
                    // A missing level, as in a bare on, or a non-numeric one throws before any
                    // pref or overlay change and is caught below.
                    try {
                        switch (cmd[0]) {
                            case "val": {
                                int level = Integer.parseInt(cmd[1].trim());
                                prefs.edit().putBoolean("isOn", true).apply();
                                dimLevel = level;
                                // A view with no window token is not attached, so it is rebuilt;
                                // an attached one only gets its alpha changed.
                                if (overlay == null || overlay.getWindowToken() == null) {
                                    // start overlay
                                    showOverlay();
                                } else {
                                    setDimLevel(dimLevel);
                                }
                                break;
                            }
                            case "on": {
                                // Unlike val, on always rebuilds the overlay even when one is
                                // already attached.
                                int level = Integer.parseInt(cmd[1].trim());
                                dimLevel = level;
                                prefs.edit().putBoolean("isOn", true).apply();
                                showOverlay();
                                break;
                            }
                            case "off":
                                hideOverlay();
                                prefs.edit().putBoolean("isOn", false).apply();
                                break;
                        }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        Log.d("golf", "ignoring malformed message");
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("nu.mellera.brightness.pro.acc");
        // From API 33, RECEIVER_NOT_EXPORTED limits these commands to broadcasts from this app.
        // Below that, senders need the app's own signature permission from the manifest.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commandReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, intentFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        Log.d("golf", "registered receiver");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("golf", "onUnbind");
        // Pairs with the registration in onServiceConnected, which is where commandReceiver is
        // created.
        unregisterReceiver(commandReceiver);
        Intent i = new Intent(this, DimScreenService.class);
        i.setAction("nu.mellera.brightness.pro.STOP");
        startService(i);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // do nothing
    }

    @Override
    public void onInterrupt() {
        // do nothing
    }
}
