/*
 * Runs the wizard activity's updateLayout on every global layout pass of the observed view tree.
 */
package com.galnomex.solarweblive.main;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SetupWizardActivity activity;

    GlobalLayoutListener(SetupWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.updateLayout();
    }
}
