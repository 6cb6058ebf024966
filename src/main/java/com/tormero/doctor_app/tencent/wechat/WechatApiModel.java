/*
 * Starts WeChat login from JavaScript and returns its outcome through a broadcast.
 * requestWechatLogin registers a receiver for "com.tormero.wxcallback", registers the app id,
 * sends the auth request and stores the callback. On receipt, the broadcast's "wxCallback" string
 * extra goes to that callback, and the receiver unregisters itself.
 */
package com.tormero.doctor_app.tencent.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tormero.doctor_app.Utils;

public class WechatApiModel extends ReactContextBaseJavaModule {

    public static final String TAG = WechatApiModel.class.getSimpleName();

    private ReactApplicationContext mContext;
    private WechatApiManager mWechatApiManager;

    // 微信登录回调
    private Callback mRequestLoginCallback;

    @Override
    public String getName() {
        return TAG;
    }

    public WechatApiModel(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mWechatApiManager = WechatApiManager.getInstance(reactContext);
    }

    // 是否安装微信
    @ReactMethod
    public void isWeChatInstalled(Callback callback) {
        Log.i(TAG, "isWeChatInstalled: ");
        // Passes through Utils' scan for the WeChat package name.
        callback.invoke(Utils.isWeChatInstalled(mContext));
    }

    //微信登录
    @ReactMethod
    public void requestWechatLogin(String appId, String appKey, String tencentId, String state, Callback callback) {
        Log.i(TAG, "requestWechatLogin: " + appId + "," + tencentId + "," + state);
        // A fresh registration is made for each login request. Because it is not exported, only
        // this app's "com.tormero.wxcallback" broadcasts are received.
        ContextCompat.registerReceiver(mContext, mBroadcastReceiver, new IntentFilter("com.tormero.wxcallback"), ContextCompat.RECEIVER_NOT_EXPORTED);
        mWechatApiManager.regToWx(appId);
        mWechatApiManager.sendReq(state);

        // Each request overwrites the stored callback, so only the latest request's callback gets
        // the result.
        this.mRequestLoginCallback = callback;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userInfo = intent.getStringExtra("wxCallback");
            Log.i(TAG, "onReceive:" + userInfo);
            if (null != mRequestLoginCallback) {
                mRequestLoginCallback.invoke(userInfo);
            }
            // Unregistering on each receipt limits every registration to one broadcast. The next
            // login request registers again.
            mContext.unregisterReceiver(this);
        }
    };
}
