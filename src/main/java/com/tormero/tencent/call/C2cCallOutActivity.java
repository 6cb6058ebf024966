/*
 * Runs the caller side of a one-to-one video call through the TRTCCalling interface. onPostCreate
 * reads the room, stream, peer and time-limit extras, shows the peer's name and portrait, places
 * the call and starts a 30-second wait countdown. The activity registers itself as the calling
 * delegate, so accept, enter, reject, no-answer, busy, cancel, timeout, error and end callbacks
 * switch the shared views between waiting, in-call and ended layouts; most ending paths cancel the
 * timers and close the screen one second later. A private Handler drives every timer by re-posting
 * messages to itself. The public View-taking methods toggle the mic, camera, camera facing and
 * which window shows the peer, and onPause/onResume move the main stream into and out of a
 * floating window.
 */
package com.tormero.tencent.call;

import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tormero.tencent.R;
import com.tormero.tencent.call.model.TRTCCalling;
import com.tormero.tencent.call.model.TRTCCallingDelegate;
import com.tormero.tencent.call.model.TRTCCallingImpl;
import com.tormero.tencent.call.model.VideoUser;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * C2C视频通话界面（主叫方）
 */
public class C2cCallOutActivity extends AppCompatActivity implements VoipListener, TRTCCallingDelegate, FloatVideoView.OnFloatListener {

    private static final String TAG = "C2cCallOutActivity";

    /**
     * Shared calling engine obtained in onPostCreate; it stays null when a new outgoing call is
     * refused at start, which is why every use is null-checked.
     */
    private TRTCCalling mTRTCCalling; // TRTC能力

    /**
     * Drives every timer in the screen: the wait countdown, the call-time countdown, re-enabling
     * the preview toggle and the delayed finish.
     */
    private VideoCallHandler mHandler;

    /**
     * Call parameters copied from Intent extras in onPostCreate and passed to c2cCall; mRoomId is
     * 0 when its extra is absent.
     */
    private int mRoomId;
    private String mStreamId;
    private String mPeerUserId;
    private String mPeerUsername;
    private String mPeerPortrait;
    /**
     * Built from the raw extras, before the empty-name placeholder is applied to mPeerUsername.
     */
    private VideoUser mPeerVideoUser; // 通话对方用户信息
    /**
     * Mirrors the value last passed to setMicMute and picks the mic icon.
     */
    private boolean isCloseMic = false; // 麦克风是否关闭
    /**
     * True while the local camera is closed; togglePreview, showFloatView and hideFloatView skip
     * moving the local preview then.
     */
    private boolean isCloseCamera = false; // 摄像头是否关闭
    /**
     * Call length limit in seconds from the maxSecond extra; 0 when absent, which makes the first
     * calling-time refresh end the call at once.
     */
    private int mMaxSeconds; // 最大通话时间
    /**
     * Wall-clock milliseconds when c2cCall was issued; the base of the 30-second wait countdown.
     */
    private long mCallOutStartTimestamp; // 呼叫开始时间
    /**
     * Set when the peer accepts or enters the room and 0 until then; onCallEnd and showFloatView
     * treat 0 as never connected.
     */
    private long mCallingStartTimestamp; // 通话开始时间
    /**
     * True when the remote stream is in mBigVideoView and the local preview in mSmallVideoView;
     * flipped by togglePreview and read by toggleVideo and the float-window moves.
     */
    private boolean mPeerBigPreview = true; // 对方画面是否在大窗口
    /**
     * Current camera facing, reused whenever the camera is reopened.
     */
    private boolean isFrontCamera = true; // 是否是前置摄像头

    // 大画面窗口
    private TXCloudVideoView mBigVideoView;
    // 小画面窗口
    private TXCloudVideoView mSmallVideoView;
    // 小画面窗口的背景
    private View mSmallBox;
    // 转换预览窗布局
    private View mTogglePreview;
    // 回到桌面的按钮
    private ImageView mGoBackImage;
    // 摄像头的按钮
    private ImageView mSwitchCameraImage;
    // 挂断的按钮
    private ImageView mHangupImage;
    // 麦克风关闭的按钮
    private ImageView mCloseMicImage;
    private TextView mCloseMicText;
    // 摄像头关闭的按钮
    private ImageView mCloseCameraImage;
    private TextView mCloseCameraText;
    // 邀请对方通话提示
    private TextView mWaitHintText;
    // 通话正式开始的提示
    private TextView mCallingHintText;
    // 通话对方的头像
    private SquareImageView mPeerHeadImage;
    // 通话对方的昵称
    private TextView mPeerNameText;

