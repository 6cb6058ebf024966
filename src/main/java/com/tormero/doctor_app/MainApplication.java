package com.tormero.doctor_app;

import android.app.Application;
import android.content.Context;

/**
 * The application class that the manifest names. It keeps the application context for code that
 * has none of its own, such as MessageModule.installApk.
 */
public class MainApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    /**
     * Null until the application has been created.
     */
    public static Context getContext() {
        return mContext;
    }
}
