/*
 * Arranges the calculator's upper area. After normal RelativeLayout layout, it moves the
 * expression panel so its bottom sits one display text height above this view's bottom, and hides
 * the panel when too little room remains. onFinishInflate connects the setting view through
 * ExpListener: onToggle animates the panel's left margin between 4dp and 44dp while fading a
 * shadow, and onExpandChanged jumps straight to the end state. The animation fields are shared, so
 * a new toggle cancels any margin or shadow animation still running. On API 19 and 20, onMeasure
 * extends the height by the status bar once.
 */
package com.pridelin.calculate.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;

public class MyRelativeLayout extends RelativeLayout {
    private View expView;
    private DisplayExpView showExpView;
    private MySettingView settingView;
    boolean isLandscape = false;
    private View shadowView;
    /**
     * Limits the status-bar height adjustment in onMeasure to a single time.
     */
    private boolean adjusted = false;
    private int offset = 0;
    /**
     * Smallest room, 24dp in landscape or 30dp in portrait, below which layoutExpView hides the
     * panel.
     */
    private int minExpHeight = 0;
    private Animation marginAnimation;
    private ObjectAnimator shadowAnimation;
    /**
     * Resting left margins of the panel, 4dp collapsed and 44dp expanded, which are also the ends
     * the animations use.
     */
    private int collapsedMargin;
    private int expandedMargin;
    private int statusBarHeight;

    /**
     * Callbacks sent by the setting view. This layout acts on onToggle and onExpandChanged and
     * leaves onHidden empty.
     */
    public interface ExpListener {
        void onExpandChanged(boolean expanded);

        void onHidden(boolean visible);

        void onToggle(boolean expand);
    }

