package nu.mellera.brightness;

import android.app.Activity;
import android.app.Dialog;

/**
 * Tells that dimming needs the overlay permission. Back or a touch outside closes it.
 */
class OverlayPermissionDialog extends Dialog {

    public OverlayPermissionDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_permission_needed);
        setCanceledOnTouchOutside(true);
    }
}
