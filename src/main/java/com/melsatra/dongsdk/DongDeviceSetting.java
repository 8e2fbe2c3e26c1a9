/*
 * Wraps a DongDeviceSettingBase and forwards each settings, playback-control and Wi-Fi call to it,
 * returning its result unchanged. The base is built on the IMobView of the given device's view, so
 * commands travel over that device's native session, and a few calls fill in fixed arguments.
 */
package com.melsatra.dongsdk;

class DongDeviceSetting {
    private DongDeviceSettingBase mSetup = null;

    DongDeviceSetting(DongDevice device, DongCallback.DongDeviceSettingCallback listener) {
        // Shares the IMobView already held by device.mView instead of opening another, so that
        // view must exist first.
        mSetup = new DongDeviceSettingBase(device.mView.mIMobView, listener);
    }

    public void setSink(DongCallback.DongDeviceSettingCallback listener) {
        mSetup.setSink(listener);
    }

    public void destroy() {
        mSetup.destroy();
    }

    int realtimePlayWithChannelId(int nChannel, int nViewType) {
        return mSetup.realtimePlayWithChannelId(nChannel, nViewType);
    }

    int systemCommand(short syscmd, int para) {
        return mSetup.systemCommand(syscmd, para);
    }


    int setPassword(String oldPassword, String newPassword) {
        return mSetup.setPassword(oldPassword, newPassword);
    }

    int setDeviceName(String deviceName) {
        return mSetup.setDeviceName(deviceName);
    }

    int doControl(int dwControl) {
        return mSetup.doControl(dwControl);
    }

    //返回画质
    int getQuality() {
        // Quality is always read for index 0.
        return mSetup.getQuality(0);
    }

    //设置画质
    int setQuality(int level) {
        // Quality is always written for index 0, matching getQuality.
        return mSetup.setQuality(0, level);
    }

    //获取IPC背光参数
    int getBCHS() {
        return mSetup.getBCHS();
    }

    /**
     * Only brightness is chosen by the caller; contrast, color and saturation are always sent as
     * 50.
     */
    int setBCHS(int nBrightness) {
        int nContrast = 50;
        int nColor = 50;
        int nSaturation = 50;
        return mSetup.setBCHS(nBrightness, nContrast, nColor, nSaturation);
    }
    //获取IPC压缩等级参数
    int getAudioQuality() {
        return mSetup.getAudioQuality();
    }

    int setAudioQuality(short compressLevel) {
        // The volume argument is always 101; only the compression level varies.
        short volume = 101;
        return mSetup.setAudioQuality(volume, compressLevel);
    }

    int getDayInfo() {
        return mSetup.getDayInfo();
    }

    int getHourInfo(int day) {
        return mSetup.getHourInfo(day);
    }

    int getMinuteInfo(int day, int hour) {
        return mSetup.getMinuteInfo(day, hour);
    }

    int playbackPlay(int playSec) {
        return mSetup.playbackPlay(playSec);
    }

    int getRegisterInfo() {
        return mSetup.getRegisterInfo();
    }

    int setRegisterInfo(String token) {
        return mSetup.setRegisterInfo(token);
    }

    int pause() {
        return mSetup.pause();
    }

    int seek(int playSec) {
        return mSetup.seek(playSec);
    }

    int resume() {
        return mSetup.resume();
    }

    int stop(int type) {
        return mSetup.stop(type);
    }

    int playMotion(int on) {
        return mSetup.playMotion(on);
    }

    int playSpeed(byte speed) {
        return mSetup.playSpeed(speed);
    }

    int getWifiList() {
        return mSetup.GetWifiList();
    }

    /**
     * The gid, SSID, network id and password strings are passed through to the base exactly as
     * given.
     */
    int setPlatformWifi(String gid,String ssid, String netId, String password) {
        return mSetup.SetPlatformWifi(gid,ssid, netId, password);
    }

    int forgetPlatformWifi(String gid,String ssid, String netId) {
        return mSetup.ForgetPlatformWifi(gid,ssid, netId);
    }

    int setDeviceAP(String ssid, String password) {
        return mSetup.SetDeviceAP(ssid, password);
    }
}
