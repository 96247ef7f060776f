/*
 * Handles the accept button of the privacy dialog that LoginFragment shows before a typed login.
 * It shows the fragment's progress spinner, resets AppState and drops its tokens, then sends an
 * extended authentication request with the typed username, password and device details, and closes
 * the dialog.
 */
package com.galnomex.solarweblive.fragment;

import android.content.DialogInterface;

import app.state.AppState;

import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.net.SolarwebRequests;

class AcceptListener implements DialogInterface.OnClickListener {
    final LoginFragment loginFragment;

    AcceptListener(LoginFragment fragment) {
        this.loginFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.loginFragment.showProgress();
        AppState.getInstance().reset();
        AppState.getInstance().clearTokens();
        DeviceInfo deviceInfo = AppState.getInstance().getDeviceInfo();
        // The fragment is passed as both success and error listener, so its onResponse or
        // onErrorResponse finishes the attempt.
        SolarwebRequests.requestAuthenticationExtended(this.loginFragment.usernameField.getText().toString(), this.loginFragment.passwordField.getText().toString(), deviceInfo.DeviceId, deviceInfo.Description, deviceInfo.AppVersion, deviceInfo.OSVersion, this.loginFragment, this.loginFragment);
        dialog.cancel();
    }
}
