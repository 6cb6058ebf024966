/*
 * Floating video window drawn over other apps through WindowManager, holding a TXCloudVideoView
 * and a full-screen button. show adds it to the window manager with overlay layout params anchored
 * top-right and stores an OnFloatListener. hide removes it and drops that listener, and show does
 * nothing while the view is still attached. Touch events drag the window vertically: ACTION_DOWN
 * records where the finger landed, and ACTION_MOVE repositions the window once the finger has
 * travelled far enough. Tapping the full-screen image calls onFullClick on the stored listener.
 */
package com.tormero.tencent.call;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.tormero.tencent.R;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.lang.reflect.Field;

public class FloatVideoView extends FrameLayout implements View.OnClickListener{
    private final static String TAG = FloatVideoView.class.getSimpleName();
    private final ImageView mFullImageView;
    private final TXCloudVideoView mTXCloudVideoView;
    private float xInScreen;
    private float yInScreen;
    private float xWhenDown;
    private float yWhenDown;
    private float lastX;
    private float lastY;

    /**
     * Overlay window parameters, built in the constructor and changed in place by
     * updateViewPosition; with TOP gravity, y is the offset from the top edge.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;


    private int statusBarHeight;

    public static int viewWidth;
    public static int viewHeight;

    public TXCloudVideoView getTXCloudVideoView() {
        return mTXCloudVideoView;
    }

    public FloatVideoView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_call_float, this);
        mTXCloudVideoView = findViewById(R.id.video_call_float_video);
        mFullImageView = findViewById(R.id.video_call_float_full);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (mParams == null) {
            // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows, while
            // earlier versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input with the
            // window behind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }
            mParams.gravity = Gravity.RIGHT | Gravity.TOP;
        }

        mFullImageView.setOnClickListener(this);
        // Resolved once here, so the touch handler reads the cached value instead of repeating the
        // reflective lookup.
        statusBarHeight = getStatusBarHeight();

        // View outlines and clipToOutline exist from Lollipop on, so below that the video is drawn
        // without clipping to the outline from TextureViewOutlineProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTXCloudVideoView.setOutlineProvider(new TextureViewOutlineProvider(20.0f));
            mTXCloudVideoView.setClipToOutline(true);
        }

        mTXCloudVideoView.setEnabled(false);
    }

    private boolean isShow;

    public void show(OnFloatListener onFloatListener) {
        if (getParent() != null) {
            // 说明窗口还没移除
            return;
        }
        if (isShow) {
            return;
        }
        // The listener is stored only when the view is actually added.
        mWindowManager.addView(this, mParams);
        isShow = true;
        mOnFloatListener = onFloatListener;
    }

    public void hide() {
        if (getParent() != null) {
            // The view is removed only if it is still attached, but isShow and the listener are
            // reset either way, so a later show can add it again.
            mWindowManager.removeViewImmediate(this);
        }
        isShow = false;
        mOnFloatListener = null;
    }

    /**
     * Always returns true, so the view keeps receiving MOVE events after DOWN. Raw y values are
     * shifted below the status bar by subtracting its height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger inside the view, kept so the view's top stays that far
                // above the finger while dragging.
                xWhenDown = event.getX();
                yWhenDown = event.getY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                lastX = xInScreen;
                lastY = yInScreen;
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 移动距离超过阈值才更新位置
                if ((xInScreen - lastX) * (xInScreen - lastX)
                        + (yInScreen - lastY) * (yInScreen - lastY) > 50) {
                    // The squared distance from the last applied position must exceed 50, which is
                    // about 7 pixels. A move of 5 and 5 gives 50 and is ignored, while 6 and 5
                    // gives 61 and moves the window. lastX and lastY advance only when the window
                    // moves, so small steps add up.
                    updateViewPosition();
                    lastX = xInScreen;
                    lastY = yInScreen;
                }
                break;
            default:
                break;
        }

        return true;
    }

    private OnFloatListener mOnFloatListener;

    @Override
    public void onClick(View v) {
        if (v.equals(mFullImageView)) {
            // 全屏显示
            if (mOnFloatListener != null) {
                mOnFloatListener.onFullClick();
            }
        }
    }

    private void updateViewPosition() {
        // Only y changes, so the window slides vertically and keeps its x at the right side.
        // Example: raw y 500, status bar 60 and a finger 40 pixels into the view give y = 400.
        mParams.y = (int) (yInScreen - yWhenDown);

        if (mWindowManager != null) {
            mWindowManager.updateViewLayout(this, mParams);
        }
    }

    private int getStatusBarHeight() {
        // Zero means the height is not yet resolved. It is then read once from the platform's
        // internal status_bar_height dimension through reflection and cached. If any reflective
        // step throws, 60 pixels is used instead.
        if (statusBarHeight == 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resourceId = (Integer) field.get(dimen);
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
                statusBarHeight = 60;
            }
        }
        return statusBarHeight;
    }

    /**
     * Receives taps on the full-screen button while the window is shown.
     */
    public interface OnFloatListener {
        void onFullClick();
    }
}
