/*
 * View that draws a grey 270-degree track, a front arc over it covering progress/max of that
 * sweep, and the text progress/max in the middle. setMax and setProgress store their value and
 * call invalidate so that onDraw repaints with it.
 */
package com.garvavel.today.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garvavel.today.R;

/**
 * An arc of 270 degrees, filled in proportion to progress against max, with progress/max inside.
 */
public class CustomProgress extends View {
    private static final float SWEEP = 270;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax;
    private int mProgress;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 12dp, converted to pixels by the display density.
        mArcPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = mArcPaint.getStrokeWidth();
        // The stroke is centred on the arc's path, so subtracting one full stroke width keeps the
        // arc inside the view. The oval is a square sized by the shorter side.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2;
        // For a 200 x 300 px view with a 24 px stroke: size is 176, left is 12, and the oval spans
        // 12..188 on both axes. It is centred horizontally and placed against the top edge.
        mOval.set(left, stroke / 2, left + size, stroke / 2 + size);
        mArcPaint.setColor(getResources().getColor(R.color.arc_back));
        // Angles run clockwise from three o'clock. Starting at 135 degrees and sweeping 270 ends
        // at 45, which leaves the gap at the bottom.
        canvas.drawArc(mOval, 135, SWEEP, false, mArcPaint);
        // Guards the division below; with max 0 only the track and the text are drawn.
        if (mMax > 0) {
            mArcPaint.setColor(getResources().getColor(R.color.arc_front));
            // Progress is clamped to max. With max 10, progress 5 sweeps 135 degrees and progress
            // 15 sweeps the full 270. The float SWEEP keeps the arithmetic fractional.
            canvas.drawArc(mOval, 135, SWEEP * Math.min(mProgress, mMax) / mMax, false, mArcPaint);
        }
        // The text shows the unclamped progress, for example 15/10. Lifting the baseline by a
        // third of the text size roughly centres the digits vertically in the oval.
        canvas.drawText(mProgress + "/" + mMax, getWidth() / 2f, mOval.centerY() + mTextPaint.getTextSize() / 3, mTextPaint);
    }
}
