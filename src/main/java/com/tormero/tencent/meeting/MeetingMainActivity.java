/*
 * The screen is started through enterRoom with the meeting id as an int extra. onCreate attaches
 * the listener before entering the room, and onDestroy reverses each step. The listener fills a
 * single remote slot, mRemoteUserId. It empties when that user's video stops or the user leaves,
 * and the next user whose video becomes available takes it.
 */
package com.tormero.tencent.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tormero.tencent.R;
import com.tormero.tencent.im.ImManager;
import com.tormero.utils.ToastUtil;

/**
 * Group video meeting: enters TRTC room meetingId as the logged-in IM user, shows the front camera
 * and the first remote user whose video is on. Hanging up or leaving the screen leaves the room.
 */
public class MeetingMainActivity extends AppCompatActivity {
    private static final String TAG = "MeetingMainActivity";

    private TRTCCloud mTRTCCloud;
    private TXCloudVideoView mRemoteVideoView;
    private String mRemoteUserId;

    public static void enterRoom(Context context, int meetingId) {
        Log.i(TAG, "enterRoom: " + meetingId);
        Intent intent = new Intent(context, MeetingMainActivity.class);
        intent.putExtra("meetingId", meetingId);
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_main);
        mRemoteVideoView = findViewById(R.id.meeting_remote_video_view);
        TXCloudVideoView localVideoView = findViewById(R.id.meeting_local_video_view);
        findViewById(R.id.meeting_hangup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImManager imManager = ImManager.getInstance();
        // With no extra, room 0 is entered.
        int meetingId = getIntent().getIntExtra("meetingId", 0);
        mTRTCCloud = TRTCCloud.sharedInstance(getApplicationContext());
        // The listener is set before enterRoom so the entry result is delivered here.
        mTRTCCloud.setListener(mTRTCCloudListener);
        mTRTCCloud.enterRoom(new TRTCCloudDef.TRTCParams(imManager.getUserSdkAppIdTemp(), imManager.getLoginUser(),
                imManager.getUserSigTemp(), meetingId, "", ""), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        mTRTCCloud.startLocalPreview(true, localVideoView);
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        // This runs both after the hang-up button and after a failed entry, since both paths call
        // finish.
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.exitRoom();
        // Detaching the listener stops callbacks from reaching a destroyed activity.
        mTRTCCloud.setListener(null);
        super.onDestroy();
    }

    private final TRTCCloudListener mTRTCCloudListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.i(TAG, "onEnterRoom: " + result);
            if (result < 0) {
                // A negative result is a failed entry. The toast shows the code, and finishing
                // leads to onDestroy.
                ToastUtil.showToast(MeetingMainActivity.this, "进入会议失败: " + result);
                finish();
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.i(TAG, "onUserVideoAvailable: " + userId + ", " + available);
            // A second user's video is ignored while the slot is taken. It is only shown if a
            // later availability event arrives after the slot is freed.
            if (available && mRemoteUserId == null) {
                mRemoteUserId = userId;
                mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, mRemoteVideoView);
            } else if (!available && userId.equals(mRemoteUserId)) {
                stopRemote();
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.i(TAG, "onRemoteUserLeaveRoom: " + userId);
            if (userId.equals(mRemoteUserId)) {
                stopRemote();
            }
        }
    };

    private void stopRemote() {
        mTRTCCloud.stopRemoteView(mRemoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        // Clearing the id frees the slot for the next user whose video becomes available.
        mRemoteUserId = null;
    }
}
