package com.tormero.tencent.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

public class ImOfflineReceiver extends BroadcastReceiver {

    private static final String TAG = "ImOfflineReceiver";

    /**
     * Both actions are handled the same way, and getIntentFilter registers exactly these two.
     */
    private final String ACTION_TPUSH_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    private final String ACTION_XGVIP_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";

    public IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TPUSH_FEEDBACK);
        intentFilter.addAction(ACTION_XGVIP_FEEDBACK);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: "+intent.getAction());
        String action = intent.getAction();
        if (ACTION_TPUSH_FEEDBACK.equals(action) || ACTION_XGVIP_FEEDBACK.equals(action)) {
            registerFeedback(intent);
        }
    }

    /**
     * 注册TPNS回调
     */
    private void registerFeedback(Intent intent) {
        Log.i(TAG, "registerFeedback: ");
        String registerId = intent.getStringExtra("other_push_token");
        // A missing error-code extra defaults to 0, so such an intent with a non-empty token
        // counts as success.
        int resultCode = intent.getIntExtra("TPUSH.ERRORCODE", 0);
        Log.i(TAG, "registerFeedback: resultCode=" + resultCode + ", registerId=" + registerId);

        // A null or empty token, or any nonzero code, leaves the stored offline push token
        // unchanged.
        if (resultCode == 0 && !TextUtils.isEmpty(registerId)) {
            // 成功，注册tpush成功的同学可以获取厂商token
            ImManager.getInstance().setOfflinePushToken(registerId);
        }
    }
}
