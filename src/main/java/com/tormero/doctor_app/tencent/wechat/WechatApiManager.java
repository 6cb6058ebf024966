/*
 * Process-wide holder for the WeChat open SDK API object. regToWx creates the API for an app id
 * and registers it, and sendReq then sends an authorization request through it. Because mApi is
 * assigned only in regToWx, that call must come before sendReq.
 */
package com.tormero.doctor_app.tencent.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatApiManager {
    private static final String TAG = WechatApiManager.class.getSimpleName();

    static private WechatApiManager mInstance;
    private Context mContext;
    private IWXAPI mApi;
    private String mAppId;

    /**
     * Only the first call's context is kept; later callers get the same instance regardless of the
     * context they pass.
     */
    public static WechatApiManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WechatApiManager(context);
        }
        return mInstance;
    }

    private WechatApiManager(Context context) {
        mContext = context;
    }

    public void regToWx(String appId) {
        // The third argument asks the SDK to check the app signature.
        mApi = WXAPIFactory.createWXAPI(mContext, appId, true);
        mApi.registerApp(appId);
        mAppId = appId;
    }

    /*微信登录*/
    public void sendReq(String state) {
        SendAuth.Req req = new SendAuth.Req();
        // Requests user-info scope. The state string is returned in the authorization response so
        // the reply can be matched to this request.
        req.scope = "snsapi_userinfo";
        req.state = state;
        mApi.sendReq(req);
    }

    public String getAppId() {
        return mAppId;
    }
}
