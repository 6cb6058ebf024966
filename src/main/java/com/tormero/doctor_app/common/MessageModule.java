/*
 * Exposes cache, install, hashing and settings helpers to JavaScript, doing the file work through
 * Utils. Most methods answer through a Promise, while installApk and gotoSetting return nothing to
 * JavaScript. The context is stored in a static field that each construction overwrites, so every
 * instance uses the most recently supplied context.
 */
package com.tormero.doctor_app.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tormero.doctor_app.MainApplication;
import com.tormero.doctor_app.PermissionActivity;
import com.tormero.doctor_app.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MessageModule extends ReactContextBaseJavaModule {

    /**
     * Request code sent with the app-details settings launch. Any result goes to the current
     * activity, not to this module.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    static ReactApplicationContext mContext;


    public MessageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

    }


    @Override
    public String getName() {
        // JavaScript reaches this class as CommonModule, not by its class name.
        return "CommonModule";
    }

    /**
     * If either storage permission is missing, the method opens PermissionActivity and rejects, so
     * JavaScript must call again after the grant. An exception thrown by the check is only logged,
     * and the method goes on to resolve the internal cache path.
     */
    @ReactMethod
    public void getFileCachePath(Promise promise) {
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                Intent intent = new Intent(mContext, PermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                promise.reject("error", "not have storage permission");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cachePath = mContext.getCacheDir().getAbsolutePath();
        if (TextUtils.isEmpty(cachePath)) {
            promise.reject("error", "cachePath is empty");
        } else {
            promise.resolve(cachePath);
        }
    }

    /**
     * Uses the application context from MainApplication, and the boolean from installApp is
     * dropped, so JavaScript gets no result.
     */
    @ReactMethod
    public void installApk(String path) {
        Utils.installApp(MainApplication.getContext(), path);
    }

    /**
     * 获取APP文件缓存体积（Cache目录 + 外部Files目录）
     */
    @ReactMethod
    public void getCacheFileSize(Promise promise) {
        // The total comes back as a decimal string. For example, 4096 bytes in the cache plus 1024
        // in the files directory resolves "5120".
        String cachePath = mContext.getCacheDir().getAbsolutePath();
        // getExternalFilesDir returns null when shared storage is unavailable. The empty path then
        // makes that part add 0 bytes.
        String filesPath = mContext.getExternalFilesDir("") != null ? mContext.getExternalFilesDir("").getAbsolutePath() : "";

        promise.resolve(String.valueOf(Utils.getFileSize(cachePath) + Utils.getFileSize(filesPath)));
    }

    /**
     * 清除APP文件缓存（Cache目录 + 外部Files目录）
     */
    @ReactMethod
    public void clearCache(Promise promise) {
        String cachePath = mContext.getCacheDir().getAbsolutePath();
        String filesPath = mContext.getExternalFilesDir("") != null ? mContext.getExternalFilesDir("").getAbsolutePath() : "";

        // Only files are removed, so both root directories remain. The promise resolves true
        // whatever each delete did.
        Utils.deleteFile(filesPath);
        Utils.deleteFile(cachePath);
        promise.resolve(true);
    }

    @ReactMethod
    public void getFileMD5(String path, Promise promise) {
        path = path.replace("file://", "");
        Log.d("getFileMD5-path", path);
        File apkFile = new File(path);
        Log.d("getFileMD5-signStr", apkFile.exists() + "");

        if (!apkFile.exists()) {
            promise.resolve("");
            return;
        }

        try {
            // The whole file is loaded into memory before hashing.
            byte[] fileBytes = Utils.toByteArray(apkFile);
            Log.d("getFileMD5-fileBytes", Arrays.toString(fileBytes));
            // Base64.DEFAULT wraps lines and ends with a newline, so the 16-byte digest becomes 24
            // characters plus "\n". Comparisons on the JavaScript side must allow for that
            // newline.
            String signStr = Base64.encodeToString(Utils.calculateMd5Byte(fileBytes), Base64.DEFAULT);
            Log.d("getFileMD5-signStr", signStr);
            promise.resolve(signStr);
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject("error", e);
        }
    }

    //前往设置页面
    @ReactMethod
    public void gotoSetting() {
        // With no current activity, the call on it throws. The empty catch then makes the call do
        // nothing.
        Activity activity = getCurrentActivity();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {

        }

    }

}
