package com.melsatra.jnisdk;

import java.util.ArrayList;

/** Stand-in: the native client library's callback interfaces. */
public class MobClientSink {
    public interface IMobViewSink {
        int onConnectInfo(IMobView view, InfoDeviceConnect local, InfoDeviceConnect remote);
        int onConnect(IMobView view, int reason, InfoDevConnectSucc succ);
        int onAuthenticate(IMobView view, int reason);
        int onVideoData(IMobView view, InfoMediaData data);
        int onAudioData(IMobView view, InfoMediaData data);
        int onViewError(IMobView view, int nErrNo);
        int onPlaybackFinished(IMobView view);
        int onTrafficStatistics(IMobView view, float upload, float download);
        int onPlayError(IMobView view, int reason, String username);
    }

    public interface IMobUserSink {
        void onAuthenticate(IMobUser client, InfoUser user);
        void onDeviceUserInfo(IMobUser client, int devID, ArrayList<InfoUser> users);
        void onSdkTunnel(IMobUser client, int devID, byte[] data);
        void onDownloadUrls(IMobUser client, int devID, ArrayList<String> urls);
        void onLanExploreDevice(IMobUser client, ArrayList<InfoDevice> devices);
    }

    public interface IMobSettingSink {
        void onMinuteInfo(IMobView view, int day, int hour, long minutes);
        void onRegisterInfo(IMobView view, String token);
        void onWifiList(IMobView view, ArrayList<String> ssids);
        void onPlaybackFinished(IMobView view);
    }
}
