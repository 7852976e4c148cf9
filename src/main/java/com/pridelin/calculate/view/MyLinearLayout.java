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

/**
 * Two-key-wide group, such as the zero key, drawn with a gradient and a pressed overlay.
 */
public class MyLinearLayout extends LinearLayout {
    private GradientDrawable normalDrawable;
    private LayerDrawable pressedDrawable;
    private int defaultColor = Color.parseColor("#202020");
    private int startColor;
    private int endColor;
    private boolean bgCleared = false;

    public MyLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reuses the MyButtonView attributes. Index 0 is the top color and index 1 the bottom
        // color, and both fall back to #202020.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.MyButtonView);
        this.startColor = obtainStyledAttributes.getColor(0, this.defaultColor);
        this.endColor = obtainStyledAttributes.getColor(1, this.defaultColor);
        obtainStyledAttributes.recycle();
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{this.startColor, this.endColor});
        setBackgroundDrawable(gradientDrawable);
        this.normalDrawable = gradientDrawable;
        // The pressed look is the gradient under black at alpha 0x1A, which is 26/255 or about
        // 10%.
        this.pressedDrawable = new LayerDrawable(new Drawable[]{this.normalDrawable, new ColorDrawable(Color.parseColor("#1A000000"))});
    }

    private void startReleaseTransition() {
        if (this.normalDrawable != null && this.pressedDrawable != null) {
            // Fades from pressed to normal over 200ms. A new TransitionDrawable is built for each
            // release.
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{this.pressedDrawable, this.normalDrawable});
            transitionDrawable.startTransition(200);
            setBackgroundDrawable(transitionDrawable);
        }
    }

    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // Replaces the positions from super with children placed side by side: each key is
        // keyWidth wide and a DiverView is 1px. For example, keyWidth 267 gives key 0–267, divider
        // 267–268 and key 268–535.
        int keyWidth = MyKebordView.getKeyWidth(getContext());
        int left = 0;
        for (int i5 = 0; i5 < getChildCount(); i5++) {
            View childAt = getChildAt(i5);
            int width;
            if (childAt instanceof DiverView) {
                width = 1;
            } else {
                width = keyWidth;
            }
            int right = left + width;
            childAt.layout(left, 0, right, i4 - i2);
            left = right;
        }
    }

    protected void onMeasure(int i, int i2) {
        int keyWidth = MyKebordView.getKeyWidth(getContext());
        int keySize = MyKebordView.getKeySize(getContext(), MyAppliction.getInstance().isFitHeight());
        // Two keys plus a 1px divider, which matches the sum laid out in onLayout for a key,
        // divider, key row.
        setMeasuredDimension((keyWidth * 2) + 1, keySize);
        for (int i3 = 0; i3 < getChildCount(); i3++) {
            getChildAt(i3).measure((keyWidth * 2) + 1, keySize);
        }
    }

    public void setBgStatus(boolean z) {
        boolean z2 = z;
        this.bgCleared = z2;
        // While cleared, setPressedState does nothing and the background stays transparent.
        // Passing false restores the normal gradient.
        if (z2) {
            setBackgroundColor(0);
        } else {
            setPressedState(false, false);
        }
    }

    public void setPressedState(boolean z, boolean z2) {
        if (!this.bgCleared && this.normalDrawable != null && this.pressedDrawable != null) {
            if (z) {
                setBackgroundDrawable(this.pressedDrawable);
                return;
            } else if (z2) {
                startReleaseTransition();
                return;
            } else {
                setBackgroundDrawable(this.normalDrawable);
                return;
            }
        }
    }
}
