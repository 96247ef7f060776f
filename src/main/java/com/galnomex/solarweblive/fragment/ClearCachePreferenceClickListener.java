/*
 * Clear-cache preference click handler: it asks the stored fragment to show its confirmation
 * dialog, then returns true to mark the click as handled.
 */
package com.galnomex.solarweblive.fragment;

import android.preference.Preference;

class ClearCachePreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

        ClearCachePreferenceClickListener(SettingsFragment settingsFragment) {
            fragment = settingsFragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // open clear cache dialog
            fragment.showClearCacheDialog();
            return true;
        }
}
