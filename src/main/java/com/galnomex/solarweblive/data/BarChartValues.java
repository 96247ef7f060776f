/*
 * Holds timestamp-keyed energy series for bar charts, with one map for each flow direction.
 */
package com.galnomex.solarweblive.data;

import java.util.Calendar;
import java.util.Map;

public class BarChartValues
{
    public Map<Calendar, Double> FromGrid;
    public Map<Calendar, Double> FromInverter;
    public Map<Calendar, Double> ToBatt;
    public Map<Calendar, Double> ToGrid;
    public Map<Calendar, Double> FromBatt;
}
