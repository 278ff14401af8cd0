/*
 * Downloads an APK from Global.URL_APP_DOWNURL plus a fixed file name, saves it in the external
 * storage download folder, then hands it to the system package installer. onCreate stores the live
 * instance and starts DownloadApp. While the task runs, a non-cancelable horizontal progress
 * dialog is shown. doInBackground returns the HTTP status code as a string, and onPostExecute uses
 * that code to choose between starting the installer and showing a failure toast. The activity
 * finishes in both outcomes, and onDestroy clears the stored instance.
 */
package kr.go.melvetra.wato_monitoring;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.go.melvetra.wato_monitoring.util.Global;

public class DownloadProgessDialogActivity extends Activity {

    /**
     * Serves as both the URL suffix and the saved file name, and onPostExecute rebuilds the same
     * path from it, so download and install always refer to one file.
     */
    private String ApkName = "dgs.apk"; // 저장할 파일 이름
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no download
     * screen is alive.
     */
    private static DownloadProgessDialogActivity instance = null;

    public static DownloadProgessDialogActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts requestWindowFeature before any content is set, so this call has to
        // stay near the start of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        instance = this;

        DownloadApp downloadApp = new DownloadApp();
        // The installer is started from this application context, which is why both install
        // intents add FLAG_ACTIVITY_NEW_TASK, since a non-activity context requires it.
        downloadApp.setContext(getApplicationContext());
        // The single argument arrives as params[0] in doInBackground.
        downloadApp.execute(Global.URL_APP_DOWNURL + ApkName); // 파일 다운로드를 시작합니다.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }


    /**
     * Swallowing Back, together with the non-cancelable dialog, keeps the screen up until
     * onPostExecute calls finish.
     */
    @Override
    public void onBackPressed() {
        //Back키 비활성화
    }

    /**
     * Runs the download on a worker thread and returns the HTTP status code as a string, or "0"
     * when any exception is thrown. Progress percentages travel as strings through
     * onProgressUpdate.
     */
    public class DownloadApp extends AsyncTask<String, String, String> {

        private ProgressDialog mProgressDialog;
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the outer activity rather than on the stored application context, because a
            // dialog needs an activity window.
            mProgressDialog = new ProgressDialog(DownloadProgessDialogActivity.this);
            mProgressDialog.setMessage(getString(R.string.str_app_download_start));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int nResponseCode = 0;

            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // The total size reported by the server; it is the divisor for the percentage
                // computed below.
                int nTotalSize = conn.getContentLength();
                int nRead = 0;

                byte bytes[] = new byte[1024];
                String rootPath = Environment.getExternalStorageDirectory() + "/download/";
                File fileDirectory = new File(rootPath);

                // Creates the download folder when it is absent; the boolean result is not
                // checked.
                fileDirectory.mkdirs();

                File fileOutput = new File(fileDirectory, ApkName);

                if (fileOutput.exists()) { //기존파일 있을경우 삭제
                    fileOutput.delete();
                }

                FileOutputStream fos = new FileOutputStream(fileOutput);
                InputStream is;

                // Codes from 200 to 399 are read from the normal stream and others from the error
                // stream, so the file is written in either case. onPostExecute then accepts only
                // "200".
                nResponseCode = conn.getResponseCode();
                if (200 <= nResponseCode && nResponseCode < 400) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                long total = 0;
                int count;
                int queryInt = 0;
                while ((count = is.read(bytes)) != -1) {
                    total += count;

                    // Percentage of bytes received so far. For example, 512000 of 1024000 bytes
                    // gives 50, which is sent as "50" and parsed back by onProgressUpdate.
                    long progress = (int) total * 100 / nTotalSize;
                    publishProgress("" + progress);

                    int progress2 = (int) total * 100 / nTotalSize;
                    if(progress2 % 10 == 0) {
                        if(queryInt != progress2) {
                            queryInt = progress2;
                        }
                    }
                    fos.write(bytes, 0, count);
                }

                while ((nRead = is.read(bytes)) != -1) {
                    fos.write(bytes, 0, nRead);
                }

                fos.close();
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
                // Any failure, whether connection, stream or file, reports "0", which
                // onPostExecute treats like any non-200 code.
                nResponseCode = 0;
            }
            return String.valueOf(nResponseCode);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.d("progress :: ",values[0]);
            // A ProgressDialog has a default maximum of 100, so the parsed percentage maps
            // directly onto the bar.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            // Only an exact "200" starts installation. Other 2xx and 3xx codes, even though their
            // body was saved from the normal stream, go to the failure branch.
            if (result.equals("200")) {
                mProgressDialog.dismiss();
                // From Android 7.0, file URIs may not be shared with other apps. The APK is
                // therefore exposed through a FileProvider content URI, whose authority must match
                // the provider declared for this app, and the installer gets read permission on
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/download/" + ApkName);
                    Uri apkUri = FileProvider.getUriForFile(context, "kr.go.melvetra.wato_monitoring.provider", file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // context는 Application Context이므로 새 태스크로 실행
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    DownloadProgessDialogActivity.this.finish();
                } else {
                    // Before Android 7.0, a plain file URI with the APK MIME type opens the
                    // installer through ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + ApkName)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    DownloadProgessDialogActivity.this.finish();
                }

            } else {
                // Failure path: the dialog closes, a toast reports the failure, and the screen
                // ends without trying to install.
                mProgressDialog.dismiss();
                Toast.makeText(DownloadProgessDialogActivity.this,getString(R.string.str_app_download_failed), Toast.LENGTH_SHORT).show();
                DownloadProgessDialogActivity.this.finish();
            }

            }
        }

    }
