/*
 * Collects feedback text and an optional email address, and keeps the text as a draft in the
 * application object so it survives closing the screen. The send button in the custom action bar
 * is enabled only once the text reaches 8 bytes in GB2312. A tap checks the network, the text and
 * the email, then runs SendTask. SendTask shows a progress dialog, posts a JSON payload to
 * SystemUtils.feedbackUrl on a worker thread, and reports the result on the UI thread. On success
 * the draft is cleared and the screen closes; a destroyed flag stops a late result from touching
 * the UI.
 */
package com.pridelin.calculate.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.Utils.SystemUtils;
import com.pridelin.calculate.svg.SvgLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {


    /**
     * Used only as the denominator of the character counter; no code here limits the input to it.
     */
    private final int maxLength = 300;

    /**
     * Assigned in onCreate before initActionBar, which passes it to the SVG loader.
     */
    Context context;
    EditText contentEdit;
    View underlineView;
    EditText emailEdit;
    TextView countText;
    private Toolbar toolbar;

    ImageView sendIcon;


    /**
     * The most recently started task, cancelled in onDestroy; each tap on send replaces it.
     */
    SendTask sendTask;
    AlertDialog progressDialog;

    /**
     * Set in onDestroy and checked by handleResult, so a result that arrives after the activity is
     * gone does nothing.
     */
    boolean destroyed = false;

    /**
     * 由上下文context开启activity
     *
     * @param context
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FeedbackActivity.class);
        context.startActivity(intent);
    }


    /**
     * Wraps the fields in a "datas" object with a fixed id of 18, the trimmed text and email, and
     * the device model and OS release. For example, text " hi " and email "" give
     * {"datas":{"id":18,"intro":"hi","model":…,"system":…,"email":""}}. Both arguments must be
     * non-null because trim is called on them.
     */
    private String buildJson(String content, String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject item = new JSONObject();
            item.put("id", 18);
            item.put("intro", content.trim());
            item.put("model", android.os.Build.MODEL);
            item.put("system", android.os.Build.VERSION.RELEASE);
            item.put("email", email.trim());
            jsonObject.put("datas", item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("TAG", "tree data:" + jsonObject.toString() + " " + content);
        return jsonObject.toString();
    }


    /**
     * Counts bytes in GB2312, where ASCII characters take one byte and Chinese characters take
     * two. For example, "abcd" gives 4 and "你好世界" gives 8. If the encoding is unavailable, the
     * result is 0.
     */
    private static int byteLength(String string) {
        int length = 0;
        try {
            length = string.getBytes("GB2312").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Builds the custom action bar and keeps its send icon in sendIcon for setSendEnabled. The
     * v_home area finishes the activity, a tap on the v_btn area sends, and a long press on it
     * shows a tip. If there is no support action bar, nothing is set up and sendIcon stays null.
     */
    void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBarV7 = getSupportActionBar();
        if (actionBarV7 != null) {
            actionBarV7.setDisplayShowHomeEnabled(false);
            actionBarV7.setDisplayShowCustomEnabled(true);
            actionBarV7.setDisplayShowTitleEnabled(false);
            actionBarV7.setDisplayUseLogoEnabled(false);
            actionBarV7.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mCustomView = inflater.inflate(R.layout.actiongbar_feedback, null);
            actionBarV7.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            TextView titleTextView = (TextView) mCustomView.findViewById(R.id.tv_title);
            mCustomView.findViewById(R.id.img_btn).setVisibility(View.VISIBLE);
            ImageView imageViewBack = (ImageView) mCustomView.findViewById(R.id.iv_back);
            sendIcon = (ImageView) mCustomView.findViewById(R.id.img_btn);

            // 24dp scaled to pixels, used for both the back icon and the send icon.
            int defaultSize = CalcUtils.dpToPxScaled(this, 24);

            SvgLoader.loadSvgWithColors(context, imageViewBack,
                    R.raw.ic_back_topbar_24px, android.graphics.Color.BLACK, android.graphics.Color.WHITE, defaultSize, defaultSize);

            SvgLoader.loadSvg(context, sendIcon, R.raw.ic_send_addanser_24px, defaultSize, defaultSize);

            mCustomView.findViewById(R.id.v_home).setOnClickListener(clickListener);
            mCustomView.findViewById(R.id.v_btn).setOnClickListener(clickListener);
            mCustomView.findViewById(R.id.v_btn).setOnLongClickListener(longClickListener);

        }
    }

    /**
     * Enables or disables both the tap area and the icon, and redraws the icon in black or in the
     * disable color. It reads the action bar's custom view, so it must only run after
     * initActionBar has installed that view.
     */
    void setSendEnabled(boolean enabled) {
        int defaultSize = CalcUtils.dpToPxScaled(this, 24);
        View mCustomView = getSupportActionBar().getCustomView();
        mCustomView.findViewById(R.id.v_btn).setEnabled(enabled);
        mCustomView.findViewById(R.id.img_btn).setEnabled(enabled);
        if (enabled) {
            SvgLoader.loadSvgWithColors(context, sendIcon, R.raw.ic_send_addanser_24px, Color.BLACK, Color.WHITE, defaultSize, defaultSize);
        } else {
            SvgLoader.loadSvgWithColors(context, sendIcon, R.raw.ic_send_addanser_24px, Color.BLACK, getResources().getColor(R.color.disable), defaultSize, defaultSize);
        }

    }

    /**
     * The watcher is registered before the draft is restored, so the setText below fires
     * afterTextChanged, which sets the send state and saves the draft again. Afterwards the
     * counter is overwritten with the draft length.
     */
    void initViews() {
        contentEdit = (EditText) findViewById(R.id.edit);
        underlineView = findViewById(R.id.v_under);
        countText = (TextView) findViewById(R.id.tv_input_count);
        emailEdit = (EditText) findViewById(R.id.edit_email);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The counter shows characters while the send threshold uses bytes. For example,
                // "你好" shows 2/300 but counts as 4 bytes, so send stays disabled.
                int count = s.length();
                int countinb = byteLength(s.toString());
                countText.setText(count + "/" + maxLength);
                // 内容至少 8 个字节时才允许发送
                if (countinb < 8) {
                    setSendEnabled(false);
                } else {
                    setSendEnabled(true);
                }
                // Clearing the field clears the draft too.
                MyAppliction.getInstance().setFeedbackCache(s.toString());
            }
        });
        // Restores the unsent draft kept by the application object.
        String feedbackCache = MyAppliction.getInstance().getFeedbackCache();
        StringBuilder txt = new StringBuilder();
        if (!TextUtils.isEmpty(feedbackCache)) {
            contentEdit.setText(feedbackCache);
            // Places the cursor after the restored text.
            contentEdit.setSelection(feedbackCache.length());
            txt.append(feedbackCache.length());
        } else {
            // With no draft, setText is never called and the watcher does not fire, so the counter
            // and the disabled send state are set here.
            txt.append(0);
            setSendEnabled(false);
        }
        txt.append("/").append(maxLength);
        countText.setText(txt.toString());
    }

    /**
     * A send goes through three checks in order: the network must be available, the text must not
     * be empty, and an email, if one is given, must pass CalcUtils.isEmail. An empty email field
     * is accepted.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_home:
                    finish();
                    break;
                case R.id.v_btn: {
                    if (SystemUtils.isNetworkAvailable(FeedbackActivity.this) == false) {
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.no_network),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String contentToSend = contentEdit.getText().toString();
                    // The email is trimmed here; the content is passed as typed and trimmed only
                    // in buildJson.
                    String email = emailEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(contentToSend)) {
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.feeeback_toast_not_null),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!TextUtils.isEmpty(email)
                            && !CalcUtils.isEmail(email)) {
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.feeeback_toast_email),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    sendTask = new SendTask();
                    // From API 11 on, the thread pool executor is named explicitly so this task
                    // does not queue behind other AsyncTasks on the default serial executor.
                    if (Build.VERSION.SDK_INT >= 11) {
                        sendTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                contentToSend, email);
                    } else {
                        sendTask.execute(contentToSend, email);
                    }
                    break;
                }
                default:
                    break;
            }

        }
    };

    /**
     * A long press on the send area shows a tip toast near the top-right corner, offset by half
     * the button's width and by its full height.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.v_btn: {
                    Toast toast = Toast.makeText(context,
                            getString(R.string.feedback_actionbar_send_tip),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT,
                            v.getWidth() / 2, v.getHeight());
                    toast.show();
                    return true;
                }
                default:
                    return false;
            }
        }
    };

    /**
     * Takes the content and the email as its two string parameters. onPreExecute shows the dialog
     * on the UI thread, doInBackground runs doSend and then send off the UI thread, and
     * onPostExecute hands the result to handleResult.
     */
    class SendTask extends AsyncTask<String, String, Boolean> {

        /**
         * Returns true only when the server answers 200 and the body, with its lines joined
         * without separators, is exactly "1". A 200 response with any other body posts a failure
         * toast; other status codes and exceptions return false without a toast.
         */
        private boolean send(String content, String email) {
            boolean successed = false;
            // A fresh random boundary is generated for each request.
            String BOUNDARY = UUID.randomUUID().toString();
            try {
                URL url = new URL(SystemUtils.feedbackUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Connecting and reading are each limited to 5 seconds; a timeout lands in the
                // IOException handler.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);// 允许输出
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty("Charsert", "UTF-8");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;boundary="
                                + BOUNDARY);
                conn.setRequestMethod("POST");

                DataOutputStream dataoutputStream = new DataOutputStream(
                        conn.getOutputStream());
                // The JSON is written as bytes in the platform's default charset.
                dataoutputStream.write(("" + buildJson(content, email)).getBytes());

                dataoutputStream.flush();
                dataoutputStream.close();

                if (conn.getResponseCode() == 200) {
                    StringBuilder result = new StringBuilder();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        result.append(line);
                        line = reader.readLine();
                    }
                    reader.close();

                    // For example, a body of "1" followed by a newline reads as "1" because
                    // readLine drops line endings, so the send counts as a success; a body of "0"
                    // leads to the toast below.
                    if ("1".equals(result.toString()))
                        return true;

                    // send runs on a worker thread, so the toast is posted to the UI thread
                    // through a view.
                    contentEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    FeedbackActivity.this,
                                    getString(R.string.feeeback_toast_send_faild),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
                successed = false;
            } catch (Exception e) {
                e.printStackTrace();
                successed = false;
            }
            return successed;
        }

        // 后台执行，比较耗时的操作
        protected Boolean doSend(String... content) {
            return send(content[0], content[1]);
        }

        /**
         * Runs on the UI thread. It does nothing once the activity is destroyed. Otherwise it
         * dismisses the progress dialog, and on success it shows a toast, clears the draft and
         * closes the screen. On failure the text stays in place so the user can send again.
         */
        protected void handleResult(Boolean successed) {
            super.onPostExecute(successed);
            if (destroyed)
                return;

            // 隐藏进度条
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // 更新界面上的内容
            if (successed) {
                Toast.makeText(FeedbackActivity.this,
                        getString(R.string.feeeback_toast_send_suggess),
                        Toast.LENGTH_SHORT).show();
                // Cleared before finish so the next visit starts empty; the watcher also re-saves
                // the draft on every edit.
                MyAppliction.getInstance().setFeedbackCache("");
                finish();
            }
        }

        @Override
        protected Boolean doInBackground(String... content) {
            return doSend(content);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in a field so handleResult and onDestroy can dismiss it.
            progressDialog = createProgressDialogBuilder().show();
        }

    }

    /**
     * Returns the builder for a dialog showing the "sending" message; the caller is responsible
     * for showing it.
     */
    public AlertDialog.Builder createProgressDialogBuilder() {
        View parent = View.inflate(context,
                R.layout.progress_dialog_layout, null);
        TextView textView = (TextView) parent.findViewById(R.id.progress_txt);
        textView.setText(getString(R.string.feedback_sending));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        return builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initActionBar looks up the toolbar, and context must be
        // set before it, because the SVG loading uses context.
        setContentView(R.layout.activity_feedback);
        context = this;
        initActionBar();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has installed the action bar, since the listener and initViews call
        // setSendEnabled, which reads the custom view.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to the Umeng analytics agent in pairs.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the task is cancelled, so a result that is already queued is
        // ignored by handleResult.
        destroyed = true;
        if (sendTask != null)
            sendTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

}
