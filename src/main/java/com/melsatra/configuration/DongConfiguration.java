/*
 * Holds constants used across the app together with mutable static session state: the device list,
 * the current device, the user info and the phone number. Any class can read or replace these
 * fields directly. clearAllData returns them to their empty state.
 */
package com.melsatra.configuration;

import com.melsatra.dongsdk.DeviceInfo;
import com.melsatra.jnisdk.InfoUser;

import java.util.ArrayList;

public class DongConfiguration {
    public static final String DOMAIN = "192.168.68.55";
    public static final int ID = 0x06000001;
    public static final String CACHE_NAME = "/DeviceList/";
    public static final String SP_DONG_PUSH_TOKEN_NAME = "dong_push";

    public static final String SP_GT_CID_KEY = "getui_cid";
    public static final String SP_BD_CHANNEL_ID_KEY = "baidu_channelid";
    public static final String SP_JG_REG_ID_KEY = "jiguang_regid";
    public static final String SP_XM_REG_ID_KEY = "xiaomi_regid";
    public static final String SP_HW_TOKEN_KEY = "huawei_token";
    public static final String SP_MZ_TOKEN_KEY = "meizu_pushid";
    public static ArrayList<DeviceInfo> mDeviceInfoList;
    public static DeviceInfo mDeviceInfo;
    public static InfoUser mUserInfo;
    public static String mPhoneNumber = "";
    public static boolean mStopAcousticEchoCanceler = false;

    public static void clearAllData() {
        if (mDeviceInfoList != null) {
            // The list is cleared before the field is dropped, so any other code still holding the
            // same list object sees it empty too.
            mDeviceInfoList.clear();
            mDeviceInfoList = null;
        }
        if (mDeviceInfo != null) {
            mDeviceInfo = null;
        }
        if (mUserInfo != null) {
            mUserInfo = null;
        }
        if (mPhoneNumber != null) {
            // Reset to the empty string rather than null, which matches the field's initial value.
            mPhoneNumber = "";
        }
    }
}
