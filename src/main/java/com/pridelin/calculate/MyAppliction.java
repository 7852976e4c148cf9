/*
 * Process-wide state for the calculator. onCreate publishes the single instance through
 * getInstance and registers a SettingsListener with SettingsManager, so a show-back change made on
 * any screen lands in showBack. The other flags are plain in-memory values that screens and views
 * set and read, and they are lost when the process ends; only the time of the last update check is
 * stored, in the "update" preferences. Several getters read the same field: isZeroSplit reads
 * showBack, and isMultiWindowMode, isFitHeight and getKeyboardMode all read multiWindowMode.
 */
package com.pridelin.calculate;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.listeners.SettingsListener;
import com.pridelin.calculate.listeners.SettingsManager;

/**
 * Application object: holds the process-wide flags the screens and views share.
 */
public class MyAppliction extends Application {
    /**
     * A background update check runs at most once in this many milliseconds.
     */
    private static final long UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Set in onCreate; getInstance returns null before the system has created the Application.
     */
    private static MyAppliction instance;

    private boolean showBack;
    private boolean multiWindowMode;
    /**
     * Starts true, so the expression line counts as having room until a view reports otherwise.
     */
    private boolean expVisible = true;
    private boolean soundUnavailable;
    private boolean vibrate;
    private boolean launched;
    private boolean resultRestored;
    /**
     * Holds text across screens only for the life of the process; starts empty rather than null.
     */
    private String feedbackCache = "";

    /**
     * Keeps the show-back flag in step with SettingsManager while it is registered.
     */
    private SettingsListener settingsListener = new SettingsListener() {
        // Only onShowBackChanged has a body; the other four setting changes are ignored here.
        public void onAutoCloseChanged(boolean newAutoClose) {
        }

        public void onTouchToneChanged(boolean newTouchTone) {
        }

        public void onCommaFlagChanged(boolean newCommaFlag) {
        }

        public void onShowExpChanged(boolean showExp) {
        }

        public void onShowBackChanged(boolean showBack) {
            // Writes the field directly; setShowBack would also pass the value back to
            // SettingsManager.
            MyAppliction.this.showBack = showBack;
        }
    };

    /**
     * Null until onCreate has run, so static helpers such as NetworkUtils.getNetworkType need the
     * Application to be created first.
     */
    public static MyAppliction getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The registration is never undone in this class, so the listener lives as long as the
        // process.
        SettingsManager.getInstance().addListener(settingsListener);
    }

    /**
     * Comma mode is the stored "comma flag" setting.
     */
    public boolean isDotDecimal() {
        // Reads the stored setting on every call, so a change stored by PointMethodListener shows
        // at once; true means a point separator.
        return !CalcUtils.isCommaFlag(this);
    }

    /**
     * In show-back mode the zero key is split; the keyboard listener of SettingsManager switches
     * the keypad.
     */
    public void setShowBack(boolean showBack) {
        // The field is set before SettingsManager is told, so any listener called back during that
        // call already reads the new value through isZeroSplit.
        this.showBack = showBack;
        SettingsManager.getInstance().setShowBack(showBack);
    }

    public boolean isZeroSplit() {
        return showBack;
    }

    public void setMultiWindowMode(boolean multiWindowMode) {
        this.multiWindowMode = multiWindowMode;
    }

    public boolean isMultiWindowMode() {
        return multiWindowMode;
    }

    /**
     * Key height fits the screen height while in multi-window mode.
     */
    public boolean isFitHeight() {
        // Returns the same field as isMultiWindowMode and getKeyboardMode, so all three always
        // change together.
        return multiWindowMode;
    }

    public boolean getKeyboardMode() {
        return multiWindowMode;
    }

    /**
     * False when the display has no room for the expression line.
     */
    public void setExpVisible(boolean expVisible) {
        this.expVisible = expVisible;
    }

    public boolean isShowExpEnabled() {
        return expVisible;
    }

    /**
     * True when no key tick sound was found, which hides the touch tone setting.
     */
    public void setSoundUnavailable(boolean soundUnavailable) {
        this.soundUnavailable = soundUnavailable;
    }

    public boolean isTouchToneHidden() {
        return soundUnavailable;
    }

    public void setVibrator(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Alias of setVibrator; both write the one vibrate field.
     */
    public void setVibrate(boolean vibrate) {
        setVibrator(vibrate);
    }

    public boolean isLaunched() {
        return launched;
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public boolean isResultRestored() {
        return resultRestored;
    }

    public void setResultRestored(boolean resultRestored) {
        this.resultRestored = resultRestored;
    }

    /**
     * Opens the private "update" preferences by name; Android caches the instance, so repeated
     * calls are cheap.
     */
    private SharedPreferences updatePrefs() {
        return getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    public boolean shouldCheckUpdate() {
        // With no stored time, the default 0 makes the difference huge, so the first check after a
        // fresh install is always due.
        long last = updatePrefs().getLong("last_check", 0);
        // Math.abs also makes a check due when the clock has been set back by a day or more. The
        // interval is 24*60*60*1000 = 86,400,000 ms; for example, a last check 90,000,000 ms ago
        // is due.
        return Math.abs(System.currentTimeMillis() - last) >= UPDATE_CHECK_INTERVAL;
    }

    public void setLastUpdateCheck(long time) {
        // Unlike apply, commit blocks until the value is on disk, so the time survives even if the
        // process ends right after.
        updatePrefs().edit().putLong("last_check", time).commit();
    }

    public String getFeedbackCache() {
        return feedbackCache;
    }

    public void setFeedbackCache(String feedbackCache) {
        this.feedbackCache = feedbackCache;
    }

    public SettingsListener getSettingsListener() {
        return settingsListener;
    }
}
