/*
 * Runs the native modules end to end without React Native. It builds them from TencentPackage over
 * a JsHost, calls their @ReactMethods by their JS names through reflection, and prints every
 * callback, promise and host event. The scripted steps go through IM login and group messages
 * against the in-memory IMServer, then VoIP queries. Next come the cache-path and MD5 helpers
 * before and after storage grants, and last the YWXManager certificate calls. It ends by
 * uninitialising the IM SDK and resetting IMServer, so their static state does not carry into
 * other tests.
 */
package com.tormero.doctor_app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.imsdk.v2.IMServer;
import com.tormero.doctor_app.tencent.TencentPackage;
import com.tormero.tencent.im.ImManager;
import com.tormero.ywx.YWXManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the React Native host over the application from the manifest. It creates the
 * modules as the host does, calls them by their JS names the way JS does, and prints every
 * callback, promise and event. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Modules are keyed by getName(), so js() looks them up by the name JS would use. If two
     * modules shared a name, the later one would overwrite the earlier.
     */
    private final Map<String, NativeModule> mModules = new HashMap<>();

    /**
     * Stands in for a JS callback function by printing its label and the arguments it receives.
     */
    private static Callback print(String label) {
        return args -> System.out.println("  " + label + " -> " + Arrays.toString(args));
    }

    /**
     * Calls the module's @ReactMethod by name, as the bridge does for JS.
     */
    private void js(String module, String method, Object... args) throws Exception {
        // Picks the first public method with a matching name that carries @ReactMethod, so
        // overloads are not told apart by their arguments. An unknown module name fails with a
        // NullPointerException from the map lookup, not with the NoSuchMethodException below.
        for (Method candidate : mModules.get(module).getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
                // Leaves the last argument out of the printout, because every call here passes its
                // callback or promise last. For example, login with doctor1, sig-doctor1 and a
                // callback prints login[doctor1, sig-doctor1]. A call with no arguments at all
                // would make the length negative, and copyOf would throw.
                Object[] shown = Arrays.copyOf(args, args.length - 1);
                System.out.println(module + "." + method + Arrays.toString(shown));
                candidate.invoke(mModules.get(module), args);
                // Runs the queued work so that each callback's output is printed before the next
                // call's line.
                JsHost.idle();
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        JsHost host = new JsHost(app);
        for (NativeModule module : new TencentPackage().createNativeModules(host)) {
            mModules.put(module.getName(), module);
        }
        System.out.println("modules: " + mModules.keySet());

        // The ward group must exist on the in-memory IM server before the doctor logs in and sends
        // to it.
        IMServer.createGroup("ward-3", "三病区", "nurse1", "doctor1");
        js("TencentImModel", "initSdk", 1400000001, print("initSdk"));
        js("TencentImModel", "login", "doctor1", "sig-doctor1", print("login"));
        js("TencentImModel", "sendGroupTextMessage", "ward-3", "查房结束", 1, print("sendGroupTextMessage"));
        // A reply from nurse1 arrives as an incoming message. idle() delivers it, so it shows up
        // among the host events printed later.
        IMServer.postGroupText("ward-3", "nurse1", "收到");
        JsHost.idle();
        js("TencentImModel", "getGroupHistoryMessageList", "ward-3", "", 10, print("getGroupHistoryMessageList"));
        js("TencentImModel", "getConversationList", 0.0, 10, print("getConversationList"));
        js("TencentImModel", "getTotalUnreadMessageCount", print("getTotalUnreadMessageCount"));
        js("TencentVoipModel", "isCanCallOut", print("isCanCallOut"));
        js("TencentVoipModel", "getMeetingTag", print("getMeetingTag"));

        JsHost.Answer path = new JsHost.Answer();
        // getFileCachePath is called once before the storage permissions are granted and once
        // after, so the two printouts show how its answer depends on those grants.
        js("CommonModule", "getFileCachePath", path.promise);
        System.out.println("  getFileCachePath -> " + path);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        path = new JsHost.Answer();
        js("CommonModule", "getFileCachePath", path.promise);
        System.out.println("  getFileCachePath -> " + path);
        File report = new File(app.getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("hello".getBytes("UTF-8"));
        }
        JsHost.Answer md5 = new JsHost.Answer();
        js("CommonModule", "getFileMD5", "file://" + report.getPath(), md5.promise);
        System.out.println("  getFileMD5 -> " + md5);
        js("WechatApiModel", "isWeChatInstalled", print("isWeChatInstalled"));

        // Events that the modules emit to JS are only collected by the host during the calls
        // above; they are printed here, all together.
        for (JsHost.Event event : host.events) {
            System.out.println("event: " + event);
        }

        // The YWXManager calls need an Activity, and a bare one built by Robolectric is enough.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YWXManager ywx = YWXManager.getInstance();
        System.out.println("YWXManager.setServerUrl -> " + ywx.setServerUrl("client-7", 0));
        ywx.certDown(activity, "123456", result -> System.out.println("YWXManager.certDown -> " + result));
        ywx.sign(activity, Arrays.asList("hash-a", "hash-b"), result -> System.out.println("YWXManager.sign -> " + result));
        ywx.clearCert(activity);

        // The IM SDK and IMServer keep static state, so both are cleared so that later tests in
        // the same JVM start clean.
        ImManager.getInstance().unInitSDK();
        IMServer.reset();
    }
}
