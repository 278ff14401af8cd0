/*
 * Routes deep-link and push payloads, given as JSON, to page-opening callbacks. When no instance
 * exists, isExcuteActivity stores each payload in LocalMemory under a timestamp key and appends
 * that key to a comma-separated queue. Later, each excute() call takes the first queued key and
 * processes its entry. When an instance exists, the intent is processed at once. processData sets
 * state flags, builds URLs with appendParameters and calls CallBackReturnResult. Sub pages open
 * only after a delayed AsyncTask, and create must pass the LibConfig check before getInstance
 * returns an instance.
 */
package com.altavo.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class AppLinker {
    /**
     * Set only by create and cleared by remove; isExcuteActivity uses its nullness to choose
     * between queuing the payload and processing it immediately.
     */
    private static AppLinker sInstance;

    /**
     * clear runs before the reference is dropped, so the stored "appLinker.make" marker is gone
     * and the next queued payload starts a fresh store.
     */
    public static void remove() {
        Log.d("[AppLinker]", "___remove");
        if(sInstance != null) {
            sInstance.clear();
        }
        sInstance = null;
    }

    /**
     * Receives the results of processData; it is called directly from processData and from the
     * delayed sub-page task, so register it with setOnCallBackReturnResult before any payload is
     * processed.
     */
    public interface CallBackReturnResult {
        void updateBadgeCount(int count);
        void clearNotification(String notifyId);

        void openMainPageViewer(String url);
        void openMainPageBrowser(String url);
        void openSubPageViewer(SUBPAGE_TYPE pageType, String url);
        void openSubPageBrowser(SUBPAGE_TYPE target, String url);

        void error(String message);
    }

    private CallBackReturnResult callBack = null;

    /**
     * BLANK_BLOWSER is chosen only for the target "_blank"; any other target maps to
     * CURRENT_BLOWSER.
     */
    public enum SUBPAGE_TYPE { BLANK_BLOWSER, CURRENT_BLOWSER }
    /**
     * processData picks browser only for the exact mode text "browser"; any other present value
     * gives view, and an absent mode leaves null, which the open calls treat like view.
     */
    public enum MODE_TYPE { view, browser }

    private Context context = null;
    /**
     * Milliseconds slept before the dialog appears; one more fixed second follows, so the default
     * gives about 2000 + 1000 = 3000 ms before a sub page opens.
     */
    private int delayTime = 2000;
    private String mainUrlPrefix = "";
    private String delayMessage = "불러오는 중...";
    /**
     * Last start-page URL; chkWebMainUrl returns it while startPageFlag is set.
     */
    private String mainUrl = "";
    /**
     * Read when the delayed sub-page task finishes, so that task opens whatever value is current
     * at that moment.
     */
    private String subUrl = "";

    public static AppLinker getInstance() {
        return sInstance;
    }
    /**
     * LibConfig is created first; if it is missing or rejects, no instance is made and payloads
     * keep being queued. Repeated calls keep the first instance and its context.
     */
    public static void create(Context context) {
        Log.d("[AppLinker]", "___create");
        LibConfig.create(context);
        if(LibConfig.getIntance() == null || LibConfig.getIntance().isReject()) {
            Log.e("[AppLinker]", LibConfig.ERROR_MESSAGE);
            return;
        }
        if(sInstance == null) {
            sInstance = new AppLinker(context);
        }
    }
    /**
     * Returns true only when the payload was queued for later; a null intent or an intent handled
     * by a live instance gives false.
     */
    public static boolean isExcuteActivity(Context context, Intent intent) {
        boolean exeIntentFlag = false;
        if(intent == null) {
            Log.d("[AppLinker]", "no data...");
        }else {
            if (sInstance == null) {
                JSONObject json = new JSONObject();
                try {
                    final String action = intent.getAction();
                    // Each URI query parameter becomes a string field, e.g.
                    // "?action=startpage&linkurl=a.com" gives
                    // {"action":"startpage","linkurl":"a.com"}.
                    if (Intent.ACTION_VIEW.equals(action)) {
                        Log.d("[AppLinker]", "> catch.... weblink");
                        final Uri data = intent.getData();
                        Set<String> params = data.getQueryParameterNames();
                        for (String name : params) {
                            String value = data.getQueryParameter(name);
                            json.put(name, value);
                        }
                    }else {
                        Log.d("[AppLinker]", "> catch.... push");
                        // Other intents carry a JSON string in the "data" extra; if it is missing
                        // or malformed, the exception is logged and the empty object is still
                        // queued.
                        String data = intent.getStringExtra("data");
                        json = new JSONObject(data);

                    }
                } catch (Exception e) {
                    Log.d("[AppLinker]", "error parse getIntent..");
                }

                // Activity is not running yet: store the data under a unique key and queue it for excute()
                Log.d("[AppLinker]", ".................. not running Activity!!");
                // The millisecond time is the key, so two calls in the same millisecond share a
                // key and the later payload replaces the earlier one in the data map.
                String uniqueKey = String.valueOf(System.currentTimeMillis());

                if (LocalMemory.getInstance() == null) {
                    LocalMemory.create(context);
                }

                JSONObject dataJson = null;
                // The marker "Y" means a store already exists, so the saved map is loaded and the
                // key appended, e.g. queue "100," becomes "100,200,"; otherwise a new queue and
                // map are started.
                if (LocalMemory.getInstance().sync().isEmpty("appLinker.make") == false
                        && LocalMemory.getInstance().sync().call("appLinker.make").equals("Y")) {

                    String dataText = LocalMemory.getInstance().sync().call("appLinker.data");
                    try {
                        dataJson = new JSONObject(dataText);
                    } catch (Exception e) {
                        Log.d("[AppLinker]", "error : json obj data ");
                    }
                    String queueText = LocalMemory.getInstance().sync().call("appLinker.queue");
                    LocalMemory.getInstance().sync().save("appLinker.queue", queueText + uniqueKey + ",");

                } else {
                    LocalMemory.getInstance().sync().save("appLinker.make", "Y");
                    LocalMemory.getInstance().sync().save("appLinker.queue", uniqueKey + ",");
                    dataJson = new JSONObject();
                }

                try {
                    JSONObject rowObj = new JSONObject();
                    rowObj.put("data", json);
                    dataJson.put(uniqueKey, rowObj);

                } catch (Exception e) {
                    Log.d("[AppLinker]", "error : json row data ");
                    String queueText = LocalMemory.getInstance().sync().call("appLinker.queue");
                    String removeStr = uniqueKey + ",";
                    queueText = queueText.replace(removeStr, "");
                    LocalMemory.getInstance().sync().save("appLinker.queue", queueText);
                }

                // The queue gives the processing order, and this map holds each payload as {key:
                // {"data": payload}}.
                LocalMemory.getInstance().sync().save("appLinker.data", dataJson.toString());
                exeIntentFlag = true;

            } else {
                Log.d("[AppLinker]", ".................. running Activity!!");
                sInstance.processIntent(intent);
            }
        }

        return exeIntentFlag;
    }

    /**
     * Its fields mirror the keys processData reads; params is read as a JSON array string of
     * objects with "k" and "v".
     */
    public static class AppLinkerDirectData {
        public String control = "";
        public String action = "";
        public String target = "";
        public String linkurl = "";
        public String params = "";
        public String mode = "";
    }

    /**
     * Wraps the fields in the "data" extra of an action-less Intent, so they take the same
     * queue-or-process path as a push payload.
     */
    public static void putExcuteActivityDirectData(Context context, AppLinkerDirectData dataObj) {
        JSONObject json = new JSONObject();

        try {
            json.put("control", dataObj.control);
            json.put("action", dataObj.action);
            json.put("target", dataObj.target);
            json.put("linkurl", dataObj.linkurl);
            json.put("params", dataObj.params);
            json.put("mode", dataObj.mode);

        }catch(Exception e){
            Log.d("[AppLinker]", "... setExcuteActivityDirectData parsing error "+e.toString());
        }

        isExcuteActivity(context, new Intent().putExtra("data", json.toString()));
    }

    /**
     * LocalMemory is created here if needed, because every queue read and write in processIntent
     * goes through it.
     */
    public AppLinker(Context context) {
        Log.d("[AppLinker]", "AppLinker...");
        this.context = context;

        if(LocalMemory.getInstance() == null) {
            LocalMemory.create(this.context);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    public void excute() {
        // Each call takes at most one entry, the oldest queued key; further entries need further
        // calls.
        Log.d("[AppLinker]", "excute...");
        processIntent(null);
    }

    /**
     * Replaces the given URL with mainUrl only after a startpage payload has run since the last
     * resetFlags; otherwise the URL passes through unchanged.
     */
    public String chkWebMainUrl(String url) {
        if(startPageFlag == true) {
            Log.d("[AppLinker]", "chkWebMainUrl | url : " + url + " , change url : "+mainUrl);
            return mainUrl;
        }else {
            Log.d("[AppLinker]", "chkWebMainUrl | not change url : " + url);
            return url;
        }
    }
    /**
     * Removes only the marker key; the old queue and map stay in storage until the next queued
     * payload overwrites them. mainUrlPrefix and callBack are kept.
     */
    public void clear() {

        Log.d("[AppLinker]", "clear...");

        LocalMemory.getInstance().sync().clearKey("appLinker.make");

        delayTime = 2000;
        delayMessage = "불러오는 중...";
        mainUrl = "";
        subUrl = "";

        resetFlags();
    }

    /**
     * Stores only the scheme-less prefix used by appendParameters; chkWebMainUrl does not read it.
     */
    public AppLinker setWebMainUrl(String mainUrl) {
        this.mainUrlPrefix = mainUrl;
        return this;
    }

    public AppLinker setChangeSubPageDelayTime(int time) {
        delayTime = time;
        return this;
    }

    public AppLinker setChangeSubPageDelayMessage(String message) {
        delayMessage = message;
        return this;
    }

    public AppLinker setOnCallBackReturnResult(CallBackReturnResult returnResult) {
        callBack = returnResult;
        return this;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean pushFlag = false;
    /**
     * pushFlag and weblinkFlag come from "control", startPageFlag drives chkWebMainUrl, and
     * subPageFlag marks a subpage action.
     */
    private boolean weblinkFlag = false;
    private boolean startPageFlag = false;
    private boolean subPageFlag = false;

    /**
     * Runs at the start of each processIntent, so the flags describe only the latest payload.
     */
    private void resetFlags(){
        Log.d("[AppLinker]", "clearInit...");
        pushFlag = false;
        weblinkFlag = false;
        startPageFlag = false;
        subPageFlag = false;
    }

    private String appendParameters(String strInsertUrl, String strParams) {
        String urlPrefix = "";

        // The scheme is matched anywhere in the text, not only at its start.
        if(strInsertUrl.contains("http://") || strInsertUrl.contains("https://")) {
            urlPrefix = strInsertUrl;
        }else {
            urlPrefix = mainUrlPrefix + strInsertUrl;
        }

        // Guarantees a '?' so the "&k=v" pairs below follow the start of a query string.
        if(urlPrefix.contains("?") == false) {
            urlPrefix += "?";
        }

        String params = "";
        try {
            JSONArray arr = new JSONArray(strParams);
            for(int i = 0; i < arr.length(); i++){
                JSONObject paramObj = arr.getJSONObject(i);
                params += "&"+paramObj.getString("k") +"="+ paramObj.getString("v");
            }

        }catch (Exception e) {
            Log.d("[AppLinker]", "error parseParameter ... ");
        }

        return urlPrefix + params;
    }

    /**
     * A null intent means taking the next queued payload from LocalMemory; otherwise the intent
     * itself is parsed.
     */
    private void processIntent(Intent intent) {

        // Get Data
        Log.d("[AppLinker]", "process...");
        resetFlags();

        JSONObject dataJson = null;
        String uniqueKey = "";

        if(intent == null) {
            Log.d("[AppLinker]", "not running Activity data");
            if (LocalMemory.getInstance().sync().isEmpty("appLinker.make") == false
                    && LocalMemory.getInstance().sync().call("appLinker.make").equals("Y")) {

                String dataText = LocalMemory.getInstance().sync().call("appLinker.data");

                try {
                    dataJson = new JSONObject(dataText);

                } catch (Exception e) {
                    Log.d("[AppLinker]", "error : json obj data ");
                }


                String queueText = LocalMemory.getInstance().sync().call("appLinker.queue");
                try {
                    // Takes the first key, e.g. queue "100,200," gives key "100" and leaves
                    // "200,". An empty queue gives key "", whose lookup then fails and is logged.
                    String[] keys = queueText.split(",");
                    uniqueKey = keys[0];
                    String removeStr = uniqueKey + ",";
                    queueText = queueText.replace(removeStr, "");
                    LocalMemory.getInstance().sync().save("appLinker.queue", queueText);

                } catch (Exception e) {
                    Log.d("[AppLinker]", "error : null uniqueKey ");
                }
            }

            // Nothing is stored, or the stored map failed to parse, so there is nothing to
            // process.
            if(dataJson == null) {
                return;
            }

            Log.d("[AppLinker]", "init uniqueKey : " + uniqueKey);
            Log.d("[AppLinker]", "init json : " + dataJson.toString());

            // Excute Activity
            try {
                JSONObject obj = dataJson.getJSONObject(uniqueKey);
                Log.d("[AppLinker]", "_ obj : " + obj.toString());
                JSONObject dataObj = obj.getJSONObject("data");
                Log.d("[AppLinker]", "_ dataObj : " + dataObj.toString());
                processData(dataObj.toString());
            } catch (Exception e) {
                Log.d("[AppLinker]", "error : json row data ");
            } finally {
                // The entry is removed whether or not processing succeeded, so a failing payload
                // is not retried.
                dataJson.remove(uniqueKey);
                LocalMemory.getInstance().sync().save("appLinker.data", dataJson.toString());
                Log.d("[AppLinker]", "finally json : " + dataJson.toString());
            }

        }else {
            Log.d("[AppLinker]", "running Activity data");
            try {
                // For VIEW intents the query parameters replace the extra, just as
                // isExcuteActivity does.
                String rowData = intent.getStringExtra("data");
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    JSONObject json = new JSONObject();
                    for (String name : intent.getData().getQueryParameterNames()) {
                        json.put(name, intent.getData().getQueryParameter(name));
                    }
                    rowData = json.toString();
                }
                Log.d("[AppLinker]", "json row data : " + rowData);
                processData(rowData);
            }catch (Exception e) {
                Log.d("[AppLinker]", "error : json row data");
            }
        }
    }

    /**
     * Throws JSONException when rowData is not a JSON object; both call sites catch it.
     */
    private void processData(String rowData) throws JSONException {
        Log.d("[AppLinker]", "processData... "+rowData);
        JSONObject dataJson = new JSONObject(rowData);

        String control = "";
        // isNull is true for a missing key or JSON null, so absent fields fall back to "".
        if(dataJson.isNull("control") == false){
            control = dataJson.getString("control");
        }
        if (control.equals("push")) {
            pushFlag = true;
        }else if(control.equals("weblink")) {
            weblinkFlag = true;

        }

        String action = "";
        if(dataJson.isNull("action") == false){
            action = dataJson.getString("action");
        }

        if(dataJson.isNull("NOTIFY_ID") == false){
            String notifyId = dataJson.getString("NOTIFY_ID");
            Log.d("[AppLinker]", "_NOTIFY_ID : " + notifyId);
            callBack.clearNotification(notifyId);
        }

        if(dataJson.isNull("badge_count") == false){
            String badge_count = dataJson.getString("badge_count");
            try {
                // A non-numeric badge_count reports an error through the callback, and processing
                // continues with navigation.
                int badgeCount = Integer.parseInt(badge_count);
                Log.d("[AppLinker]", "_badge_count : " + badgeCount);
                callBack.updateBadgeCount(badgeCount);

            }catch (Exception e) {
                callBack.error("number conversion error");
            }

        }

        MODE_TYPE mode = null;
        if(dataJson.isNull("mode") == false){
            String modeText = dataJson.getString("mode");
            Log.d("[AppLinker]", "_mode : " + modeText);
            if (modeText.equals("browser")) {
                mode = MODE_TYPE.browser;
            } else {
                mode = MODE_TYPE.view;
            }
        }

        String params = "";
        if(dataJson.isNull("params") == false){
            params = dataJson.getString("params");
            Log.d("[AppLinker]", "_params : " + params);
        }

        if(action.equals("startpage")){ // main
            Log.d("[AppLinker]", "_startpage");

            if(dataJson.isNull("linkurl") == false){
                String linkurl = dataJson.getString("linkurl");
                if(linkurl.length() == 0) {
                    Log.d("[AppLinker]", "_linkurl : zero");
                }else {
                    if (linkurl.contains("http://") == false && linkurl.contains("https://") == false) {
                        linkurl = "http://" + linkurl;
                    }

                    if (linkurl.contains("?") == false) {
                        linkurl += "?";
                    }

                    Log.d("[AppLinker]", "_linkurl : " + linkurl);
                    // main
                    mainUrl = appendParameters(linkurl, params);
                    startPageFlag = true;
                    Log.d("[AppLinker]", "strWebMainUrl : " + mainUrl);

                    if(mode == MODE_TYPE.browser) {
                        callBack.openMainPageBrowser(mainUrl);
                    }else {
                        callBack.openMainPageViewer(mainUrl);
                    }

                }
            }

        }else if(action.equals("subpage")){ // sub
            Log.d("[AppLinker]", "_subpage");

            // The flag is set even without a usable linkurl; in that case subUrl keeps its
            // previous value, which the delayed task then opens.
            subPageFlag = true;
            if(dataJson.isNull("linkurl") == false) {
                String linkurl = dataJson.getString("linkurl");
                if(linkurl.length() == 0) {
                    Log.d("[AppLinker]", "_linkurl : zero");
                }else {
                    if (linkurl.contains("http://") == false && linkurl.contains("https://") == false) {
                        linkurl = "http://" + linkurl;
                    }
                    if (linkurl.contains("?") == false) {
                        linkurl += "?";
                    }

                    Log.d("[AppLinker]", "_linkurl : " + linkurl);
                    // sub
                    subUrl = appendParameters(linkurl, params);
                    Log.d("[AppLinker]", "strWebSubUrl : " + subUrl);
                }
            }

            // Without a target no sub page is opened, even when subUrl was built.
            if(dataJson.isNull("target") == false) {
                String target = dataJson.getString("target");
                Log.d("[AppLinker]", "_target : " + target);
                openSubPageWithDelay(mode, target);
            }

        }
    }

    // Waits for the delay, shows the progress dialog for a second, then opens the sub page
    private void openSubPageWithDelay(MODE_TYPE mode, String subTarget) {
        // Only doInBackground runs on a worker thread; the pre-execute, progress and post-execute
        // hooks run on the UI thread, which creates, shows and dismisses the dialog.
        new AsyncTask<String, String, String>() {
            private ProgressDialog progressDialog = null;

            // Sleeps delayTime, asks the UI thread to show the dialog, then sleeps one more
            // second, so the dialog stays up for about a second.
            protected String runDelayInBackground(String... params) {
                Log.d("[AppLinker]", "onLoadUrlSecondPageDelay _ running..."+"delay : " + delayTime);

                SystemClock.sleep(delayTime);
                publishProgress("1");
                SystemClock.sleep(1000);

                return null;
            }

            protected  void updateProgress(String... params) {

                super.onProgressUpdate(params);

                if(params[0].equals("1")) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return runDelayInBackground(params);
            }

            // Reads subUrl when the task finishes; "_blank" selects BLANK_BLOWSER, and mode
            // browser selects the browser callbacks over the viewer ones.
            protected void showSubPageResult(String s) {
                super.onPostExecute(s);

                Log.d("[AppLinker]", "onLoadUrlSecondPageDelay _ finish...");

                progressDialog.dismiss();
                if(subUrl.length() == 0) {
                    Log.d("[AppLinker]", "onLoadUrlSecondPageDelay _ strWebSubUrl zero");
                }else {
                    if(subTarget != null && subTarget.equals("_blank")) {
                        if(mode == MODE_TYPE.browser) {
                            callBack.openSubPageBrowser(SUBPAGE_TYPE.BLANK_BLOWSER, subUrl);
                        }else {
                            callBack.openSubPageViewer(SUBPAGE_TYPE.BLANK_BLOWSER, subUrl);
                        }

                    }else {
                        if(mode == MODE_TYPE.browser) {
                            callBack.openSubPageBrowser(SUBPAGE_TYPE.CURRENT_BLOWSER, subUrl);
                        }else {
                            callBack.openSubPageViewer(SUBPAGE_TYPE.CURRENT_BLOWSER, subUrl);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(String s) {
                showSubPageResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                Log.d("[AppLinker]", "onLoadUrlSecondPageDelay _ ready...");

                // Created before the background sleep starts but shown only when progress "1"
                // arrives.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(delayMessage);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                updateProgress(values);
            }
        }.execute();
    }
}
