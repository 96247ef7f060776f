/*
 * Positive-button handler of the clear-cache dialog: a click forwards to the stored fragment's
 * clearCache, which resets the app state.
 */
package com.galnomex.solarweblive.fragment;

import android.content.DialogInterface;

class ClearCacheConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    ClearCacheConfirmListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        fragment.clearCache();
    }
}
