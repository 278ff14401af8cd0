/*
 * Sends one HTTP GET or POST per instance on an AsyncTask and reports each stage through a
 * caller-supplied CallBackReturnResult. The caller chains setters for the URL, parameters, method
 * and logging, then calls request(). request() checks a static running flag that all instances
 * share before it executes. onPreExecute lets the callback inspect and replace the parameters on
 * the main thread. doInBackground form-encodes the parameters and collects the status, headers and
 * body, and onPostExecute clears the flag and routes the result to complete or error.
 */
package com.altavo.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP request builder: sends the parameters form-encoded off the main thread and reports
 * through CallBackReturnResult on the main thread.
 */
public class WebUtilsVer2 extends AsyncTask<String, String, Object[]> {
    /**
     * A started request calls init, ready and readyComplete before sending, then exactly one of
     * complete or error; a refused request gets only isRunning.
     */
    public interface CallBackReturnResult {
        void init(String[] params);
        ExchangeParameter ready(String[] params, ExchangeParameter exchangeParameter);
        boolean readyComplete();
        void isRunning();
        void complete(String[] returnHeaderStr, String returnResultStr);
        void error(int errType, String errStr);
        ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog);
    }

    /**
     * The request parameters handed to ready(). When readyComplete() answers true, the returned
     * object's keys and values replace them.
     */
    public static class ExchangeParameter {
        public String[] keys = null;
        public String[] values = null;
    }

    // One request at a time unless enableForceExcuteIsRunning() was called
    private static boolean running = false;

    /**
     * request() and every lifecycle step call this without a null check, so it must be set before
     * request().
     */
    private CallBackReturnResult callBack = null;
    private Context context = null;

    private boolean logEnabled = false;
    private boolean logDetailEnabled = false;
    private boolean forceExcuteEnabled = false;
    private boolean protocolPOST = false;
    private String requestComment = "";
    private String requestUrl = "";
    private String[] parameterKeys = new String[0];
    /**
     * Keys and values pair by index; if values has fewer entries than keys, encoding throws and
     * the caller gets error 999.
     */
    private String[] parameterValues = new String[0];

    private final String logTag = "[WebUtilsVer2]";

    public WebUtilsVer2(Context context) {
        this.context = context;
    }

    public WebUtilsVer2 setReqeustCommentStr(String comment) {
        this.requestComment = comment;
        return this;
    }

    public WebUtilsVer2 enablePrintLog() {
        this.logEnabled = true;
        return this;
    }

    public WebUtilsVer2 enablePrintLogDetail() {
        this.logDetailEnabled = true;
        return this;
    }

    public WebUtilsVer2 enableForceExcuteIsRunning() {
        this.forceExcuteEnabled = true;
        return this;
    }

    public WebUtilsVer2 enableProtocalPOST() {
        this.protocolPOST = true;
        return this;
    }

    public WebUtilsVer2 setReqeustUrlStr(String url) {
        this.requestUrl = url;
        return this;
    }

    public WebUtilsVer2 addParameters(String[] keys, String[] values) {
        this.parameterKeys = keys;
        this.parameterValues = values;
        return this;
    }

    public WebUtilsVer2 setOnCallBackReturnResult(CallBackReturnResult callBackResult) {
        callBack = callBackResult;
        return this;
    }

    /**
     * Each instance can execute only once, because AsyncTask rejects a second execute(); a refused
     * call reaches isRunning and never reaches init.
     */
    public void request() {
        if(running && forceExcuteEnabled == false) {
            if(logEnabled) Log.d(logTag, "[isRunning] " + requestComment);
            callBack.isRunning();
            return;
        }
        running = true;
        this.execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callBack.init(parameterValues);

        ExchangeParameter exchangeParameter = new ExchangeParameter();
        exchangeParameter.keys = parameterKeys;
        exchangeParameter.values = parameterValues;
        ExchangeParameter exchanged = callBack.ready(parameterValues, exchangeParameter);
        // The replacement applies only when readyComplete() answers true after ready returned a
        // non-null holder; otherwise the original arrays are sent.
        if(callBack.readyComplete() && exchanged != null) {
            parameterKeys = exchanged.keys;
            parameterValues = exchanged.values;
        }

        if(logEnabled) Log.d(logTag, "[request] " + requestComment + " : " + (protocolPOST ? "POST " : "GET ") + requestUrl);
    }

    @Override
    protected Object[] doInBackground(String... strings) {
        try {
            String query = "";
            // Example: keys {device_uuid, name} and values {uuid-1, a b} give
            // device_uuid=uuid-1&name=a+b, since URLEncoder turns spaces into plus signs.
            for(int i = 0; i < parameterKeys.length; i++) {
                if(i > 0) query += "&";
                query += URLEncoder.encode(parameterKeys[i], "UTF-8") + "=" + URLEncoder.encode(parameterValues[i], "UTF-8");
            }
            if(logDetailEnabled) Log.d(logTag, "[request][detail] " + requestComment + " : " + query);

            String url = requestUrl;
            if(protocolPOST == false && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if(protocolPOST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }

            int responseCode = conn.getResponseCode();
            List<String> headers = new ArrayList<String>();
            for(Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                String values = TextUtils.join(",", header.getValue());
                // The status line comes back under a null key, so it is stored bare; every other
                // header becomes Name: v1,v2.
                headers.add(header.getKey() == null ? values : header.getKey() + ": " + values);
            }

            // Responses of 400 and above are read from the error stream, which may be null, in
            // which case the body stays empty.
            InputStream is = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if(is != null) {
                byte[] buffer = new byte[1024];
                int count;
                while((count = is.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                is.close();
            }
            conn.disconnect();

            // onPostExecute reads these by position: Integer status, String[] headers, String
            // body.
            return new Object[] { responseCode, headers.toArray(new String[headers.size()]), body.toString("UTF-8") };
        } catch(Exception e) {
            return new Object[] { e };
        }
    }

    @Override
    protected void onPostExecute(Object[] out) {
        super.onPostExecute(out);
        // The flag is cleared before any callback runs, so complete or error can start a new
        // request without being refused.
        running = false;

        // Any exception from the background step maps to code 999, with the exception's toString
        // as the text.
        if(out[0] instanceof Exception) {
            if(logEnabled) Log.d(logTag, "[error] " + requestComment + " : " + out[0].toString());
            callBack.error(999, out[0].toString());
            return;
        }

        int responseCode = (Integer) out[0];
        String body = (String) out[2];
        if(logDetailEnabled) Log.d(logTag, "[response][detail] " + requestComment + " : " + responseCode + " " + body);

        // Codes below 400 go to complete with headers and body; 400 and above go to error with the
        // code and the body, for example error(404, "not found").
        if(responseCode < 400) {
            if(logEnabled) Log.d(logTag, "[complete] " + requestComment + " : " + responseCode);
            callBack.complete((String[]) out[1], body);
        } else {
            if(logEnabled) Log.d(logTag, "[error] " + requestComment + " : " + responseCode);
            callBack.error(responseCode, body);
        }
    }
}
