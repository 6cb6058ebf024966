/*
 * Shows one status row per permission (phone state, audio, camera, storage and drawing over other
 * apps) and lets the user tap a denied row to request it. Both onResume and
 * onRequestPermissionsResult call checkPermission, which asks the system for every grant again,
 * disables and labels granted rows, enables denied ones, and finishes the activity once everything
 * is granted. The overlay row and the last row open system settings screens instead of a runtime
 * dialog, so their outcome is picked up by the next onResume. checkFloat chooses an overlay check
 * by API level.
 */
package com.tormero.doctor_app;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PermissionActivity";
    /**
     * Request code shared by every runtime request made from the rows and matched in
     * onRequestPermissionsResult.
     */
    private final static int CODE_FOR_MULTIPLE_PERMISSION = 1;
    // 悬浮窗权限
    private static final int REQUEST_CODE_OVER_DRAW = 1000;

    /**
     * Each row is both a status label and a button; checkPermission enables it only while its
     * permission is missing, so granted rows stop receiving clicks.
     */
    private TextView mPhoneStateTextView;
    private TextView mCameraTextView;
    private TextView mAudioTextView;
    private TextView mStorageTextView;
    private TextView mFloatTextView;
    /**
     * Opens the app details settings page; checkPermission never disables it, so it stays
     * clickable.
     */
    private TextView mGoSettingTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must contain all six ids bound below, or the listener calls that follow fail.
        setContentView(R.layout.activity_permission);

        mPhoneStateTextView = findViewById(R.id.permission_phone_state_text);
        mCameraTextView = findViewById(R.id.permission_camera_text);
        mAudioTextView = findViewById(R.id.permission_audio_text);
        mStorageTextView = findViewById(R.id.permission_storage_text);
        mFloatTextView = findViewById(R.id.permission_float_text);
        mGoSettingTextView = findViewById(R.id.permission_refused_handle);

        // This activity is the single listener; onClick tells the rows apart by comparing the
        // clicked view with the fields.
        mPhoneStateTextView.setOnClickListener(this);
        mCameraTextView.setOnClickListener(this);
        mAudioTextView.setOnClickListener(this);
        mStorageTextView.setOnClickListener(this);
        mFloatTextView.setOnClickListener(this);
        mGoSettingTextView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on every resume picks up changes made in the settings screens opened from
        // the rows, and closes the activity if all are now granted.
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_FOR_MULTIPLE_PERMISSION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        int deniedPms = grantResults[i];
                    }
                }
            }
        }

        // The rows are refreshed by asking the system again rather than from grantResults, so the
        // result is the same whichever request code arrived.
        checkPermission();
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick: ");
        if (v.equals(mAudioTextView)) {
            requestPermission(new String[]{
                    Manifest.permission.RECORD_AUDIO});
        } else if (v.equals(mCameraTextView)) {
            requestPermission(new String[]{
                    Manifest.permission.CAMERA});
        } else if (v.equals(mPhoneStateTextView)) {
            requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE});
        } else if (v.equals(mStorageTextView)) {
            // Storage asks for read and write together because checkPermission shows this row as
            // granted only when both are.
            requestPermission(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        } else if (v.equals(mFloatTextView)) {
            // 请求悬浮窗权限
            try {
                // The package URI opens this app's own entry in the overlay settings; any
                // exception, for example no activity to handle the intent, is only printed.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVER_DRAW);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.equals(mGoSettingTextView)) {
            openApplicationInfo(this);
        }
    }

    /**
     * 打开App权限设置界面
     *
     * @param activity 触发的Activity实例
     */
    private void openApplicationInfo(Activity activity) {

        final Intent intent = new Intent();
        // NEW_TASK starts the settings page in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //下面这种方案是直接跳转到当前应用的设置界面。

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package URI from this app's package name so the details page opens for this
        // app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }


    private void requestPermission(String[] firstPermissions) {
        // Below API 23 permissions are granted at install, so the request is skipped and a tap
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(firstPermissions, CODE_FOR_MULTIPLE_PERMISSION);
        }
    }

    // 检查权限
    private void checkPermission() {
        Log.i(TAG, "checkPermission: ");
        // Below API 23 the rows are left as the layout defines them and the activity never
        // finishes itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Starts true and is cleared by any missing permission below.
        boolean isAllGranted = true;

        // 检查电话状态权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            isAllGranted = false;
            mPhoneStateTextView.setEnabled(true);
            mPhoneStateTextView.setText(R.string.permission_forbidden);
        } else {
            mPhoneStateTextView.setEnabled(false);
            mPhoneStateTextView.setText(R.string.permission_granted);
        }

        // 检查音频权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            isAllGranted = false;
            mAudioTextView.setEnabled(true);
            mAudioTextView.setText(R.string.permission_forbidden);
        } else {
            mAudioTextView.setEnabled(false);
            mAudioTextView.setText(R.string.permission_granted);
        }

        // 检查摄像头权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            isAllGranted = false;
            mCameraTextView.setEnabled(true);
            mCameraTextView.setText(R.string.permission_forbidden);
        } else {
            mCameraTextView.setEnabled(false);
            mCameraTextView.setText(R.string.permission_granted);
        }

        // 检查读取文件权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isAllGranted = false;
            mStorageTextView.setEnabled(true);
            mStorageTextView.setText(R.string.permission_forbidden);
        } else {
            mStorageTextView.setEnabled(false);
            mStorageTextView.setText(R.string.permission_granted);
        }

        // 检查悬浮窗权限
        boolean isFloatEnabled = checkFloat(getApplicationContext());
        if (isFloatEnabled) {
            mFloatTextView.setEnabled(false);
            mFloatTextView.setText(R.string.permission_granted);
        } else {
            mFloatTextView.setEnabled(true);
            mFloatTextView.setText(R.string.permission_forbidden);
            isAllGranted = false;
        }

        // The activity closes only when every row above, including the overlay row, is granted.
        if (isAllGranted & isFloatEnabled) {
            this.finish();
        }
    }

    /**
     * 判断悬浮窗权限
     */
    private boolean checkFloat(Context context) {
        // Below API 23 the check goes through reflection: it reads Context.APP_OPS_SERVICE, gets
        // that service and calls AppOpsManager.checkOp(int, int, String) with the raw op number
        // 24. Any reflection failure returns false, so the overlay row then shows forbidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Class clazz = Context.class;
                Field appOpsServiceField = clazz.getDeclaredField("APP_OPS_SERVICE");
                appOpsServiceField.setAccessible(true);
                Object obj = appOpsServiceField.get(clazz);
                if (!(obj instanceof String)) {
                    return false;
                }
                String appOpsService = (String) obj;
                obj = clazz.getMethod("getSystemService", String.class).invoke(context, appOpsService);
                Class appOpsManagerClass = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = appOpsManagerClass.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                Class[] parameterTypes = new Class[3];
                parameterTypes[0] = Integer.TYPE;
                parameterTypes[1] = Integer.TYPE;
                parameterTypes[2] = String.class;
                Method method = appOpsManagerClass.getMethod("checkOp", parameterTypes);
                Object[] arguments = new Object[3];
                arguments[0] = 24;
                arguments[1] = Binder.getCallingUid();
                arguments[2] = context.getPackageName();
                int mode = (Integer) method.invoke(obj, arguments);
                // MODE_ALLOWED is a static field, so the object passed to getInt does not matter.
                return mode == modeAllowedField.getInt(appOpsManagerClass);
            } catch (Exception ex) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // From API 26 up to before 29 the op is checked by its string name for this process's
            // uid; the NoThrow form returns a mode instead of throwing.
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }

            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            Log.i(TAG, "checkFloat: mode = " + mode);
            return mode == AppOpsManager.MODE_ALLOWED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the same check uses unsafeCheckOpNoThrow.
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }

            int mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            Log.i(TAG, "checkFloat: mode = " + mode);
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            // Only API 23 to 25 reach this branch, where Settings.canDrawOverlays answers
            // directly.
            return Settings.canDrawOverlays(context);
        }
    }
}
