/*
 * Callbacks that receive the new value when one of five display or input settings changes.
 */
package com.pridelin.calculate.listeners;

public interface SettingsListener {

	void onAutoCloseChanged(boolean newAutoClose);

	void onTouchToneChanged(boolean newTouchTone);

	void onCommaFlagChanged(boolean newCommaFlag);

	void onShowExpChanged(boolean showExp);
	
	void onShowBackChanged(boolean showBack);

}
