/*
 * Both paints use one stroke width from a dimension resource. onDraw fits the largest square
 * inside the padding, centres it, and draws a full grey ring. The done part goes on top as a
 * round-capped arc whose sweep is proportional to the stored percentage.
 */
package com.lanmetro.base.ui.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanmetro.base.ui.R;

/**
 * Ring showing a percentage: a grey track with the done part drawn as an arc clockwise from the
 * top.
 */
public class QBU_ProgressArcView extends View {
    private static final int MAX_PROGRESS = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private int mProgress = 0;

    public QBU_ProgressArcView(Context context) {
        this(context, null);
    }

    public QBU_ProgressArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = context.getResources().getDimension(R.dimen.qbu_progress_arc_width);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.qbu_progress_arc_track));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.qbu_progress_arc_progress));
    }

    /**
     * Percent done; values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0. invalidate schedules
        // a redraw.
        mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mTrackPaint.getStrokeWidth() / 2;
        // The arc is drawn in a square whose side is the smaller padded dimension. A 200×120 view
        // with no padding gives a 120px square starting 40px from the left.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // The stroke is centred on the oval's outline, so the bounds shrink by half the stroke
        // width to keep the ring inside the square.
        mArcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mArcBounds, 0, 360, false, mTrackPaint);
        // At 0 only the track is drawn.
        if (mProgress > 0) {
            // -90° starts the arc at the top, and a positive sweep runs clockwise. Progress 25
            // gives 360 × 25 / 100 = 90°.
            canvas.drawArc(mArcBounds, -90, 360f * mProgress / MAX_PROGRESS, false, mProgressPaint);
        }
    }
}
