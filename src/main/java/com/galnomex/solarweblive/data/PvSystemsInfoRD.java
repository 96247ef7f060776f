/*
 * Holds the list of systems from a systems reply.
 */
package com.galnomex.solarweblive.data;

import java.util.List;

public class PvSystemsInfoRD
{
    public List<PvSystem> PVSystems;
}
