/*
 * Holds one service message for a system: IDs, log time, type, read flag, source device, and a
 * code with text.
 */
package com.galnomex.solarweblive.data;

import java.util.Calendar;

public class Message
{
    public String MsgId;
    public String DaloId;
    public String PVSystemSID;
    public Calendar LogTimestamp;
    public String Type;
    public boolean Read;
    public String DeviceType;
    public int DeviceNumber;
    public String DeviceName;
    public int Code;
    public String Text;
}
