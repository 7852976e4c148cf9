/*
 * Settings screen. onCreate binds the views and listeners, loads saved state from SettingsStore,
 * then wires the decimal-point dialog. onClick routes each row: the music row flips and persists
 * the sound flag, and the point row opens PointMethodDialog. The other rows open the store page, a
 * share chooser, SuggestActivity or AboutActivity, or finish the screen.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.common.PointMethodDialog;
import com.pridelin.common.SettingsStore;

public class SettingActivity extends Activity implements View.OnClickListener
{

  LinearLayout musicLayout     = null, pointMethodLayout = null, giveGoodLayout = null;
  LinearLayout shareLayout     = null, feedbackLayout    = null, aboutLayout    = null;
  LinearLayout backLayout      = null;
  CheckBox     musicCheckBox   = null;

  TextView     pointText       = null;
  /**
   * Mirrors SettingsStore's music flag. refreshState loads it and each toggle writes the field,
   * the store and the checkbox together, so all three stay in step.
   */
  boolean      musicOn         = true;
  PointMethodDialog pointMethodDialog = null;

  Context      context         = null;

  private void refreshState()
  {
    musicOn = SettingsStore.isMusicOn(context);
    musicCheckBox.setChecked(musicOn);
    // The dialog is created here, so setupPointMethod must run after refreshState, or setListener
    // would be called on null.
    pointMethodDialog = new PointMethodDialog(context);
    // The label shows the point wording unless the store reports that comma decimals are in use.
    if (!SettingsStore.isCommaDecimal(context))
      pointText.setText(getString(R.string.point_method_contant_point));
    else
      pointText.setText(getString(R.string.point_method_contant_comma));
  }
  private void bindViews()
  {
    musicLayout      = (LinearLayout) findViewById(R.id.is_on_music);
    pointMethodLayout= (LinearLayout) findViewById(R.id.lin_point_method);
    giveGoodLayout   = (LinearLayout) findViewById(R.id.give_good);
    shareLayout      = (LinearLayout) findViewById(R.id.btn_share_app);
    feedbackLayout   = (LinearLayout) findViewById(R.id.btn_feedback);
    aboutLayout      = (LinearLayout) findViewById(R.id.btn_about);
    musicCheckBox    = (CheckBox)findViewById(R.id.is_on_music_checkbox);
    backLayout       = (LinearLayout) findViewById(R.id.btn_seting_back);
    pointText        = (TextView)findViewById(R.id.point_contan);
  }
  private void bindListeners()
  {
    musicLayout.setOnClickListener(this);
    pointMethodLayout.setOnClickListener(this);
    giveGoodLayout.setOnClickListener(this);
    shareLayout.setOnClickListener(this);
    feedbackLayout.setOnClickListener(this);
    aboutLayout.setOnClickListener(this);
    backLayout.setOnClickListener(this);
  }
  
  private void setupPointMethod()
  {
    //点方式监听器
    pointMethodDialog.setListener(new PointMethodListener(this));
  }
  
  private void shareApp()
  {
    String appName = getString(R.string.setting_share_title);
    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName);
    shareIntent
    .putExtra(android.content.Intent.EXTRA_TEXT,
        appName + getString(R.string.setting_share_suggest));
    // Any exception from starting the chooser is caught and reported with a short toast instead of
    // ending the activity.
    try
    {
      startActivity(Intent.createChooser(shareIntent, "更多分享"));
    } catch (Exception e)
    {
      Toast.makeText(this, "没有找到分享软件!", Toast.LENGTH_SHORT).show();
    }
  }

  private void openMarket()
  {
    // A market: URI is resolved by whichever installed app handles that scheme; if none does,
    // startActivity throws and the catch shows a toast.
    String s = "market://details?id=com.pridelin.calculate";
    Uri uri = Uri.parse(s);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try
    {
      startActivity(intent);
    } catch (Exception e)
    {
      Toast.makeText(this, "没有找到市场相关应用", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.btn_seting_back:
      finish();
      break;

    case R.id.is_on_music:
      // Flips the state from musicOn, then writes the new value to both SettingsStore and the
      // checkbox.
      if (!musicOn)
      {
        musicCheckBox.setChecked(true);
        SettingsStore.setMusicOn(context, true);
        musicOn = true;
      } else
      {
        musicOn = false;
        SettingsStore.setMusicOn(context, false);
        musicCheckBox.setChecked(false);
      }
      break;

    
    case R.id.lin_point_method:
    	pointMethodDialog.show();
      break;

    case R.id.give_good:
      openMarket();
      break;

    case R.id.btn_share_app:
      shareApp();
      break;
      
    case R.id.btn_feedback:
      // Feedback and About are started on top of this screen, which stays in the back stack.
      Intent suggestIntent = new Intent(context, SuggestActivity.class);
      startActivity(suggestIntent);
      break;

    case R.id.btn_about:
      Intent aboutIntent = new Intent(context, AboutActivity.class);
      startActivity(aboutIntent);
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);
    // context must be assigned before refreshState, which reads SettingsStore through it.
    context = this;
    bindViews();
    bindListeners();
    refreshState();
    setupPointMethod();
  }
}
