/*
 * Makes one blocking call. It downloads the update XML, parses it into UpdateInfo entries, picks
 * the highest by UpdateUtils.compareVersion, and compares that entry's name with the installed
 * version.
 */
package com.pridelin.calculate;

import com.pridelin.update.UpdateInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the update XML at a URL offers a version newer than the installed one.
 */
public class VersionChecker {

    public static boolean hasNewVersion(String url, String currentVersion) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Blocks for up to 5000 ms to connect and up to 5000 ms per read, so it runs off the
            // main thread, as in UpdateTask.
            InputStream in = conn.getInputStream();
            UpdateInfo info = UpdateInfo.pick(UpdateInfo.parse(in));
            in.close();
            // Compared with String.compareTo, where a positive result counts as newer; no entry at
            // all gives false.
            return info != null && info.version.compareTo(currentVersion) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including network, HTTP and XML errors, reads as "no newer version".
            return false;
        }
    }
}
