/*
 * Receives the choice made in PointMethodDialog. The setting is stored through CalcUtils,
 * announced through SettingsManager so live listeners follow it, and then SettingActivity's
 * pointText label is switched to match.
 */
package com.pridelin.calculate;

import com.pridelin.calculate.Utils.CalcUtils;
import com.pridelin.calculate.listeners.SettingsManager;
import com.pridelin.common.PointMethodDialog;

/**
 * Stores the chosen decimal mark and updates the label of the older settings screen.
 */
public class PointMethodListener implements PointMethodDialog.OnPointMethodListener {
    private SettingActivity activity;

    public PointMethodListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPointMethod(boolean comma) {
        // Stored first, so anything that reacts to the SettingsManager call below already reads
        // the new value from CalcUtils.
        CalcUtils.setCommaFlag(activity, comma);
        SettingsManager.getInstance().setCommaFlag(comma);
        activity.pointText.setText(comma ? R.string.point_method_contant_comma : R.string.point_method_contant_point);
    }
}
