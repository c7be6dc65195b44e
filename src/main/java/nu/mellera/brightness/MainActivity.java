/*
 * Main screen that turns DimScreenService dimming on and off, sets its level, and walks the user
 * through the overlay, notification and accessibility permissions. The On/Off radio group calls
 * turnOn and turnOff, which start or stop the service and persist "isOn". The seek bar persists
 * the level under "bb" and forwards it over a Messenger once the service is bound. The service
 * replies through MessageHandler, whose what codes update the dimmed flag, the radio group and the
 * seek bar. onStart binds and attaches the radio listener, and onStop unregisters, unbinds and
 * detaches it. A flexible in-app update runs alongside, through onUpdateInfo, onActivityResult and
 * onInstallStateUpdated.
 */
package nu.mellera.brightness;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

    //region Messenger
    private boolean serviceBound;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the senders check
     * serviceBound before using it.
     */
    private Messenger serviceMessenger;
    /**
     * Handed to the service as replyTo in the what=2 registration message, so the service can post
     * to MessageHandler.
     */
    private final Messenger replyMessenger = new Messenger(new MessageHandler(this));

    /**
     * Static, with a weak reference, so queued service messages do not keep the activity alive.
     * Messages that arrive after the activity is collected are dropped.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        MessageHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            MainActivity activity = activityRef.get();

            if (activity == null)
                return;

            switch (msg.what) {
                // dim status reported by the service
                case 2:
                    activity.dimmed = msg.arg1 > 0;
                    break;

                // dimming was dismissed
                case 0:
                    // While the radio listener is attached, between onStart and onStop, this check
                    // runs turnOff. That persists isOn false, unbinds and stops the service.
                    if (activity.radioGroup != null)
                        activity.radioGroup.check(R.id.radioButtonOff);
                    break;

                // brightness level changed
                case 1:
                    // setProgress calls onProgressChanged even when the change does not come from
                    // the user. Once the seek bar listener is set, the level is therefore also
                    // persisted, sent to the service and broadcast for the widget.
                    if (activity.bar != null)
                        activity.bar.setProgress(msg.arg1);
                    break;
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            // The level shown comes from storage, 70 when unset. Because serviceBound is already
            // true, setProgress also sends this level to the service through the seek bar
            // listener.
            int currentLevel = prefs.getInt("bb", 70);
            String level = currentLevel + "%";
            if (levelText != null) {
                levelText.setText(level);
            }
            if (bar != null) {
                bar.setProgress(currentLevel);
            }
            // register our messenger for replies from the service
            Message message = Message.obtain(null, 2);
            try {
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (Exception ex){
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            // The listener is detached around check(), so marking On here does not call turnOn.
            // turnOn would otherwise send the stop broadcast and start the service again.
            if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != R.id.radioButtonOn) {
                dimmed = true;
                radioGroup.setOnCheckedChangeListener(null);
                radioGroup.check(R.id.radioButtonOn);
                radioGroup.setOnCheckedChangeListener(checkedChangeListener);
                if (prefs != null) {
                    prefs.edit().putBoolean("isOn", true).apply();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            serviceMessenger = null;
        }
    };

    private void bindDimService() {
        // BIND_AUTO_CREATE creates the service if it is not running. onWindowFocusChanged binds
        // with 0 instead, which only attaches to a running service.
        bindService(new Intent(this, DimScreenService.class), serviceConnection, BIND_AUTO_CREATE);
    }
    //endregion

    private SeekBar bar;
    private TextView levelText;
    private RadioGroup radioGroup;
    private SharedPreferences prefs;
    private SwitchCompat switchCompat;
    private OverlayPermissionDialog permissionDialog;
    private AlertDialog alertDialog;
    private boolean dimmed = false;

    /**
     * In app update manager
     */
    AppUpdateManager appUpdateManager = null;

    /**
     * The listener of the running update flow, unregistered when the activity is destroyed
     */
    private InstallStateUpdatedListener installStateListener;

    /**
     * Starts in app update check
     */
    private void startUpdateCheck() {
        // startUpdateCheck is called only from onCreate. Only a success listener is added, so a
        // failed info request does nothing.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener( appUpdateInfo -> {
            onUpdateInfo(appUpdateInfo);
        });
    }

    /**
     * Turns of dimming
     */
    private void turnOff() {
        // The order is persist, unbind, then send the STOP action, so the activity has released
        // its binding before the service is asked to stop.
        prefs.edit().putBoolean("isOn", false).apply();
        dimmed = false;
        unbindDimService();
        Intent intent = new Intent(MainActivity.this, DimScreenService.class);
        intent.setAction("nu.mellera.brightness.pro.STOP");
        startService(intent);
    }

    /**
     * Turns on dimming
     *
     * @param group: view
     */
    private void turnOn(RadioGroup group) {
        if(group == null)
            return;

        // Without overlay permission, the radio goes back to Off, which calls turnOff through the
        // attached listener. The permission dialog is shown and nothing is started.
        if (!AppUtils.hasOverlayPermission(MainActivity.this)) {
            group.check(R.id.radioButtonOff);
            showPermissionDialog();
        } else {
            prefs.edit().putBoolean("isOn",true).apply();
            dimmed = true;
            Intent intent = new Intent(MainActivity.this, DimScreenService.class);
            // The current seek bar value travels as the "level" extra; without a seek bar the
            // extra is left out.
            if (bar != null)
                intent.putExtra("level", bar.getProgress());

            // The StopService broadcast goes out just before the foreground start, the same
            // sequence resumeService uses.
            sendBroadcast(new Intent("nu.mellera.brightness.free.StopService"));
            ContextCompat.startForegroundService(MainActivity.this, intent);

            // Binding afterwards lets onServiceConnected register replyMessenger and push the
            // stored level.
            bindDimService();
        }
    }

    /**
     * Setup 'app' views
     */
    private void setupViews() {
        switchCompat = findViewById(R.id.accessibility_switch);

        if (switchCompat != null) {
            // This setChecked runs before the listener is attached, so it opens no dialog.
            switchCompat.setChecked(AppUtils.isAccessibilityServiceEnabled(MainActivity.this));

            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // A non-null tag marks a programmatic setChecked: the tag is cleared and no dialog
                // is shown. Callers set the tag, call setChecked, then clear the tag themselves,
                // because setChecked with an unchanged value never reaches this listener.
                if (buttonView.getTag() != null) {
                    buttonView.setTag(null);
                    return;
                }

                final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_accessibility);

                dialog.setOnShowListener(dialog1 -> {
                    try {
                        // The layout's default texts stay when the switch was turned on; turning
                        // it off swaps in the disabled title and message.
                        if (!isChecked) {
                            TextView title = dialog.findViewById(R.id.title);
                            TextView message = dialog.findViewById(R.id.message);
                            if (title != null)
                                title.setText(R.string.dialog_title_accessibility_disabled);
                            if (message != null)
                                message.setText(R.string.dialog_message_accessibility_disabled);
                        }

                        ImageView image1 = dialog.findViewById(R.id.image1);
                        ImageView image2 = dialog.findViewById(R.id.image2);

                        // Images load on show, after the dialog has its content view, so both
                        // ImageViews exist.
                        Glide.with(MainActivity.this)
                                .load(R.drawable.accessibility_step1)
                                .into(image1);

                        Glide.with(MainActivity.this)
                                .load(R.drawable.accessibility_step2)
                                .into(image2);

                        Button okButton = dialog.findViewById(R.id.button_ok);
                        okButton.setOnClickListener(view -> {
                            try {
                                // If the accessibility settings screen cannot be opened, this
                                // falls back to the general Settings screen and then to a toast.
                                // The dialog is dismissed only on the first path.
                                Intent myIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);
                                dialog.dismiss();
                            } catch (Exception e) {
                                try {
                                    Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(myIntent);
                                } catch (Exception ignore) {
                                    Toast.makeText(dialog.getContext(), "Please activate accessibility service manually.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Whatever happened in Settings, dismissing resyncs the switch with the real
                // service state. The tag guard keeps this from reopening the dialog.
                dialog.setOnDismissListener(dialog1 -> {
                    MainActivity.this.switchCompat = findViewById(R.id.accessibility_switch);
                    if (MainActivity.this.switchCompat != null) {
                        MainActivity.this.switchCompat.setTag(Boolean.TRUE);
                        MainActivity.this.switchCompat.setChecked(AppUtils.isAccessibilityServiceEnabled(MainActivity.this));
                        MainActivity.this.switchCompat.setTag(null);
                    }
                });

                // The accessibility dialog is shown only after the policy has been agreed to,
                // either earlier or through the AgreementDialog built here with cancelOnDecline
                // true.
                if(AgreementDialog.hasAgreed(MainActivity.this)) {
                    dialog.show();
                } else {
                    AgreementDialog agreementDialog = new AgreementDialog(this, R.string.policy_message, true);

                    agreementDialog.setListener(new AgreementDialog.AgreementListener() {
                        @Override
                        public void onAgree() {
                            dialog.show();
                        }

                        @Override
                        public void onDecline() {
                            // On decline, the switch is put back to the actual service state with
                            // the same tag guard as the dismiss listener.
                            MainActivity.this.switchCompat = findViewById(R.id.accessibility_switch);
                            if (MainActivity.this.switchCompat != null) {
                                MainActivity.this.switchCompat.setTag(Boolean.TRUE);
                                MainActivity.this.switchCompat.setChecked(AppUtils.isAccessibilityServiceEnabled(MainActivity.this));
                                MainActivity.this.switchCompat.setTag(null);
                            }
                        }
                    });

                    agreementDialog.show();
                }
            });
        }

        bar = findViewById(R.id.seekBarBrightness);
        levelText = findViewById(R.id.level);
        // The level is a percentage, 70 when nothing is stored. It is applied before the listener
        // is set, so no change callback fires.
        int currentLevel = prefs.getInt("bb", 70);

        String level = currentLevel + "%";
        if (levelText != null)
            levelText.setText(level);

        if (bar != null) {
            bar.setProgress(currentLevel);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sk, int progress, boolean b) {
                    // Messages go to the service only while bound; the label, the stored value and
                    // the widget broadcast update either way.
                    if (serviceBound) {
                        // pass the new brightness value to the service
                        Message message = Message.obtain(null, 1, progress, 0);
                        try {
                            serviceMessenger.send(message);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (Error err) {
                            err.printStackTrace();
                        }
                    }

                    String ps = progress + "%";
                    if (levelText != null)
                        levelText.setText(ps);
                    // Written on each progress change, so a drag from 70 to 40 stores each value
                    // it passes through.
                    prefs.edit().putInt("bb", progress).apply();
                    Intent intent = new Intent();
                    intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                    intent.putExtra("curAlpha", progress);
                    sendBroadcast(intent);
                }

                @Override
                public void onStartTrackingTouch(SeekBar sk) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sk) {
                }
            });
        }
    }

    //region update
    /**
     * Called when update info is ready
     * @param info : update info
     */
    private void onUpdateInfo(AppUpdateInfo info) {
        Log.d("golf", info.toString());
        // Only flexible updates are started; immediate-only updates and other availability states
        // do nothing. 1103 is the request code that onActivityResult checks.
        if (info.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE // Check for updates
                && info.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE)) { // Check for flexible update
            try {
                appUpdateManager.startUpdateFlowForResult(info, com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE, MainActivity.this, 1103);
            } catch (android.content.IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on update installation state changes
     * @param dialog : brightness dialog
     * @param state: current update state
     */
    private void onInstallStateUpdated(@Nullable BrightnessDialog dialog, @NonNull com.google.android.play.core.install.InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            // Multiplied before dividing so integer division keeps the percentage. For example,
            // 3,000,000 of 12,000,000 bytes gives 25. Skipped while the total is not known yet.
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytesToDownload = state.totalBytesToDownload();
            if(dialog != null && dialog.isShowing() && totalBytesToDownload > 0) {
                dialog.setPercent(bytesDownloaded * 100 / totalBytesToDownload);
            }
        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // completeUpdate is called only while the progress dialog is still showing.
            if(dialog != null && dialog.isShowing()) {
                completeUpdate();
            }
        } else if(state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Complete the update process
     */
    private void completeUpdate() {
        // appUpdateManager stays null until startUpdateCheck runs; failures from completeUpdate
        // are printed and otherwise ignored.
        if(appUpdateManager != null) {
            try {
                appUpdateManager.completeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    /**
     * Shows permission dialog
     */
    private void showPermissionDialog() {
        // The early return covers the OverlayPermissionDialog shown after a refused grant.
        // alertDialog keeps the latest dialog built here so that onStop can dismiss it.
        if (permissionDialog != null && permissionDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");
        builder.setIcon(R.drawable.permission_icon);
        builder.setView(R.layout.dialog_permission_needed);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.enable_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Below API 23 the button does nothing beyond closing the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // CheckPermissionService is started before the settings screen opens;
                    // onActivityResult stops it on API 23 to 25.
                    startService(new Intent(MainActivity.this, CheckPermissionService.class));
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    try {
                        // Request code 1102 routes the return from settings into the overlay
                        // branch of onActivityResult.
                        startActivityForResult(intent, 1102);
                    } catch(Exception ignore) {
                        Toast.makeText(MainActivity.this
                                , "Can't open settings. Please set permission manually."
                                , Toast.LENGTH_LONG).show();

                    }
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void resumeService() {
        // Views and listeners are rebuilt on every call, and this runs from onCreate and after
        // permission results.
        setupViews();
        //start dim screen service after user gives permission
        if (dimmed && !AppUtils.isServiceRunning(this, DimScreenService.class)
                && AppUtils.hasOverlayPermission(this)) {
            // The service starts only when dimming is wanted, it is not already running and
            // overlay permission is present, so repeated calls do not restart it.
            Intent intent = new Intent(MainActivity.this, DimScreenService.class);
            //need to put extra level
            if (bar != null)
                intent.putExtra("level", bar.getProgress());
            //run service
            //before start the service go a stop 
            sendBroadcast(new Intent("nu.mellera.brightness.free.StopService"));
            ContextCompat.startForegroundService(MainActivity.this, intent);
        }
    }

    private void unbindDimService() {
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                //do nothing
            }
            // Cleared even when unbindService throws. onServiceDisconnected is not called for an
            // ordinary unbind, so nothing else would reset the flag.
            serviceBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1103 is the update-flow code from onUpdateInfo; every other code, including 1102 from
        // the permission screen, takes the else branch.
        if (requestCode == 1103) {
            if (resultCode == RESULT_OK) {
                //result_ok
                try {
                    // The progress dialog shows at once and the install listener holds it. The
                    // listener is stored so onDestroy can unregister it.
                    BrightnessDialog dialog = new BrightnessDialog(this);
                    dialog.show();

                    InstallStateUpdatedListener listener = state -> {
                        onInstallStateUpdated(dialog, state);
                    };
                    installStateListener = listener;
                    appUpdateManager.registerListener(listener);
                } catch (Exception ignored) {
                } catch (Error ignored) {
                }
            }
        }else {
            // CheckPermissionService is stopped here only on API 23 to 25.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    stopService(new Intent(MainActivity.this, CheckPermissionService.class));
                } catch (Exception ignored) {
                } catch (Error ignored) {
                }
            }

            if(requestCode == 1102) {
                // A granted permission turns dimming on and resets the stored level to 70 before
                // resumeService starts the service.
                if (AppUtils.hasOverlayPermission(MainActivity.this)) {
                    dimmed = true;
                    prefs.edit()
                            .putBoolean("isOn", true)
                            .putInt("bb", 70).apply();

                    resumeService();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and above, a refused grant schedules MainActivity to relaunch
                        // with from_service set. If permission is present by then, onCreate stops
                        // any running service and marks dimming on at level 70.
                        final int RESTART_REQUEST_CODE = 15345;
                        //restart the app after the new permission is not given
                        Intent newIntent = new Intent(this, MainActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        newIntent.putExtra("from_service", true);
                        // FLAG_CANCEL_CURRENT replaces any pending restart with request code
                        // 15345. FLAG_IMMUTABLE is added from API 31, where a PendingIntent must
                        // declare its mutability.
                        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                        if (Build.VERSION.SDK_INT >= 31) {
                            flags |= PendingIntent.FLAG_IMMUTABLE;
                        }
                        PendingIntent pending =
                                PendingIntent.getActivity(this, RESTART_REQUEST_CODE, newIntent, flags);

                        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                        if (mgr != null) {
                            //wait with restart
                            final long restartWaitTime = 4000;// 4 seconds
                            // The trigger is wall-clock time plus 4000 ms, for example a
                            // currentTimeMillis of 1,000,000 gives 1,004,000. RTC does not wake a
                            // sleeping device.
                            mgr.set(AlarmManager.RTC, restartWaitTime + System.currentTimeMillis(), pending);
                        }
                        try {
                            permissionDialog = new OverlayPermissionDialog(this);
                            permissionDialog.show();
                        } catch (Exception ignored) {
                        } catch (Error ignored) {
                        }
                    } else {
                        // Below API 26, resumeService still rebuilds the views but starts no
                        // service without the permission.
                        resumeService();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // Without overlay permission, resumeService and so setupViews are not reached here. The
        // seek bar and switch listeners are set up only when a later resumeService runs.
        if (AppUtils.hasOverlayPermission(this)) {
            // from_service marks the launch scheduled in onActivityResult. A running service is
            // told to stop, and dimming is marked on with the level reset to 70 so resumeService
            // can start it.
            if (getIntent() != null && getIntent().getBooleanExtra("from_service", false)) {

                //First Stop service
                if (AppUtils.isServiceRunning(MainActivity.this, DimScreenService.class)) {
                    Intent intent = new Intent(MainActivity.this, DimScreenService.class);
                    intent.setAction("nu.mellera.brightness.pro.STOP");
                    startService(intent);
                }

                dimmed = true;
                prefs.edit()
                        .putBoolean("isOn", true)
                        .putInt("bb", 70).apply();
            }
            resumeService();
        }
        // The update check runs on every creation, whatever the permission state.
        startUpdateCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
        switchCompat = findViewById(R.id.accessibility_switch);

        if (switchCompat != null) {
            // The TRUE tag makes the switch listener skip this sync, and the tag is cleared
            // afterwards in case setChecked did not change the state.
            switchCompat.setTag(Boolean.TRUE);
            switchCompat.setChecked(AppUtils.isAccessibilityServiceEnabled(MainActivity.this));
            switchCompat.setTag(null);
        }

        radioGroup = findViewById(R.id.radioGroup);

        // Only one branch runs: the permission dialog, the notification permission request on API
        // 33 and above, or a bind when dimming is on.
        if (!AppUtils.hasOverlayPermission(MainActivity.this)) {
            showPermissionDialog();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            // The bind happens after the user answers, whether or not permission was granted, as
            // long as dimmed is set.
            ActivityResultLauncher<String> requestPermissionLauncher =
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                        if (dimmed) {
                            bindDimService();
                        }
                    });

            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else if(dimmed) {
            bindDimService();
        }

        // The radio listener is attached here and removed in onStop, so radio changes made while
        // stopped do not start or stop the service.
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            Message message = Message.obtain(null, 3);
            try {
                serviceMessenger.send(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
        }
        super.onStop();
        // The what=3 message above is sent before unbinding, while the binding still exists.
        unbindDimService();
        try {
            if (permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }

        // With the listener removed, a radio check from MessageHandler while stopped does not call
        // turnOff.
        radioGroup.setOnCheckedChangeListener(null);
    }

    @Override
    protected void onDestroy() {
        // Only the listener registered in onActivityResult is removed; nothing is unregistered if
        // no update flow started.
        if (appUpdateManager != null && installStateListener != null)
            appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When focus returns, for example after coming back from settings, a running service is
        // bound with flags 0. This attaches without creating the service, so onServiceConnected
        // refreshes the level and the radio state.
        if(hasFocus) {
            if (AppUtils.isServiceRunning(this, DimScreenService.class)) {
                bindService(new Intent(this, DimScreenService.class), serviceConnection, 0);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Empty and without a super call, so this two-argument variant saves nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, @Nullable PersistableBundle outPersistentState) {
    }

    private final RadioGroup.OnCheckedChangeListener checkedChangeListener
            = (group, checkedId) -> {
        // Other ids are ignored. The listener is attached in onStart and onServiceConnected and
        // removed in onStop.
        switch (checkedId) {
            case R.id.radioButtonOff:
                turnOff();
                break;

            case R.id.radioButtonOn:
                turnOn(group);
                break;
        }
    };


}
