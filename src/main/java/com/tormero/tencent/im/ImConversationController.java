package com.tormero.tencent.im;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.List;

public interface ImConversationController {

    /**
     * Paged listing: nextSeq resumes where the previous page stopped and count caps the page size.
     */
    void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callBack);

    void getConversationList(List<String> conversationIdList, V2TIMValueCallback<List<V2TIMConversation>> callBack);

    void deleteConversation(String conversationID, V2TIMCallback callBack);

    void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callBack);

    void setConversationDraft(String conversationID, String draftText, V2TIMCallback callBack);

    void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callBack);

    /**
     * The total arrives as a Long through the callback, not as a return value.
     */
    void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callBack);

}
