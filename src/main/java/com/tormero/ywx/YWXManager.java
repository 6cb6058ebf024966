/*
 * Wraps the BJCA SDK singleton behind a lazily created singleton that remembers a client id and
 * passes it into each SDK call that takes one. setServerUrl stores that id and picks the
 * environment, so it must run before the certificate, signing, stamp or auto-sign calls, which
 * otherwise pass a null id. Queries such as existsCert, getOpenId or getStampPic use only the
 * Context, while the flows that take a YWXListener report their results through it.
 */
package com.tormero.ywx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.org.bjca.sdk.core.bean.ActionbarBean;
import cn.org.bjca.sdk.core.bean.FingerSignState;
import cn.org.bjca.sdk.core.kit.BJCASDK;
import cn.org.bjca.sdk.core.kit.SdkInterface;
import cn.org.bjca.sdk.core.kit.YWXListener;
import cn.org.bjca.sdk.core.values.EnvType;

import java.util.List;

public class YWXManager {
    private static final String TAG = YWXManager.class.getSimpleName();

    private static YWXManager mInstance;

    public static YWXManager getInstance() {
        // Created on the first call and reused afterwards; the private constructor makes this the
        // only way to obtain an instance.
        if (mInstance == null) {
            mInstance = new YWXManager();
        }
        return mInstance;
    }

    /**
     * Set only by setServerUrl and forwarded to every SDK operation that takes a client id.
     */
    private String mClientId;
    private SdkInterface mSdkInterface;

    private YWXManager() {
    }

    /**
     * 设置服务器地址
     *
     * @return 服务器地址
     */
    public String setServerUrl(String clientId, int envType) {
        mClientId = clientId;
        EnvType env;
        // 1 selects INTEGRATE; 0 and any other value, such as 5 or -1, give PUBLIC. The default
        // label sits between the cases, but a switch matches by value, so that order does not
        // change the result.
        switch (envType) {
            case 1:
                env = EnvType.INTEGRATE;
                break;
            default:
                env = EnvType.PUBLIC;
                break;
            case 0:
                env = EnvType.PUBLIC;
                break;
        }
        // Returns whatever string the SDK reports for the chosen environment.
        return BJCASDK.getInstance().setServerUrl(env);
    }

    /**
     * getServerUrl 获取当前服务器地址
     */
    public EnvType getServerUrl() {
        // Despite the name, this returns the SDK's current environment type rather than an
        // address.
        Log.i(TAG, "getServerUrl:");
        return BJCASDK.getInstance().getServerEnvType();
    }

    /**
     * setupUIForNavigationBarTintColor 配置UI ActionBar
     */
    public void setupUIForNavigationBarTintColor(final String backGroundColor,
                                                 final String textAndMenuColor) {
        Log.i(TAG, "setupUIForNavigationBarTintColor: ");
        ActionbarBean actionBarBean = new ActionbarBean();
        // The background color is applied to both the action bar and the status bar; the second
        // color goes only to the title.
        actionBarBean.setActionBarColor(backGroundColor);
        actionBarBean.setStatusBarColor(backGroundColor);
        actionBarBean.setTitleColor(textAndMenuColor);
        BJCASDK.getInstance().changeActionBar(actionBarBean);
    }

    /**
     * certDown 下载新证书
     */
    public void certDown(Activity activity, String pin, YWXListener sdkInterface) {
        // Needs setServerUrl to have run so mClientId is set; the PIN is passed through unchanged
        // and the outcome arrives on the listener.
        BJCASDK.getInstance().certDown(activity, mClientId, pin, sdkInterface);
    }

    /**
     * certUpdate 升级证书介质
     */
    public void certUpdate(Activity activity, YWXListener sdkInterface) {
        BJCASDK.getInstance().certUpdate(activity, mClientId, sdkInterface);
    }

    /**
     * certResetPin 重置PIN码
     */
    public void certResetPin(Activity activity, YWXListener sdkInterface) {
        BJCASDK.getInstance().certResetPin(activity, mClientId, sdkInterface);
    }

    /**
     * showCertActivity 证书管理入口
     */
    public void showCertActivity(Activity activity, YWXListener sdkInterface) {
        BJCASDK.getInstance().showCertActivity(activity, mClientId, sdkInterface);
    }

