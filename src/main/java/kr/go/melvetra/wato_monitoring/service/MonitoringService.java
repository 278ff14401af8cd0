/*
 * Foreground service whose notification shows whether the companion package has a running service;
 * every ten minutes it reports that status to the server and launches the package when it was
 * found not running. onCreate calls startInit, which loads the device UUID, builds the
 * notification and starts a one-second Timer acting as a countdown. The notification's update and
 * delete buttons send intents back to this service, and onStartCommand dispatches them. Update
 * opens DownloadProgessDialogActivity when a network is connected, and delete opens the system
 * uninstall screen for the companion package. The RemoteViews and builders built once are reused
 * by updateNotification to repost the notification under id 1.
 */
package kr.go.melvetra.wato_monitoring.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.altavo.utils.Library.LocalMemory;
import com.altavo.utils.Library.WebUtilsVer2;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.go.melvetra.wato_monitoring.DownloadProgessDialogActivity;
import kr.go.melvetra.wato_monitoring.R;
import kr.go.melvetra.wato_monitoring.util.Global;
import kr.go.melvetra.wato_monitoring.util.SharedPreferencesUtil;

public class MonitoringService extends Service {


    /**
     * Countdown in milliseconds, read and written only by the timer task. It starts at 600000 (ten
     * minutes) and drops by 1000 on each tick.
     */
    private long root_remaining_time = (10 * 60) * 1000;
    private TimerTask rootTimerTask = null;
    private Timer rootTimer = new Timer();
    /**
     * Action strings for the notification button intents, matched again in onStartCommand.
     */
    private String INTENT_APP_UPDATE = "intent.app.update";
    private String INTENT_APP_DELETE = "intent.app.delete";
    /**
     * Created in startForegroundService and reused by updateNotification, which therefore needs
     * startForegroundService to have run first.
     */
    private RemoteViews remoteViews = null;
    private NotificationCompat.Builder mNotification = null;
    private Notification.Builder mNotificationOver26 = null;
    private Notification mNotificationOver26Bulid = null;
    private NotificationManager mNotificationManager = null;
    private SharedPreferencesUtil mSharedPreferencesUtil = null;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalMemory.create(this);

