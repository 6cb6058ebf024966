// Stand-in for the vivo push client, which no registry serves: turning push on or off reports state
// 0 (success) once the client is initialised, 1 before.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static PushClient sInstance;
    private boolean mInitialized;
    private boolean mPushOn;

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient();
        }
        return sInstance;
    }

    public void initialize() {
        mInitialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        mPushOn = mInitialized;
        listener.onStateChanged(mInitialized ? 0 : 1);
    }

    public void turnOffPush(IPushActionListener listener) {
        mPushOn = false;
        listener.onStateChanged(mInitialized ? 0 : 1);
    }
}
