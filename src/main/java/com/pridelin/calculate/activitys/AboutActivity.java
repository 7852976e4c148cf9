/*
 * Shows the installed app version as "v" plus the package's versionName, and offers a button that
 * asks an UpdateDialogManager to check for a newer version. Views are bound and the manager is
 * created in onPostCreate, after the base class has built the title bar. The manager is released
 * in onDestroy.
 */
package com.pridelin.calculate.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridelin.calculate.R;
import com.pridelin.update.UpdateDialogManager;

public class AboutActivity extends BasicActivty {

	private Button checkButton;
	/**
	 * Created in onPostCreate and released in onDestroy; the click listener reads it only when
	 * tapped, by which time it is set.
	 */
	private UpdateDialogManager updateManager;
	private TextView versionText;

	/**
	 * 由上下文context开启activity
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		context.startActivity(intent);
	}

	private void findViews() {
		versionText= (TextView) findViewById(R.id.tv_version);
		checkButton = (Button) findViewById(R.id.btn_check);
	}

	private void setupViews() {

		try {
			// If the package lookup fails, the version label keeps whatever text the layout gave
			// it.
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionText.setText("v"+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateManager.checkVersion(true);
			}
		});
	}

	@Override
	public String getTitleText() {
		return context.getResources().getString(R.string.about);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		updateManager.release();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		findViews();
		setupViews();
		updateManager = new UpdateDialogManager(this);
	}

}
