/*
 * Wraps the IM SDK in one shared object that starts and stops the SDK, logs a user in and out,
 * registers device-brand push services, sends group messages, queries users, groups and
 * conversations, and passes SDK events on to app listeners. The expected order is initSdk, then
 * loginIm, with push registration at any point. A push token only becomes an offline-push config
 * once the user is logged in and a positive business ID has been stored. The SDK listener objects
 * at the bottom read the listener fields that initSdk and loginIm fill. The VoIP manager is
 * initialised, logged in and destroyed alongside the IM SDK.
 */
package com.tormero.tencent.im;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.meizu.cloud.pushsdk.PushManager;
import com.tormero.tencent.call.VoipManager;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three controller interfaces with one object, so IM state, message and conversation
 * calls all share the same listener fields, push fields and login state held here.
 */
public class ImManager implements ImController, ImMsgController, ImConversationController{
    private static final String TAG = "ImManager";
    /**
     * The single shared instance; getInstance creates it on the first call and returns the same
     * object on every later call.
     */
    private static ImManager mController;

    /**
     * Set only from the SDK's initSDK result and cleared by unInitSDK. While it is true, initSdk
     * skips SDK setup and only replaces the state listener.
     */
    private boolean mInitSdk;
    /**
     * Push token from the brand push SDK; while it is null or empty, setOfflinePushConfig builds
     * no config.
     */
    private String mOfflinePushToken;
    private String mOfflineAppId;
    private String mOfflineAppKey;
    /**
     * Business ID stored by registerOfflinePush. setOfflinePushConfig requires it to be greater
     * than zero, so the default of 0 means no config is built.
     */
    private int mOfflineBusinessID;
    /**
     * Non-null exactly while a receiver is registered; unregisterOfflinePush nulls it so a later
     * registerOfflinePush can register a new one.
     */
    private ImOfflineReceiver mOfflineReceiver;
    /**
     * Signature from the last successful login, written after the caller's success callback has
     * already run.
     */
    private String userSigTemp;
    /**
     * sdkAppId from the last successful initSdk; stays 0 if initialisation never succeeded.
     */
    private int userSdkAppIdTemp;

    /**
     * The state listener is set by initSdk, and the other three by loginIm. The SDK listener
     * objects below check each field for null on every event and drop the event when it is null.
     */
    private ImSDKListener mImStateListener;
    private ImMsgListener mImMsgListener;
    private ImConversationListener mImConversationListener;
    private ImGroupListener mImGroupListener;

    private ImManager() {
        Log.i(TAG, "ImManager: ");
    }

    /**
     * Check-then-create with no locking; after the first call every caller gets the same instance.
     */
    public static ImManager getInstance() {
        if (mController == null) {
            mController = new ImManager();
        }
        return mController;
    }

    @Override
    public String getOfflinePushToken() {
        return mOfflinePushToken;
    }

    /**
     * Each new token immediately triggers setOfflinePushConfig. A token that arrives before login
     * is stored, but no config is built until setOfflinePushConfig runs again while logged in.
     */
    @Override
    public void setOfflinePushToken(String offlinePushToken) {
        Log.i(TAG, "setOfflinePushToken: " + offlinePushToken);
        mOfflinePushToken = offlinePushToken;
        setOfflinePushConfig();
    }

    /**
     * Stores appId, appKey and businessId for the later config and unregister calls, registers the
     * broadcast receiver once, and then starts push registration for the device brand.
     */
    @Override
    public void registerOfflinePush(Context context, String appId, String appKey, int businessId) {
        Log.i(TAG, "registerOfflinePush: " + Build.BRAND + ", " + appId + ", " + appKey);
        mOfflineAppId = appId;
        mOfflineAppKey = appKey;
        mOfflineBusinessID = businessId;
        // One receiver is registered until unregisterOfflinePush removes it.
        if (mOfflineReceiver == null) {
            mOfflineReceiver = new ImOfflineReceiver();
            context.registerReceiver(mOfflineReceiver, mOfflineReceiver.getIntentFilter());
        }
        // Brands are matched case-insensitively; a brand matching no branch only gets the
        // receiver. Only the branches that go through registerHuaWeiPush and registerOppoPush
        // deliver a token back through setOfflinePushToken in this class.
        if ("Xiaomi".equalsIgnoreCase(Build.BRAND) || "Redmi".equalsIgnoreCase(Build.BRAND)) {
            //小米推送注册
            MiPushClient.registerPush(context, appId, appKey);
        } else if ("Huawei".equalsIgnoreCase(Build.BRAND) || "HONOR".equalsIgnoreCase(Build.BRAND)) {
            //华为 荣耀推送
            registerHuaWeiPush(context, appId);
        } else if ("Meizu".equalsIgnoreCase(Build.BRAND)) {
            //魅族推送注册
            PushManager.register(context, appId, appKey);
        } else if ("OPPO".equalsIgnoreCase(Build.BRAND)) {
            //OPPO注册
            registerOppoPush(context, appId, appKey);
        } else if ("vivo".equalsIgnoreCase(Build.BRAND)) {
            //VIVO注册
            registerVivoPush(context);
        }
    }

