/*
 * Turns any fling on the view it listens to into a backspace for the number being typed. onFling
 * asks MainActivity whether digit entry is in progress, and deleteDigit trims the current input
 * and writes both the display text and the raw input back to the activity.
 */
package com.pridelin.calculate;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pridelin.calculate.Utils.CalcUtils;

/**
 * Swipe on the display while a number is being typed: deletes its last digit.
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private MainActivity activity;

    public GestureHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Claiming the down event lets GestureDetector keep following the gesture; returning false
     * here would mean onFling is never called.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling while no number is being typed changes nothing, but it is still consumed.
        if (activity.isDigitPressed()) {
            deleteDigit(activity.getCurrentInput());
        }
        return true;
    }

    /**
     * Drops the last character of the typed number; nothing left, or only a sign, shows 0.
     */
    public void deleteDigit(String input) {
        // For example "125" becomes "12", a single "7" becomes "" and then "0", and "-7" becomes
        // "-" and then "0", so the display never shows a bare sign or nothing at all.
        String rest = input.length() > 1 ? input.substring(0, input.length() - 1) : "";
        if (rest.isEmpty() || "-".equals(rest)) {
            rest = "0";
        }
        // The display takes CalcUtils' formatted form, while the raw string is kept as the current
        // input for the next keypress.
        activity.setDisplayText(CalcUtils.formatDisplayString(activity, rest));
        activity.setCurrentInput(rest);
    }
}
