/*
 * Dialog button handler that opens the captured URL in the wizard web view.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;

class LoadUrlClickListener implements DialogInterface.OnClickListener {

    final SetupWizardActivity activity;
    final String url;

    LoadUrlClickListener(SetupWizardActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The flag is set before loading so that WizardWebViewClient's callbacks treat this page
        // as easy setup.
        activity.easySetupOpened = true;
        activity.webView.loadUrl(url);
        dialog.cancel();
    }
}
