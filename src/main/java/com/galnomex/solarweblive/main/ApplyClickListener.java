package com.galnomex.solarweblive.main;

import android.content.DialogInterface;

import java.util.ArrayList;

class ApplyClickListener implements DialogInterface.OnClickListener {

    final SetupWizardActivity activity;
    final ArrayList items;
    final ArrayList keys;

    ApplyClickListener(SetupWizardActivity activity, ArrayList items, ArrayList keys) {
        this.activity = activity;
        this.items = items;
        this.keys = keys;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.dismissProgress();
        activity.applySelection(items, keys);

        dialog.cancel();
    }
};
