/*
 * Pairs a Wi-Fi scan result with the data logger found for it; both fields are fixed at
 * construction.
 */
package com.galnomex.solarweblive.data;

import android.net.wifi.ScanResult;

public class InverterSearchResult {

    public final ScanResult m_scanResult;
    public final DataLogger m_dataLogger;

    public InverterSearchResult(ScanResult scanResult, DataLogger dataLogger)
    {
        m_scanResult = scanResult;
        m_dataLogger = dataLogger;
    }
}
