/*
 * Two static helpers: one reports whether an active network is available, the other searches the
 * internal audio store for a track titled Effect_Tick.
 */
package com.pridelin.calculate.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

public class SystemUtils {
    public static String feedbackUrl = "http://feedback.example/index.php/index/index";

    public static  boolean isNetworkAvailable(Context context) {
        // Returns false when the context is null or there is no active network.
        if (context != null) {

            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;

    }

    /**
     * 查找 Effect_Tick 音效的路径，找不到时返回最后一条音频的路径
     * @param context c
     * @return 路径
     */
    public static  String findTickSoundPath(Context context)
    {
        String tickPath="";
        try {
            // Asks for all columns of internal audio in the default sort order.
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null,
                            null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

            if (cursor != null) {
                // Each row overwrites tickPath before the title check, so a match keeps its own
                // path, no match leaves the last row's path, and an empty result or an exception
                // returns "".
                while ((cursor.moveToNext()) && (cursor != null)) {
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    tickPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    // Case-insensitive, so "effect_tick" also matches.
                    if ("Effect_Tick".equalsIgnoreCase(title)) {
                        break;
                    }

                }
                cursor.close();

            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return  tickPath;
    }

}
