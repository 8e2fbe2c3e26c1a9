package com.melsatra.jnisdk;

import java.util.List;

/** Stand-in: the native client library's device record. */
public class InfoDevice {
    public boolean isOnline;
    public String deviceName, deviceSerialNO, apSSID, statusMsg;
    public int dwCapacity, dwDeviceID, dwAlarmType, tid, dwStatus, dwParentID;
    public byte[] devicePwd;
    public List<String> mRoomList;
    public short wDeviceMainType, wDeviceSubType;
}
