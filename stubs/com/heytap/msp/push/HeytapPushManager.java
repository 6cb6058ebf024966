// Stand-in for the OPPO Heytap push client, which no registry serves: registration reports a token
// derived from the app key and the package.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static ICallBackResultService sCallback;

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        sCallback = callback;
        callback.onRegister(0, UUID.nameUUIDFromBytes(("oppo:" + appKey + ":" + context.getPackageName()).getBytes()).toString());
    }

    public static void unRegister() {
        if (sCallback != null) {
            sCallback.onUnRegister(0);
            sCallback = null;
        }
    }
}
