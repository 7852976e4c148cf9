/*
 * A calculator key that draws a vertical gradient background and an SVG icon sized for the key.
 * The styleable attributes at indexes 0 to 3 give the start color, end color, icon resource and
 * initial hidden flag. setPressedState switches between the plain gradient, a gradient under a
 * translucent black overlay, and a 200 ms fade from the overlay back to the plain gradient. The
 * size always comes from MyKebordView's key width and key size for the current keyboard mode, and
 * the measure specs are ignored. Icons load either from the attribute via loadSvg or from setSvg.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.svg.SvgLoader;

public class MyButtonView extends ImageView {
    private int defaultColor = 0xff202020;
    private int startColor = defaultColor;
    private int endColor = defaultColor;
    /**
     * The default is -1 when no icon attribute is given, so loadSvg skips it because it needs an
     * id greater than 0.
     */
    private int svgRes = -1;
    private String text = "";
    private int size;
    private int defaultSize;
    private boolean hidden = false;
    int width;
    private LayerDrawable layerDrawable;
    private GradientDrawable gradient;

    public MyButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyButtonView);
        startColor = ta.getColor(0, startColor);
        endColor = ta.getColor(1, defaultColor);
        // The attribute is read into a local variable, so it only chooses the first background;
        // the hidden field stays false.
        boolean hidden = ta.getBoolean(3, false);
        svgRes = ta.getResourceId(2, -1);
        ta.recycle();
        // The icon is 36dp by default. setSvg switches to 44dp for three inverse hyperbolic icons
        // and back to this default for all others.
        size = CalcUtils.dpToPxScaled(context, 36);
        defaultSize = size;
        width = MyKebordView.getKeyWidth(context);
        int[] colors = new int[]{startColor, endColor};
        gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // The second layer is a translucent black overlay drawn over the gradient to darken it
        // while pressed.
        Drawable[] layers = new Drawable[]{gradient, new ColorDrawable(Color.parseColor("#1A000000"))};
        layerDrawable = new LayerDrawable(layers);
        if (!hidden) setBackgroundDrawable(gradient);
        else setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }


    private void startTransition(){
        if (gradient != null && layerDrawable != null) {
            // The transition starts on the overlay and fades to the plain gradient over 200 ms.
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{layerDrawable, gradient});
            transition.startTransition(200);
            setBackgroundDrawable(transition);
        }
    }

    public void loadSvg(){
        if (svgRes > 0) {
            SvgLoader.loadSvgWithColors(getContext(), this, svgRes, Color.BLACK, Color.BLACK, size, size);
        }
    }

    public void setHidden(boolean hidden) {
        // The field is stored inverted. setHidden(true) leaves it false and restores the gradient,
        // while setHidden(false) makes the background transparent. After that, setPressedState
        // returns early until this method is called again.
        this.hidden = !hidden;
        if (this.hidden) setBackgroundColor(Color.TRANSPARENT);
        else setPressedState(false, false);
    }



    public void setPressedState(boolean pressed, boolean hover) {
        // While hidden is true, press and hover states do not change the background.
        if (hidden) return;
        if (gradient != null && layerDrawable != null) {
            if (pressed) {
                setBackgroundDrawable(layerDrawable);
            } else if (hover) {
                startTransition();
            } else {
                setBackgroundDrawable(gradient);
            }
        }
    }

    public int getSvg() {
        return svgRes;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setTextSize(CalcUtils.dpToPxScaled(getContext(), 16));
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        // Both the width and the height come from MyKebordView, so the layout's measure specs have
        // no effect.
        setMeasuredDimension(MyKebordView.getKeyWidth(getContext()), MyKebordView.getKeySize(getContext(), MyAppliction.getInstance().getKeyboardMode()));
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setSvg(int id) {

        if (id == R.raw.sinh_minus_1_x_keyboard_44px
                || id == R.raw.cosh_minus_1_x_keyboard_44px
                || id == R.raw.tanh_minus_1_x_keyboard_44px){
            size = CalcUtils.dpToPxScaled(getContext(), 44);
        }else {
            size = defaultSize;
        }

        SvgLoader.loadSvgWithColors(getContext(), this, id, Color.BLACK, Color.BLACK, size, size);
        // The id is recorded after loading, so a later loadSvg reloads this icon at the current
        // size.
        svgRes = id;
    }

    public void setSvgNoLoad(int id) {
        // The id is recorded without drawing; the icon appears only when loadSvg is called and the
        // id is greater than 0.
        this.svgRes = id;
    }
}
