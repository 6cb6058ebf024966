// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupInfo {
    String groupID;
    String groupType;
    String groupName;
    String owner;
    int memberCount;
    transient List<V2TIMGroupMemberInfo> members = new ArrayList<>();

    public String getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
