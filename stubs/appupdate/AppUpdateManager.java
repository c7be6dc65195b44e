/*
 * Stand-in for Google Play's in-app update manager (an app store, not rebuilt here). It answers
 * "no update" unless a test's own call to setAvailableUpdate offers one, and install states reach
 * the registered listeners only through a test's call to reportInstallState.
 */
package appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.play.core.install.InstallState;

import java.util.ArrayList;
import java.util.List;

import listener.InstallStateListener;

public class AppUpdateManager {

    /** The update type on offer, or -1 for none. */
    private static int availableUpdateType = -1;

    private final List<InstallStateListener> listeners = new ArrayList<>();
    private boolean completed;

    /** For tests: offers an update of the given type, or none with -1. */
    public static void setAvailableUpdate(int updateType) {
        availableUpdateType = updateType;
    }

    /** The update info. */
    public Task<AppUpdateInfo> b() {
        return new Task<>(new AppUpdateInfo(availableUpdateType));
    }

    /** Opens the store page for the request code, so the host answers in onActivityResult. */
    public void startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
    }

    /** Registers an install state listener. */
    public void a(InstallStateListener listener) {
        listeners.add(listener);
    }

    /** Unregisters an install state listener. */
    public void unregisterListener(InstallStateListener listener) {
        listeners.remove(listener);
    }

    /** Completes a downloaded update. */
    public void d() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** For tests: hands an install state to the registered listeners. */
    public void reportInstallState(InstallState state) {
        for (InstallStateListener listener : new ArrayList<>(listeners))
            listener.onStateUpdate(state);
    }
}
