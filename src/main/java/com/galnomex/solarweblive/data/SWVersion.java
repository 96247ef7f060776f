/*
 * Four-part software version, Major.Minor.Release.Build, that can be built directly or from a
 * Parcel. In a Parcel it is four ints in that order, and writeToParcel and readFromParcel share
 * that order. Equality needs all four parts to match.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SWVersion implements Parcelable
{
    public int Major;
    public int Minor;
    public int Release;
    public int Build;

    /**
     * Parcelable requires this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SWVersion> CREATOR = new Parcelable.Creator<SWVersion>()
    {
        public SWVersion createFromParcel(Parcel in)
        {
            return new SWVersion(in);
        }

        public SWVersion[] newArray(int size)
        {
            return new SWVersion[size];
        }
    };

    public SWVersion(int major, int minor, int release, int build)
    {
        Major = major;
        Minor = minor;
        Release = release;
        Build = build;
    }

    public SWVersion(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Changing this order needs the same change in readFromParcel.
        dest.writeInt(Major);
        dest.writeInt(Minor);
        dest.writeInt(Release);
        dest.writeInt(Build);
    }

    private void readFromParcel(Parcel in)
    {
        Major = in.readInt();
        Minor = in.readInt();
        Release = in.readInt();
        Build = in.readInt();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof SWVersion))
            return false;

        SWVersion swVersion = (SWVersion) o;

        if (Build != swVersion.Build)
            return false;
        if (Major != swVersion.Major)
            return false;
        if (Minor != swVersion.Minor)
            return false;
        if (Release != swVersion.Release)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = Major;
        result = 31 * result + Minor;
        result = 31 * result + Release;
        result = 31 * result + Build;
        return result;
    }
}
