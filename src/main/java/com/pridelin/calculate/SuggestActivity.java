/*
 * Feedback screen where the user types a message and taps send. onClick checks for a network and
 * non-empty text, hides the keyboard and posts the text to handler as msgSendOk. submitSuggestion
 * shows a progress dialog and runs SubmitTask on a new thread. A resize listener switches the
 * padding and the input length limit when the layout height changes, and onResume focuses the
 * field and shows the keyboard.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SuggestActivity extends Activity implements View.OnClickListener
{

  ImageView sendButton;
  EditText inputField;
  LinearLayout backButton, backgroundLayout;
  Activity activity;
  ResizeRelativeLayout resizeLayout;

  LoadingDialog progressDialog;

  /**
   * Only msgSendOk is sent from this class, and it carries the text in obj.
   */
  private final int msgSendOk = 104, msgSendFailed = 105;

  int sizeLimitSmall = 100, sizeLimitLarge = 200;

  private void initViews()
  {
    // Adjust-resize lets the soft keyboard shrink the window, which changes the height passed to
    // the resize listener.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    sendButton = (ImageView) findViewById(R.id.suggest_send);
    inputField = (EditText) findViewById(R.id.suggest_input);
    backButton = (LinearLayout) findViewById(R.id.suggest_back);
    //悬浮
    resizeLayout = (ResizeRelativeLayout) findViewById(R.id.suggest_contain);
    backgroundLayout = (LinearLayout) findViewById(R.id.sug_bg);

    resizeLayout.setOnResizeListener(new ResizeRelativeLayout.OnResizeListener()
    {
      public void OnResize(int w, int h, int oldw, int oldh)
      {
        // A height under 480 selects the compact form, with no top or bottom padding and a
        // 100-character limit; otherwise full padding and a 200-character limit apply. Example: h
        // = 420 gives the 100 limit.
        if (h < 480)
        {
          backgroundLayout.setPadding(
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_left), 0,
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_right), 0);
          //字数限制：100
          inputField.setFilters(new InputFilter[]
          { new InputFilter.LengthFilter(sizeLimitSmall) });
        } else
        {
          backgroundLayout.setPadding(
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_left),
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_top),
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_right),
              getResources().getDimensionPixelSize(R.dimen.sug_bg_padding_bottom));
          inputField.setFilters(new InputFilter[]
          { new InputFilter.LengthFilter(sizeLimitLarge) });
        }
      }
    });
    bindClicks();
  }

  private void bindClicks()
  {
    sendButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
  }

  public void submitSuggestion(String text)
  {
    //等待显示框
    showProgress(true);
    new Thread(new SubmitTask(this, text)).start();
  }

  //等待显示框
  void showProgress(boolean shown)
  {
    // Any previous dialog is dismissed first, with failures ignored, so progressDialog holds at
    // most one live dialog.
    if (progressDialog != null)
    {
      try
      {
        progressDialog.dismiss();
      } catch (Exception e)
      {
      }
    }
    if (shown)
    {
      // A new dialog is built on each show, using activity, which onCreate sets before any click
      // can arrive.
      progressDialog = new LoadingDialog(activity, getString(R.string.in_submit));
      progressDialog.show();
    }
  }

  Handler handler = new SuggestHandler(this);

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.suggest_back:
      finish();
      break;
    case R.id.suggest_send:
      // An empty network type from NetworkUtils is taken to mean there is no connection.
      if (TextUtils.isEmpty(NetworkUtils.getNetworkType()))
      {
        Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        return;
      }

      //获取输入框的值
      String text = inputField.getText().toString();
      if (TextUtils.isEmpty(text))
      {
        Toast.makeText(activity, getString(R.string.null_content), Toast.LENGTH_SHORT).show();
        return;
      }
      NetworkUtils.hideKeyboard(activity, inputField);
      //发送意见反馈
      Message m = new Message();
      m.obj = text;
      m.what = msgSendOk;
      // The text is not submitted here; it travels to handler inside the message.
      handler.sendMessage(m);
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    setContentView(R.layout.suggestactivity);
    // activity must be set before initViews and before any click, because the toasts and dialogs
    // use it.
    activity = this;
    initViews();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Focus and the keyboard are requested on every resume, not only the first.
    inputField.requestFocus();
    NetworkUtils.showKeyboard(activity, inputField);
  }
}
