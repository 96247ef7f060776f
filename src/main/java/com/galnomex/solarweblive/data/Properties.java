/*
 * Holds a system's descriptive properties: location, data date range, peak power, totals, CO2
 * factor, currency, role, inverters, time zone, image link and last import. equals compares every
 * field, and hashCode folds the same set of fields into one int, so equal objects always get the
 * same hash and work as hash-based keys.
 */
package com.galnomex.solarweblive.data;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class Properties
{
    public String Street;
    public String Country;
    public String ZipCode;
    public String City;
    public Calendar MinDataDate;
    public Calendar MaxDataDate;
    public int PeakPower;
    public double Co2Factor;
    public String Currency;
    public double IncomeTotal;
    public double EnergyTotal;
    public String Role;
    public double Latitude;
    public double Longitude;
    /**
     * Compared with Map.equals, so two maps with the same entries match whatever their
     * implementation.
     */
    public Map<String, Integer> Inverters;
    public TimeZone TimeZone;
    public String ImageLink;
    public Calendar LastImport;
    public boolean HasMeterChannels;

    /**
     * Primitive fields are checked first and object fields after them; for object fields a null
     * matches only a null.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Properties))
            return false;

        Properties that = (Properties) o;

        // Uses Double.compare rather than ==, so NaN equals NaN while 0.0 and -0.0 differ. This
        // matches the bit-based hash below.
        if (Double.compare(that.Co2Factor, Co2Factor) != 0)
            return false;
        if (Double.compare(that.EnergyTotal, EnergyTotal) != 0)
            return false;
        if (HasMeterChannels != that.HasMeterChannels)
            return false;
        if (Double.compare(that.IncomeTotal, IncomeTotal) != 0)
            return false;
        if (Double.compare(that.Latitude, Latitude) != 0)
            return false;
        if (Double.compare(that.Longitude, Longitude) != 0)
            return false;
        if (PeakPower != that.PeakPower)
            return false;
        if (City != null ? !City.equals(that.City) : that.City != null)
            return false;
        if (Country != null ? !Country.equals(that.Country) : that.Country != null)
            return false;
        if (Currency != null ? !Currency.equals(that.Currency) : that.Currency != null)
            return false;
        if (ImageLink != null ? !ImageLink.equals(that.ImageLink) : that.ImageLink != null)
            return false;
        if (Inverters != null ? !Inverters.equals(that.Inverters) : that.Inverters != null)
            return false;
        // Calendar equality also needs the same calendar settings, not just the same instant.
        if (LastImport != null ? !LastImport.equals(that.LastImport) : that.LastImport != null)
            return false;
        if (MaxDataDate != null ? !MaxDataDate.equals(that.MaxDataDate) : that.MaxDataDate != null)
            return false;
        if (MinDataDate != null ? !MinDataDate.equals(that.MinDataDate) : that.MinDataDate != null)
            return false;
        if (Role != null ? !Role.equals(that.Role) : that.Role != null)
            return false;
        if (Street != null ? !Street.equals(that.Street) : that.Street != null)
            return false;
        if (TimeZone != null ? !TimeZone.equals(that.TimeZone) : that.TimeZone != null)
            return false;
        if (ZipCode != null ? !ZipCode.equals(that.ZipCode) : that.ZipCode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        long temp;
        int result;

        // Each double is turned into its 64 bits and folded to an int by XOR of the high and low
        // halves. For example, 1.0 has bits 0x3FF0000000000000, which folds to 0x3FF00000.
        temp = Double.doubleToLongBits(Latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(Longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        // Each further field multiplies the running hash by 31 and adds its own hash, or 0 for
        // null. The field order here differs from equals; only the set of fields has to match.
        result = 31 * result + (Country != null ? Country.hashCode() : 0);
        result = 31 * result + (ZipCode != null ? ZipCode.hashCode() : 0);
        result = 31 * result + (Street != null ? Street.hashCode() : 0);
        result = 31 * result + (City != null ? City.hashCode() : 0);
        result = 31 * result + PeakPower;
        result = 31 * result + (Currency != null ? Currency.hashCode() : 0);
        temp = Double.doubleToLongBits(EnergyTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(IncomeTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(Co2Factor);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (Role != null ? Role.hashCode() : 0);
        result = 31 * result + (TimeZone != null ? TimeZone.hashCode() : 0);
        result = 31 * result + (ImageLink != null ? ImageLink.hashCode() : 0);
        result = 31 * result + (LastImport != null ? LastImport.hashCode() : 0);
        result = 31 * result + (MinDataDate != null ? MinDataDate.hashCode() : 0);
        result = 31 * result + (MaxDataDate != null ? MaxDataDate.hashCode() : 0);
        result = 31 * result + (Inverters != null ? Inverters.hashCode() : 0);
        // The boolean adds 1 or 0.
        result = 31 * result + (HasMeterChannels ? 1 : 0);
        return result;
    }
}
