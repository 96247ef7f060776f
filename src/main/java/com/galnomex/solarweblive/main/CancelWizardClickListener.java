/*
 * Dialog button handler that always clears the selected device and dismisses the dialog. It closes
 * the wizard only while wizardStarted is still false, which is before the device wizard page has
 * loaded.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;

class CancelWizardClickListener implements DialogInterface.OnClickListener {

    final SetupWizardActivity activity;

    CancelWizardClickListener(SetupWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedDevice = null;
        if (!activity.wizardStarted) {
            activity.closeWizard();
        }
        dialog.dismiss();
    }
}
