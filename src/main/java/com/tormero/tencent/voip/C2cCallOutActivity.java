/*
 * Runs the caller's side of a one-to-one video call screen. onPostCreate reads the room, stream,
 * peer and time limit from the launching Intent and checks VoipManager. If the check passes, it
 * registers this activity as a TRTCCalling delegate and places the call. Delegate callbacks then
 * move the screen through three states: waiting with a 30-second countdown, in call with a
 * remaining-time counter, and an end message shown for one second before the activity closes. A
 * private Handler drives both counters and the delayed finish through message codes. While a call
 * is active, onPause and onResume move the peer's remote video between the big view and a floating
 * window.
 */
package com.tormero.tencent.voip;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tormero.tencent.R;
import com.tormero.tencent.call.FloatVideoView;
import com.tormero.tencent.call.SquareImageView;
import com.tormero.tencent.call.TextureViewOutlineProvider;
import com.tormero.tencent.call.VoipListener;
import com.tormero.tencent.call.VoipManager;
import com.tormero.tencent.call.model.TRTCCalling;
import com.tormero.tencent.call.model.TRTCCallingDelegate;
import com.tormero.tencent.call.model.TRTCCallingImpl;
import com.tormero.tencent.call.model.VideoUser;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own call-event delegate and as the floating window's listener. Callbacks that
 * change views wrap those changes in runOnUiThread. Handler messages are posted directly from the
 * callback.
 */
public class C2cCallOutActivity extends AppCompatActivity implements VoipListener, TRTCCallingDelegate, FloatVideoView.OnFloatListener {

    private static final String TAG = "C2cCallOutActivity";

    private TXCloudVideoView mBigVideoView;
    private TXCloudVideoView mSmallVideoView;
    private ImageView mGoBackImage;
    private ImageView mSwitchCameraImage;
    private ImageView mHangupImage;
    private ImageView mCloseMicImage;
    private TextView mCloseMicText;
    private ImageView mCloseCameraImage;
    private TextView mCloseCameraText;
    private TextView mWaitHintText;
    private TextView mCallingHintText;
    private SquareImageView mPeerHeadImage;
    private TextView mPeerNameText;

    private VideoCallHandler mHandler;
    private TRTCCalling mTRTCCalling;

    /**
     * The button handlers flip these flags only while mTRTCCalling exists. isCloseMic is what gets
     * passed to setMicMute. isFrontCamera is passed to openCamera and switchCamera.
     * isPeerBigPreview is only read, by toggleVideo, to choose which view hides the local preview.
     */
    private boolean isCloseMic = false;
    private boolean isCloseCamera = false;
    private boolean isPeerBigPreview = true;
    private boolean isFrontCamera = true;

    private int mRoomId;
    private String mStreamId;
    private String mPeerUserId;
    private String mPeerUsername;
    private String mPeerPortrait;
    private VideoUser mPeerVideoUser;
    /**
     * Set right after c2cCall is issued. refreshCallWaitTime measures the 30-second ring countdown
     * from this moment.
     */
    private long mCallOutStartTimestamp;

    /**
     * Stays 0 until the peer accepts or enters the room. onCallEnd relies on that 0 to show a
     * plain end message instead of a duration.
     */
    private long mCallingStartTimestamp;
    /**
     * Comes from the "maxSecond" extra, which defaults to 0. With 0, the first refreshCallingTime
     * tick computes remainSeconds <= 0 and ends the call at once.
     */
    private int mMaxSeconds;

    /**
     * Created lazily by the first showFloatView and reused by every later show and hide.
     */
    private FloatVideoView mFloatVideoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        // The title feature must be requested before setContentView, or Android throws. That is
        // why these window calls come first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_call);

