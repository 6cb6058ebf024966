package com.tormero.tencent.im;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.List;

public interface ImMsgController {

    /**
     * Each send returns a String at once while the outcome arrives later through callBack;
     * priority is set per message.
     */
    String sendGroupTextMessage(String groupID, String text, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupImageMessage(String groupID, String imagePath, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupFileMessage(String groupID, String filePath, String fileName, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupSoundMessage(String groupID, String filePath, int duration, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    /**
     * type is the video format; duration comes before snapshotPath.
     */
    String sendGroupVideoMessage(String groupID, String videoFilePath, String type, int duration, String snapshotPath, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupCustomMessage(String groupID, byte[] customData, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    void revokeGroupMessage(String groupId, String msgId, V2TIMCallback callback);

    /**
     * lastMsg marks where the history page continues from; count caps how many messages come back.
     */
    void getC2CHistoryMessageList(final String userID, final int count, final V2TIMMessage lastMsg, V2TIMValueCallback<java.util.List<V2TIMMessage>> callBack);

    void markC2CMessageAsRead(String userID, V2TIMCallback callBack);

    void getGroupHistoryMessageList(String groupID, final int count, final V2TIMMessage lastMsg, V2TIMValueCallback<java.util.List<V2TIMMessage>> callBack);

    void markGroupMessageAsRead(String groupID, V2TIMCallback callBack);
}
