/*
 * Package-private facade over DongAccountBase. Each operation forwards to the base object,
 * sometimes under a different method name, with fixed arguments filled in, or after building a
 * payload. Door and notify commands are built as byte payloads with Packet and sent through
 * sdkTunnel. The list form of setPushInfo reads its entries from the DongPushMsgManager singleton.
 * destroy tears down the base object and is also called from finalize.
 */
package com.melsatra.dongsdk;

import com.melsatra.jnisdk.InfoGroup;
import com.melsatra.jnisdk.InfoPush;
import com.melsatra.jnisdk.Packet;
import com.melsatra.push.DongPushMsgManager;
import com.gViewerX.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

class DongAccount {
    /**
     * Created once in the constructor and never reassigned. The callback sink passed at
     * construction goes to the base object, and setSink replaces it later.
     */
    DongAccountBase mUser;

    DongAccount(DongCallback.DongAccountCallback sink) {
        mUser = new DongAccountBase(sink);
    }

    public void setSink(DongCallback.DongAccountCallback sink) {
        mUser.setSink(sink);
    }

    // ===================================================

    @Override
    protected void finalize() {
        try {
            // A failure in the superclass finalizer is only logged, so destroy below still runs.
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        destroy();
    }

    // ===================================================

    public void destroy() {
        mUser.destroy();
    }

    /**
     * @function 从平台获取设备列表
     */
    int getDeviceListFromPlatform() {
        return mUser.getDeviceListFromPlatform();
    }

    /**
     * @function 获取设备列表
     */
    ArrayList<DeviceInfo> getDeviceListFromCache() {
        return mUser.getDeviceListFromCache();
    }

    ArrayList<InfoGroup> getInfoGroupFromCache() {
        return mUser.getInfoGroupFromCache();
    }

    ArrayList<InfoGroup> getInfoGroupFromCache(int nListType, int dwParentID, boolean bOnlyChild) {
        return mUser.getInfoGroupFromCache(nListType, dwParentID, bOnlyChild);
    }

    // ===================================================

    public int login(String account, String pwd, String token) {
        // Passes an empty first string, port 0 and the fixed value 2 in front of the token.
        // indoorLogin differs only in passing the caller's port.
        return mUser.login("", 0, account, pwd, 2, token);
    }

    public int directLogin(String ip, int port) {
        return mUser.directLogin(ip, port);
    }

    public int indoorLogin(String account, String pwd, String token, int port) {
        return mUser.login("", port, account, pwd, 2, token);
    }

    // ===================================================

    /**
     * @function 远程开门
     */
    void unlock(int devID) {
        Packet pack = new Packet();
        // The int returned by sdkTunnel is dropped here, so the caller gets no status. Call
        // sdkTunnel directly with the packet if the result is needed.
        sdkTunnel(devID, pack.packetUnlock());
    }

    void reportNotifyStatus(int devID, short key, int action) {
        Packet pack = new Packet();
        sdkTunnel(devID, pack.packetReportNotifyStatus(key, action));
    }

    void unlockRandom(int devID, short key) {
        Packet pack = new Packet();
        // Uses the packetUnlock overload that takes a key, unlike unlock, which uses the
        // no-argument form.
        sdkTunnel(devID, pack.packetUnlock(key));
    }

    /**
     * @function 给设备发送透传消息
     */
    int sdkTunnel(int devID, byte[] data) {
        return mUser.sdkTunnel(devID, data);
    }

    /**
     * @function 请求录像的下载地址
     */
    int getDownloadUrls(int devID) {
        return mUser.getDownloadUrls(devID);
    }

    /**
     * @function 按起始序号和数量请求录像的下载地址
     */
    int getDownloadUrlsWithParams(int devID, int startIndex, int getCount) {
        return mUser.getDownloadUrlsWithParams(devID, startIndex, getCount);
    }

    /**
     * @function 设置推送信息
     */
    void setPushInfo(int pushType) {
        List<InfoPush> pushInfoList = DongPushMsgManager.getInstance().getPushInfoList();
        // Makes one base call per entry in the manager's list. With an empty list, nothing is
        // sent, but the log line is still written.
        for (InfoPush push : pushInfoList) {
            mUser.setPushInfo(pushType, push);
        }
        LogUtils.i("DongAccount.clazz--->>>setPushInfo end type:" + pushType + ",pushInfoList:" + pushInfoList);
    }

    void setPushInfo(int pushType, String token) {
        // Registers a single token with fixed field values and does not read the manager's list.
        mUser.setPushInfo(pushType, new InfoPush(0, 13, 0, token));
    }

    /**
     * @function 添加设备
     */
    int addDevice(String deviceName, String deviceSN) {
        // The base method's third argument is always passed as an empty string.
        return mUser.addDevice(deviceName, deviceSN, "");
    }

    /**
     * @function 设置设备名称
     */
    int setDeviceName(int devID, String deviceName) {
        return mUser.setDeviceName(devID, deviceName);
    }

    /**
     * @function 获取授权用户信息
     */
    int getDeviceAuthorizeAccounts(int devID) {
        // Forwards to getDeviceUserInfo; the public name here differs from the base name.
        return mUser.getDeviceUserInfo(devID);
    }

    /**
     * @function 邀请用户
     */
    int authorize(String userEmail, int devID) {
        return mUser.addDeviceUser(userEmail, devID);
    }

    /**
     * @function 邀请用户
     */
    int authorizeMyself(String userEmail, int devID, String room) {
        // Unlike authorize, this uses addDeviceUser2 and also passes the room string.
        return mUser.addDeviceUser2(userEmail, devID, room);
    }

    // ===================================================

    /**
     * @function 删除设备
     */
    int deleteDevice(int userID, int devID) {
        return mUser.delDevice(userID, devID);
    }

    // ===================================================

    int lanExploreLogin(int devID, String userName, String pwd) {
        // The LAN methods map to the base's lanExplore* calls: login, start, stop and flush.
        return mUser.lanExploreLogin(devID, userName, pwd);
    }

    int lanStartScan() {
        return mUser.lanExploreStart();
    }

    int lanStopScan() {
        return mUser.lanExploreStop();
    }

    int lanFlush() {
        return mUser.lanExploreFlush();
    }


    public int indoorBindDevice(int bindCount, String bindInfo) {
        // Passes the bind count and bind info string through unchanged and returns the base
        // result.
        return mUser.indoorBindDevice(bindCount, bindInfo);
    }
}
