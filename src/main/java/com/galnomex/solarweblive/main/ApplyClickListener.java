/*
 * Dialog button handler that hides the setup activity's progress indicator, passes it the item and
 * logger lists captured at construction through applySelection, and then cancels the dialog.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;

import java.util.ArrayList;

class ApplyClickListener implements DialogInterface.OnClickListener {

    final SetupWizardActivity activity;
    final ArrayList items;
    final ArrayList loggers;

    ApplyClickListener(SetupWizardActivity activity, ArrayList items, ArrayList loggers) {
        this.activity = activity;
        this.items = items;
        this.loggers = loggers;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.dismissProgress();
        activity.applySelection(items, loggers);

        dialog.cancel();
    }
}
