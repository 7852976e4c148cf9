/*
 * Shows the app's version name, a set of link rows and a button that starts a version check in the
 * background. onCreate sets appContext, inflates the layout, binds the views, attaches listeners
 * and fills in the version text. onClick either finishes the screen, opens a link through a VIEW
 * intent, or posts msgCheckVersion to handler. checkUpdate uses the checking flag as a guard,
 * shows loadingDialog and runs UpdateTask on a new thread.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener
{
  /**
   * Set to true by checkUpdate before the worker thread starts; while it stays true, further
   * checkUpdate calls do nothing, so repeated taps start only one UpdateTask.
   */
  boolean checking=false;
  
  Context appContext;
  TextView versionView;
  LinearLayout backLayout,wallpaperLayout,lightLayout;
  LinearLayout ringLayout,compassLayout;
  TextView moreAppView;
  TextView checkVersionButton;

  LoadingDialog loadingDialog;
  
  /**
   * Message codes for handler; in this class only msgCheckVersion is sent.
   */
  private final int msgCheckVersion=1004,msgVersionFound=1005,msgVersionFailed=1006;
  
  VersionChecker versionChecker;
  
  String updateUrl="http://setup.vendor.example/calculate.xml";
  
  Handler handler=new UpdateHandler(this);
  
  private void showVersion()
  {
    // Fallback text used when the package lookup throws.
    String vStr="1.0";
    try
    {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      vStr = pi.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    versionView.setText(getString(R.string.app_version,vStr));
  }
  
  private void openUrl(String url) 
  {
    if(!TextUtils.isEmpty(url))
    {
      Uri uri = Uri.parse(url);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(it);
    }
  }
  
  private void bindViews()
  {
    backLayout=(LinearLayout)findViewById(R.id.lin_about_back);
    checkVersionButton=(TextView)findViewById(R.id.btn_check_version);
    wallpaperLayout=(LinearLayout)findViewById(R.id.wallpaper);
    lightLayout=(LinearLayout)findViewById(R.id.light);
    ringLayout=(LinearLayout)findViewById(R.id.ring);
    compassLayout=(LinearLayout)findViewById(R.id.compass);
    moreAppView=((TextView) findViewById(R.id.more_our_app));
    // Needs appContext to be set already, which is why onCreate assigns it before calling
    // bindViews.
    loadingDialog=new LoadingDialog(appContext,getString(R.string.in_check));
    versionView=(TextView)findViewById(R.id.app_version);
  }
  
  final void checkUpdate(String url)
  {
    if(!checking)
    {
      // The dialog is shown on the UI thread before the worker starts, so it is visible while
      // UpdateTask runs.
      loadingDialog.show();
      checking=true;
      new Thread(new UpdateTask(this,url)).start();
    }
  }
  
  private void bindListeners()
  {
    backLayout.setOnClickListener(this);
    checkVersionButton.setOnClickListener(this);
    wallpaperLayout.setOnClickListener(this);
    lightLayout.setOnClickListener(this);
    ringLayout.setOnClickListener(this);
    compassLayout.setOnClickListener(this);
    moreAppView.setOnClickListener(this);
  }
  
  @Override
  public void onClick(View v)
  {
    switch(v.getId())
    {
    case R.id.lin_about_back:
      finish();break;
    case R.id.btn_check_version:
      // The check is not started here; the click only posts msgCheckVersion to handler.
      handler.sendEmptyMessage(msgCheckVersion);
      break;
    case R.id.wallpaper:
      openUrl("http://app.vendor.example/view/4182.htm");
      break;
    case R.id.light:
      openUrl("http://app.vendor.example/view/207.htm");
      break;
    case R.id.ring:
      openUrl("http://app.vendor.example/view/8966.htm");
      break;
    case R.id.compass:
      openUrl("http://app.vendor.example/view/4445.htm");
      break;
    case R.id.more_our_app:
      openUrl("http://app.vendor.example/");
      break;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    appContext=this;
    setContentView(R.layout.about);
    // Views must be bound before listeners are attached and before showVersion writes to
    // versionView; otherwise those calls reach null fields.
    bindViews();
    bindListeners();
    showVersion();
  }

}
