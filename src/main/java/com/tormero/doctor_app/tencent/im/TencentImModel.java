/*
 * Exposes an instant-messaging client to React Native JavaScript. Each @ReactMethod forwards to
 * the ImManager singleton and answers through a one-shot Callback. That callback's arguments
 * usually carry the target ID, a success flag, any data as a Gson JSON string, and an error code
 * and description, with -1 and null standing for no error. The same object is handed to ImManager
 * in initSdk and login as a listener, and each listener method it implements turns an SDK
 * notification into a named device event whose payload is mostly JSON strings. Three kinds of
 * state are shared across calls: a map from a per-send counter to message IDs that lets send
 * progress be reported as events, a history cursor that the C2C and group history methods both
 * read and move, and a main-thread Handler that folds bursts of read and receive activity into one
 * delayed unread-count refresh.
 */
package com.tormero.doctor_app.tencent.im;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.tormero.tencent.im.ImConversationListener;
import com.tormero.tencent.im.ImGroupListener;
import com.tormero.tencent.im.ImManager;
import com.tormero.tencent.im.ImMsgListener;
import com.tormero.tencent.im.ImSDKListener;
import com.tormero.tencent.im.TencentImUtil;
import com.tormero.utils.ToastUtil;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is both the JS-facing module and the receiver of the SDK, message, conversation and
 * group callbacks, so the fields below are read and written from JS calls and from SDK callbacks
 * alike.
 */
public class TencentImModel extends ReactContextBaseJavaModule implements ImSDKListener, ImMsgListener, ImConversationListener, ImGroupListener {

    /**
     * Doubles as the log tag and, through getName, as the module name JavaScript uses, so renaming
     * the class changes the name JavaScript must look up.
     */
    private final static String TAG = TencentImModel.class.getSimpleName();
    /**
     * Used to build the main-thread Handler, to reach the JS event emitter, and as the Android
     * context passed to ImManager, TencentImUtil and the toast helper.
     */
    private ReactApplicationContext mContext;

    /**
     * Maps a send's number to the message ID returned by ImManager. The send
     * callbacks read this map to tag progress, success and failure events with a msgID. Success
     * and failure remove the entry; progress leaves it in place.
     */
    private final Map<Long, String> mSendMap = new HashMap<>();
    /**
     * Incremented with prefix ++ before each send, so the first send gets key 1 and the second
     * gets key 2, and no two sends by this instance share a key.
     */
    private long mSendCount;
    /**
     * Built on the main looper in the constructor and used only to delay and coalesce unread-count
     * refreshes.
     */
    private final Handler mHandler;
    /**
     * The only message code the Handler acts on.
     */
    private static final int HANDLER_GET_TOTAL_UNREAD_COUNT = 1;

    /**
     * The user or group ID of the latest history request from either history method; the next call
     * compares against it to decide whether the paging cursor still applies.
     */
    private String mLastGetHistoryTargetId;
    /**
     * Paging cursor: the last message of the latest non-empty history page for
     * mLastGetHistoryTargetId, passed to ImManager as the anchor of the next page; it is null
     * whenever paging starts over.
     */
    private V2TIMMessage mLastHistoryMsg;

