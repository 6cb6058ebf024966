// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves and which is a
// native library on Android: an in-process IM service with only the members this project calls.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushManager {
    static final V2TIMOfflinePushManager sInstance = new V2TIMOfflinePushManager();

    V2TIMOfflinePushConfig config;
    boolean background;

    /**
     * Needs a login; a null config clears the one kept.
     */
    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        if (!V2TIMManager.getInstance().isLoggedIn()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        this.config = config;
        V2TIMManager.succeed(callback);
    }

    public void doForeground(V2TIMCallback callback) {
        background = false;
        V2TIMManager.succeed(callback);
    }

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        background = true;
        V2TIMManager.succeed(callback);
    }
}
