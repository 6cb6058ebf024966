/*
 * Receives WeChat's callback intents and passes each to the WeChat SDK, which reports the result
 * through onReq or onResp, then closes the activity at once. Only an auth response goes further.
 * It is sent as JSON under the extra "wxCallback" in a broadcast that only this package can
 * receive.
 */
package com.tormero.doctor_app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tormero.doctor_app.tencent.wechat.WechatApiManager;

/**
 * The entry activity that WeChat calls back after a request. A login response is broadcast as
 * "com.tormero.wxcallback" within this package, where WechatApiModel waits for it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, WechatApiManager.getInstance(this).getAppId(), true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() returns the newest callback, not the one
        // the activity started with.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        boolean handled = mApi.handleIntent(intent, this);
        Log.i(TAG, "handleIntent: " + handled);
        // The activity finishes whether or not the SDK handled the intent, so each callback opens
        // and closes it once.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp: " + baseResp.getType() + ", " + baseResp.errCode);
        // Other response types are only logged.
        if (baseResp instanceof SendAuth.Resp) {
            Intent intent = new Intent("com.tormero.wxcallback");
            // Setting the package keeps the broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            // Gson serializes the whole response object, including errCode, so the receiver can
            // tell success from cancel or denial.
            intent.putExtra("wxCallback", new Gson().toJson(baseResp));
            sendBroadcast(intent);
        }
    }
}
