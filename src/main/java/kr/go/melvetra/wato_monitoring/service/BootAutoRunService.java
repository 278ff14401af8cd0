/*
 * Broadcast receiver that shows a toast and starts MonitoringService, using startForegroundService
 * on API 26 and later. The intent's action is not checked, so any broadcast delivered here starts
 * the service.
 */
package kr.go.melvetra.wato_monitoring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class BootAutoRunService extends BroadcastReceiver {

    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Start when boot
        Toast.makeText(mContext, "Boot Complete", Toast.LENGTH_LONG).show();
        Intent serviceIntent = new Intent(context, MonitoringService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

}
