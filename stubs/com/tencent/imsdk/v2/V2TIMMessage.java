// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

/**
 * Plain data, so that it can be turned into JSON. One element per message.
 */
public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_LOCATION = 7;

    public static final int V2TIM_MSG_STATUS_SENDING = 1;
    public static final int V2TIM_MSG_STATUS_SEND_SUCC = 2;
    public static final int V2TIM_MSG_STATUS_SEND_FAIL = 3;
    public static final int V2TIM_MSG_STATUS_LOCAL_REVOKED = 6;

    int elemType;
    String msgID;
    long seq;
    long random;
    long timestamp;
    String sender;
    String nickName;
    String faceUrl;
    String groupID;
    String userID;
    boolean peerRead;
    int priority;
    int status;
    boolean read;
    boolean self;
    Elem elem;

    V2TIMMessage(int elemType, Elem elem) {
        this.elemType = elemType;
        this.elem = elem;
    }

    public int getElemType() {
        return elemType;
    }

    public String getMsgID() {
        return msgID;
    }

    public long getSeq() {
        return seq;
    }

    public long getRandom() {
        return random;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSender() {
        return sender;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * This is always null in this stub, unlike the SDK, which gives the remark the logged-in user
     * set for the sender as a friend, when there is one.
     */
    public String getFriendRemark() {
        return null;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getGroupID() {
        return groupID;
    }

    /**
     * This is always null in this stub, unlike the SDK, which gives the sender's name card in the
     * group when one is set.
     */
    public String getNameCard() {
        return null;
    }

    /**
     * The peer of a one-to-one message; null for a group message.
     */
    public String getUserID() {
        return userID;
    }

    public boolean isPeerRead() {
        return peerRead;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSelf() {
        return self;
    }

    private Elem elemOf(int type) {
        return elemType == type ? elem : null;
    }

    /**
     * These getters return the one shared Elem class, where the SDK has a separate class per
     * element type, such as V2TIMTextElem and V2TIMImageElem. Asked for a type other than the
     * message's own, each getter gives null.
     */
    public Elem getTextElem() {
        return elemOf(V2TIM_ELEM_TYPE_TEXT);
    }

    public Elem getCustomElem() {
        return elemOf(V2TIM_ELEM_TYPE_CUSTOM);
    }

    public Elem getImageElem() {
        return elemOf(V2TIM_ELEM_TYPE_IMAGE);
    }

    public Elem getSoundElem() {
        return elemOf(V2TIM_ELEM_TYPE_SOUND);
    }

    public Elem getVideoElem() {
        return elemOf(V2TIM_ELEM_TYPE_VIDEO);
    }

    public Elem getFileElem() {
        return elemOf(V2TIM_ELEM_TYPE_FILE);
    }

    public Elem getLocationElem() {
        return elemOf(V2TIM_ELEM_TYPE_LOCATION);
    }

    /**
     * The element of any type; a field that the type does not use stays empty. A media file's
     * url is where the service keeps the uploaded copy.
     */
    public static class Elem {
        String text;
        byte[] data;
        String description;
        String path;
        String uuid;
        long size;
        int duration;
        String fileName;
        String videoType;
        String snapshotPath;
        String snapshotUUID;
        long snapshotSize;
        int snapshotWidth;
        int snapshotHeight;
        String url;
        String snapshotUrl;
        double latitude;
        double longitude;

        public String getText() {
            return text;
        }

        public byte[] getData() {
            return data;
        }

        public String getDescription() {
            return description;
        }

        public String getPath() {
            return path;
        }

        public String getUUID() {
            return uuid;
        }

        public String getVideoUUID() {
            return uuid;
        }

        public String getVideoPath() {
            return path;
        }

        public long getDataSize() {
            return size;
        }

        public long getFileSize() {
            return size;
        }

        public long getVideoSize() {
            return size;
        }

        public int getDuration() {
            return duration;
        }

        public String getFileName() {
            return fileName;
        }

        public String getSnapshotPath() {
            return snapshotPath;
        }

        public String getSnapshotUUID() {
            return snapshotUUID;
        }

        public long getSnapshotSize() {
            return snapshotSize;
        }

        public int getSnapshotWidth() {
            return snapshotWidth;
        }

        public int getSnapshotHeight() {
            return snapshotHeight;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void getUrl(V2TIMValueCallback<String> callback) {
            answerUrl(url, callback);
        }

        public void getVideoUrl(V2TIMValueCallback<String> callback) {
            answerUrl(url, callback);
        }

        public void getSnapshotUrl(V2TIMValueCallback<String> callback) {
            answerUrl(snapshotUrl, callback);
        }

        private static void answerUrl(String url, V2TIMValueCallback<String> callback) {
            if (url == null) {
                V2TIMManager.post(() -> callback.onError(V2TIMManager.ERR_INVALID_PARAMETERS, "not uploaded"));
            } else {
                V2TIMManager.post(() -> callback.onSuccess(url));
            }
        }
    }
}