    /**
     * clearCert 清除证书资源
     */
    public String clearCert(Context context) {
        // Unlike the certificate flows, this needs no client id and returns the SDK's result
        // directly.
        return BJCASDK.getInstance().clearCert(context);
    }

    /**
     * existsCert 查询证书是否存在
     */
    public boolean existsCert(Context context) {
        return BJCASDK.getInstance().existsCert(context);
    }

    /**
     * getUserInfo 获取证书信息
     */
    public void getUserInfo(Context context, YWXListener sdkInterface) {
        BJCASDK.getInstance().getUserInfo(context, mClientId, sdkInterface);
    }

    /**
     * getOpenId 获取控件标识
     */
    public String getOpenId(Context context) {
        return BJCASDK.getInstance().getOpenId(context);
    }

    /**
     * getStampPic 查询印章信息
     */
    public String getStampPic(Context context) {
        return BJCASDK.getInstance().getStampPic(context);
    }

    /***
     * drawStamp 制作印章Snapshot入口
     */
    public void drawStamp(Activity activity, YWXListener sdkInterface) {
        BJCASDK.getInstance().drawStamp(activity, mClientId, sdkInterface);
    }

    /**
     * sign 合同签名
     *
     * @param list         待签名合同哈希值
     * @param sdkInterface 签名结果
     */
    public void sign(Activity activity, List<String> list, YWXListener sdkInterface) {
        // Each list entry is a hash to be signed; the whole list goes to the SDK in one call with
        // the stored client id.
        BJCASDK.getInstance().sign(activity, mClientId, list, sdkInterface);
    }

    /**
     * qrDispose 扫码
     *
     * @param url          扫描二维码返回的url
     * @param sdkInterface 返回扫码结果
     */
    public void qrDispose(Activity activity, String url, YWXListener sdkInterface) {
        // The scanned url is forwarded as-is together with the stored client id.
        BJCASDK.getInstance().qrDispose(activity, mClientId, url, sdkInterface);
    }

    /**
     * keepPin 免密额度设置
     *
     * @param keepValue    免密额度
     */
    public void keepPin(Activity activity, int keepValue, YWXListener sdkInterface) {
        // keepValue is the PIN-exempt quota, passed straight to the SDK with no range check here.
        BJCASDK.getInstance().keepPin(activity, mClientId, keepValue, sdkInterface);
    }

    /**
     * isPinExempt 判断是否进行了免密额度设置
     */
    public boolean isPinExempt(Context context) {
        return BJCASDK.getInstance().isPinExempt(context);
    }

    /**
     * clearPin 清除免密额度设置
     */
    public boolean clearPin(Context context) {
        // Returns the SDK's boolean for clearing the exemption set through keepPin.
        return BJCASDK.getInstance().clearPin(context);
    }

    /**
     * signForSignAuto 免密签
     */
    public void signForSignAuto(Activity activity, String openId, YWXListener sdkInterface) {
        // Unlike sign, this takes an openId and no hash list, sending it with the stored client
        // id.
        BJCASDK.getInstance().signForSignAuto(activity, mClientId, openId, sdkInterface);
    }

    /**
     * signAutoInfo 查询免密额度剩余信息
     */
    public void signAutoInfo(Activity activity, YWXListener sdkInterface) {
        BJCASDK.getInstance().signAutoInfo(activity, mClientId, sdkInterface);
    }

    /**
     * stopSignAuto 关闭免密签服权
     */
    public void stopSignAuto(Activity activity, String openId, YWXListener sdkInterface) {
        BJCASDK.getInstance().stopSignAuto(activity, mClientId, openId, sdkInterface);
    }

    public void alterFingerSignState(Context context,
                                     FingerSignState state,
                                     YWXListener sdkInterface) {
        Log.i(TAG, "alterFingerSignState: " + state);
        // Forwards the state with only the context, without the stored client id.
        BJCASDK.getInstance().alterFingerSignState(context, state, sdkInterface);
    }

    public FingerSignState getFingerSignState(Context context) {
        return BJCASDK.getInstance().getFingerSignState(context);
    }

    public String getVersion() {
        // Reports the SDK's version string, not one belonging to this wrapper.
        return BJCASDK.getInstance().getVersion();
    }

}
