/*
 * Runs a data logger's installation: a JavaScript-enabled WebView starts on a local page, and when
 * launched with found loggers or WiFi access points the activity offers to configure them. A
 * chosen access point becomes a logger at the WiFi gateway address. selectLogger stores the chosen
 * logger with its host text and probes runWizard.cgi. onResponse then loads the logger's wizard
 * page, or asks for credentials under the reply's realm. One progress dialog covers each wait.
 */
package com.galnomex.solarweblive.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataLogger;
import com.galnomex.solarweblive.data.DmUrlRequestData;
import com.galnomex.solarweblive.data.DmUrlResponseData;
import com.galnomex.solarweblive.data.InverterSearchResult;
import com.galnomex.solarweblive.net.DmUrlRequestTask;
import com.galnomex.solarweblive.ui.ConfiguredInverterListDialog;
import com.galnomex.solarweblive.ui.InverterListDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Installation wizard: the user picks a found logger, signs in to its admin page and runs the
 * logger's own wizard in a WebView, started from the local page configuration/index.html.
 */
public class SetupWizardActivity extends BRActivity implements DmUrlResponseListener {

    /**
     * Login details for the logger's admin page, bound to the host they were entered for;
     * isDeviceConnected compares that host.
     */
    class HttpCredentials {
        final String host, realm, username, password;

        HttpCredentials(String host, String realm, String username, String password) {
            this.host = host;
            this.realm = realm;
            this.username = username;
            this.password = password;
        }
    }

    WebView webView;
    SharedPreferences preferences;
    DataLogger selectedDevice;
    String deviceHost;
    HttpCredentials credentials;
    /**
     * Progress flags of the wizard's page flow; of these, this class itself only writes
     * finishAfterDashboard, through setWizardRunning.
     */
    boolean wizardStarted, easySetupOpened, indexPageLoaded, dashboardReached, dashboardLoaded, finishAfterDashboard;
    String easySetupUrl;
    /**
     * Read once when the activity is created, e.g. "de", and sent as the lang parameter of the
     * logger's wizard page.
     */
    String wizardLanguage = Locale.getDefault().getLanguage();
    /**
     * At most one progress dialog is kept; showProgress and dismissProgress check it before
     * acting.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.installation_wizard_title);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WizardWebViewClient(this));
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
        webView.loadUrl("file:///android_asset/configuration/index.html");

        // The found dialog of BRActivity starts this activity again with what was found.
        ArrayList<DataLogger> loggers = getIntent().getParcelableArrayListExtra("DataLoggerList");
        // Either extra alone is enough to offer the found devices; a missing one reads as null.
        ArrayList<ScanResult> scanResults = getIntent().getParcelableArrayListExtra("WifiScanResultList");
        if (loggers != null || scanResults != null) {
            ArrayList<InverterSearchResult> results = new ArrayList<>();
            // Access points are listed before loggers; each result holds just one of the two, with
            // the other null.
            for (int i = 0; scanResults != null && i < scanResults.size(); i++) {
                results.add(new InverterSearchResult(scanResults.get(i), null));
            }
            for (int i = 0; loggers != null && i < loggers.size(); i++) {
                results.add(new InverterSearchResult(null, loggers.get(i)));
            }
            showProgress();
            new AlertDialog.Builder(this)
                    .setMessage(results.size() > 1 ? R.string.configuration_multiple_inverters_found : R.string.configuration_inverter_found)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new ApplyClickListener(this, results, loggers))
                    .setNegativeButton(R.string.no, new CancelWizardClickListener(this))
                    .show();
        }
    }

    @Override
    protected void onDevicesFound(ArrayList<DataLogger> dataLoggers, ArrayList<ScanResult> wifiScanResults, boolean serviceLoggerFound) {
        // only a wizard without found devices offers to start again with them
        if (getIntent().getExtras() == null) {
            super.onDevicesFound(dataLoggers, wifiScanResults, serviceLoggerFound);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the wizard instead of navigating to a parent screen.
            closeWizard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Several results are offered in a list: loggers alone (already in the network) in the list of
     * configured loggers, together with access points in the list of search results.
     */
    void applySelection(ArrayList items, ArrayList loggers) {
        // E.g. two loggers and no access points give 2 items against 2 loggers, so the configured
        // list shows; adding one access point gives 3 against 2 and the search-result list.
        if (items.size() == 1) {
            selectInverter((InverterSearchResult) items.get(0));
        } else if (items.size() == (loggers == null ? 0 : loggers.size())) {
            ConfiguredInverterListDialog dialog = new ConfiguredInverterListDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialog.setLoggers(loggers);
            dialog.show();
        } else {
            InverterListDialog dialog = new InverterListDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialog.setResults(items);
            dialog.show();
        }
    }

