/*
 * Drives the update dialogs for one activity by sending intents to UpdateVersionService and
 * listening for its broadcasts. checkVersion records a request type (1 for background, 2 for
 * manual) and starts the service; for a manual check it also shows a checking dialog. The
 * service's find-new-version broadcast then replaces that dialog with an update prompt or
 * dismisses it. Accepting the prompt starts a download; for a forced update it also shows a
 * progress dialog, which is fed by progress broadcasts and closed by the install broadcast before
 * the file goes to the installer. Broadcasts whose type differs from requestType are ignored, and
 * release must undo the receiver registration made in the constructor.
 */
package com.pridelin.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateDialogManager {
    private Activity activity;
    private UpdateReceiver receiver;
    private Context context;
    private ProgressBar progressBar;
    private AlertDialog progressDialog;
    /**
     * Holds whichever of the checking dialog and the update prompt is current; each one dismisses
     * the other before taking its place.
     */
    AlertDialog updateDialog;
    /**
     * 1 for a background check and 2 for a manual one. checkVersion sets it, and every incoming
     * broadcast is compared against it, so answers tagged with another type are dropped.
     */
    private int requestType;

    public UpdateDialogManager(Activity activity) {
        this.activity = activity;
        this.context = activity;
        registerReceiver();
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(final UpdateInfo info) {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.version_update);
        builder.setMessage(info.forceUpdate ? R.string.force_update_msg : R.string.find_new_version);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent updateService = new Intent("com.pridelin_calculate.down.action");
                updateService.setClass(context, UpdateVersionService.class);
                updateService.putExtra("_info", info);
                // The type travels with the download, so the service's later progress and install
                // broadcasts carry it back and pass the requestType checks.
                updateService.putExtra("_type", requestType);
                updateService.putExtra("_force", info.forceUpdate);
                context.startService(updateService);

                dialogInterface.dismiss();
                // Only forced updates get an in-app progress dialog, because the service
                // broadcasts progress only for them; optional downloads report through the
                // service's notification alone.
                if (info.forceUpdate) {
                    showDownloadProgress();
                }
            }
        });
        builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Refusing a forced update closes the activity; the dialog offers no other exit
                // because it is made non-cancelable.
                if (info.forceUpdate) {
                    activity.finish();
                }
            }
        });
        updateDialog = builder.create();
        updateDialog.setCancelable(!info.forceUpdate);
        updateDialog.show();
    }

    private void registerReceiver() {
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridelin_calculate.find_new_version");
        filter.addAction("com.pridelin_calculate_install_new_version");
        filter.addAction("com.pridelin_calculate.progress");
        // Only this app's own broadcasts may reach it, where the platform can say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void showDownloadProgress() {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        View progressPage = View.inflate(context, R.layout.update_progress_layout,
                null);
        // Kept in a field so progress broadcasts can update it; it stays null until a forced
        // download starts, and the receiver checks for that.
        progressBar = (ProgressBar) progressPage.findViewById(R.id.progress);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("正在更新");
        builder.setView(progressPage);
        progressBar.setProgress(0);
        progressDialog = builder.show();
        progressDialog.setCancelable(false);
    }

    private void showCheckingDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        View dialogView = View.inflate(context, R.layout.progress_dialog_layout,
                null);
        TextView progressTxt = (TextView) dialogView
                .findViewById(R.id.progress_txt);
        progressTxt.setText(R.string.is_checking_version);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        updateDialog = builder.show();
    }

    /**
     * Unregisters the receiver and closes any open dialog; call it before the activity goes away,
     * or the context keeps the receiver registered.
     */
    public void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                handleIntent(intent);
            }
        }

        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.pridelin_calculate.find_new_version")) {
                // 查找到版本回应
                int type = intent.getIntExtra("_type", -1);
                UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("_info");
                // A broadcast without info means the server had nothing newer or could not be
                // read, so the checking dialog is simply closed.
                if (info != null && type == requestType) {
                    showUpdateDialog(info);
                } else {
                    if (updateDialog != null) {
                        updateDialog.dismiss();
                    }
                }
            } else if (action.equals("com.pridelin_calculate_install_new_version")) {
                // 准备安装
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String filePath = intent.getStringExtra("_path");
                // The service puts the request type in _from and the force flag (1 or 0) in _type,
                // so from 1 with type 1 is a forced update found by the background check.
                int from = intent.getIntExtra("_from", -1);
                int type = intent.getIntExtra("_type", -1);
                if (requestType == from && !TextUtils.isEmpty(filePath)) {
                    // 启动时检测到的强制更新：先关闭当前界面
                    if (from == 1 && type == 1) {
                        activity.finish();
                    }
                    UpdateUtils.installApk(activity, filePath);
                }
            } else if (action.equals("com.pridelin_calculate.progress")) {
                // 下载进度
                int progress = intent.getIntExtra("_pro", 0);
                int type = intent.getIntExtra("_type", -1);
                // Updates the bar only for this manager's request type and only once a progress
                // dialog exists.
                if (requestType == type) {
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * 检查版本
     *
     * @param shouldCheck true 点击检查按钮 false 后台检查
     */
    public void checkVersion(boolean shouldCheck) {
        // true maps to type 2 and false to type 1; the same number is sent with every later intent
        // and broadcast for this check.
        requestType = shouldCheck ? 2 : 1;
        Intent intent = new Intent("com_pridelin_calculate_check_app_version_action");
        intent.setClass(activity, UpdateVersionService.class);
        intent.putExtra("_type", requestType);
        activity.startService(intent);
        if (shouldCheck) {
            showCheckingDialog();
        }
    }
}
