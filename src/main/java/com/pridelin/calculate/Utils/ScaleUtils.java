/*
 * Holds five text sizes and measures numeric strings in units of one digit's width. The sizes
 * start at the values used at density 3; initSizes recomputes them from screen width on other
 * densities. When AppFlags.DEBUG is set, measureWidth throws unless initSizes ran first.
 */
package com.pridelin.calculate.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pridelin.calculate.AppFlags;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ScaleUtils {
    public static float sizeHuge = 11.86f, sizeLarge = 10.86f, sizeMedium = 9.82f, sizeSmall = 8.6f, sizeTiny = 7.64f;

    static float roundDown(double d) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        // FLOOR together with the formatter's default of three fraction digits: 8.6789 gives
        // "8.678".
        df.setRoundingMode(RoundingMode.FLOOR);

        return Float.valueOf(df.format(d));
    }

    public static float measureWidth(CharSequence cs) {
        if (!initialized && AppFlags.DEBUG) {
            throw new RuntimeException("未初始化");
        }

        float w = 0;
        if (!TextUtils.isEmpty(cs)) {
            for (int i = 0; i < cs.length(); i++) {
                char c = cs.charAt(i);
                // Widths are relative to a digit, which counts as 1. Example: "-1.5" sums to 0.719
                // + 1 + 0.393 + 1 = 3.112.
                if (c == '.') {
                    w += .393;
                } else if (c == ',') {
                    w += .341;
                } else if (c == '-') {
                    w += .719;
                } else if (c == 'e') {
                    w += 0.926;
                } else {
                    w++;
                }
            }

            DecimalFormat sFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
            sFormatter.applyLocalizedPattern("#.#");
            // One decimal rounded UP away from zero, so 3.112 becomes 3.2; Locale.CHINA's '.' lets
            // Float.valueOf parse the result back.
            sFormatter.setRoundingMode(RoundingMode.UP);

            w = Float.valueOf(sFormatter.format(w));
        }

        return w;
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels)
     *           which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(Context c, float dp) {
        Resources r = c.getResources();
        float px = dp * r.getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 16 dp at density 2.625 gives
        // 42.0 + 0.5, which becomes 42.
        return (int) (px + 0.5f);
    }

    static boolean initialized = false;

    public static void initSizes(Context c) {
        initialized = true;
        final float density = c.getResources().getDisplayMetrics().density;
        // Exactly density 3 keeps the defaults.
        if (density == 3) {
            sizeTiny = 7.64f;
            sizeSmall = 8.6f;
            sizeMedium = 9.82f;
            sizeLarge = 10.86f;
            sizeHuge = 11.86f;
        } else {
            int width = c.getResources().getDisplayMetrics().widthPixels;

            // Usable width is the screen width minus 16 dp, divided by a per-size divisor scaled
            // by density / 3. Example: width 1080 at density 2.625 gives (1080 - 42) / 118.125 ≈
            // 8.787.
            sizeTiny = roundDown((width - dpToPx(c, 16)) / (135 * density / 3.0f));
            sizeSmall = roundDown((width - dpToPx(c, 16)) / (120 * density / 3.0f));
            sizeMedium = roundDown((width - dpToPx(c, 16)) / (105 * density / 3.0f));
            sizeLarge = roundDown((width - dpToPx(c, 16)) / (95 * density / 3.0f));
            sizeHuge = roundDown((width - dpToPx(c, 16)) / (87 * density / 3.0f));
        }
    }
}
