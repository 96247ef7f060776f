/*
 * Handles the decline button of the login privacy dialog: it closes the dialog and re-enables the
 * form the fragment locked before asking, without sending any request.
 */
package com.galnomex.solarweblive.fragment;

import android.content.DialogInterface;

class DeclineListener implements DialogInterface.OnClickListener {
    final LoginFragment loginFragment;

    DeclineListener(LoginFragment fragment) {
        this.loginFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        this.loginFragment.enableForm();
    }
}
