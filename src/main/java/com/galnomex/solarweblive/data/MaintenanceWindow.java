/*
 * Maintenance period as two long timestamps, saved and restored as the text "begin;end".
 */
package com.galnomex.solarweblive.data;

public class MaintenanceWindow
{
    public long m_begin;
    public long m_end;

    public MaintenanceWindow(long begin, long end)
    {
        m_begin = begin;
        m_end = end;
    }

    /**
     * Parses the form that toString produces, e.g. "100;200". Parts after the second are ignored,
     * and a missing part or a non-number throws.
     */
    public MaintenanceWindow(final String saveString)
    {
        String[] part = saveString.split(";");
        m_begin = Long.parseLong(part[0]);
        m_end = Long.parseLong(part[1]);
    }

    public boolean isTSinWindow(final long ts)
    {
        // Both ends are inclusive: for 100;200, the value 200 is inside and 201 is not.
        return ts >= m_begin && ts <= m_end;
    }

    @Override
    public String toString()
    {
        return m_begin + ";" + m_end;
    }
}
