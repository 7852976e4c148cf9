/*
 * Main-thread side of the older update check. MSG_CHECK calls AboutActivity.checkUpdate with its
 * updateUrl. UpdateTask's two replies share one branch that closes the loading dialog, resets the
 * checking flag and shows a toast for the result.
 */
package com.pridelin.calculate;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Messages of the older about screen: 1004 starts a check, 1005 and 1006 end it.
 */
public class UpdateHandler extends Handler {
    static final int MSG_CHECK = 1004, MSG_FOUND = 1005, MSG_NONE = 1006;
    private AboutActivity activity;

    public UpdateHandler(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                activity.checkUpdate(activity.updateUrl);
                break;
            case MSG_FOUND:
            case MSG_NONE:
                activity.loadingDialog.dismiss();
                // Reset on both outcomes, so the flag never stays set after a reply arrives.
                activity.checking = false;
                Toast.makeText(activity, msg.what == MSG_FOUND ? R.string.find_new_version
                        : R.string.newest_version, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
