/*
 * Calls from one screen drive one call. Set the app id and log in first, then call c2cCall, then
 * enterIntoVideoRoom, since entering the room reads the credentials and room id those calls store.
 * The flags mIsOnCalling, mIsConnected and mIsInRoom, together with mInviteId, tie the
 * asynchronous signaling and TRTC callbacks to the current call. Signaling events for any other
 * invite id are dropped. Each outcome funnels through notifyDelegates to the main thread, and
 * endCall is the shared teardown used by hangup, rejects, timeouts and invite errors.
 */
package com.tormero.tencent.call.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per process. The caller invites the peer through IM signaling with the room id,
 * stream id and call type as JSON; a reject whose data has "busy": true means the peer is on
 * another call. After the answer both sides meet in TRTC room roomId.
 */
public class TRTCCallingImpl implements TRTCCalling {
    private static final String TAG = "TRTCCallingImpl";

    /**
     * Seconds the peer has to answer.
     */
    public static final int INVITE_TIMEOUT = 30;

    /**
     * Created by sharedInstance under the class lock.
     */
    private static TRTCCallingImpl sInstance;

    /**
     * Always the application context, so holding it for the process lifetime keeps no activity
     * alive.
     */
    private final Context mContext;
    /**
     * A copy-on-write list lets a delegate add or remove itself while an event is being
     * dispatched, without a ConcurrentModificationException.
     */
    private final List<TRTCCallingDelegate> mDelegates = new CopyOnWriteArrayList<>();
    /**
     * Created lazily by cloud() and set back to null by destroy, so the next use after destroy
     * builds a fresh engine.
     */
    private TRTCCloud mTRTCCloud;

    /**
     * These three are set by setSdkAppId and login and are only read when entering the room.
     */
    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;

    /**
     * True from c2cCall until endCall. hangup does nothing while it is false.
     */
    private boolean mIsOnCalling;
    /**
     * Set when the invitee accepts. hangup uses it to choose onCallEnd or onCallingCancel.
     */
    private boolean mIsConnected;
    /**
     * Set as soon as enterRoom is requested. It is cleared by endCall, or by onEnterRoom when
     * entry fails.
     */
    private boolean mIsInRoom;
    private int mRoomId;
    private String mStreamId;
    private String mPeerUserId;
    /**
     * The id returned by invite. It is cleared on acceptance and in endCall, so later signaling
     * events for the same invite no longer match.
     */
    private String mInviteId;
    /**
     * Tracked here because the engine's switchCamera only toggles and takes no direction.
     */
    private boolean mIsFrontCamera = true;

    /**
     * Only the first caller's context is used. Later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized TRTCCalling sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCallingImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    private TRTCCallingImpl(Context context) {
        mContext = context;
    }

    /**
     * Deferring creation means that getting the singleton does not start the TRTC engine.
     */
    private TRTCCloud cloud() {
        if (mTRTCCloud == null) {
            mTRTCCloud = TRTCCloud.sharedInstance(mContext);
        }
        return mTRTCCloud;
    }

    private interface DelegateEvent {
        void send(TRTCCallingDelegate delegate);
    }