    /**
     * Only state 1 moves the SDK to background, passing 1 as the count argument to doBackground.
     * Any other value, for example 0 or 2, calls doForeground. Both outcomes are only logged.
     */
    public void changebackGround(int state){

        if((state != 1)){
            V2TIMManager.getOfflinePushManager().doForeground(new V2TIMCallback() {
                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "changebackGround：doForeground err: "+ i + ",des:" + s);
                }

                @Override
                public void onSuccess() {
                    Log.i(TAG, "changebackGround：doForeground:onSuccess ");
                }
            });
        }else{
            V2TIMManager.getOfflinePushManager().doBackground(1, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "changebackGround：gotobackGround:onSuccess ");
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "changebackGround：gotobackGround err =  " + i + ", desc = " + s);
                }
            });
        }
    }

    /**
     * Fetches the token on a newly started thread, so setOfflinePushToken and the config call it
     * triggers run on that thread, not the caller's. An empty token is ignored, which keeps any
     * earlier token. An ApiException is only logged, so the caller never learns of the failure.
     */
    private void registerHuaWeiPush(final Context context, final String appId) {
        Log.i(TAG, "registerHuaWeiPush: " + appId);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        setOfflinePushToken(token);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    Log.e(TAG, "registerHuaWeiPush: ", e);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The onRegister callback forwards the token whatever the code is. An empty token is still
     * stored, and setOfflinePushConfig then builds no config for it. The other callbacks only log.
     */
    private void registerOppoPush(Context context, String appId, String appKey) {
        Log.i(TAG, "registerOppoPush: " + appId + ", " + appKey);
        HeytapPushManager.register(context, appId, appKey, new ICallBackResultService() {
            @Override
            public void onRegister(int code, String token) {
                Log.i(TAG, "registerOppoPush: onRegister: " + code + ", " + token);
                setOfflinePushToken(token);
            }

            @Override
            public void onUnRegister(int code) {
                Log.i(TAG, "registerOppoPush: onUnRegister: " + code);
            }

            @Override
            public void onSetPushTime(int code, String s) {
                Log.i(TAG, "registerOppoPush: onSetPushTime: " + code + ", " + s);
            }

            @Override
            public void onGetPushStatus(int i, int i1) {
                Log.i(TAG, "registerOppoPush: onGetPushStatus: " + i + ", " + i1);
            }

            @Override
            public void onGetNotificationStatus(int i, int i1) {
                Log.i(TAG, "registerOppoPush: onGetNotificationStatus: " + i + ", " + i1);
            }
        });
    }

    /**
     * initialize is called before turnOnPush. The state reported to the listener is only logged,
     * and no token is set here.
     */
    private void registerVivoPush(Context context) {
        Log.i(TAG, "registerVivoPush: ");
        PushClient.getInstance(context).initialize();
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                Log.i(TAG, "registerVivoPush: onStateChanged: " + state);
            }
        });
    }

    /**
     * Unregisters the receiver first and nulls the field so registration can run again. It then
     * undoes the brand-specific registration.
     */
    @Override
    public void unregisterOfflinePush(final Context context) {
        if (mOfflineReceiver != null) {
            context.unregisterReceiver(mOfflineReceiver);
            mOfflineReceiver = null;
        }
        // This switch compares Build.BRAND by exact, case-sensitive string. A brand that matches
        // no case only loses the receiver.
        switch (Build.BRAND) {
        case "Huawei":
        case "HONOR":
            unregisterHuaWeiPush(context);
            break;
        case "Xiaomi":
            MiPushClient.unregisterPush(context);
            break;
        case "Meizu":
            // Uses the appId and appKey saved by registerOfflinePush; both are still null if that
            // method was never called.
            PushManager.unRegister(context, mOfflineAppId, mOfflineAppKey);
            break;
        case "OPPO":
            unregisterOppoPush();
            break;
        case "vivo":
            unregisterVivoPush(context);
        }
    }

    /**
     * Mirrors registerVivoPush: it calls initialize, then turnOffPush, and only logs the reported
     * state.
     */
    private void unregisterVivoPush(Context context){
        Log.i(TAG, "unregisterVivoPush: ");
        PushClient.getInstance(context).initialize();
        PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                Log.i(TAG, "unregisterVivoPush: onStateChanged: " + state);
            }
        });
    }

    private void unregisterOppoPush(){
        Log.i(TAG, "unregisterOppoPush: ");
        HeytapPushManager.unRegister();
    }

    /**
     * Deletes the token on a new thread using the appId stored by registerOfflinePush. A failure
     * is only printed, and mOfflinePushToken keeps its old value.
     */
    private void unregisterHuaWeiPush(final Context context) {
        Log.i(TAG, "unregisterHuaWeiPush: ");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    HmsInstanceId.getInstance(context).deleteToken(mOfflineAppId, "HCM");
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Stores the state listener before initialising, so connection events raised during initSDK
     * can already reach it. Returns the SDK's success flag.
     */
    @Override
    public boolean initSdk(Context context, int sdkAppId, ImSDKListener imStateListener) {
        Log.i(TAG, "init: " + sdkAppId);
        // On a repeat call, only the state listener changes. The sdkAppId and context arguments
        // are ignored and true is returned.
        if (mInitSdk) {
            mImStateListener = imStateListener;
            return true;
        }
        mImStateListener = imStateListener;
        V2TIMSDKConfig config = new V2TIMSDKConfig();
        config.setLogLevel(V2TIMSDKConfig.V2TIM_LOG_INFO);
        // mV2TIMSDKListener is registered here, so connect, kick and signature-expiry events start
        // flowing from this point.
        mInitSdk = V2TIMManager.getInstance().initSDK(context, sdkAppId, config, mV2TIMSDKListener);
        Log.i(TAG, "init: initSdk = " + mInitSdk);
        // The message, conversation and group listeners and the VoIP setup are attached only when
        // initialisation succeeded. VoIP reuses the same sdkAppId.
        if (mInitSdk) {
            V2TIMManager.getMessageManager().addAdvancedMsgListener(mV2TIMAdvancedMsgListener);
            V2TIMManager.getConversationManager().setConversationListener(mV2TIMConversationListener);
            V2TIMManager.getInstance().setGroupListener(mV2TIMGroupListener);
            VoipManager.getInstance().init(context, sdkAppId);
            userSdkAppIdTemp = sdkAppId;
        }
        return mInitSdk;
    }

    /**
     * Detaches the message and conversation listeners and destroys VoIP before shutting down the
     * SDK, then clears mInitSdk so initSdk can run the full setup again.
     */
    @Override
    public void unInitSDK() {
        Log.i(TAG, "unInitSDK: ");
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(mV2TIMAdvancedMsgListener);
        V2TIMManager.getConversationManager().setConversationListener(null);
        VoipManager.getInstance().destroy();
        V2TIMManager.getInstance().unInitSDK();
        mInitSdk = false;
    }

    /**
     * Validates the arguments, refuses if a user is already logged in, stores the three event
     * listeners, then logs in to IM and, on success, to VoIP.
     */
    @Override
    public void loginIm(final String userId, final String userSig, ImMsgListener imMsgListener, ImGroupListener imGroupListener,
                        final ImConversationListener imConversationListener, final V2TIMCallback callback) {
        Log.i(TAG, "loginIm: " + userId);
        // Both early exits report code 6206 to the callback, if there is one, without contacting
        // the server.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            Log.e(TAG, "loginIm: the userId is null or userSig is null");
            if (callback != null)
                callback.onError(6206, "the userId is null or userSig is null");
            return;
        }
        // If a user is already logged in, this logs out and reports failure. The listeners are not
        // replaced in this case, so the caller must call loginIm again after the logout completes.
        if (getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED) {
            Log.i(TAG, "loginIm: user is logined");
            logoutIm(null);
            if (callback != null)
                callback.onError(6206, "the userId is logined");
            return;
        }
        // The listeners are stored before the SDK login starts, so events raised during and after
        // login reach them.
        mImMsgListener = imMsgListener;
        mImConversationListener = imConversationListener;
        mImGroupListener = imGroupListener;
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // VoIP login starts only after IM login succeeds. userSigTemp is written after the
                // caller's callback, so getUserSigTemp still returns the previous value inside
                // that callback.
                VoipManager.getInstance().login(userId, userSig);
                if (callback != null)
                    callback.onSuccess();
                userSigTemp = userSig;
            }

            @Override
            public void onError(int code, String desc) {
                if (callback != null)
                    callback.onError(code, desc);
            }
        });
    }

    /**
     * A null callback is replaced by one that only logs, so the SDK's logout always receives a
     * callback.
     */
    @Override
    public void logoutIm(V2TIMCallback callback) {
        Log.i(TAG, "logoutIm: ");
        if (callback == null) {
            callback = new V2TIMCallback() {
                @Override
                public void onError(int code, String desc) {
                    Log.i(TAG, "logoutIm: onError: " + code + ", " + desc);
                }

                @Override
                public void onSuccess() {
                    Log.i(TAG, "logoutIm: onSuccess: ");
                }
            };
        }
        V2TIMManager.getInstance().logout(callback);
    }

    /**
     * Builds a config only if all three hold: logged in, non-empty token, business ID above 0. For
     * example, with a token but businessId 0 the config stays null. Either way the SDK call is
     * made, and the result is only logged.
     */
    @Override
    public void setOfflinePushConfig() {
        Log.i(TAG, "setOfflinePushConfig: " + getLoginStatus() + ", " + mOfflinePushToken + ", " + mOfflineBusinessID);
        V2TIMOfflinePushConfig config = null;
        if (getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED && !TextUtils.isEmpty(mOfflinePushToken) && mOfflineBusinessID > 0) {
            config = new V2TIMOfflinePushConfig(mOfflineBusinessID, mOfflinePushToken);
        }
        V2TIMCallback callback = new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "setOfflinePushConfig: onSuccess: ");
            }

            @Override
            public void onError(int code, String desc) {
                Log.i(TAG, "setOfflinePushConfig: onError: " + code + ", " + desc);
            }
        };
        V2TIMManager.getOfflinePushManager().setOfflinePushConfig(config, callback);
    }

    /**
     * Passes the list of group IDs straight through; the results come back through the callback.
     */
    @Override
    public void getGroupInfo(List<String> groupInfoList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        Log.i(TAG, "getGroupInfo: " + groupInfoList);
        V2TIMManager.getGroupManager().getGroupsInfo(groupInfoList, callback);
    }

    /**
     * groupID, filter and nextSeq go to the SDK unchanged, so paging depends on the caller
     * supplying the nextSeq from the previous result.
     */
    @Override
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        Log.i(TAG, "getGroupMemberList: " + groupID);
        V2TIMManager.getGroupManager().getGroupMemberList(groupID, filter, nextSeq, callback);
    }

    /**
     * Removes the listed members with the given reason; per-member results arrive through the
     * callback.
     */
    @Override
    public void kickGroupMember(String groupID, List<String> memberList, String reason, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        Log.i(TAG, "kickGroupMember: ");
        V2TIMManager.getGroupManager().kickGroupMember(groupID, memberList, reason, callback);
    }

    /**
     * The callback is raw-typed, so the result type is not checked at compile time.
     */
    @Override
    public void getUserInfo(List<String> userList, V2TIMValueCallback callback) {
        Log.i(TAG, "getUserInfo: " + userList);
        V2TIMManager.getInstance().getUsersInfo(userList, callback);
    }

    @Override
    public void setUserInfo(V2TIMUserFullInfo profile, V2TIMCallback callback) {
        Log.i(TAG, "setUserInfo: " + profile);
        V2TIMManager.getInstance().setSelfInfo(profile, callback);
    }

    /**
     * This status is the gate used by loginIm, setOfflinePushConfig and sendGroupMessage; each
     * compares it with V2TIM_STATUS_LOGINED.
     */
    @Override
    public int getLoginStatus() {
        return V2TIMManager.getInstance().getLoginStatus();
    }

    @Override
    public String getLoginUser() {
        return V2TIMManager.getInstance().getLoginUser();
    }


    /**
     * Common send path for every group message type. It returns the message ID string from the
     * SDK, or null when not logged in.
     */
    private String sendGroupMessage(String groupID, V2TIMMessage v2TIMMessage, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupMessage: " + groupID + ", " + v2TIMMessage);
        // When not logged in, this returns null without calling the callback, so the caller's only
        // signal is the null return.
        if (getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            Log.i(TAG, "sendGroupMessage: 用户未登录");
            return null;
        }
        // The arguments are: no single receiver, the group as target, the caller's priority, not
        // limited to online users, and no offline push info.
        String result = V2TIMManager.getMessageManager().sendMessage(v2TIMMessage, null, groupID, priority, false, null, callback);
        Log.i(TAG, "sendGroupMessage: result = " + result);
        return result;
    }

    /**
     * Each send method below builds one message element and routes it through sendGroupMessage, so
     * the login check and null return apply to all of them.
     */
    @Override
    public String sendGroupTextMessage(String groupID, String text, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupTextMessage: " + groupID + ", " + text + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createTextMessage(text), priority, callback);
    }

    /**
     * The byte array is logged as an array reference, not as its contents.
     */
    @Override
    public String sendGroupCustomMessage(String groupID, byte[] customData, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupCustomMessage: " + groupID + ", " + customData + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createCustomMessage(customData), priority, callback);
    }

    @Override
    public String sendGroupImageMessage(String groupID, String imagePath, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupImageMessage: " + groupID + ", " + imagePath + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createImageMessage(imagePath), priority, callback);
    }

    /**
     * type, duration and snapshotPath go to the SDK's video element unchanged alongside the file
     * path.
     */
    @Override
    public String sendGroupVideoMessage(String groupID, String videoFilePath, String type, int duration, String snapshotPath, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupVideoMessage: " + groupID + ", " + videoFilePath + ", " + type + ", " + duration + ", " + snapshotPath + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createVideoMessage(videoFilePath, type, duration, snapshotPath), priority, callback);
    }

    @Override
    public String sendGroupSoundMessage(String groupID, String filePath, int duration, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupSoundMessage: " + groupID + ", " + filePath + ", " + duration + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createSoundMessage(filePath, duration), priority, callback);
    }

    @Override
    public String sendGroupFileMessage(String groupID, String filePath, String fileName, int priority, V2TIMSendCallback<V2TIMMessage> callback) {
        Log.i(TAG, "sendGroupFileMessage: " + groupID + ", " + filePath + ", " + fileName + ", " + priority);
        return sendGroupMessage(groupID, V2TIMManager.getMessageManager().createFileMessage(filePath, fileName), priority, callback);
    }

    /**
     * Finds the message locally by ID, checks that it belongs to groupId, and revokes it. Every
     * failure, including a lookup error, is reported as code 10030.
     */
    @Override
    public void revokeGroupMessage(final String groupId, final String msgId, final V2TIMCallback v2TIMCallback) {
        Log.i(TAG, "revokeGroupMessage: " + groupId + ", " + msgId);
        List<String> msgIds = new ArrayList<>();
        msgIds.add(msgId);
        // The lookup takes a list, so the single ID is wrapped in a one-element list.
        V2TIMManager.getMessageManager().findMessages(msgIds, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                v2TIMCallback.onError(10030, "请求撤回的消息不存在");
            }

            @Override
            public void onSuccess(List<V2TIMMessage> v2TIMMessages) {
                if (v2TIMMessages == null || v2TIMMessages.size() == 0) {
                    v2TIMCallback.onError(10030, "请求撤回的消息不存在");
                    return;
                }
                // Both the ID and the group must match; a message with the right ID from another
                // group is not revoked. The first match is revoked and the method returns.
                for (V2TIMMessage v2TIMMessage : v2TIMMessages) {
                    if (v2TIMMessage.getMsgID().equals(msgId) && v2TIMMessage.getGroupID().equals(groupId)) {
                        V2TIMManager.getMessageManager().revokeMessage(v2TIMMessage, v2TIMCallback);
                        return;
                    }
                }
                v2TIMCallback.onError(10030, "请求撤回的消息不存在");
            }
        });
    }

    /**
     * count and lastMsg are passed through unchanged, so paging back through history depends on
     * the caller supplying the last message it received.
     */
    @Override
    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        Log.i(TAG, "getC2CHistoryMessageList: " + userID + ", " + count);
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(userID, count, lastMsg, callback);
    }

    @Override
    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        Log.i(TAG, "getGroupHistoryMessageList: " + groupID + ", " + count);
        V2TIMManager.getMessageManager().getGroupHistoryMessageList(groupID, count, lastMsg, callback);
    }

    @Override
    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        Log.i(TAG, "markGroupMessageAsRead: " + groupID);
        V2TIMManager.getMessageManager().markGroupMessageAsRead(groupID, callback);
    }

    @Override
    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        Log.i(TAG, "markC2CMessageAsRead: " + userID);
        V2TIMManager.getMessageManager().markC2CMessageAsRead(userID, callback);
    }

    /**
     * Pages through conversations: nextSeq and count go to the SDK as given, and the result
     * reports the next position.
     */
    @Override
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        Log.i(TAG, "getConversationList: " + nextSeq + ", " + count);
        V2TIMManager.getConversationManager().getConversationList(nextSeq, count, callback);
    }

    /**
     * Loads a single conversation by its ID.
     */
    @Override
    public void getConversation(String conversationId, V2TIMValueCallback<V2TIMConversation> callback) {
        Log.i(TAG, "getConversation: " + conversationId);
        V2TIMManager.getConversationManager().getConversation(conversationId, callback);
    }

    /**
     * This overload loads a fixed list of conversations by ID instead of paging.
     */
    @Override
    public void getConversationList(List<String> conversationIdList, V2TIMValueCallback<List<V2TIMConversation>> callback) {
        Log.i(TAG, "getConversationList: " + conversationIdList);
        V2TIMManager.getConversationManager().getConversationList(conversationIdList, callback);
    }

    @Override
    public void deleteConversation(String conversationId, V2TIMCallback callback) {
        Log.i(TAG, "deleteConversation: " + conversationId);
        V2TIMManager.getConversationManager().deleteConversation(conversationId, callback);
    }

    @Override
    public void setConversationDraft(String conversationId, String draftText, V2TIMCallback callback) {
        Log.i(TAG, "setConversationDraft: " + conversationId + ", " + draftText);
        V2TIMManager.getConversationManager().setConversationDraft(conversationId, draftText, callback);
    }

    @Override
    public void pinConversation(String conversationId, boolean isPinned, V2TIMCallback callback) {
        Log.i(TAG, "pinConversation: " + conversationId + ", " + isPinned);
        V2TIMManager.getConversationManager().pinConversation(conversationId, isPinned, callback);
    }

    /**
     * The total comes back through the callback as a Long.
     */
    @Override
    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        Log.i(TAG, "getTotalUnreadMessageCount: ");
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(callback);
    }

    /**
     * Flattens a message into JSON: common fields first, then the fields for its element type.
     * Returns null for a null message, so callers must handle a null result.
     */
    private JSONObject getMessageJson(final V2TIMMessage v2TIMMessage) throws JSONException {
        if (v2TIMMessage == null) {
            Log.e(TAG, "getMessageJson: the v2TIMMessage is null");
            return null;
        }
        // Declared final because the URL callbacks below write into this same object.
        final JSONObject msg = new JSONObject();
        msg.put("type", v2TIMMessage.getElemType());
        msg.put("msgID", v2TIMMessage.getMsgID());
        msg.put("seq", v2TIMMessage.getSeq());
        msg.put("random", v2TIMMessage.getRandom());
        msg.put("timestamp", v2TIMMessage.getTimestamp());
        msg.put("sender", v2TIMMessage.getSender());
        msg.put("nickName", v2TIMMessage.getNickName());
        msg.put("friendRemark", v2TIMMessage.getFriendRemark());
        msg.put("faceUrl", v2TIMMessage.getFaceUrl());
        msg.put("groupID", v2TIMMessage.getGroupID());
        msg.put("nameCard", v2TIMMessage.getNameCard());
        msg.put("userID", v2TIMMessage.getUserID());
        msg.put("peerRead", v2TIMMessage.isPeerRead());
        msg.put("priority", v2TIMMessage.getPriority());
        msg.put("status", v2TIMMessage.getStatus());
        msg.put("read", v2TIMMessage.isRead());
        msg.put("self", v2TIMMessage.isSelf());

        // Only text, custom, image, sound, video, file and location elements add fields. Any other
        // element type gets the common fields only.
        switch (v2TIMMessage.getElemType()) {
        case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
            msg.put("text", v2TIMMessage.getTextElem().getText());
            break;

        case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
            // The custom bytes are decoded with the platform's default charset.
            msg.put("data", new String(v2TIMMessage.getCustomElem().getData()));
            msg.put("description", v2TIMMessage.getCustomElem().getDescription());
            break;

        case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
            msg.put("path", v2TIMMessage.getImageElem().getPath());
            break;

        case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
            msg.put("size", v2TIMMessage.getSoundElem().getDataSize());
            msg.put("duration", v2TIMMessage.getSoundElem().getDuration());
            msg.put("path", v2TIMMessage.getSoundElem().getPath());
            msg.put("uuid", v2TIMMessage.getSoundElem().getUUID());

            // The download URL arrives through a callback, which writes "url" into the same
            // object. A failure is only logged, and the key is not added.
            v2TIMMessage.getSoundElem().getUrl(new V2TIMValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    try {
                        msg.put("url", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "getMessageJson: onError: getSoundElem().getUrl: " + i + ", " + s);
                }
            });
            break;

        // Video messages request two URLs, writing the snapshot address under "snapshotUrl" and
        // the video address under "url".
        case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
            msg.put("duration", v2TIMMessage.getVideoElem().getDuration());
            msg.put("snapshotUUID", v2TIMMessage.getVideoElem().getSnapshotUUID());
            msg.put("snapshotWidth", v2TIMMessage.getVideoElem().getSnapshotWidth());
            msg.put("snapshotHeight", v2TIMMessage.getVideoElem().getSnapshotHeight());
            msg.put("snapshotPath", v2TIMMessage.getVideoElem().getSnapshotPath());
            msg.put("snapshotSize", v2TIMMessage.getVideoElem().getSnapshotSize());
            v2TIMMessage.getVideoElem().getSnapshotUrl(new V2TIMValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    try {
                        msg.put("snapshotUrl", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "getMessageJson: onError: getVideoElem().getSnapshotUrl :" + i + ", " + s);
                }
            });
            msg.put("uuid", v2TIMMessage.getVideoElem().getVideoUUID());
            msg.put("path", v2TIMMessage.getVideoElem().getVideoPath());
            msg.put("size", v2TIMMessage.getVideoElem().getVideoSize());
            v2TIMMessage.getVideoElem().getVideoUrl(new V2TIMValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    try {
                        msg.put("url", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "getMessageJson: onError: getVideoElem().getVideoUrl: " + i + ", " + s);
                }
            });
            break;

        // Files use the same pattern as sound: fixed fields first, then "url" written from the
        // callback.
        case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
            msg.put("uuid", v2TIMMessage.getFileElem().getUUID());
            msg.put("path", v2TIMMessage.getFileElem().getPath());
            msg.put("fileName", v2TIMMessage.getFileElem().getFileName());
            msg.put("size", v2TIMMessage.getFileElem().getFileSize());
            v2TIMMessage.getFileElem().getUrl(new V2TIMValueCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    try {
                        msg.put("url", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "getMessageJson: onError: getFileElem().getUrl: " + i + ", " + s);
                }
            });
            break;

        // Location messages add only latitude and longitude.
        case V2TIMMessage.V2TIM_ELEM_TYPE_LOCATION:
            msg.put("latitude", v2TIMMessage.getLocationElem().getLatitude());
            msg.put("longitude", v2TIMMessage.getLocationElem().getLongitude());
            break;
        }

        return msg;
    }

    /**
     * Flattens a conversation into JSON and nests its last message using getMessageJson. Returns
     * null for a null conversation.
     */
    private JSONObject getConversationJson(V2TIMConversation v2TIMConversation) throws JSONException {
        if (v2TIMConversation == null) {
            Log.e(TAG, "getConversationJson: the v2TIMConversation is null");
            return null;
        }
        JSONObject conversation = new JSONObject();
        conversation.put("id", v2TIMConversation.getConversationID());
        conversation.put("type", v2TIMConversation.getType());
        conversation.put("showName", v2TIMConversation.getShowName());
        conversation.put("userID", v2TIMConversation.getUserID());
        conversation.put("groupID", v2TIMConversation.getGroupID());
        conversation.put("groupType", v2TIMConversation.getGroupType());
        conversation.put("faceUrl", v2TIMConversation.getFaceUrl());
        conversation.put("recvOpt", v2TIMConversation.getRecvOpt());
        conversation.put("unreadCount", v2TIMConversation.getUnreadCount());

        // With no last message, getMessageJson returns null. JSONObject.put with a null value
        // removes the key, so the result then has no "lastMessage" entry.
        JSONObject lastMessage = getMessageJson(v2TIMConversation.getLastMessage());
        conversation.put("lastMessage", lastMessage);
        conversation.put("draftText", v2TIMConversation.getDraftText());
        conversation.put("draftTimestamp", v2TIMConversation.getDraftTimestamp());
        conversation.put("pinned", v2TIMConversation.isPinned());
        return conversation;
    }

    //IM状态监听 (0: connecting, 1: connected, -1: failed)
    private final V2TIMSDKListener mV2TIMSDKListener = new V2TIMSDKListener() {
        // Connection states are forwarded as 0 for connecting, 1 for connected and -1 for failed.
        // Only failure carries the SDK's code and text; the others pass -1 and null.
        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting: ");
            if (mImStateListener != null) {
                mImStateListener.onConnectStateChanged(0, -1, null);
            }
        }

        @Override
        public void onConnectSuccess() {
            Log.i(TAG, "onConnectSuccess: ");
            if (mImStateListener != null) {
                mImStateListener.onConnectStateChanged(1, -1, null);
            }
        }

        @Override
        public void onConnectFailed(int code, String error) {
            Log.i(TAG, "onConnectFailed: ");
            if (mImStateListener != null) {
                mImStateListener.onConnectStateChanged(-1, code, error);
            }
        }

        // Kick-offline and signature-expiry events are forwarded with no arguments.
        @Override
        public void onKickedOffline() {
            Log.i(TAG, "onKickedOffline: ");
            if (mImStateListener != null) {
                mImStateListener.onKickedOffline();
            }
        }

        @Override
        public void onUserSigExpired() {
            Log.i(TAG, "onUserSigExpired: ");
            if (mImStateListener != null) {
                mImStateListener.onUserSigExpired();
            }
        }
    };
    //消息监听
    private final V2TIMAdvancedMsgListener mV2TIMAdvancedMsgListener = new V2TIMAdvancedMsgListener() {
        // New messages are forwarded as the raw SDK message; the JSON helpers above are not
        // applied here.
        @Override
        public void onRecvNewMessage(V2TIMMessage v2TIMMessage) {
            Log.i(TAG, "onRecvNewMessage: ");
            if (mImMsgListener != null) {
                mImMsgListener.onReceiveMessage(v2TIMMessage);
            }
        }

        // A null receipt list is dropped rather than forwarded.
        @Override
        public void onRecvC2CReadReceipt(List<V2TIMMessageReceipt> receiptList) {
            Log.i(TAG, "onRecvC2CReadReceipt: ");
            if (mImMsgListener != null && receiptList != null) {
                mImMsgListener.onRecvC2CReadReceipt(receiptList);
            }
        }

        // A null message ID is dropped rather than forwarded.
        @Override
        public void onRecvMessageRevoked(String msgID) {
            Log.i(TAG, "onRecvMessageRevoked: ");
            if (mImMsgListener != null && msgID != null) {
                mImMsgListener.onRecvMessageRevoked(msgID);
            }
        }

    };
    //会话列表监听 (0: start, 1: finish, -1: failed)
    private final V2TIMConversationListener mV2TIMConversationListener = new V2TIMConversationListener() {
        // The three sync callbacks map to the listener's STATUS_SYNC_START, STATUS_SYNC_FINISH and
        // STATUS_SYNC_FAILED constants through one status method.
        @Override
        public void onSyncServerStart() {
            Log.i(TAG, "onSyncServerStart: ");
            if (mImConversationListener != null) {
                mImConversationListener.onSyncServerStatus(ImConversationListener.STATUS_SYNC_START);
            }
        }

        @Override
        public void onSyncServerFinish() {
            Log.i(TAG, "onSyncServerFinish: ");
            if (mImConversationListener != null) {
                mImConversationListener.onSyncServerStatus(ImConversationListener.STATUS_SYNC_FINISH);
            }
        }

        @Override
        public void onSyncServerFailed() {
            Log.i(TAG, "onSyncServerFailed: ");
            if (mImConversationListener != null) {
                mImConversationListener.onSyncServerStatus(ImConversationListener.STATUS_SYNC_FAILED);
            }
        }

        // New and changed conversation lists are forwarded as the SDK supplies them, with no null
        // check on the list.
        @Override
        public void onNewConversation(List<V2TIMConversation> conversationList) {
            Log.i(TAG, "onNewConversation: ");
            if (mImConversationListener != null) {
                mImConversationListener.onNewConversation(conversationList);
            }
        }

        @Override
        public void onConversationChanged(List<V2TIMConversation> conversationList) {
            Log.i(TAG, "onConversationChanged: ");
            if (mImConversationListener != null) {
                mImConversationListener.onConversationChanged(conversationList);
            }
        }
    };
    //群组事件监听
    private final V2TIMGroupListener mV2TIMGroupListener = new V2TIMGroupListener() {

        // Each group callback first calls the base implementation, then logs, then forwards when a
        // group listener is set.
        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            super.onMemberEnter(groupID, memberList);
            Log.i(TAG, "onMemberEnter: " + groupID + ", " + memberList);
            if (mImGroupListener != null) {
                mImGroupListener.onMemberEnter(groupID, memberList);
            }
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            super.onMemberLeave(groupID, member);
            Log.i(TAG, "onMemberLeave: " + groupID + ", " + member);
            if (mImGroupListener != null) {
                mImGroupListener.onMemberLeave(groupID, member);
            }
        }

        @Override
        public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
            super.onMemberInvited(groupID, opUser, memberList);
            Log.i(TAG, "onMemberInvited: " + groupID + ", " + opUser + "," + memberList);
            if (mImGroupListener != null) {
                mImGroupListener.onMemberInvited(groupID, opUser, memberList);
            }
        }

        @Override
        public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
            super.onMemberKicked(groupID, opUser, memberList);
            Log.i(TAG, "onMemberKicked: " + groupID + "," + opUser + "," + memberList);
            if (mImGroupListener != null) {
                mImGroupListener.onMemberKicked(groupID, opUser, memberList);
            }
        }

        // Member-info changes are only logged, not forwarded.
        @Override
        public void onMemberInfoChanged(String groupID, List<V2TIMGroupMemberChangeInfo> v2TIMGroupMemberChangeInfoList) {
            super.onMemberInfoChanged(groupID, v2TIMGroupMemberChangeInfoList);
            Log.i(TAG, "onMemberInfoChanged: " + groupID + ", " + v2TIMGroupMemberChangeInfoList);
        }

        @Override
        public void onGroupCreated(String groupID) {
            super.onGroupCreated(groupID);
            Log.i(TAG, "onGroupCreated: " + groupID);
            if (mImGroupListener != null) {
                mImGroupListener.onGroupCreated(groupID);
            }
        }

        // Dismissal and recycling are only logged; the group listener does not receive them.
        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            super.onGroupDismissed(groupID, opUser);
            Log.i(TAG, "onGroupDismissed: " + groupID + ", " + opUser);
        }

        @Override
        public void onGroupRecycled(String groupID, V2TIMGroupMemberInfo opUser) {
            super.onGroupRecycled(groupID, opUser);
            Log.i(TAG, "onGroupRecycled: ");
        }

        @Override
        public void onGroupInfoChanged(String groupID, List<V2TIMGroupChangeInfo> changeInfoList) {
            super.onGroupInfoChanged(groupID, changeInfoList);
            Log.i(TAG, "onGroupInfoChanged: ");
            if (mImGroupListener != null) {
                mImGroupListener.onGroupInfoChanged(groupID, changeInfoList);
            }
        }

        // Join applications, their processing, and administrator grants and revocations are only
        // logged.
        @Override
        public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo member, String opReason) {
            super.onReceiveJoinApplication(groupID, member, opReason);
            Log.i(TAG, "onReceiveJoinApplication: ");

        }

        @Override
        public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {
            super.onApplicationProcessed(groupID, opUser, isAgreeJoin, opReason);
            Log.i(TAG, "onApplicationProcessed: ");
        }

        @Override
        public void onGrantAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
            super.onGrantAdministrator(groupID, opUser, memberList);
            Log.i(TAG, "onGrantAdministrator: ");

        }

        @Override
        public void onRevokeAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
            super.onRevokeAdministrator(groupID, opUser, memberList);
            Log.i(TAG, "onRevokeAdministrator: ");

        }

        // Quitting, REST custom data and attribute changes are forwarded unchanged.
        @Override
        public void onQuitFromGroup(String groupID) {
            super.onQuitFromGroup(groupID);
            Log.i(TAG, "onQuitFromGroup: ");
            if (mImGroupListener != null) {
                mImGroupListener.onQuitFromGroup(groupID);
            }
        }

        @Override
        public void onReceiveRESTCustomData(String groupID, byte[] customData) {
            super.onReceiveRESTCustomData(groupID, customData);
            Log.i(TAG, "onReceiveRESTCustomData: ");
            if (mImGroupListener != null) {
                mImGroupListener.onReceiveRESTCustomData(groupID, customData);
            }
        }

        @Override
        public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
            super.onGroupAttributeChanged(groupID, groupAttributeMap);
            Log.i(TAG, "onGroupAttributeChanged: ");
            if (mImGroupListener != null) {
                mImGroupListener.onGroupAttributeChanged(groupID, groupAttributeMap);
            }
        }

    };

    /**
     * Returns the signature from the last successful login, or null if none has succeeded yet.
     */
    public String getUserSigTemp() {
        return userSigTemp;
    }

    /**
     * Returns the sdkAppId from the last successful initSdk, or 0 if none has succeeded.
     */
    public int getUserSdkAppIdTemp() {
        return userSdkAppIdTemp;
    }
}
