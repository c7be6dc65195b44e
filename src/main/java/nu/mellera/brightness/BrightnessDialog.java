/*
 * A dialog that shows a percentage and can only be closed with its stop button. Back presses are
 * swallowed and cancelling is turned off in onCreate, so dismiss is reached only through
 * onCloseClicked.
 */
package nu.mellera.brightness;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

class BrightnessDialog extends Dialog {

    /**
     * Cached on the first setPercent call to avoid repeating the view lookup.
     */
    TextView percentView = null;

    public BrightnessDialog(Context context) {
        super(context);
    }

    @Override public void onBackPressed() {
        // Back presses are ignored
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    public void setPercent(long percent) {
        if (percentView == null)
           percentView = findViewById(R.id.notification_percent);

        percentView.setText(percent + "%");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dim_screen_dialog);
        setCancelable(false);
        findViewById(R.id.button_stop).setOnClickListener(v -> BrightnessDialog.this.onCloseClicked(v));
    }
}
