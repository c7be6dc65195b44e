/*
 * Quick Settings tile that mirrors and toggles dimming through the "isOn" preference it shares
 * with MainActivity. While the tile is listening, a Handler polls every 500 ms, and updateTile
 * rewrites the icon and state only when they disagree with the preference. A click starts or stops
 * DimScreenService, writes the new value and refreshes the tile at once. Polling is cancelled when
 * listening stops, when the tile is removed and when the service is destroyed.
 */
package nu.mellera.brightness;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class MyTileService extends TileService {

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the service.
     */
    Handler handler = new Handler();
    /**
     * Reposts itself after each run, keeping one 500 ms poll going until removeCallbacks ends it.
     */
    Runnable refreshRunnable = new Runnable() {
        public void run() {
            Log.d("tile", "run()");
            updateTile();
            if(handler != null)
                handler.postDelayed(this, 500);
        }
    };

    private void updateTile() {
        Tile tile = this.getQsTile();
        // Writes happen only on a mismatch. On with an active tile, or off with an inactive one,
        // returns early, so most polls change nothing.
        boolean isDimOn = isDimOn();
        //if dim is on and icon is active then do nothing
        if(isDimOn && (tile.getState() == Tile.STATE_ACTIVE))
            return;

        //if dim is off and tile is inactive then do nothing
        if(!isDimOn && (tile.getState() == Tile.STATE_INACTIVE))
            return;

        Log.d("tile", "updateTile()");

        if (isDimOn) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_on));
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_off));
            tile.setState(Tile.STATE_INACTIVE);
        }
        // Changes to the Tile object appear only after updateTile() is called.
        tile.updateTile();
    }

    /**
     * @return true if dimmer is on
     */
    public boolean isDimOn() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing value reads as off here, while MyReceiver treats a missing value as on.
        return sharedPreferences.getBoolean("isOn", false);
    }

    @Override
    public void onClick() {
        Log.d("tile", "onClick");
        Tile tile = this.getQsTile();
        //if dimscreen is active, then we Stop it
        boolean isDimOn = isDimOn();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // The STOP action goes through startForegroundService first and plain startService as a
        // fallback. If both fail, the failure is ignored and isOn is still written false.
        if (isDimOn) {
            //stop screen dim service.
            Intent intent = new Intent(MyTileService.this, DimScreenService.class);
            intent.setAction("nu.mellera.brightness.pro.STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception ex) {
                try {
                    startService(intent);
                } catch (Exception ein) {
                    //do nothing
                }
            }
            shared.edit().putBoolean("isOn", false).apply();
        } else {
            // The start call has no try/catch, so if it throws, isOn is not set true.
            ContextCompat.startForegroundService(MyTileService.this, new Intent(this, DimScreenService.class));
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // The service's "stopped" notification is cleared when dimming is turned on from
                // the tile.
                mNotificationManager.cancel(DimScreenService.STOPPED_NOTIFICATION_ID);
            }
            shared.edit().putBoolean("isOn", true).apply();
        }
        // Refreshes right away from the value just written instead of waiting for the next poll.
        updateTile();
        super.onClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler != null)
            handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("tile", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStartListening() {
        // Any earlier poll is removed first, so repeated onStartListening calls keep a single
        // chain running.
        handler.removeCallbacks(refreshRunnable);
        Log.d("tile", "onStartListening isRunning = " );
        updateTile();
        super.onStartListening();
        handler.postDelayed(refreshRunnable, 500);
    }

    // Called when your app can no longer update your tile.
    @Override
    public void onStopListening() {
        Log.d("tile", "onStopListening()");
        if(handler != null)
            handler.removeCallbacks(refreshRunnable);
        super.onStopListening();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        if(handler != null)
            handler.removeCallbacks(refreshRunnable);
    }

}
