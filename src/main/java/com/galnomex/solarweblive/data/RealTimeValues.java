/*
 * Reply that carries live values in Data, next to the inherited success and error.
 */
package com.galnomex.solarweblive.data;

public class RealTimeValues extends DataPacket
{
    public RealTimeRD Data;
}
