package com.seldarex.arcfilemanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal bar whose left share, in red, is the used fraction of storage, with the remainder
 * drawn in green.
 */
public class StorageStatusBar extends LinearLayout {
    final Paint mPaint = new Paint();
    final Rect mRect = new Rect();
    private float mRedRatio;
    TextView mTotalSizeTextView;
    TextView mAvailSizeTextView;

    public StorageStatusBar(final Context context, final AttributeSet att) {
        super(context, att);
        // LinearLayout skips onDraw by default; this flag turns drawing back on.
        this.setWillNotDraw(false);
        this.mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        final Rect rect = this.mRect;
        int left = 0;
        rect.top = 0;
        this.mRect.bottom = this.getHeight();
        // used part in red, the rest in green
        final int redRight = (int)(width * this.mRedRatio) + 0;
        if (redRight > 0) {
            this.mRect.left = 0;
            this.mRect.right = redRight;
            this.mPaint.setColor(-32640);
            canvas.drawRect(this.mRect, this.mPaint);
            width -= redRight + 0;
            left = redRight;
        }
        final int right = width + left;
        if (left < right) {
            this.mRect.left = left;
            this.mRect.right = right;
            this.mPaint.setColor(-8323200);
            canvas.drawRect(this.mRect, this.mPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * n is the total and n2 the available amount, so 100 total with 40 available gives a ratio of
     * 0.6. n must be nonzero; a zero total gives NaN or infinity.
     */
    public void setRatios(final long n, final long n2) {
        this.mRedRatio = (n - n2) / (float)n;
    }

    /**
     * The two TextViews are never assigned in the shown code, so they have to be set before this
     * is called.
     */
    public void setSizeTexts(final String s, final String s2) {
        this.mTotalSizeTextView.setText("Total Size : " + s);
        this.mAvailSizeTextView.setText("Available : " + s2);
    }
}
