/*
 * A started service that checks a remote descriptor for a newer version, downloads the package and
 * reports back through broadcasts and notifications. onStartCommand dispatches on the intent
 * action. A version check runs checkVersion in an AsyncTask, and a download runs downloadFile on a
 * plain thread guarded by the downloading flag. Worker threads never touch the UI directly: they
 * post messages to handler, which updates the progress notification, shows the result
 * notification, broadcasts the install intent and shows toasts. A check that reaches the network
 * answers with a find-new-version broadcast tagged with the request type; UpdateInfo is attached
 * only when the remote version is higher.
 */
package com.pridelin.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateVersionService extends Service {
    NotificationCompat.Builder notificationBuilder;
    /**
     * Message codes for handler: progress, install, failure and already-latest.
     */
    final private int msgProgress = 0x111;
    final private int msgInstall = 0x112;
    final private int msgFailed = 0x113;
    final private int msgLatest = 0x114;
    public static String simpleName = UpdateVersionService.class.getSimpleName();
    private static int timeoutMillis = 5000;
    /**
     * volatile because the download thread clears it while onStartCommand reads it on the main
     * thread; it stops a second down action from starting while a download runs.
     */
    private volatile boolean downloading;
    private String dataDir;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public UpdateVersionService() {
        downloading = false;
        dataDir = Environment.getDataDirectory().getAbsolutePath() + "/data/";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // checkVersion and handler use this context, which stays null until onCreate has run.
        context = getBaseContext();
    }

    /**
     * Posted instead of called directly, so the failure notification is built on the handler's
     * thread.
     */
    private void notifyDownloadFailed(String url) {
        Message message = new Message();
        message.what = msgFailed;
        message.obj = url;
        handler.sendMessage(message);
    }

    /**
     * Returns null for an empty url, an unreachable server or a parse error; once a stream is
     * opened, it is closed in every case.
     */
    public UpdateInfo fetchUpdateInfo(String url) {
        if (!TextUtils.isEmpty(url)) {
            InputStream inputStream = openUrlStream(url);
            if (inputStream != null) {
                try {
                    return UpdateInfo.pick(UpdateInfo.parse(inputStream));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param type 1为启动时后台检测,2为设置中手动检测
     */
    public void checkVersion(int type) {
        if (UpdateUtils.isNetworkAvailable(context)) {
            UpdateInfo info = fetchUpdateInfo("http://update.example/calculate.xml");
            if (info != null) {
                // Fallback used when the package lookup fails, so the comparison still runs.
                String currentVersion = "1.0";
                try {
                    currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Log.e("TAG", "tree version:" + info.version + " v:" + currentVersion);
                // 版本比较
                if (UpdateUtils.compareVersion(info.version, currentVersion) > 0) {
                    Intent intent = new Intent("com.pridelin_calculate.find_new_version");
                    intent.putExtra("_type", type);
                    intent.putExtra("_info", info);
                    context.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.pridelin_calculate.find_new_version");
                    intent.putExtra("_type", type);
                    context.sendBroadcast(intent);
                    // Only a manual check (type other than 1) gets the already-latest toast, so
                    // background checks stay silent.
                    if (type != 1) {
                        handler.sendEmptyMessage(msgLatest);
                    }
                }
            } else {
                Intent intent = new Intent("com.pridelin_calculate.find_new_version");
                intent.putExtra("_type", type);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Runs checkVersion off the main thread because it does network I/O; with shouldCheck false,
     * checkInBackground skips the check.
     */
    public class VersionCheckTask extends AsyncTask<Void, Integer, Void> {
        public boolean shouldCheck;
        public int type = 1;

        public VersionCheckTask(boolean shouldCheck) {
            this.shouldCheck = shouldCheck;
            type = 1;
        }

        public VersionCheckTask(boolean shouldCheck, int type) {
            this.shouldCheck = shouldCheck;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return checkInBackground(voids);
        }

        protected Void checkInBackground(Void... voids) {
            if (shouldCheck) {
                checkVersion(type);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        protected void onResult(Void result) {
            super.onPostExecute(result);
        }
    }

    private Context context;

    /**
     * Created as a service field on the main thread, so its messages run there and can show toasts
     * and notifications.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgProgress:
                    int progress = msg.arg1;
                    if (notificationBuilder == null) {
                        notificationBuilder = UpdateUtils.createNotificationBuilder
                                (context);
                    }
                    UpdateUtils.updateProgressNotification(context, notificationBuilder, progress);
                    break;
                case msgInstall:
                    String fileName = (String) msg.obj;
                    UpdateUtils.showResultNotification(context, 0, fileName);
                    Intent intent = new Intent("com.pridelin_calculate_install_new_version");
                    intent.putExtra("_path", fileName);
                    // arg1 holds the request type and arg2 the force flag, as set in
                    // sendResultMessage; they go out as _from and _type.
                    intent.putExtra("_from", msg.arg1);
                    intent.putExtra("_type", msg.arg2);
                    context.sendBroadcast(intent);
                    break;
                case msgFailed:
                    String url = (String) msg.obj;
                    UpdateUtils.showResultNotification(context, -1, url);
                    break;
                case msgLatest:
                    Toast.makeText(context, R.string.newest_version, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("com_pridelin_calculate_check_databases_and_action")) {
                startVersionCheck(false, -1);
            } else if (action.equals("com_pridelin_calculate_check_app_version_action")) {
                // 加入版本线程检测
                int type = intent.getIntExtra("_type", 1);
                VersionCheckTask task = new VersionCheckTask(true, type);
                // The thread pool lets tasks run side by side; before Honeycomb only execute
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else if (action.equals("com.pridelin_calculate.down.action")) {
                // 开始下载
                Log.e("TAG", "tree 下载apk");
                UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("_info");
                int type = intent.getIntExtra("_type", 1);
                if (info != null) {
                    // A running download takes precedence; a new down request that arrives
                    // meanwhile is ignored.
                    if (!downloading) {
                        startDownload(info, type);
                    }
                }
            } else if (action.equals("com_pridelin_calculate.redown.action")) {
                String url = intent.getStringExtra("_url");
                if (!TextUtils.isEmpty(url)) {
                    UpdateInfo info = new UpdateInfo();
                    info.url = url;
                    startDownload(info, 1);
                }
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public void startDownload(final UpdateInfo info, final int type) {
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file name comes from the url's hash, so the same url always maps to the same
                // file; any copy already there is deleted first.
                String destFileName = UpdateUtils.basePath + "update/" + info.url.hashCode() + ".apk";
                File destFile = new File(destFileName);
                destFile.getParentFile().mkdirs();
                if (destFile.exists()) {
                    destFile.delete();
                }
                downloadFile(info.url, destFileName, true, true, info.forceUpdate, type);
                // Cleared whatever downloadFile returned, since downloadFile reports its own
                // outcome.
                downloading = false;
            }
        }).start();
    }

    public void startVersionCheck(boolean shouldCheck, int type) {
        VersionCheckTask task = new VersionCheckTask(shouldCheck);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public void sendResultMessage(int progress, String filePath, boolean isForce, int type) {
        Message message = new Message();
        // Below 100 the value is a progress step; 100 or more means the finished file is ready to
        // install. Example: sendResultMessage(100, path, true, 1) gives what msgInstall, arg1 1,
        // arg2 1 and obj path.
        if (progress < 100) {
            message.arg1 = progress;
            message.what = msgProgress;
        } else {
            message.what = msgInstall;
            message.arg2 = (isForce ? 1 : 0);
            message.arg1 = type;
            message.obj = filePath;
        }
        handler.sendMessage(message);
    }

    /**
     * synchronized so that downloads run one at a time. The body streams into destFileName plus
     * _temp and is renamed only after its length checks out.
     */
    public synchronized boolean downloadFile(String url, String destFileName, boolean showNotification, boolean calcProgress, boolean isForceUpdate, int type) {
        String tmpFileName = destFileName + "_temp";

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            long totalBytes = urlConnection.getContentLength();
            // Any other status code returns false without a failure notification.
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = urlConnection.getInputStream();
                File tmpFile = new File(tmpFileName);
                tmpFile.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[10240];
                int length = 0;
                long currentTime;
                long lastRefreshTime = 0;
                int currentLength = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    currentLength += length;
                    currentTime = System.currentTimeMillis();
                    // Progress reports are limited to one per 500 ms of wall time, because each
                    // one posts a message and may send a broadcast.
                    if (showNotification && calcProgress && (currentTime - lastRefreshTime) > 500) {
                        lastRefreshTime = currentTime;
                        // -1 when the server sends no length, as a chunked body does.
                        int progress = totalBytes > 0 ? (int) (currentLength * 100L / totalBytes) : 0;
                        sendResultMessage(progress, "", isForceUpdate, type);
                        // 下载中强制更新时  给dialog发送消息
                        if (isForceUpdate) {
                            Intent intent = new Intent("com.pridelin_calculate.progress");
                            intent.putExtra("_type", type);
                            intent.putExtra("_pro", progress);
                            sendBroadcast(intent);
                        }
                    }
                }
                outputStream.close();
                inputStream.close();
                // With an unknown length any body is accepted. Otherwise the temp file must match
                // the announced size exactly, or it is deleted and a failure is reported.
                if (totalBytes < 0 || tmpFile.length() == totalBytes) {
                    boolean result = tmpFile.renameTo(new File(destFileName));
                    if (showNotification && calcProgress) {
                        // The install message carries destFileName, so the receiver installs the
                        // renamed file rather than the temp one.
                        sendResultMessage(100, destFileName, isForceUpdate, type);
                    }
                    return result;
                } else {
                    if (showNotification && calcProgress) {
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        notifyDownloadFailed(url);
                    }
                    return false;
                }

            }
        } catch (Exception e) {
            // Timeouts, malformed urls and I/O errors all end here with a failure notification.
            e.printStackTrace();
            notifyDownloadFailed(url);
        }
        return false;
    }

    /**
     * Returns the body stream, or null on any IOException, including an error status, which
     * getInputStream reports by throwing. The caller must close the stream.
     */
    public InputStream openUrlStream(String url) {
        InputStream inputStream = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setInstanceFollowRedirects(true);
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
