/*
 * Runs MainActivity under Robolectric through its launch intent and checks the screen's flows: the
 * overlay permission dialog and settings round trip, turning dimming on and off and moving the
 * level, replies from a real bound DimScreenService updating the controls, the agreement and
 * explanation dialogs before accessibility settings, and the in-app update flow driven by Google
 * Play's FakeAppUpdateManager through a shadow of AppUpdateManagerFactory. Each test opens the
 * activity afresh with open(), which fixes whether overlays may be drawn before the activity
 * starts.
 */
package nu.mellera.brightness;

import static nu.mellera.brightness.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = app();
    private final SharedPreferences prefs = prefs();

    private MainActivity open(boolean overlayPermission) {
        // Set before setup so the activity sees this permission state when it starts.
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        // Granted up front, so the activity starts with notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so dialogs shown at start are already up when open
        // returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Hands the app Google Play's own fake update manager, with an update on offer. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Kept static so a test can reach the fake the activity was given.
         */
        static FakeAppUpdateManager fake;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            fake = new FakeAppUpdateManager(context);
            // Offers an update with available version code 2.
            fake.setUpdateAvailable(2);
            return fake;
        }
    }

    @Test
    public void opensWithPermissionDialogWithoutOverlayPermission() {
        MainActivity activity = open(false);
        assertNotNull(activity.findViewById(R.id.radioButtonOn));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBarBrightness)).getMax());
        assertNotNull(activity.findViewById(R.id.level));
        assertTrue(activity.findViewById(R.id.accessibility_switch) instanceof Switch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The permission AlertDialog is up as soon as the activity opens.
        assertTrue(dialog.isShowing());
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        // no update on offer: the update flow is not started
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void permissionButtonStartsWatchAndGrantResumes() {
        MainActivity activity = open(false);
        // Enable starts the permission watch and opens overlay settings; the permission is granted
        // before that result returns.
        ShadowActivity.IntentForResult settings = clickEnable(activity);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isOn", false));
        // Nothing was saved, so the level is the default 70, shown as "70%" and passed to the
        // service as the "level" extra.
        assertEquals(70, prefs.getInt("bb", 0));
        assertEquals("70%", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DimScreenService.class.getName(), start.getComponent().getClassName());
        assertEquals(70, start.getIntExtra("level", -1));
    }

    @Test
    public void deniedPermissionSetsRestartAlarmAndShowsDialog() {
        MainActivity activity = open(false);
        ShadowActivity.IntentForResult settings = clickEnable(activity);
        // A cancelled result, with the permission still missing, schedules an alarm and shows
        // OverlayPermissionDialog.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OverlayPermissionDialog && dialog.isShowing());
    }

    private ShadowActivity.IntentForResult clickEnable(MainActivity activity) {
        // Presses the permission dialog's positive button; idle runs the posted work before
        // checking what was started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CheckPermissionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Request code 1102 marks the overlay settings result.
        assertEquals(1102, settings.requestCode);
        return settings;
    }

    @Test
    public void onOffAndLevelFromTheScreen() {
        MainActivity activity = open(true);
        SeekBar bar = activity.findViewById(R.id.seekBarBrightness);
        RadioGroup group = activity.findViewById(R.id.radioGroup);
        // On starts DimScreenService with the level 70, saves "isOn" and binds to the service
        // once.
        activity.findViewById(R.id.radioButtonOn).performClick();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DimScreenService.class.getName(), start.getComponent().getClassName());
        assertEquals(70, start.getIntExtra("level", -1));
        assertTrue(prefs.getBoolean("isOn", false));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Each seek bar move saves "bb", shows the percent and sends a widget update carrying it.
        bar.setProgress(40);
        assertEquals("40%", ((TextView) activity.findViewById(R.id.level)).getText().toString());
        assertEquals(40, prefs.getInt("bb", 0));
        assertEquals(40, lastBroadcast("android.appwidget.action.APPWIDGET_UPDATE").getIntExtra("curAlpha", -1));

        // Off clears "isOn", sends STOP and unbinds the connection.
        activity.findViewById(R.id.radioButtonOff).performClick();
        assertFalse(prefs.getBoolean("isOn", true));
        assertEquals(DimScreenService.ACTION_STOP, lastStartedService().getAction());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void serviceRepliesReachTheScreen() {
        // Created but not started; its binder is what the activity's binding reaches.
        ServiceController<DimScreenService> service = Robolectric.buildService(DimScreenService.class).create();
        // as on a device, a connection unbound before it is made is never reported
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Binding to DimScreenService hands over this instance's binder, so the activity's
        // messages and the service's replies pass between real objects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DimScreenService.class), service.get().onBind(null));
        MainActivity activity = open(true);
        RadioGroup group = activity.findViewById(R.id.radioGroup);
        SeekBar bar = activity.findViewById(R.id.seekBarBrightness);
        // The controller's instance gets start commands only from this test, so clicking On leaves
        // it not dimming yet.
        activity.findViewById(R.id.radioButtonOn).performClick();
        idle();

        // ADD raises the saved 70 to 80 and replies what 1 with 80, which moves the activity's
        // seek bar.
        service.withIntent(new Intent(DimScreenService.ACTION_ADD)).startCommand(0, 1);
        idle();
        assertEquals(80, bar.getProgress());
        // Moving the bar sends level 30 to the service, now dimming, which draws alpha 255 -
        // 7650/100 = 179.
        bar.setProgress(30);
        idle();
        assertEquals(179, alpha(overlays().get(0)));
        // STOP replies what 0, and the activity checks its Off button in answer.
        service.withIntent(new Intent(DimScreenService.ACTION_STOP)).startCommand(0, 2);
        idle();
        assertEquals(R.id.radioButtonOff, group.getCheckedRadioButtonId());
        assertFalse(prefs.getBoolean("isOn", true));
    }

    @Test
    public void accessibilitySwitchAsksForAgreementFirst() {
        MainActivity activity = open(true);
        Switch toggle = activity.findViewById(R.id.accessibility_switch);

        // The first click opens AgreementDialog; declining leaves the switch off and records no
        // agreement.
        toggle.performClick();
        AgreementDialog agreement = (AgreementDialog) ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.button_decline).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(AgreementDialog.hasAgreed(activity));

        // After agreeing, the agreement is saved and an explanation dialog with two images
        // follows.
        toggle.performClick();
        ((AgreementDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button_agree).performClick();
        idle();
        assertTrue(AgreementDialog.hasAgreed(activity));
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertNotNull(((ImageView) explanation.findViewById(R.id.image1)).getDrawable());
        assertNotNull(((ImageView) explanation.findViewById(R.id.image2)).getDrawable());
        // OK opens the system accessibility settings and closes the explanation.
        explanation.findViewById(R.id.button_ok).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(explanation.isShowing());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void availableFlexibleUpdateRunsTheFlow() {
        MainActivity activity = open(true);
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.fake;
        // With an update on offer, opening the activity starts the flow, so the confirmation is
        // already showing.
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        // Reports the update flow's result as request code 1103 accepted, after which the activity
        // shows a BrightnessDialog for progress.
        activity.onActivityResult(1103, Activity.RESULT_OK, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof BrightnessDialog && progress.isShowing());

        // the total is not known yet
        store.downloadStarts();
        // 3,000,000 of 12,000,000 bytes is 3,000,000 * 100 / 12,000,000 = 25 percent.
        store.setTotalBytesToDownload(12_000_000);
        store.setBytesDownloaded(3_000_000);
        assertEquals("25%", ((TextView) progress.findViewById(R.id.notification_percent)).getText().toString());
        store.downloadCompletes();
        assertTrue(store.isInstallSplashScreenVisible());
        // A failed install closes the progress dialog.
        store.installFails();
        assertFalse(progress.isShowing());
    }
}
