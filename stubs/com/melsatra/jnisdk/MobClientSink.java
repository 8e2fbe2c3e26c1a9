package com.melsatra.jnisdk;

import java.util.ArrayList;

/** Stand-in: the native client library's callback interfaces. */
public class MobClientSink {
    public interface IMobViewSink {
        int onConnectInfo(IMobView imobview, InfoDeviceConnect localInfo, InfoDeviceConnect remoteInfo);
        int onConnect(IMobView imobview, int reason, InfoDevConnectSucc infoDevConnectSucc);
        int onAuthenticate(IMobView imobview, int reason);
        int onVideoData(IMobView imobview, InfoMediaData infoMediaData);
        int onAudioData(IMobView imobview, InfoMediaData infoMediaData);
        int onViewError(IMobView imobview, int nErrNo);
        int onPlaybackFinished(IMobView imobview);
        int onTrafficStatistics(IMobView iMobView, float uploadSpeed, float downloadSpeed);
        int onPlayError(IMobView iMobView, int reason, String username);
    }

    public interface IMobUserSink {
        void onAuthenticate(IMobUser imobuser, InfoUser user);
        void onDeviceUserInfo(IMobUser imobuser, int devID, ArrayList<InfoUser> users);
        void onSdkTunnel(IMobUser imobuser, int devID, byte[] data);
        void onDownloadUrls(IMobUser imobuser, int devID, ArrayList<String> urls);
        void onLanExploreDevice(IMobUser imobuser, ArrayList<InfoDevice> devices);
    }

    public interface IMobSettingSink {
        void onBCHS(IMobView imobview, int brightness, int contrast, int color, int saturation);
        void onAudioQuality(IMobView imobview, int volume, int compressLevel);
        void onMinuteInfo(IMobView imobview, int day, int hour, long minutes);
        void onRegisterInfo(IMobView imobview, String token);
        void onWifiList(IMobView imobview, ArrayList<String> ssids);
        void onPlaybackFinished(IMobView imobview);
    }
}
