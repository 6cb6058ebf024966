package com.tormero.tencent.im;

import com.tencent.imsdk.v2.V2TIMConversation;

import java.util.List;

public interface ImConversationListener {

    /**
     * Status values passed to onSyncServerStatus; only failure is negative, so a sync ends with
     * either 1 or -1.
     */
    int STATUS_SYNC_START = 0;
    int STATUS_SYNC_FINISH = 1;
    int STATUS_SYNC_FAILED = -1;

    /**
     * 会话刷新时回调
     *
     * @param conversationList 有变化的会话列表
     */
    void onConversationChanged(List<V2TIMConversation> conversationList);

    /**
     * 新会话（最近联系人）回调
     *
     * @param conversationList 会话列表
     */
    void onNewConversation(List<V2TIMConversation> conversationList);

    /**
     * 通知 SDK 正在同步服务器数据的状态
     */
    void onSyncServerStatus(int status);
}
