package com.melsatra.dongsdk;

import com.melsatra.jnisdk.InfoUser;

import java.util.ArrayList;

/** The app's listeners, called on the main thread with answers that a request's int return cannot carry. */
public interface DongCallback {
    interface DongAccountCallback {
        void onAuthenticate(InfoUser user);
        void onDeviceUserInfo(int devID, ArrayList<InfoUser> users);
        void onSdkTunnel(int devID, byte[] data);
        void onDownloadUrls(int devID, ArrayList<String> urls);
        void onLanExploreDevice(ArrayList<DeviceInfo> devices);
    }

    interface DongDeviceCallback {
        void onConnect(int reason);
        void onAuthenticate(int reason);
        void onVideoSucc();
        void onViewError(int nErrNo);
        void onTrafficStatistics(float upload, float download);
        void onPlayError(int reason, String username);
    }

    interface DongDeviceSettingCallback {
        /** Bit m is set for each minute m of that hour in which a recording starts. */
        void onMinuteInfo(int day, int hour, long minutes);
        void onRegisterInfo(String token);
        void onWifiList(ArrayList<String> ssids);
        void onPlaybackFinished();
    }
}
