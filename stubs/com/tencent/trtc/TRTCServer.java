// Stand-in for TRTC (com.tencent.trtc), which no registry serves and whose engine is native: rooms
// and streams are kept in memory, with only the members this project calls.
// This is the service's side, through which an example or a test acts as the other users.
package com.tencent.trtc;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TRTCServer {
    /**
     * Room members by room; for each member whether its video and its audio are on.
     */
    private static final Map<Integer, Map<String, boolean[]>> sRooms = new HashMap<>();

    private TRTCServer() {
    }

    public static synchronized void reset() {
        sRooms.clear();
        TRTCCloud.destroySharedInstance();
    }

    private static Map<String, boolean[]> room(int roomId) {
        Map<String, boolean[]> room = sRooms.get(roomId);
        if (room == null) {
            room = new LinkedHashMap<>();
            sRooms.put(roomId, room);
        }
        return room;
    }

    static synchronized void join(int roomId, String userId) {
        room(roomId).put(userId, new boolean[]{false, false});
    }

    static synchronized void leave(int roomId, String userId) {
        room(roomId).remove(userId);
    }

    /**
     * Tells the cloud that has just entered of the members already in the room.
     */
    static synchronized void announceOthers(TRTCCloud cloud) {
        for (Map.Entry<String, boolean[]> entry : room(cloud.params.roomId).entrySet()) {
            String userId = entry.getKey();
            boolean[] state = entry.getValue();
            if (!userId.equals(cloud.params.userId)) {
                tell(cloud.params.roomId, listener -> {
                    listener.onRemoteUserEnterRoom(userId);
                    if (state[0]) {
                        listener.onUserVideoAvailable(userId, true);
                    }
                    if (state[1]) {
                        listener.onUserAudioAvailable(userId, true);
                    }
                });
            }
        }
    }

    private interface Event {
        void tell(TRTCCloudListener listener);
    }

    /**
     * Posts the event to this process's cloud when it is in the room.
     */
    private static void tell(int roomId, Event event) {
        TRTCCloud cloud = TRTCCloud.instance();
        if (cloud != null && cloud.params != null && cloud.params.roomId == roomId) {
            cloud.post(() -> {
                if (cloud.listener != null && cloud.params != null && cloud.params.roomId == roomId) {
                    event.tell(cloud.listener);
                }
            });
        }
    }

    public static synchronized void enterRoom(int roomId, String userId) {
        join(roomId, userId);
        tell(roomId, listener -> listener.onRemoteUserEnterRoom(userId));
    }

    public static synchronized void exitRoom(int roomId, String userId) {
        leave(roomId, userId);
        tell(roomId, listener -> listener.onRemoteUserLeaveRoom(userId, 0));
    }

    public static synchronized void setVideo(int roomId, String userId, boolean on) {
        room(roomId).get(userId)[0] = on;
        tell(roomId, listener -> listener.onUserVideoAvailable(userId, on));
    }

    /**
     * Turns the user's audio on or off; while on it reports the user's volume.
     */
    public static synchronized void setAudio(int roomId, String userId, boolean on, int volume) {
        room(roomId).get(userId)[1] = on;
        tell(roomId, listener -> {
            listener.onUserAudioAvailable(userId, on);
            if (on) {
                TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
                info.userId = userId;
                info.volume = volume;
                ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
                volumes.add(info);
                listener.onUserVoiceVolume(volumes, volume);
            }
        });
    }

    public static synchronized List<String> getRoomUsers(int roomId) {
        return new ArrayList<>(room(roomId).keySet());
    }

    private static TRTCCloud cloud() {
        TRTCCloud cloud = TRTCCloud.instance();
        if (cloud == null) {
            throw new IllegalStateException("no TRTCCloud");
        }
        return cloud;
    }

    /**
     * Where this process's cloud shows the user's stream, or null.
     */
    public static TXCloudVideoView getRemoteView(String userId) {
        return cloud().remoteViews.get(userId);
    }

    /**
     * Where the local camera shows, or null while it is off.
     */
    public static TXCloudVideoView getLocalView() {
        return cloud().localView;
    }

    public static boolean isFrontCamera() {
        return cloud().frontCamera;
    }

    public static boolean isAudioOn() {
        return cloud().audioOn && !cloud().audioMuted;
    }

    public static String getPublishedStreamId() {
        return cloud().publishedStreamId;
    }
}
