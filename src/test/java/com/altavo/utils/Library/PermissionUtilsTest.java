/*
 * Tests PermissionUtils on a Robolectric activity with two permissions. When both are held it
 * completes without asking; when one is missing, only that one is requested, with code 100. A
 * denial then either shows a re-confirm alert or refuses, and every callback is recorded in
 * events.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE};

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> events = new ArrayList<>();

    private PermissionUtils permissionUtils() {
        return new PermissionUtils(activity)
                .addPermissionList(PERMISSIONS)
                .setOnCallBackReturnResult(new PermissionUtils.CallBackReturnResult() {
                    public void complete() { events.add("complete"); }
                    public void refuse() { events.add("refuse"); }
                });
    }

    @Test
    public void createIsRefusedByTheLicenceCheck() {
        assertEquals(LibConfig.ERROR_MESSAGE, assertThrows(RuntimeException.class, () -> PermissionUtils.create(activity)).getMessage());
    }

    @Test
    public void allHeldCompletes() {
        // Both permissions are granted up front, so no request reaches the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        permissionUtils().request();

        assertEquals("[complete]", events.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingAreRequestedAndADenialReConfirmsOrRefuses() {
        // Only the network-state permission is left missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionUtils permissionUtils = permissionUtils();

        permissionUtils.request();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE), Arrays.asList(request.requestedPermissions));
        // No callback fires while the system request is pending.
        assertTrue(events.isEmpty());

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With the auto re-confirm alert on, a denial shows the alert and still calls neither
        // callback.
        permissionUtils.onRequestPermissionsResult(100, request.requestedPermissions, denied);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(events.isEmpty());

        // With the alert disabled, the same denial goes straight to refuse.
        permissionUtils.disableAutoReConfirmAlert().onRequestPermissionsResult(100, request.requestedPermissions, denied);
        assertEquals("[refuse]", events.toString());
    }

    @Test
    public void onlyPermissionCheckNeverRequests() {
        // In check-only mode, missing permissions refuse at once and nothing is requested from the
        // activity.
        permissionUtils().enableOnlyPermissionCheckProcess().request();

        assertEquals("[refuse]", events.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
