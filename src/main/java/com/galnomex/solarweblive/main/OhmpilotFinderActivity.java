/*
 * Shows the Ohmpilot devices reported by OhmpilotFinderService, and opens a device's address in a
 * browser when it is tapped. onResume starts discovery only when Wi-Fi and GPS are on and fine
 * location is granted. Otherwise it shows a settings dialog or requests the permission, and a
 * grant also starts discovery. Discovery registers stateReceiver, which replaces the list on each
 * discovery broadcast and prompts again when Wi-Fi or location is turned off. onPause stops the
 * service and unregisters the receiver, so each resume starts a fresh search.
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.adapter.DeviceAdapter;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DeviceResponse;
import com.galnomex.solarweblive.net.OhmpilotFinderService;

import java.util.ArrayList;

public class OhmpilotFinderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * The backing list is shared with deviceAdapter. updateDeviceList changes it in place, so the
	 * adapter keeps seeing the same list object.
	 */
	private ArrayList<DeviceResponse> devices;
	private DeviceAdapter deviceAdapter;
	/**
	 * True while stateReceiver is registered. registerDiscoveryReceiver and stopDiscovery keep it
	 * in step, so neither registers nor unregisters twice.
	 */
	private boolean receiverRegistered = false;
	
	private void registerDiscoveryReceiver() {
		// A granted permission registers, and the onResume that follows must not do it again.
		if(receiverRegistered)
			return;
		// Register ohmpilots discovery receiver to update data in adapter on receiving.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galnomex.solarweblive.net.OhmpilotDiscovery");
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		// From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED limits delivery to this
		// app's own broadcasts and the system's.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(stateReceiver, filter);
		}
		receiverRegistered = true;
		
		// The service is started after the receiver is registered, so its first broadcast already
		// has a listener.
		Intent discoveryIntent = new Intent(this, OhmpilotFinderService.class);
		startService(discoveryIntent);
	}
	
	@SuppressWarnings("unchecked")
	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<DeviceResponse> ohmpilots;
			
			// Each of the three filter actions maps to one case. The Wi-Fi and location cases act
			// only when the change turned that feature off.
			switch (intent.getAction()) {
			case "com.galnomex.solarweblive.net.OhmpilotDiscovery":
				ohmpilots = intent.getParcelableArrayListExtra("ohmpilotList");
				
				onDevicesFound(ohmpilots);
				break;
			case WifiManager.WIFI_STATE_CHANGED_ACTION:
				if(isWifiDisabled()) {
					showEnableWifiDialog();
				}
				break;
			case LocationManager.PROVIDERS_CHANGED_ACTION:
				if(isLocationDisabled()) {
					showEnableGpsDialog();
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_color_dark));
		}
		
		setContentView(R.layout.activity_ohmpilot_finder);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setElevation(0.0f);
		getSupportActionBar().setTitle("Ohmpilot");

		ProgressBar searchProgressIndicator = (ProgressBar) findViewById(R.id.ohmpilotSearchProgressIndicator);
		searchProgressIndicator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		LinearLayout emptyView = (LinearLayout) findViewById(R.id.ohmpilotSearchProgressContainer);

		// The spinner sits inside the list's empty view. It rotates without end while no device is
		// listed and goes away once one arrives.
		Animation aniRotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
		aniRotate.setRepeatCount(Animation.INFINITE);
		searchProgressIndicator.setAnimation(aniRotate);
		
		ListView deviceListView = (ListView) findViewById(R.id.list);
		deviceListView.setEmptyView(emptyView);
		
		devices = new ArrayList<DeviceResponse>();
		deviceAdapter = new DeviceAdapter(this, R.layout.list_item_ohmpilot_finder, devices);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// check if WiFi is enabled
		if(this.isWifiDisabled()) {
			showEnableWifiDialog();
			return;
		} else if(isLocationDisabled()) {
			showEnableGpsDialog();
			return;
		}

		// check location permission
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		if (hasPermission) {
			registerDiscoveryReceiver();
		} else {
			// 12345 is the request code that onRequestPermissionsResult matches.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12345);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// A denied or cancelled request (empty grantResults) leaves discovery off until the next
		// resume asks again.
		if (requestCode == 12345
				&& grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			registerDiscoveryReceiver();
		}
	}

	/**
	 * Yes opens the given system settings screen, and returning to this activity runs onResume's
	 * checks again. No stops discovery and closes the dialog. Back and outside taps can't cancel
	 * it.
	 */
	private void showEnableDialog(final int title, final int message, final String action) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(message).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Intent launchSettings = new Intent(action);
				startActivity(launchSettings);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				stopDiscovery();
				dialog.cancel();
			}
		});
		
		AlertDialog alert = dlgAlert.create();
		alert.setTitle(title);
		alert.show();
	}
	
	/**
	 * Null entries are dropped, and a null or empty list clears the shown list; for example, [a,
	 * null, b] shows a and b.
	 */
	private void onDevicesFound(final ArrayList<DeviceResponse> devices) {
		ArrayList<DeviceResponse> activeDeviceList = new ArrayList<>();
		if(devices != null && !devices.isEmpty()) {
			for (DeviceResponse device : devices) {
				if(device == null)
					continue;
				
				activeDeviceList.add(device);
			}
		}
		
		updateDeviceList(activeDeviceList);
	}
	
	private boolean isLocationDisabled() {
		LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is checked, and a missing LocationManager counts as disabled.
		if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return true;
		return false;
	}
	
	private boolean isWifiDisabled() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled())
			return true;
		return false;
	}
	
	private void showEnableGpsDialog() {
		showEnableDialog(R.string.turn_on_gps_dialog_title, R.string.turn_on_gps_dialog_message, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}
	
	private void showEnableWifiDialog() {
		showEnableDialog(R.string.turn_on_wifi_dialog_title, R.string.turn_on_wifi_dialog_message, android.provider.Settings.ACTION_WIFI_SETTINGS);
	}
	
	private void stopDiscovery() {
		Intent discoveryIntent = new Intent(this, OhmpilotFinderService.class);
		stopService(discoveryIntent);
		if(receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}
	
	/**
	 * Replaces the contents instead of merging them, so each discovery broadcast is taken as the
	 * full current set.
	 */
	public void updateDeviceList(final ArrayList<DeviceResponse> pilots) {
		devices.clear();
		
		if(pilots != null && !pilots.isEmpty())
			devices.addAll(pilots);
		
		deviceAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		DeviceResponse device = deviceAdapter.getItem(position);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://" + device.Response.IpAddress.getHostAddress()));
		
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stopping on every pause pairs with the registration in onResume, so no receiver outlives
		// the visible activity.
		stopDiscovery();
	}
}
