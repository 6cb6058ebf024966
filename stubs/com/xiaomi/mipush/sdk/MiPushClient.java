// Stand-in for the Xiaomi push client, which no registry serves. Like the real service, the token
// that registration gets reaches the app as the push channel's feedback broadcast.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        String token = UUID.nameUUIDFromBytes(("xiaomi:" + appId + ":" + context.getPackageName()).getBytes()).toString();
        Intent intent = new Intent("com.tencent.android.tpush.action.FEEDBACK");
        intent.setPackage(context.getPackageName());
        intent.putExtra("other_push_token", token);
        intent.putExtra("TPUSH.ERRORCODE", 0);
        context.sendBroadcast(intent);
    }

    public static void unregisterPush(Context context) {
    }
}
