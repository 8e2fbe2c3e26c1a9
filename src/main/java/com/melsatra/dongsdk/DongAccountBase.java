/*
 * Owns one native IMobUser session that calls back into this object. Request methods forward
 * straight to the session and return its int status. Answers arrive through the IMobUserSink
 * methods, which drop the session argument and post the call through MainThreadSink, so the
 * listener runs on the main thread and is looked up only at that moment. Device lists are
 * converted from InfoDevice to DeviceInfo on the way out, and destroy ends the native session.
 */
package com.melsatra.dongsdk;

import com.melsatra.jnisdk.IMobUser;
import com.melsatra.jnisdk.InfoDevice;
import com.melsatra.jnisdk.InfoGroup;
import com.melsatra.jnisdk.InfoPush;
import com.melsatra.jnisdk.InfoUser;
import com.melsatra.jnisdk.MobClientSink;

import java.util.ArrayList;
import java.util.List;

/** Bridges the native IMobUser to a DongAccountCallback on the main thread. */
class DongAccountBase extends MainThreadSink<DongCallback.DongAccountCallback> implements MobClientSink.IMobUserSink {
    /**
     * Package-visible because DongDevice builds its view on this same session.
     */
    IMobUser mIMobUser;

    DongAccountBase(DongCallback.DongAccountCallback sink) {
        super(sink);
        // super has already stored the listener and the handler, so any callback the session makes
        // from here on can be posted.
        mIMobUser = new IMobUser(this);
    }

    public void destroy() {
        mIMobUser.destroy();
    }

    /**
     * Returns a new list on each call; an empty input gives an empty list.
     */
    private static ArrayList<DeviceInfo> toDeviceInfo(List<InfoDevice> infos) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (InfoDevice info : infos) {
            list.add(new DeviceInfo(info));
        }
        return list;
    }

    int getDeviceListFromPlatform() {
        return mIMobUser.getDeviceListFromPlatform();
    }

    /**
     * Reads the session's cached list without a round trip; getDeviceListFromPlatform is the call
     * that asks the platform.
     */
    ArrayList<DeviceInfo> getDeviceListFromCache() {
        return toDeviceInfo(mIMobUser.getDeviceListFromCache());
    }

    ArrayList<InfoGroup> getInfoGroupFromCache() {
        return mIMobUser.getInfoGroup();
    }

    ArrayList<InfoGroup> getInfoGroupFromCache(int nListType, int dwParentID, boolean bOnlyChild) {
        return mIMobUser.getInfoGroup(nListType, dwParentID, bOnlyChild);
    }

    int login(String host, int port, String account, String pwd, int type, String token) {
        return mIMobUser.login(host, port, account, pwd, type, token);
    }

    int directLogin(String ip, int port) {
        return mIMobUser.directLogin(ip, port);
    }

    int sdkTunnel(int devID, byte[] data) {
        return mIMobUser.sdkTunnel(devID, data);
    }

    /**
     * Asks for every URL, using start 0 and a count of Integer.MAX_VALUE.
     */
    int getDownloadUrls(int devID) {
        return mIMobUser.getDownloadUrlsWithParams(devID, 0, Integer.MAX_VALUE);
    }

    int getDownloadUrlsWithParams(int devID, int startIndex, int getCount) {
        return mIMobUser.getDownloadUrlsWithParams(devID, startIndex, getCount);
    }

    int setPushInfo(int pushType, InfoPush push) {
        return mIMobUser.setPushInfo(pushType, push);
    }

    int addDevice(String deviceName, String deviceSN, String info) {
        return mIMobUser.addDevice(deviceName, deviceSN, info);
    }

    int setDeviceName(int devID, String deviceName) {
        return mIMobUser.setDeviceName(devID, deviceName);
    }

    int getDeviceUserInfo(int devID) {
        return mIMobUser.getDeviceUserInfo(devID);
    }

    int addDeviceUser(String userEmail, int devID) {
        // Sends the same request as addDeviceUser2, with an empty room.
        return mIMobUser.addDeviceUser2(userEmail, devID, "");
    }

    int addDeviceUser2(String userEmail, int devID, String room) {
        return mIMobUser.addDeviceUser2(userEmail, devID, room);
    }

    int delDevice(int userID, int devID) {
        return mIMobUser.delDevice(userID, devID);
    }

    int lanExploreLogin(int devID, String userName, String pwd) {
        return mIMobUser.lanExploreLogin(devID, userName, pwd);
    }

    int lanExploreStart() {
        return mIMobUser.lanExploreStart();
    }

    int lanExploreStop() {
        return mIMobUser.lanExploreStop();
    }

    int lanExploreFlush() {
        return mIMobUser.lanExploreFlush();
    }

    int indoorBindDevice(int bindCount, String bindInfo) {
        return mIMobUser.indoorBindDevice(bindCount, bindInfo);
    }

    @Override
    public void onAuthenticate(IMobUser imobuser, InfoUser user) {
        // Each answer is queued; if the listener is null when the queued call runs, the answer is
        // dropped.
        post(sink -> sink.onAuthenticate(user));
    }

    @Override
    public void onDeviceUserInfo(IMobUser imobuser, int devID, ArrayList<InfoUser> users) {
        post(sink -> sink.onDeviceUserInfo(devID, users));
    }

    @Override
    public void onSdkTunnel(IMobUser imobuser, int devID, byte[] data) {
        post(sink -> sink.onSdkTunnel(devID, data));
    }

    @Override
    public void onDownloadUrls(IMobUser imobuser, int devID, ArrayList<String> urls) {
        post(sink -> sink.onDownloadUrls(devID, urls));
    }

    @Override
    public void onLanExploreDevice(IMobUser imobuser, ArrayList<InfoDevice> devices) {
        // Converted before posting, on the calling thread, so the main-thread call only hands over
        // the finished list.
        ArrayList<DeviceInfo> list = toDeviceInfo(devices);
        post(sink -> sink.onLanExploreDevice(list));
    }
}
