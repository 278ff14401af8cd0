/*
 * Tests DownloadProgessDialogActivity against a local server. An apk that exists is saved to
 * external storage and handed to the package installer. A missing file or a broken response shows
 * the failure toast and finishes without starting any activity.
 */
package kr.go.melvetra.wato_monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import kr.go.melvetra.wato_monitoring.util.Global;
import stubs.MonitoringServerStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgessDialogActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MonitoringServerStub server;

    @Before
    public void setUp() throws Exception {
        // Serves files from a temporary folder; the download URL points at it before each test.
        server = new MonitoringServerStub(0, folder.getRoot());
        Global.URL_APP_DOWNURL = server.baseUrl() + "/app/download/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[5000];
        // Bytes 0 to 255 repeat, so a shifted or truncated copy fails the comparison.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), "dgs.apk").toPath(), apk);

        DownloadProgessDialogActivity activity = Robolectric.setupActivity(DownloadProgessDialogActivity.class);

        // The activity finishes on both success and failure, so waiting for that marks the end of
        // the download.
        assertTrue(TestApps.awaitMain(activity::isFinishing));
        File saved = new File(Environment.getExternalStorageDirectory(), "download/dgs.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent carries a content URI under the app's provider authority, with read
        // permission granted.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("kr.go.melvetra.wato_monitoring.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void assertDownloadFails() throws Exception {
        DownloadProgessDialogActivity activity = Robolectric.setupActivity(DownloadProgessDialogActivity.class);

        assertTrue(TestApps.awaitMain(activity::isFinishing));
        assertEquals(app.getString(R.string.str_app_download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingApkToastsFailureAndFinishes() throws Exception {
        // The folder is empty, so the server has no dgs.apk to serve.
        assertDownloadFails();
    }

    @Test
    public void connectionDroppedAfter200ToastsFailureAndFinishes() throws Exception {
        // A bare socket server sends a hand-written response, so the body can stop early.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // Reads the request once and ignores its content.
                    client.getInputStream().read(new byte[4096]);
                    // a 200 whose chunked body ends after 4 of its 1024 bytes
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\npart".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            // The socket picked a free port and is already bound before the activity starts, so
            // the download connection is accepted.
            Global.URL_APP_DOWNURL = "http://localhost:" + socket.getLocalPort() + "/app/download/";

            assertDownloadFails();
        }
    }
}
