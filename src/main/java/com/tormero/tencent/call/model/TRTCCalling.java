package com.tormero.tencent.call.model;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * One-to-one video calls: the invitation goes through IM signaling, the call itself through a TRTC
 * room.
 */
public interface TRTCCalling {

    int TYPE_VIDEO_CALL = 1;

    void setSdkAppId(int sdkAppId);

    void login(String userId, String userSig);

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    /**
     * Invites userId to room roomId; the call's stream is published as streamId.
     */
    void c2cCall(int roomId, String streamId, String userId, int type);

    void enterIntoVideoRoom();

    /**
     * Cancels an unanswered invitation, or leaves the room of a connected call.
     */
    void hangup();

    boolean isOnCalling();

    void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView);

    void closeCamera();

    void updateLocalView(TXCloudVideoView txCloudVideoView);

    void switchCamera(boolean isFrontCamera);

    void setMicMute(boolean isMute);

    void startRemoteView(String userId, TXCloudVideoView txCloudVideoView);

    void stopRemoteView(String userId);

    void startTranscoding();

    /**
     * Hangs up and releases the TRTC engine and the signaling listener.
     */
    void destroy();
}
