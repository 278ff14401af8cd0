/*
 * Startup screen that prepares device data, checks runtime permissions, and once all are granted
 * starts MonitoringService, launches the companion app and closes itself. onCreate creates a fresh
 * Global.mDeviceData and loads the stored device UUID through initSearchLocalMemory. If
 * requestPermission reports everything already granted, the service starts at once; otherwise
 * control continues in onRequestPermissionsResult. A denial shows a dialog that leads to the app's
 * settings page, and onActivityResult checks the permissions again when the user returns.
 * GetDevicesUUID runs only on those two later grant paths, so the immediate path in onCreate keeps
 * whatever UUID preferences already hold.
 */
package kr.go.melvetra.wato_monitoring;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import java.util.HashMap;
import java.util.UUID;

import kr.go.melvetra.wato_monitoring.service.MonitoringService;
import kr.go.melvetra.wato_monitoring.service.data.DeviceData;
import kr.go.melvetra.wato_monitoring.util.Global;
import kr.go.melvetra.wato_monitoring.util.PermissionManager;
import kr.go.melvetra.wato_monitoring.util.SharedPreferencesUtil;

public class IntroActivity extends Activity {

    /**
     * Request code for the app settings screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 200;
    /**
     * Request code handed to PermissionManager; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION_START = 100;
    private SharedPreferencesUtil mSharedPreferencesUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Replaced on each launch; its device_uuid is filled from preferences just below and read
        // later by MonitoringService.
        Global.mDeviceData = new DeviceData();
        mSharedPreferencesUtil = new SharedPreferencesUtil(this);

        initSearchLocalMemory();

        // When not everything is granted, startup halts here and resumes only from
        // onRequestPermissionsResult or onActivityResult.
        boolean isAllowed = requestPermission(REQUEST_CODE_FOR_PERMISSION_START);


        if (!isAllowed) {
            return;
        }
        startServiceApp();
    }

    private void startServiceApp() {
        Intent serviceIntent = new Intent(IntroActivity.this, MonitoringService.class);
        // A service started with startForegroundService must call startForeground within a few
        // seconds. MonitoringService does this while building its notification in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Main Activity의 Context에서 Background Service를 실행하려한다면
            // 아래와 같이 startForegroundService()를 호출해야한다.
            System.out.println("startForegroundService");
            this.startForegroundService(serviceIntent);
        } else {
            // Oreo 이전버전에서는 아래와 같이 하면된다.
            System.out.println("startService");
            this.startService(serviceIntent);
        }

        try {
            // getLaunchIntentForPackage returns null when that package is absent or has no
            // launcher activity. The resulting exception is caught, so the service still runs and
            // finish still happens.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("kr.go.melvetra.wato");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This screen has no content of its own and closes once the service and companion app are
        // started.
        finish();
    }

    private boolean requestPermission(int requestCode) {
        // These four permissions are checked as one group. The phone state permission is what lets
        // GetDevicesUUID read telephony identifiers.
        String[] permissionArr = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE
        };

        // PermissionManager returns a single combined state, and only PERMISSION_GRANTED counts as
        // allowed.
        int permissionState = PermissionManager.getInstance(this).checkPermissions(requestCode, permissionArr);

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_FOR_PERMISSION_START) {

            Log.d("gonet", "[PermissionManager] [requestPermission] onRequestPermissions : " + grantResults);
            // An empty result array does nothing: no service start and no dialog.
            if (grantResults.length > 0) {
                boolean isGranted = true;
                // Every entry must be granted; the scan stops at the first denial.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }

                if (isGranted) {
                    Log.d("gonet", "[PermissionManager] [requestPermission] 성공 : ");
                    // The UUID is committed to preferences before the service starts, so the
                    // service's startInit reads the new value.
                    GetDevicesUUID(this);
                    startServiceApp();
                } else {
                    Log.d("gonet", "[PermissionManager] [requestPermission] 거부 : ");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("앱 설정 화면에서 앱 권한을 모두 허용해 주셔야 서비스 이용이 가능합니다.")
                            .setCancelable(false)
                            .setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // The result returns to onActivityResult under
                                    // REQUEST_PERMISSION_SETTINGS, whatever the user changed on
                                    // that screen.
                                    startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                                }
                            })
                            .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closing here ends the activity without starting the service.
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permissions are checked again on return; if they are still not all granted, nothing
        // further happens and the screen stays open.
        if (requestCode == REQUEST_PERMISSION_SETTINGS && requestPermission(REQUEST_CODE_FOR_PERMISSION_START)) {
            GetDevicesUUID(this);
            startServiceApp();
        }
    }

    /**
     * Back is ignored, so the screen leaves only through finish.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds a device UUID from the telephony device id, SIM serial and ANDROID_ID, then commits
     * it under "app.first.device_uuid" in the "melvetra_monitoring" preferences, which
     * MonitoringService also reads. Concatenating with "" turns a null value into the text "null",
     * so hashing still works. A SecurityException is caught and leaves the stored value unchanged.
     */
    private void GetDevicesUUID(Context mContext) {
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            final String tmDevice, tmSerial, androidId;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // The high 64 bits are androidId's hash and the low 64 bits pack the device hash above
            // the serial hash. For example, hashes 5, 1 and 2 give high bits 5 and low bits
            // 0x0000000100000002.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

            SharedPreferences setting = getSharedPreferences("melvetra_monitoring", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();

            editor.putString("app.first.device_uuid", deviceUuid.toString());
            // commit writes synchronously, so the value is stored before the caller goes on to
            // startServiceApp.
            editor.commit();
            Global.mDeviceData.device_uuid = setting.getString("app.first.device_uuid", "");
            Log.d("device_uuid", Global.mDeviceData.device_uuid);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * A launch counts as the first when the stored "app.first.run" value is empty. It is then set
     * to "N" and the UUID key is seeded empty, so device_uuid stays empty until GetDevicesUUID
     * runs.
     */
    public void initSearchLocalMemory() {
        mSharedPreferencesUtil.init("melvetra_monitoring");
        String appFirstRun = mSharedPreferencesUtil.getDataString("app.first.run");
        if (appFirstRun.isEmpty()) { // ** 어플 최초 실행시 로직
            System.out.println("최초실행임");
            HashMap<String, String> map = new HashMap<>();
            map.put("app.first.run", "N");
            map.put("app.first.device_uuid", "");
            mSharedPreferencesUtil.putDatas(map);
            Global.mDeviceData.device_uuid = mSharedPreferencesUtil.getDataString("app.first.device_uuid");
        } else {
            System.out.println("최초실행이아님");
            Global.mDeviceData.device_uuid = mSharedPreferencesUtil.getDataString("app.first.device_uuid");
        }
    }
}
