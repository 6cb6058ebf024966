/*
 * Process-wide entry point for one-to-one calls over a shared TRTCCalling instance. init creates
 * that instance once, sets the SDK app id and registers this object as its delegate. login, hangup
 * and isCanCallOut forward to the instance, and destroy tears it down so init can run again.
 * callOutC2c checks that no call is in progress, re-registers the delegate and hands off to
 * VoipPermissionActivity, which continues to the call screen. Delegate callbacks only log, except
 * error, cancel, timeout and call end, which close the camera and unregister the delegate.
 */
package com.tormero.tencent.call;

import android.content.Context;
import android.util.Log;

import com.tormero.tencent.call.model.TRTCCalling;
import com.tormero.tencent.call.model.TRTCCallingDelegate;
import com.tormero.tencent.call.model.TRTCCallingImpl;
import com.tormero.tencent.im.ImManager;
import com.tormero.tencent.meeting.MeetingMainActivity;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.List;
import java.util.Map;

public class VoipManager implements TRTCCallingDelegate {

    private static final String TAG = "VoipManager";

    private static VoipManager mInstance = null;

    private final Object LOCK = new Object();

    private TRTCCalling mTRTCCalling;

    private VoipManager() {
    }

    /**
     * Creates the single instance lazily on first use; the constructor is private, so this method
     * is the only way to obtain one.
     */
    public static VoipManager getInstance() {
        if (mInstance == null) {
            mInstance = new VoipManager();
        }
        return mInstance;
    }

    /**
     * Only the first call since start or destroy takes effect; later ones with another sdkAppId are
     * ignored.
     */
    public void init(Context context, int sdkAppId) {
        if (mTRTCCalling == null) {
            mTRTCCalling = TRTCCallingImpl.sharedInstance(context);
            mTRTCCalling.setSdkAppId(sdkAppId);
            mTRTCCalling.addDelegate(this);
        }
    }

    public void login(String userId, String userSig) {
        // Calls made before init are dropped silently, because there is no instance to log in
        // with.
        if (mTRTCCalling != null) {
            mTRTCCalling.login(userId, userSig);
        }
    }

    /**
     * 检测是否能够呼出.
     *
     * @return true 可以.
     */
    public boolean isCanCallOut() {
        // Only a logged-in IM user can call out.
        int loginStatus = ImManager.getInstance().getLoginStatus();
        // 账号登出
        if (loginStatus != V2TIMManager.V2TIM_STATUS_LOGINED) {
            return false;
        }

        // Without init there is no calling instance, so the result is false even for a logged-in
        // user. Otherwise, a call already in progress blocks a new one.
        if (mTRTCCalling != null) {
            return !mTRTCCalling.isOnCalling();
        }

        return false;
    }

    /**
     * mTRTCCalling is cleared, so a later init sets up and registers the instance again.
     */
    public void destroy() {
        if (mTRTCCalling != null) {
            // The delegate is unregistered before the instance is destroyed and the field is
            // cleared.
            mTRTCCalling.removeDelegate(this);
            mTRTCCalling.destroy();
            mTRTCCalling = null;
        }
    }

    /**
     * 呼出c2c通话.
     *
     * @param context       context.
     * @param peerUserId    peerUserId.
     * @param peerUsername  peerUserName.
     * @param maxSecond     最大通话时长.
     * @return true 呼叫成功.
     */
    public boolean callOutC2c(Context context, int roomId, String streamId, String peerUserId, String peerUsername, String peerPortrait, int maxSecond) {
        Log.i(TAG, "callOutC2c: " + peerUserId + ", " + peerUsername);
        // Returns false without starting anything when init has not run or a call is already
        // active. A true result only means the permission screen was launched, not that the peer
        // was reached.
        if (mTRTCCalling == null) {
            return false;
        }

        if (mTRTCCalling.isOnCalling()) {
            return false;
        }

        // The end of an earlier call unregistered this delegate.
        mTRTCCalling.addDelegate(this);
        VoipPermissionActivity.startC2cCallOut(context, roomId, streamId, peerUserId, peerUsername, peerPortrait, maxSecond);
        return true;
    }


    /**
     * 挂断通话
     */
    public void hangup() {
        Log.i(TAG, "hangup: ");
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
    }

    public void enterMeeting(Context context, int meetingId, int sdkAppId, String userId, String userSig, String nickName, String room) {

    }

    public void enterMeeting(Context context, int meetingId) {
        // Only the meeting id is passed on; joining the room is left to MeetingMainActivity.
        MeetingMainActivity.enterRoom(context, meetingId);
    }

    /**
     * After this runs, no further delegate callbacks arrive until callOutC2c adds the delegate
     * back.
     */
    private void stopCameraAndFinish() {
        // There is no null check here. This method runs only from delegate callbacks, which come
        // from the instance registered in init, and destroy unregisters the delegate before
        // clearing the field.
        mTRTCCalling.closeCamera();
        mTRTCCalling.removeDelegate(this);
    }


    /**
     * Error, cancel, timeout and call end all route to stopCameraAndFinish; every other callback
     * here only logs.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(TAG, "onError:code=" + errorCode + " msg=" + errorMessage);
        stopCameraAndFinish();
    }

    @Override
    public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType) {
        Log.i(TAG, "onInvited:sponsor=" + sponsor + " callType=" + callType);
    }

    @Override
    public void onGroupCallInviteeListUpdate(List<String> userIdList) {
        Log.i(TAG, "onGroupCallInviteeListUpdate:userIdList=" + userIdList);
    }

    @Override
    public void onSelfUserEnterRoom(boolean success, String userId) {
        Log.i(TAG, "onSelfUserEnterRoom: " + success + ", " + userId);
    }

    @Override
    public void onInviteeAccepted(String userId, String other) {
        Log.i(TAG, "onInviteeAccepted: " + userId + ", " + other);
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        Log.i(TAG, "onUserEnter:userId=" + userId);
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId) {
        Log.i(TAG, "onUserLeave:userId=" + userId);
    }

    @Override
    public void onReject(String userId) {
        Log.i(TAG, "onReject:userId=" + userId);
    }

    @Override
    public void onNoResp(String userId) {
        Log.i(TAG, "onNoResp:userId=" + userId);
    }

    @Override
    public void onLineBusy(String userId) {
        Log.i(TAG, "onLineBusy:userId=" + userId);
    }

    @Override
    public void onCallingCancel() {
        Log.i(TAG, "onCallingCancel:");
        stopCameraAndFinish();
    }

    @Override
    public void onCallingTimeout() {
        Log.i(TAG, "onCallingTimeout:");
        stopCameraAndFinish();
    }

    @Override
    public void onCallEnd() {
        Log.i(TAG, "onCallEnd:");
        stopCameraAndFinish();
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
        Log.i(TAG, "onUserVideoAvailable:");
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean isAudioAvailable) {
        Log.i(TAG, "onUserAudioAvailable:");
    }

    @Override
    public void onUserVoiceVolume(Map<String, Integer> volumeMap) {
        Log.i(TAG, "onUserVoiceVolume:");
    }
}
