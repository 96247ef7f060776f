/*
 * Carries a discovered data logger, its network address plus a LoggerInfo, through Android
 * Parcels. Parceling writes the address as a raw byte array and then the LoggerInfo, and reading
 * restores them in that same order. Sorting goes through LoggerInfo by unique ID, while equality
 * also needs the same address. hasSameUniqueIdAs matches loggers by ID alone.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

public class DataLogger implements Parcelable, Comparable<DataLogger>
{
    public InetAddress IpAddress;
    public LoggerInfo LoggerInfo;

    /**
     * Parcelable requires this; Android uses it to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<DataLogger> CREATOR = new Parcelable.Creator<DataLogger>()
    {
        public DataLogger createFromParcel(Parcel in)
        {
            return new DataLogger(in);
        }

        public DataLogger[] newArray(int size)
        {
            return new DataLogger[size];
        }
    };

    /**
     * Fills the fields from a Parcel that writeToParcel wrote.
     */
    public DataLogger(Parcel in)
    {
        readFromParcel(in);
    }

    public DataLogger(InetAddress ipAddress, LoggerInfo loggerInfo)
    {
        IpAddress = ipAddress;
        LoggerInfo = loggerInfo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int compareTo(DataLogger logger)
    {
        // Orders by LoggerInfo, and so by UniqueID, which means both loggers need a non-null
        // LoggerInfo with a non-null ID. A result of 0 does not imply equals, because equals also
        // checks the address.
        return this.LoggerInfo.compareTo(logger.LoggerInfo);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null IpAddress is written as a null array.
        try
        {
            dest.writeByteArray(IpAddress != null ? IpAddress.getAddress() : null);
        }
        catch (Exception e)
        {
        }
        dest.writeParcelable(LoggerInfo, flags);
    }

    private void readFromParcel(Parcel in)
    {
        // Takes the written array whatever its length (IPv4 or IPv6), or null for no address.
        byte[] ipAddress = in.createByteArray();
        try
        {
            IpAddress = ipAddress != null ? InetAddress.getByAddress(ipAddress) : null;
        }
        catch (Exception e)
        {
        }
        // LoggerInfo is read with its own class loader so that its CREATOR can be found; a null
        // that was written reads back as null.
        LoggerInfo = in.readParcelable(LoggerInfo.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof DataLogger))
            return false;

        DataLogger that = (DataLogger) o;

        // A null field matches only a null field.
        if (LoggerInfo != null ? !LoggerInfo.equals(that.LoggerInfo) : that.LoggerInfo != null)
            return false;
        if (IpAddress != null ? !IpAddress.equals(that.IpAddress) : that.IpAddress != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals checks, so equal loggers get the same hash.
        int result = IpAddress != null ? IpAddress.hashCode() : 0;
        result = 31 * result + (LoggerInfo != null ? LoggerInfo.hashCode() : 0);
        return result;
    }

    /**
     * Matches by UniqueID only and ignores the address and the rest of LoggerInfo, so the same
     * logger seen at a new IP still matches. Any null along either chain gives false.
     */
    public boolean hasSameUniqueIdAs(DataLogger logger)
    {
        if(this.LoggerInfo != null && this.LoggerInfo.UniqueID != null && logger != null &&
                logger.LoggerInfo != null && logger.LoggerInfo.UniqueID != null)
        {
            return this.LoggerInfo.UniqueID.equals(logger.LoggerInfo.UniqueID);
        }

        return false;
    }
}
