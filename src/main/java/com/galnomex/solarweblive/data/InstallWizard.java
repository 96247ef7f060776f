/*
 * Parcelable holder for one int, CurrentPart, which is written and read as a single int. Instances
 * come only from a Parcel, because that is the only constructor. Equality and hashing both use
 * CurrentPart alone.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallWizard implements Parcelable
{
    public int CurrentPart;

    public static final Parcelable.Creator<InstallWizard> CREATOR = new Parcelable.Creator<InstallWizard>()
    {
        public InstallWizard createFromParcel(Parcel in)
        {
            return new InstallWizard(in);
        }

        public InstallWizard[] newArray(int size)
        {
            return new InstallWizard[size];
        }
    };

    /**
     * Reads back the single int that writeToParcel wrote.
     */
    public InstallWizard(Parcel in)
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
        dest.writeInt(CurrentPart);
    }

    private void readFromParcel(Parcel in)
    {
        CurrentPart = in.readInt();
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof InstallWizard))
        {
            return false;
        }

        InstallWizard that = (InstallWizard) o;

        return CurrentPart == that.CurrentPart;
    }

    @Override
    public int hashCode()
    {
        // The hash is the value itself, so CurrentPart 3 hashes to 3; this stays consistent with
        // equals.
        return CurrentPart;
    }
}
