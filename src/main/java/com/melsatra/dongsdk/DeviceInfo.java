/*
 * Serializable snapshot of one device, built by copying the fields of a native-layer InfoDevice
 * record. It also has static helpers that test single bits of the capability mask and of the main
 * type.
 */
package com.melsatra.dongsdk;

import com.melsatra.jnisdk.InfoDevice;

import java.io.Serializable;
import java.util.List;

/**
 * @category 设备信息
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 4249101758171595187L;
    /**
     * 设备能力位掩码，见 isAuthDeviceType
     */
    public int dwCapacity;
    /**
     * 设备的ID号，用户APP访问设备
     */
    public int dwDeviceID;
    /**
     * 设备的显示名称
     */
    public String deviceName;

    /**
     * 设备的状态
     */
    public int dwStatus;

    /**
     * 设备唯一序列号
     */
    public String deviceSerialNO;
    /**
     * 设备的密码
     */
    public byte[] pwd;

    public String apSSID;
    public boolean isOnline;

    public int alarmTye;
    public int tid;
    public short wDeviceMainType;
    public short wDeviceSubType;
    public String msg;
    public List<String> mRoomList;
    public int dwParentID;

    /**
     * Copies the record field by field. The pwd array and the mRoomList list are assigned by
     * reference, so they remain shared with info. A null info throws NullPointerException.
     */
    public DeviceInfo(InfoDevice info) {
        isOnline = info.isOnline;
        deviceName = info.deviceName;
        deviceSerialNO = info.deviceSerialNO;
        dwCapacity = info.dwCapacity;
        dwDeviceID = info.dwDeviceID;
        pwd = info.devicePwd;
        apSSID = info.apSSID;
        alarmTye = info.dwAlarmType;
        msg = info.statusMsg;
        tid = info.tid;
        mRoomList = info.mRoomList;
        wDeviceMainType = info.wDeviceMainType;
        wDeviceSubType = info.wDeviceSubType;
        dwStatus = info.dwStatus;
        dwParentID = info.dwParentID;
    }

    public static boolean isAuthDeviceType(DeviceInfo info, int nType) {
        // Java masks shift distances to the low five bits, so nType 35 tests the same bit as nType
        // 3.
        int mask = 1 << nType;
        // For example, nType 3 gives mask 0x8. A capacity of 0x0A returns true and a capacity of
        // 0x05 returns false. A capacity of 0 short-circuits to false.
        return 0 != info.dwCapacity && (mask & info.dwCapacity) != 0;
    }

    // 蓝牙支持标志位于主类型的第8位
    public static boolean isSupportBluetooth(DeviceInfo deviceInfo) {
        // Tests bit 8, value 0x100. A main type of 0x0105 shifts to 0x01 and returns true, while
        // 0x00FF returns false. Sign extension of a negative short does not change bit 8.
        return ((deviceInfo.wDeviceMainType >> 8) & 0x1) != 0;
    }


    @Override
    public String toString() {
        // Only a subset of fields is printed. The pwd bytes and the serial number are not
        // included.
        return "(dwDeviceID:" + dwDeviceID
                + ",isOnline:" + isOnline
                + ",deviceName:" + deviceName
                + ",mRoomList:" + mRoomList
                + ",dwStatus:" + dwStatus
                + ",dwParentID:" + dwParentID
                + ")";
    }

}
