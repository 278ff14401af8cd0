/*
 * Runs a launcher start of the app under Robolectric and prints each step. It installs the
 * companion app, launches IntroActivity and grants whatever the activity asks for. It then prints
 * the stored device id and the activities started, and creates each started service in turn.
 */
package kr.go.melvetra.wato_monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The start, not a test: Robolectric plays the host, Android. A user taps the launcher icon and
 * allows the permissions; the app's log and what it starts are printed.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard output, so the app's own log lines appear among the
        // [host] lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        TestApps.installCompanion();
        System.out.println("[host] installed companion app " + TestApps.COMPANION);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        System.out.println("[host] launch " + launcher);
        // setup() drives the activity through create, start and resume, which is where a
        // permission request would come from.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("[host] permissions asked (code " + request.requestCode + "): " + Arrays.toString(request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            System.out.println("[host] user allows them all");
            // A new int array holds only zeros, and 0 is PERMISSION_GRANTED, so every requested
            // permission is reported as allowed.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("[host] device uuid stored: "
                + app.getSharedPreferences("melvetra_monitoring", Context.MODE_PRIVATE).getString("app.first.device_uuid", ""));

        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("[host] activity started: " + started);
        }
        System.out.println("[host] IntroActivity finishing: " + activity.isFinishing());

        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("[host] service started: " + started);
            Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            try {
                // Creates the service and delivers one start command with flags 0 and start id 1.
                Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
                System.out.println("[host] service created: " + serviceClass.getName());
            } catch (RuntimeException e) {
                // A failure is printed in the form of an Android crash log and ends the run, so
                // later services are not created.
                System.out.println("E/AndroidRuntime: FATAL EXCEPTION: main");
                System.out.println("E/AndroidRuntime: Process: " + app.getPackageName());
                System.out.println("E/AndroidRuntime: java.lang.RuntimeException: Unable to create service " + serviceClass.getName() + ": " + e);
                e.printStackTrace(System.out);
                return;
            }
        }
    }
}
