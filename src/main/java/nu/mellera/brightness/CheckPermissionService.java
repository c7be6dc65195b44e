package nu.mellera.brightness;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * A service that polls until the required permission is granted,
 * then brings the user back to MainActivity and stops itself.
 */


public class CheckPermissionService extends Service {

    private Runnable permissionCheck;
    private Handler handler;

    @Override
    public void onCreate() {
        // A Handler with no Looper argument uses the current thread's looper. onCreate runs on the
        // main thread, so the checks run there.
        handler = new Handler();

        permissionCheck = new Runnable() {
            @Override
            public void run() {
                if (AppUtils.hasOverlayPermission(CheckPermissionService.this)) {
                    Intent intent = new Intent(CheckPermissionService.this, MainActivity.class);
                    // A service needs NEW_TASK to start an activity. Adding CLEAR_TASK replaces
                    // any existing task with a fresh MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("from_service", true);
                    startActivity(intent);
                    stopSelf();
                } else {
                    // Polls every 300 ms with no limit, until the permission is granted or the
                    // service is stopped.
                    handler.postDelayed(permissionCheck, 300);
                }
            }
        };

        // The first check comes after 500 ms.
        handler.postDelayed(permissionCheck, 500);
    }

    @Override
    public void onDestroy() {
        // A stopped service polls no more.
        handler.removeCallbacks(permissionCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the service is not recreated, so polling ends.
        return START_NOT_STICKY;
    }


}
