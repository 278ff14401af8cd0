package com.altavo.utils.Library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime-permission flow: check, request, optionally the overlay permission, then report through
 * CallBackReturnResult. The host Activity must forward onRequestPermissionsResult and call
 * onResumeRequest from onResume, or the flow stalls.
 */
public class PermissionUtils {
    private static PermissionUtils instance = null;

    /**
     * complete() fires when every needed permission is held or the platform is below API 23.
     * refuse() fires on a denial or when the user closes a dialog.
     */
    public interface CallBackReturnResult {
        void complete();

        void refuse();
    }

    private CallBackReturnResult callback = null;
    private Context context = null;
    private String[] permissions = null;

    // Optional : Default false
    private boolean overlayPermissionRequired = false;
    // Optional : Default true
    private boolean autoReConfirm = true;
    // Optional : Default false
    private boolean printLog = false;
    // Helper
    private boolean waitingForSettings = false;
    // Optional : Default false
    private boolean onlyCheckPermission = false;

    // view text
    private String reConfirmComment = "앱 설정 화면에서 앱 권한을 모두 허용해 주셔야 서비스 이용이 가능합니다.";

    /**
     * context is cast to Activity in the check and request steps, so it must be an Activity.
     */
    public PermissionUtils(Context context) {
        this.context = context;
    }

    /**
     * create 메소드를 호출할때 여기서 초기화를 다 해줘요.
     */
    private void resetState() {
        // Runs on the previous instance only. The new instance gets the same defaults from the
        // field initializers.
        overlayPermissionRequired = false;
        waitingForSettings = false;
        autoReConfirm = true;
        printLog = false;
        onlyCheckPermission = false;
        reConfirmComment = "앱 설정 화면에서 앱 권한을 모두 허용해 주셔야 서비스 이용이 가능합니다.";
    }

    /**
     * step 02. check permissions
     *
     * @param requestCode
     * @return false : 패키지 실행 권한 확인중 <br/> true : 패키지 실행 권한 확인 결과 <br/> 권한 요청을 별도로 한적 없기
     *         때문에 result code 가 없음
     */
    private boolean requestMissingPermissions(int requestCode) {
        // check permissions
        String[] permissions = getUngrantedPermissions(this.permissions);

        // permission request
        // no permission : false
        // have permission : true
        // check permissions
        boolean result = true;
        // Only the missing permissions are requested. The answer arrives in
        // onRequestPermissionsResult under the same request code, so the flow continues there.
        if (permissions.length > 0) {
            // log for rationale
            permissions = logRationale(permissions);

            // request permissions
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
            // false tells request() to stop and wait for the system dialog.
            result = false;
        }
        return result;
    }

