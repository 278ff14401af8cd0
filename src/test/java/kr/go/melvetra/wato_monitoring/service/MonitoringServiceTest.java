/*
 * Robolectric tests of MonitoringService that work around onCreate, which a licence check refuses
 * with a RuntimeException carrying LibConfig.ERROR_MESSAGE. The other tests build the service
 * without creating it. They then call startForegroundService, onStartCommand with the update and
 * delete actions, or sendAppStatus directly. The notification's text is read by inflating its
 * RemoteViews. Status reports go to a local MonitoringServerStub that Global.URL_APP_STATUS is
 * pointed at; they arrive from a background thread, so TestApps.awaitMain polls the main looper
 * until the expected effect shows.
 */
package kr.go.melvetra.wato_monitoring.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.altavo.utils.Library.LibConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kr.go.melvetra.wato_monitoring.DownloadProgessDialogActivity;
import kr.go.melvetra.wato_monitoring.R;
import kr.go.melvetra.wato_monitoring.TestApps;
import kr.go.melvetra.wato_monitoring.util.Global;
import stubs.MonitoringServerStub;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null when a test starts no server, or after a test stops its own, so tearDown stops
     * each server at most once.
     */
    private MonitoringServerStub server = null;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A service built but not created: what lies behind the licence check of onCreate. */
    private MonitoringService builtService() {
        // get() gives the service object without calling onCreate, so the licence check never
        // runs; nothing that onCreate would set up exists.
        return Robolectric.buildService(MonitoringService.class).get();
    }

    private String notificationStatusText(MonitoringService service) {
        // Requires an earlier startForegroundService, since the content view is taken from the
        // last foreground notification; apply inflates the RemoteViews against the application so
        // its TextView can be read.
        View view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
        return ((TextView) view.findViewById(R.id.xml_notifi_status_txt)).getText().toString();
    }

    @Test
    public void createIsRefusedByTheLicenceCheck() {
        // create() runs onCreate, and the thrown message must equal the library's error message.
        assertEquals(LibConfig.ERROR_MESSAGE, assertThrows(RuntimeException.class, () -> Robolectric.buildService(MonitoringService.class).create()).getMessage());
    }

    @Test
    public void notificationShowsTheCompanionState() {
        MonitoringService service = builtService();
        service.startForegroundService();
        assertEquals(app.getString(R.string.app_running_disable), notificationStatusText(service));

        ActivityManager.RunningServiceInfo companion = new ActivityManager.RunningServiceInfo();
        companion.service = new ComponentName(TestApps.COMPANION, TestApps.COMPANION + ".MainService");
        // getRunningServices now returns one entry naming the companion's MainService, so the
        // rebuilt notification reports the companion as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(companion));
        service.startForegroundService();
        assertEquals(app.getString(R.string.app_running_enable), notificationStatusText(service));
    }

    @Test
    public void updateButtonOpensTheDownloadOrToastsWithoutNetwork() {
        MonitoringService service = builtService();

        service.onStartCommand(new Intent("intent.app.update"), 0, 1);
        // The first broadcast closes the system dialogs before the download activity is started.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(DownloadProgessDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no active network, the update action toasts and starts nothing; the null check
        // below holds because the first activity was already popped.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(new Intent("intent.app.update"), 0, 2);
        assertEquals(app.getString(R.string.app_network_disable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteButtonAsksToUninstallTheCompanionOrToasts() {
        MonitoringService service = builtService();

        // The companion is not installed yet, so the delete action only toasts.
        service.onStartCommand(new Intent("intent.app.delete"), 0, 1);
        assertEquals(app.getString(R.string.app_not_install), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        TestApps.installCompanion();
        service.onStartCommand(new Intent("intent.app.delete"), 0, 2);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + TestApps.COMPANION, delete.getDataString());
        // The flag is needed because the delete screen is started from a service rather than an
        // activity.
        assertTrue((delete.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void statusReportPostsBothParameters() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reads back the port actually
        // bound.
        server = new MonitoringServerStub(0, new File("."));
        Global.URL_APP_STATUS = server.baseUrl() + "/app/status";

        builtService().sendAppStatus("uuid-1", "Y");

        // Up to 200 tries of 50 ms each; received is a CopyOnWriteArrayList, so it can be read
        // here while the server's thread adds to it.
        assertTrue(TestApps.awaitMain(() -> !server.received.isEmpty()));
        Map<String, String> form = server.received.get(0);
        assertEquals("uuid-1", form.get("device_uuid"));
        assertEquals("Y", form.get("app_running_status"));
    }

    @Test
    public void statusNWithoutServerRelaunchesTheCompanion() throws Exception {
        TestApps.installCompanion();
        // The stub is started only to take a free port and is then stopped, so the status URL
        // points at a port where nothing listens and the post fails.
        server = new MonitoringServerStub(0, new File("."));
        Global.URL_APP_STATUS = server.baseUrl() + "/app/status";
        server.stop();
        server = null;
        MonitoringService service = builtService();
        // Puts up a notification first, so its text can be read after the relaunch.
        service.startForegroundService();

        service.sendAppStatus("uuid-1", "N");

        // peek leaves the intent queued, so the next line can still pop it and read its package.
        assertTrue(TestApps.awaitMain(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(TestApps.COMPANION, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(app.getString(R.string.app_running_enable), notificationStatusText(service));
    }
}
