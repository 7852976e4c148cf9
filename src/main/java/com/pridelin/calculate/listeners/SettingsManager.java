/*
 * Process-wide holder of five setting values; four of them are read from CalcUtils storage when
 * the instance is created. Each setter stores the value and passes it to every registered
 * SettingsListener in the order they were added, and setShowExp also copies it to
 * DisplaySettings.showExp. release clears the listeners and drops the instance, so the next
 * getInstance builds a new one that reads storage again.
 */
package com.pridelin.calculate.listeners;

import android.content.Context;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.Utils.DisplaySettings;

import java.util.ArrayList;

public class SettingsManager {
	private static SettingsManager instance;
	private ArrayList<SettingsListener> listeners = new ArrayList<SettingsListener>();

	private boolean autoClose;
	private boolean touchTone;
	private boolean showExp;
	private boolean commaFlag;
	private boolean showBack;
	
	/**
	 * Creates the instance on the first call, or on the first call after release.
	 */
	public static SettingsManager getInstance() {
		if (instance == null)
			instance = new SettingsManager();
		return instance;
	}

	public SettingsManager() {
		// Uses the application's base context, so MyAppliction.getInstance() must already be
		// available.
		Context context = MyAppliction.getInstance().getBaseContext();
		this.load(CalcUtils.isAutoClose(context),CalcUtils.isShowExp(context),CalcUtils.isTouchTone(context),CalcUtils.isCommaFlag(context));
	}

	private void load(boolean autoClose, boolean showExp, boolean touchTone, boolean commaFlag ) {
		this.commaFlag = commaFlag;
		this.showExp = showExp;
		this.autoClose = autoClose;
		this.touchTone = touchTone;
		// Called from the constructor while the list is still empty, so at that point it notifies
		// no one.
		refreshAll();
	}

	private void notifyAutoClose() {
		// Listeners must not add or remove listeners during a notification, since the for-each
		// loop over the ArrayList would throw ConcurrentModificationException.
		for (SettingsListener listener : listeners) {
			listener.onAutoCloseChanged(autoClose);
		}
	}
	
	private void notifyShowBack() {
		for (SettingsListener listener : listeners) {
			listener.onShowBackChanged(showBack);
		}
	}
	
	private void notifyShowExp(){
		for (SettingsListener listener : listeners) {
			listener.onShowExpChanged(showExp);
		}
	}

	private void notifyCommaFlag() {
		for (SettingsListener listener : listeners) {
			listener.onCommaFlagChanged(commaFlag);
		}
	}

	private void notifyTouchTone() {
		for (SettingsListener listener : listeners) {
			listener.onTouchToneChanged(touchTone);
		}
	}

	public void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	public void setAutoClose(boolean auto) {
		autoClose = auto;
		notifyAutoClose();
	}

	/**
	 * Sends the four values that load sets to every listener; showBack is not included.
	 */
	public void refreshAll() {
		for (SettingsListener listener : listeners) {
			listener.onAutoCloseChanged(autoClose);
			listener.onCommaFlagChanged(commaFlag);
			listener.onShowExpChanged(showExp);
			listener.onTouchToneChanged(touchTone);
		}
	}

	public void removeListener(SettingsListener listener) {
		listeners.remove(listener);
	}

	public void setShowBack(boolean show) {
		showBack = show;
		notifyShowBack();
	}
	
	public boolean isTouchTone() {
		return touchTone;
	}

	public void setShowExp(boolean checked) {
		showExp = checked;
		DisplaySettings.showExp = showExp;
		notifyShowExp();
	}

	/**
	 * Listeners registered with this instance are not carried over to the next one.
	 */
	public void release() {
		if(listeners != null){
			listeners.clear();
		}
		instance = null;
	}

	public void setTouchTone(boolean checked) {
		touchTone = checked;
		notifyTouchTone();
	}

	public void setCommaFlag(boolean checked) {
		commaFlag =checked;
		notifyCommaFlag();
	}

}