    /**
     * context permission 중 permissions 이 가지고 있는 permission 과 비교해서 없는 권한만 return 나 없으면
     * String[0] 를 return
     *
     * @param permissions
     * @return
     */
    private String[] getUngrantedPermissions(String[] permissions) {
        List<String> requiredPermission = new ArrayList<String>();
        // An empty input gives an empty array.
        for (String permission : permissions) {
            // permission check
            if (ContextCompat.checkSelfPermission((Activity) context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (printLog)
                    Log.d("[PermissionUtils]", "getRequriedPermission");
                requiredPermission.add(permission);
            }
        }

        return requiredPermission.toArray(new String[requiredPermission.size()]);
    }

    /**
     * 모든 권한이 허용됐늕 확인하는 메소드
     * @return 현재 권한 정책 기준 권한 사용 여부
     */
    private boolean isAllPermitted() {
        boolean isPermitted = (getUngrantedPermissions(this.permissions).length > 0) ? false : true;
        // The overlay check applies only from API 23. Below that, only runtime permissions count.
        if (overlayPermissionRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this.context) == false) isPermitted = false;
        }
        return isPermitted;
    }

    /**
     * 확인을 위한 로그 제공
     * @param permissions
     * @return
     */
    private String[] logRationale(String[] permissions) {
        // Logging only. The array is returned unchanged.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                if (printLog)
                    Log.d("[PermissionUtils]", "shouldShowRequestPermissionRationale");
            }
        }
        return permissions;
    }

    /**
     * PermissionUtils instance call
     *
     * @return
     */
    public static PermissionUtils builder() {
        // Null until create() has run.
        return instance;
    }

    /**
     * <다른 앱 위에 출력> 권한 확인 후 설정창 오픈
     */
    private void showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check permission
            if (Settings.canDrawOverlays(context) == false) {
                // message dialog
                new AlertDialog.Builder(context)
                        .setMessage("OVERLAY 권한 설정이 필요합니다. 계속하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
                            // The flag makes onResumeRequest() rerun request() when the user comes
                            // back from settings. Request code 12351 is not read here; the return
                            // is detected through onResume.
                            public void onClick(DialogInterface dialog, int which) {
                                // permission settings process once
                                waitingForSettings = true;

                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + context.getPackageName()));
                                ((Activity) context).startActivityForResult(intent, 12351);
                            }
                        })
                        .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog ends the flow with refuse().
                                callback.refuse();
                            }
                        })
                        .show();
            } else {
                callback.complete();
            }
        } else {
            callback.complete();
        }
    }

    /**
     * 특정 패키지에만 호출 가능하기 위한 생성자
     *
     * @param context
     */
    public static void create(Context context) {
        // Throws RuntimeException for an unlisted package, before any existing instance is
        // touched.
        LibConfig.create(context);
        if (LibConfig.getIntance() == null || LibConfig.getIntance().isReject()) {
            Log.e("[PermissionUtils]", LibConfig.ERROR_MESSAGE);
            throw new RuntimeException(LibConfig.ERROR_MESSAGE);
        }

        // check null object
        // 기존에 생성된 instance object 있으면 메소드 리셋
        if (instance != null) instance.resetState();

        // create
        instance = new PermissionUtils(context);
    }

    /**
     * sett퍼미션 목록 추가
     *
     * @return
     */
    public PermissionUtils addPermissionList(String... permissions) {
        this.permissions = new String[permissions.length];
        // The caller's array is kept as given, so later changes to it change what request()
        // checks.
        this.permissions = permissions;
        return this;
    }

    /**
     * 권한 거부 시 재확인 알림창을 띄우지 않음
     *
     * @return
     */
    public PermissionUtils disableAutoReConfirmAlert() {
        this.autoReConfirm = false;
        return this;
    }

    /**
     * PermissionUtils instance 가 permission check 외에 다른 로직으로 사용될게 있을수도 있으니
     * 이미 부여된 permission 을 체크할 필요가 있을 시 사용
     *
     * @return
     */
    public PermissionUtils enableOnlyPermissionCheckProcess() {
        this.onlyCheckPermission = true;
        return this;
    }

    /**
     * <다른 앱 위에 출력> 권한이 추가적으로 필요한 경우
     *
     * @return
     */
    public PermissionUtils enablePermissionSystemAlertWindow() {
        this.overlayPermissionRequired = true;
        return this;
    }

    /**
     * 로그 출력 활성화
     *
     * @return
     */
    public PermissionUtils enablePrintLog() {
        this.printLog = true;
        return this;
    }

    /**
     * 안드로이드 permission request 관련 callback 처리
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 100 is handled, matching requestMissingPermissions(100) in request().
        switch (requestCode) {
            case 100: {
                if (printLog)
                    Log.d("[PermissionUtils]", Arrays.toString(permissions));
                // If request is cancelled, the result arrays are empty.
                if (printLog)
                    Log.d("[PermissionUtils]", "[requestPermission] onRequestPermissions : " + Arrays.toString(grantResults));
                // A cancelled request gives empty arrays. Then no callback fires and the flow
                // stays pending.
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    // 모두 퍼미션을 허락했다!
                    if (allGranted) {
                        if (printLog)
                            Log.d("[PermissionUtils]", "[requestPermission] success ");
                        // [다른 앱 위에 출력] 권한이 필요하면 추가 확인
                        if (overlayPermissionRequired) {
                            // The overlay permission is checked only after every runtime
                            // permission is granted.
                            showOverlayPermissionDialog();
                        } else {
                            callback.complete();
                        }
                    }

                    // 퍼미션 거부다아!!
                    else {
                        if (printLog)
                            Log.d("[PermissionUtils]", "[requestPermission] fail ");

                        // permission request alert view
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The dialog is built on every denial but shown only when autoReConfirm is
                        // true.
                        builder.setMessage(reConfirmComment)
                                .setCancelable(false)
                                .setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // permission settings process once
                                        waitingForSettings = true;

                                        // Opens this app's details page. Result code 200 is not
                                        // read here; the flow resumes via onResumeRequest().
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                        ((Activity) context).startActivityForResult(intent, 200);
                                    }
                                })
                                .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.refuse();
                                    }
                                });
                        if (autoReConfirm) {
                            if (printLog)
                                Log.d("[PermissionUtils]", "[requestPermission] reConfirm ");
                            // confirm again if permission deny
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        // 재요청 안함
                        else {
                            // refuse
                            callback.refuse();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * <다른 앱 위에 출력>권한은 설정 후에 다시 돌아와야해서 설정 완료 후 처리
     */
    public void onResumeRequest() {
        // The flag is cleared before request(), so a later resume without a new settings visit
        // does nothing. request() may set it again.
        if (waitingForSettings) {
            if (printLog)
                Log.d("[PermissionUtils]", ".... re call ");
            // permission settings process once
            waitingForSettings = false;
            request();
        }
    }

    /**
     * permissions request process
     */
    public void request() {
        if (printLog)
            Log.d("[PermissionUtils]", ".... request ");
        // Runtime permissions do not exist below API 23, so everything counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (printLog)
                Log.d("[PermissionUtils]", ".... version 23 under");
            callback.complete();
            return;
        }

        // permission 리스트 확인
        if (this.permissions == null || this.permissions.length == 0) {
            if (printLog)
                Log.d("[PermissionUtils]", ".... not permission list ");
            callback.complete();
            return;
        }

        // 권한 요청 퍼미션 확인만 원할 경우
        if (this.onlyCheckPermission) {
            if (printLog)
                Log.d("[PermissionUtils]", ".... only check permission process ");
            // permission comparison process
            if (isAllPermitted()) {
                callback.complete();
            } else {
                callback.refuse();
            }
            return;
        }

        // request permission
        if (requestMissingPermissions(100) == false) {
            return;
        }

        // step 03. check [다른 앱 위에 출력] permission
        if (overlayPermissionRequired) {
            // [다른 앱 위에 출력] 권한이 없을 경우 시스템 설정창으로 이동
            showOverlayPermissionDialog();
        } else {
            callback.complete();
        }
    }

    /**
     * AutoReConfirmAlertComment 설정시 사용자에게 노출되는 메세지 변경
     *
     * @param comment
     * @return
     */
    public PermissionUtils setAutoReConfirmAlertComment(String comment) {
        // Used only by the denial dialog in onRequestPermissionsResult.
        this.reConfirmComment = comment;
        return this;
    }

    /**
     * call back return result
     *
     * @param callback
     * @return
     */
    public PermissionUtils setOnCallBackReturnResult(CallBackReturnResult callback) {
        // Must be set before request(). Every outcome calls it without a null check.
        this.callback = callback;
        return this;
    }
}
