// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2): the service's own side, through which an
// example or a test acts as the IM server and as the other users.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Has no counterpart in the real SDK, where these events would arrive from the server; here each
 * method edits the users, groups, conversations and pending invitations kept by the V2TIMManager
 * singleton and its managers, then raises the listener callbacks the logged-in client would get.
 * Which callback is raised depends on loginUser, as in createGroup and quitGroup. reset clears all
 * of this state so that one run does not see another's.
 */
public final class IMServer {

    private IMServer() {
    }

    private static V2TIMManager manager() {
        return V2TIMManager.getInstance();
    }

    /**
     * Forgets every user, group, conversation, invitation and client state.
     */
    public static void reset() {
        V2TIMManager manager = manager();
        manager.unInitSDK();
        manager.users.clear();
        manager.groups.clear();
        manager.conversations.clear();
        V2TIMManager.getMessageManager().listeners.clear();
        V2TIMManager.getConversationManager().listener = null;
        V2TIMManager.getOfflinePushManager().config = null;
        V2TIMManager.getOfflinePushManager().background = false;
        V2TIMManager.getSignalingManager().listeners.clear();
        V2TIMManager.getSignalingManager().pending.clear();
    }

    static V2TIMGroupMemberInfo member(V2TIMGroupInfo group, String userID) {
        for (V2TIMGroupMemberInfo member : group.members) {
            if (member.userID.equals(userID)) {
                return member;
            }
        }
        return null;
    }

    private static V2TIMGroupMemberInfo newMember(String userID, int role) {
        V2TIMGroupMemberInfo member = new V2TIMGroupMemberInfo();
        member.userID = userID;
        member.nickName = manager().user(userID).getNickName();
        member.faceUrl = manager().user(userID).getFaceUrl();
        member.role = role;
        return member;
    }

    private static V2TIMGroupInfo group(String groupID) {
        V2TIMGroupInfo group = manager().groups.get(groupID);
        if (group == null) {
            throw new IllegalArgumentException("no group " + groupID);
        }
        return group;
    }

    /**
     * The owner creates the group with the members. The logged-in user hears onGroupCreated as the
     * owner, or onMemberInvited as one of the members.
     */
    public static void createGroup(String groupID, String groupName, String owner, String... members) {
        V2TIMGroupInfo group = new V2TIMGroupInfo();
        group.groupID = groupID;
        group.groupType = "Work";
        group.groupName = groupName;
        group.owner = owner;
        V2TIMGroupMemberInfo ownerInfo = newMember(owner, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER);
        group.members.add(ownerInfo);
        List<V2TIMGroupMemberInfo> invited = new ArrayList<>();
        for (String userID : members) {
            V2TIMGroupMemberInfo member = newMember(userID, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER);
            group.members.add(member);
            invited.add(member);
        }
        group.memberCount = group.members.size();
        manager().groups.put(groupID, group);
        String self = manager().loginUser;
        if (owner.equals(self)) {
            manager().notifyGroup(listener -> listener.onGroupCreated(groupID));
        } else if (member(group, self) != null) {
            manager().notifyGroup(listener -> listener.onMemberInvited(groupID, ownerInfo, invited));
        }
    }

    /**
     * The user joins the group: onMemberEnter.
     */
    public static void joinGroup(String groupID, String userID) {
        V2TIMGroupInfo group = group(groupID);
        V2TIMGroupMemberInfo member = newMember(userID, V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER);
        group.members.add(member);
        group.memberCount = group.members.size();
        manager().notifyGroup(listener -> listener.onMemberEnter(groupID, Collections.singletonList(member)));
    }

    /**
     * The user leaves the group: onMemberLeave, or onQuitFromGroup when it is the logged-in user.
     */
    public static void quitGroup(String groupID, String userID) {
        V2TIMGroupInfo group = group(groupID);
        V2TIMGroupMemberInfo member = member(group, userID);
        group.members.remove(member);
        group.memberCount = group.members.size();
        if (userID.equals(manager().loginUser)) {
            manager().notifyGroup(listener -> listener.onQuitFromGroup(groupID));
        } else {
            manager().notifyGroup(listener -> listener.onMemberLeave(groupID, member));
        }
    }

    public static void renameGroup(String groupID, String groupName) {
        group(groupID).groupName = groupName;
        V2TIMGroupChangeInfo change = new V2TIMGroupChangeInfo();
        change.type = V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NAME;
        change.value = groupName;
        manager().notifyGroup(listener -> listener.onGroupInfoChanged(groupID, Collections.singletonList(change)));
    }

