// Stand-in for the LiteAV video view, which no registry serves (and whose renderer is native): a
// plain FrameLayout that layouts can inflate.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private boolean mMirror;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void onDestroy() {
        removeAllViews();
    }
}
