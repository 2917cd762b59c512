/*
 * Draws a horizontal bar split into a red share for used storage and a green share for the rest,
 * set through setRatios, with two labels for the total and available sizes. Drawing uses a shared
 * Paint and Rect that are refilled on every pass.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StorageStatusBar extends LinearLayout {
    final Paint mPaint = new Paint();
    final Rect mRect = new Rect();
    private float mRedRatio;
    TextView mTotalSizeTextView;
    TextView mAvailSizeTextView;

    public StorageStatusBar(final Context context, final AttributeSet att) {
        super(context, att);
        // A LinearLayout skips onDraw by default, so the bar would never be painted without this.
        this.setWillNotDraw(false);
        this.mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int left = 0;
        this.mRect.top = 0;
        this.mRect.bottom = this.getHeight();
        // used part in red, the rest in green
        final int redRight = (int)(width * this.mRedRatio);
        if (redRight > 0) {
            this.mRect.left = 0;
            this.mRect.right = redRight;
            this.mPaint.setColor(0xFFFF8080);
            canvas.drawRect(this.mRect, this.mPaint);
            width -= redRight;
            left = redRight;
        }
        final int right = width + left;
        // Skipped when the red part already covers the full width, for example at ratio 1.
        if (left < right) {
            this.mRect.left = left;
            this.mRect.right = right;
            this.mPaint.setColor(0xFF80FF80);
            canvas.drawRect(this.mRect, this.mPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * 100 total with 40 available gives a ratio of 0.6. total must be nonzero; a zero total gives
     * NaN or infinity.
     */
    public void setRatios(final long total, final long available) {
        // Only stores the ratio; this method does not request a redraw, so the new value appears
        // on the next draw.
        this.mRedRatio = (total - available) / (float)total;
    }

    public void setSizeTexts(final String total, final String available) {
        this.mTotalSizeTextView.setText("Total Size : " + total);
        this.mAvailSizeTextView.setText("Available : " + available);
    }
}
