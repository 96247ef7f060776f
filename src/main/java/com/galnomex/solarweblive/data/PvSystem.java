/*
 * Identifies one system by ID and name, and holds its properties.
 */
package com.galnomex.solarweblive.data;

public class PvSystem
{
    public String PVSystemSID;
    public String Name;
    public Properties Properties;
}
