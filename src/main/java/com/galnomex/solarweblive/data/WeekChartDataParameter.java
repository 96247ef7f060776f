/*
 * Chart parameters extended with integer Year, Month, Day and DaysBefore fields.
 */
package com.galnomex.solarweblive.data;

public class WeekChartDataParameter extends ChartDataParameter {

    public int Year;
    public int Month;
    public int Day;
    public int DaysBefore;

}
