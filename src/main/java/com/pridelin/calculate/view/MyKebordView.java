/*
 * Lays out a calculator keypad and turns raw touches into key presses and clicks. onMeasure and
 * onLayout stack each direct child as a full-width row one key tall, with the size taken from
 * getKeySize. onInterceptTouchEvent claims every touch, and onTouchEvent stores its raw screen
 * point. dispatchKeyTouch then walks the view tree, hit-testing MyButtonView keys and, when the
 * zero key is not split, a whole MyLinearLayout as one key. A release over the key last recorded
 * goes to the listener from setOnClickListener. setKeyboardMode swaps the ids and icons of four
 * keys found in onFinishInflate, and initKeys loads every icon and sets svgLoaded.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pridelin.calculate.MainActivity;
import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.listeners.SettingsManager;

public class MyKebordView extends LinearLayout {
    /**
     * Set by each constructor and read by the static getKeySize, so fit-height sizing stays off
     * until a keyboard has been built on API 24 or above.
     */
    static boolean isApi24 = false;
    static final long[] VIBRATE_PATTERN = {0L, 15L, 0L, 0L};
    private float touchX;
    private float touchY;
    private Vibrator vibrator;
    /**
     * Id of the key last under the finger on DOWN or MOVE. UP clicks a key only when its id equals
     * this, so sliding onto a key and lifting there clicks that key.
     */
    private int downId;
    private boolean isLandscape = false;
    /**
     * One dp in pixels. It is the inset around the rows in onLayout, and twice it is added to the
     * landscape height in onMeasure.
     */
    private int gap;
    private OnClickListener clickListener;
    private MainActivity activity;
    /**
     * Cap for landscape fit-height keys, 48dp in pixels. The constructor sets it together with
     * isApi24, so getLandscapeKeyHeight is only reached once this holds its value.
     */
    private static int maxKeyHeight;
    private MyButtonView signButton;
    private MyButtonView tempButton;
    private MyLinearLayout zeroLayout;
    private View zeroDivider;
    private MyButtonView zeroButton;
    private MyButtonView percentButton;
    /**
     * False until init has walked the tree. setKeyboardMode uses setSvg once it is true and
     * setSvgNoLoad before then.
     */
    private boolean svgLoaded = false;

    public MyKebordView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        maxKeyHeight = CalcUtils.dpToPxScaled(getContext(), 48.0f);
        isApi24 = Build.VERSION.SDK_INT >= 24;
        this.gap = CalcUtils.dpToPxScaled(getContext(), 1.0f);
        this.isLandscape = CalcUtils.isLandscape(context);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Shares the screen width, less 2dp plus 5px, among 10 columns in landscape or 4 in portrait,
     * using integer division. If 2dp scales to 6px, a 1080px portrait screen gives (1080 - 11) / 4
     * = 267.
     */
    public static int getKeyWidth(Context context) {
        int columns;
        if (CalcUtils.isLandscape(context)) {
            columns = 10;
        } else {
            columns = 4;
        }
        return (context.getResources().getDisplayMetrics().widthPixels - (CalcUtils.dpToPxScaled(context, 2.0f) + 5)) / columns;
    }

    /**
     * Fit-height sizing is used only on API 24+ when fitHeight is set, and then key height comes
     * from screen height. Otherwise landscape keys are a fixed 48dp and portrait keys are square,
     * as tall as they are wide.
     */
    public static int getKeySize(Context context, boolean fitHeight) {
        boolean isLandscape = CalcUtils.isLandscape(context);
        return isApi24 && fitHeight ? isLandscape ? getLandscapeKeyHeight(context) : getKeyHeight(context) : isLandscape ? CalcUtils.dpToPxScaled(context, 48.0f) : getKeyWidth(context);
    }

    /**
     * Sends the pressed state to either key type and leaves any other view as it is. fade selects
     * the animated release.
     */
    private void setKeyPressed(View view, boolean pressed, boolean fade) {
        if (view instanceof MyButtonView) {
            ((MyButtonView) view).setPressedState(pressed, fade);
        } else if (view instanceof MyLinearLayout) {
            ((MyLinearLayout) view).setPressedState(pressed, fade);
        }
    }

    /**
     * Recurses depth-first into every ViewGroup and loads the icon of each MyButtonView found
     * along the way. A ViewGroup child is never treated as a button itself.
     */
    private void init(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                init((ViewGroup) childAt);
            } else if (childAt instanceof MyButtonView) {
                ((MyButtonView) childAt).loadSvg();
                childAt.setSoundEffectsEnabled(true);
            }
        }
        this.svgLoaded = true;
    }

    /**
     * Portrait fit height is the screen height less 58dp, plus 5px, shared among five rows. With a
     * 1920px screen and 58dp as 174px, (1920 - 174 + 5) / 5 = 350.
     */
    private static int getKeyHeight(Context context) {
        return (int) ((context.getResources().getDisplayMetrics().heightPixels - CalcUtils.dpToPxScaled(context, 58.0f) + 5.0f) / 5.0f);
    }

    /**
     * Landscape uses 50dp instead of 58dp and caps the result at maxKeyHeight. With 1080px, 50dp
     * as 150px and a 144px cap, (1080 - 150 + 5) / 5 = 187 is cut to 144.
     */
    private static int getLandscapeKeyHeight(Context context) {
        int height = (int) ((context.getResources().getDisplayMetrics().heightPixels - CalcUtils.dpToPxScaled(context, 50.0f) + 5.0f) / 5.0f);
        if (maxKeyHeight <= height) {
            return maxKeyHeight;
        }
        return height;
    }

    /**
     * Loads the icons of every key below this view. After this call, setKeyboardMode switches
     * icons with setSvg.
     */
    public void initKeys() {
        init(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Finds the six swappable views while they still carry their layout ids. setKeyboardMode later
     * changes those ids, so a lookup by id after a swap would find different views.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.signButton = (MyButtonView) findViewById(R.id.btn_add_sub);
        this.tempButton = (MyButtonView) findViewById(R.id.btn_temp);
        this.zeroLayout = (MyLinearLayout) findViewById(R.id.btn_linear_zero);
        this.zeroDivider = findViewById(R.id.diver_zero);
        this.zeroButton = (MyButtonView) findViewById(R.id.btn_zero);
        this.percentButton = (MyButtonView) findViewById(R.id.btn_percent);
    }

    /**
     * Taking every event here stops the keys from handling touches on their own. Their state
     * changes only through dispatchKeyTouch.
     */
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Places each direct child as a row from x = gap + 1 to r - (gap + 1), stepping down by
     * keySize + 1. With gap 3 and keySize 267, the rows start at y = 4, 272, 540 and so on.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int keySize = getKeySize(getContext(), MyAppliction.getInstance().isFitHeight());
        int left = this.gap + 1;
        int top = left;
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            childAt.layout(left, top, r - (this.gap + 1), top + keySize);
            top += keySize + 1;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);
        int keySize = getKeySize(getContext(), MyAppliction.getInstance().isFitHeight());
        int height;
        // Portrait height is exactly five key rows. Landscape adds twice the gap plus 6px.
        if (CalcUtils.isLandscape(getContext())) {
            height = (keySize * 5) + (this.gap * 2) + 6;
        } else {
            height = keySize * 5;
        }
        setMeasuredDimension(widthSpec, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, keySize);
        }
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Raw screen coordinates are kept because dispatchKeyTouch compares them with each key's
        // getLocationOnScreen position. Returning true keeps the rest of the gesture coming here.
        this.touchX = motionEvent.getRawX();
        this.touchY = motionEvent.getRawY();
        dispatchKeyTouch(this, motionEvent);
        return true;
    }

    public void setActivity(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Call only after onFinishInflate, which fills these fields. The view objects stay in place
     * while their ids move. Click handling goes by id, so with showBack set the zero button acts as
     * sign, tempButton as zero, the sign button as percent and the percent button as delete. The
     * false branch restores every id.
     */
    public void setKeyboardMode(boolean showBack) {
        // With showBack set, the zero layout drops its gradient and ignores press states, the
        // divider shows and the temp key becomes visible.
        this.zeroLayout.setBgStatus(showBack);
        this.zeroDivider.setVisibility(showBack ? View.VISIBLE : View.GONE);
        this.zeroButton.setHidden(showBack);
        this.tempButton.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
        this.tempButton.setHidden(showBack);
        if (showBack) {
            this.zeroButton.setId(R.id.btn_add_sub);
            this.zeroLayout.setId(R.id.id_temp);
            this.tempButton.setId(R.id.btn_linear_zero);
            this.signButton.setId(R.id.btn_percent);
            this.percentButton.setId(R.id.btn_id_delete);
            // Once initKeys has run, icons load immediately through setSvg. Before that they are
            // set with setSvgNoLoad.
            if (this.svgLoaded) {
                this.zeroButton.setSvg(this.isLandscape ? R.raw.plus_minus_x_keyboard_36px : R.raw.signs_y_keyboard_36px);
                this.signButton.setSvg(this.isLandscape ? R.raw.percent_x_keyboard_36px : R.raw.percent_y_keyboard_36px);
                this.percentButton.setSvg(this.isLandscape ? R.raw.ic_x_delete_keyboard_36px : R.raw.ic_y_delete_36px);
                this.tempButton.setSvg(this.isLandscape ? R.raw.keyboard_0_x_36px : R.raw.keyboard_0_y_36px);
            } else {
                this.percentButton.setSvgNoLoad(this.isLandscape ? R.raw.ic_x_delete_keyboard_36px : R.raw.ic_y_delete_36px);
                this.signButton.setSvgNoLoad(this.isLandscape ? R.raw.percent_x_keyboard_36px : R.raw.percent_y_keyboard_36px);
                this.zeroButton.setSvgNoLoad(this.isLandscape ? R.raw.plus_minus_x_keyboard_36px : R.raw.signs_y_keyboard_36px);
                this.tempButton.setSvgNoLoad(this.isLandscape ? R.raw.keyboard_0_x_36px : R.raw.keyboard_0_y_36px);
            }
        } else {
            this.zeroButton.setVisibility(View.GONE);
            this.zeroButton.setVisibility(View.VISIBLE);
            // Restores the layout ids. tempButton keeps its last icon because it is invisible in
            // this mode.
            this.zeroButton.setId(R.id.btn_zero);
            this.zeroLayout.setId(R.id.btn_linear_zero);
            this.tempButton.setId(R.id.btn_temp);
            this.signButton.setId(R.id.btn_add_sub);
            this.percentButton.setId(R.id.btn_percent);
            if (this.svgLoaded) {
                this.signButton.setSvg(this.isLandscape ? R.raw.plus_minus_x_keyboard_36px : R.raw.signs_y_keyboard_36px);
                this.percentButton.setSvg(this.isLandscape ? R.raw.percent_x_keyboard_36px : R.raw.percent_y_keyboard_36px);
                this.zeroButton.setSvg(this.isLandscape ? R.raw.keyboard_0_x_36px : R.raw.keyboard_0_y_36px);
            } else {
                this.signButton.setSvgNoLoad(this.isLandscape ? R.raw.plus_minus_x_keyboard_36px : R.raw.signs_y_keyboard_36px);
                this.percentButton.setSvgNoLoad(this.isLandscape ? R.raw.percent_x_keyboard_36px : R.raw.percent_y_keyboard_36px);
                this.zeroButton.setSvgNoLoad(this.isLandscape ? R.raw.keyboard_0_x_36px : R.raw.keyboard_0_y_36px);
            }
        }
    }

    /**
     * Keeps the listener for key clicks without calling super, so this view registers no click
     * listener of its own. performKeyClick passes the key view to it.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    private void playTouchTone(View view) {
        // A tone plays only when the touch-tone setting is on and setActivity has been called.
        if (SettingsManager.getInstance().isTouchTone() && this.activity != null) {
            this.activity.playKeyTone();
        }
    }

    // Hit-tests the raw touch point against each key and updates its pressed state.
    private void dispatchKeyTouch(ViewGroup viewGroup, MotionEvent motionEvent) {
        Rect rect = new Rect();
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            // When the zero key is not split, its MyLinearLayout is hit-tested as one key. When it
            // is split, the ViewGroup branch below recurses into it, so its inner buttons are
            // tested one by one.
            boolean wholeZeroKey = !MyAppliction.getInstance().isZeroSplit();
            if ((childAt instanceof MyButtonView) || (wholeZeroKey && (childAt instanceof MyLinearLayout))) {
                int[] location = new int[2];
                childAt.getLocationOnScreen(location);
                rect.left = location[0];
                rect.top = location[1];
                rect.right = location[0] + childAt.getWidth();
                rect.bottom = location[1] + childAt.getHeight();
                // Rect.contains treats right and bottom as exclusive, so a point on an edge shared
                // by two keys belongs to the right or lower key.
                if (rect.contains((int) this.touchX, (int) this.touchY)) {
                    // Zeroing the stored point after a hit makes later keys in this walk test
                    // against the screen origin. They are released, so normally only one key acts
                    // per event.
                    this.touchY = 0.0f;
                    this.touchX = 0.0f;
                    switch (motionEvent.getAction()) {
                        // DOWN records the key's id and shows it pressed at once, with no fade.
                        case MotionEvent.ACTION_DOWN:
                            this.downId = childAt.getId();
                            setKeyPressed(childAt, true, false);
                            break;
                        case MotionEvent.ACTION_UP:
                            // The release always fades, but the click and tone follow only if this
                            // is the key recorded by DOWN or MOVE.
                            setKeyPressed(childAt, false, true);
                            if (this.downId == childAt.getId()) {
                                performKeyClick(childAt);
                                playTouchTone(childAt);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // MOVE re-records the id, so sliding onto another key and lifting
                            // there clicks the new key.
                            this.downId = childAt.getId();
                            setKeyPressed(childAt, true, false);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Keys away from the point are released without a fade, which clears the
                    // highlight as the finger slides off.
                    setKeyPressed(childAt, false, false);
                }
            } else if (childAt instanceof ViewGroup) {
                dispatchKeyTouch((ViewGroup) childAt, motionEvent);
            } else if (!wholeZeroKey && (childAt instanceof MyLinearLayout)) {
                dispatchKeyTouch((ViewGroup) childAt, motionEvent);
            }
        }
    }

    private void performKeyClick(View view) {
        if (this.clickListener != null && view != null) {
            this.clickListener.onClick(view);
        }
    }
}
