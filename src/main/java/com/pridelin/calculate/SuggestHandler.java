/*
 * Runs on the looper it was created on and routes the feedback flow. MSG_SEND hands the text in
 * obj to SuggestActivity.submitSuggestion, and the two replies from SubmitTask hide the progress
 * and show a toast; other codes are ignored.
 */
package com.pridelin.calculate;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Messages of the older feedback screen: 104 sends the text in obj, SubmitTask answers with
 * 106 when the server took it and 105 when it did not.
 */
public class SuggestHandler extends Handler {
    static final int MSG_SEND = 104, MSG_FAILED = 105, MSG_SENT = 106;
    private SuggestActivity activity;

    public SuggestHandler(SuggestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND:
                activity.submitSuggestion((String) msg.obj);
                break;
            // Success closes the screen; failure below leaves it open, so the user can send again.
            case MSG_SENT:
                activity.showProgress(false);
                Toast.makeText(activity, R.string.feeeback_toast_send_suggess, Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case MSG_FAILED:
                activity.showProgress(false);
                Toast.makeText(activity, R.string.feeeback_toast_send_faild, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
