package com.pridelin.calculate;

import com.pridelin.update.UpdateInfo;
import com.pridelin.update.UpdateVersionService;

/**
 * Tells whether the update XML at a URL offers a version newer than the installed one.
 */
public class VersionChecker {

    public static boolean hasNewVersion(String url, String currentVersion) {
        UpdateInfo info = new UpdateVersionService().fetchUpdateInfo(url);
        return info != null && info.version.compareTo(currentVersion) > 0;
    }
}
