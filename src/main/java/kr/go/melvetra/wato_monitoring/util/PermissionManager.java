/*
 * Checks a set of runtime permissions and asks the user only for the ones not yet granted, using
 * one shared instance.
 */
package kr.go.melvetra.wato_monitoring.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private static PermissionManager instance = null;
    private Context mContext = null;

    /**
     * The context is replaced on every call, so checkPermissions uses whichever context was passed
     * last.
     */
    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager();
        }
        instance.mContext = context;
        return instance;
    }

    /**
     * 모두 허용되어 있으면 PERMISSION_GRANTED,
     * 아니면 없는 권한만 요청하고 PERMISSION_DENIED (결과는 Activity 의 onRequestPermissionsResult 로 온다)
     */
    public int checkPermissions(int requestCode, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // An empty permissions array also reaches this line and returns granted without asking.
        if (deniedPermissions.isEmpty()) {
            return PackageManager.PERMISSION_GRANTED;
        }

        // This cast needs the last context to be an Activity; the line runs only when some
        // permission is missing.
        ActivityCompat.requestPermissions((Activity) mContext, deniedPermissions.toArray(new String[0]), requestCode);
        return PackageManager.PERMISSION_DENIED;
    }
}
