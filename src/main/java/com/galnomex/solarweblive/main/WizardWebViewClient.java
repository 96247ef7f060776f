/*
 * WebView client that drives the setup wizard's state from page navigation. Finished pages set the
 * title step: 1/3 for local file pages, 2/3 for the device wizard and 3/3 once easy setup is open.
 * They also update the dashboard flags. Intercepted links either stay in the view, are reloaded
 * directly, or are offered through the activity's open-URL dialog. Auth challenges are answered
 * from stored credentials when host and realm match. All shared state lives in fields of the
 * activity.
 */
package com.galnomex.solarweblive.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnomex.solarweblive.R;

import java.util.Locale;

class WizardWebViewClient extends WebViewClient {

    final SetupWizardActivity activity;

    WizardWebViewClient(SetupWizardActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // The wizard URL match ignores case, but the file:/ check is case-sensitive. Once
        // wizardStarted is true, CancelWizardClickListener no longer closes the wizard.
        if (url.toLowerCase(Locale.US).contains("wizard/?lang") || url.toLowerCase(Locale.US).contains("wizard?lang")) {
            activity.getSupportActionBar().setTitle(activity.getResources().getString(R.string.installation_wizard_title) + " 2/3");
            activity.wizardStarted = true;

            activity.setWizardRunning(true);
        } else if (url.contains("file:/")) {
            activity.getSupportActionBar().setTitle(activity.getResources().getString(R.string.installation_wizard_title) + " 1/3");
            activity.wizardStarted = false;
        }

        // This runs after the step checks, so 3/3 overrides any title set above for the same page.
        if (activity.easySetupOpened) {
            activity.getSupportActionBar().setTitle(activity.getResources().getString(R.string.installation_wizard_title) + " 3/3");
            activity.easySetupUrl = url;

            activity.setWizardRunning(false);
            activity.openEasysetupWarning();
        } else if(url.contains("configuration/")) {
            // pass the current set up language to the page
            activity.webView.loadUrl("javascript:setWizardLanguage(\"" + activity.wizardLanguage + "\")");

            // The index page resets dashboardReached, and establishingConnection leaves it
            // unchanged. Every other configuration page sets it.
            if (url.contains("configuration/index.html")) {
                activity.dashboardReached = false;
                activity.indexPageLoaded = true;
            } else if (!url.contains("configuration/establishingConnection.html")) {
                activity.dashboardReached = true;
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // This is caught at page start so the flag is already set when onPageFinished runs for the
        // same page. The guard calls setWizardRunning(false) once per opening.
        if (!activity.easySetupOpened && url.toLowerCase(Locale.US).contains("openeasysetup")) {
            activity.easySetupOpened = true;
            activity.setWizardRunning(false);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Without a device address the error is ignored and the page stays visible.
        if (activity.selectedDevice == null || activity.selectedDevice.IpAddress == null)
            return;

        // The failed page is hidden and the device's main page is offered instead.
        activity.webView.setVisibility(View.INVISIBLE);
        String url = "http://" + activity.selectedDevice.IpAddress.getHostAddress();

        activity.showOpenUrlDialog(url, R.string.installation_wizard_open_mainpage_dialog_message, false, true);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Stored credentials are reused only when host and realm both match and the username and
        // password are non-empty. Otherwise the user is prompted.
        if (activity.credentials != null && activity.credentials.host.equals(host) && activity.credentials.realm.equals(realm) && activity.credentials.username != null && !activity.credentials.username.equals("") && activity.credentials.password != null && !activity.credentials.password.equals("")) {
            handler.proceed(activity.credentials.username, activity.credentials.password);
        } else {
            activity.showHttpAuthDialog(handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // While easy setup is open, every navigated URL is saved under "easySetupStateURL". The
        // method then continues to the checks below and does not return here.
        if (activity.easySetupOpened) {
            // easysetup page opened in application remember for later
            SharedPreferences.Editor editor = activity.preferences.edit();
            editor.putString("easySetupStateURL", url);
            editor.apply();
        } else if (url.contains("configuration/") && url.contains("?")) {
            // Configuration links with a query string are loaded directly, but only for local
            // files or when the selected device is connected.
            if (url.contains("file:/") || activity.isDeviceConnected(activity.selectedDevice)) {
                // extract language for html pages
                try {
                    // The language is the two characters after "?lang=", so "index.html?lang=de&x"
                    // gives "de". It matches only as the first query parameter. If fewer than two
                    // characters follow, substring throws, and the catch keeps the previous
                    // language.
                    int idx = url.indexOf("?lang=");
                    if (idx >= 0) {
                        activity.wizardLanguage = url.substring(idx + 6, idx + 8);
                    }
                } catch (Exception ex) {
                }

                activity.webView.loadUrl(url);

                return true; // prevent webview from loading it
            }
        }

        // The branch order matters: the first one keeps the URL in the view only before easy setup
        // has opened.
        if (url.toLowerCase(Locale.US).contains("openeasysetup") && !activity.easySetupOpened) {
            //  always load this webview content inside app
            return false;
        } else if ((activity.selectedDevice != null && url.equals("http://" + activity.selectedDevice.IpAddress.getHostAddress() + "/")) || activity.isDashboardUrl(url)) {
            // The device root or a dashboard URL is shown in the dialog instead. The activity's
            // finishAfterDashboard decides the third argument.
            activity.dashboardLoaded = true;
            activity.showOpenUrlDialog(url, R.string.installation_wizard_open_mainpage_dialog_message, activity.finishAfterDashboard, true);
            return true;
        } else if (activity.easySetupOpened && !url.toLowerCase(Locale.US).contains("easysetup") && !url.contains("file:/")) {
            activity.dismissProgress();
            activity.showOpenUrlDialog(url, R.string.installation_wizard_open_solarweb_dialog_message, false, true);
            return true;
        } else if (url.toLowerCase(Locale.US).contains("www.galnomex.com")) {
            // offer to open the link in the browser
            activity.showOpenUrlDialog(url, R.string.open_link_in_browser, false, false);
            return true;
        } else if (url.toLowerCase(Locale.US).contains("www.youtube.com")) {
            activity.showOpenUrlDialog(url, R.string.open_link_in_browser, false, false);
            return true;
        }

        // Everything else loads normally inside the web view.
        return false;
    }
}
