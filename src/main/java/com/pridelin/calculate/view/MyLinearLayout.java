/*
 * Draws a key area two keys wide as a vertical gradient and darkens it while pressed. onMeasure
 * sizes it as two key widths plus 1px. onLayout places its children left to right, giving each
 * DiverView 1px and every other child one key width. MyKebordView drives setPressedState during
 * touches, and setBgStatus can clear the background, after which press states are ignored.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;

public class MyLinearLayout extends LinearLayout {
    private GradientDrawable normalDrawable;
    private LayerDrawable pressedDrawable;
    private int defaultColor = Color.parseColor("#202020");
    private int startColor;
    private int endColor;
    private boolean bgCleared = false;

    public MyLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads colors 0 and 1 of the MyButtonView attributes as the gradient's top and bottom,
        // falling back to #202020.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.MyButtonView);
        this.startColor = attributes.getColor(0, this.defaultColor);
        this.endColor = attributes.getColor(1, this.defaultColor);
        attributes.recycle();
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{this.startColor, this.endColor});
        setBackgroundDrawable(gradientDrawable);
        this.normalDrawable = gradientDrawable;
        // The pressed look lays black at alpha 0x1A, about 10%, over the same gradient object.
        this.pressedDrawable = new LayerDrawable(new Drawable[]{this.normalDrawable, new ColorDrawable(Color.parseColor("#1A000000"))});
    }

    /**
     * Each faded release builds a new transition from the pressed look to the normal look over
     * 200ms.
     */
    private void startReleaseTransition() {
        if (this.normalDrawable != null && this.pressedDrawable != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{this.pressedDrawable, this.normalDrawable});
            transitionDrawable.startTransition(200);
            setBackgroundDrawable(transitionDrawable);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Replaces the positions from super.onLayout. With a key width of 267, the children span
        // 0–267, 267–268 for a divider and 268–535, which fills the 2 × 267 + 1 width from
        // onMeasure.
        int keyWidth = MyKebordView.getKeyWidth(getContext());
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            int width;
            if (childAt instanceof DiverView) {
                width = 1;
            } else {
                width = keyWidth;
            }
            int right = left + width;
            childAt.layout(left, 0, right, b - t);
            left = right;
        }
    }

    /**
     * Ignores the parent's specs and always takes two key widths plus 1px by one key height.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int keyWidth = MyKebordView.getKeyWidth(getContext());
        int keySize = MyKebordView.getKeySize(getContext(), MyAppliction.getInstance().isFitHeight());
        setMeasuredDimension((keyWidth * 2) + 1, keySize);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure((keyWidth * 2) + 1, keySize);
        }
    }

    public void setBgStatus(boolean cleared) {
        // The flag is cleared before the else branch, so setPressedState is not blocked while it
        // restores the normal gradient.
        this.bgCleared = cleared;
        if (cleared) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setPressedState(false, false);
        }
    }

    public void setPressedState(boolean pressed, boolean fade) {
        if (!this.bgCleared && this.normalDrawable != null && this.pressedDrawable != null) {
            if (pressed) {
                setBackgroundDrawable(this.pressedDrawable);
            } else if (fade) {
                startReleaseTransition();
            } else {
                setBackgroundDrawable(this.normalDrawable);
            }
        }
    }
}
