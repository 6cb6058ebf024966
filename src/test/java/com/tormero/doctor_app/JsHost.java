package com.tormero.doctor_app;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The React Native host's part, which cannot run on the JVM: the context the modules get, whose
 * JS event emitter records each event, JS callbacks and promises that record what they get, and
 * Arguments.createMap() as a Java map instead of a native one.
 */
public class JsHost extends ReactApplicationContext {

    public final List<Event> events = new ArrayList<>();

    public JsHost(Context base) {
        super(base);
    }

    public static class Event {
        public final String name;
        public final ReadableMap params;

        Event(String name, ReadableMap params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        events.add(new Event((String) args[0], (ReadableMap) args[1]));
                    }
                    return null;
                }));
    }

    /**
     * The events of that name so far.
     */
    public List<ReadableMap> events(String name) {
        List<ReadableMap> result = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                result.add(event.params);
            }
        }
        return result;
    }

    /**
     * Runs what is due on the main looper.
     */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A JS callback; it records each invocation.
     */
    public static class Result implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /**
         * The arguments of the one invocation, after running what is due on the main looper.
         */
        public Object[] args() {
            idle();
            if (calls.size() != 1) {
                throw new AssertionError("invoked " + calls.size() + " times");
            }
            return calls.get(0);
        }

        public Object arg(int index) {
            return args()[index];
        }

        @Override
        public String toString() {
            List<String> all = new ArrayList<>();
            for (Object[] call : calls) {
                all.add(Arrays.toString(call));
            }
            return all.toString();
        }
    }

    /**
     * A JS promise; it records the method ("resolve" or "reject") and the arguments.
     */
    public static class Answer {
        public String method;
        public Object[] args;
        public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, m, a) -> {
                    method = m.getName();
                    args = a;
                    return null;
                });

        @Override
        public String toString() {
            return method + " " + Arrays.toString(args);
        }
    }

    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }
}
