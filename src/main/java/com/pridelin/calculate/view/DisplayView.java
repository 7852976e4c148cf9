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

    private ValueAnimator animator2;
    private int duration = 2500;

    public DisplayView(Context paramContext, AttributeSet attrs) {
        super(paramContext, attrs);
        // The font is read from assets each time a view is built; the file must exist there or
        // creation throws.
        setTypeface(Typeface.createFromAsset(paramContext.getAssets(), "Roboto-Thin.ttf"));
        initAnimator();
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
    }

    private int alphaColor(int paramInt) {
        return Color.argb(paramInt, 255, 255, 255);
    }

    public static int getDefaultHeight(Context mContext) {
        if (CalcUtils.isLandscape(mContext)) {
            return dpToPx(mContext, 54);
        } else {
            return dpToPx(mContext, 92);
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, e.g. 92 dp at density 2.0 gives 184.
     */
    private static int dpToPx(Context mContext, float dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int heightPixels = mContext.getResources().getDisplayMetrics().heightPixels;
        return (int) (dp * density + 0.5f);
    }

    ValueAnimator.AnimatorUpdateListener animator = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Float alpha = (Float) valueAnimator.getAnimatedValue();
            // The animation runs from 1 to 0 over 150 ms; its final 0 is mapped to 1, so the text
            // fades and then snaps back fully visible.
            setAlpha(alpha.floatValue() == 0 ? 1.0 : alpha.floatValue());
        }
    };

    private void initAnimator() {
        animator2 = ValueAnimator.ofFloat(1.0f, 0);
        animator2.addUpdateListener(animator);
        animator2.setDuration(150);
    }

    /**
     * Maps 0..1 to white with alpha 0..255, e.g. 0.5 gives 127.
     */
    private void setAlpha(double paramDouble) {
        setTextColor(alphaColor((int) (255.0D * paramDouble)));
    }

    /**
     * SPANNABLE bypasses the white reset in setText, so the color stays under this method's
     * control. -1 is opaque white.
     */
    public void setTextAnimated(String paramString, boolean paramBoolean) {
        setText(paramString, BufferType.SPANNABLE);
        // A new animation starts only if none is running; otherwise the color is set straight to
        // white.
        if (paramBoolean && animator2 != null && !animator2.isRunning())
            animator2.start();
        else
            setTextColor(-1);
    }

    /**
     * Width of the trimmed text, 0 when it is empty or whitespace only.
     */
    public int getDisplayWidth() {
        String str = getText().toString().trim();
        return TextUtils.isEmpty(str) ? 0 : (int) getPaint().measureText(str);
    }

    /**
     * Full font height, bottom minus top, or 0 when the text is blank.
     */
    public int getTextHeigh() {
        int i = 0;
        String str = getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            Paint.FontMetrics fm = getPaint().getFontMetrics();
            i = (int) (fm.bottom - fm.top);
        }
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
        Rect localRect = new Rect();
        TextPaint localTextPaint = getPaint();
        String str = getText().toString();
        localTextPaint.getTextBounds(str, 0, str.length(), localRect);
        return localRect.width();
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        Paint paint = new Paint(Color.RED);
        paint.setTextSize(20);
        float f = getHeight() - getTextHeigh();
        float center = getHeight() / 2;
        paramCanvas.drawLine(0, center, getWidth(), center, paint);
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any non-SPANNABLE update resets the color to white, clearing a partly faded color.
        if (type != BufferType.SPANNABLE) {
            setTextColor(Color.WHITE);
        }
        super.setText(text, type);
    }
}
