/*
 * One system's live values; the flows use boxed floats, so a missing value stays null.
 */
package com.galnomex.solarweblive.data;

public class RTValue
{
    public Float FromGrid;
    public Float FromGenerator;
    public Float ToGrid;
    public Float ToConsumer;
    public Float FromBatt;
    public Float ToBatt;
    public Float SoC;
    public Float DayEnergy;

    public String PVSystemSID;
    public boolean IsOnline;
}
