/*
 * Holds a logger's unique ID, software version and install wizard state, and moves them through
 * Android Parcels. writeToParcel and readFromParcel handle the three fields in the same order: ID,
 * version, wizard. compareTo orders by ID alone, while equals and hashCode use all three fields.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LoggerInfo implements Parcelable, Comparable<LoggerInfo>
{
    public SWVersion SoftwareVersion;
    public InstallWizard InstallWizard;
    public String UniqueID;

    public static final Parcelable.Creator<LoggerInfo> CREATOR = new Parcelable.Creator<LoggerInfo>()
    {
        public LoggerInfo createFromParcel(Parcel in)
        {
            return new LoggerInfo(in);
        }

        public LoggerInfo[] newArray(int size)
        {
            return new LoggerInfo[size];
        }
    };

    /**
     * This is the only constructor, so instances come from a Parcel.
     */
    public LoggerInfo(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int compareTo(LoggerInfo info)
    {
        // Both IDs must be non-null. Two infos with equal IDs but different versions compare as 0
        // and still are not equal.
        return this.UniqueID.compareTo(info.UniqueID);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Changing this order needs the same change in readFromParcel, or the fields load into the
        // wrong members.
        dest.writeString(UniqueID);
        dest.writeParcelable(SoftwareVersion, flags);
        dest.writeParcelable(InstallWizard, flags);
    }

    private void readFromParcel(Parcel in)
    {
        UniqueID = in.readString();
        // Each nested object is read with its own class loader; a null written by writeParcelable
        // reads back as null.
        SoftwareVersion = in.readParcelable(SWVersion.class.getClassLoader());
        InstallWizard = in.readParcelable(InstallWizard.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof LoggerInfo))
        {
            return false;
        }

        LoggerInfo that = (LoggerInfo) o;

        // A null field matches only a null field.
        if (InstallWizard != null ? !InstallWizard.equals(that.InstallWizard) : that.InstallWizard != null)
        {
            return false;
        }
        if (SoftwareVersion != null ? !SoftwareVersion.equals(that.SoftwareVersion) : that.SoftwareVersion != null)
        {
            return false;
        }
        if (UniqueID != null ? !UniqueID.equals(that.UniqueID) : that.UniqueID != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal infos get the same hash.
        int result = UniqueID != null ? UniqueID.hashCode() : 0;
        result = 31 * result + (SoftwareVersion != null ? SoftwareVersion.hashCode() : 0);
        result = 31 * result + (InstallWizard != null ? InstallWizard.hashCode() : 0);
        return result;
    }
}
