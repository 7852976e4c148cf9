/*
 * Base for the settings-style screens. In onCreate it stores the activity as context. In
 * onPostCreate it installs the layout's toolbar with a custom bar that holds a back arrow, which
 * finishes the activity, and a title taken from the subclass's getTitleText. Subclasses must set a
 * layout containing R.id.toolbar in their own onCreate.
 */
package com.pridelin.calculate.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.svg.SvgLoader;

public abstract class BasicActivty extends AppCompatActivity {
	public Context context;

	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		View mCustomView = View.inflate(context, R.layout.command_actionbar_layout, null);
		getSupportActionBar().setCustomView(mCustomView);
		mCustomView.findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ImageView imageViewBack = (ImageView) mCustomView.findViewById(R.id.img_back);
		// The back icon is 24sp converted to pixels, used for both its width and its height.
		int defaultSize = CalcUtils.spToPx(context,24);

		SvgLoader.loadSvgWithColors(context, imageViewBack,
				R.raw.ic_back_topbar_24px, android.graphics.Color.BLACK, android.graphics.Color.WHITE, defaultSize, defaultSize);
		TextView titleTextView = (TextView) mCustomView.findViewById(R.id.tv_title);
		titleTextView.setText(getTitleText());

	}

	/**
	 * Called from onPostCreate, after context is set, so implementations may use context.
	 */
	public abstract String getTitleText();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass's onCreate has set its content view, so the toolbar and title
		// views can be found.
		initActionBar();
	}
}
