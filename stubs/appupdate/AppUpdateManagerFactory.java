/*
 * Stand-in for Google Play's in-app update factory (an app store, not rebuilt here).
 */
package appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
