// Stand-in for TRTC (com.tencent.trtc), which no registry serves and whose engine is native: rooms
// and streams are kept in memory, with only the members this project calls.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * One per process. Events reach the listener on the main thread. TRTCServer holds the rooms and
 * acts as the other users in them.
 */
public class TRTCCloud {
    public static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;

    private static TRTCCloud sInstance;

    TRTCCloudListener listener;
    TRTCCloudDef.TRTCParams params;
    TXCloudVideoView localView;
    boolean frontCamera = true;
    boolean audioOn;
    boolean audioMuted;
    String publishedStreamId;
    final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.exitRoom();
            sInstance.listener = null;
            sInstance = null;
        }
    }

    static synchronized TRTCCloud instance() {
        return sInstance;
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * Fails with a negative result for a missing app id, user, signature or room.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        if (params == null || params.sdkAppId <= 0 || TextUtils.isEmpty(params.userId)
                || TextUtils.isEmpty(params.userSig) || params.roomId <= 0) {
            TRTCCloudListener current = listener;
            post(() -> {
                if (current != null) {
                    current.onEnterRoom(ERR_ENTER_ROOM_PARAM_NULL);
                }
            });
            return;
        }
        if (this.params != null) {
            exitRoom();
        }
        this.params = params;
        long start = System.currentTimeMillis();
        TRTCServer.join(params.roomId, params.userId);
        post(() -> {
            if (listener != null) {
                listener.onEnterRoom(Math.max(1, System.currentTimeMillis() - start));
            }
        });
        TRTCServer.announceOthers(this);
    }

    public void exitRoom() {
        if (params == null) {
            return;
        }
        TRTCServer.leave(params.roomId, params.userId);
        params = null;
        remoteViews.clear();
        publishedStreamId = null;
        TRTCCloudListener current = listener;
        post(() -> {
            if (current != null) {
                current.onExitRoom(0);
            }
        });
    }

    /**
     * Only records the view and the camera choice; nothing is captured or drawn here, whereas the
     * real TRTC starts camera capture and renders the preview into the view.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
    }

    public void updateLocalView(TXCloudVideoView view) {
        if (localView != null) {
            localView = view;
        }
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    /**
     * Only sets a flag and ignores the quality, whereas the real TRTC starts microphone capture
     * and sends the audio.
     */
    public void startLocalAudio(int quality) {
        audioOn = true;
    }

    public void stopLocalAudio() {
        audioOn = false;
    }

    public void muteLocalAudio(boolean mute) {
        audioMuted = mute;
    }

    /**
     * Only records the view by user and ignores the stream type, whereas the real TRTC pulls the
     * user's stream and renders it into the view.
     */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    /**
     * Publishes this user's stream under the stream ID.
     */
    public void startPublishing(String streamId, int streamType) {
        if (params != null) {
            publishedStreamId = streamId;
        }
    }

    public void stopPublishing() {
        publishedStreamId = null;
    }
}