    /**
     * Only stores the context and sets up the Handler; no SDK work happens until JavaScript calls
     * initSdk.
     */
    public TencentImModel(ReactApplicationContext context) {
        Log.i(TAG, "ImModel: " + context);
        mContext = context;
        // Using the context's main looper makes the delayed refresh run on the main thread
        // whichever thread scheduled it.
        mHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any other what value falls through the switch and is ignored.
                switch (msg.what) {
                    case HANDLER_GET_TOTAL_UNREAD_COUNT:
                        // A null callback makes getTotalUnreadMessageCount only store the count
                        // through TencentImUtil, with nothing reported back to JavaScript.
                        getTotalUnreadMessageCount(null);
                        break;
                }
            }
        };
    }

    /**
     * React Native registers the module under this string, so JavaScript reaches these methods as
     * NativeModules.TencentImModel.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Emits through RCTDeviceEventEmitter, which JavaScript subscribes to by event name; params
     * may be null, as for the kicked-offline and signature-expired events, which then carry no
     * payload.
     */
    private void sendEventToReact(String eventName, WritableMap params) {
        if (mContext == null) {
            return;
        }
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Reports the device's Build.BRAND string straight through the callback, with no SDK call.
     */
    @ReactMethod
    public void getBrand(Callback callback) {
        Log.i(TAG, "getBrand: " + Build.BRAND);
        callback.invoke(Build.BRAND);
    }

    /**
     * Forwards the three push registration values unchanged, together with the module's context;
     * the method takes no callback, so JavaScript gets no result.
     */
    @ReactMethod
    public void registerOfflinePush(String appId, String appKey, int businessId) {
        Log.i(TAG, "registerOfflinePush: " + appId + ", " + appKey + ", " + businessId);
        ImManager.getInstance().registerOfflinePush(mContext, appId, appKey, businessId);
    }

    /**
     * The type integer is forwarded unchanged to ImManager.changebackGround; there is no callback,
     * so JavaScript receives no confirmation.
     */
    @ReactMethod
    public void changePush(int type) {
        Log.i(TAG, "changePush: " + type);
        ImManager.getInstance().changebackGround(type);
    }

    /**
     * Passes this object as the listener argument of ImManager.initSdk and returns ImManager's
     * boolean result to JavaScript as the only callback argument.
     */
    @ReactMethod
    public void initSdk(Integer appId, Callback callback) {
        Log.i(TAG, "initSdk: " + appId);
        boolean result = ImManager.getInstance().initSdk(mContext, appId, this);
        callback.invoke(result);
    }

    /**
     * This method and getLoginStatus read values that ImManager returns directly and invoke the
     * callback at once, with no SDK callback involved.
     */
    @ReactMethod
    public void getLoginUser(Callback callback) {
        Log.i(TAG, "getLoginUser: ");
        String loginUser = ImManager.getInstance().getLoginUser();
        callback.invoke(loginUser);
    }

    @ReactMethod
    public void getLoginStatus(Callback callback) {
        Log.i(TAG, "getLoginStatus: ");
        int loginStatus = ImManager.getInstance().getLoginStatus();
        callback.invoke(loginStatus);
    }

    /**
     * The React Native callback may be invoked only once, and each result path invokes it once:
     * (true, -1, null) on success or (false, code, desc) on failure. This object is passed three
     * times as listener arguments to loginIm.
     */
    @ReactMethod
    public void login(String userId, String token, Callback callback) {
        Log.i(TAG, "login: " + userId);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "loginIm: onError: " + i + ", " + s);
                callback.invoke(false, i, s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "loginIm: onSuccess: ");
                callback.invoke(true, -1, null);
                // Runs only after the JS callback has been answered and only on success, so a
                // failed login never applies the offline push configuration here.
                ImManager.getInstance().setOfflinePushConfig();
            }
        };
        ImManager.getInstance().loginIm(userId, token, this, this, this, cb);
    }

    @ReactMethod
    public void logout(Callback callback) {
        Log.i(TAG, "logout: ");

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "logoutIm: onError: " + i + ", " + s);
                callback.invoke(false, i, s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "logout: onSuccess: ");
                callback.invoke(true, -1, null);
            }
        };
        ImManager.getInstance().logoutIm(cb);
        // These two calls run right after logoutIm is issued rather than in its callback, so they
        // take effect whether logout later succeeds or fails.
        ImManager.getInstance().setOfflinePushConfig();
        ImManager.getInstance().unregisterOfflinePush(mContext);
    }

    /**
     * The callback may be null, as when the Handler calls this method for a background refresh. On
     * success the count is always stored through TencentImUtil and a non-null callback gets (true,
     * count, -1, null). On error it gets (false, 0, code, desc) and nothing is stored.
     */
    @ReactMethod
    public void getTotalUnreadMessageCount(Callback callback) {
        Log.i(TAG, "getTotalUnreadMessageCount: ");

        V2TIMValueCallback<Long> cb = new V2TIMValueCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                Log.i(TAG, "getTotalUnreadMessageCount: onSuccess: " + aLong);
                // intValue keeps only the low 32 bits of the Long; counts within int range pass
                // through unchanged, so 12 stays 12.
                TencentImUtil.setTotalUnreadMessageCount(mContext, aLong.intValue());
                if (callback != null) {
                    callback.invoke(true, aLong.intValue(), -1, null);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getTotalUnreadMessageCount: onError: ");
                if (callback != null) {
                    callback.invoke(false, 0, i, s);
                }
            }
        };
        ImManager.getInstance().getTotalUnreadMessageCount(cb);
    }

    /**
     * The JS callback is invoked once, with the ID that ImManager returns. Every later step of
     * this send reaches JavaScript only as "imAndroidSendMessageCallback" events carrying groupID
     * and msgID. For example, JavaScript receives "m1", then may see status 1 events with progress
     * values, then either a status 2 event with the sent message as JSON or a status 3 event with
     * failCode and failDesc.
     */
    @ReactMethod
    public void sendGroupTextMessage(String groupId, String message, int priority, Callback callback) {
        Log.i(TAG, "sendGroupTextMessage: " + groupId + ", " + message + ", " + priority);
        // The send's number is the key into mSendMap. The callbacks capture the key rather than
        // the ID because the ID is only known after sendGroupTextMessage returns.
        long key = ++mSendCount;
        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupTextMessage: onProgress: " + i);
                // A progress call that arrives before the ID is stored below finds no entry and
                // reports a null msgID. Progress never removes the entry, so later progress calls
                // and the final result still find it.
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupTextMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                // Success and failure both end the send, so each takes the ID out of the map after
                // reading it.
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                // Gson serializes the SDK message object by reflection into a JSON string that
                // JavaScript must parse; progress and failure events carry no message body.
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupTextMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                // Status 3 carries the SDK error code and description unchanged; unlike success,
                // it includes no message JSON.
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        String msgId = ImManager.getInstance().sendGroupTextMessage(groupId, message, priority, cb);
        mSendMap.put(key, msgId);
        // This one-shot callback returns only the ID; JavaScript matches it against the msgID of
        // the events above.
        callback.invoke(msgId);
    }

    /**
     * Follows the same key, map and event flow as sendGroupTextMessage; the difference is that the
     * payload is the bytes of extensionId, sent as a custom message.
     */
    @ReactMethod
    public void sendGroupCustomMessage(String groupId, String extensionId, int priority, Callback callback) {
        Log.i(TAG, "sendGroupCustomMessage: " + groupId + ", " + extensionId + ", " + priority);
        // The key is taken before the bytes are built, so a null extensionId, which throws at
        // getBytes, still uses up one counter value and sends nothing.
        long key = ++mSendCount;

        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupCustomMessage: onProgress: " + i);
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupCustomMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupCustomMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        // getBytes uses the default charset, which is UTF-8 on Android, so "ab" becomes 2 bytes
        // and each common Chinese character becomes 3 bytes.
        byte[] customData = extensionId.getBytes();
        String msgId = ImManager.getInstance().sendGroupCustomMessage(groupId, customData, priority, cb);
        mSendMap.put(key, msgId);
        callback.invoke(msgId);
    }

    /**
     * Same flow as the text send; the image path is forwarded unchanged, with no check here that
     * the file exists.
     */
    @ReactMethod
    public void sendGroupImageMessage(String groupId, String path, int priority, Callback callback) {
        Log.i(TAG, "sendGroupImageMessage: " + groupId + ", " + path + ", " + priority);
        long key = ++mSendCount;

        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupImageMessage: onProgress: " + i);
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                // Progress values are forwarded exactly as the SDK reports them, with no scaling,
                // so a 40 reaches JavaScript as progress 40.
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupImageMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupImageMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        String msgId = ImManager.getInstance().sendGroupImageMessage(groupId, path, priority, cb);
        mSendMap.put(key, msgId);
        callback.invoke(msgId);
    }

    /**
     * Unlike the other send methods this one takes no priority; the five media arguments after
     * groupId are forwarded in the order received, and the events use the same keys as the other
     * sends.
     */
    @ReactMethod
    public void sendGroupVideoMessage(String groupId, String videoPath, String videoType, int snapshotDuration, String snapshotPath, int snapshotWidth, Callback callback) {
        Log.i(TAG, "sendGroupVideoMessage: " + groupId + ", " + videoPath + ", " + videoType + ", " + snapshotDuration + ", " + snapshotPath + ", " + snapshotWidth);
        long key = ++mSendCount;

        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupVideoMessage: onProgress: " + i);
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupVideoMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupVideoMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        String msgId = ImManager.getInstance().sendGroupVideoMessage(groupId, videoPath, videoType, snapshotDuration, snapshotPath, snapshotWidth, cb);
        mSendMap.put(key, msgId);
        callback.invoke(msgId);
    }

    /**
     * Same event flow; duration is forwarded next to the audio path without conversion, so its
     * unit is whatever ImManager expects.
     */
    @ReactMethod
    public void sendGroupSoundMessage(String groupId, String audioPath, int duration, int priority, Callback callback) {
        Log.i(TAG, "sendGroupSoundMessage: " + groupId + ", " + audioPath + ", " + duration + ", " + priority);
        long key = ++mSendCount;

        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupSoundMessage: onProgress: " + i);
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupSoundMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupSoundMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        String msgId = ImManager.getInstance().sendGroupSoundMessage(groupId, audioPath, duration, priority, cb);
        mSendMap.put(key, msgId);
        callback.invoke(msgId);
    }

    /**
     * fileName is forwarded separately from filePath, so it need not match the last segment of the
     * path.
     */
    @ReactMethod
    public void sendGroupFileMessage(String groupId, String filePath, String fileName, int priority, Callback callback) {
        Log.i(TAG, "sendGroupFileMessage: " + groupId + ", " + filePath + ", " + fileName + ", " + priority);
        long key = ++mSendCount;

        V2TIMSendCallback<V2TIMMessage> cb = new V2TIMSendCallback<V2TIMMessage>() {
            @Override
            public void onProgress(int i) {
                Log.i(TAG, "sendGroupFileMessage: onProgress: " + i);
                String msgId = mSendMap.get(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 1);
                params.putInt("progress", i);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                Log.i(TAG, "sendGroupFileMessage: onSuccess: " + v2TIMMessage);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 2);
                params.putString("message", new Gson().toJson(v2TIMMessage));
                sendEventToReact("imAndroidSendMessageCallback", params);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "sendGroupFileMessage: onError: " + i + ", " + s);
                String msgId = mSendMap.get(key);
                mSendMap.remove(key);

                WritableMap params = Arguments.createMap();
                params.putString("groupID", groupId);
                params.putString("msgID", msgId);
                params.putInt("status", 3);
                params.putInt("failCode", i);
                params.putString("failDesc", s);
                sendEventToReact("imAndroidSendMessageCallback", params);
            }
        };
        String msgId = ImManager.getInstance().sendGroupFileMessage(groupId, filePath, fileName, priority, cb);
        mSendMap.put(key, msgId);
        callback.invoke(msgId);
    }

    /**
     * Answers (true, -1, null) or (false, code, desc). Revocations made elsewhere reach JavaScript
     * separately through onRecvMessageRevoked.
     */
    @ReactMethod
    public void revokeGroupMessage(String groupId, String msgId, Callback callback) {
        Log.i(TAG, "revokeGroupMessage: " + groupId + ", " + msgId);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "revokeGroupMessage: onError: " + i + ", " + s);
                callback.invoke(false, i, s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "revokeGroupMessage: onSuccess: ");
                callback.invoke(true, -1, null);
            }
        };
        ImManager.getInstance().revokeGroupMessage(groupId, msgId, cb);
    }

    /**
     * Pages through the stored cursor rather than looking up lastMsgId; only whether lastMsgId is
     * empty is read. Trace: ("u1", "", 20) resets the cursor, and if 20 messages come back the
     * 20th becomes the cursor; ("u1", "x", 20) then sends that message as the anchor; ("u2", "x",
     * 20) resets again because the target changed. The callback gets (userId, true, json, -1,
     * null) or (userId, false, null, code, desc).
     */
    @ReactMethod
    public void getC2CHistoryMessageList(String userId, String lastMsgId, int loadCount, Callback callback) {
        Log.i(TAG, "getC2CHistoryMessageList: " + userId + ", " + loadCount);

        // This compares against the previous request's target, because the field is updated only
        // just before the SDK call below; an empty lastMsgId forces a fresh start even for the
        // same target.
        if (!userId.equals(mLastGetHistoryTargetId) || TextUtils.isEmpty(lastMsgId)) {
            mLastHistoryMsg = null;
        }
        V2TIMValueCallback<List<V2TIMMessage>> cb = new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> v2TIMMessages) {
                // An empty page leaves the cursor unchanged, so asking again repeats the same
                // anchor. A late page of a conversation that JS has left leaves it too.
                if (v2TIMMessages.size() > 0 && userId.equals(mLastGetHistoryTargetId)) {
                    // The last element becomes the anchor, so a page of 15 messages stores the one
                    // at index 14.
                    mLastHistoryMsg = v2TIMMessages.get(v2TIMMessages.size() - 1);
                }
                String message = new Gson().toJson(v2TIMMessages);
                callback.invoke(userId, true, message, -1, null);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getC2CHistoryMessageList: onError: " + i + ", " + s);
                callback.invoke(userId, false, null, i, s);
            }
        };
        // Set before the request so that this call's success handler, and the next call's reset
        // check, both compare against this target.
        mLastGetHistoryTargetId = userId;
        ImManager.getInstance().getC2CHistoryMessageList(userId, loadCount, mLastHistoryMsg, cb);
    }

    /**
     * Behaves like getC2CHistoryMessageList but for a group ID. Both methods share the target and
     * cursor fields, so switching between a C2C and a group history call resets the cursor unless
     * the two IDs are the same string.
     */
    @ReactMethod
    public void getGroupHistoryMessageList(String groupId, String lastMsgId, int loadCount, Callback callback) {
        Log.i(TAG, "getGroupHistoryMessageList: " + groupId + ", " + loadCount);

        if (!groupId.equals(mLastGetHistoryTargetId) || TextUtils.isEmpty(lastMsgId)) {
            mLastHistoryMsg = null;
        }
        V2TIMValueCallback<List<V2TIMMessage>> cb = new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> v2TIMMessages) {
                if (v2TIMMessages.size() > 0 && groupId.equals(mLastGetHistoryTargetId)) {
                    mLastHistoryMsg = v2TIMMessages.get(v2TIMMessages.size() - 1);
                }
                String message = new Gson().toJson(v2TIMMessages);
                callback.invoke(groupId, true, message, -1, null);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getC2CHistoryMessageList: onError: " + i + ", " + s);
                callback.invoke(groupId, false, null, i, s);
            }
        };
        mLastGetHistoryTargetId = groupId;
        ImManager.getInstance().getGroupHistoryMessageList(groupId, loadCount, mLastHistoryMsg, cb);
    }

    /**
     * On success JavaScript gets (groupId, true, -1, null) and then an unread-count refresh is
     * scheduled; on failure it gets (groupId, false, code, desc) and no refresh is scheduled.
     */
    @ReactMethod
    public void markGroupMessageAsRead(String groupId, Callback callback) {
        Log.i(TAG, "markGroupMessageAsRead: " + groupId);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "markGroupMessageAsRead: onError: ");
                callback.invoke(groupId, false, i, s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "markGroupMessageAsRead: onSuccess: ");
                callback.invoke(groupId, true, -1, null);

                // Removing any pending refresh before posting a new one means only the last
                // request within 500 ms runs. For example, read marks at 0 ms and 300 ms and a
                // message received at 600 ms produce a single refresh at 1100 ms.
                mHandler.removeMessages(HANDLER_GET_TOTAL_UNREAD_COUNT);
                mHandler.sendEmptyMessageDelayed(HANDLER_GET_TOTAL_UNREAD_COUNT, 500);
            }
        };
        ImManager.getInstance().markGroupMessageAsRead(groupId, cb);
    }

    /**
     * Same shape as markGroupMessageAsRead, keyed by user ID instead of group ID.
     */
    @ReactMethod
    public void markC2CMessageAsRead(String userId, Callback callback) {
        Log.i(TAG, "markC2CMessageAsRead: " + userId);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "markC2CMessageAsRead: onError: ");
                callback.invoke(userId, false, i, s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "markC2CMessageAsRead: onSuccess: ");
                callback.invoke(userId, true, -1, null);

                // Shares one pending Handler message with the group and receive paths, so each of
                // them postpones refreshes that the others have scheduled.
                mHandler.removeMessages(HANDLER_GET_TOTAL_UNREAD_COUNT);
                mHandler.sendEmptyMessageDelayed(HANDLER_GET_TOTAL_UNREAD_COUNT, 500);
            }
        };
        ImManager.getInstance().markC2CMessageAsRead(userId, cb);
    }

    /**
     * nextSeq arrives as a double because JavaScript numbers cross the bridge as doubles. It is
     * echoed back unchanged as the first callback argument so JavaScript can tell which page a
     * reply belongs to, and on success the whole result object is sent as JSON.
     */
    @ReactMethod
    public void getConversationList(double nextSeq, int count, Callback callback) {
        Log.i(TAG, "getConversationList: " + nextSeq + ", " + count);

        V2TIMValueCallback<V2TIMConversationResult> cb = new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult v2TIMConversationResult) {
                Log.i(TAG, "getConversationList: onSuccess: ");
                String data = new Gson().toJson(v2TIMConversationResult);
                callback.invoke(nextSeq, true, data, -1, null);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getConversationList: onError: " + i + ", " + s);
                callback.invoke(nextSeq, false, null, i, s);
            }
        };
        // The cast truncates toward zero, so 42.0 becomes 42; a double holds integers exactly only
        // up to 2^53.
        ImManager.getInstance().getConversationList((long) nextSeq, count, cb);
    }

    /**
     * draftText is forwarded unchanged; the callback gets (conversationId, true, -1, null) or
     * (conversationId, false, code, desc).
     */
    @ReactMethod
    public void setConversationDraft(String conversationId, String draftText, Callback callback) {
        Log.i(TAG, "setConversationDraft: " + conversationId + ", " + draftText);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "setConversationDraft: onSuccess: ");
                callback.invoke(conversationId, true, -1, null);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "setConversationDraft: onError: " + i + ", " + s);
                callback.invoke(conversationId, false, i, s);
            }
        };
        ImManager.getInstance().setConversationDraft(conversationId, draftText, cb);
    }

    /**
     * Success answers with two arguments, (conversationId, true), while failure answers with five,
     * (conversationId, false, null, code, desc), so JavaScript has to read the flag before any
     * later argument.
     */
    @ReactMethod
    public void deleteConversation(String conversationId, Callback callback) {
        Log.i(TAG, "deleteConversation: " + conversationId);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "deleteConversation: onSuccess: ");
                callback.invoke(conversationId, true);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "deleteConversation: onError: " + i + ", " + s);
                callback.invoke(conversationId, false, null, i, s);
            }
        };
        ImManager.getInstance().deleteConversation(conversationId, cb);
    }

    /**
     * groupIds is one comma-separated string. Success answers (groupIds, true, json) with three
     * arguments, and failure adds a code and description. A null or empty string is answered at
     * once with code 0, without calling ImManager.
     */
    @ReactMethod
    public void getGroupInfo(String groupIds, Callback callback) {
        if (TextUtils.isEmpty(groupIds)) {
            callback.invoke(groupIds, false, null, 0, "groupIds is null");
            return;
        }
        V2TIMValueCallback<List<V2TIMGroupInfoResult>> cb = new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfoResult> v2TIMGroupInfoResults) {
                Log.i(TAG, "getGroupInfo: onSuccess: " + v2TIMGroupInfoResults);
                String data = new Gson().toJson(v2TIMGroupInfoResults);
                callback.invoke(groupIds, true, data);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getGroupInfo: onError: " + i + ", " + s);
                callback.invoke(groupIds, false, null, i, s);
            }
        };
        // String.split drops trailing empty strings but keeps leading and inner ones: "g1,g2" and
        // "g1,g2," both give [g1, g2], while "g1,,g2" gives [g1, "", g2]. Nothing is trimmed, so
        // "g1, g2" keeps the space in " g2".
        List<String> groupIdList = Arrays.asList(groupIds.split(","));
        ImManager.getInstance().getGroupInfo(groupIdList, cb);
    }

    /**
     * filter and nextSeq are forwarded unchanged, and the whole result object is returned as JSON.
     * A null or empty groupId is rejected early with code 0.
     */
    @ReactMethod
    public void getGroupMemberList(String groupId, int filter, int nextSeq, Callback callback) {
        if (TextUtils.isEmpty(groupId)) {
            callback.invoke(groupId, false, null, 0, "groupId is null");
            return;
        }
        V2TIMValueCallback<V2TIMGroupMemberInfoResult> cb = new V2TIMValueCallback<V2TIMGroupMemberInfoResult>() {
            @Override
            public void onSuccess(V2TIMGroupMemberInfoResult v2TIMGroupMemberInfoResult) {
                Log.i(TAG, "getGroupInfo: onSuccess: " + v2TIMGroupMemberInfoResult);
                String data = new Gson().toJson(v2TIMGroupMemberInfoResult);
                callback.invoke(groupId, true, data);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getGroupInfo: onError: " + i + ", " + s);
                callback.invoke(groupId, false, null, i, s);
            }
        };
        ImManager.getInstance().getGroupMemberList(groupId, filter, nextSeq, cb);
    }

    @ReactMethod
    public void kickGroupMember(String groupId, String memberIds, String reason, Callback callback) {
        // Both checks run before ImManager is called, and each answers JavaScript once and
        // returns, so an empty groupId is the error reported even when memberIds is also empty.
        if (TextUtils.isEmpty(groupId)) {
            callback.invoke(groupId, false, null, 0, "groupId is null");
            return;
        }
        if (TextUtils.isEmpty(memberIds)) {
            callback.invoke(groupId, false, null, 0, "memberIds is null");
            return;
        }
        V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> cb = new V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>>() {
            @Override
            public void onSuccess(List<V2TIMGroupMemberOperationResult> v2TIMGroupMemberOperationResults) {
                Log.i(TAG, "getGroupInfo: onSuccess: " + v2TIMGroupMemberOperationResults);
                String data = new Gson().toJson(v2TIMGroupMemberOperationResults);
                callback.invoke(groupId, true, data);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getGroupInfo: onError: " + i + ", " + s);
                callback.invoke(groupId, false, null, i, s);
            }
        };
        // memberIds is split on commas exactly as getGroupInfo splits its IDs, and reason is
        // forwarded as given.
        List<String> groupMemberList = Arrays.asList(memberIds.split(","));
        ImManager.getInstance().kickGroupMember(groupId, groupMemberList, reason, cb);
    }

    /**
     * Same validation, splitting and callback shape as getGroupInfo, applied to user IDs.
     */
    @ReactMethod
    public void getUserInfo(String userIds, Callback callback) {
        Log.i(TAG, "getUserInfo: " + userIds);
        if (TextUtils.isEmpty(userIds)) {
            callback.invoke(userIds, false, null, 0, "userIds is null");
            return;
        }
        V2TIMValueCallback<List<V2TIMUserFullInfo>> cb = new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                Log.i(TAG, "getGroupInfo: onSuccess: " + v2TIMUserFullInfos);
                String data = new Gson().toJson(v2TIMUserFullInfos);
                callback.invoke(userIds, true, data);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getGroupInfo: onError: " + i + ", " + s);
                callback.invoke(userIds, false, null, i, s);
            }
        };
        List<String> userIdList = Arrays.asList(userIds.split(","));
        ImManager.getInstance().getUserInfo(userIdList, cb);
    }

    /**
     * Only the nickname and face URL are set. userId is used only to tag the callback.
     */
    @ReactMethod
    public void setUserInfo(String userId, String nickName, String faceUrl, Callback callback) {
        Log.i(TAG, "setUserInfo: " + userId + ", " + nickName + ", " + faceUrl);

        V2TIMCallback cb = new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "getGroupInfo: onSuccess: ");
                // Success answers (userId, true) and failure answers (userId, false, code, desc).
                callback.invoke(userId, true);
            }

            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "getGroupInfo: onError: " + i + ", " + s);
                callback.invoke(userId, false, i, s);
            }
        };
        V2TIMUserFullInfo userFullInfo = new V2TIMUserFullInfo();
        userFullInfo.setNickname(nickName);
        userFullInfo.setFaceUrl(faceUrl);
        ImManager.getInstance().setUserInfo(userFullInfo, cb);
    }

    /**
     * Changed conversations are sent as one JSON array string under "list"; onNewConversation uses
     * the same payload shape under its own event name, so one JS parser can serve both.
     */
    @Override
    public void onConversationChanged(List<V2TIMConversation> conversations) {
        Log.i(TAG, "onConversationChanged: " + conversations);
        String data = new Gson().toJson(conversations);
        WritableMap params = Arguments.createMap();
        params.putString("list", data);
        sendEventToReact("imAndroidConversationsChanged", params);
    }

    @Override
    public void onNewConversation(List<V2TIMConversation> conversations) {
        Log.i(TAG, "onNewConversation: " + conversations);
        String data = new Gson().toJson(conversations);
        WritableMap params = Arguments.createMap();
        params.putString("list", data);
        sendEventToReact("imAndroidConversationsNew", params);
    }

    /**
     * The status integer is forwarded as is under syncServerStatus; nothing here interprets it.
     */
    @Override
    public void onSyncServerStatus(int i) {
        Log.i(TAG, "onSyncServerStatus: " + i);
        WritableMap params = Arguments.createMap();
        params.putInt("syncServerStatus", i);
        sendEventToReact("imAndroidSyncServerStatus", params);
    }

    /**
     * Forwards each received message as JSON, then schedules an unread-count refresh on the same
     * 500 ms debounce as the mark-read paths, so a burst of incoming messages leads to one count
     * query.
     */
    @Override
    public void onReceiveMessage(V2TIMMessage v2TIMMessage) {
        Log.i(TAG, "onReceiveMessage: " + v2TIMMessage);
        String msg = new Gson().toJson(v2TIMMessage);
        WritableMap params = Arguments.createMap();
        params.putString("message", msg);
        sendEventToReact("imAndroidReceiveMessage", params);

        mHandler.removeMessages(HANDLER_GET_TOTAL_UNREAD_COUNT);
        mHandler.sendEmptyMessageDelayed(HANDLER_GET_TOTAL_UNREAD_COUNT, 500);
    }

    /**
     * The receipts are forwarded together as one JSON array under "receipt".
     */
    @Override
    public void onRecvC2CReadReceipt(List<V2TIMMessageReceipt> list) {
        Log.i(TAG, "onRecvC2CReadReceipt: " + list);
        String data = new Gson().toJson(list);
        WritableMap params = Arguments.createMap();
        params.putString("receipt", data);
        sendEventToReact("imAndroidReadReceipt", params);
    }

    /**
     * Only the revoked message's ID is sent, under the same "msgID" key that the send events use,
     * so JavaScript can match it against IDs returned by the send methods.
     */
    @Override
    public void onRecvMessageRevoked(String msgId) {
        Log.i(TAG, "onRecvMessageRevoked: " + msgId);
        WritableMap params = Arguments.createMap();
        params.putString("msgID", msgId);
        sendEventToReact("imAndroidRevoked", params);
    }

    /**
     * status, errorCode and errorDesc are forwarded as is; no state in this module changes.
     */
    @Override
    public void onConnectStateChanged(int status, int errorCode, String errorDesc) {
        Log.i(TAG, "onConnectStateChanged: " + status + ", " + errorCode + ", " + errorDesc);
        WritableMap params = Arguments.createMap();
        params.putInt("status", status);
        params.putInt("errorCode", errorCode);
        params.putString("errorDesc", errorDesc);
        sendEventToReact("imAndroidConnectServerState", params);
    }

    /**
     * The order is: show a toast, tear down the SDK through unInitSDK, then notify JavaScript with
     * an event that has no payload.
     */
    @Override
    public void onKickedOffline() {
        Log.i(TAG, "onKickedOffline: ");
        ToastUtil.showToast(mContext, "设备在其他设备登录");
        ImManager.getInstance().unInitSDK();
        sendEventToReact("imAndroidKickedOffline", null);
    }

    /**
     * Only an event is sent; unlike onKickedOffline, this leaves the SDK initialised and leaves
     * any new login to JavaScript.
     */
    @Override
    public void onUserSigExpired() {
        Log.i(TAG, "onUserSigExpired: ");
        sendEventToReact("imAndroidUserSigExpired", null);
    }

    /**
     * Group events use the "imGroup" prefix with no "Android" in the name, and member lists are
     * sent as JSON strings.
     */
    @Override
    public void onMemberEnter(String groupId, List<V2TIMGroupMemberInfo> memberList) {
        Log.i(TAG, "onMemberEnter: " + groupId + ", " + memberList);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        params.putString("memberList", new Gson().toJson(memberList));
        sendEventToReact("imGroupMemberEnter", params);
    }

    /**
     * A single departing member is sent as one JSON object under "member", not as a list.
     */
    @Override
    public void onMemberLeave(String groupId, V2TIMGroupMemberInfo member) {
        Log.i(TAG, "onMemberLeave: " + groupId + ", " + member);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        params.putString("member", new Gson().toJson(member));
        sendEventToReact("imGroupMemberLeave", params);
    }

    /**
     * Invited and kicked events share the same payload keys: groupID, operator and memberList.
     */
    @Override
    public void onMemberInvited(String groupId, V2TIMGroupMemberInfo operator, List<V2TIMGroupMemberInfo> memberList) {
        Log.i(TAG, "onMemberInvited: " + groupId + ", " + operator + ", " + memberList);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        params.putString("operator", new Gson().toJson(operator));
        params.putString("memberList", new Gson().toJson(memberList));
        sendEventToReact("imGroupMemberInvited", params);
    }

    @Override
    public void onMemberKicked(String groupId, V2TIMGroupMemberInfo operator, List<V2TIMGroupMemberInfo> memberList) {
        Log.i(TAG, "onMemberKicked: " + groupId + ", " + operator + ", " + memberList);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        params.putString("operator", new Gson().toJson(operator));
        params.putString("memberList", new Gson().toJson(memberList));
        sendEventToReact("imGroupMemberKicked", params);
    }

    /**
     * Only the group ID is sent; JavaScript has to query getGroupInfo for details.
     */
    @Override
    public void onGroupCreated(String groupId) {
        Log.i(TAG, "onGroupCreated: " + groupId);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        sendEventToReact("imGroupCreated", params);
    }

    /**
     * The change entries are sent as one JSON array under "changeInfos".
     */
    @Override
    public void onGroupInfoChanged(String groupId, List<V2TIMGroupChangeInfo> changeInfos) {
        Log.i(TAG, "onGroupInfoChanged: " + groupId + ", " + changeInfos);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        params.putString("changeInfos", new Gson().toJson(changeInfos));
        sendEventToReact("imGroupInfoChanged", params);
    }

    /**
     * Only the group ID is sent, under the "imGroupSelfQuit" event.
     */
    @Override
    public void onQuitFromGroup(String groupId) {
        Log.i(TAG, "onQuitFromGroup: " + groupId);
        WritableMap params = Arguments.createMap();
        params.putString("groupID", groupId);
        sendEventToReact("imGroupSelfQuit", params);
    }

    /**
     * The bytes are decoded with the default charset only to write the log line; nothing is sent
     * to JavaScript.
     */
    @Override
    public void onReceiveRESTCustomData(String groupId, byte[] customData) {
        Log.i(TAG, "onReceiveRESTCustomData: " + groupId + ", " + new String(customData));
    }

    /**
     * Only logged; JavaScript gets no event when group attributes change.
     */
    @Override
    public void onGroupAttributeChanged(String groupId, Map<String, String> groupAttributeMap) {
        Log.i(TAG, "onGroupAttributeChanged: " + groupId + ", " + groupAttributeMap);
    }
}
