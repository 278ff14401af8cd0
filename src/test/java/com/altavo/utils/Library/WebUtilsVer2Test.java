/*
 * Sends two WebUtilsVer2 requests to a local MonitoringServerStub. It shows a 404 reaching error,
 * and the shared running flag turning away a second request that is not forced.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.go.melvetra.wato_monitoring.TestApps;
import stubs.MonitoringServerStub;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsVer2Test {

    private final List<String> events = new ArrayList<>();

    private WebUtilsVer2 request(String url) {
        return new WebUtilsVer2(RuntimeEnvironment.getApplication())
                .setReqeustUrlStr(url)
                .addParameters(new String[]{"device_uuid"}, new String[]{"uuid-1"})
                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    public void init(String[] params) { events.add("init"); }
                    // ready returns null and readyComplete answers false, so the parameters are
                    // sent unchanged.
                    public WebUtilsVer2.ExchangeParameter ready(String[] params, WebUtilsVer2.ExchangeParameter exchangeParameter) { return null; }
                    public boolean readyComplete() { return false; }
                    public void isRunning() { events.add("isRunning"); }
                    public void complete(String[] returnHeaderStr, String returnResultStr) { events.add("complete " + returnResultStr); }
                    public void error(int errType, String errStr) { events.add("error " + errType + " " + errStr); }
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog) { return progressDialog; }
                });
    }

    @Test
    public void httpErrorReachesErrorAndAnUnforcedSecondRequestWaits() throws Exception {
        MonitoringServerStub server = new MonitoringServerStub(0, new File("."));
        try {
            // Forced, the first request starts whatever the flag holds, and then sets it.
            request(server.baseUrl() + "/app/download/missing.apk").enableForceExcuteIsRunning().request();
            // The second request finds the flag set and reports isRunning without sending
            // anything.
            request(server.baseUrl() + "/app/download/missing.apk").request();

            assertTrue(TestApps.awaitMain(() -> events.size() == 3));
            // The first request records init synchronously and the second records isRunning; the
            // 404 and its body then arrive through error.
            assertEquals("[init, isRunning, error 404 not found]", events.toString());
        } finally {
            server.stop();
        }
    }
}
