/*
 * Each call to createNativeModules constructs new IM, VoIP, WeChat and MessageModule instances
 * sharing the given context. Constructing MessageModule also replaces its static context, so the
 * latest React context is the one it uses.
 */
package com.tormero.doctor_app.tencent;

import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tormero.doctor_app.common.MessageModule;
import com.tormero.doctor_app.tencent.im.TencentImModel;
import com.tormero.doctor_app.tencent.voip.TencentVoipModel;
import com.tormero.doctor_app.tencent.wechat.WechatApiModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the IM, VoIP, WeChat and common (file and settings) modules with React Native. It
 * provides no view managers.
 */
public class TencentPackage implements ReactPackage {

    private static final String TAG = "TencentPackage";

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Log.i(TAG, "createNativeModules: ");
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new TencentImModel(reactContext));
        modules.add(new TencentVoipModel(reactContext));
        modules.add(new WechatApiModel(reactContext));
        modules.add(new MessageModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Log.i(TAG, "createViewManagers: ");
        return Collections.emptyList();
    }
}