    /**
     * Created on the first pause after the call connects and reused for later pauses.
     */
    private FloatVideoView mFloatVideoView; // 浮窗视频界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title request above comes before this call because window features must be
        // requested before content is set.
        setContentView(R.layout.activity_video_call);
        // 初始化控件
        mBigVideoView = findViewById(R.id.video_call_preview_big_view);
        mSmallVideoView = findViewById(R.id.video_call_preview_small_view);
        mSmallBox = findViewById(R.id.video_call_small_box);
        mTogglePreview = findViewById(R.id.video_call_toggle_preview_view);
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

        // Every control starts hidden; onPostCreate reveals only the hang-up button and the wait
        // hint once the call is placed.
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

        mBigVideoView.setMirror(true);

        // View outlines and clipToOutline need API 21, so on older devices both views are left
        // unclipped; radius 20 rounds the small preview and 100 the portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 圆角裁剪
            mSmallVideoView.setOutlineProvider(new TextureViewOutlineProvider(20.0f));
            mSmallVideoView.setClipToOutline(true);

            mPeerHeadImage.setOutlineProvider(new TextureViewOutlineProvider(100.0f));
            mPeerHeadImage.setClipToOutline(true);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // ImageLoader is a process-wide singleton; it is initialised here with a 2 MB memory
        // cache, a 5 MB disk cache, a newest-first task queue and 2 s connect / 30 s read
        // timeouts, and destroyed again in onDestroy.
        Log.i(TAG, "onPostCreate: ");
        // 单例模式ImageLoader初始化，在需要加载的page中
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800) // default = device screen dimensions
                .threadPoolSize(3) // default
                .threadPriority(Thread.NORM_PRIORITY - 2) // default
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(5 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(this, 2000, 30000))
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // Loading, empty-URI and failure states all fall back to the default head image, and
        // loaded portraits are drawn as circles.
        DisplayImageOptions options = new DisplayImageOptions.Builder() // 加载显示参数
                .showImageOnLoading(R.mipmap.ic_default_head) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_default_head) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_default_head) // 设置图片加载/解码过程中错误时候显示的图片
                .displayer(new CircleBitmapDisplayer()) // 设置图片加载好后，怎么显示
                .build();

        // 从Intent中获取通话参数
        mHandler = new VideoCallHandler(this);
        // The handler created just above must exist before the isCanCallOut early return, because
        // onDestroy clears it without a null check.
        Intent intent = getIntent();
        mRoomId = intent.getIntExtra("roomId", 0);
        mMaxSeconds = intent.getIntExtra("maxSecond", 0);
        mStreamId = intent.getStringExtra("streamId");
        mPeerUserId = intent.getStringExtra("peerUserId");
        mPeerUsername = intent.getStringExtra("peerUsername");
        mPeerPortrait = intent.getStringExtra("peerPortrait");
        mPeerVideoUser = new VideoUser(mPeerUserId, mPeerUsername, mPeerPortrait);
        // 对方昵称
        if (TextUtils.isEmpty(mPeerUsername)) {
            // Placeholder shown when the name extra is null or empty.
            mPeerUsername = "未知";
        }
        mPeerNameText.setText(mPeerUsername);
        // 对方头像
        ImageLoader.getInstance().displayImage(mPeerPortrait, mPeerHeadImage, options);
        // When VoipManager refuses a new outgoing call the screen closes before any engine work,
        // leaving mTRTCCalling null.
        if (!VoipManager.getInstance().isCanCallOut()) {
            // 当前不能呼出
            callFinish();
            return;
        }
        // 获取TRTC单例模式
        mTRTCCalling = TRTCCallingImpl.sharedInstance(getApplicationContext());
        // 成为代理
        mTRTCCalling.addDelegate(this);
        // 呼叫对方
        mTRTCCalling.c2cCall(mRoomId, mStreamId, mPeerUserId, TRTCCalling.TYPE_VIDEO_CALL);

        // Start of the wait countdown; the 30 shown next is fixed text that the first tick
        // replaces with a value computed from this timestamp.
        mCallOutStartTimestamp = System.currentTimeMillis();
        mHangupImage.setVisibility(View.VISIBLE);
        mWaitHintText.setVisibility(View.VISIBLE);
        mWaitHintText.setText(getString(R.string.video_call_out_wait, 30));
        // First wait tick after 500 ms; refreshCallWaitTime then re-posts itself every second.
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME, 500);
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
        hideFloatView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        showFloatView();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        if (mTRTCCalling != null) {
            mTRTCCalling.removeDelegate(this);
        }
        mHandler.removeCallbacksAndMessages(null);
        hideFloatView();
        mBigVideoView.onDestroy();
        mSmallVideoView.onDestroy();
        ImageLoader.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回按钮的监听，通话中退到后台
        Log.i(TAG, "onKeyDown: " + keyCode + ", " + event.getAction());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 错误回调
     * @param code 错误码
     * @param msg  错误信息
     */
    @Override
    public void onError(int code, String msg) {
        Log.i(TAG, "onError:code=" + code + " msg=" + msg);
        if (mTRTCCalling != null) {
            mTRTCCalling.hangup();
        }
        // View changes go through runOnUiThread because delegate callbacks may arrive off the main
        // thread; it runs the block at once when already on the main thread.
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
    public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType) {
        Log.i(TAG, "onInvited:sponsor=" + sponsor + " callType=" + callType);
    }

    @Override
    public void onGroupCallInviteeListUpdate(List<String> userIdList) {
        Log.i(TAG, "onGroupCallInviteeListUpdate:userIdList=" + userIdList);
    }

    /**
     * 自己进入房间回调通知
     * 失败时挂断并退出，成功时显示等待对方接听的提示
     * @param success 是否成功
     * @param message 失败原因
     */
    @Override
    public void onSelfUserEnterRoom(final boolean success, String message) {
        Log.i(TAG, "onSelfUserEnterRoom: " + success);
        if (!success) {
            if (mTRTCCalling != null) {
                mTRTCCalling.hangup();
            }
            callFinish();
            return;
        }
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

                // Resets the hint to the full 30 s, but the next tick recomputes from
                // mCallOutStartTimestamp, so the countdown does not restart.
                mWaitHintText.setText(getString(R.string.video_call_out_wait, 30));
                mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME, 500);
            }
        });
    }

    /**
     * 被邀者接听回调。对于主叫方就是对方接听了。
     * 主叫方进入视频房间，打开摄像头
     * @param sponsor  主叫方
     * @param userId   被叫方（即对方）
     */
    @Override
    public void onInviteeAccepted(String sponsor, String userId) {
        Log.i(TAG, "onInviteeAccepted: " + sponsor + ", " + userId);
        // Only the invited peer counts; events for any other user ID are ignored, and a null
        // userId would throw here.
        if (userId.equals(mPeerUserId)) {

            if (mTRTCCalling != null) {
                // The caller joins the video room only after acceptance, then starts its camera
                // into the small window, matching the default mPeerBigPreview of true.
                mTRTCCalling.enterIntoVideoRoom();
                mTRTCCalling.openCamera(isFrontCamera, mSmallVideoView);
                mSmallBox.setVisibility(View.VISIBLE);
            }

            // Starts the call-duration clock; onRemoteUserEnterRoom sets it too, so whichever of
            // the two runs later wins.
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

                    // Placeholder until the first calling-time tick, posted right below, writes
                    // the real limit and remaining time.
                    mCallingHintText.setText(getString(R.string.video_call_ing_time, "--:--", "--:--"));
                    mHandler.sendEmptyMessage(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
                }
            });
            // Stops the invitation countdown so it can no longer hang up a call that was accepted.
            mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        }
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
        Log.i(TAG, "onUserVideoAvailable:" + userId + ", " + isVideoAvailable);
        if (userId.equals(mPeerUserId)) {

            if(mTRTCCalling != null){
                if (isVideoAvailable) {
                    // 对方画面显示在大窗口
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
        Log.i(TAG, "onUserAudioAvailable:" + userId + ", " + isAudioAvailable);

    }

    @Override
    public void onUserVoiceVolume(Map<String, Integer> volumeMap) {

    }

    /**
     * 对方进入房间回调通知
     * @param userId 对方
     */
    @Override
    public void onRemoteUserEnterRoom(String userId) {
        Log.i(TAG, "onUserEnter:userId=" + userId);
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

    /**
     * 对方离开回调通知
     * @param userId 对方
     */
    @Override
    public void onRemoteUserLeaveRoom(String userId) {
        Log.i(TAG, "onUserLeave:userId=" + userId);
        // Leave events for users other than the peer are ignored.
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

                // Duration in whole seconds since connection; e.g. 125400 ms elapsed gives 125,
                // shown as 02:05.
                int duration = (int) ((System.currentTimeMillis() - mCallingStartTimestamp) / 1000);
                mCallingHintText.setText(getString(R.string.video_call_end_duration, secondToTime(duration)));
            }
        });
        // Both timers are cancelled so neither refresh runs during the one-second goodbye, then
        // HANDLER_FINISH closes the screen.
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    /**
     * 被邀者拒绝回调。对于主叫方就是对方拒绝了
     * @param userId  被叫方（即对方）
     */
    @Override
    public void onReject(String userId) {
        // Hangs up, shows the rejection text and closes after one second, for the invited peer
        // only.
        Log.i(TAG, "onReject:userId=" + userId);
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

    /**
     * 被邀者无应答回调。对于主叫方就是超时了
     * @param userId 被叫方（即对方）
     */
    @Override
    public void onNoResp(String userId) {
        // Treated like a caller-side timeout: hang up, show the timeout text, finish after one
        // second.
        Log.i(TAG, "onNoResp:userId=" + userId);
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

    /**
     * 被邀者忙线回调。对于主叫方就是对方正在通话中
     * @param userId 被叫方（即对方）
     */
    @Override
    public void onLineBusy(String userId) {
        // Shows the busy text and finishes after one second; this path issues no hangup of its
        // own.
        Log.i(TAG, "onLineBusy:userId=" + userId);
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

    /**
     * 通话被取消
     */
    @Override
    public void onCallingCancel() {
        // Hangs up, shows the cancellation text and finishes after one second, whatever user the
        // cancellation came from.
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

    /**
     * 超时未应答
     */
    @Override
    public void onCallingTimeout() {
        // Also reached from refreshCallWaitTime when the 30-second wait runs out.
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

    /**
     * 通话结束
     */
    @Override
    public void onCallEnd() {
        // Also reached from refreshCallingTime when the time limit is used up; this method itself
        // issues no hangup, so callers that need one do it first.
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

                // 0 means the peer never connected, so the plain end text is shown with no
                // duration.
                if (mCallingStartTimestamp == 0) {
                    mCallingHintText.setText(R.string.video_call_end);
                } else {
                    int duration = (int) ((System.currentTimeMillis() - mCallingStartTimestamp) / 1000);
                    mCallingHintText.setText(getString(R.string.video_call_end_duration, secondToTime(duration)));
                }
            }
        });
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME);
        mHandler.removeMessages(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME);
        mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_FINISH, 1000);
    }

    /**
     * 点击悬浮窗回到前台
     */
    @Override
    public void onFullClick() {
        // Brings this call's task back to the front from the floating window; MOVE_TASK_WITH_HOME
        // keeps the home screen behind it.
        Log.i(TAG, "onFullClick: ");
        ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    /**
     * Swaps the peer and local streams between the big and small windows. The remote view is
     * stopped before it is restarted in the other window, the local preview moves only while the
     * camera is on, and the toggle stays disabled until HANDLER_ENABLE_TOGGEL_PREVIEW re-enables
     * it one second later, so rapid taps cannot overlap two swaps.
     */
    public void togglePreview(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "togglePreview: ");
        if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
            mTogglePreview.setEnabled(false);
            mTRTCCalling.stopRemoteView(mPeerUserId);
            if (mPeerBigPreview) {
                if (!isCloseCamera) {
                    mTRTCCalling.updateLocalView(mBigVideoView);
                }
                mTRTCCalling.startRemoteView(mPeerUserId, mSmallVideoView);
            } else {
                if (!isCloseCamera) {
                    mTRTCCalling.updateLocalView(mSmallVideoView);
                }
                mTRTCCalling.startRemoteView(mPeerUserId, mBigVideoView);
            }
            mPeerBigPreview = !mPeerBigPreview;
            if (isCloseCamera) {
                // With the camera off only the peer's window shows, so both follow the swap.
                mBigVideoView.setVisibility(mPeerBigPreview ? View.VISIBLE : View.GONE);
                mSmallVideoView.setVisibility(mPeerBigPreview ? View.GONE : View.VISIBLE);
            }
            mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_ENABLE_TOGGEL_PREVIEW, 1000);
        }
    }

    /**
     * Runs from the handler one second after a swap.
     */
    private void setTogglePreviewEnable() {
        if (mTogglePreview != null) {
            mTogglePreview.setEnabled(true);
        }
    }

    /**
     * Turns the local camera off or on in whichever window holds the local preview: the small one
     * while mPeerBigPreview is true, the big one otherwise. Reopening uses the facing stored in
     * isFrontCamera, and that window is hidden while the camera is off.
     */
    public void toggleVideo(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "toggleVideo: ");
        if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
            isCloseCamera = !isCloseCamera;
            TXCloudVideoView localView;
            if (mPeerBigPreview) {
                localView = mSmallVideoView;
            } else {
                localView = mBigVideoView;
            }
            if (isCloseCamera) {
                mTRTCCalling.closeCamera();
                mCloseCameraImage.setImageResource(R.mipmap.icon_push_video_disenable);
            } else {
                mCloseCameraImage.setImageResource(R.mipmap.icon_push_video_normal);
                mTRTCCalling.openCamera(isFrontCamera, localView);
            }
            localView.setVisibility(isCloseCamera ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only asks the engine to hang up; the views and the finish are left to later callbacks or
     * timers.
     */
    public void hangup(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "hangup: ");
        if(mTRTCCalling != null){
            mTRTCCalling.hangup();
        }
    }

    /**
     * Flips the flag and applies it; it works whenever the engine exists, even before the call
     * connects, since there is no isOnCalling check.
     */
    public void toggleVoice(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "toggleVoice: ");
        if(mTRTCCalling != null){
            isCloseMic = !isCloseMic;
            mTRTCCalling.setMicMute(isCloseMic);
            if(isCloseMic){
                mCloseMicImage.setImageResource(R.mipmap.icon_push_voice_disenable);
            }else{
                mCloseMicImage.setImageResource(R.mipmap.icon_push_voice_normal);
            }
        }
    }

    /**
     * The stored facing is flipped first so toggleVideo later reopens the same camera.
     */
    public void switchCamera(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "switchCamera: ");
        if(mTRTCCalling != null){
            isFrontCamera = !isFrontCamera;
            // true：使用前置摄像头；false：使用后置摄像头
            mTRTCCalling.switchCamera(isFrontCamera);
        }
    }

    /**
     * Same effect as back during a call: sending the task back triggers onPause and the floating
     * window.
     */
    public void goToBack(@SuppressWarnings("unused") View view) {
        Log.i(TAG, "goToBack: ");
        moveTaskToBack(true);
    }

    /**
     * Moves the big window's stream into the floating window: the remote stream when the peer is
     * in the big window, otherwise the local preview if the camera is on. Nothing happens before
     * the call connects, and the window is shown only while the engine reports an active call.
     */
    private void showFloatView() {
        Log.i(TAG, "showFloatView: ");
        if (mCallingStartTimestamp == 0) {
            return;
        }

        if (mFloatVideoView == null) {
            mFloatVideoView = new FloatVideoView(this);
        }

        if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
            if (mPeerBigPreview) {
                mTRTCCalling.stopRemoteView(mPeerUserId);
                mTRTCCalling.startRemoteView(mPeerUserId, mFloatVideoView.getTXCloudVideoView());
            } else if (!isCloseCamera) {
                mTRTCCalling.updateLocalView(mFloatVideoView.getTXCloudVideoView());
            }

            mFloatVideoView.show(this);
        }
    }

    /**
     * Reverse of showFloatView: returns the moved stream to mBigVideoView, then hides the floating
     * window if one was ever created.
     */
    private void hideFloatView() {
        Log.i(TAG, "hideFloatView: ");
        if (mTRTCCalling != null && mTRTCCalling.isOnCalling()) {
            if (mPeerBigPreview) {
                mTRTCCalling.stopRemoteView(mPeerUserId);
                mTRTCCalling.startRemoteView(mPeerUserId, mBigVideoView);
            } else if (!isCloseCamera) {
                mTRTCCalling.updateLocalView(mBigVideoView);
            }
        }
        if (mFloatVideoView != null) {
            mFloatVideoView.hide();
        }
    }

    /**
     * One tick of the invitation countdown, re-posted every second. Remaining time is 30 minus
     * whole elapsed seconds, e.g. 12800 ms after c2cCall gives 30 - 12 = 18; at 0 or below the
     * engine hangs up and onCallingTimeout shows the timeout and schedules the finish.
     */
    private void refreshCallWaitTime() {
        Log.i(TAG, "refreshCallWaitTime: ");
        if (mTRTCCalling != null) {
            // 最多等待30秒
            int waitTime = 30 - (int) ((System.currentTimeMillis() - mCallOutStartTimestamp)/1000);
            if (waitTime <= 0) {
                mTRTCCalling.hangup();
                onCallingTimeout();
            } else {
                mWaitHintText.setText(getString(R.string.video_call_out_wait, waitTime));
                mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALL_WAIT_TIME, 1000);
            }
        }
    }

    /**
     * One tick of the call time limit, re-posted every 500 ms. Remaining seconds are mMaxSeconds
     * minus whole elapsed seconds; with a 600-second limit and 545 s elapsed, 55 remain, so the
     * hint reads 10:00 and 00:55 and starts blinking. At 0 or below the engine hangs up and
     * onCallEnd shows the duration.
     */
    private void refreshCallingTime() {
        Log.i(TAG, "refreshCallingTime: ");
        long remainTime = mMaxSeconds - (System.currentTimeMillis() - mCallingStartTimestamp)/1000;
        if (remainTime <= 0) { // 通话时间用尽
            Log.i(TAG, "refreshCallingTime: 通话时间耗尽");
            if (mTRTCCalling != null) {
                mTRTCCalling.hangup();
            }
            onCallEnd();
        } else {
            // The getAnimation check starts the blink once in the last minute instead of
            // restarting it on every tick.
            if (remainTime < 60 && mCallingHintText.getAnimation() == null) {
                // 闪烁
                Animation animation = new AlphaAnimation(1.0f, 0.5f);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(500);
                mCallingHintText.startAnimation(animation);
            }
            mCallingHintText.setText(getString(R.string.video_call_ing_time, secondToTime(mMaxSeconds), secondToTime(remainTime)));
            mHandler.sendEmptyMessageDelayed(VideoCallHandler.HANDLER_REFRESH_CALLING_TIME, 500);
        }
    }

    /**
     * Formats seconds as mm:ss, as hh:mm:ss once an hour is reached, or as "d hh:mm:ss" from one
     * day on, zero-padding every field but the day. E.g. 59 gives 00:59, 3725 gives 01:02:05 and
     * 90061 gives 1 01:01:01.
     */
    public String secondToTime(long seconds) {
        long day = seconds / (24 * 60 * 60);
        long hours = (seconds % (24 * 60 * 60)) / (60 * 60);
        long minutes = (seconds % (60 * 60)) / (60);
        long secondsLeft = seconds % 60;

        if (day > 0) {
            return day + " " + (hours < 10?"0":"") + hours + ":" + (minutes<10?"0":"") + minutes + ":" + (secondsLeft < 10?"0":"") + secondsLeft;
        } else if (hours > 0) {
            return (hours < 10?"0":"") + hours + ":" + (minutes<10?"0":"") + minutes + ":" + (secondsLeft < 10?"0":"") + secondsLeft;
        } else {
            return (minutes<10?"0":"") + minutes + ":" + (secondsLeft < 10?"0":"") + secondsLeft;
        }
    }

    /**
     * On API 21 and above finishAndRemoveTask also drops the task from the recents list; older
     * versions only finish.
     */
    private void callFinish() {
        Log.i(TAG, "callFinish: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Holds the activity through a WeakReference so queued delayed messages do not keep a closed
     * screen reachable, and ignores messages once the activity is finishing or destroyed.
     */
    private static class VideoCallHandler extends Handler {

        static final int HANDLER_REFRESH_CALLING_TIME = 0x01; // 通话时间倒计时

        static final int HANDLER_REFRESH_CALL_WAIT_TIME = 0x02; // 邀请等待倒计时

        static final int HANDLER_ENABLE_TOGGEL_PREVIEW = 0x03; // 1秒之后才能点击切换按钮

        static final int HANDLER_FINISH = 0x63; // 1秒之后自动退出

        private final WeakReference<C2cCallOutActivity> mWeakReference;

        private VideoCallHandler(C2cCallOutActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            C2cCallOutActivity activity = mWeakReference.get();
            // The isFinishing check turns a second HANDLER_FINISH, or a refresh queued before the
            // finish, into a no-op.
            if(activity != null && !activity.isDestroyed() && !activity.isFinishing()){
                if (msg.what == HANDLER_REFRESH_CALL_WAIT_TIME) {
                    activity.refreshCallWaitTime();
                } else if (msg.what == HANDLER_REFRESH_CALLING_TIME) {
                    activity.refreshCallingTime();
                } else if (msg.what == HANDLER_ENABLE_TOGGEL_PREVIEW) {
                    activity.setTogglePreviewEnable();
                } else if (msg.what == HANDLER_FINISH) {
                    activity.callFinish();
                }
            }
        }
    }
}
