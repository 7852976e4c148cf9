/*
 * A settings button that first reveals a gear icon by sliding and spinning it in from the left,
 * and on a second tap opens the settings screen. The icon starts GONE: a first click shows it
 * through animateVisibility(true), and later clicks launch the settings activity. A single delayed
 * handler message, what 22, hides the icon again. It is queued after the show animation, or after
 * a settings launch when auto-close is on. Every path that shows, hides or detaches removes
 * pending copies first, so only one timer is live. Show and hide progress is reported through the
 * ExpListener given to setListener.
 */
package com.pridelin.calculate.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.listeners.Enableable;
import com.pridelin.calculate.activitys.SettingActivity;
import com.pridelin.calculate.svg.SvgLoader;

public class MySettingView extends RelativeLayout {
    private View expView;
    private AnimationSet animSet;
    /**
     * Read when the hide timer fires: a null or disabled status gives an animated hide, and an
     * enabled one gives an instant hide.
     */
    private Enableable activityStatus;
    /**
     * Horizontal travel of the slide, recomputed on every onMeasure; it is 0 until the first
     * measure pass, so an animation before then does not move the icon.
     */
    private int slideDistance;
    private MyRelativeLayout.ExpListener listener;
    ImageView icon;
    private Rect bounds = new Rect();
    private int iconTopOffset;
    int iconSize = 0;
    private int touchSize;
    private int padding;

    public MySettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        // Icon edge in pixels from 24sp, so it follows the user's font scale; onMeasure reuses it
        // for the slide distance.
        iconSize = CalcUtils.spToPx(context, 24);
        LayoutParams lp = new LayoutParams(iconSize, iconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(icon, lp);
        SvgLoader.loadSvgWithColors(context, icon, R.raw.ic_settings_24px, Color.BLACK, Color.WHITE, iconSize, iconSize);
        padding = CalcUtils.dpToPxScaled(context, 4);
        touchSize = CalcUtils.dpToPxScaled(context, 44);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only reveals the icon; the settings screen opens only when the
                // icon is already visible.
                if (icon.getVisibility() == GONE) {
                    icon.setVisibility(VISIBLE);
                    animateVisibility(true);
                } else {
                    // Drops the pending hide so it cannot fire while settings is opening; with
                    // auto-close on it is queued again below with a 3300 ms delay.
                    handler.removeMessages(22);
                    SettingActivity.start(getContext());
                    // 如果是自动关闭，则开启计划
                    if (CalcUtils.isAutoClose(getContext())) {
                        handler.sendEmptyMessageDelayed(22, 3300);
                    }
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the view, so handleMessage can change the
     * icon and call the listener directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 22: {
                    // Without an enabled activity status the icon fades and slides out; otherwise
                    // it vanishes at once and the listener gets onExpandChanged(false).
                    if (activityStatus == null || !activityStatus.isEnabled()) {
                        animateVisibility(false);
                        break;
                    }
                    handler.removeMessages(22);
                    icon.setVisibility(GONE);
                    if (listener != null) {
                        listener.onExpandChanged(false);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Every call first cancels a running set and removes the pending hide, so repeated show or
     * hide calls restart cleanly instead of stacking animations or timers.
     */
    private void animateVisibility(boolean toVisible) {
        if (toVisible) {
            icon.setVisibility(VISIBLE);
        }
        if (animSet != null) {
            animSet.cancel();
        }

        if (handler.hasMessages(22)) {
            handler.removeMessages(22);
        }
        // Showing takes 500 ms and hiding 300 ms; the auto-hide delay below adds 3000 ms, so a
        // shown icon stays about 3 s after its animation ends.
        int duration = toVisible ? 500 : 300;
        animSet = new AnimationSet(false);
        TranslateAnimation transAnim;
        if (toVisible) {
            // Showing moves from -slideDistance to the laid-out spot; hiding moves the other way
            // and also fades from opaque to transparent.
            transAnim = new TranslateAnimation(-slideDistance, 0, 0, 0);
        } else {
            transAnim = new TranslateAnimation(0, -slideDistance, 0, 0);

            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(duration);
            animSet.addAnimation(anim);
        }
        animSet.addAnimation(transAnim);
        transAnim.setDuration(duration);
        // Rotation runs beside the view animation: showing spins from -27 to 180 degrees and
        // hiding from 0 to -207, the same 207-degree sweep in the other direction. It is not part
        // of animSet, so the listener below starts it and stops it with the set.
        ObjectAnimator iconAnim = ObjectAnimator.ofFloat(icon, "rotation", toVisible ? -27 : 0, toVisible ? 180 : -207);
        iconAnim.setDuration(duration);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onToggle(toVisible);
                }
                iconAnim.start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onHidden(toVisible);
                }
                // Cancelled here so the rotation also stops when a later call cuts the set short.
                iconAnim.cancel();
                // Only a hide makes the icon GONE, and only after the fade, so the exit stays
                // visible.
                if (!toVisible) {
                    icon.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        icon.startAnimation(animSet);

        if (toVisible && CalcUtils.isAutoClose(getContext())) {
            handler.sendEmptyMessageDelayed(22, duration + 3000);
        }
    }

    public void setListener(MyRelativeLayout.ExpListener listener) {
        this.listener = listener;
    }

    /**
     * Unfocused shows the icon at once. Focused either hides it at once, or with isBgOnly queues
     * the hide message after 3000 ms, which then takes the animated or instant path in
     * handleMessage.
     */
    public void updateIconState(boolean isFocused, boolean isBgOnly) {
        if (!isFocused) {
            handler.removeMessages(22);
            icon.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onExpandChanged(true);
            }
        } else {
            if (isBgOnly) {
                handler.sendEmptyMessageDelayed(22, 3000);
            } else {
                handler.removeMessages(22);
                icon.setVisibility(GONE);
                if (listener != null) {
                    listener.onExpandChanged(false);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the timer keeps a hide from running on a view that has left the window.
        handler.removeMessages(22);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Half the width, minus half the icon, plus one icon is the distance from a centred icon
        // to fully past the left edge. Example: width 200 and icon 48 give 100 - 24 + 48 = 124 px.
        this.slideDistance = getMeasuredWidth() / 2 - iconSize / 2 + iconSize;
        this.iconTopOffset = getMeasuredHeight() / 2 - iconSize / 2;
    }

    public void setActivityStatus(Enableable calculatorActivity) {
        this.activityStatus = calculatorActivity;
    }

    public void setExpView(View view) {
        this.expView = view;
    }

}
