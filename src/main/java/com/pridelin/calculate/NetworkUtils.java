/*
 * Static helpers used by the older screens. getNetworkType asks ConnectivityManager through the
 * Application instance, and the two keyboard helpers get the InputMethodManager from the given
 * Activity and act on the given view.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Network type and soft keyboard helpers of the older screens.
 */
public class NetworkUtils {

    /**
     * The active network's type name, or "" when there is no connection.
     */
    public static String getNetworkType() {
        // Goes through MyAppliction.getInstance, so this fails until the Application's onCreate
        // has run.
        ConnectivityManager manager = (ConnectivityManager) MyAppliction.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected also yields "", so callers only need to test
        // for an empty string; a connected Wi-Fi network gives "WIFI".
        return info != null && info.isConnected() ? info.getTypeName() : "";
    }

    public static void hideKeyboard(Activity activity, View view) {
        // Flags 0 hides the keyboard whether it was opened explicitly or implicitly; the view only
        // supplies the window token.
        inputMethod(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // SHOW_IMPLICIT is a request the system may decline, and the view needs focus for it to
        // take effect.
        inputMethod(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager inputMethod(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
