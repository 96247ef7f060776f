/*
 * Device search query: the family to look for, the port for replies and an optional exclusion
 * list.
 */
package com.galnomex.solarweblive.data;

import com.galnomex.solarweblive.common.DisplayEnums.DeviceFamily;

public class DeviceQuery
{
    /**
     * The constructor always replaces this default, so passing null leaves the family null.
     */
    public DeviceFamily DeviceFamily = com.galnomex.solarweblive.common.DisplayEnums.DeviceFamily.all;

    public int ReplyOnPort = 50053;

    /**
     * Stays null unless a caller sets it.
     */
    public String[] ExcludeList;

    public DeviceQuery(DeviceFamily deviceFamily)
    {
        DeviceFamily = deviceFamily;
    }
}
