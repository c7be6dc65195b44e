/*
 * Shows a policy dialog that cannot be cancelled. Agree records consent in the private preferences
 * file "acc_agree". Decline either cancels the dialog or finishes the owner activity's task,
 * depending on cancelOnDecline. The static hasAgreed reads the same flag, so callers can check it
 * before showing the dialog. The content view is inflated in onCreate, which runs on the first
 * show, so the message text is filled in only after super.show() returns.
 */
package nu.mellera.brightness;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

public class AgreementDialog extends AlertDialog {

    /**
     * Set to true only by onAgreeClick; it stays false after a decline.
     */
    public boolean agreed = false;
    Integer messageResId;
    boolean cancelOnDecline;
    private AgreementListener listener;

    public AgreementDialog(Activity activity, Integer messageResId, boolean cancelOnDecline) {
        super(activity);

        this.messageResId = messageResId;
        this.cancelOnDecline = cancelOnDecline;

        this.setOwnerActivity(activity);
    }

    /**
     * Interface to listen to agreement actions
     */
    public interface AgreementListener {
        void onAgree();
        void onDecline();
    }

    /**
     * Returns false for a null context; otherwise it reads the flag that onAgreeClick writes,
     * which is false when nothing was stored.
     */
    public static boolean hasAgreed(@Nullable Context c) {
        if(c == null)
            return false;

        return c.getSharedPreferences("acc_agree", Context.MODE_PRIVATE)
                .getBoolean("agree", false);

    }

    /**
     * Called by the Decline button
     */
    private void onDeclineClick(View v) {
        if(cancelOnDecline) {
            if(this.listener != null) {
                this.listener.onDecline();
            }

            this.cancel();
        } else {
            // With cancelOnDecline false, the dialog can only be left by agreeing or by this path.
            // finishAffinity closes the owner activity and those below it in its task that share
            // its affinity. When there is no owner, the dialog stays open.
            Activity a = this.getOwnerActivity();
            if(a != null)
                a.finishAffinity();
        }
    }

    /**
     * Called by the Agree button
     */
    private void onAgreeClick(View v) {
        // The flag is written with apply() before the listener runs. A hasAgreed call made from
        // onAgree already sees true through the in-memory preferences.
        this.getContext().getSharedPreferences("acc_agree", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("agree", true)
                .apply();

        this.agreed = true;
        if(this.listener != null) {
            this.listener.onAgree();
        }

        this.dismiss();
    }

    @Override
    public void onBackPressed() {
        // onCreate calls setCancelable(false), so the default Back handling does not close the
        // dialog.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_accessibility_policy);
        this.setCancelable(false);

        AppCompatButton button = this.findViewById(R.id.button_decline);
        if(button != null) {
            // When decline cancels instead of exiting, the button shows the platform Cancel
            // string.
            if (this.cancelOnDecline) {
                button.setText(android.R.string.cancel);
            }

            button.setOnClickListener(this::onDeclineClick);
        }

        View agreeButton = this.findViewById(R.id.button_agree);
        if(agreeButton != null) {
            agreeButton.setOnClickListener(this::onAgreeClick);
        }
    }

    @Override
    public void show() {
        super.show();

        // findViewById only finds the view once super.show() has run onCreate and set the content
        // view.
        AppCompatTextView textView = this.findViewById(R.id.policy_message);
        if (textView != null) {
            textView.setText(this.messageResId);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Sets the listener for this dialog
     * @param listener: listener
     */
    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }
}
