/*
 * Stand-in for androidx.appcompat's AlertDialog and its Builder, standing on the platform
 * android.app.AlertDialog.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/**
 * This is a platform android.app.AlertDialog, unlike androidx, whose AlertDialog extends
 * AppCompatDialog and draws with the AppCompat theme.
 */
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

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** Layout resource shown as the dialog's view. */
        public Builder setView(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /** Whether back and outside touches cancel it. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public AlertDialog create() {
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
