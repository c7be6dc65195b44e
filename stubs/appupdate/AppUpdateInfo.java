/*
 * Stand-in for Google Play's in-app update info (an app store, not rebuilt here).
 */
package appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final int updateType;

    AppUpdateInfo(int updateType) {
        this.updateType = updateType;
    }

    /** Update availability. */
    public int c() {
        return updateType < 0 ? UpdateAvailability.UPDATE_NOT_AVAILABLE : UpdateAvailability.UPDATE_AVAILABLE;
    }

    /** Whether an update of that type is allowed. */
    public boolean a(int type) {
        return updateType >= 0 && type == updateType;
    }
}
