/*
 * A plain View that adds no behavior of its own and is built from layout attributes.
 */
package com.pridelin.calculate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DiverView extends View {

    public DiverView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
