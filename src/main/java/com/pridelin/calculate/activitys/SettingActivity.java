/*
 * Settings screen built on BasicActivty. Each row toggles one stored preference from CalcUtils and
 * pushes the new value to SettingsManager listeners, to the application object, or to both. It
 * also links to the instructions, feedback and about screens. onPostCreate binds the switches and
 * then sets the rows' visibility, enabled state and checked state from storage and from
 * application-level capability flags.
 */
package com.pridelin.calculate.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.R;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.listeners.SettingsManager;

public class SettingActivity extends BasicActivty {

	private SwitchCompat autoCloseSwitch;

	private SwitchCompat touchToneSwitch;

	private SwitchCompat commaFlagSwitch;

	private SwitchCompat showExpSwitch;

	private SwitchCompat showBackSwitch;

	private SwitchCompat vibratorSwitch;

	/**
	 * 由上下文context开启activity
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, SettingActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Must run before initState, which reads these switch fields.
	 */
	private void initViews() {
		autoCloseSwitch = (SwitchCompat) findViewById(R.id.switch_setting);
		touchToneSwitch = (SwitchCompat) findViewById(R.id.switch_touch_tone);
		commaFlagSwitch = (SwitchCompat) findViewById(R.id.switch_coma_flag);
		showExpSwitch = (SwitchCompat) findViewById(R.id.switch_show_exp);
		showBackSwitch = (SwitchCompat) findViewById(R.id.switch_show_back);
		vibratorSwitch = (SwitchCompat) findViewById(R.id.switch_touch_vibrator);
	}

	/**
	 * Each toggle reads the stored value, negates it, saves it, sets its switch, and forwards the
	 * value. For example, with auto-close stored as false, a tap sets the switch on, saves true
	 * and notifies SettingsManager listeners with true. Vibration goes only to the application
	 * object, and show-back goes to both the application object and SettingsManager.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean checked;
			switch (v.getId()) {
			case R.id.rl_auto_close:
				checked = !CalcUtils.isAutoClose(context);
				autoCloseSwitch.setChecked(checked);
				CalcUtils.setAutoClose(context, checked);
				SettingsManager.getInstance().setAutoClose(checked);
				break;
			case R.id.rl_touch_tone:
				checked = !CalcUtils.isTouchTone(context);
				touchToneSwitch.setChecked(checked);
				CalcUtils.setTouchTone(context, checked);
				SettingsManager.getInstance().setTouchTone(checked);
				break;
			case R.id.rl_touch_vibrator:
				checked = !CalcUtils.isVibrator(context);
				CalcUtils.setVibrator(context, checked);
				MyAppliction.getInstance().setVibrator(checked);
				vibratorSwitch.setChecked(checked);
				break;
			case R.id.rl_comma_flag:
				checked = !CalcUtils.isCommaFlag(context);
				commaFlagSwitch.setChecked(checked);
				CalcUtils.setCommaFlag(context, checked);
				SettingsManager.getInstance().setCommaFlag(checked);
				break;
			case R.id.rl_show_exp:
				checked = !CalcUtils.isShowExp(context);
				showExpSwitch.setChecked(checked);
				CalcUtils.setShowExp(context, checked);
				SettingsManager.getInstance().setShowExp(checked);
				break;
			case R.id.rl_show_back:
				checked = !CalcUtils.isShowBack(context);
				CalcUtils.setShowBack(context, checked);
				showBackSwitch.setChecked(checked);
				MyAppliction.getInstance().setShowBack(checked);
				SettingsManager.getInstance().setShowBack(checked);
				break;
			case R.id.btn_instructions:
				WebActivity.start(context);
				break;
			case R.id.btn_feedback:
				FeedbackActivity.start(context);
				break;
			case R.id.btn_about:
				AboutActivity.start(context);
				break;
			}
		}
	};

	/**
	 * Wires every row to clickListener, applies visibility and enabled state, and sets each switch
	 * from the stored values. The application object's vibration and show-back values are
	 * refreshed here as well, so they match storage on every visit.
	 */
	private void initState() {
		findViewById(R.id.rl_auto_close).setOnClickListener(clickListener);
		findViewById(R.id.rl_touch_tone).setOnClickListener(clickListener);
		findViewById(R.id.rl_comma_flag).setOnClickListener(clickListener);
		final View showExpLayout = findViewById(R.id.rl_show_exp);
		showExpLayout.setOnClickListener(clickListener);
		findViewById(R.id.btn_instructions).setOnClickListener(clickListener);
		findViewById(R.id.btn_feedback).setOnClickListener(clickListener);
		findViewById(R.id.btn_about).setOnClickListener(clickListener);

		findViewById(R.id.rl_show_back).setOnClickListener(clickListener);
		final View vibratorLayout = findViewById(R.id.rl_touch_vibrator);
		vibratorLayout.setOnClickListener(clickListener);
		// The vibration row stays wired and has its enabled state set below, but it is always
		// hidden.
		vibratorLayout.setVisibility(View.GONE);

		// The touch-tone row and its divider are hidden or shown together.
		if (MyAppliction.getInstance().isTouchToneHidden()) {
			findViewById(R.id.rl_touch_tone).setVisibility(View.GONE);
			findViewById(R.id.view_touch_diver).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_touch_tone).setVisibility(View.VISIBLE);
			findViewById(R.id.view_touch_diver).setVisibility(View.VISIBLE);
		}
		vibratorSwitch = (SwitchCompat) findViewById(R.id.switch_touch_vibrator);
		autoCloseSwitch.setChecked(CalcUtils.isAutoClose(context));
		commaFlagSwitch.setChecked(CalcUtils.isCommaFlag(context));
		touchToneSwitch.setChecked(CalcUtils.isTouchTone(context));
		showBackSwitch.setChecked(CalcUtils.isShowBack(context));
		boolean isChecked = CalcUtils.isVibrator(context);
		MyAppliction.getInstance().setVibrator(isChecked);
		vibratorSwitch.setChecked(isChecked);
		MyAppliction.getInstance().setShowBack(CalcUtils.isShowBack(context));

		// When the show-expression feature is off, the row does not react to taps, its labels use
		// the disabled color and its switch shows off, while the stored value is left unchanged.
		showExpLayout.setEnabled(MyAppliction.getInstance().isShowExpEnabled());
		// The vibration row is enabled only if the device has a vibrator.
		vibratorLayout.setEnabled(((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator());
		final TextView titleView = (TextView) findViewById(R.id.tv_title_exp);
		final TextView tipsTextView = (TextView) findViewById(R.id.tv_title_exp_tip);
		if (MyAppliction.getInstance().isShowExpEnabled()) {
			titleView.setTextColor(context.getResources().getColor(
					R.color.color_title));
			tipsTextView.setTextColor(context.getResources().getColor(
					R.color.color_tip));
			showExpSwitch.setChecked(CalcUtils.isShowExp(context));
		} else {
			titleView.setTextColor(context.getResources().getColor(
					R.color.color_disable_title));
			tipsTextView.setTextColor(context.getResources().getColor(
					R.color.color_disable_title));
			showExpSwitch.setChecked(false);
		}
	}

	@Override
	public String getTitleText() {
		return context.getResources().getString(R.string.setting);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the base class's onPostCreate looks for the toolbar.
		setContentView(R.layout.activity_setting);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The views are bound before initState uses them.
		initViews();
		initState();
	}

}
