/*
 * Looks for Ohmpilot devices and broadcasts them as a list. onCreate serializes the discovery
 * query once and seeds foundDevices with one entry parsed from a fixed JSON and given a fixed
 * address. It then starts an OhmpilotFinderThread that runs pollRunnable every 4 s until onDestroy
 * clears running. When the phone is joined to an SSID of the form Ohmpilot_ plus a number, the
 * seeded entry gets that number as its Id and is broadcast with no network traffic. On any other
 * connected network, an OhmpilotScanTask broadcasts the query on UDP port 50052 and broadcasts the
 * replies it collects.
 */
package com.galnomex.solarweblive.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

import app.common.core.util.Utils;

import com.galnomex.solarweblive.common.DisplayEnums;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.galnomex.solarweblive.data.DeviceFinderQuery;
import com.galnomex.solarweblive.data.DeviceQuery;
import com.galnomex.solarweblive.data.DeviceResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class OhmpilotFinderService extends Service {

	/**
	 * Used both for the JSON sent and for the bind in the scan task, so replies are awaited on the
	 * port named in the query itself.
	 */
	private static final DeviceFinderQuery DISCOVERY_QUERY =
			new DeviceFinderQuery(
					new DeviceQuery(DisplayEnums.DeviceFamily.Ohmpilot), 1);

	/**
	 * Volatile because the poll thread reads it; the loop notices the change only after its
	 * current 4 s sleep.
	 */
	private volatile boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private WifiManager wifiManager;

	@Override
	public void onCreate() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		this.running = true;
		gson = new GsonBuilder().create();
		// Serialized once here and reused for every scan.
		queryJson = gson.toJson(DISCOVERY_QUERY);
		// All fields of this entry are empty except the family; the poll loop later fills its Id
		// from the SSID.
		DeviceResponse testResponse = gson.fromJson("{\"Response\": {\"DeviceFamily\": \"Ohmpilot\", \"Model\":\"\", \"Label\":\"\", \"Id\": \"\", \"Software\": \"\", \"Hardware\": \"\", \"Services\": {}}, \"V\": 1}", DeviceResponse.class);
		foundDevices = new ArrayList<DeviceResponse>();
		try {
			// If the address cannot be parsed the entry is still added, with IpAddress unset.
			testResponse.Response.IpAddress = InetAddress.getByName("192.168.250.181");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// foundDevices must hold this entry before the thread starts, since the poll loop reads
		// index 0.
		foundDevices.add(testResponse);

		OhmpilotFinderThread ohmpilotFinderThread = new OhmpilotFinderThread(this);
		ohmpilotFinderThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only stops the loop; a scan task already running still finishes and broadcasts.
		this.running = false;
	}

	private String queryJson;
	private ArrayList<DeviceResponse> foundDevices;

	private void broadcastDevices(ArrayList<DeviceResponse> deviceList) {
		Intent intent = new Intent();
		intent.setAction("com.galnomex.solarweblive.net.OhmpilotDiscovery");
		// The list is put as a Serializable extra; it is null when the scan found no local
		// address.
		intent.putExtra("ohmpilotList", deviceList);
		sendBroadcast(intent);    
	}

	public class OhmpilotScanTask extends AsyncTask<Void, Void, ArrayList<DeviceResponse>> {

		@Override
		protected ArrayList<DeviceResponse> doInBackground(Void... params) {
			DatagramSocket udpSocket = null;
			ArrayList<DeviceResponse> result = null;
			try {
				udpSocket = new DatagramSocket(null);
				udpSocket.setReuseAddress(true);
				udpSocket.setSoTimeout(500);
				udpSocket.setBroadcast(true);

				final InetAddress localAddress = Utils.getLocalAddress(wifiManager.getDhcpInfo());
				// No usable local address: return null without sending, and the finally block
				// still closes the socket.
				if (localAddress.isAnyLocalAddress()) {
					return result;
				}

				// Replies come to the port named in the query; the request itself goes to port
				// 50052 in sendDiscoveryRequest.
				udpSocket.bind(new InetSocketAddress(localAddress, DISCOVERY_QUERY.Query.ReplyOnPort));
				sendDiscoveryRequest(udpSocket, queryJson);

				result = receiveDevices(udpSocket);

			}catch (Exception ex) {
				// Any socket or parse error gives an empty list, so a broadcast still follows.
				result = new ArrayList<DeviceResponse>();
			} finally {
				if (udpSocket != null) {
					udpSocket.disconnect();
					udpSocket.close();
				}
			}
			return result;
		}

		/**
		 * Collects replies until a 500 ms receive times out, tags each with its sender's address,
		 * and lets the TreeSet drop entries that compare equal, so a device answering twice
		 * appears once. A reply that parses to null is skipped; one without a Response object
		 * throws, and the whole scan becomes an empty list.
		 */
		private ArrayList<DeviceResponse> receiveDevices(DatagramSocket udpSocket) throws IOException {
			final byte[] buf = new byte[1024];
			final TreeSet<DeviceResponse> deviceSet = new TreeSet<DeviceResponse>();
			try {
				while (true) {
					final DatagramPacket packet = new DatagramPacket(buf, buf.length);
					udpSocket.receive(packet);
					final String data = new String(buf, 0, packet.getLength());
					final DeviceResponse device = gson.fromJson(data, DeviceResponse.class);
					if (device != null) {
						device.Response.IpAddress = packet.getAddress();
						deviceSet.add(device);
					}
				}
			} catch (SocketTimeoutException ignored) {
			}

			final Iterator<DeviceResponse> iterator = deviceSet.iterator();
			final ArrayList<DeviceResponse> deviceList = new ArrayList<DeviceResponse>();
			while (iterator.hasNext()) {
				deviceList.add(iterator.next());
			}
			return deviceList;
		}

		private void sendDiscoveryRequest(DatagramSocket udpSocket, String request) throws IOException {
			final byte[] buf = request.getBytes();
			final DatagramPacket packet =
					new DatagramPacket(
							buf,
							request.length(),
							Utils.getBroadcastAddress(wifiManager.getDhcpInfo()),
							50052);
			udpSocket.send(packet);
		}

		@Override
		protected void onPostExecute(ArrayList<DeviceResponse> result) {
			broadcastDevices(result);
		}

	}

	final Runnable pollRunnable = new Runnable() {
		public void run() {
			while(running) {
				if (wifiManager.isWifiEnabled()) {
					final boolean isWifiConnected =
							wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
					// Nothing is done while Wi-Fi is off or not associated; the loop just sleeps.
					if (isWifiConnected) {
						String ssid = wifiManager.getConnectionInfo().getSSID();
						// Surrounding quotes are stripped before matching, e.g. "\"Ohmpilot_42\""
						// becomes Ohmpilot_42.
						ssid = ssid != null ? (ssid.startsWith("\"") ? ssid.substring(1, ssid.length()-1) : ssid) : null;
						// Matches Ohmpilot_ followed by 1 to 8 digits with no leading zero:
						// Ohmpilot_42 matches, Ohmpilot_042 and Ohmpilot_123456789 do not.
						final boolean isInOurNetwork =
								ssid != null
									? Pattern.matches("^Ohmpilot_([1-9]\\d{0,7})$", ssid)
									: false;
						if (isInOurNetwork) {
							final DeviceResponse fakeResponse = foundDevices.get(0);
							final String deviceId = wifiManager.getConnectionInfo().getSSID();
							// The Id is derived again from the SSID, with quotes stripped and the
							// Ohmpilot_ prefix removed, so Ohmpilot_42 gives Id 42; the same
							// seeded object is changed and broadcast every 4 s while connected.
							fakeResponse.Response.Id = deviceId != null
														? (deviceId.startsWith("\"")
															? deviceId.substring(1, deviceId.length()-1)
															: deviceId)
															.replace("Ohmpilot_", "")
														: "";
							broadcastDevices(foundDevices);
						} else  {
							// A new task is created on each pass while connected to any other
							// network.
							new OhmpilotScanTask().execute();
						}

					}
				}


				try {
					Thread.sleep(4000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};


	private Gson gson;

}
