package com.tormero.tencent.im;

/**
 * Session-level events from the SDK; message, group and conversation events have their own
 * listeners.
 */
public interface ImSDKListener {

    /**
     * 网络连接状态回调
     *
     * @param code 错误码。
     *             <p>
     *             {@link V2TIMConstants#V2TIM_CONNECTED} sdk 与 IM 后台已经连接成功
     *             <p>
     *             {@link V2TIMConstants#V2TIM_CONNECTING} sdk 正在与 IM 后台建立连接
     *             <p>
     *             {@link V2TIMConstants#V2TIM_DISCONNECTED} sdk 与 IM 后台连接已经断开
     * @param error 错误详情
     */
    void onConnectStateChanged(int code, int subCode, String error);

    /**
     * 被踢下线回调
     */
    void onKickedOffline();

    /**
     * userSig 签名过期回调
     */
    void onUserSigExpired();
}
