/*
 * Parcelable wrapper of a device finder reply, so it can pass between Android components and be
 * sorted by its Response.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device finder reply {"Response": {...}, "V": 1}; ordered by its Response.
 */
public class DeviceResponse implements Parcelable, Comparable<DeviceResponse>
{
    public Response Response;
    public int V;

    /**
     * Android looks up this field by name to rebuild a reply from a Parcel.
     */
    public static final Parcelable.Creator<DeviceResponse> CREATOR = new Parcelable.Creator<DeviceResponse>()
    {
        public DeviceResponse createFromParcel(Parcel in)
        {
            return new DeviceResponse(in);
        }

        public DeviceResponse[] newArray(int size)
        {
            return new DeviceResponse[size];
        }
    };

    public DeviceResponse(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int compareTo(DeviceResponse response)
    {
        // Both this reply and the argument need a non-null Response, or a NullPointerException
        // follows.
        return this.Response.compareTo(response.Response);
    }

    /**
     * Field order must match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(Response, flags);
        dest.writeInt(V);
    }

    private void readFromParcel(Parcel in)
    {
        // The nested Parcelable is read with its own class's loader so that its type can be
        // resolved.
        Response = in.readParcelable(Response.class.getClassLoader());
        V = in.readInt();
    }
}
