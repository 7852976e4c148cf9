/*
 * A TextView that shows the calculation result in white Roboto Thin, with a short fade on animated
 * updates. Text set as SPANNABLE keeps its current color, while any other buffer type resets it to
 * white; setTextAnimated relies on this. The measuring methods report the trimmed text's width and
 * font height, which are 0 for empty text. DisplayTouchHandler uses them to place its popup.
 */
package com.pridelin.calculate.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pridelin.calculate.Utils.CalcUtils;

/**
 * 显示计算结果
 */
public class DisplayView extends TextView {

    private ValueAnimator fadeAnimator;
    /**
     * Not read anywhere in this class; the animator's own duration is 150 ms.
     */
    private int duration = 2500;

    public DisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf"));
        initAnimator();
        setWillNotDraw(false);
    }

    private int alphaColor(int alpha) {
        return Color.argb(alpha, 255, 255, 255);
    }

    public static int getDefaultHeight(Context context) {
        if (CalcUtils.isLandscape(context)) {
            // Example: in portrait with a density of 2.625, 92dp becomes 92×2.625+0.5 = 242 px
            // after truncation.
            return dpToPx(context, 54);
        } else {
            return dpToPx(context, 92);
        }
    }

    private static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    ValueAnimator.AnimatorUpdateListener fadeListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Float alpha = (Float) valueAnimator.getAnimatedValue();
            // The literal 1.0 makes the argument a double, so this calls the private
            // setAlpha(double), not View.setAlpha. The final value 0 is mapped to 1.0, so the text
            // ends fully opaque after the fade.
            setAlpha(alpha.floatValue() == 0 ? 1.0 : alpha.floatValue());
        }
    };

    private void initAnimator() {
        // The fade runs from opaque to transparent in 150 ms.
        fadeAnimator = ValueAnimator.ofFloat(1.0f, 0);
        fadeAnimator.addUpdateListener(fadeListener);
        fadeAnimator.setDuration(150);
    }

    private void setAlpha(double alpha) {
        // The text color is set to white with the given opacity; for example, 0.5 gives alpha
        // (int)127.5 = 127.
        setTextColor(alphaColor((int) (255.0D * alpha)));
    }

    /**
     * SPANNABLE bypasses the white reset in setText, so the color stays under this method's
     * control.
     */
    public void setTextAnimated(String text, boolean animate) {
        setText(text, BufferType.SPANNABLE);
        // The fade starts only when requested and not already running. In every other case the
        // color is reset to white directly.
        if (animate && fadeAnimator != null && !fadeAnimator.isRunning())
            fadeAnimator.start();
        else
            setTextColor(Color.WHITE);
    }

    public int getDisplayWidth() {
        String str = getText().toString().trim();
        // The text is trimmed before measuring, so surrounding spaces do not count.
        return TextUtils.isEmpty(str) ? 0 : (int) getPaint().measureText(str);
    }

    public int getTextHeigh() {
        int i = 0;
        String str = getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            Paint.FontMetrics fm = getPaint().getFontMetrics();
            i = (int) (fm.bottom - fm.top);
        }
        // The height is bottom minus top of the font metrics, which is larger than the glyph ink
        // height.
        return i;
    }

    public int getTextHeigh2() {
        int i = 0;
        String str = getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            Paint.FontMetrics fm = getPaint().getFontMetrics();
            i = (int) (fm.bottom - fm.top);
        }
        return i;
    }

    public int getTextWidth() {
        Rect bounds = new Rect();
        TextPaint paint = getPaint();
        String str = getText().toString();
        paint.getTextBounds(str, 0, str.length(), bounds);
        // This is the tight ink bounds of the untrimmed text, unlike getDisplayWidth, which uses
        // the advance width of the trimmed text.
        return bounds.width();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Color.RED);
        paint.setTextSize(20);
        float center = getHeight() / 2;
        canvas.drawLine(0, center, getWidth(), center, paint);
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // Non-spannable text resets the color to white, undoing any fade state left from
        // setTextAnimated.
        if (type != BufferType.SPANNABLE) {
            setTextColor(Color.WHITE);
        }
        super.setText(text, type);
    }
}
