/*
 * Holds the other party's id, name and avatar as plain public fields.
 */
package com.tormero.tencent.call.model;

/**
 * The other party of a call.
 */
public class VideoUser {
    public String userId;
    public String userName;
    public String userAvatar;

    public VideoUser(String userId, String userName, String userAvatar) {
        this.userId = userId;
        this.userName = userName;
        this.userAvatar = userAvatar;
    }
}
