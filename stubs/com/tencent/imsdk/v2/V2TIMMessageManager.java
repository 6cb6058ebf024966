// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class V2TIMMessageManager {
    static final V2TIMMessageManager sInstance = new V2TIMMessageManager();
    private static final Random sRandom = new Random();

    final List<V2TIMAdvancedMsgListener> listeners = new ArrayList<>();
    long seq;

    private final V2TIMManager mManager = V2TIMManager.getInstance();

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the event to every message listener.
     */
    void notifyListeners(java.util.function.Consumer<V2TIMAdvancedMsgListener> event) {
        for (V2TIMAdvancedMsgListener listener : new ArrayList<>(listeners)) {
            V2TIMManager.post(() -> event.accept(listener));
        }
    }

    private static V2TIMMessage.Elem elem() {
        return new V2TIMMessage.Elem();
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage.Elem elem = elem();
        elem.text = text;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, elem);
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        V2TIMMessage.Elem elem = elem();
        elem.data = data;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, elem);
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage.Elem elem = elem();
        elem.path = imagePath;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, elem);
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMMessage.Elem elem = elem();
        elem.path = soundPath;
        elem.duration = duration;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_SOUND, elem);
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMMessage.Elem elem = elem();
        elem.path = videoFilePath;
        elem.videoType = type;
        elem.duration = duration;
        elem.snapshotPath = snapshotPath;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO, elem);
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMMessage.Elem elem = elem();
        elem.path = filePath;
        elem.fileName = fileName;
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_FILE, elem);
    }

    /**
     * Returns the new message's ID at once; the outcome reaches the callback later. Media files
     * are uploaded first, with progress reports.
     */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        // The onlineUserOnly and offlinePushInfo arguments are ignored in this stub, so the
        // message is stored and delivered to every recipient alike. The SDK, by contrast, does not
        // store an online-only message and does not deliver it to users who are offline.
        message.msgID = UUID.randomUUID().toString();
        message.sender = mManager.loginUser;
        message.groupID = groupID;
        message.userID = receiver;
        message.priority = priority;
        message.random = sRandom.nextInt() & 0xffffffffL;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.status = V2TIMMessage.V2TIM_MSG_STATUS_SENDING;
        message.self = true;
        message.read = true;
        String error = check(message);
        if (error != null) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            int code = !mManager.isLoggedIn() ? V2TIMManager.ERR_SDK_NOT_LOGGED_IN
                    : groupID != null && !mManager.groups.containsKey(groupID) ? V2TIMManager.ERR_GROUP_NOT_FOUND
                    : error.startsWith("file") ? V2TIMManager.ERR_FILE_NOT_FOUND : V2TIMManager.ERR_INVALID_PARAMETERS;
            V2TIMManager.fail(callback, code, error);
            return message.msgID;
        }
        V2TIMMessage.Elem elem = message.elem;
        if (elem.path != null) {
            elem.uuid = UUID.randomUUID().toString();
            elem.size = new File(elem.path).length();
            // The url here is a file URI of the sender's own local file, not the download address
            // that the SDK gets back from a real upload.
            elem.url = new File(elem.path).toURI().toString();
            if (elem.snapshotPath != null) {
                elem.snapshotUUID = UUID.randomUUID().toString();
                elem.snapshotSize = new File(elem.snapshotPath).length();
                elem.snapshotUrl = new File(elem.snapshotPath).toURI().toString();
            }
            // Upload progress is fixed at 50 and then 100 for a file of any size, while the SDK
            // reports the upload's actual progress.
            V2TIMManager.post(() -> {
                callback.onProgress(50);
                callback.onProgress(100);
            });
        }
        message.seq = ++seq;
        message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        List<String> owners = new ArrayList<>();
        if (groupID != null) {
            for (V2TIMGroupMemberInfo member : mManager.groups.get(groupID).members) {
                owners.add(member.userID);
            }
        } else {
            owners.add(message.sender);
            owners.add(receiver);
            mManager.user(receiver);
        }
        for (String owner : owners) {
            mManager.deliver(owner, message);
        }
        V2TIMManager.succeed(callback, message);
        return message.msgID;
    }

    private String check(V2TIMMessage message) {
        if (!mManager.isLoggedIn()) {
            return "not logged in";
        }
        if (message.groupID == null && message.userID == null) {
            return "no receiver";
        }
        if (message.groupID != null && !mManager.groups.containsKey(message.groupID)) {
            return "group not found";
        }
        V2TIMMessage.Elem elem = message.elem;
        if (elem.path != null && !new File(elem.path).isFile()) {
            return "file not found: " + elem.path;
        }
        if (elem.snapshotPath != null && !new File(elem.snapshotPath).isFile()) {
            return "file not found: " + elem.snapshotPath;
        }
        return null;
    }

    private List<V2TIMMessage> mine() {
        List<V2TIMMessage> result = new ArrayList<>();
        for (V2TIMConversation conversation : mManager.conversationsOf(mManager.loginUser).values()) {
            result.addAll(conversation.messages);
        }
        return result;
    }

    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMMessage> result = new ArrayList<>();
        for (V2TIMMessage message : mine()) {
            if (messageIDList.contains(message.msgID)) {
                result.add(message);
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    /**
     * Only the sender may revoke a message; every copy of it is marked revoked.
     */
    public void revokeMessage(V2TIMMessage message, V2TIMCallback callback) {
        // No time limit applies and this method tells no listener of the revoke. The SDK by
        // default refuses a revoke after two minutes and reports it to the other side through
        // onRecvMessageRevoked.
        if (!mManager.isLoggedIn() || !mManager.loginUser.equals(message.sender)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NO_PERMISSION, "only the sender may revoke");
            return;
        }
        for (V2TIMMessage copy : mManager.copiesOf(message.msgID)) {
            copy.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        }
        V2TIMManager.succeed(callback);
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("c2c_" + userID, count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history("group_" + groupID, count, lastMsg, callback);
    }

    /**
     * Newest first, at most count messages, older than lastMsg when it is given.
     */
    private void history(String conversationID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMMessage> result = new ArrayList<>();
        V2TIMConversation conversation = mManager.conversationsOf(mManager.loginUser).get(conversationID);
        if (conversation != null) {
            List<V2TIMMessage> messages = conversation.messages;
            int end = messages.size();
            if (lastMsg != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).msgID.equals(lastMsg.msgID)) {
                        end = i;
                    }
                }
            }
            for (int i = end - 1; i >= 0 && result.size() < count; i--) {
                result.add(messages.get(i));
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        markAsRead("c2c_" + userID, callback);
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        markAsRead("group_" + groupID, callback);
    }

    private void markAsRead(String conversationID, V2TIMCallback callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        Map<String, V2TIMConversation> map = mManager.conversationsOf(mManager.loginUser);
        V2TIMConversation conversation = map.get(conversationID);
        // Only the reader's own copies change here. For a one-to-one conversation the SDK also
        // sends the peer a read receipt, which this stub does not.
        if (conversation != null && conversation.unreadCount > 0) {
            conversation.unreadCount = 0;
            for (V2TIMMessage message : conversation.messages) {
                message.read = true;
            }
            V2TIMManager.getConversationManager().changed(conversation);
        }
        V2TIMManager.succeed(callback);
    }
}
