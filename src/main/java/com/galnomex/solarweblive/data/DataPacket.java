/*
 * Base of server replies: a success flag, an error, and inverter-value hooks that subclasses may
 * override. By default the hooks return false and null.
 */
package com.galnomex.solarweblive.data;

import java.util.Collection;

public class DataPacket
{
    public boolean Success;
    public ResponseError Error;

    public boolean hasNoInverterValues()
    {
        return false;
    }

    public Collection<Double> getInverterValues()
    {
        return null;
    }
}
