/*
 * Bridges call and meeting actions from JavaScript to the VoipManager singleton, under the class's
 * simple name. Each method answers once through a Callback. Call results pass VoipManager's
 * boolean through, while hangup always reports true. A meeting-in-progress flag lives in the
 * "Meeting" preferences under the key "runing". setMeetingTag writes it and getMeetingTag reads
 * it.
 */
package com.tormero.doctor_app.tencent.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tormero.tencent.call.VoipManager;

public class TencentVoipModel extends ReactContextBaseJavaModule {

    private static final String TAG = TencentVoipModel.class.getSimpleName();

    private ReactContext mContext;

    public TencentVoipModel(ReactApplicationContext context) {
        this.mContext = context;
    }

    @Override
    public String getName() {
        return TAG;
    }

    // C2C呼叫
    @ReactMethod
    public void c2cCallOut(int roomId, String streamId, String peerUserId, String peerUsername, String peerPortrait, final int maxSecond, final Callback cb) {
        Log.i(TAG, "c2cCallOut: " + roomId + "," + peerUserId + "," + peerUsername + ", " + peerPortrait + ", " + maxSecond);
        boolean flag = VoipManager.getInstance().callOutC2c(mContext, roomId, streamId, peerUserId, peerUsername, peerPortrait, maxSecond);
        cb.invoke(flag);
    }

    // 判断是否可以呼叫
    @ReactMethod
    public void isCanCallOut(final Callback cb) {
        Log.i(TAG, "isCanCallOut");
        boolean flag = VoipManager.getInstance().isCanCallOut();
        cb.invoke(flag);
    }


    // 挂断视频电话
    @ReactMethod
    public void hangup(final Callback cb) {
        Log.i(TAG, "hangup: ");
        VoipManager.getInstance().hangup();
        cb.invoke(true);
    }

    // 进入群视频会议
    @ReactMethod
    public void enterMeeting(final int roomNum, Callback cb) {
        VoipManager.getInstance().enterMeeting(mContext, roomNum);
        // 延迟回调
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.invoke(true);
            }
        }, 2000L);
    }

    // 设置会议进行中标志
    @ReactMethod
    public void setMeetingTag(boolean isRun, Callback cb) {
        // commit writes synchronously before the callback fires, so a getMeetingTag issued
        // afterwards sees the new value. Both methods must keep the same file name and key
        // spelling.
        SharedPreferences preferences = mContext.getSharedPreferences("Meeting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("runing", isRun);
        editor.commit();
        cb.invoke(true);
    }

    @ReactMethod
    public void getMeetingTag(Callback cb) {
        SharedPreferences preferences = mContext.getSharedPreferences("Meeting", Context.MODE_PRIVATE);
        // Reports false when the flag has never been set.
        boolean result = preferences.getBoolean("runing", false);
        cb.invoke(result);
    }
}
