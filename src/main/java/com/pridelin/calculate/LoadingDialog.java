/*
 * A plain Dialog built from progress_dialog_layout, with the given message put in its progress_txt
 * view; the caller shows and dismisses it.
 */
package com.pridelin.calculate;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Small dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        // The layout must be set first, because findViewById on the next line searches it.
        setContentView(R.layout.progress_dialog_layout);
        ((TextView) findViewById(R.id.progress_txt)).setText(message);
    }
}
