/*
 * These are Robolectric tests of MessageModule through the JsHost fake of the React Native host.
 * Each test builds the module over the test application, calls one bridge method and checks the
 * outcome. Depending on the test, that is the recorded promise answer, the activities the
 * application or an activity started, or the files left on disk. Promise answers are read straight
 * after the call, with no looper idling.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.tormero.doctor_app.common.MessageModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MessageModuleTest {
    private Application mApp;
    private MessageModule mModule;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mModule = new MessageModule(new JsHost(mApp));
    }

    /**
     * Creates missing parent directories and writes exactly size zero bytes, so the file's length
     * equals size.
     */
    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void cachePathNeedsBothStoragePermissions() {
        // With only read permission granted, the promise is rejected and PermissionActivity is
        // started to ask for the rest.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JsHost.Answer answer = new JsHost.Answer();
        mModule.getFileCachePath(answer.promise);
        assertEquals("reject", answer.method);
        assertEquals(PermissionActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Once write permission is also granted, the cache directory path resolves and no activity
        // is started.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer = new JsHost.Answer();
        mModule.getFileCachePath(answer.promise);
        assertEquals("resolve", answer.method);
        assertEquals(mApp.getCacheDir().getAbsolutePath(), answer.args[0]);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void installApkStartsTheInstallerWithAFileProviderUri() throws IOException {
        // The expected URI joins the authority "com.tormero.doctor_app.fileprovider", the "cache"
        // root and the file's path under the cache directory.
        File apk = write(new File(mApp.getCacheDir(), "update/app.apk"), 10);
        mModule.installApk(apk.getPath());
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.parse("content://com.tormero.doctor_app.fileprovider/cache/update/app.apk"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // For a file that does not exist, nothing is started.
        mModule.installApk(new File(mApp.getCacheDir(), "missing.apk").getPath());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void cacheSizeIsTheByteSumAndClearingLeavesEmptyDirectories() throws IOException {
        // 1024 bytes in the cache directory plus 3072 in the external files directory give the
        // asserted total "4096", which is resolved as a string.
        write(new File(mApp.getCacheDir(), "a/b.bin"), 1024);
        write(new File(mApp.getExternalFilesDir(""), "c.bin"), 3072);
        JsHost.Answer size = new JsHost.Answer();
        mModule.getCacheFileSize(size.promise);
        assertEquals("4096", size.args[0]);

        JsHost.Answer cleared = new JsHost.Answer();
        mModule.clearCache(cleared.promise);
        assertEquals(true, cleared.args[0]);
        // Clearing deletes files but keeps their directories, and the size afterwards resolves
        // "0".
        assertTrue(new File(mApp.getCacheDir(), "a").isDirectory());
        size = new JsHost.Answer();
        mModule.getCacheFileSize(size.promise);
        assertEquals("0", size.args[0]);
    }

    @Test
    public void fileMd5IsBase64WithANewlineAndEmptyForAMissingFile() throws IOException {
        File file = new File(mApp.getCacheDir(), "hello.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        JsHost.Answer answer = new JsHost.Answer();
        mModule.getFileMD5("file://" + file.getPath(), answer.promise);
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==\n", answer.args[0]);

        answer = new JsHost.Answer();
        // A missing file resolves an empty string rather than rejecting.
        mModule.getFileMD5(file.getPath() + ".gone", answer.promise);
        assertEquals("", answer.args[0]);
    }

    @Test
    public void gotoSettingOpensTheAppsSettingsFromTheCurrentActivity() {
        // A fresh host is used because gotoSetting needs a current activity, which onHostResume
        // supplies.
        JsHost host = new JsHost(mApp);
        MessageModule module = new MessageModule(host);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        host.onHostResume(activity);
        module.gotoSetting();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals(Uri.parse("package:com.tormero.doctor_app"), started.intent.getData());
        // The settings screen must be started for a result with request code 168.
        assertEquals(168, started.requestCode);
    }
}
