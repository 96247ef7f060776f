/*
 * Dialog button handler that reads the typed username and password and stores them with the device
 * host and realm as the activity's HTTP credentials. It then shows progress and starts a
 * DmUrlRequestTask for the device's runWizard.cgi path. WizardWebViewClient reuses the stored
 * credentials to answer auth challenges for the same host and realm without prompting again.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;
import android.widget.EditText;

import com.galnomex.solarweblive.data.DmUrlRequestData;
import com.galnomex.solarweblive.net.DmUrlRequestTask;

class RunWizardClickListener implements DialogInterface.OnClickListener {

    final SetupWizardActivity activity;
    final String realm;
    final EditText usernameField;
    final EditText passwordField;

    RunWizardClickListener(SetupWizardActivity activity, String realm, EditText usernameField, EditText passwordField) {
        this.activity = activity;
        this.realm = realm;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Plain HTTP to the device host taken from the activity.
        String url = "http://" + activity.deviceHost + "/admincgi-bin/runWizard.cgi";
        activity.credentials = activity.new HttpCredentials(activity.deviceHost, realm, usernameField.getText().toString(), passwordField.getText().toString());
        activity.showProgress();
        new DmUrlRequestTask().execute(new DmUrlRequestData(activity, url, activity.deviceHost, usernameField.getText().toString(), passwordField.getText().toString()));

        dialog.dismiss();
    }
}
