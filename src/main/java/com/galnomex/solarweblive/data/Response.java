/*
 * Describes a device that answered a discovery query, moved through Android Parcels. The address
 * goes out first as raw bytes, then six strings and the services map, and readFromParcel takes
 * them back in the same order. Sorting is by Id only.
 */
package com.galnomex.solarweblive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class Response implements Parcelable, Comparable<Response>
{
    public String Label;
    public String Model;
    public String DeviceFamily;
    public InetAddress IpAddress;
    public String Id;
    public String Software;
    public String Hardware;
    /**
     * Written with writeMap and read back as a HashMap.
     */
    public Map<String, String> Services;

    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>()
    {
        public Response createFromParcel(Parcel in)
        {
            return new Response(in);
        }

        public Response[] newArray(int size)
        {
            return new Response[size];
        }
    };

    /**
     * This is the only constructor, so instances come from a Parcel.
     */
    public Response(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int compareTo(Response response)
    {
        // Orders by Id alone; both Ids must be non-null.
        return this.Id.compareTo(response.Id);
    }

    /**
     * Field order must match readFromParcel; a null IpAddress is written as a null array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try
        {
            dest.writeByteArray(IpAddress != null ? IpAddress.getAddress() : null);
        }
        catch (Exception e)
        {
        }
        dest.writeString(DeviceFamily);
        dest.writeString(Model);
        dest.writeString(Label);
        dest.writeString(Id);
        dest.writeString(Software);
        dest.writeString(Hardware);
        dest.writeMap(Services);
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
        // Strings are read in the order they were written: family, model, label, Id, software,
        // hardware. Swapping any two would load values into the wrong fields without raising an
        // error.
        DeviceFamily = in.readString();
        Model = in.readString();
        Label = in.readString();
        Id = in.readString();
        Software = in.readString();
        Hardware = in.readString();
        // The stored map is rebuilt as a HashMap and assigned to the Map field.
        Services = in.readHashMap(HashMap.class.getClassLoader());
    }
}
