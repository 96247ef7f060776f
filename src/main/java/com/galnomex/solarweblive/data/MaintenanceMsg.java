/*
 * Start and end of a maintenance period, as calendar values.
 */
package com.galnomex.solarweblive.data;

import java.util.Calendar;

public class MaintenanceMsg
{
    public Calendar Begin;
    public Calendar End;
}
