// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves the logged-in user's conversations from the map that V2TIMManager keeps for each user in
 * memory, rather than syncing them from the server as the real SDK does. The only listener event
 * this class raises is onConversationChanged, sent to the single listener set through
 * setConversationListener whenever a draft or pin changes.
 */
public class V2TIMConversationManager {
    static final V2TIMConversationManager sInstance = new V2TIMConversationManager();

    V2TIMConversationListener listener;

    private final V2TIMManager mManager = V2TIMManager.getInstance();

    public void setConversationListener(V2TIMConversationListener listener) {
        this.listener = listener;
    }

    void changed(V2TIMConversation conversation) {
        V2TIMConversationListener current = listener;
        if (current != null) {
            List<V2TIMConversation> list = new ArrayList<>();
            list.add(conversation);
            V2TIMManager.post(() -> current.onConversationChanged(list));
        }
    }

    private Map<String, V2TIMConversation> mine() {
        return mManager.conversationsOf(mManager.loginUser);
    }

    private static long activity(V2TIMConversation conversation) {
        long last = conversation.lastMessage == null ? 0 : conversation.lastMessage.timestamp;
        return Math.max(last, conversation.draftTimestamp);
    }

    /**
     * Pinned conversations first, then the most recently active; nextSeq is the index to go on
     * from.
     */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMConversation> all = new ArrayList<>(mine().values());
        Collections.reverse(all);
        all.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(activity(b), activity(a)));
        // The real SDK returns an opaque cursor, but this one is a position in a list that is
        // sorted again on every call. A conversation that gains activity between pages therefore
        // shifts the others, and a later page can repeat or skip entries.
        int from = (int) Math.min(nextSeq, all.size());
        int to = Math.min(from + count, all.size());
        V2TIMConversationResult result = new V2TIMConversationResult();
        result.conversationList = new ArrayList<>(all.subList(from, to));
        result.nextSeq = to;
        result.isFinished = to >= all.size();
        V2TIMManager.succeed(callback, result);
    }

    public void getConversationList(List<String> conversationIDList, V2TIMValueCallback<List<V2TIMConversation>> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMConversation> result = new ArrayList<>();
        for (String id : conversationIDList) {
            if (mine().containsKey(id)) {
                result.add(mine().get(id));
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    private V2TIMConversation find(String conversationID, V2TIMCallback callback, V2TIMValueCallback<?> valueCallback) {
        V2TIMConversation conversation = mManager.isLoggedIn() ? mine().get(conversationID) : null;
        if (conversation == null) {
            int code = mManager.isLoggedIn() ? V2TIMManager.ERR_INVALID_PARAMETERS : V2TIMManager.ERR_SDK_NOT_LOGGED_IN;
            String desc = mManager.isLoggedIn() ? "conversation not found" : "not logged in";
            if (callback != null) {
                V2TIMManager.fail(callback, code, desc);
            } else {
                V2TIMManager.fail(valueCallback, code, desc);
            }
        }
        return conversation;
    }

    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        V2TIMConversation conversation = find(conversationID, null, callback);
        if (conversation != null) {
            V2TIMManager.succeed(callback, conversation);
        }
    }

    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        if (find(conversationID, callback, null) != null) {
            mine().remove(conversationID);
            V2TIMManager.succeed(callback);
        }
    }

    public void setConversationDraft(String conversationID, String draftText, V2TIMCallback callback) {
        V2TIMConversation conversation = find(conversationID, callback, null);
        if (conversation != null) {
            conversation.draftText = draftText;
            conversation.draftTimestamp = draftText == null ? 0 : System.currentTimeMillis() / 1000;
            changed(conversation);
            V2TIMManager.succeed(callback);
        }
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        V2TIMConversation conversation = find(conversationID, callback, null);
        if (conversation != null) {
            conversation.pinned = isPinned;
            changed(conversation);
            V2TIMManager.succeed(callback);
        }
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        long total = 0;
        for (V2TIMConversation conversation : mine().values()) {
            total += conversation.unreadCount;
        }
        V2TIMManager.succeed(callback, total);
    }
}
