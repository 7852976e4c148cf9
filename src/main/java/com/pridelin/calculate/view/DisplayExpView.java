/*
 * An EditText used as the formula input box. Measurement is delegated unchanged to EditText.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 显示公式的输入框
 */
public class DisplayExpView extends EditText {

    public DisplayExpView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
