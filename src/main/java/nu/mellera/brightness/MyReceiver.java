/*
 * Starts DimScreenService as a foreground service when a broadcast arrives, unless
 * AppUtils.isProInstalled reports true or the stored "isOn" flag is false.
 */
package nu.mellera.brightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //if pro version exists do nothing
        if(AppUtils.isProInstalled(context)) return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "isOn" counts as on here, so dimming starts when nothing was ever stored.
        if(sharedPreferences.getBoolean("isOn", true)) {
            Intent i = new Intent(context, DimScreenService.class);
            ContextCompat.startForegroundService(context, i);
        }
    }
}
