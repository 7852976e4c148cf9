/*
 * Shows a single-choice AlertDialog with the point and comma labels and pre-selects the one stored
 * in SettingsStore. Tapping either item closes the dialog and tells the listener, with true
 * meaning comma. The listener is read only when the choice is made, so it must be set before the
 * tap.
 */
package com.pridelin.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pridelin.calculate.R;

/**
 * Lets the user choose the decimal point or the decimal comma.
 */
public class PointMethodDialog {

    public interface OnPointMethodListener {
        void onPointMethod(boolean comma);
    }

    private Context context;
    private OnPointMethodListener listener;

    public PointMethodDialog(Context context) {
        this.context = context;
    }

    public void setListener(OnPointMethodListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Item order is part of the contract: index 0 is the point and index 1 the comma, which
        // both the preselection and which == 1 below rely on.
        String[] items = {context.getString(R.string.point_method_contant_point),
                context.getString(R.string.point_method_contant_comma)};
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, SettingsStore.isCommaDecimal(context) ? 1 : 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any tap ends the dialog, including a tap on the already selected
                                // item, which reports the unchanged value again.
                                dialog.dismiss();
                                // Without a listener the choice is dropped; nothing is stored
                                // here.
                                if (listener != null) {
                                    listener.onPointMethod(which == 1);
                                }
                            }
                        })
                .show();
    }
}