    public MyRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.isLandscape = CalcUtils.isLandscape(context);
        this.minExpHeight = CalcUtils.dpToPxScaled(context, this.isLandscape ? 24.0f : 30.0f);
        this.collapsedMargin = CalcUtils.dpToPxScaled(context, 4.0f);
        this.expandedMargin = CalcUtils.dpToPxScaled(context, 44.0f);
        this.statusBarHeight = CalcUtils.getStatusBarHeight(context);
    }

    private void layoutExpView(int left, int right, int textHeight) {
        // The panel's bottom edge sits textHeight above the measured bottom. If
        // the space left is under minExpHeight (24dp landscape, 30dp portrait), the panel is
        // hidden and the app flag cleared, and landscape also hides the setting view. For example,
        // 600 - 500 = 100 ≥ 90 shows it with its bottom at 100.
        int bottom = getMeasuredHeight() - textHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            // Only the expression panel is moved; the other children keep the positions from
            // super.onLayout.
            if (childAt.getId() == R.id.rl_exp) {
                if (bottom < this.minExpHeight) {
                    childAt.setVisibility(View.GONE);
                    // The app-wide flag is updated to match the panel's visibility on every
                    // layout.
                    MyAppliction.getInstance().setExpVisible(false);
                    if (this.isLandscape) {
                        this.settingView.setVisibility(View.GONE);
                    }
                } else {
                    MyAppliction.getInstance().setExpVisible(true);
                    childAt.setVisibility(View.VISIBLE);
                    int top = bottom - childAt.getMeasuredHeight();
                    LayoutParams layoutParams = (LayoutParams) childAt.getLayoutParams();
                    // Horizontal placement comes from the panel's own margins, not from the left
                    // argument.
                    childAt.layout(layoutParams.leftMargin, top, right - layoutParams.rightMargin, bottom);
                }
            }
        }
    }

    private int getTextHeigh() {
        return DisplayView.getDefaultHeight(getContext());
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.settingView = (MySettingView) findViewById(R.id.rl_setting);
        this.expView = findViewById(R.id.rl_exp);
        this.settingView.setExpView(this.expView);
        this.showExpView = (DisplayExpView) findViewById(R.id.tv_show_exp);
        this.shadowView = findViewById(R.id.view_shadow);
        // The shadow starts fully transparent, matching the collapsed state.
        this.shadowView.setAlpha(0.0f);
        this.settingView.setListener(new ExpListener() {
            public void onToggle(boolean expand) {
                if (expand) {
                    MyRelativeLayout.this.animateExpand();
                } else {
                    MyRelativeLayout.this.animateCollapse();
                }
            }

            public void onHidden(boolean visible) {
            }

            public void onExpandChanged(boolean expanded) {
                ((LayoutParams) MyRelativeLayout.this.expView.getLayoutParams()).leftMargin = expanded ? MyRelativeLayout.this.expandedMargin : MyRelativeLayout.this.collapsedMargin;
                MyRelativeLayout.this.expView.requestLayout();
                MyRelativeLayout.this.shadowView.setAlpha(expanded ? 1.0f : 0.0f);
            }
        });
    }

    private void animateExpand() {
        // Cancelling first keeps two margin animations from writing the same layout params.
        if (this.marginAnimation != null) {
            this.marginAnimation.cancel();
        }
        final int fromMargin = CalcUtils.dpToPxScaled(getContext(), 4.0f);
        final int toMargin = CalcUtils.dpToPxScaled(getContext(), 44.0f);
        this.marginAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime != 0.0f) {
                    int margin;
                    if (interpolatedTime == 1.0f) {
                        margin = toMargin;
                    } else {
                        // The margin moves from fromMargin to toMargin along interpolatedTime. For
                        // example, with 12px and 132px, 0.5 gives 72. Skipping 0 leaves the margin
                        // untouched on the first frame.
                        margin = (int) ((toMargin - fromMargin) * interpolatedTime + fromMargin);
                    }
                    // Clamps at the end margin and stops the animation.
                    if (margin >= toMargin) {
                        margin = toMargin;
                        MyRelativeLayout.this.marginAnimation.cancel();
                    }
                    ((LayoutParams) MyRelativeLayout.this.expView.getLayoutParams()).leftMargin = margin;
                    MyRelativeLayout.this.expView.requestLayout();
                }
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        // The shadow fades in over 400ms while the margin moves over 500ms. Only one fade runs.
        if (this.shadowAnimation != null) {
            this.shadowAnimation.cancel();
        }
        this.shadowAnimation = ObjectAnimator.ofFloat(this.shadowView, "alpha", 0.0f, 1.0f);
        this.shadowAnimation.setDuration(400);
        // Each frame writes the real margin to the layout params, so the panel keeps its final
        // position after the animation ends.
        this.marginAnimation.setFillAfter(true);
        this.marginAnimation.setRepeatCount(0);
        this.marginAnimation.setDuration(500);
        // Each frame of this animation on the panel calls applyTransformation, which moves the
        // margin and requests a new layout.
        this.expView.startAnimation(this.marginAnimation);
        this.shadowAnimation.start();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The text height is read before the standard layout runs, and layoutExpView then
        // overrides the panel's position.
        int textHeigh = getTextHeigh();
        super.onLayout(changed, l, t, r, b);
        layoutExpView(l, r, textHeigh);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight() stays 0 until the first layout, so the adjustment waits for a later measure.
        // The flag stops the height from growing by the bar on every pass.
        if (getHeight() != 0) {
            if (!this.adjusted) {
                // Translucent status bar on KitKat: extend the layout below it
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                    int barHeight = CalcUtils.getStatusBarHeightInternal(getContext());
                    getLayoutParams().height = getHeight() + barHeight;
                    // Top padding keeps the content below the status bar.
                    setPadding(0, barHeight, 0, 0);
                }
                this.adjusted = true;
            }
        }
    }

    /**
     * Mirrors animateExpand, moving from 44dp back to 4dp over 300ms after cancelling any running
     * margin animation.
     */
    private void animateCollapse() {
        if (this.marginAnimation != null) {
            this.marginAnimation.cancel();
        }
        final int fromMargin = CalcUtils.dpToPxScaled(getContext(), 44.0f);
        final int toMargin = CalcUtils.dpToPxScaled(getContext(), 4.0f);
        this.marginAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime != 0.0f) {
                    int margin;
                    if (interpolatedTime == 1.0f) {
                        margin = toMargin;
                    } else {
                        // The margin moves from fromMargin to toMargin along interpolatedTime. For
                        // example, with 132px and 12px, 0.5 gives 72; the last frame, 1, sets
                        // toMargin directly.
                        margin = (int) (fromMargin - (fromMargin - toMargin) * interpolatedTime);
                    }
                    // Clamps at the end margin and stops the animation.
                    if (margin <= toMargin) {
                        margin = toMargin;
                        MyRelativeLayout.this.marginAnimation.cancel();
                    }
                    ((LayoutParams) MyRelativeLayout.this.expView.getLayoutParams()).leftMargin = margin;
                    MyRelativeLayout.this.expView.requestLayout();
                }
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        // The shadow fades out over 250ms while the margin moves over 300ms. Only one fade runs.
        if (this.shadowAnimation != null) {
            this.shadowAnimation.cancel();
        }
        this.shadowAnimation = ObjectAnimator.ofFloat(this.shadowView, "alpha", 1.0f, 0.0f);
        this.shadowAnimation.setDuration(250);
        this.marginAnimation.setFillAfter(true);
        this.marginAnimation.setDuration(300);
        this.expView.startAnimation(this.marginAnimation);
        this.shadowAnimation.start();
    }
}
