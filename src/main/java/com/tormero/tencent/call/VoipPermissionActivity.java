/*
 * Screen shown before an outgoing one-to-one call. It lists the permissions the call needs and
 * lets the user grant each one. startC2cCallOut packs the call details into intent extras and
 * launches this screen. On every resume and after each permission result, checkPermission
 * refreshes each row's text and enabled state. Phone state, audio, camera and storage decide
 * whether the call may go ahead, while the overlay permission only decides whether to wait for the
 * user. With everything granted the activity moves straight on to C2cCallOutActivity and finishes.
 * With only the overlay missing, it shows a button to continue. continueCall and c2cCallout copy
 * the same extras across to the call screen.
 */
package com.tormero.tencent.call;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tormero.tencent.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 请求权限页面.
 */
public class VoipPermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "VoipPermissionActivity";

    /**
     * Request code for the overlay settings page; the overlay state is re-read in onResume when
     * the user comes back.
     */
    private static final int REQUEST_CODE_OVER_DRAW = 1000;

    /**
     * Shared request code for every runtime permission request made from a row tap.
     */
    private static final int CODE_FOR_MULTIPLE_PERMISSION = 1;
    private TextView mCameraTextView;
    private TextView mAudioTextView;
    private TextView mFloatTextView;
    private TextView mStorageTextView;
    private TextView mPhoneStateTextView;
    private TextView mGoSettingTextView;
    private Button mJumpButton;

    /**
     * 发起C2C通话
     *
     * @param context      context.
     * @param roomId       roomId.
     * @param streamId     streamId
     * @param peerUserId   peerUserId.
     * @param peerUsername peerUsername.
     * @param peerPortrait peerPortrait.
     * @param maxSecond    maxSecond.
     */
    public static void startC2cCallOut(Context context, int roomId, String streamId, String peerUserId, String peerUsername, String peerPortrait, int maxSecond) {
        // When the context is null or the peer id is empty, this only logs and returns, so nothing
        // is launched.
        Log.i(TAG, "startCallOut: " + peerUserId + ", " + peerUsername);
        if (context == null) {
            Log.e(TAG, "startCallOut: the context is null");
            return;
        }
        if (TextUtils.isEmpty(peerUserId)) {
            Log.e(TAG, "startCallOut: the peerUserId is null");
            return;
        }

        Intent intent = new Intent(context, VoipPermissionActivity.class);
        // NEW_TASK allows starting from a context that is not an Activity. REORDER_TO_FRONT brings
        // an existing instance of this activity forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("roomId", roomId);
        intent.putExtra("streamId", streamId);
        intent.putExtra("peerUserId", peerUserId);
        intent.putExtra("peerUsername", peerUsername);
        intent.putExtra("peerPortrait", peerPortrait);
        intent.putExtra("maxSecond", maxSecond);
        // callType 1 is the only value continueCall acts on, and it selects the C2C path.
        intent.putExtra("callType", 1);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every row and the button send their clicks to onClick; checkPermission sets their texts
        // and enabled states later.
        setContentView(R.layout.activity_voip_permission);
        mPhoneStateTextView = findViewById(R.id.permission_phone_state_text);
        mCameraTextView = findViewById(R.id.permission_camera_text);
        mAudioTextView = findViewById(R.id.permission_audio_text);
        mStorageTextView = findViewById(R.id.permission_storage_text);
        mFloatTextView = findViewById(R.id.permission_float_text);
        mGoSettingTextView = findViewById(R.id.permission_refused_handle);
        mJumpButton = findViewById(R.id.permission_jump_button);

        mPhoneStateTextView.setOnClickListener(this);
        mCameraTextView.setOnClickListener(this);
        mAudioTextView.setOnClickListener(this);
        mStorageTextView.setOnClickListener(this);
        mFloatTextView.setOnClickListener(this);
        mGoSettingTextView.setOnClickListener(this);
        mJumpButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume, so changes made in system settings, on the app details page
        // or the overlay page, are picked up. The call continues automatically if everything is
        // now granted.
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_FOR_MULTIPLE_PERMISSION && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                }
            }
        }
        // The refresh runs for every request code and result. Granted rows become disabled, and a
        // full grant can continue the call straight away.
        checkPermission();
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick: ");
        if (v.equals(mAudioTextView)) {
            // Each runtime row asks only for its own permission. Storage asks for read and write
            // together, because checkPermission requires both.
            requestPermission(new String[]{Manifest.permission.RECORD_AUDIO});
        } else if (v.equals(mCameraTextView)) {
            requestPermission(new String[]{Manifest.permission.CAMERA});
        } else if (v.equals(mPhoneStateTextView)) {
            requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE});
        } else if (v.equals(mStorageTextView)) {
            requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,});
        } else if (v.equals(mFloatTextView)) {
            // 悬浮窗口权限
            try {
                // Opens the system overlay-permission page for this package. If starting it
                // throws, the exception is printed and the tap has no effect.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVER_DRAW);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.equals(mGoSettingTextView)) {
            //打开应用的属性设置页面
            openApplicationInfo(this);
        } else if (v.equals(mJumpButton)) {
            // Lets the user go ahead when the runtime permissions are granted but the overlay one
            // is not.
            continueCall();
        }
    }

    private void requestPermission(String[] permissions) {
        // Below Android M permissions are granted at install time, so a tap does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(permissions, CODE_FOR_MULTIPLE_PERMISSION);
        }
    }

    /**
     * Opens this app's details page in system settings, where permissions refused through the
     * dialog can be changed by hand. NEW_TASK puts that page in its own task.
     */
    private void openApplicationInfo(Activity activity) {
        Intent intent = new Intent();
        //下面这种方案是直接跳转到当前应用的设置界面。
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    // 继续进行呼出.
    private void continueCall() {
        // Reads back the extras written by startC2cCallOut. Missing values default to roomId 1,
        // maxSecond 0 and callType 1, and any other callType does nothing.
        int callType = getIntent().getIntExtra("callType", 1);
        int roomId = getIntent().getIntExtra("roomId", 1);
        String streamId = getIntent().getStringExtra("streamId");
        String peerUserId = getIntent().getStringExtra("peerUserId");
        String peerUserName = getIntent().getStringExtra("peerUsername");
        String peerUserPortrait = getIntent().getStringExtra("peerPortrait");
        int maxSecond = getIntent().getIntExtra("maxSecond", 0);
        if (callType == 1) {
            c2cCallout(roomId, streamId, peerUserId, peerUserName, peerUserPortrait, maxSecond);
        }
    }

    // 开始C2C的呼叫.
    private void c2cCallout(int roomId, String streamId, String peerUserId, String peerUsername, String peerUserPortrait, int maxSecond) {
        Log.i(TAG, "c2cCallout: ");
        Intent intent = new Intent(this, C2cCallOutActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("streamId", streamId);
        intent.putExtra("peerUserId", peerUserId);
        intent.putExtra("peerUsername", peerUsername);
        intent.putExtra("peerPortrait", peerUserPortrait);
        intent.putExtra("maxSecond", maxSecond);
        intent.putExtra("callType", 1);
        // Launched from this activity's own context. The finish that follows means navigating back
        // from the call screen does not return to this page.
        startActivity(intent);
        // 结束掉当前Activity.
        VoipPermissionActivity.this.finish();
    }

    /**
     * 检测权限.
     */
    private void checkPermission() {
        Log.i(TAG, "checkPermission: ");
        // Below M, no row is refreshed and no automatic continue happens from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Starts true and is cleared by any missing runtime permission; the overlay result never
        // affects it.
        boolean enableJump = true;
        // Each row is enabled only while its permission is missing, so a granted row cannot be
        // tapped again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //当还没有获取权限的时候解禁控件
            mPhoneStateTextView.setEnabled(true);
            //显示禁止权限
            mPhoneStateTextView.setText(R.string.permission_forbidden);
            enableJump = false;
        } else {
            // 禁用控件，说明已经获取了权限
            mPhoneStateTextView.setEnabled(false);
            mPhoneStateTextView.setText(R.string.permission_granted);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //当还没有获取权限的时候解禁按钮
            mAudioTextView.setEnabled(true);
            //显示禁止权限
            mAudioTextView.setText(R.string.permission_forbidden);
            enableJump = false;
        } else {
            //禁用按钮，说明已经获取了权限
            mAudioTextView.setEnabled(false);
            //显示已经允许的权限
            mAudioTextView.setText(R.string.permission_granted);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //当还没有获取权限的时候解禁按钮
            mCameraTextView.setEnabled(true);
            //显示禁止权限
            mCameraTextView.setText(R.string.permission_forbidden);
            enableJump = false;
        } else {
            //禁用按钮，说明已经获取了权限
            mCameraTextView.setEnabled(false);
            //显示已经允许的权限
            mCameraTextView.setText(R.string.permission_granted);
        }

        // Storage counts as granted only when both read and write are granted. Either one alone
        // leaves the row enabled and blocks continuing.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //禁用按钮，说明已经获取了权限
            mStorageTextView.setEnabled(false);
            //显示已经允许的权限
            mStorageTextView.setText(R.string.permission_granted);
        } else {
            //当还没有获取权限的时候解禁按钮
            mStorageTextView.setEnabled(true);
            //显示禁止权限
            mStorageTextView.setText(R.string.permission_forbidden);
            enableJump = false;
        }

        // 有权限未授予时隐藏跳转按钮.
        if (!enableJump) {
            // The button is hidden while any runtime permission is missing, whatever the overlay
            // state.
            mJumpButton.setVisibility(View.GONE);
        }

        // 判断是否可以显示允许在之上
        boolean isCanDraw = checkFloat(getApplicationContext());
        if (isCanDraw) {
            mFloatTextView.setEnabled(false);
            mFloatTextView.setText(R.string.permission_granted);
        } else {
            //当还没有获取权限的时候解禁按钮
            mFloatTextView.setEnabled(true);
            //显示禁止权限
            mFloatTextView.setText(R.string.permission_forbidden);
        }

        // 全部允许,只显示确定按钮
        if (enableJump && !isCanDraw) {
            // With runtime permissions granted but the overlay refused, the user can choose to go
            // on. With everything granted, the call starts without a tap and this activity
            // finishes. Because this runs on every resume, coming back from the overlay page with
            // the permission now on also continues at once.
            mJumpButton.setVisibility(View.VISIBLE);
        } else if (enableJump && isCanDraw) {
            continueCall();
        }

    }


    /**
     * Returns whether this app may draw over other apps, choosing the check by Android version. O
     * up to before Q uses AppOpsManager.checkOpNoThrow, and Q and later use unsafeCheckOpNoThrow.
     * M up to before O uses Settings.canDrawOverlays, and older versions use a reflective
     * AppOpsManager.checkOp call.
     */
    private boolean checkFloat(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            // 6.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsMgr == null) {
                    return false;
                }
                int mode = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        Process.myUid(), context
                                .getPackageName());
                Log.i(TAG, "checkFloat: mode = " + mode);
                // Only MODE_ALLOWED counts; any other mode, including the default mode, reports
                // false.
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsMgr == null) {
                    return false;
                }
                int mode = appOpsMgr.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        Process.myUid(), context
                                .getPackageName());
                Log.i(TAG, "checkFloat: mode = " + mode);
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
            // Reached only from M up to before O, since both later version ranges return above.
            return Settings.canDrawOverlays(context);
        } else {
            try {
                // The pre-M path works entirely through reflection. It reads the APP_OPS_SERVICE
                // name, fetches that service, and calls checkOp with the shown op code, the
                // calling uid and this package. It then compares the result with MODE_ALLOWED,
                // read the same way. Any failure along the way yields false.
                Class<?> cls = Class.forName("android.content.Context");
                Field appOpsServiceField = cls.getDeclaredField("APP_OPS_SERVICE");
                appOpsServiceField.setAccessible(true);
                Object obj = appOpsServiceField.get(cls);
                if (!(obj instanceof String)) {
                    return false;
                }
                String appOpsService = (String) obj;
                obj = cls.getMethod("getSystemService", new Class[]{String.class}).invoke(context, new Object[]{appOpsService});
                cls = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = cls.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                Method checkOp = cls.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                int result = (Integer) checkOp.invoke(obj, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()});
                return result == modeAllowedField.getInt(cls);
            } catch (Exception e) {
                return false;
            }

        }

    }


}