    /**
     * Tells every delegate, at once on the main thread, else posted to it.
     */
    private void notifyDelegates(final DelegateEvent event) {
        // Iterates the live delegate list when it runs, so a delegate added before a posted event
        // runs still receives it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (TRTCCallingDelegate delegate : mDelegates) {
                    event.send(delegate);
                }
            }
        };
        // On the main thread, delegates run before notifyDelegates returns. From other threads the
        // event is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void setSdkAppId(int sdkAppId) {
        mSdkAppId = sdkAppId;
    }

    @Override
    public void login(String userId, String userSig) {
        Log.i(TAG, "login: " + userId);
        mUserId = userId;
        mUserSig = userSig;
        // Incoming invites, accepts, rejects and timeouts only reach this object after login.
        V2TIMManager.getSignalingManager().addSignalingListener(mSignalingListener);
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        // Adding the same delegate twice is a no-op, so each delegate gets each event once.
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        mDelegates.remove(delegate);
    }

    @Override
    public void c2cCall(int roomId, String streamId, final String userId, int type) {
        Log.i(TAG, "c2cCall: " + roomId + ", " + streamId + ", " + userId + ", " + type);
        // State is set before invite is sent, so any callback for this invite finds the new room
        // and peer.
        mIsOnCalling = true;
        mIsConnected = false;
        mRoomId = roomId;
        mStreamId = streamId;
        mPeerUserId = userId;
        String data;
        try {
            // For example, roomId 1234, streamId "s1" and type 1 give a JSON object with roomId
            // 1234, streamId "s1" and callType 1. The invitee needs these fields to join the same
            // room.
            data = new JSONObject().put("roomId", roomId).put("streamId", streamId).put("callType", type).toString();
        } catch (JSONException e) {
            data = null;
        }
        // The returned id is kept so the listener can match this invite. If the invitee does not
        // answer within INVITE_TIMEOUT seconds, onInvitationTimeout reports it.
        mInviteId = V2TIMManager.getSignalingManager().invite(userId, data, false, null, INVITE_TIMEOUT, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "c2cCall: invite onSuccess: " + userId);
            }

            @Override
            public void onError(final int code, final String desc) {
                Log.i(TAG, "c2cCall: invite onError: " + code + ", " + desc);
                // Teardown comes before the notification, so delegates already see isOnCalling()
                // as false.
                endCall();
                notifyDelegates(new DelegateEvent() {
                    @Override
                    public void send(TRTCCallingDelegate delegate) {
                        delegate.onError(code, desc);
                    }
                });
            }
        });
    }

    @Override
    public void enterIntoVideoRoom() {
        Log.i(TAG, "enterIntoVideoRoom: " + mRoomId + ", " + mUserId);
        // The listener is attached before enterRoom so that onEnterRoom is not missed.
        cloud().setListener(mTRTCListener);
        cloud().enterRoom(new TRTCCloudDef.TRTCParams(mSdkAppId, mUserId, mUserSig, mRoomId, "", ""),
                TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        cloud().startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        // Set before the room result arrives, so a hangup during entry still exits the room.
        mIsInRoom = true;
    }

    /**
     * Off call; leaves the room when in it.
     */
    private void endCall() {
        // Audio, preview and exitRoom are only touched after enterIntoVideoRoom. A call that ends
        // while unanswered never enters the room.
        if (mIsInRoom) {
            cloud().stopLocalAudio();
            cloud().stopLocalPreview();
            cloud().exitRoom();
            mIsInRoom = false;
        }
        mIsOnCalling = false;
        // Clearing the id makes late signaling events for this invite fail isMyInvitation.
        mInviteId = null;
    }

    @Override
    public void hangup() {
        Log.i(TAG, "hangup: " + mIsOnCalling + ", " + mIsConnected);
        // Returning early makes a second hangup, or destroy after a hangup, send no events.
        if (!mIsOnCalling) {
            return;
        }
        // Captured before mIsConnected is reset, because a posted event reads it later. For
        // example, hanging up before the answer cancels the invite and sends onCallingCancel,
        // while hanging up after acceptance sends onCallEnd.
        final boolean connected = mIsConnected;
        // Cancelling only makes sense for an invite still waiting. After acceptance mInviteId is
        // already null.
        if (!connected && mInviteId != null) {
            V2TIMManager.getSignalingManager().cancel(mInviteId, null, null);
        }
        endCall();
        mIsConnected = false;
        notifyDelegates(new DelegateEvent() {
            @Override
            public void send(TRTCCallingDelegate delegate) {
                if (connected) {
                    delegate.onCallEnd();
                } else {
                    delegate.onCallingCancel();
                }
            }
        });
    }

    @Override
    public boolean isOnCalling() {
        return mIsOnCalling;
    }

    @Override
    public void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView) {
        mIsFrontCamera = isFrontCamera;
        cloud().startLocalPreview(isFrontCamera, txCloudVideoView);
    }

    @Override
    public void closeCamera() {
        cloud().stopLocalPreview();
    }

    @Override
    public void updateLocalView(TXCloudVideoView txCloudVideoView) {
        cloud().updateLocalView(txCloudVideoView);
    }

    @Override
    public void switchCamera(boolean isFrontCamera) {
        // Only a real change toggles the engine. With the front camera active, switchCamera(true)
        // does nothing and switchCamera(false) flips it.
        if (mIsFrontCamera != isFrontCamera) {
            mIsFrontCamera = isFrontCamera;
            cloud().switchCamera();
        }
    }

    @Override
    public void setMicMute(boolean isMute) {
        cloud().muteLocalAudio(isMute);
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView txCloudVideoView) {
        cloud().startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
    }

    @Override
    public void stopRemoteView(String userId) {
        cloud().stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    @Override
    public void startTranscoding() {
        // Publishes the big stream under the stream id given to c2cCall.
        cloud().startPublishing(mStreamId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy: ");
        // Hangs up first so that delegates still hear the end or cancel event.
        hangup();
        V2TIMManager.getSignalingManager().removeSignalingListener(mSignalingListener);
        if (mTRTCCloud != null) {
            // The listener is detached before the shared engine is destroyed, so no TRTC callback
            // reaches this object afterwards.
            mTRTCCloud.setListener(null);
            TRTCCloud.destroySharedInstance();
            mTRTCCloud = null;
        }
    }

    private boolean isMyInvitation(String inviteID) {
        // A null argument never matches, and after mInviteId is cleared no event matches at all.
        return inviteID != null && inviteID.equals(mInviteId);
    }

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onInviteeAccepted(String inviteID, final String invitee, String data) {
            Log.i(TAG, "onInviteeAccepted: " + inviteID + ", " + invitee);
            if (!isMyInvitation(inviteID)) {
                return;
            }
            // Clearing the id makes a later reject or timeout for this invite be ignored and stops
            // hangup from cancelling it.
            mInviteId = null;
            mIsConnected = true;
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    // The sponsor passed is this user, since only the caller's own invites pass
                    // isMyInvitation.
                    delegate.onInviteeAccepted(mUserId, invitee);
                }
            });
        }

        @Override
        public void onInviteeRejected(String inviteID, final String invitee, String data) {
            Log.i(TAG, "onInviteeRejected: " + inviteID + ", " + invitee + ", " + data);
            if (!isMyInvitation(inviteID)) {
                return;
            }
            // Empty data, unparsable JSON or a missing key all leave busy false and report a plain
            // reject. Data containing "busy": true reports onLineBusy instead.
            boolean busy = false;
            if (!TextUtils.isEmpty(data)) {
                try {
                    busy = new JSONObject(data).optBoolean("busy");
                } catch (JSONException e) {
                    Log.i(TAG, "onInviteeRejected: " + e);
                }
            }
            final boolean lineBusy = busy;
            endCall();
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    if (lineBusy) {
                        delegate.onLineBusy(invitee);
                    } else {
                        delegate.onReject(invitee);
                    }
                }
            });
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            Log.i(TAG, "onInvitationTimeout: " + inviteID + ", " + inviteeList);
            if (!isMyInvitation(inviteID)) {
                return;
            }
            endCall();
            // Sends one onNoResp per invitee in the list. For a one-to-one invite that is a single
            // event.
            for (final String invitee : inviteeList) {
                notifyDelegates(new DelegateEvent() {
                    @Override
                    public void send(TRTCCallingDelegate delegate) {
                        delegate.onNoResp(invitee);
                    }
                });
            }
        }
    };

    private final TRTCCloudListener mTRTCListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(final long result) {
            Log.i(TAG, "onEnterRoom: " + result);
            // A negative result means entry failed. Clearing the flag keeps endCall from exiting a
            // room that was never joined.
            if (result < 0) {
                mIsInRoom = false;
            }
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    // Success is reported only for a positive result. On failure the message
                    // carries the code, for example "enter room failed: -100".
                    delegate.onSelfUserEnterRoom(result > 0, result > 0 ? mUserId : "enter room failed: " + result);
                }
            });
        }

        @Override
        public void onError(final int errCode, final String errMsg, Bundle extraInfo) {
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onError(errCode, errMsg);
                }
            });
        }

        @Override
        public void onRemoteUserEnterRoom(final String userId) {
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onRemoteUserEnterRoom(userId);
                }
            });
        }

        @Override
        public void onRemoteUserLeaveRoom(final String userId, int reason) {
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onRemoteUserLeaveRoom(userId);
                }
            });
        }

        @Override
        public void onUserVideoAvailable(final String userId, final boolean available) {
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onUserVideoAvailable(userId, available);
                }
            });
        }

        @Override
        public void onUserAudioAvailable(final String userId, final boolean available) {
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onUserAudioAvailable(userId, available);
                }
            });
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // A new map is built for each callback, keyed by user id. If a user id repeats, the
            // last volume wins.
            final Map<String, Integer> volumeMap = new HashMap<>();
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                volumeMap.put(info.userId, info.volume);
            }
            notifyDelegates(new DelegateEvent() {
                @Override
                public void send(TRTCCallingDelegate delegate) {
                    delegate.onUserVoiceVolume(volumeMap);
                }
            });
        }
    };
}
