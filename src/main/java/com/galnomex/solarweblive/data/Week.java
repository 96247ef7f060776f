/*
 * Week data packet that exposes the per-day inverter aggregates in its WeekRD payload. A missing
 * Data, DayAggs or FromInverter counts as having no values.
 */
package com.galnomex.solarweblive.data;

import java.util.ArrayList;
import java.util.Collection;

public class Week extends DataPacket {

    public WeekRD Data;
    @Override
    public Collection<Double> getInverterValues() {
        // Returns an empty list instead of null when any link is missing, so callers can iterate
        // over the result directly.
        return (Data != null && Data.DayAggs != null && Data.DayAggs.FromInverter != null) ?
                Data.DayAggs.FromInverter.values() : new ArrayList<Double>();
    }

    @Override
    public boolean hasNoInverterValues() {
        // Also true when FromInverter exists but holds no entries.
        return Data == null || Data.DayAggs == null || Data.DayAggs.FromInverter == null ||
                Data.DayAggs.FromInverter.size() < 1;
    }
}
