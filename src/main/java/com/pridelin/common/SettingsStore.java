/*
 * A thin static pass-through to CalcUtils, so the older settings screen and the calculator read
 * and write the same music and comma values and cannot drift apart.
 */
package com.pridelin.common;

import android.content.Context;

import com.pridelin.calculate.Utils.CalcUtils;

/**
 * Settings of the older settings screen, kept in the same stores as the current ones.
 */
public class SettingsStore {

    public static boolean isMusicOn(Context context) {
        return CalcUtils.isMusicOn(context);
    }

    public static void setMusicOn(Context context, boolean on) {
        CalcUtils.setMusicOn(context, on);
    }

    /**
     * The decimal comma is the calculator's "comma flag" setting.
     */
    public static boolean isCommaDecimal(Context context) {
        return CalcUtils.isCommaFlag(context);
    }
}