    public void selectInverter(InverterSearchResult result) {
        DataLogger logger = result.m_dataLogger;
        if (logger == null) {
            // a logger's own access point: the logger is the gateway of that network
            int gateway = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway;
            // DhcpInfo keeps the first address byte lowest, so a gateway of 0x0100A8C0 becomes
            // 192.168.0.1.
            try {
                logger = new DataLogger(InetAddress.getByAddress(new byte[]{(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)}), null);
            } catch (Exception e) {
                // Without an address nothing is selected and no request is sent.
                return;
            }
        }
        selectLogger(logger);
    }

    public void selectLogger(DataLogger logger) {
        selectedDevice = logger;
        deviceHost = logger.IpAddress.getHostAddress();
        // asked without login, the logger's refusal names the realm for the credentials dialog
        showProgress();
        // This activity is passed along with the address; as a DmUrlResponseListener it takes the
        // reply in onResponse.
        new DmUrlRequestTask().execute(new DmUrlRequestData(this, "http://" + deviceHost + "/admincgi-bin/runWizard.cgi"));
    }

    @Override
    public void onResponse(DmUrlResponseData response) {
        dismissProgress();
        if (response.m_success) {
            // On success the logger's own wizard page, e.g. .../wizard/?lang=de, replaces the
            // local start page in the WebView.
            webView.loadUrl("http://" + deviceHost + "/wizard/?lang=" + wizardLanguage);
        } else if (selectedDevice != null) {
            // A failure before any logger was selected shows nothing; a missing realm gives an
            // empty dialog title.
            showHttpAuthDialog(null, deviceHost, response.m_realm == null ? "" : response.m_realm);
        }
    }

    void showHttpAuthDialog(HttpAuthHandler handler, String host, String realm) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText usernameField = new EditText(this);
        usernameField.setHint(R.string.installation_wizard_username);
        EditText passwordField = new EditText(this);
        passwordField.setHint(R.string.installation_wizard_password);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(usernameField);
        layout.addView(passwordField);
        // Both fields go to the OK listener as views, so their text is read when OK is pressed
        // rather than now.
        new AlertDialog.Builder(this)
                .setTitle(realm)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new RunWizardClickListener(this, realm, usernameField, passwordField))
                .setNegativeButton(R.string.cancel, new CancelWizardClickListener(this))
                .show();
    }

    /**
     * Yes always opens the URL outside the app, and closes the wizard only when finish is set. No
     * hands the URL to LoadUrlClickListener when loadInApp is set; otherwise it only closes the
     * dialog.
     */
    void showOpenUrlDialog(final String url, int messageId, final boolean finish, boolean loadInApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The address opens in whichever app handles ACTION_VIEW for it, usually a
                        // browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        if (finish) {
                            closeWizard();
                        }
                    }
                });
        // the page may instead stay in the app
        builder.setNegativeButton(R.string.no, loadInApp ? new LoadUrlClickListener(this, url) : null);
        builder.show();
    }

    void showProgress() {
        // Reusing a dialog that is still showing keeps repeated calls, such as from onCreate and
        // then selectLogger, from stacking dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading_data), true);
        }
    }

    void dismissProgress() {
        // Does nothing when no dialog was ever shown or it is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void closeWizard() {
        // The dialog is dismissed before finish so it does not outlive the activity's window.
        dismissProgress();
        finish();
    }

    /**
     * While the logger's wizard runs, reaching its dashboard ends the wizard.
     */
    void setWizardRunning(boolean running) {
        finishAfterDashboard = running;
    }

    void openEasysetupWarning() {
        Toast.makeText(this, R.string.installation_wizard_easysetup_warning, Toast.LENGTH_LONG).show();
    }

    boolean isDeviceConnected(DataLogger logger) {
        // Compares address text, so credentials count only for the exact host string they were
        // stored with; no credentials means not connected.
        return logger != null && logger.IpAddress != null && credentials != null && credentials.host.equals(logger.IpAddress.getHostAddress());
    }

    boolean isDashboardUrl(String url) {
        return deviceHost != null && url.startsWith("http://" + deviceHost + "/#/dashboard");
    }

    void updateLayout() {
        webView.invalidate();
    }
}
