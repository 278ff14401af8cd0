/*
 * Robolectric tests of how IntroActivity starts: the permission request it makes, what it writes
 * to the "melvetra_monitoring" preferences, and the dialog it shows after a denial. Each test
 * launches the activity through setupActivity. Whether the four permissions are granted before
 * launch, after launch, or only after a trip to the settings screen decides which path the
 * activity takes. The tests check the end of each path on the application's shadow: a started
 * MonitoringService, the companion app launched, and whether the activity is finishing.
 */
package kr.go.melvetra.wato_monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import kr.go.melvetra.wato_monitoring.service.MonitoringService;
import kr.go.melvetra.wato_monitoring.util.Global;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Order matters: one test compares the requested permissions as a list, and denyOne's result
     * array follows this order, so its second entry denies WRITE_EXTERNAL_STORAGE.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        // The file name and the keys read in the tests must match those the activity writes.
        return app.getSharedPreferences("melvetra_monitoring", Context.MODE_PRIVATE);
    }

    @Test
    public void launchWithoutPermissionsWritesFirstRunAndRequestsThem() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

        // On a first launch without permissions, app.first.run is already "N" and the stored
        // device uuid is still empty; a uuid is stored only once permissions are held.
        assertEquals("N", preferences().getString("app.first.run", null));
        assertEquals("", preferences().getString("app.first.device_uuid", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 100 is the request code that the later tests pass back to onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchWithPermissionsStartsServiceAndCompanion() {
        // Granting before setupActivity means the activity finds all four permissions at launch
        // and makes no request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The companion must be installed with a launcher activity, or the activity has no intent
        // to start for it.
        TestApps.installCompanion();

        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TestApps.COMPANION, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsGrantedStoresDeviceUuidAndStartsService() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        // The permissions are granted only after launch, so the launch still makes its request,
        // and the answer is then delivered by hand.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // entry reads as granted.
        int[] granted = new int[PERMISSIONS.length];

        activity.onRequestPermissionsResult(100, PERMISSIONS, granted);

        String uuid = preferences().getString("app.first.device_uuid", "");
        // 36 characters is the length of a UUID in its hyphenated 8-4-4-4-12 hex form.
        assertEquals(36, uuid.length());
        assertEquals(uuid, Global.mDeviceData.device_uuid);
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Answers the launch's permission request with one denial; returns the dialog that follows. */
    private AlertDialog denyOne(IntroActivity activity) {
        // This pops the permission request out of the queue, so the next
        // getNextStartedActivityForResult returns the settings intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission request
        int[] oneDenied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(100, PERMISSIONS, oneDenied);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void permissionDeniedShowsDialogToSettingsOrClose() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

        AlertDialog dialog = denyOne(activity);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // The positive button opens this package's app-details settings screen through
        // startActivityForResult, which lets the activity act when the user comes back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click left on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromSettingsWithPermissionsStartsService() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        denyOne(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granted while the user is on the settings screen, so the permissions are already held
        // when the result comes back.
        shadowOf(app).grantPermissions(PERMISSIONS);

        // The result code is RESULT_CANCELED, so starting the service here rests on the
        // permissions the activity finds, not on the code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(36, preferences().getString("app.first.device_uuid", "").length());
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
