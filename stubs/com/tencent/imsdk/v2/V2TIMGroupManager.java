// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves group queries and kicks from the groups kept in memory by V2TIMManager, not from a
 * server. Each call first needs a login. Results and errors reach the callback through
 * V2TIMManager's succeed and fail helpers. A successful kick also removes the members from the
 * group and tells the group listeners through onMemberKicked.
 */
public class V2TIMGroupManager {
    public static final int V2TIM_GROUP_MEMBER_FILTER_ALL = 0x00;
    public static final int V2TIM_GROUP_MEMBER_FILTER_OWNER = 0x01;
    public static final int V2TIM_GROUP_MEMBER_FILTER_ADMIN = 0x02;
    public static final int V2TIM_GROUP_MEMBER_FILTER_COMMON = 0x04;

    static final V2TIMGroupManager sInstance = new V2TIMGroupManager();
    private static final int PAGE_SIZE = 50;

    private final V2TIMManager mManager = V2TIMManager.getInstance();

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMGroupInfoResult> results = new ArrayList<>();
        for (String groupID : groupIDList) {
            V2TIMGroupInfoResult result = new V2TIMGroupInfoResult();
            result.groupInfo = mManager.groups.get(groupID);
            result.resultCode = result.groupInfo == null ? V2TIMManager.ERR_GROUP_NOT_FOUND : 0;
            result.resultMessage = result.groupInfo == null ? "group not found: " + groupID : "";
            results.add(result);
        }
        V2TIMManager.succeed(callback, results);
    }

    private static boolean matches(V2TIMGroupMemberInfo member, int filter) {
        if (filter == V2TIM_GROUP_MEMBER_FILTER_ALL) {
            return true;
        }
        int kind = member.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER ? V2TIM_GROUP_MEMBER_FILTER_OWNER
                : member.role == V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN ? V2TIM_GROUP_MEMBER_FILTER_ADMIN
                : V2TIM_GROUP_MEMBER_FILTER_COMMON;
        return (filter & kind) != 0;
    }

    /**
     * Pages of the members whose role the filter names; nextSeq is 0 on the last page.
     */
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        V2TIMGroupInfo group = find(groupID, callback);
        if (group == null) {
            return;
        }
        List<V2TIMGroupMemberInfo> matching = new ArrayList<>();
        for (V2TIMGroupMemberInfo member : group.members) {
            if (matches(member, filter)) {
                matching.add(member);
            }
        }
        int from = (int) Math.min(nextSeq, matching.size());
        int to = Math.min(from + PAGE_SIZE, matching.size());
        V2TIMGroupMemberInfoResult result = new V2TIMGroupMemberInfoResult();
        result.memberInfoList = new ArrayList<>(matching.subList(from, to));
        result.nextSeq = to < matching.size() ? to : 0;
        V2TIMManager.succeed(callback, result);
    }

    /**
     * The owner or an admin may remove members other than the owner; each member gets a result.
     */
    public void kickGroupMember(String groupID, List<String> memberList, String reason,
                                V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        V2TIMGroupInfo group = find(groupID, callback);
        if (group == null) {
            return;
        }
        V2TIMGroupMemberInfo operator = IMServer.member(group, mManager.loginUser);
        if (operator == null || operator.role < V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NO_PERMISSION, "only the owner or an admin may kick");
            return;
        }
        List<V2TIMGroupMemberOperationResult> results = new ArrayList<>();
        List<V2TIMGroupMemberInfo> kicked = new ArrayList<>();
        for (String userID : memberList) {
            V2TIMGroupMemberInfo member = IMServer.member(group, userID);
            V2TIMGroupMemberOperationResult result = new V2TIMGroupMemberOperationResult();
            result.memberID = userID;
            if (member != null && member.role != V2TIMGroupMemberInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
                group.members.remove(member);
                kicked.add(member);
                result.result = V2TIMGroupMemberOperationResult.OPERATION_RESULT_SUCC;
            } else {
                result.result = V2TIMGroupMemberOperationResult.OPERATION_RESULT_FAIL;
            }
            results.add(result);
        }
        group.memberCount = group.members.size();
        if (!kicked.isEmpty()) {
            mManager.notifyGroup(listener -> listener.onMemberKicked(groupID, operator, kicked));
        }
        V2TIMManager.succeed(callback, results);
    }

    private V2TIMGroupInfo find(String groupID, V2TIMValueCallback<?> callback) {
        if (!mManager.isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        V2TIMGroupInfo group = mManager.groups.get(groupID);
        if (group == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_GROUP_NOT_FOUND, "group not found: " + groupID);
        }
        return group;
    }
}
