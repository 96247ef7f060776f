/*
 * Finds data loggers on the local network and announces them to the rest of the app by broadcast
 * intent. onCreate registers a receiver for Wi-Fi scan results and starts a DeviceDiscoveryThread
 * that runs pollRunnable until onDestroy clears running. Each pass does one of two things. When
 * the phone is joined to an SSID that Utils.isDataLoggerAccessPoint accepts, it starts a UDP
 * LoggerScanTask directly. Otherwise it may ask for a Wi-Fi scan, whose results ScanResultReceiver
 * filters before starting the same task. The task broadcasts a request on port 50049 and collects
 * replies on port 50050, and onPostExecute sends the loggers, the matching access points and the
 * connection flag in one intent.
 */
package com.galnomex.solarweblive.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

import app.common.core.util.Utils;
import app.state.AppState;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.galnomex.solarweblive.data.DataLogger;
import com.galnomex.solarweblive.data.WifiScanResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DeviceDiscoveryService extends Service {

	/**
	 * Written by the service lifecycle and read by the poll thread, hence volatile; the loop
	 * checks it once per pass, so after onDestroy the thread ends only when its current sleep, up
	 * to 20 s, runs out.
	 */
	private volatile boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients start the service and listen for its broadcast
		// instead.
		return null;
	}

	private WifiManager wifiManager;
	private ScanResultReceiver receiver;

	@Override
	public void onCreate() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		receiver = new ScanResultReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(receiver, filter);

		// running and gson are set before the thread starts, since the poll loop would exit at
		// once with running false and the scan tasks parse replies with gson.
		this.running = true;
		gson = new GsonBuilder().create();

		DeviceDiscoveryThread deviceDiscoveryThread = new DeviceDiscoveryThread(this);
		deviceDiscoveryThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further scan-result callbacks; a scan task already started still finishes and
		// broadcasts.
		unregisterReceiver(receiver);
		this.running = false;
	}

	/**
	 * Either list may be null: the poll path passes null access points, and the logger list is
	 * null when no local address was found.
	 */
	private void broadcastResults(ArrayList<DataLogger> dataLoggerList,
								  ArrayList<ScanResult> wifiScanResultList,
								  boolean isConnectedToServiceNetwork) {
		Intent intent = new Intent();
		intent.setAction("com.galnomex.solarweblive.net.DeviceDiscovery");
		intent.putParcelableArrayListExtra("dataLoggerList", dataLoggerList);
		intent.putParcelableArrayListExtra("WifiScanResultList", wifiScanResultList);
		intent.putExtra("isConnectedToServiceAP", isConnectedToServiceNetwork);
		sendBroadcast(intent);    
	}

	public class LoggerScanTask extends AsyncTask<WifiScanResult, Void, WifiScanResult> {

		@Override
		protected WifiScanResult doInBackground(WifiScanResult... data) {

			WifiScanResult result = data[0];

			DatagramSocket udpSocket = null;
			ArrayList<DataLogger> loggerList = null;
			try {
				// Created unbound so address reuse can be set before bind; the 500 ms timeout is
				// what ends the receive loop once replies stop.
				udpSocket = new DatagramSocket(null);
				udpSocket.setReuseAddress(true);
				udpSocket.setSoTimeout(500);
				udpSocket.setBroadcast(true);

				final InetAddress localAddress = Utils.getLocalAddress(wifiManager.getDhcpInfo());
				// With no usable local address nothing is sent and loggerList stays null, so the
				// broadcast carries a null logger list rather than an empty one.
				if (!localAddress.isAnyLocalAddress()) {
					udpSocket.bind(new InetSocketAddress(localAddress, 50050));

					final String request = "{\"GetFroniusLoggerInfo\":\"all\"}";
					sendDiscoveryRequest(udpSocket, request);
					loggerList = receiveLoggers(udpSocket);
				}
			}catch (Exception ex) {
				// Any socket or parse failure yields an empty list, so the result still reaches
				// onPostExecute and a broadcast is sent.
				loggerList = new ArrayList<DataLogger>();
			} finally {
				if (udpSocket != null) {
					udpSocket.disconnect();
					udpSocket.close();
				}
			}


			// Fills the WifiScanResult passed in, which carries the access points and connection
			// flag on to onPostExecute unchanged.
			result.m_dataLoggerList = loggerList;
			return result;
		}

		/**
		 * Reads replies until one 500 ms wait passes with nothing. Each datagram is parsed as one
		 * DataLogger and tagged with its sender address; the TreeSet drops replies that compare
		 * equal, so a logger answering twice is listed once. Datagrams over 1024 bytes are cut to
		 * the buffer length.
		 */
		private ArrayList<DataLogger> receiveLoggers(DatagramSocket udpSocket) throws IOException {
			final byte[] buf = new byte[1024];
			final TreeSet<DataLogger> loggerSet = new TreeSet<DataLogger>();

			try {
				while (true) {
					final DatagramPacket packet = new DatagramPacket(buf, buf.length);
					udpSocket.receive(packet);
					final String data = new String(buf, 0, packet.getLength());
					final DataLogger dataLogger = gson.fromJson(data, DataLogger.class);
					if (dataLogger != null) {
						// The address comes from the packet's sender, not from the reply body.
						dataLogger.IpAddress = packet.getAddress();
						loggerSet.add(dataLogger);
					}
				}
			} catch (SocketTimeoutException ignored) {
			}

			final Iterator<DataLogger> iterator = loggerSet.iterator();
			final ArrayList<DataLogger> loggerList = new ArrayList<DataLogger>();
			while (iterator.hasNext()) {
				loggerList.add(iterator.next());
			}
			return loggerList;
		}

		/**
		 * Sent to the broadcast address derived from the DHCP info on port 50049, while replies
		 * are awaited on 50050 where the socket is bound; the packet length is the request's
		 * character count.
		 */
		private void sendDiscoveryRequest(DatagramSocket udpSocket, String request) throws IOException {
			final byte[] buf = request.getBytes();
			final DatagramPacket packet =
					new DatagramPacket(
							buf,
							request.length(),
							Utils.getBroadcastAddress(wifiManager.getDhcpInfo()),
							50049);
			udpSocket.send(packet);
		}

		/**
		 * Runs on the main thread after doInBackground, so the broadcast is sent from there.
		 */
		@Override
		protected void onPostExecute(WifiScanResult result) {
			broadcastResults(result.m_dataLoggerList, result.m_scanResults, result.m_isConnectedToServiceNetwork);
		}

	}

	/**
	 * scanResults is null on the connected path and the filtered access point list on the scan
	 * path.
	 */
	private void startScanTask(ArrayList<ScanResult> scanResults, boolean isConnectedToServiceAP) {
		new LoggerScanTask().execute(new WifiScanResult(scanResults, isConnectedToServiceAP));
	}

	final Runnable pollRunnable = new Runnable() {
		public void run() {
			while(running) {
				// Read each pass: while the app reports loading, the loop polls every 2 s and also
				// triggers Wi-Fi scans, otherwise it waits 20 s and requests no scan.
				final boolean isLoading = AppState.getInstance().isLoading();

				if (wifiManager.isWifiEnabled()) {
					// An SSID is only considered once the supplicant has completed association; if
					// getSSID returns it in double quotes, they are stripped before the check.
					final String ssid = wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED
							? wifiManager.getConnectionInfo().getSSID() : null;
					if (ssid != null && Utils.isDataLoggerAccessPoint(
							ssid.startsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid, false)) {
						// Already on a logger's network: skip the Wi-Fi scan and query over UDP
						// right away.
						startScanTask(null, true);
					} else if (isLoading) {
						// Results arrive later through ScanResultReceiver, which starts the UDP
						// task.
						wifiManager.startScan();
					}
				}

				final long sleepTime = isLoading ? 2000L : 20000L;
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};


	private Gson gson;

	/**
	 * Keeps only access points that Utils.isDataLoggerAccessPoint accepts and starts a UDP scan
	 * even when none match, so a broadcast with an empty access point list still goes out.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				final List<ScanResult> scanResults = wifiManager.getScanResults();
				final ArrayList<ScanResult> serviceScanResults = new ArrayList<ScanResult>();

				ScanResult scanResult;
				for (final Iterator<ScanResult> iter  = scanResults.iterator(); iter.hasNext();) {
					scanResult = iter.next();
					if (Utils.isDataLoggerAccessPoint(scanResult.SSID, false)) {
						serviceScanResults.add(scanResult);
					}
				}

				// Reports not connected to a service network, since this path does not check the
				// current connection.
				startScanTask(serviceScanResults, false);
			}

		}
	}  

}
