/*
 * Base activity that searches for data loggers while it is in the foreground and reacts to WiFi
 * and location changes. onResume checks WiFi, then location, then the fine-location permission.
 * Only when all three pass does startDiscovery register the broadcast receiver and start
 * DeviceDiscoveryService, and onPause stops both. The receiver hands discovery broadcasts to the
 * overridable onDevicesFound, which by default filters the loggers and offers a yes/no dialog
 * whose yes button goes to WizardLaunchListener. The start and stop paths share the
 * receiverRegistered flag and AppState's loading state.
 */
package com.galnomex.solarweblive.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataLogger;
import com.galnomex.solarweblive.net.DeviceDiscoveryService;

import java.util.ArrayList;
import java.util.List;

public class BRActivity extends AppCompatActivity {

    /**
     * The last found-devices dialog; it is replaced only once it is no longer showing.
     */
    protected AlertDialog alertDialog;
    /**
     * Read by showInverterFoundDialog to hold back a new dialog while the activity is finishing or
     * stopped.
     */
    protected boolean finishing = false;
    protected boolean stopped = false;
    /**
     * Tracks registration so the receiver is registered at most once and unregistered only while
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * The receiver for device discovery, WiFi and location state changes.
     */
    protected BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added in startDiscovery are registered for, so the default
            // case does nothing.
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // A WiFi state broadcast also comes when WiFi turns on, so the current state
                    // is checked before prompting.
                    if (isWifiDisabled()) {
                        showWifiDialog();
                    }
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    if (isGpsDisabled()) {
                        showGpsDialog();
                    }
                    break;
                case "com.galnomex.solarweblive.net.DeviceDiscovery":
                    // A missing list extra comes back as null; the service-access-point flag
                    // defaults to false.
                    ArrayList<DataLogger> dataLoggers = intent.getParcelableArrayListExtra("dataLoggerList");
                    ArrayList<ScanResult> wifiScanResults = intent.getParcelableArrayListExtra("WifiScanResultList");
                    boolean serviceLoggerFound = intent.getBooleanExtra("isConnectedToServiceAP", false);
                    BRActivity.this.onDevicesFound(dataLoggers, wifiScanResults, serviceLoggerFound);
                    break;
                default:
                    break;
            }
        }
    };

    private void startDiscovery() {
        // A granted permission starts it, and the onResume that follows must not do it again.
        if (this.receiverRegistered) {
            return;
        }
        // start monitoring for device
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galnomex.solarweblive.net.DeviceDiscovery");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered as not exported; system broadcasts such as WiFi and location changes still
        // arrive.
        ContextCompat.registerReceiver(this, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.receiverRegistered = true;

        // Loading is marked before the service starts, and showInverterFoundDialog reads this
        // state to decide whether non-service results count.
        AppState.getInstance().startLoading();
        startService(new Intent(this, DeviceDiscoveryService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // WiFi is checked first, so with both WiFi and location off only the WiFi dialog appears,
        // and discovery waits for a later onResume.
        if (isWifiDisabled()) {
            showWifiDialog();
        } else if (isGpsDisabled()) {
            showGpsDialog();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                startDiscovery();
            } else {
                // The request code 12345 is matched in onRequestPermissionsResult, which starts
                // discovery when the permission is granted.
                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        12345);
            }
        }
    }

    /**
     * Retrieves the current WiFi configurations and returns the currently active configuration.
     *
     * @return the currently active configuration, or null, if the connection could not be established
     */
    protected WifiConfiguration getCurrentWifiConfig() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();

        // Only a fully established connection (COMPLETED) is looked up; any other state returns
        // null.
        SupplicantState supState = wifiInfo.getSupplicantState();
        if (supState == SupplicantState.COMPLETED) {
            String activeSSID = wifiInfo.getSSID();
            if (activeSSID != null) {
                // Configured networks store SSIDs in double quotes, so an unquoted active SSID is
                // wrapped: MyNet becomes "MyNet".
                if (!activeSSID.startsWith("\"")) {
                    activeSSID = "\"".concat(activeSSID).concat("\"");
                }
                List<WifiConfiguration> wifiConfigs = wifi.getConfiguredNetworks();
                // The first configuration with the same SSID is returned; if none matches, the
                // method returns null.
                for (WifiConfiguration wifiConfig : wifiConfigs) {
                    if (activeSSID.equals(wifiConfig.SSID)) {
                        return wifiConfig;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Shows a dialog telling the user that one or more inverters have been found.
     *
     * @param dataLoggers the data loggers found
     * @param wifiScanResults the access points found by the WiFi scan
     * @param serviceLoggerFound true if connected to the service access point
     */
    protected void showInverterFoundDialog(ArrayList<DataLogger> dataLoggers, ArrayList<ScanResult> wifiScanResults,
                                           boolean serviceLoggerFound) {

        int loggersFound = 0;
        boolean multipleLoggersFound = false;

        // Proceeds on the service access point, or while loading with a non-null scan list or a
        // non-empty logger list; an empty but non-null scan list passes here yet can give a count
        // of zero.
        if (serviceLoggerFound
            || (AppState.getInstance().isLoading()
                && ((wifiScanResults != null) || (dataLoggers != null && !dataLoggers.isEmpty())))) {
            loggersFound = 0;

            // get number of wifi logger found
            if (wifiScanResults != null) {
                // The count adds scan results and loggers: 2 access points and 1 logger give 3,
                // which selects the multiple-inverters text, and a total of exactly 1 selects the
                // single text.
                loggersFound += wifiScanResults.size();
            }

            // get number of non sl logger found
            if (dataLoggers != null) {
                loggersFound += dataLoggers.size();

            }

            if (loggersFound > 1) {
                multipleLoggersFound = true;
            }

            // With a count of 0, no dialog is built.
            if (loggersFound >= 1) {

                // prepare alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int dialogMessageId =
                        multipleLoggersFound ? R.string.configuration_multiple_inverters_found : R.string.configuration_inverter_found;
                builder.setMessage(dialogMessageId)
                       .setCancelable(false)
                       .setPositiveButton(R.string.yes,
                                          new WizardLaunchListener(this, serviceLoggerFound, dataLoggers,
                                                                   wifiScanResults))
                       .setNegativeButton(R.string.no,
                                          new ResumeListener(this));

                // A new dialog is shown only if none existed, or if the old one is not showing and
                // the activity is neither finishing nor stopped; while a dialog is showing, new
                // results are dropped.
                if ((this.alertDialog == null)
                    || (!this.finishing && !this.stopped && !this.alertDialog.isShowing())) {
                    this.alertDialog = builder.create();
                    this.alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.alertDialog.show();
                }
            }
        }
    }

    /**
     * Shows an dialog inviting the user to turn on the specified setting.
     *
     * @param titleId The title id
     * @param messageId The message id
     * @param settingsIntent The name of the action to start
     */
    private void showSettingsDialog(int titleId, int messageId, final String settingsIntent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId)
               .setCancelable(false)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Yes opens the system settings screen for the given action; discovery
                       // starts later, from the onResume that follows the return.
                       startActivity(new Intent(settingsIntent));
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // No stops discovery and unregisters the receiver, so no further prompt
                       // appears until the next onResume.
                       stopDiscovery();
                       dialog.cancel();
                   }
               });
        // This dialog is a local, not the alertDialog field, so these prompts do not affect the
        // found-devices dialog check.
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(titleId);
        alertDialog.show();
    }

    /**
     * Returns true if GPS is not enabled, otherwise false.
     */
    private boolean isGpsDisabled() {
        LocationManager manager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as disabled, as a missing WiFi service does below.
        return manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true if WiFi is not enabled, otherwise false.
     */
    private boolean isWifiDisabled() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null || !wifiManager.isWifiEnabled();
    }

    /**
     * Shows an dialog inviting the user to turn on GPS.
     */
    private void showGpsDialog() {
        showSettingsDialog(R.string.turn_on_gps_dialog_title, R.string.turn_on_gps_dialog_message,
                           Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Shows an dialog inviting the user to turn on WiFi.
     */
    private void showWifiDialog() {
        showSettingsDialog(R.string.turn_on_wifi_dialog_title, R.string.turn_on_wifi_dialog_message,
                           Settings.ACTION_WIFI_SETTINGS);
    }

    private void stopDiscovery() {
        // Can run when discovery never started: the guard skips unregistering a receiver that was
        // not registered, which would otherwise throw.
        AppState.getInstance().stopLoading();
        Intent intent = new Intent(this, DeviceDiscoveryService.class);
        stopService(intent);
        if (this.receiverRegistered) {
            unregisterReceiver(this.stateReceiver);
            this.receiverRegistered = false;
        }
    }

    protected void onDevicesFound(ArrayList<DataLogger> dataLoggers, ArrayList<ScanResult> wifiScanResults,
                                  boolean serviceLoggerFound) {

        // On the service access point, the logger list is dropped and only the scan results are
        // passed on.
        if (serviceLoggerFound) {
            showInverterFoundDialog(null, wifiScanResults, true);
        } else {
            ArrayList<DataLogger> filteredList = null;
            // Keeps loggers whose wizard is on a non-zero part; if loggers were present but none
            // qualify, the empty list is still passed on.
            if (dataLoggers != null && !dataLoggers.isEmpty()) {
                // keep only data loggers with a current install wizard part
                filteredList = new ArrayList<>();
                for (DataLogger dataLogger : dataLoggers) {
                    if ((dataLogger != null) && (dataLogger.LoggerInfo != null)
                        && (dataLogger.LoggerInfo.InstallWizard != null)
                        && (dataLogger.LoggerInfo.InstallWizard.CurrentPart != 0)) {
                        filteredList.add(dataLogger);
                    }
                }
            } else if (wifiScanResults == null || wifiScanResults.isEmpty()) {
                // With no loggers and no scan results, there is nothing to report.
                return;

            }
            showInverterFoundDialog(filteredList, wifiScanResults, false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause means discovery runs only while the activity is in the foreground.
        stopDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12345) {
            // An empty result array, such as from an interrupted request, counts as a denial; the
            // next onResume asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDiscovery();
            }
        }
    }

}
