/*
 * Reply that carries the list of systems in Data.
 */
package com.galnomex.solarweblive.data;

public class PvSystemsInfo extends DataPacket
{
    public PvSystemsInfoRD Data;
}
