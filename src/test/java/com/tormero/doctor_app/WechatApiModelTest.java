/*
 * Tests WechatApiModel's install check against the shadow package manager and its login round
 * trip. requestWechatLogin keeps the JS callback. A SendAuth response sent through the WeChat
 * SDK's message channel then starts WXEntryActivity, and that activity passes the response to the
 * waiting callback as a JSON string before it finishes. A second login checks that each request
 * gets its own answer and that the first callback is not called again.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tormero.doctor_app.tencent.wechat.WechatApiModel;
import com.tormero.doctor_app.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatApiModelTest {
    private Application mApp;
    private WechatApiModel mModule;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mModule = new WechatApiModel(new JsHost(mApp));
    }

    @Test
    public void weChatIsInstalledOnlyWithItsPackage() {
        // The check reports false until a package named com.tencent.mm is installed on the shadow
        // package manager.
        JsHost.Result before = new JsHost.Result();
        mModule.isWeChatInstalled(before);
        assertEquals(false, before.arg(0));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(mApp.getPackageManager()).installPackage(weChat);
        JsHost.Result after = new JsHost.Result();
        mModule.isWeChatInstalled(after);
        assertEquals(true, after.arg(0));
    }

    /**
     * Sends the login response to the app the way WeChat does, and lets the entry activity take it.
     */
    private void weChatAnswers(String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 together with the given code and state are exactly the fields the test expects
        // back in the JSON.
        resp.errCode = 0;
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = mApp.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity in the target package. The shadow records that start instead of
        // running it, so the test builds WXEntryActivity from the recorded intent itself.
        MMessageActV2.send(mApp, args);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginCallbackGetsTheResponseWeChatSent() {
        JsHost.Result first = new JsHost.Result();
        mModule.requestWechatLogin("wx123", "key", "tencent", "state-1", first);
        weChatAnswers("code-1", "state-1");
        // The callback's first argument is a JSON string holding code, state and errCode.
        JsonObject response = JsonParser.parseString((String) first.arg(0)).getAsJsonObject();
        assertEquals("code-1", response.get("code").getAsString());
        assertEquals("state-1", response.get("state").getAsString());
        assertEquals(0, response.get("errCode").getAsInt());

        JsHost.Result second = new JsHost.Result();
        mModule.requestWechatLogin("wx123", "key", "tencent", "state-2", second);
        weChatAnswers("code-2", "state-2");
        assertEquals("code-2", JsonParser.parseString((String) second.arg(0)).getAsJsonObject().get("code").getAsString());
        // The first callback was called exactly once, even though a second response arrived
        // afterwards.
        assertEquals(1, first.calls.size());
    }
}
