/*
 * Feedback screen that prefills an editable text with account, app and device details and sends it
 * by e-mail. onCreateView chooses a support address by country. It uses the country of the single
 * PV system if there is exactly one, otherwise the SIM country, otherwise the locale country, and
 * it falls back to the DEFAULT key when the code is not two characters long. onResume writes the
 * template into the field. sendFeedback hands the edited text to a mail chooser. Both of them rely
 * on onCreateView having run first, because it sets the feedback field and the support address.
 */
package com.galnomex.solarweblive.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.state.AppState;
import com.galnomex.solarweblive.common.DisplayEnums;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.PvSystem;

import java.util.ArrayList;
import java.util.Locale;

public class FeedbackFragment extends Fragment {

    private View rootView;
    private EditText feedbackField;
    private String supportAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_feedback, container,
                false);
        rootView.setDrawingCacheEnabled(false);

        FrameLayout feedbackLayout = (FrameLayout) rootView.findViewById(R.id.feedbackLayout);
        // The background is drawn from the icon bitmap held by AppState.
        BitmapDrawable backgroundImg = new BitmapDrawable(getResources(),
                AppState.getInstance().getIconBitmap());

        feedbackLayout.setBackground(backgroundImg);

        feedbackField = (EditText) rootView.findViewById(R.id.feedbackContent);

        String country = null;

        // determine current country
        final ArrayList<PvSystem> systems = AppState.getInstance().getPvSystems();
        // Only a single system gives one clear country; with zero or several systems the SIM
        // country is used instead.
        if (systems != null && systems.size() == 1) {
            country = systems.get(0).Properties.Country;
        } else {
            // use sim card country
            TelephonyManager teleMgr = (TelephonyManager) getActivity().getSystemService(
                    Context.TELEPHONY_SERVICE);

            if (teleMgr != null) {
                // The SIM country ISO code comes in lower case, for example "at", and is
                // upper-cased before the lookup below.
                country = teleMgr.getSimCountryIso();
            } else {
                // fallback to default locale settings
                country = getResources().getConfiguration().locale.getCountry();
            }
        }

        // fall back to the default support address for invalid country codes
        if (country == null || country.length() < 2 || country.length() > 2) {
            // Any value that is not exactly two characters long, such as null or a three-letter
            // code, is replaced here.
            country = "DEFAULT";
        }
        // Locale.ENGLISH keeps the upper-casing independent of the device language, so "de" always
        // becomes the key "DE".
        supportAddress = DisplayEnums.SUPPORT_ADDRESSES.get(
                country.toUpperCase(Locale.ENGLISH));

        final TextView addressView = (TextView) rootView.findViewById(R.id.feedbackAddress);
        // Guards against a layout variant that has no address view.
        if (addressView != null) {
            addressView.setText(supportAddress);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final String login = AppState.getInstance().getLoggedInUser();

        final Context context = getActivity();
        // With nobody logged in, the template shows the demo user name.
        String userName = (login != null) ? login : "Demo User";

        PackageInfo info = null;
        // If the version lookup fails, info stays null and the version is simply left out of the
        // text.
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        final Resources r = getResources();

        // fill values
        StringBuilder sb = new StringBuilder();
        // Builds blocks separated by blank lines: the login line, software (app name with version,
        // Android release), hardware (manufacturer and model), then the closing info text.
        sb.append(r.getString(R.string.fb_login)).append(" ").append(userName);
        sb.append("\n\n")
                .append(r.getString(R.string.fb_software)).append("\n")
                .append("- ").append(r.getString(R.string.app_name));

        if (info != null) {
            sb.append(" ").append(info.versionName);
        }

        sb.append("\n")
                .append("- ").append("Android ").append(android.os.Build.VERSION.RELEASE)
                .append("\n\n")
                .append(r.getString(R.string.fb_hardware)).append("\n")
                .append("- ").append(android.os.Build.MANUFACTURER).append(" ")
                .append(android.os.Build.MODEL)
                .append("\n\n")
                .append(r.getString(R.string.fb_info_text)).append("\n");

        // EDITABLE lets the user type into the prefilled text, and the cursor is then moved to its
        // end so new input follows the template.
        feedbackField.setText(sb.toString(), TextView.BufferType.EDITABLE);

        // position cursor at end
        feedbackField.setSelection(feedbackField.getText().length());
    }

    public void hideKeyboard() {
        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the feedback field's window token, so the field must already be inflated.
        inputManager.hideSoftInputFromWindow(feedbackField.getWindowToken(), 0);
    }

    public void sendFeedback() {
        hideKeyboard();
        final Resources r = getResources();

        // send feedback via email
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The mail goes to two recipients: the country-specific support address and a fixed
        // address taken from resources.
        String[] recipients = { supportAddress, r.getString(R.string.fb_email_address) };

        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.fb_subject_text));
        // Sends whatever the user has edited, not the original template.
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackField.getText().toString());
        startActivity(Intent.createChooser(emailIntent, r.getString(R.string.fb_caption)));
    }
}
