/*
 * Runs a caller-supplied processor on a background thread, with an optional blocking progress
 * dialog, and reports through CallBackReturnResult. start checks LibConfig and executes the task.
 * onPreExecute shows the dialog and calls ready, doInBackground repeats processor and
 * checkUnlockProcessor, and onPostExecute dismisses the dialog and calls complete or error.
 * running becomes true in start and false finishWaitTime ms after completion.
 */
package com.altavo.utils.Library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AsyncTaskUtils extends AsyncTask<String, String, Object[]> {
    /**
     * processor receives the key and value lists plus the previous output; what it returns feeds
     * the next round and finally complete. Error codes: 902 for ready, 903 for processor and 999
     * for the post step.
     */
    public interface CallBackReturnResult {
        void ready();
        String[] processor(String[] keyList, String[] valueList, String[] strings);
        boolean checkUnlockProcessor();
        void complete(Object[] result);
        void error(int caseFlag, String message);
    }

    private CallBackReturnResult callBack = null;
    private ProgressDialog progressDialog = null;

    private Context context = null;
    private boolean logEnabled = false;
    private boolean running = false;
    /**
     * Set by a throwing round, which also ends the loop; it makes onPostExecute report 903 instead
     * of complete.
     */
    private Exception processorError = null;

    private boolean delayAlertEnabled = false;
    private boolean backKeyCancelable = false;
    private String loadingMessage = "";
    private String[] contentParameterKeys = null;
    private String[] contentParameterValues = null;

    /**
     * Milliseconds between onPostExecute and running turning false.
     */
    private int finishWaitTime = 800;
    /**
     * Caps rounds at this value / 100, e.g. 1000 allows 10 rounds; a negative value allows
     * unlimited rounds.
     */
    private float excuteExitTimeMilli = 1000;

    private final String logTag = "[AsyncTaskUtils]";

    public AsyncTaskUtils(Context context) {
        // resetState sets context to null, so context is assigned only afterwards.
        resetState();
        this.context = context;
        if(this.logEnabled) Log.d(logTag, "[new AsyncTaskUtils]");
        LibConfig.create(context);
    }

    public AsyncTaskUtils setEnablePrintLog() {
        this.logEnabled = true;
        return this;
    }


    public boolean isRunning() {
        return running;
    }

    public AsyncTaskUtils setEnableDelayAlert() {
        this.delayAlertEnabled = true;
        return this;
    }

    public AsyncTaskUtils setEnableDelayAlertBackKeyCancel() {
        this.backKeyCancelable = true;
        return this;
    }

    public AsyncTaskUtils setLoadingAlertCommentTxt(String txt) {
        this.loadingMessage = txt;
        return this;
    }

    public AsyncTaskUtils setContentParameterKeyTxtList(String... keys) {
        // The new array is replaced at once; the caller's varargs array itself is stored.
        contentParameterKeys = new String[keys.length];
        contentParameterKeys = keys;
        return this;
    }

    public AsyncTaskUtils setContentParameterValueTxtList(String... values) {
        contentParameterValues = new String[values.length];
        contentParameterValues = values;
        return this;
    }

    public AsyncTaskUtils setFinishWaitTime(int millisecond) {
        this.finishWaitTime = millisecond;
        return this;
    }

    public AsyncTaskUtils setExcuteExitTimeMiliSecond(float miliSecond) {
        this.excuteExitTimeMilli = miliSecond;
        return this;
    }

    public AsyncTaskUtils setOnCallBackReturnResult(CallBackReturnResult callBackResult) {
        callBack = callBackResult;
        return this;
    }

    private void resetState() {
        if(logEnabled) Log.d(logTag, "[clear]");
        context = null;
        logEnabled = false;
        running = false;

        delayAlertEnabled = false;
        backKeyCancelable = false;
        loadingMessage = "";
        contentParameterKeys = null;
        contentParameterValues = null;

        finishWaitTime = 800;
        excuteExitTimeMilli = 1000;
    }

    /**
     * Throws when LibConfig is missing or rejects. An AsyncTask executes only once, so each run
     * needs a new instance.
     */
    public void start() {
        if(LibConfig.getIntance() == null || LibConfig.getIntance().isReject()) {
            String error = LibConfig.ERROR_MESSAGE;
            Log.e(logTag, error);
            throw new RuntimeException(error);
        } else {
            if(logEnabled) Log.d(logTag, "[open]");

            running = true;

            if(logEnabled) Log.d(logTag, "AsyncTaskUtils ... excute");
            this.execute();

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][onPreExecute]");

        if(delayAlertEnabled) {
            progressDialog = new ProgressDialog(context);

            if(logEnabled) Log.d(logTag, "[setOptionEnableDelayAlert]");

            progressDialog.setCancelable(backKeyCancelable);

            if(loadingMessage != null && loadingMessage.equals("") == false) {
                progressDialog.setMessage(loadingMessage);
            }

            if(progressDialog != null) {
                if(logEnabled) Log.d(logTag, "[progressDialog] show");
                progressDialog.show();
            }
        }

        // If ready throws, error 902 is sent and the dialog closed, but the background rounds
        // still run.
        try {

            if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][ready]");
            callBack.ready();
        }catch(Exception e) {
            if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][ready][Exception] " + e.toString());
            callBack.error(902, "onPreExecute fail ready : " + e.toString());
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected Object[] doInBackground(String... strings) {
        if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][doInBackground][catch]");
        float countProcessor = 0;
        boolean unLockYn;
        // Repeats the processor until it unlocks, the exit time passes or an error occurs
        do {
            // Starts as true so that an exception, which skips the assignment below, ends the
            // loop.
            unLockYn = true;
            try {
                strings = callBack.processor(
                    contentParameterKeys,
                    contentParameterValues,
                    strings
                );

                boolean unlocked = callBack.checkUnlockProcessor();
                // The 100 ms pause per round ties the round count to elapsed time for the exit
                // check.
                Thread.sleep(100);
                countProcessor++;
                unLockYn = unlocked;

            } catch(Exception e) {
                processorError = e;
            }
        } while(
            unLockYn == false
                && (excuteExitTimeMilli < 0 || countProcessor < excuteExitTimeMilli / 100)
        );

        if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][doInBackground][catchEnd] count : " + countProcessor);

        // Returns the last processor output; after an exception it is the output of the round
        // before.
        return strings;
    }

    @Override
    protected void onPostExecute(Object[] out) {
        super.onPostExecute(out);

        if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][onPostExecute] init.. ");

        try {

            if(delayAlertEnabled && progressDialog != null) {
                if(logEnabled) Log.d(logTag, "[progressDialog] dismiss");
                progressDialog.dismiss();
            }

            if(logEnabled) Log.d(logTag, "[AsyncTaskUtils][onPostExecute] return");
            if(processorError != null) {
                callBack.error(903, "doInBackground fail processor : " + processorError.toString());
            } else {
                callBack.complete(out);
            }

        }catch(Exception e) {
            if(logEnabled) Log.d(logTag, "[onPostExecute][error]");

            callBack.error(999, e.toString());
        }finally {
            // Built on the UI thread, where onPostExecute runs, so running becomes false there
            // after the wait; isRunning stays true until then.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(logEnabled) Log.d(logTag, "[handleMessage][complete]");
                    running = false;
                }
            };
            handler.sendEmptyMessageDelayed(0, finishWaitTime);

            if(delayAlertEnabled && progressDialog != null && progressDialog.isShowing()) {
                if(logEnabled) Log.d(logTag, "[progressDialog] dismiss");
                progressDialog.dismiss();
            }
        }
    }

}
