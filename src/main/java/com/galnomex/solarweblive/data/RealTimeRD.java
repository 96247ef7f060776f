/*
 * Holds the list of live value sets, one for each system entry.
 */
package com.galnomex.solarweblive.data;

import java.util.List;

public class RealTimeRD
{
    public List<RTValue> RealtimeValues;
}
