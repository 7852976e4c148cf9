/*
 * Sends the feedback text from a background thread. It builds a JSON object, posts it wrapped as
 * {"datas": {...}} to SystemUtils.feedbackUrl and reads the first line of the reply. Whatever
 * happens, exactly one message goes back through SuggestActivity's handler, MSG_SENT or
 * MSG_FAILED, and SuggestHandler turns it into a toast on the main thread.
 */
package com.pridelin.calculate;

import android.os.Build;

import com.pridelin.calculate.Utils.SystemUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the older feedback screen's text to the feedback server and reports to its handler.
 */
public class SubmitTask implements Runnable {
    private SuggestActivity activity;
    private String text;

    public SubmitTask(SuggestActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // Stays false unless every step succeeds, so a thrown exception, a non-200 status or any
        // reply other than "1" all count as failures.
        boolean sent = false;
        try {
            JSONObject item = new JSONObject();
            item.put("id", 18);
            // Only the text is trimmed; the email field is always sent empty.
            item.put("intro", text.trim());
            item.put("model", Build.MODEL);
            item.put("system", Build.VERSION.RELEASE);
            item.put("email", "");
            HttpURLConnection conn = (HttpURLConnection) new URL(SystemUtils.feedbackUrl).openConnection();
            // Each timeout is 5000 ms, so a dead server makes the send fail after about 5 s to
            // connect plus up to 5 s per read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            OutputStream out = conn.getOutputStream();
            out.write(new JSONObject().put("datas", item).toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line counts; a reply of "1" followed by more lines is still taken
                // as sent.
                sent = "1".equals(reader.readLine());
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent outside the try, so the screen always hears back, even after an exception, and can
        // drop its progress indicator.
        activity.handler.sendEmptyMessage(sent ? SuggestHandler.MSG_SENT : SuggestHandler.MSG_FAILED);
    }
}
