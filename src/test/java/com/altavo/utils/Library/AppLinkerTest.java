/*
 * Robolectric tests for AppLinker. Push and link intents are queued through the static
 * isExcuteActivity while no instance exists, and each excute() on an instance hands the next
 * queued entry to a recording callback. The recorder turns every callback into a string in events,
 * so whole call sequences can be compared at once. Each test starts from a freshly created
 * LocalMemory.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.go.melvetra.wato_monitoring.TestApps;

@RunWith(RobolectricTestRunner.class)
public class AppLinkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private final AppLinker.CallBackReturnResult recorder = new AppLinker.CallBackReturnResult() {
        public void updateBadgeCount(int count) { events.add("badge " + count); }
        public void clearNotification(String notifyId) { events.add("notify " + notifyId); }
        public void openMainPageViewer(String url) { events.add("mainViewer " + url); }
        public void openMainPageBrowser(String url) { events.add("mainBrowser " + url); }
        public void openSubPageViewer(AppLinker.SUBPAGE_TYPE pageType, String url) { events.add("subViewer " + pageType + " " + url); }
        public void openSubPageBrowser(AppLinker.SUBPAGE_TYPE target, String url) { events.add("subBrowser " + target + " " + url); }
        public void error(String message) { events.add("error " + message); }
    };

    @Before
    public void setUp() {
        // behind the check: the store that create(context) would refuse
        LocalMemory.remove();
        LocalMemory.create(app, new String[0]);
    }

    /** Queues push data while no instance exists; the clock moves on so each entry gets its own key. */
    private void queuePush(String json) {
        assertTrue(AppLinker.isExcuteActivity(app, new Intent().putExtra("data", json)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private AppLinker linker() {
        return new AppLinker(app).setWebMainUrl("http://example.com/").setOnCallBackReturnResult(recorder);
    }

    @Test
    public void createLogsTheRefusalAndLeavesNoInstance() {
        // create(app) is refused for this package, so afterwards there is no instance and the
        // refusal message is the last log under the [AppLinker] tag.
        AppLinker.create(app);

        assertNull(AppLinker.getInstance());
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("[AppLinker]").get(ShadowLog.getLogsForTag("[AppLinker]").size() - 1);
        assertEquals(LibConfig.ERROR_MESSAGE, last.msg);
    }

    @Test
    public void queuedDataIsRoutedInOrderOnExcute() {
        queuePush("{\"control\":\"push\",\"action\":\"startpage\",\"linkurl\":\"example.com/main\","
                + "\"params\":\"[{\\\"k\\\":\\\"a\\\",\\\"v\\\":\\\"1\\\"}]\",\"badge_count\":\"3\",\"NOTIFY_ID\":\"7\"}");
        // A deep link is queued after the push; its mode=browser decides how it opens.
        assertTrue(AppLinker.isExcuteActivity(app, new Intent(Intent.ACTION_VIEW,
                Uri.parse("wato://link?control=weblink&action=startpage&linkurl=https://example.com/web&mode=browser"))));
        AppLinker linker = linker();

        linker.excute();
        assertEquals("[notify 7, badge 3, mainViewer http://example.com/main?&a=1]", events.toString());
        // Once a page has opened, chkWebMainUrl answers with that page instead of the URL passed
        // in.
        assertEquals("http://example.com/main?&a=1", linker.chkWebMainUrl("http://example.com/"));

        events.clear();
        // The second excute() takes the deep link; its https scheme is kept, and a ? is added even
        // though there are no parameters.
        linker.excute();
        assertEquals("[mainBrowser https://example.com/web?]", events.toString());
    }

    @Test
    public void subPageOpensAfterTheDelayByTargetAndMode() throws Exception {
        queuePush("{\"action\":\"subpage\",\"linkurl\":\"example.com/sub\",\"target\":\"_blank\",\"mode\":\"browser\"}");
        queuePush("{\"action\":\"subpage\",\"linkurl\":\"example.com/next\",\"target\":\"_self\",\"badge_count\":\"x\"}");
        AppLinker linker = linker().setChangeSubPageDelayTime(200);

        // The sub page waits out the 200 ms delay, so nothing is recorded right after excute().
        linker.excute();
        assertTrue(events.isEmpty());
        assertTrue(TestApps.awaitMain(() -> !events.isEmpty()));
        // Target _blank maps to BLANK_BLOWSER, and mode browser selects the browser callback.
        assertEquals("[subBrowser BLANK_BLOWSER http://example.com/sub?]", events.toString());

        events.clear();
        linker.excute();
        // The unparsable badge_count x is reported at once, before the delayed sub page opens.
        assertEquals("[error number conversion error]", events.toString());
        assertTrue(TestApps.awaitMain(() -> events.size() == 2));
        // Target _self maps to CURRENT_BLOWSER, and with no mode given the viewer callback is
        // used.
        assertEquals("subViewer CURRENT_BLOWSER http://example.com/next?", events.get(1));
    }
}
