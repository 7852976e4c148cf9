/*
 * Text span that sets an absolute size, in px or dip according to the flag, colours the text red
 * and raises its baseline by half the font ascent. CREATOR rebuilds the span through
 * AbsoluteSizeSpan's Parcel constructor.
 */
package com.pridelin.calculate.Utils;

import android.graphics.Color;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

public class LogxSpan extends AbsoluteSizeSpan implements ParcelableSpan {

    public LogxSpan(int size, boolean dip) {
        super(size, dip);
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    }


    protected LogxSpan(Parcel dest) {
        super(dest);
    }

    public static final Creator<LogxSpan> CREATOR = new Creator<LogxSpan>() {
        @Override
        public LogxSpan createFromParcel(Parcel source) {
            return new LogxSpan(source);
        }

        @Override
        public LogxSpan[] newArray(int size) {
            return new LogxSpan[size];
        }
    };

    @Override
    public void updateDrawState(TextPaint ds) {
        // Ascent is negative, so this raises the text: an ascent of -21 gives -10.5, truncated to
        // -10, and the baseline moves up 10 px. The shift is taken before super applies the new
        // size, so it follows the surrounding text size.
        ds.baselineShift -= (int) (ds.ascent()/2.0f);
        ds.setColor(Color.RED);
        super.updateDrawState(ds);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        ds.baselineShift -= (int) (ds.ascent()/2.0f);
        // Measuring gets the same shift and colour as drawing, so layout matches what is drawn.
        ds.setColor(Color.RED);
        super.updateMeasureState(ds);
    }
}
