/*
 * Login preference click handler: it casts the fragment's host activity to MainActivity, asks it
 * to show the login screen with false as the argument, and returns true to mark the click as
 * handled.
 */
package com.galnomex.solarweblive.fragment;

import android.preference.Preference;

import com.galnomex.solarweblive.main.MainActivity;

class LoginPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    LoginPreferenceClickListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((MainActivity) fragment.getActivity()).showLoginScreen(false);
        return true;
    }
}
