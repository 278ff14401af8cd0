/*
 * Checks that a BOOT_COMPLETED broadcast shows the "Boot Complete" toast and starts
 * MonitoringService.
 */
package kr.go.melvetra.wato_monitoring.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootAutoRunServiceTest {

    @Test
    public void bootCompletedStartsTheMonitoringService() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so without this idle neither the toast nor
        // the started service would be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Boot Complete", ShadowToast.getTextOfLatestToast());
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
