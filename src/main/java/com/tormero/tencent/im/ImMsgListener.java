package com.tormero.tencent.im;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;

import java.util.List;

public interface ImMsgListener {

    void onReceiveMessage(V2TIMMessage msg);

    void onRecvC2CReadReceipt(List<V2TIMMessageReceipt> receiptList);

    /**
     * Only the id of the revoked message is delivered, so the listener must locate the message
     * itself.
     */
    void onRecvMessageRevoked(String msgId);
}
