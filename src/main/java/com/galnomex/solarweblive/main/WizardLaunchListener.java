/*
 * Handles a dialog button. When the device is connected or AppState is still loading, it stops
 * loading, marks the activity as finishing and opens the setup wizard. The wizard gets the data
 * logger list, the Wi-Fi scan list, the connection flag and the current Wi-Fi configuration as
 * extras.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;
import android.content.Intent;

import app.state.AppState;

import java.util.ArrayList;

/*
 * called by an alert dialog 
 */
class WizardLaunchListener implements DialogInterface.OnClickListener {
	
	final boolean connected;
	final ArrayList dataLoggers, wifiScanResults;
	final BRActivity activity;

	WizardLaunchListener(final BRActivity activity, final boolean connected, final ArrayList dataLoggers, final ArrayList wifiScanResults) {
		this.activity = activity;
		this.connected = connected; 
		this.dataLoggers = dataLoggers;
		this.wifiScanResults = wifiScanResults;
	}

	@Override
	public void onClick (final DialogInterface dialog, final int which) {
		// If neither condition holds, the click only closes the dialog, which is cancelled in
		// either case.
		if(connected || AppState.getInstance().isLoading()) {
			activity.finishing = true;
			AppState.getInstance().stopLoading();
			Intent wizardIntent = new Intent(activity, SetupWizardActivity.class);
			wizardIntent.putParcelableArrayListExtra("DataLoggerList", dataLoggers);
			wizardIntent.putParcelableArrayListExtra("WifiScanResultList", wifiScanResults);
			wizardIntent.putExtra("isConnectedToServiceAP", connected);
			wizardIntent.putExtra("WifiConfiguration", activity.getCurrentWifiConfig());
			wizardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(wizardIntent);
		}
		dialog.cancel ();
	}
}
