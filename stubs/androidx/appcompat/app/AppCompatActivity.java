/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves in a form
 * this build can use: a platform Activity plus the permission request that MainActivity makes.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class AppCompatActivity extends Activity {

    private static final int PERMISSION_REQUEST = 0xAC;

    /**
     * Only one callback is kept, so a later registration replaces an earlier one, unlike androidx,
     * which keeps each registration apart.
     */
    private ActivityResultCallback<Boolean> permissionCallback;

    public ActivityResultLauncher<String> registerForActivityResult(
            ActivityResultContracts.RequestPermission contract, ActivityResultCallback<Boolean> callback) {
        permissionCallback = callback;
        return new ActivityResultLauncher<String>() {
            @Override
            public void launch(String permission) {
                requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && permissionCallback != null) {
            permissionCallback.onActivityResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
