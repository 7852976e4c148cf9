/*
 * Span that sets an absolute size, in px or dip, and raises the baseline by half the font ascent;
 * it is otherwise like LogxSpan but keeps the text colour.
 */
package com.pridelin.calculate.Utils;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

public class MySpan extends AbsoluteSizeSpan implements ParcelableSpan {

    public MySpan(int size, boolean dip) {
        super(size, dip);
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    }


    protected MySpan(Parcel dest) {
        super(dest);
    }

    public static final Creator<MySpan> CREATOR = new Creator<MySpan>() {
        @Override
        public MySpan createFromParcel(Parcel source) {
            return new MySpan(source);
        }

        @Override
        public MySpan[] newArray(int size) {
            return new MySpan[size];
        }
    };

    @Override
    public void updateDrawState(TextPaint ds) {
        // Example: an ascent of -30 shifts the baseline up 15 px; the shift uses the paint's size
        // before super resizes it.
        ds.baselineShift -= (int) (ds.ascent()/2.0f);
        super.updateDrawState(ds);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        // Same shift while measuring, so line height accounts for the raised text.
        ds.baselineShift -= (int) (ds.ascent()/2.0f);
        super.updateMeasureState(ds);
    }
}
