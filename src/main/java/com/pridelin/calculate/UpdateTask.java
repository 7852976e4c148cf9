/*
 * Background half of the older update check. It reads the installed versionName, lets
 * VersionChecker fetch and compare the XML at url, and posts one message to AboutActivity's
 * handler for the main thread.
 */
package com.pridelin.calculate;

import android.content.pm.PackageManager;

/**
 * Checks the update XML off the main thread and reports 1005 (newer version) or 1006 to the
 * older about screen's handler.
 */
public class UpdateTask implements Runnable {
    private AboutActivity activity;
    private String url;

    public UpdateTask(AboutActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        // "1.0" is used only if the package manager cannot find this app's own package.
        String version = "1.0";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // VersionChecker returns false on any failure, so a network error is reported as MSG_NONE,
        // the same as being up to date.
        activity.handler.sendEmptyMessage(VersionChecker.hasNewVersion(url, version)
                ? UpdateHandler.MSG_FOUND : UpdateHandler.MSG_NONE);
    }
}
