// Stand-in for the Meizu push client, which no registry serves. Like the real service, the token
// that registration gets reaches the app as the push channel's feedback broadcast.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
        String token = UUID.nameUUIDFromBytes(("meizu:" + appId + ":" + context.getPackageName()).getBytes()).toString();
        Intent intent = new Intent("com.tencent.android.xg.vip.action.FEEDBACK");
        intent.setPackage(context.getPackageName());
        intent.putExtra("other_push_token", token);
        intent.putExtra("TPUSH.ERRORCODE", 0);
        context.sendBroadcast(intent);
    }

    public static void unRegister(Context context, String appId, String appKey) {
    }
}
