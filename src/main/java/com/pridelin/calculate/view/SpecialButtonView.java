/*
 * A button that draws a black rectangular border inside its bounds; the border grows when the
 * button is selected and shrinks when it is deselected. setSelect records the new state and posts
 * strokeAnimator. Each run of the runnable steps currentStrokeWidth by one pixel and posts itself
 * again until the limit is reached, and onDraw strokes the rectangle with the paint's current
 * width. Detaching sets a flag and removes the runnable, so no step runs on a view that has left
 * the window.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.pridelin.calculate.Utils.CalcUtils;

public class SpecialButtonView extends MyButtonView {
    private Paint strokePaint;
    private boolean selected;
    /**
     * Border limit: 1 scaled dp in landscape and 2 in portrait, fixed at construction.
     */
    private int maxStrokeWidth;
    private int strokeDelay;
    private int currentStrokeWidth;
    private boolean showBorder = true;
    private boolean detached = false;
    /**
     * Growing example with a limit of 4: runs draw 2, 3 and 4 at 50 ms intervals; the counter then
     * reaches 5, the paint is pinned at 4 and the loop stops. Shrinking from 4 draws 4, 3, 2 and
     * 1, then sets the width to 0 and stops.
     */
    Runnable strokeAnimator = new Runnable() {
        @Override
        public void run() {
            if (!detached) {
                strokePaint.setStrokeWidth(currentStrokeWidth);
                invalidate();

                if (selected) {
                    currentStrokeWidth++;
                    if (currentStrokeWidth <= maxStrokeWidth) {
                        postDelayed(strokeAnimator, 50);
                    } else {
                        strokePaint.setStrokeWidth(maxStrokeWidth);
                        invalidate();
                        removeCallbacks(strokeAnimator);
                    }
                } else {
                    currentStrokeWidth--;
                    if (currentStrokeWidth > 0) {
                        postDelayed(strokeAnimator, strokeDelay);
                    } else {
                        strokePaint.setStrokeWidth(0);
                        invalidate();
                        removeCallbacks(strokeAnimator);
                    }
                }
            }
        }
    };

    public SpecialButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        maxStrokeWidth = CalcUtils.dpToPxScaled(getContext(), CalcUtils.isLandscape(getContext()) ? 1 : 2);
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
        // Shrink steps wait 30 ms on screens of density 2 or more and 50 ms below that; growth
        // always waits 50 ms.
        strokeDelay = (getContext().getResources().getDisplayMetrics().density >= 2) ? 30 : 50;
    }

    public boolean startTransition() {
        return selected;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.detached = true;
        removeCallbacks(strokeAnimator);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn at width 0, which is where a shrink ends.
        if (showBorder && currentStrokeWidth != 0) {
            Rect bound = new Rect(0, 0, getWidth(), getHeight());
            // Each edge is inset by half the stroke, because a stroke straddles its path; this
            // keeps the whole line inside the view.
            canvas.drawRect(bound.left + strokePaint.getStrokeWidth() / 2,
                    bound.top + strokePaint.getStrokeWidth() / 2,
                    bound.right - strokePaint.getStrokeWidth() / 2,
                    bound.bottom - strokePaint.getStrokeWidth() / 2,
                    strokePaint);
        }
    }

    public void setSelect(boolean isSelect) {
        if (selected != isSelect) {
            this.selected = isSelect;

            if (showBorder) {
                // Growth restarts from 2 px and shrinking from the full limit. The runnable is
                // removed before it is posted, so two copies never step the same width.
                currentStrokeWidth = (this.selected ? 2 : maxStrokeWidth);
                removeCallbacks(strokeAnimator);
                post(strokeAnimator);
            } else {
                invalidate();
            }
        }
    }

}
