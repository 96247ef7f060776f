/*
 * Pairs a list of Wi-Fi scan results with a flag saying whether the device is on the service
 * network. The constructor leaves the data logger list null, and it can be filled in later.
 */
package com.galnomex.solarweblive.data;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public class WifiScanResult {
    public final ArrayList<ScanResult> m_scanResults;
    public final boolean m_isConnectedToServiceNetwork;
    public ArrayList<DataLogger> m_dataLoggerList;

    public WifiScanResult(ArrayList<ScanResult> scanResults,
                          boolean isConnectedToServiceNetwork) {

        m_scanResults = scanResults;
        m_isConnectedToServiceNetwork = isConnectedToServiceNetwork;
    }
}
