// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Invitations from the logged-in user. IMServer answers them as the invitee; one that nobody
 * answers times out after the given seconds.
 */
public class V2TIMSignalingManager {
    static final V2TIMSignalingManager sInstance = new V2TIMSignalingManager();

    final List<V2TIMSignalingListener> listeners = new ArrayList<>();
    /**
     * Pending invitations by ID: invitee and data.
     */
    final Map<String, String[]> pending = new LinkedHashMap<>();

    public void addSignalingListener(V2TIMSignalingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSignalingListener(V2TIMSignalingListener listener) {
        listeners.remove(listener);
    }

    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                         int timeout, V2TIMCallback callback) {
        V2TIMManager manager = V2TIMManager.getInstance();
        if (!manager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        if (TextUtils.isEmpty(invitee) || invitee.equals(manager.loginUser)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid invitee: " + invitee);
            return null;
        }
        String inviteID = UUID.randomUUID().toString();
        pending.put(inviteID, new String[]{invitee, data});
        if (timeout > 0) {
            V2TIMManager.postDelayed(() -> {
                if (pending.remove(inviteID) != null) {
                    List<String> invitees = Collections.singletonList(invitee);
                    for (V2TIMSignalingListener listener : new ArrayList<>(listeners)) {
                        listener.onInvitationTimeout(inviteID, invitees);
                    }
                }
            }, timeout * 1000L);
        }
        V2TIMManager.succeed(callback);
        return inviteID;
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        if (pending.remove(inviteID) == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "no such invitation");
            return;
        }
        V2TIMManager.succeed(callback);
    }
}
