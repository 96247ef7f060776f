/*
 * Payload of a Week packet: per-day aggregates plus the week chart parameters.
 */
package com.galnomex.solarweblive.data;

public class WeekRD {

    public BarChartValues DayAggs;
    public WeekChartDataParameter Parameter;

}
