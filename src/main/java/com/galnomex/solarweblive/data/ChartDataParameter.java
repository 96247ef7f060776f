/*
 * Pairs a system identifier with a channel name for chart data requests.
 */
package com.galnomex.solarweblive.data;

public class ChartDataParameter
{
    public String PVSystemSID;
    public String Channel;
}
