// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMConversationResult {
    long nextSeq;
    boolean isFinished;
    List<V2TIMConversation> conversationList;

    public long getNextSeq() {
        return nextSeq;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public List<V2TIMConversation> getConversationList() {
        return conversationList;
    }
}
