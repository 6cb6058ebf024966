package com.tormero.tencent.im;

import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;

import java.util.List;
import java.util.Map;

public interface ImGroupListener {

    void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList);

    /**
     * Unlike the other member events, a leave carries a single member rather than a list.
     */
    void onMemberLeave(String groupID, V2TIMGroupMemberInfo member);

    void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList);

    void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList);

    void onQuitFromGroup(String groupID);

    void onGroupCreated(String groupID);

    void onGroupInfoChanged(String groupID, List<V2TIMGroupChangeInfo> changeInfos);

    void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap);

    /**
     * Custom data arrives as raw bytes; decoding is left to the implementer.
     */
    void onReceiveRESTCustomData(String groupID, byte[] customData);
}