    private static String post(String from, String receiver, String groupID, String text) {
        V2TIMMessage message = V2TIMManager.getMessageManager().createTextMessage(text);
        message.msgID = java.util.UUID.randomUUID().toString();
        message.sender = from;
        message.nickName = manager().user(from).getNickName();
        message.faceUrl = manager().user(from).getFaceUrl();
        message.userID = receiver;
        message.groupID = groupID;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.seq = ++V2TIMManager.getMessageManager().seq;
        message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        if (groupID != null) {
            for (V2TIMGroupMemberInfo member : group(groupID).members) {
                manager().deliver(member.userID, message);
            }
        } else {
            manager().deliver(from, message);
            manager().deliver(receiver, message);
        }
        return message.msgID;
    }

    /**
     * A text from another user to the logged-in user; returns its msgID.
     */
    public static String postC2CText(String from, String text) {
        return post(from, manager().loginUser, null, text);
    }

    /**
     * A text from a member to the whole group; returns its msgID.
     */
    public static String postGroupText(String groupID, String from, String text) {
        return post(from, null, groupID, text);
    }

    /**
     * The user has read what the logged-in user sent them.
     */
    public static void sendReadReceipt(String from) {
        V2TIMConversation conversation = manager().conversationsOf(manager().loginUser).get("c2c_" + from);
        if (conversation != null) {
            for (V2TIMMessage message : conversation.messages) {
                message.peerRead = message.peerRead || message.self;
            }
        }
        V2TIMMessageReceipt receipt = new V2TIMMessageReceipt();
        receipt.userID = from;
        receipt.timestamp = System.currentTimeMillis() / 1000;
        List<V2TIMMessageReceipt> receipts = Collections.singletonList(receipt);
        V2TIMManager.getMessageManager().notifyListeners(listener -> listener.onRecvC2CReadReceipt(receipts));
    }

    /**
     * Its sender revokes a message that the logged-in user received.
     */
    public static void revokeMessage(String msgID) {
        for (V2TIMMessage copy : manager().copiesOf(msgID)) {
            copy.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        }
        V2TIMManager.getMessageManager().notifyListeners(listener -> listener.onRecvMessageRevoked(msgID));
    }

    /**
     * Logs the client out and posts the event to its SDK listener.
     */
    private static void logOutAndTell(java.util.function.Consumer<V2TIMSDKListener> event) {
        V2TIMManager manager = manager();
        V2TIMSDKListener listener = manager.sdkListener;
        manager.logout(null);
        if (listener != null) {
            V2TIMManager.post(() -> event.accept(listener));
        }
    }

    /**
     * The account logged in on another device: the client is logged out and told so.
     */
    public static void kickOffline() {
        logOutAndTell(V2TIMSDKListener::onKickedOffline);
    }

    public static void expireUserSig() {
        logOutAndTell(V2TIMSDKListener::onUserSigExpired);
    }

    public static V2TIMOfflinePushConfig getOfflinePushConfig() {
        return V2TIMManager.getOfflinePushManager().config;
    }

    public static boolean isBackground() {
        return V2TIMManager.getOfflinePushManager().background;
    }

    private static String pendingFor(String invitee) {
        for (Map.Entry<String, String[]> entry : V2TIMManager.getSignalingManager().pending.entrySet()) {
            if (entry.getValue()[0].equals(invitee)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The data of the invitation the user has pending, or null.
     */
    public static String getInvitationData(String invitee) {
        String inviteID = pendingFor(invitee);
        return inviteID == null ? null : V2TIMManager.getSignalingManager().pending.get(inviteID)[1];
    }

    /**
     * The invitee answers its pending invitation; data goes with the answer. False when it has none.
     */
    public static boolean answerInvitation(String invitee, boolean accept, String data) {
        String inviteID = pendingFor(invitee);
        if (inviteID == null) {
            return false;
        }
        V2TIMManager.getSignalingManager().pending.remove(inviteID);
        for (V2TIMSignalingListener listener : new ArrayList<>(V2TIMManager.getSignalingManager().listeners)) {
            V2TIMManager.post(() -> {
                if (accept) {
                    listener.onInviteeAccepted(inviteID, invitee, data);
                } else {
                    listener.onInviteeRejected(inviteID, invitee, data);
                }
            });
        }
        return true;
    }
}
