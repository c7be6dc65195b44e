/*
 * Stand-in for androidx.appcompat's AlertDialog and its Builder, standing on the platform
 * android.app.AlertDialog. The Builder's members keep the short names that the app calls.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int iconId;
        private int layoutId;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title. */
        public Builder k(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Icon resource. */
        public Builder f(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** Layout resource shown as the dialog's view. */
        public Builder l(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /** Whether back and outside touches cancel it. */
        public Builder d(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Positive button. */
        public Builder i(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (iconId != 0)
                dialog.setIcon(iconId);
            if (layoutId != 0)
                dialog.setView(LayoutInflater.from(context).inflate(layoutId, null));
            dialog.setCancelable(cancelable);
            if (positiveText != null)
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            return dialog;
        }
    }
}
