/*
 * Gates Android logging behind three public static switches that any code may flip at runtime: log
 * needs DEBUG, debug and info need the separate lowercase debug flag, and debugLog needs verbose.
 * All start false, so nothing is logged until a flag is set.
 */
package com.pridelin.calculate;

import android.util.Log;

/**
 * Build-wide switches for diagnostics and the log helpers that honour them.
 */
public class AppFlags {
    public static boolean DEBUG = false;
    public static boolean debug = false;
    public static boolean verbose = false;

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void debugLog(String tag, String msg) {
        if (verbose) {
            Log.v(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }
}
