/*
 * Attaches itself as the setting sink of an IMobView that belongs to the device's view. It
 * forwards each setting and playback command to that view and returns the view's int status
 * unchanged. Answers that an int cannot carry come back through the four IMobSettingSink methods
 * and are posted to the listener on the main thread. destroy only detaches this sink, so the
 * shared view keeps serving the live picture.
 */
package com.melsatra.dongsdk;

import com.melsatra.jnisdk.IMobView;
import com.melsatra.jnisdk.MobClientSink;

import java.util.ArrayList;

/** Bridges a device's shared IMobView to a DongDeviceSettingCallback on the main thread. */
class DongDeviceSettingBase extends MainThreadSink<DongCallback.DongDeviceSettingCallback>
        implements MobClientSink.IMobSettingSink {
    /**
     * Not owned here: destroy never destroys it and only clears the sink set on it.
     */
    private final IMobView mIMobView;

    DongDeviceSettingBase(IMobView imobview, DongCallback.DongDeviceSettingCallback listener) {
        super(listener);
        mIMobView = imobview;
        // Registered in the constructor, so answers to commands sent through this object can reach
        // it from the first call on.
        mIMobView.setSettingSink(this);
    }

    public void destroy() {
        // After this call, setting answers from the view no longer come here, but commands still
        // reach the view.
        mIMobView.setSettingSink(null);
    }

    int realtimePlayWithChannelId(int nChannel, int nViewType) {
        return mIMobView.realtimePlayWithChannelId(nChannel, nViewType);
    }

    int systemCommand(short syscmd, int para) {
        return mIMobView.systemCommand(syscmd, para);
    }

    int setPassword(String oldPassword, String newPassword) {
        return mIMobView.setPassword(oldPassword, newPassword);
    }

    int setDeviceName(String deviceName) {
        return mIMobView.setDeviceName(deviceName);
    }

    int doControl(int dwControl) {
        return mIMobView.doControl(dwControl);
    }

    int getQuality(int nChannel) {
        return mIMobView.getQuality(nChannel);
    }

    int setQuality(int nChannel, int level) {
        return mIMobView.setQuality(nChannel, level);
    }

    int getBCHS() {
        return mIMobView.getBCHS();
    }

    int setBCHS(int nBrightness, int nContrast, int nColor, int nSaturation) {
        return mIMobView.setBCHS(nBrightness, nContrast, nColor, nSaturation);
    }

    int getAudioQuality() {
        return mIMobView.getAudioQuality();
    }

    int setAudioQuality(short volume, short compressLevel) {
        return mIMobView.setAudioQuality(volume, compressLevel);
    }

    int getDayInfo() {
        return mIMobView.getDayInfo();
    }

    int getHourInfo(int day) {
        return mIMobView.getHourInfo(day);
    }

    /**
     * The answer comes later through onMinuteInfo as a 64-bit mask with one bit per minute.
     */
    int getMinuteInfo(int day, int hour) {
        return mIMobView.getMinuteInfo(day, hour);
    }

    /**
     * playSec is a count of seconds, the same unit that seek takes.
     */
    int playbackPlay(int playSec) {
        return mIMobView.playbackPlay(playSec);
    }

    int getRegisterInfo() {
        return mIMobView.getRegisterInfo();
    }

    int setRegisterInfo(String token) {
        return mIMobView.setRegisterInfo(token);
    }

    int pause() {
        return mIMobView.pause();
    }

    int seek(int playSec) {
        return mIMobView.seek(playSec);
    }

    int resume() {
        return mIMobView.resume();
    }

    int stop(int type) {
        return mIMobView.stop(type);
    }

    int playMotion(int on) {
        return mIMobView.playMotion(on);
    }

    int playSpeed(byte speed) {
        return mIMobView.playSpeed(speed);
    }

    int GetWifiList() {
        return mIMobView.GetWifiList();
    }

    int SetPlatformWifi(String gid, String ssid, String netId, String password) {
        return mIMobView.SetPlatformWifi(gid, ssid, netId, password);
    }

    int ForgetPlatformWifi(String gid, String ssid, String netId) {
        return mIMobView.ForgetPlatformWifi(gid, ssid, netId);
    }

    int SetDeviceAP(String ssid, String password) {
        return mIMobView.SetDeviceAP(ssid, password);
    }

    @Override
    public void onMinuteInfo(IMobView imobview, int day, int hour, long minutes) {
        post(sink -> sink.onMinuteInfo(day, hour, minutes));
    }

    @Override
    public void onRegisterInfo(IMobView imobview, String token) {
        post(sink -> sink.onRegisterInfo(token));
    }

    @Override
    public void onWifiList(IMobView imobview, ArrayList<String> ssids) {
        post(sink -> sink.onWifiList(ssids));
    }

    @Override
    public void onPlaybackFinished(IMobView imobview) {
        // There are no arguments to pass, so a method reference serves as the posted call.
        post(DongCallback.DongDeviceSettingCallback::onPlaybackFinished);
    }
}
