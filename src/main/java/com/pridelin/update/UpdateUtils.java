/*
 * Helpers for the self-update: a numeric version comparison, the network check passed through to
 * SystemUtils, an install intent for a downloaded APK, and one notification slot. That slot first
 * shows download progress and is then replaced by the outcome. createNotificationBuilder creates
 * the channel on API 26 and later before any builder uses it, and every notification here is
 * posted through notify with the same id.
 */
package com.pridelin.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.pridelin.calculate.Utils.SystemUtils;

import java.io.File;

/**
 * Network check, download folder, install intent and the download notifications.
 */
public class UpdateUtils {
    /**
     * Computed once when the class loads, as a folder named calculate at the root of external
     * storage; the trailing slash lets file names be appended directly.
     */
    public static String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/calculate/";
    /**
     * Channel id shared by the progress and result notifications.
     */
    private static final String CHANNEL = "update";
    /**
     * One id for every notification here, so each notify replaces the previous one and the result
     * takes the place of the progress bar.
     */
    private static final int NOTIFICATION_ID = 0x7e1;

    /**
     * Compares dotted versions part by part as numbers, so 1.10 is above 1.9; missing parts count
     * as 0 and anything but digits in a part is ignored.
     */
    public static int compareVersion(String first, String second) {
        // Examples: "1.10" against "1.9" compares 1 with 1, then 10 with 9, and gives a positive
        // result; "1.2" against "1.2.0" gives 0; "2.0-beta" reads its second part as 0.
        String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int order = Long.compare(versionPart(firstParts, i), versionPart(secondParts, i));
            if (order != 0) return order;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // The leading "0" makes a part without digits, such as "beta" or an empty one, parse as 0
        // rather than throw; a part too large for a long still throws NumberFormatException.
        return i < parts.length ? Long.parseLong("0" + parts[i].replaceAll("\\D", "")) : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        return SystemUtils.isNetworkAvailable(context);
    }

    private static Intent installIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.fromFile gives a file: URI, and the MIME type is the one Android's package installer
        // handles.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed because installApk may be called with a Service or the application context, and
        // neither has a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void installApk(Context context, String path) {
        context.startActivity(installIntent(path));
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        // Notification channels exist only from API 26; creating the same channel again is a
        // no-op, so calling this for every builder is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows these notifications without a sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.version_update), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing keeps the progress notification from being swiped away; showResultNotification
        // turns that off again.
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.update_downloading))
                .setOngoing(true);
    }

    public static void updateProgressNotification(Context context, NotificationCompat.Builder builder, int progress) {
        // A maximum of 100 makes progress a percentage: 42 draws the bar at 42% and shows "42%".
        // Values are not clamped here.
        builder.setProgress(100, progress, false).setContentText(progress + "%");
        notify(context, builder);
    }

    /**
     * result 0: the APK at pathOrUrl is ready and a tap installs it; -1: the download of pathOrUrl
     * failed and a tap downloads it again.
     */
    public static void showResultNotification(Context context, int result, String pathOrUrl) {
        PendingIntent pending;
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. With request code 0,
        // FLAG_UPDATE_CURRENT makes each call replace the extras of the earlier PendingIntent of
        // the same kind.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (result == 0) {
            pending = PendingIntent.getActivity(context, 0, installIntent(pathOrUrl), flags);
        } else {
            // The redownload path goes back to UpdateVersionService with this action and carries
            // the URL in the "_url" extra.
            Intent redownload = new Intent("com_pridelin_calculate.redown.action");
            redownload.setClass(context, UpdateVersionService.class);
            redownload.putExtra("_url", pathOrUrl);
            pending = PendingIntent.getService(context, 0, redownload, flags);
        }
        // Reuses the channel of the progress builder but resets its icon, title and ongoing flag;
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = createNotificationBuilder(context)
                .setSmallIcon(result == 0 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(result == 0 ? R.string.update_install : R.string.update_failed))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pending);
        notify(context, builder);
    }

    private static void notify(Context context, NotificationCompat.Builder builder) {
        // Posting with the same id updates the existing notification in place instead of adding
        // another.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
