/*
 * Checks that PermissionActivity shows each permission row's state, sends a permission request
 * when a row is tapped, and finishes once every runtime permission and the overlay app-op are
 * granted. The screen re-reads the grants when it resumes, so the test changes the grants and then
 * cycles pause and resume to make it look again. allowOverlay is static because
 * TencentVoipModelTest uses it as well.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Sets the SYSTEM_ALERT_WINDOW app-op for this app's uid and package on the shadowed
     * AppOpsManager. Passing false maps to MODE_ERRORED, so the overlay counts as denied.
     */
    static void allowOverlay(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void rowsShowTheStateTapsRequestAndTheScreenClosesWhenAllAreGranted() {
        // Only the camera is granted before setup. The camera row should therefore read granted
        // and be disabled, while the audio row reads forbidden and stays tappable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        TextView camera = activity.findViewById(R.id.permission_camera_text);
        TextView audio = activity.findViewById(R.id.permission_audio_text);
        TextView storage = activity.findViewById(R.id.permission_storage_text);
        assertEquals(activity.getString(R.string.permission_granted), camera.getText().toString());
        assertFalse(camera.isEnabled());
        assertEquals(activity.getString(R.string.permission_forbidden), audio.getText().toString());
        assertTrue(audio.isEnabled());

        // Tapping the storage row must request read and write storage together in one request, in
        // that order, as assertArrayEquals checks.
        storage.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        // Every runtime permission is now granted but the overlay is denied. The screen must stay
        // open and the float row must still read forbidden, because the overlay is the one grant
        // left.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowOverlay(false);
        // Pause and resume is what makes the activity check its grants again; without it, the new
        // grants would not show.
        controller.pause().resume();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_forbidden), ((TextView) activity.findViewById(R.id.permission_float_text)).getText().toString());

        // Allowing the overlay fills the last gap, so the next resume should finish the activity.
        allowOverlay(true);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}
