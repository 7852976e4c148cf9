package com.pridelin.calculate.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

public class SystemUtils {
    public static String feedbackUrl = "http://feedback.example/index.php/index/index";

    /**
     * Returns false for a null context or when there is no active network.
     */
    public static  boolean isNetworkAvailable(Context context) {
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
        // Stays empty if the query throws or returns no rows.
        String tickPath="";
        try {
            Cursor localCursor = context.getContentResolver().
                    query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null,
                            null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

            if (localCursor != null) {
                // Each row overwrites tickPath, so without a match the path of the last row in
                // default sort order is kept.
                while ((localCursor.moveToNext()) && (localCursor != null)) {
                    String str3 = localCursor.getString(localCursor.getColumnIndexOrThrow("title"));
                    String str4 = localCursor.getString(localCursor.getColumnIndexOrThrow("_data"));
                    tickPath=str4;
                    // Title match ignores case. The path of the matching row is kept.
                    if ("Effect_Tick".equalsIgnoreCase(str3)) {
                        break;
                    }

                }
                localCursor.close();

            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return  tickPath;
    }

}
