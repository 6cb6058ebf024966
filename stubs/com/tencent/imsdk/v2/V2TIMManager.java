// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the in-process IM service. The service's own state (users, groups, each user's
 * conversations) lives here too and is kept for the process; IMServer acts on it as the server and
 * the other users. Callbacks and listeners are called on the main thread, after the call returns.
 */
public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_FILE_NOT_FOUND = 6022;
    static final int ERR_NO_PERMISSION = 10007;
    static final int ERR_GROUP_NOT_FOUND = 10010;

    private static final V2TIMManager sInstance = new V2TIMManager();

    // The service's side.
    final Map<String, V2TIMUserFullInfo> users = new LinkedHashMap<>();
    final Map<String, V2TIMGroupInfo> groups = new LinkedHashMap<>();
    /**
     * Each user's conversations by conversation ID.
     */
    final Map<String, Map<String, V2TIMConversation>> conversations = new LinkedHashMap<>();

    // The client's side.
    boolean initialized;
    int sdkAppID;
    String loginUser;
    int loginStatus = V2TIM_STATUS_LOGOUT;
    V2TIMSDKListener sdkListener;
    V2TIMGroupListener groupListener;

    public static V2TIMManager getInstance() {
        return sInstance;
    }

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.sInstance;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.sInstance;
    }

    public static V2TIMGroupManager getGroupManager() {
        return V2TIMGroupManager.sInstance;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return V2TIMOfflinePushManager.sInstance;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return V2TIMSignalingManager.sInstance;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static void fail(V2TIMCallback callback, int code, String desc) {
        if (callback != null) {
            post(() -> callback.onError(code, desc));
        }
    }

    static void fail(V2TIMValueCallback<?> callback, int code, String desc) {
        if (callback != null) {
            post(() -> callback.onError(code, desc));
        }
    }

    static void succeed(V2TIMCallback callback) {
        if (callback != null) {
            post(callback::onSuccess);
        }
    }

    static <T> void succeed(V2TIMValueCallback<T> callback, T value) {
        if (callback != null) {
            post(() -> callback.onSuccess(value));
        }
    }

    boolean isLoggedIn() {
        return loginStatus == V2TIM_STATUS_LOGINED;
    }

    /**
     * The context and config arguments are ignored in this stub. The SDK uses the context for its
     * local storage and the config for its logging.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        if (sdkAppID <= 0) {
            return false;
        }
        initialized = true;
        this.sdkAppID = sdkAppID;
        sdkListener = listener;
        return true;
    }

    public void unInitSDK() {
        loginUser = null;
        loginStatus = V2TIM_STATUS_LOGOUT;
        initialized = false;
        sdkListener = null;
        groupListener = null;
    }

    /**
     * Any non-empty userSig is accepted here. The SDK has the service verify the signature for the
     * sdkAppID and fails the login when it is invalid or expired.
     */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            fail(callback, ERR_SDK_NOT_INITIALIZED, "sdk not init");
            return;
        }
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
            return;
        }
        user(userID);
        loginUser = userID;
        loginStatus = V2TIM_STATUS_LOGINED;
        V2TIMSDKListener listener = sdkListener;
        post(() -> {
            if (listener != null) {
                listener.onConnecting();
                listener.onConnectSuccess();
            }
            if (callback != null) {
                callback.onSuccess();
            }
            V2TIMConversationListener conversationListener = getConversationManager().listener;
            if (conversationListener != null) {
                conversationListener.onSyncServerStart();
                conversationListener.onSyncServerFinish();
            }
        });
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        loginStatus = V2TIM_STATUS_LOGOUT;
        succeed(callback);
    }

    public String getLoginUser() {
        return loginUser;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (!isLoggedIn()) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMUserFullInfo> result = new ArrayList<>();
        for (String userID : userIDList) {
            if (users.containsKey(userID)) {
                result.add(users.get(userID));
            }
        }
        succeed(callback, result);
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        if (!isLoggedIn()) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        V2TIMUserFullInfo self = user(loginUser);
        if (info.getNickName() != null) {
            self.setNickname(info.getNickName());
        }
        if (info.getFaceUrl() != null) {
            self.setFaceUrl(info.getFaceUrl());
        }
        succeed(callback);
    }

    public void setGroupListener(V2TIMGroupListener listener) {
        groupListener = listener;
    }

    V2TIMUserFullInfo user(String userID) {
        V2TIMUserFullInfo info = users.get(userID);
        if (info == null) {
            info = new V2TIMUserFullInfo();
            info.userID = userID;
            users.put(userID, info);
        }
        return info;
    }

    Map<String, V2TIMConversation> conversationsOf(String userID) {
        Map<String, V2TIMConversation> map = conversations.get(userID);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(userID, map);
        }
        return map;
    }

    /**
     * Puts a copy of the message into the owner's conversation with the peer or group. For the
     * logged-in user the conversation listener hears of it, and for an incoming message the message
     * listeners too.
     */
    void deliver(String owner, V2TIMMessage message) {
        boolean group = message.groupID != null;
        String peer = group ? message.groupID : (owner.equals(message.sender) ? message.userID : message.sender);
        String id = (group ? "group_" : "c2c_") + peer;
        Map<String, V2TIMConversation> map = conversationsOf(owner);
        V2TIMConversation conversation = map.get(id);
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = new V2TIMConversation();
            conversation.conversationID = id;
            conversation.type = group ? V2TIMConversation.V2TIM_GROUP : V2TIMConversation.V2TIM_C2C;
            if (group) {
                conversation.groupID = peer;
                conversation.groupType = groups.get(peer).groupType;
                conversation.showName = groups.get(peer).groupName;
            } else {
                conversation.userID = peer;
                conversation.showName = user(peer).getNickName();
                conversation.faceUrl = user(peer).getFaceUrl();
            }
            map.put(id, conversation);
        }
        V2TIMMessage copy = copy(message);
        copy.self = owner.equals(message.sender);
        copy.read = copy.self;
        if (!group) {
            copy.userID = peer;
        }
        conversation.messages.add(copy);
        conversation.lastMessage = copy;
        if (!copy.self) {
            conversation.unreadCount++;
        }
        if (owner.equals(loginUser)) {
            List<V2TIMConversation> changed = new ArrayList<>();
            changed.add(conversation);
            V2TIMConversationListener listener = getConversationManager().listener;
            if (listener != null) {
                post(() -> {
                    if (isNew) {
                        listener.onNewConversation(changed);
                    } else {
                        listener.onConversationChanged(changed);
                    }
                });
            }
            if (!copy.self) {
                getMessageManager().notifyListeners(msgListener -> msgListener.onRecvNewMessage(copy));
            }
        }
    }

    private static V2TIMMessage copy(V2TIMMessage message) {
        V2TIMMessage copy = new V2TIMMessage(message.elemType, message.elem);
        copy.msgID = message.msgID;
        copy.seq = message.seq;
        copy.random = message.random;
        copy.timestamp = message.timestamp;
        copy.sender = message.sender;
        copy.nickName = message.nickName;
        copy.faceUrl = message.faceUrl;
        copy.groupID = message.groupID;
        copy.userID = message.userID;
        copy.priority = message.priority;
        copy.status = message.status;
        return copy;
    }

    /**
     * Every copy of the message that any user holds.
     */
    List<V2TIMMessage> copiesOf(String msgID) {
        List<V2TIMMessage> result = new ArrayList<>();
        for (Map<String, V2TIMConversation> map : conversations.values()) {
            for (V2TIMConversation conversation : map.values()) {
                for (V2TIMMessage message : conversation.messages) {
                    if (message.msgID.equals(msgID)) {
                        result.add(message);
                    }
                }
            }
        }
        return result;
    }

    void notifyGroup(java.util.function.Consumer<V2TIMGroupListener> event) {
        V2TIMGroupListener listener = groupListener;
        if (listener != null) {
            post(() -> event.accept(listener));
        }
    }
}