        mBigVideoView = findViewById(R.id.video_call_preview_big_view);
        mSmallVideoView = findViewById(R.id.video_call_preview_small_view);
        mGoBackImage = findViewById(R.id.video_call_float_window_image);
        mSwitchCameraImage = findViewById(R.id.video_call_camera_switch_image);
        mHangupImage = findViewById(R.id.video_call_hangup_image);
        mCloseMicImage = findViewById(R.id.video_call_close_mic_image);
        mCloseMicText = findViewById(R.id.video_call_close_mic_text);
        mCloseCameraImage = findViewById(R.id.video_call_close_camera_image);
        mCloseCameraText = findViewById(R.id.video_call_close_camera_text);
        mWaitHintText = findViewById(R.id.video_call_wait_hint_text);
        mCallingHintText = findViewById(R.id.video_call_ing_hint_text);
        mPeerHeadImage = findViewById(R.id.video_call_peer_head_image);
        mPeerNameText = findViewById(R.id.video_call_peer_name_text);

        // Every call control starts hidden, so until a delegate callback arrives only the avatar
        // and name are shown as the layout sets them.
        mBigVideoView.setVisibility(View.GONE);
        mSmallVideoView.setVisibility(View.GONE);
        mGoBackImage.setVisibility(View.GONE);
        mSwitchCameraImage.setVisibility(View.GONE);
        mHangupImage.setVisibility(View.GONE);
        mCloseMicImage.setVisibility(View.GONE);
        mCloseCameraImage.setVisibility(View.GONE);
        mCloseMicText.setVisibility(View.GONE);
        mCloseCameraText.setVisibility(View.GONE);
        mWaitHintText.setVisibility(View.GONE);
        mCallingHintText.setVisibility(View.GONE);

        // Outline clipping needs API 21. On older devices the small preview and avatar keep their
        // plain rectangular shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSmallVideoView.setOutlineProvider(new TextureViewOutlineProvider(20));
            mSmallVideoView.setClipToOutline(true);
            mPeerHeadImage.setOutlineProvider(new TextureViewOutlineProvider(100));
            mPeerHeadImage.setClipToOutline(true);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(TAG, "onPostCreate: ");
        // ImageLoader is a process-wide singleton. It is initialised here and destroyed in
        // onDestroy, so each launch of this screen configures it again. Settings: 3 download
        // threads, LIFO ordering, a 2 MB memory cache, a 5 MB disk cache, and a 2000 ms connect
        // and 30000 ms read timeout.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(C2cCallOutActivity.this)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(5 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(C2cCallOutActivity.this, 2000, 30000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        // The same default head image is used while loading, for an empty URI and on failure. A
        // missing "peerPortrait" extra therefore still shows an avatar, drawn through the circle
        // displayer.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_default_head)
                .showImageForEmptyUri(R.mipmap.ic_default_head)
                .showImageOnFail(R.mipmap.ic_default_head)
                .displayer(new CircleBitmapDisplayer())
                .build();

        // The handler is created here, before the call is placed, so every delegate callback that
        // posts to it finds it non-null. Because it is built on the main thread, its messages run
        // there, and the refresh methods can touch views directly.
        mHandler = new VideoCallHandler(this);

        Intent intent = getIntent();
        // Missing extras fall back to 0 for the numbers and null for the strings.
        mRoomId = intent.getIntExtra("roomId", 0);
        mMaxSeconds = intent.getIntExtra("maxSecond", 0);
        mStreamId = intent.getStringExtra("streamId");
        mPeerUserId = intent.getStringExtra("peerUserId");
        mPeerUsername = intent.getStringExtra("peerUsername");
        mPeerPortrait = intent.getStringExtra("peerPortrait");
        // VideoUser is built from the raw extras, before the fallback below replaces an empty
        // mPeerUsername. It therefore keeps the original value.
        mPeerVideoUser = new VideoUser(mPeerUserId, mPeerUsername, mPeerPortrait);
        if (TextUtils.isEmpty(mPeerUsername)) {
            mPeerUsername = "未知";
        }
        mPeerNameText.setText(mPeerUsername);
        ImageLoader.getInstance().displayImage(mPeerPortrait, mPeerHeadImage, options);

