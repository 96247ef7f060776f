/*
 * Wraps a device query with a version number; the constructor overwrites the default version of 1.
 */
package com.galnomex.solarweblive.data;

public class DeviceFinderQuery
{
    public DeviceQuery Query;
    public int V = 1;

    public DeviceFinderQuery(DeviceQuery query, int version)
    {
        Query = query;
        V = version;
    }
}
