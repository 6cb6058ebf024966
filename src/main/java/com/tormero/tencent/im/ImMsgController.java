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
    String sendGroupTextMessage(String text, String to, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupImageMessage(String imagePath, String to, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupFileMessage(String fileFullPath, String fileName, String to, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupSoundMessage(String recordFilePath, String to, int duration, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    /**
     * type is the video format; unlike the sound variant, duration comes after snapshotFilePath
     * and before to.
     */
    String sendGroupVideoMessage(String videoFilePath, String type, String snapshotFilePath, int duration, String to, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    String sendGroupCustomMessage(String to, byte[] data, int priority, V2TIMSendCallback<V2TIMMessage> callBack);

    void revokeGroupMessage(String groupId, String msgId, V2TIMCallback callback);

    /**
     * lastMsg marks where the history page continues from; count caps how many messages come back.
     */
    void getC2CHistoryMessageList(final String userID, final int count, final V2TIMMessage lastMsg, V2TIMValueCallback<java.util.List<V2TIMMessage>> callBack);

    void markC2CMessageAsRead(String userID, V2TIMCallback callBack);

    void getGroupHistoryMessageList(String groupID, final int count, final V2TIMMessage lastMsg, V2TIMValueCallback<java.util.List<V2TIMMessage>> callBack);

    void markGroupMessageAsRead(String groupID, V2TIMCallback callBack);
}