        // When outgoing calls are not allowed, the screen closes without creating mTRTCCalling.
        // Every later null guard then turns call actions into no-ops until onDestroy.
        if (!VoipManager.getInstance().isCanCallOut()) {
            callFinish();
            return;
        }
        mTRTCCalling = TRTCCallingImpl.sharedInstance(getApplicationContext());
        // The delegate is added before c2cCall so the call's first callbacks reach this activity.
        // onDestroy removes it again from the shared instance.
        mTRTCCalling.addDelegate(this);
        mTRTCCalling.c2cCall(mRoomId, mStreamId, mPeerUserId, TRTCCalling.TYPE_VIDEO_CALL);
        mCallOutStartTimestamp = System.currentTimeMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // hideFloatView stops the peer's remote view first. Only then can the stream be started
        // again in the big view, which is why the order matters.
        hideFloatView();
        if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
            mTRTCCalling.startRemoteView(mPeerUserId, mBigVideoView);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.i(TAG, "onPostResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        // Leaving the screen during an active call moves the peer's video into the floating
        // window. When no call is active, nothing is shown.
        if (isNeedShowFloatView()) {
            showFloatView();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        // Removing the delegate stops the shared calling instance from reporting to this destroyed
        // activity. Clearing all handler messages drops pending counter ticks and the delayed
        // finish.
        if (mTRTCCalling != null) {
            mTRTCCalling.removeDelegate(this);
        }
        mHandler.removeCallbacksAndMessages(null);
        hideFloatView();
        mBigVideoView.onDestroy();
        mSmallVideoView.onDestroy();
        // Pairs with the init in onPostCreate, so the global loader does not keep this activity's
        // context.
        ImageLoader.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key. Back and other keys keep the default AppCompatActivity behaviour.
        Log.i(TAG, "onKeyDown: " + keyCode + ", " + event.getAction());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onError(int code, String msg) {
        Log.i(TAG, "onError:code=" + code + " msg=" + msg);
        // On any error the call is hung up, all controls are hidden, and the screen closes one
        // second later without showing a message.
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.GONE);
            }
        });
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onInvited(String sender, List<String> userIdList, boolean isGroupCall, int callType) {
        Log.i(TAG, "onInvited:sponsor=" + sender + " callType=" + callType);
    }

    @Override
    public void onGroupCallInviteeListUpdate(List<String> userIdList) {
        Log.i(TAG, "onGroupCallInviteeListUpdate:userIdList=" + userIdList);
    }

    @Override
    public void onSelfUserEnterRoom(boolean isSuccess, String message) {
        Log.i(TAG, "onSelfUserEnterRoom: " + isSuccess);
        // A failed room entry hangs up and closes immediately, with no end message shown.
        if (!isSuccess) {
            if (mTRTCCalling != null) {
                mTRTCCalling.hangup();
            }
            callFinish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBigVideoView.setVisibility(View.GONE);
                    mSmallVideoView.setVisibility(View.GONE);
                    mGoBackImage.setVisibility(View.GONE);
                    mSwitchCameraImage.setVisibility(View.GONE);
                    mHangupImage.setVisibility(View.VISIBLE);
                    mCloseMicImage.setVisibility(View.GONE);
                    mCloseCameraImage.setVisibility(View.GONE);
                    mCloseMicText.setVisibility(View.GONE);
                    mCloseCameraText.setVisibility(View.GONE);
                    mWaitHintText.setVisibility(View.VISIBLE);
                    mCallingHintText.setVisibility(View.GONE);
                    // The text starts at the full 30 seconds. The first tick 500 ms later
                    // recomputes it from mCallOutStartTimestamp. For example, 12.4 s after the
                    // call was placed, time is 12 and the text shows 18.
                    mWaitHintText.setText(getString(R.string.video_call_out_wait, 30));
                    mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME, 500);
                }
            });
        }
    }

    @Override
    public void onInviteeAccepted(String sponsor, String invitee) {
        Log.i(TAG, "onInviteeAccepted: " + sponsor + ", " + invitee);
        // Only the expected peer counts. Acceptance from any other invitee is logged and ignored.
        if (invitee.equals(mPeerUserId)) {
            if (mTRTCCalling != null) {
                // The local camera opens into the small view. The peer's stream goes to the big
                // view when onUserVideoAvailable reports it.
                mTRTCCalling.openCamera(isFrontCamera, mSmallVideoView);
            }
            // Connected time is counted from acceptance. onRemoteUserEnterRoom resets this value,
            // so whichever of the two fires last becomes the base.
            mCallingStartTimestamp = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPeerHeadImage.setVisibility(View.GONE);
                    mPeerNameText.setVisibility(View.GONE);
                    mBigVideoView.setVisibility(View.VISIBLE);
                    mSmallVideoView.setVisibility(View.VISIBLE);
                    mGoBackImage.setVisibility(View.VISIBLE);
                    mSwitchCameraImage.setVisibility(View.VISIBLE);
                    mHangupImage.setVisibility(View.VISIBLE);
                    mCloseMicImage.setVisibility(View.VISIBLE);
                    mCloseCameraImage.setVisibility(View.VISIBLE);
                    mCloseMicText.setVisibility(View.VISIBLE);
                    mCloseCameraText.setVisibility(View.VISIBLE);
                    mWaitHintText.setVisibility(View.GONE);
                    mCallingHintText.setVisibility(View.VISIBLE);
                    mCallingHintText.setText(getString(R.string.video_call_ing_time, "--:--", "--:--"));
                    // The first calling-time tick is sent with no delay. refreshCallingTime then
                    // posts the following ticks every 500 ms.
                    mHandler.sendEmptyMessage(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
                }
            });
            // This removes only the ring countdown. The calling-time message posted from the
            // runnable is a different code and survives.
            mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        }
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        Log.i(TAG, "onUserEnter:" + "userId=" + userId);
        // Does the same UI switch as onInviteeAccepted but opens no camera. It also restarts
        // mCallingStartTimestamp.
        if (userId.equals(mPeerUserId)) {
            mCallingStartTimestamp = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPeerHeadImage.setVisibility(View.GONE);
                    mPeerNameText.setVisibility(View.GONE);
                    mBigVideoView.setVisibility(View.VISIBLE);
                    mSmallVideoView.setVisibility(View.VISIBLE);
                    mGoBackImage.setVisibility(View.VISIBLE);
                    mSwitchCameraImage.setVisibility(View.VISIBLE);
                    mHangupImage.setVisibility(View.VISIBLE);
                    mCloseMicImage.setVisibility(View.VISIBLE);
                    mCloseCameraImage.setVisibility(View.VISIBLE);
                    mCloseMicText.setVisibility(View.VISIBLE);
                    mCloseCameraText.setVisibility(View.VISIBLE);
                    mWaitHintText.setVisibility(View.GONE);
                    mCallingHintText.setVisibility(View.VISIBLE);
                    mCallingHintText.setText(getString(R.string.video_call_ing_time, "--:--", "--:--"));
                    mHandler.sendEmptyMessage(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
                }
            });
            mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        }
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId) {
        Log.i(TAG, "onUserLeave:userId=" + userId);
        // Only the peer leaving ends the call. Other users entering or leaving the room change
        // nothing here.
        if (!userId.equals(mPeerUserId)) {
            return;
        }
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                // Integer division truncates to whole seconds. For example, 125 700 ms elapsed
                // gives 125, and secondToTime shows "02:05".
                int time = (int) ((System.currentTimeMillis() - mCallingStartTimestamp) / 1000);
                mCallingHintText.setText(getString(R.string.video_call_end_duration, secondToTime(time)));
            }
        });
        // Both counters are stopped before the delayed finish, so neither can overwrite the end
        // message during that last second.
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onReject(String userId) {
        Log.i(TAG, "onReject:userId=" + userId);
        // Rejections from other users are ignored. A rejection by the peer shows the reject text
        // and closes after one second.
        if (!userId.equals(mPeerUserId)) {
            return;
        }
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                mCallingHintText.setText(R.string.video_call_out_reject);
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onNoResp(String userId) {
        Log.i(TAG, "onNoResp:userId=" + userId);
        // A missing response from the peer shows the same timeout text used by onCallingTimeout.
        if (!userId.equals(mPeerUserId)) {
            return;
        }
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                mCallingHintText.setText(R.string.video_call_out_timeout);
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onLineBusy(String userId) {
        Log.i(TAG, "onLineBusy:userId=" + userId);
        // A busy peer shows the busy text, stops both counters and closes after one second.
        if (!userId.equals(mPeerUserId)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                mCallingHintText.setText(R.string.video_call_out_line_busy);
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onCallingCancel() {
        Log.i(TAG, "onCallingCancel:");
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                mCallingHintText.setText(R.string.video_call_out_cancel);
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onCallingTimeout() {
        Log.i(TAG, "onCallingTimeout:");
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                mCallingHintText.setText(R.string.video_call_out_timeout);
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onCallEnd() {
        Log.i(TAG, "onCallEnd:");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBigVideoView.setVisibility(View.GONE);
                mSmallVideoView.setVisibility(View.GONE);
                mGoBackImage.setVisibility(View.GONE);
                mSwitchCameraImage.setVisibility(View.GONE);
                mHangupImage.setVisibility(View.GONE);
                mCloseMicImage.setVisibility(View.GONE);
                mCloseCameraImage.setVisibility(View.GONE);
                mCloseMicText.setVisibility(View.GONE);
                mCloseCameraText.setVisibility(View.GONE);
                mWaitHintText.setVisibility(View.GONE);
                mCallingHintText.setVisibility(View.VISIBLE);
                // A timestamp of 0 means the peer never connected, so there is no duration to
                // show.
                if (mCallingStartTimestamp == 0) {
                    mCallingHintText.setText(R.string.video_call_end);
                } else {
                    int time = (int) ((System.currentTimeMillis() - mCallingStartTimestamp) / 1000);
                    mCallingHintText.setText(getString(R.string.video_call_end_duration, secondToTime(time)));
                }
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    @Override
    public void onUserVideoAvailable(final String userId, final boolean isVideoAvailable) {
        Log.i(TAG, "onUserVideoAvailable:" + userId + ", " + isVideoAvailable);
        // When the peer's video becomes available it is rendered in the big view and
        // startTranscoding is requested. When it becomes unavailable the remote view is stopped,
        // and the last frame handling is left to the view.
        if (userId.equals(mPeerUserId)) {
            if (mTRTCCalling != null) {
                if (isVideoAvailable) {
                    mTRTCCalling.startRemoteView(userId, mBigVideoView);
                    mTRTCCalling.startTranscoding();
                } else {
                    mTRTCCalling.stopRemoteView(userId);
                }
            }
        }
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean isAudioAvailable) {
        // Audio availability and volume changes are logged or ignored. They do not affect the
        // layout.
        Log.i(TAG, "onUserAudioAvailable:" + userId + ", " + isAudioAvailable);
    }

    @Override
    public void onUserVoiceVolume(Map<String, Integer> volumeMap) {

    }

    @Override
    public void onFullClick() {
        Log.i(TAG, "onFullClick: ");
        // Brings this task back to the foreground. The resulting onResume then hides the floating
        // window and returns the peer's video to the big view.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    public void togglePreview(View view) {
        Log.i(TAG, "togglePreview: ");
    }

    public void toggleVideo(View view) {
        Log.i(TAG, "toggleVideo: ");
        // Clicks before the call exists, or after a refused call-out, change neither the flag nor
        // the icon.
        if (mTRTCCalling != null) {
            isCloseCamera = !isCloseCamera;
            if (isCloseCamera) {
                mTRTCCalling.closeCamera();
                mCloseCameraImage.setImageResource(R.mipmap.icon_push_video_disenable);
            } else {
                mCloseCameraImage.setImageResource(R.mipmap.icon_push_video_normal);
                // Reopening uses the current isFrontCamera, so the camera chosen with switchCamera
                // is kept after toggling video off and on.
                mTRTCCalling.openCamera(isFrontCamera, mSmallVideoView);
            }
            // The local preview is in the small view when the peer is in the big view. That
            // decides which view is hidden while the camera is off.
            if (isPeerBigPreview) {
                mSmallVideoView.setVisibility(isCloseCamera ? View.GONE : View.VISIBLE);
            } else {
                mBigVideoView.setVisibility(isCloseCamera ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void hangup(View view) {
        Log.i(TAG, "hangup: ");
        // This method changes no views itself. The end screen and finish come from the delegate
        // callbacks above.
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
    }

    public void toggleVoice(View view) {
        Log.i(TAG, "toggleVoice: ");
        if (mTRTCCalling != null) {
            isCloseMic = !isCloseMic;
            // The mute state is sent to the calling instance before the icon changes, and the icon
            // always mirrors the new isCloseMic value.
            mTRTCCalling.setMicMute(isCloseMic);
            if (isCloseMic) {
                mCloseMicImage.setImageResource(R.mipmap.icon_push_voice_disenable);
            } else {
                mCloseMicImage.setImageResource(R.mipmap.icon_push_voice_normal);
            }
        }
    }

    public void switchCamera(View view) {
        Log.i(TAG, "switchCamera: ");
        if (mTRTCCalling != null) {
            // The flag is flipped first, so switchCamera receives the target camera, not the
            // current one.
            isFrontCamera = !isFrontCamera;
            mTRTCCalling.switchCamera(isFrontCamera);
        }
    }

    public void goToBack(View view) {
        Log.i(TAG, "goToBack: ");
        // Sends the whole task to the background. The onPause that follows shows the floating
        // window if a call is active.
        moveTaskToBack(true);
    }

    private boolean isNeedShowFloatView() {
        // Shared by onPause and onResume-style checks. A null mTRTCCalling, as after a refused
        // call-out, means no floating window.
        return mTRTCCalling != null && mTRTCCalling.isOnCalling();
    }

    private void showFloatView() {
        Log.i(TAG, "showFloatView: ");
        if (mTRTCCalling != null) {
            if (mFloatVideoView == null) {
                mFloatVideoView = new FloatVideoView(this);
            }
            // The stream is stopped in its current view before it is started in the floating
            // window's view, so the peer's video is rendered in one place at a time.
            mTRTCCalling.stopRemoteView(mPeerUserId);
            mTRTCCalling.startRemoteView(mPeerUserId, mFloatVideoView.getTXCloudVideoView());
            mFloatVideoView.show(this);
        }
    }

    private void hideFloatView() {
        Log.i(TAG, "hideFloatView: ");
        if (mTRTCCalling != null) {
            // The remote view is stopped even if the floating window was never shown. onResume
            // restarts it in the big view right after.
            mTRTCCalling.stopRemoteView(mPeerUserId);
            if (mFloatVideoView != null) {
                mFloatVideoView.hide();
            }
        }
    }

    private void refreshCallWaitTime() {
        Log.i(TAG, "refreshCallWaitTime: ");
        if (mTRTCCalling != null) {
            // The countdown is wall-clock based, so a late tick does not drift. For example, 29
            // 600 ms after the call was placed, time is 29 and 1 second is shown. At 30 000 ms,
            // seconds is 0 and the timeout path runs.
            int time = (int)((System.currentTimeMillis() - mCallOutStartTimestamp) / 1000);
            int seconds = 30 - time;
            if (seconds <= 0) {
                mTRTCCalling.hangup();
                // Reuses the timeout callback's path, which shows the timeout text, stops both
                // counters and schedules the finish.
                onCallingTimeout();
            } else {
                mWaitHintText.setText(getString(R.string.video_call_out_wait, seconds));
                // Ticks reschedule themselves every second until onInviteeAccepted,
                // onRemoteUserEnterRoom or an end path removes this message code.
                mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME, 1000);
            }
        }
    }

    private void refreshCallingTime() {
        Log.i(TAG, "refreshCallingTime: ");
        long time = System.currentTimeMillis() - mCallingStartTimestamp;
        // For example, with mMaxSeconds 600 and 545 300 ms elapsed, time / 1000 is 545 and
        // remainSeconds is 55. That starts the blinking, and the text shows "10:00" and "00:55".
        long remainSeconds = mMaxSeconds - time / 1000;
        if (remainSeconds <= 0) {
            Log.i(TAG, "refreshCallingTime: 通话时间耗尽");
            if (mTRTCCalling != null) {
                mTRTCCalling.hangup();
            }
            onCallEnd();
        } else {
            // The getAnimation check starts the blink only once. Later ticks under 60 seconds keep
            // the running animation instead of restarting it.
            if (remainSeconds < 60 && mCallingHintText.getAnimation() == null) {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(500);
                mCallingHintText.startAnimation(animation);
            }
            mCallingHintText.setText(getString(R.string.video_call_ing_time, secondToTime(mMaxSeconds), secondToTime(remainSeconds)));
            // Ticks every 500 ms until remainSeconds reaches 0 or an end callback removes this
            // message code.
            mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME, 500);
        }
    }

    /**
     * Fields below a day are zero-padded to two digits, and the largest nonzero unit picks the
     * format. For example, 65 gives "01:05", 3725 gives "01:02:05", and 90061 gives "1 01:01:01".
     */
    public String secondToTime(long second) {
        long days = second / 86400;            //转换天数
        second = second % 86400;            //剩余秒数
        long hours = second / 3600;            //转换小时
        second = second % 3600;                //剩余秒数
        long minutes = second / 60;            //转换分钟
        second = second % 60;                //剩余秒数
        if (days > 0) {
            return days + " " + (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second;
        } else if (hours > 0) {
            return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second;
        } else {
            return (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second;
        }
    }

    private void callFinish() {
        Log.i(TAG, "callFinish: ");
        // On API 21 and later, finishAndRemoveTask also removes the task from recents. Older
        // devices can only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Maps message codes to the activity's refresh and finish methods. The activity is reached
     * through a weak reference, and a cleared reference drops the message.
     */
    private class VideoCallHandler extends Handler {

        /**
         * Each code is handled by exactly one method. The two refresh codes are removed separately
         * by the end paths, while HANDLER_FINISH is only ever sent delayed by one second.
         */
        public static final int HANDLER_REFRESH_CALL_WAIT_TIME = 2;
        public static final int HANDLER_REFRESH_CALLING_TIME = 1;
        public static final int HANDLER_FINISH = 99;

        private final WeakReference<C2cCallOutActivity> mWeakReference;

        private VideoCallHandler(C2cCallOutActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            C2cCallOutActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            // Any other message code falls through and is ignored.
            if (msg.what == HANDLER_REFRESH_CALL_WAIT_TIME) {
                activity.refreshCallWaitTime();
            } else if (msg.what == HANDLER_REFRESH_CALLING_TIME) {
                activity.refreshCallingTime();
            } else if (msg.what == HANDLER_FINISH) {
                activity.callFinish();
            }
        }
    }
}
