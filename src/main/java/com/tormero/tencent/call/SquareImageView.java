/*
 * Image view that makes its height equal to its width when the width is fixed and the height is
 * not.
 */
package com.tormero.tencent.call;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Example: exactly 300 wide with height at most 200 measures 300 by 200, and with
        // unspecified height it measures 300 by 300. When both dimensions are exact, or the width
        // is not exact, normal image measuring runs instead.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            //宽度确定时，高度采用同样的宽度
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = widthSize;
            if (heightMode == MeasureSpec.AT_MOST) {//wrap_content
                int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                heightSize = Math.min(widthSize, maxHeight);
            }
            setMeasuredDimension(widthSize, heightSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
