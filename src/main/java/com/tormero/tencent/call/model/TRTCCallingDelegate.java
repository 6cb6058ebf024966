package com.tormero.tencent.call.model;

import java.util.List;
import java.util.Map;

/**
 * Call events from TRTCCalling, always on the main thread.
 */
public interface TRTCCallingDelegate {

    void onError(int code, String msg);

    void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType);

    void onGroupCallInviteeListUpdate(List<String> userIdList);

    /**
     * @param message the user id on success, the reason on failure
     */
    void onSelfUserEnterRoom(boolean success, String message);

    /**
     * @param sponsor the caller (this user)
     * @param userId  the invitee who accepted
     */
    void onInviteeAccepted(String sponsor, String userId);

    void onRemoteUserEnterRoom(String userId);

    void onRemoteUserLeaveRoom(String userId);

    void onReject(String userId);

    void onNoResp(String userId);

    void onLineBusy(String userId);

    void onCallingCancel();

    void onCallingTimeout();

    void onCallEnd();

    void onUserVideoAvailable(String userId, boolean isVideoAvailable);

    void onUserAudioAvailable(String userId, boolean isAudioAvailable);

    void onUserVoiceVolume(Map<String, Integer> volumeMap);
}
