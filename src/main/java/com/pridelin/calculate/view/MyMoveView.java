/*
 * Draws a copy or paste bubble holding a label, with a triangular arrow above or below it that
 * slides along x. The constructor reads the arrow direction and paste mode from attributes.
 * onFinishInflate picks the label by mode and derives the arrow's x range from the label's text
 * width. setPosition clamps the arrow into that range and redraws, and onDraw builds the arrow
 * path. onTouchEvent swaps the arrow paint color and label background between the pressed and
 * normal looks.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;

public class MyMoveView extends RelativeLayout {
    /**
     * Top of the arrow's base for a downward arrow, taken from the copy_heigh dimension. It is 0
     * for an upward arrow.
     */
    private int arrowOffset;
    private int arrowHeight;
    private int arrowSize;
    /**
     * Half the arrow's base, from integer division, so an odd arrowSize such as 45px gives 22.
     */
    private float halfArrow;
    private TextView label;
    private Paint paint;
    private int pressedColor;
    private int normalColor;
    private float touchOffset;
    private boolean isPasteMode;
    int[] location = new int[2];
    Rect bounds = new Rect();
    int pressedState = android.R.attr.state_pressed;
    /**
     * Set on the first MOVE after the label loses its pressed state, so the normal look is applied
     * once per drag. UP and CANCEL clear it.
     */
    boolean moved = false;
    private Path arrowPath;
    private float minX;
    private float maxX;
    private float centerX;

    public MyMoveView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.MyMoveView);
        // The arrowUp field's initializer runs before this constructor body, so the attribute
        // value read here is the one that is kept.
        this.arrowUp = attributes.getBoolean(0, true);
        this.isPasteMode = attributes.getBoolean(1, true);
        attributes.recycle();
        this.normalColor = context.getResources().getColor(R.color.color_copy_bg);
        this.pressedColor = context.getResources().getColor(R.color.color_copy_press_bg);
        this.arrowOffset = this.arrowUp ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.copy_heigh);
        this.paint = new Paint();
        this.paint.setColor(context.getResources().getColor(R.color.color_bg));
        this.paint.setAntiAlias(true);
        // A ViewGroup skips onDraw unless this is cleared, and the arrow is drawn there.
        setWillNotDraw(false);
        this.arrowSize = CalcUtils.dpToPxScaled(context, 16.0f);
        this.arrowHeight = CalcUtils.dpToPxScaled(context, 9.0f);
        this.touchOffset = 0.0f;
        this.halfArrow = this.arrowSize / 2;
        this.arrowPath = new Path();
    }

    /**
     * Reuses one Path on every draw. An upward arrow has its apex at y = 0 and its base at
     * arrowHeight. A downward arrow has its base at arrowOffset and its apex arrowHeight below
     * that.
     */
    private Path buildArrowPath() {
        this.arrowPath.reset();
        if (this.arrowUp) {
            this.arrowPath.moveTo(this.centerX - this.halfArrow, this.arrowHeight);
            this.arrowPath.lineTo(this.centerX, 0.0f);
            this.arrowPath.lineTo(this.centerX + this.halfArrow, this.arrowHeight);
            this.arrowPath.close();
        } else {
            this.arrowPath.moveTo(this.centerX - this.halfArrow, this.arrowOffset);
            this.arrowPath.lineTo(this.centerX, this.arrowHeight + this.arrowOffset);
            this.arrowPath.lineTo(this.centerX + this.halfArrow, this.arrowOffset);
            this.arrowPath.close();
        }
        return this.arrowPath;
    }

    /**
     * Returns false for null or for a state set without state_pressed.
     */
    private boolean containsPressedState(int[] states) {
        if (states != null) {
            for (int i = 0; i < states.length; i++) {
                if (states[i] == this.pressedState) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setPosition(float x) {
        // Clamps to minX first and then to maxX. With a range of 24 to 300, x = 10 gives 24 and x
        // = 500 gives 300; if minX exceeded maxX, the result would be maxX.
        this.centerX = x < this.minX ? this.minX : x;
        this.centerX = this.centerX > this.maxX ? this.maxX : this.centerX;
        invalidate();
    }

    public TextPaint getTextPaint() {
        // Valid only after onFinishInflate has set the label.
        return this.label.getPaint();
    }

    private boolean arrowUp = true;

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super, so the arrow lies over the background.
        canvas.drawPath(buildArrowPath(), this.paint);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.label = (TextView) findViewById(this.isPasteMode ? R.id.tv_paster : R.id.tv_copy);
        // Text width plus two arrow widths. With 100px of text and a 48px arrowSize, this is 196.
        float measureText = this.label.getPaint().measureText(this.label.getText().toString()) + this.arrowSize * 2;
        // In paste mode the arrow ranges from halfArrow to that width, 24 to 196 in the example.
        // In copy mode it ranges from half the width, 98, to the width less the right margin and
        // halfArrow.
        if (this.isPasteMode) {
            this.minX = this.halfArrow;
            this.maxX = measureText;
        } else {
            this.maxX = measureText - getResources().getDimensionPixelOffset(R.dimen.copy_right_margin) - this.halfArrow;
            this.minX = measureText / 2.0f;
        }
        // The arrow starts at the left end of its range.
        this.centerX = this.minX;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Caches this view's screen rectangle at the measured size on every measure pass.
        getLocationOnScreen(this.location);
        this.bounds.left = this.location[0];
        this.bounds.top = this.location[1];
        this.bounds.right = this.bounds.left + getMeasuredWidth();
        this.bounds.bottom = this.bounds.top + getMeasuredHeight();
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Masking with ACTION_MASK drops the pointer-index bits, so secondary pointers map to the
        // same cases.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.paint.setColor(this.pressedColor);
                invalidate();
                this.label.setBackgroundResource(this.isPasteMode ? R.drawable.bg_right_press_btn : R.drawable.bg_single_press_btn);
                break;
            case MotionEvent.ACTION_UP:
                this.moved = false;
                this.paint.setColor(this.normalColor);
                this.label.setBackgroundResource(this.isPasteMode ? R.drawable.bg_right_btn : R.drawable.bg_single_normal_btn);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the label no longer reports pressed, the finger has left it, so the normal
                // look returns.
                if (!this.moved && !containsPressedState(this.label.getDrawableState())) {
                    this.moved = true;
                    this.paint.setColor(this.normalColor);
                    this.label.setBackgroundResource(this.isPasteMode ? R.drawable.bg_right_btn : R.drawable.bg_single_normal_btn);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.moved = false;
                this.paint.setColor(this.normalColor);
                this.label.setBackgroundResource(this.isPasteMode ? R.drawable.bg_right_btn : R.drawable.bg_single_normal_btn);
                invalidate();
                break;
            default:
                break;
        }
        // The parent's handling and return value are kept.
        return super.onTouchEvent(motionEvent);
    }
}
