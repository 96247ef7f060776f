/*
 * Describes the client device: app and OS versions, a description and an ID.
 */
package com.galnomex.solarweblive.data;

public class DeviceInfo
{
    public String AppVersion;
    public String OSVersion;
    public String Description;
    public String DeviceId;
}
