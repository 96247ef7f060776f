/*
 * Dialog button handler that only cancels its dialog; the fragment passed to the constructor is
 * not stored.
 */
package com.galnomex.solarweblive.fragment;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
        CancelDialogListener(SettingsFragment settingsFragment) {
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
}