        // Below API 26 the service goes foreground at once with an empty notification.
        // startForegroundService later replaces it under the same id 1; on API 26 and later, that
        // is the first startForeground call.
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(1, notification);
        }


        startInit();
        startForegroundService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying an action are dispatched; a restart with a null intent falls
        // straight through to the default return.
        if (intent != null && null != intent.getAction()) {
            if (intent.getAction().equals(INTENT_APP_UPDATE)) {
                if (getActiveNetworkInfo()) {
                    // Closing system dialogs collapses the notification shade, so the screen
                    // opened next is visible.
                    Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    getApplicationContext().sendBroadcast(closeIntent);

                    chkAppUpdate();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_network_disable), Toast.LENGTH_SHORT).show();
                }
            } else if (intent.getAction().equals(INTENT_APP_DELETE)) {
                Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(closeIntent);

                chkAppDelete();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Launches the companion package only if it is installed, then marks the notification as
     * running without checking again.
     */
    private void chkAppRunning() {
        boolean isInstalled = isPackageInstalled(getApplicationContext(), "kr.go.melvetra.wato");
        if (isInstalled) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("kr.go.melvetra.wato");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            updateNotification("Y");
        }
    }

    private void chkAppUpdate() {
        Intent notificationIntent = new Intent(getApplicationContext(), DownloadProgessDialogActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(notificationIntent);
    }

    private void chkAppDelete() {
        boolean isInstalled = isPackageInstalled(getApplicationContext(), "kr.go.melvetra.wato");
        if (isInstalled) {
            Uri packageURI = Uri.fromParts("package", "kr.go.melvetra.wato", null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.app_not_install), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is the only case
     * that returns false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private void startInit() {
        mSharedPreferencesUtil = new SharedPreferencesUtil(this);
        mSharedPreferencesUtil.init("melvetra_monitoring");
        Global.mDeviceData.device_uuid = mSharedPreferencesUtil.getDataString("app.first.device_uuid");

        // Builds the notification before the timer starts, so the builders exist when the timer
        // first calls updateNotification.
        startForegroundService();

        // ****************************************** 10분마다 앱 상태를 전송하는 타이머 로직
        class rootTimerTask extends TimerTask {
            @Override
            public void run() {
                System.out.println("root_remaining_time :: " + root_remaining_time);
                if (root_remaining_time <= 0) {
                    String status = getCheckAppStatus();
                    updateNotification(status);
                    sendAppStatus(Global.mDeviceData.device_uuid, status);
                    root_remaining_time = (10 * 60) * 1000;
                }
                root_remaining_time = root_remaining_time - 1000;
            }
        }

        rootTimerTask = new rootTimerTask();
        // No initial delay and a 1000 ms period. The task runs on the Timer's own thread, so
        // updateNotification and sendAppStatus are called from that thread.
        rootTimer.schedule(rootTimerTask, 0, 1000);
    }

    private String getCheckAppStatus() {
        String running = "N";
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans up to 1000 running service entries and returns "Y" if any of them matches the
        // companion package, otherwise "N".
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(1000);
        for (int i = 0; i < runningServices.size(); i++) {
            ComponentName service = runningServices.get(i).service;
            String className = service.getClassName();

            if (service.getPackageName().equals("kr.go.melvetra.wato")) {
                running = "Y";
            }

            if (className.equals("kr.go.melvetra.wato")) {
                running = "Y";
            }
        }

        return running;
    }

    /**
     * Returns true only when an active network exists and is connected; a null active network
     * yields false.
     */
    public boolean getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both the task and the Timer so ticks and reports stop after the service is
        // destroyed.
        if (rootTimerTask != null) {
            rootTimerTask.cancel();
            rootTimerTask = null;
        }

        if (rootTimer != null) {
            rootTimer.cancel();
            rootTimer = null;
        }
    }

    /**
     * Sets the status text for "Y" or "N" and leaves it unchanged for any other value. In every
     * case the notification is reposted under id 1, so the changed RemoteViews become visible.
     */
    void updateNotification(String status) {
        if (remoteViews != null) {
            if (status.equals("Y")) {
                remoteViews.setTextViewText(R.id.xml_notifi_status_txt, getString(R.string.app_running_enable));
            } else if (status.equals("N")) {
                remoteViews.setTextViewText(R.id.xml_notifi_status_txt, getString(R.string.app_running_disable));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, mNotificationOver26.build());
        } else {
            startForeground(1, mNotification.build());
        }
    }

    void startForegroundService() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_service_layout);

        Intent intent = new Intent(this, MonitoringService.class);
        intent.setAction(INTENT_APP_UPDATE);
        PendingIntent appUpdatePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentDelete = new Intent(this, MonitoringService.class);
        intentDelete.setAction(INTENT_APP_DELETE);
        PendingIntent appDeletePendingIntent = PendingIntent.getService(this, 1, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);

        // Taps on these buttons deliver the update and delete actions to onStartCommand.
        remoteViews.setOnClickPendingIntent(R.id.xml_notifi_app_update_btn, appUpdatePendingIntent); // remote view
        remoteViews.setOnClickPendingIntent(R.id.xml_notifi_app_delete_btn, appDeletePendingIntent); // remote view

        // The first status text comes from a fresh check, using the same "Y"/"N" mapping as
        // updateNotification.
        String appRunningStatus = getCheckAppStatus();
        if (appRunningStatus.equals("Y")) {
            remoteViews.setTextViewText(R.id.xml_notifi_status_txt, getString(R.string.app_running_enable));
        } else if (appRunningStatus.equals("N")) {
            remoteViews.setTextViewText(R.id.xml_notifi_status_txt, getString(R.string.app_running_disable));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later need a channel for every notification; creating a channel with an
            // existing id and the same values has no further effect, so rebuilding here is
            // harmless.
            NotificationChannel notificationChannel = new NotificationChannel("department_melvetra_monitoring_service_channel", "Service Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(new long[]{0L});
            notificationChannel.enableVibration(true);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            mNotificationOver26 = new Notification.Builder(getApplicationContext());
            mNotificationOver26.setChannelId("department_melvetra_monitoring_service_channel");

            mNotificationOver26.setSmallIcon(R.mipmap.ic_launcher)
                    .setVibrate(new long[]{0L})
                    .setContent(remoteViews)
                    .setContentIntent(pendingIntent);

            mNotificationOver26Bulid = mNotificationOver26.build();

            // Both branches use id 1, so every later startForeground call replaces this same
            // notification.
            startForeground(1, mNotificationOver26Bulid);
        } else {
            mNotification = new NotificationCompat.Builder(this);
            mNotification.setSmallIcon(R.mipmap.ic_launcher)
                    .setVibrate(new long[]{0L})
                    .setContent(remoteViews)
                    .setContentIntent(pendingIntent);
            startForeground(1, mNotification.build());

        }

    }


    /**
     * Posts device_uuid and app_running_status to Global.URL_APP_STATUS. For status "N", both
     * complete and error call chkAppRunning, so the launch attempt happens whether or not the
     * report reached the server.
     */
    public void sendAppStatus(String device_uuid, String appStatus) {
        String[] parameters = {"device_uuid", "app_running_status"};
        String[] args = {device_uuid, appStatus};
        new WebUtilsVer2(getApplicationContext())
                .setReqeustCommentStr("앱 상태정보 전송")
                .enablePrintLog()
                .enablePrintLogDetail()
                .enableForceExcuteIsRunning()
                .enableProtocalPOST()
                .setReqeustUrlStr(Global.URL_APP_STATUS)
                .addParameters(parameters, args)
                .setOnCallBackReturnResult(new WebUtilsVer2.CallBackReturnResult() {
                    @Override
                    public void init(String[] params) {
                    }

                    @Override
                    public WebUtilsVer2.ExchangeParameter ready(String[] params, WebUtilsVer2.ExchangeParameter exchangeParameter) {
                        return null;
                    }

                    @Override
                    public boolean readyComplete() {
                        return false;
                    }

                    @Override
                    public void isRunning() {
                    }

                    // HTTP 응답 완료 후
                    @Override
                    public void complete(String[] returnHeaderStr, String returnResultStr) {
                        if (appStatus.equals("N")) {
                            chkAppRunning();
                        }
                    }

                    // 접속오류 등
                    @Override
                    public void error(int errType, String errStr) {
                        if (appStatus.equals("N")) {
                            chkAppRunning();
                        }
                    }

                    @Override
                    public ProgressDialog catchLoadingAlertCustomOption(ProgressDialog progressDialog) {
                        // 로딩창 설정 가능
                        return progressDialog;
                    }
                })
                .request();
    }

}
