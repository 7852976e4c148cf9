/*
 * Turns a double into display text, with limits that depend on orientation. Very large values and
 * nonzero values that are very small go to CalcUtils.formatLocalized. Whole numbers between -1000
 * and 0 print as plain ints. Everything else goes through a DecimalFormat pattern, with rounding
 * first when the binary expansion is long.
 */
package com.pridelin.calculate.Utils;

import android.content.Context;
import android.text.TextUtils;

import com.pridelin.calculate.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {

    public static String formatNumber(Context context, double value) {
        boolean isLandscape = CalcUtils.isLandscape(context);

        // 切换格式的阈值
        double upperThreshold = isLandscape ? 1e16 : 1e9;
        double lowerThreshold = isLandscape ? 1e-15 : 1e-8;

        // 超出阈值，另行格式化
        if (Math.abs(value) >= upperThreshold || (Math.abs(value) < lowerThreshold && Math.abs(value) > 0)) {
            return CalcUtils.formatLocalized(context, value, isLandscape);
        }

        // -1000 到 0 之间的整数直接显示
        if (value % 1 == 0) {
            // Example: -5.0 gives "-5"; 0 and -1000 fall through to formatDecimal.
            if (value < 0 && value > -1000) {
                return String.valueOf((int) value);
            }
            return formatNumberInternal(context, value, isLandscape);
        } else {
            return formatNumberInternal(context, value, isLandscape);
        }
    }

    private static String formatNumberInternal(Context context, double value, boolean isLandscape) {
        return formatDecimal(context, value, isLandscape);
    }

    /**
     * 格式化小数
     */
    private static String formatDecimal(Context context, double value, boolean isLandscape) {
        String strValue;

        Double doubleValue = value;
        if (doubleValue.isInfinite() || doubleValue.isNaN()) {
            //某些情况会产生NAN/Infinity导致crash
            return context.getString(R.string.error_name);
        }

        // Locale.CHINA uses '.' as the decimal point and ',' for grouping, so the localized
        // pattern reads like an ASCII pattern.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
        int decimalPlacesThreshold = isLandscape ? 16 : 8;
        // Landscape allows 16 integer and 15 fraction digits, portrait 9 and 8; '#' drops trailing
        // zeros.
        formatter.applyLocalizedPattern(isLandscape ? "################.###############" : "#########.########");

        // Double.toString always contains a '.', so values[1] exists, even in forms such as
        // "1.0E7".
        String[] values = String.valueOf(value).split("\\.");

        boolean needRound = !TextUtils.isEmpty(values[1]) && values[1].length() > 14;

        if (needRound) {
            try {
                //某些情况会产生NAN/Infinity导致crash
                strValue = formatter.format(new BigDecimal(value).setScale(15, BigDecimal.ROUND_HALF_UP));
            } catch (NumberFormatException e) {
                return context.getString(R.string.error_name);
            }
        } else {
            strValue = formatter.format(value);
        }
        // For values below 1 in magnitude, output that CalcUtils.countDecimalPlaces finds longer
        // than 8 (portrait) or 16 (landscape) is reformatted.
        if (Math.abs(value) < 1 && CalcUtils.countDecimalPlaces(strValue) > decimalPlacesThreshold) {
            strValue = CalcUtils.formatLocalized(context, value, isLandscape);
        }

        return strValue;
    }

}
