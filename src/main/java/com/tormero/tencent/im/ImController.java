package com.tormero.tencent.im;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.List;

/**
 * Entry point for SDK setup, login, offline push and group queries; most results arrive through
 * the supplied callbacks rather than return values.
 */
public interface ImController {

    /**
     * Returns a boolean, so an init failure can be checked before calling loginIm.
     */
    boolean initSdk(Context context, int sdkAppID,ImSDKListener listener);

    void unInitSDK();

    String getLoginUser();

    int getLoginStatus();

    void registerOfflinePush(Context context, String appId, String appKey, final int businessId);

    void unregisterOfflinePush(Context context);

    void setOfflinePushConfig();

    void loginIm(String userId, String userSig, ImMsgListener msgListener, ImGroupListener groupListener, ImConversationListener conversationListener, V2TIMCallback callBack);

    void logoutIm(V2TIMCallback callBack);

    void getUserInfo(List<String> userIDList, V2TIMValueCallback callBack);

    void setUserInfo(V2TIMUserFullInfo info, V2TIMCallback callBack);

    void setOfflinePushToken(String token);

    String getOfflinePushToken();

    void getGroupInfo(List<String> groupIdList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callBack);

    void kickGroupMember(String groupID, List<String> memberList,String reason,V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callBack);

    /**
     * nextSeq continues a paged member listing; filter selects which member roles come back.
     */
    void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callBack);
}
