/*
 * Drives TencentVoipModel, the call-out screens and the meeting screen against the in-memory
 * IMServer and TRTCServer. JsHost.Result captures what each method reports back to JS. Most tests
 * log in as doctor1, grant the runtime and overlay permissions, and follow the started intents
 * from the VoIP permission screen to the call screen. Time passes only through the main looper's
 * idleFor, so countdowns and timeouts fire at exact clock values. tearDown uninitialises the IM
 * SDK and resets both servers, because their state is static and would otherwise leak into the
 * next test.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.IMServer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCServer;
import com.tormero.doctor_app.tencent.im.TencentImModel;
import com.tormero.doctor_app.tencent.voip.TencentVoipModel;
import com.tormero.tencent.R;
import com.tormero.tencent.call.C2cCallOutActivity;
import com.tormero.tencent.call.FloatVideoView;
import com.tormero.tencent.call.VoipPermissionActivity;
import com.tormero.tencent.im.ImManager;
import com.tormero.tencent.meeting.MeetingMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TencentVoipModelTest {
    /**
     * The room id passed to every call-out; the call intent and the invitation data are expected
     * to carry it back.
     */
    private static final int ROOM = 8001;

    private Application mApp;
    private TencentImModel mIm;
    private TencentVoipModel mVoip;

    @Before
    public void setUp() {
        // Each test gets fresh modules that share one JsHost, as modules created under a single
        // React context would.
        mApp = RuntimeEnvironment.getApplication();
        JsHost host = new JsHost(mApp);
        mIm = new TencentImModel(host);
        mVoip = new TencentVoipModel(host);
    }

    @After
    public void tearDown() {
        ImManager.getInstance().unInitSDK();
        IMServer.reset();
        TRTCServer.reset();
    }

    /**
     * The initSdk result is ignored. Only the login callback's first argument is checked, so a
     * failed login stops the test right here.
     */
    private void login() {
        mIm.initSdk(1400000001, new JsHost.Result());
        JsHost.Result login = new JsHost.Result();
        mIm.login("doctor1", "sig-doctor1", login);
        assertEquals(true, login.arg(0));
    }

    /**
     * Grants the five runtime permissions and the overlay app-op that the permission screen
     * checks, so the screen passes straight on to the call screen.
     */
    private void grantAll() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionActivityTest.allowOverlay(true);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs any posted work that becomes
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) {
        // With a null activity, reads the intent the module started through the application.
        // Otherwise it reads from the given screen. The assertion fails if the next started screen
        // is not the expected class.
        Intent intent = activity == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * JS calls out to nurse1 (as its contract orders the arguments); the permission screen goes on
     * to the call screen.
     */
    private ActivityController<C2cCallOutActivity> callOut(int maxSecond) {
        // Passes a peer name and an empty fifth argument. The grants must already be in place,
        // because the permission screen is asserted to finish during setup and then start the call
        // screen itself.
        JsHost.Result result = new JsHost.Result();
        mVoip.c2cCallOut(ROOM, "stream-9", "nurse1", "护士王", "", maxSecond, result);
        assertEquals(true, result.arg(0));
        // A call-out first opens VoipPermissionActivity; the call screen is only reached through
        // it.
        Intent permission = nextStarted(null, VoipPermissionActivity.class);
        VoipPermissionActivity permissionScreen = Robolectric.buildActivity(VoipPermissionActivity.class, permission).setup().get();
        assertTrue(permissionScreen.isFinishing());
        Intent call = nextStarted(permissionScreen, C2cCallOutActivity.class);
        return Robolectric.buildActivity(C2cCallOutActivity.class, call).setup();
    }

    private static String text(Activity activity, int id) {
        // Returns null for a view that is not VISIBLE, so assertions can tell a hidden hint from
        // one that shows text.
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Drags the floating window down from y 11 in 3 px steps and gives its new top. */
    private static int slowDrag(FloatVideoView window, int toY) {
        // Presses at y 11 and then moves in 3 px steps. For toY 20 the moves go to 14, 17 and 20,
        // and the top is read from the window's layout params after the last move.
        window.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 11, 0));
        for (int y = 14; y <= toY; y += 3) {
            window.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        return ((WindowManager.LayoutParams) window.getLayoutParams()).y;
    }

    private static int icon(Activity activity, int id) {
        // The resource id the button's drawable was created from shows which mipmap icon the
        // button is currently displaying.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void permissionScreenGoesOnOnlyWithThePermissions() {
        // Runs without grantAll first, so the camera row must read forbidden and the jump button
        // must stay hidden.
        login();
        JsHost.Result result = new JsHost.Result();
        mVoip.c2cCallOut(ROOM, "stream-9", "nurse1", "", "", 600, result);
        Intent permission = nextStarted(null, VoipPermissionActivity.class);
        ActivityController<VoipPermissionActivity> controller = Robolectric.buildActivity(VoipPermissionActivity.class, permission).setup();
        VoipPermissionActivity screen = controller.get();
        assertEquals(mApp.getString(R.string.permission_forbidden), text(screen, R.id.permission_camera_text));
        assertEquals(View.GONE, screen.findViewById(R.id.permission_jump_button).getVisibility());

        // With everything granted except the overlay, the screen stays open but shows the jump
        // button, and tapping it lets the call go ahead without the overlay.
        grantAll();
        PermissionActivityTest.allowOverlay(false);
        controller.pause().resume();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.permission_jump_button).getVisibility());
        screen.findViewById(R.id.permission_jump_button).performClick();
        Intent call = nextStarted(screen, C2cCallOutActivity.class);
        // The call intent must carry the peer id and room id extras from c2cCallOut.
        assertEquals("nurse1", call.getStringExtra("peerUserId"));
        assertEquals(ROOM, call.getIntExtra("roomId", 0));
        ActivityController<C2cCallOutActivity> callScreen = Robolectric.buildActivity(C2cCallOutActivity.class, call).setup();
        // The peer name passed to c2cCallOut was empty, so the call screen shows its fallback text
        // instead.
        assertEquals("未知", text(callScreen.get(), R.id.video_call_peer_name_text));
        callScreen.pause().stop().destroy();
    }

    @Test
    public void acceptedCallShowsVideoAndControlsAndHangsUp() {
        login();
        grantAll();
        ActivityController<C2cCallOutActivity> controller = callOut(600);
        C2cCallOutActivity activity = controller.get();
        assertEquals("护士王", text(activity, R.id.video_call_peer_name_text));
        assertEquals(activity.getString(R.string.video_call_out_wait, 30), text(activity, R.id.video_call_wait_hint_text));
        // The invitation sent to nurse1 must carry the stream id that was given to c2cCallOut.
        assertTrue(IMServer.getInvitationData("nurse1").contains("\"streamId\":\"stream-9\""));
        idleFor(6000);
        assertEquals(activity.getString(R.string.video_call_out_wait, 25), text(activity, R.id.video_call_wait_hint_text));

        // The peer accepts, then enters the room and turns its video on. The idle() after each
        // step delivers the server callbacks that switch the screen to the in-call view.
        IMServer.answerInvitation("nurse1", true, null);
        JsHost.idle();
        TRTCServer.enterRoom(ROOM, "nurse1");
        TRTCServer.setVideo(ROOM, "nurse1", true);
        JsHost.idle();
        TXCloudVideoView big = activity.findViewById(R.id.video_call_preview_big_view);
        TXCloudVideoView small = activity.findViewById(R.id.video_call_preview_small_view);
        assertEquals(View.VISIBLE, big.getVisibility());
        assertNull(text(activity, R.id.video_call_wait_hint_text));
        // The in-call hint takes the limit and the time left, both derived from maxSecond 600,
        // which gives 10:00 for each right after connecting.
        assertEquals(activity.getString(R.string.video_call_ing_time, "10:00", "10:00"), text(activity, R.id.video_call_ing_hint_text));
        // Remote video must be drawn in the big view and the local preview in the small one, and
        // the stream must be published under the id given at call-out.
        assertSame(big, TRTCServer.getRemoteView("nurse1"));
        assertSame(small, TRTCServer.getLocalView());
        assertEquals("stream-9", TRTCServer.getPublishedStreamId());
        assertTrue(TRTCServer.getRoomUsers(ROOM).contains("doctor1"));
        idleFor(2500);
        assertEquals(activity.getString(R.string.video_call_ing_time, "10:00", "09:58"), text(activity, R.id.video_call_ing_hint_text));
        // Going past the 30 s wait mark after the call was accepted must not end it, because the
        // waiting timeout only applies before the answer.
        idleFor(31000);
        assertFalse(activity.isFinishing());

        // Each control is checked both on TRTCServer and on its icon, so the screen state and the
        // engine state must agree.
        activity.findViewById(R.id.video_call_close_mic_image).performClick();
        assertFalse(TRTCServer.isAudioOn());
        assertEquals(R.mipmap.icon_push_voice_disenable, icon(activity, R.id.video_call_close_mic_image));
        // Turning the camera off detaches the local view and hides the small view; a second tap
        // attaches the same view again.
        activity.findViewById(R.id.video_call_close_camera_image).performClick();
        assertNull(TRTCServer.getLocalView());
        assertEquals(View.GONE, small.getVisibility());
        assertEquals(R.mipmap.icon_push_video_disenable, icon(activity, R.id.video_call_close_camera_image));
        activity.findViewById(R.id.video_call_close_camera_image).performClick();
        assertSame(small, TRTCServer.getLocalView());
        assertEquals(R.mipmap.icon_push_video_normal, icon(activity, R.id.video_call_close_camera_image));
        activity.findViewById(R.id.video_call_camera_switch_image).performClick();
        assertFalse(TRTCServer.isFrontCamera());

        // The float-window button followed by pause moves the remote view into a FloatVideoView,
        // and resume puts it back into the big view.
        activity.findViewById(R.id.video_call_float_window_image).performClick();
        controller.pause();
        assertTrue(TRTCServer.getRemoteView("nurse1").getParent() instanceof FloatVideoView);
        FloatVideoView window = (FloatVideoView) TRTCServer.getRemoteView("nurse1").getParent();
        assertEquals(9, slowDrag(window, 29) - slowDrag(window, 20));
        controller.resume();
        assertSame(big, TRTCServer.getRemoteView("nurse1"));

        // The toggle swaps which view receives the remote stream and which receives the local one.
        activity.findViewById(R.id.video_call_toggle_preview_view).performClick();
        assertSame(small, TRTCServer.getRemoteView("nurse1"));
        assertSame(big, TRTCServer.getLocalView());
        idleFor(1000);
        // With the camera off, swapping back hides the small view, since there is no local video
        // to show in it.
        activity.findViewById(R.id.video_call_close_camera_image).performClick();
        activity.findViewById(R.id.video_call_toggle_preview_view).performClick();
        assertSame(big, TRTCServer.getRemoteView("nurse1"));
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals(View.GONE, small.getVisibility());

        // The idleFor calls made since the peer joined add up to 2.5 + 31 + 1 = 34.5 s, and the
        // end text shows this as 00:34. Hanging up must also take doctor1 out of the room.
        activity.findViewById(R.id.video_call_hangup_image).performClick();
        assertEquals(activity.getString(R.string.video_call_end_duration, "00:34"), text(activity, R.id.video_call_ing_hint_text));
        assertFalse(TRTCServer.getRoomUsers(ROOM).contains("doctor1"));
        idleFor(1000);
        // The screen closes one second after the call ends.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * One way a call can end, carried out on the open call screen.
     */
    private interface Ending {
        void happen(C2cCallOutActivity activity);
    }

    /**
     * Starts a fresh call-out and applies the ending. The hint must then show the expected text
     * while the screen is still open, and the screen must close one second later.
     */
    private void endsWith(int maxSecond, Ending ending, String text) {
        ActivityController<C2cCallOutActivity> controller = callOut(maxSecond);
        C2cCallOutActivity activity = controller.get();
        ending.happen(activity);
        JsHost.idle();
        assertEquals(text, text(activity, R.id.video_call_ing_hint_text));
        assertFalse(activity.isFinishing());
        closesAndFreesTheLine(controller);
    }

    /** A second after the call ends the screen closes, and a new call out is possible. */
    private void closesAndFreesTheLine(ActivityController<C2cCallOutActivity> controller) {
        idleFor(1000);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // isCanCallOut returning true proves the previous call released the line, which each later
        // endsWith in the same test relies on.
        JsHost.Result canCall = new JsHost.Result();
        mVoip.isCanCallOut(canCall);
        assertEquals(true, canCall.arg(0));
    }

    @Test
    public void everyEndOfTheCallShowsItsTextAndCloses() {
        login();
        grantAll();
        // Declining with no data gives the reject text, while declining with a busy flag in the
        // data gives the line-busy text.
        endsWith(600, a -> IMServer.answerInvitation("nurse1", false, null), mApp.getString(R.string.video_call_out_reject));
        endsWith(600, a -> IMServer.answerInvitation("nurse1", false, "{\"busy\":true}"), mApp.getString(R.string.video_call_out_line_busy));
        // No answer for 30 s ends the call with the timeout text; a hang-up before any answer
        // shows the cancel text.
        endsWith(600, a -> idleFor(30000), mApp.getString(R.string.video_call_out_timeout));
        endsWith(600, a -> a.findViewById(R.id.video_call_hangup_image).performClick(), mApp.getString(R.string.video_call_out_cancel));
        // With a 3 s limit, an accepted call whose peer has entered the room is ended by the
        // limit, and the end text shows 00:03.
        endsWith(3, a -> {
            IMServer.answerInvitation("nurse1", true, null);
            JsHost.idle();
            TRTCServer.enterRoom(ROOM, "nurse1");
            idleFor(3500);
        }, mApp.getString(R.string.video_call_end_duration, "00:03"));
    }

    @Test
    public void callOutIsPossibleOnlyLoggedInAndIdle() {
        // Without a logged-in user, calling out is not possible.
        JsHost.Result loggedOut = new JsHost.Result();
        mVoip.isCanCallOut(loggedOut);
        assertEquals(false, loggedOut.arg(0));
        login();
        grantAll();
        JsHost.Result idle = new JsHost.Result();
        mVoip.isCanCallOut(idle);
        assertEquals(true, idle.arg(0));

        ActivityController<C2cCallOutActivity> controller = callOut(600);
        JsHost.Result onCall = new JsHost.Result();
        mVoip.isCanCallOut(onCall);
        assertEquals(false, onCall.arg(0));
        JsHost.Result second = new JsHost.Result();
        // While a call is open, a second call-out, even to another peer, is refused with false.
        mVoip.c2cCallOut(ROOM, "stream-9", "nurse2", "", "", 600, second);
        assertEquals(false, second.arg(0));

        JsHost.Result hangup = new JsHost.Result();
        // A hang-up from JS must withdraw the invitation to nurse1 and let the call screen close
        // like any other ending.
        mVoip.hangup(hangup);
        assertEquals(true, hangup.arg(0));
        assertNull(IMServer.getInvitationData("nurse1"));
        closesAndFreesTheLine(controller);
    }

    @Test
    public void theOtherVersionOfTheCallScreenCallsOutToo() {
        login();
        // The C2cCallOutActivity in the voip package is started directly with extras rather than
        // through the module. It still has to send an invitation whose data carries the room id,
        // and show the fallback name.
        Intent intent = new Intent(mApp, com.tormero.tencent.voip.C2cCallOutActivity.class)
                .putExtra("roomId", ROOM).putExtra("peerUserId", "nurse1").putExtra("maxSecond", 600);
        ActivityController<com.tormero.tencent.voip.C2cCallOutActivity> controller =
                Robolectric.buildActivity(com.tormero.tencent.voip.C2cCallOutActivity.class, intent).setup();
        assertTrue(IMServer.getInvitationData("nurse1").contains("\"roomId\":" + ROOM));
        assertEquals("未知", text(controller.get(), R.id.video_call_peer_name_text));
        controller.pause().stop().destroy();
    }

    @Test
    public void meetingEntersTheRoomAsTheImUserAndHangUpLeaves() {
        login();
        JsHost.Result entered = new JsHost.Result();
        // The meeting screen enters the room as the IM user who is logged in, doctor1, with its
        // local view and audio on.
        mVoip.enterMeeting(5005, entered);
        Intent intent = nextStarted(null, MeetingMainActivity.class);
        ActivityController<MeetingMainActivity> controller = Robolectric.buildActivity(MeetingMainActivity.class, intent).setup();
        MeetingMainActivity activity = controller.get();
        JsHost.idle();
        assertTrue(TRTCServer.getRoomUsers(5005).contains("doctor1"));
        assertSame(activity.findViewById(R.id.meeting_local_video_view), TRTCServer.getLocalView());
        assertTrue(TRTCServer.isAudioOn());

        // A remote user who joins with video is shown in the remote view; once they leave,
        // TRTCServer no longer holds a remote view for them.
        TRTCServer.enterRoom(5005, "nurse1");
        TRTCServer.setVideo(5005, "nurse1", true);
        JsHost.idle();
        assertSame(activity.findViewById(R.id.meeting_remote_video_view), TRTCServer.getRemoteView("nurse1"));
        TRTCServer.exitRoom(5005, "nurse1");
        JsHost.idle();
        assertNull(TRTCServer.getRemoteView("nurse1"));

        // enterMeeting does not answer at once; its callback is expected only after 2 s of clock
        // time.
        assertTrue(entered.calls.isEmpty());
        idleFor(2000);
        assertEquals(true, entered.arg(0));

        // Hanging up finishes the screen, and once the screen is destroyed doctor1 must be out of
        // the room.
        activity.findViewById(R.id.meeting_hangup_button).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(TRTCServer.getRoomUsers(5005).contains("doctor1"));
    }

    @Test
    public void meetingTagReadsBackWhatWasSet() {
        JsHost.Result never = new JsHost.Result();
        // Before any setMeetingTag the tag reads false; afterwards it reads back the value that
        // was set.
        mVoip.getMeetingTag(never);
        assertEquals(false, never.arg(0));
        mVoip.setMeetingTag(true, new JsHost.Result());
        JsHost.Result set = new JsHost.Result();
        mVoip.getMeetingTag(set);
        assertEquals(true, set.arg(0));
    }
}
