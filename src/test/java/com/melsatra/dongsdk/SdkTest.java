/*
 * Exercises the SDK end to end under Robolectric, starting from the fixture's login, and feeds the
 * microphone a 440 Hz tone so the talk path carries a known signal. Each test drives calls through
 * the account, a device view or its settings, then checks both the int each call returns and the
 * arguments that await takes from the listener.
 */
package com.melsatra.dongsdk;

import static com.melsatra.jnisdk.IMobUser.*;
import static com.melsatra.jnisdk.IMobView.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.os.Environment;

import com.app.WebRtcApm_App;
import com.code.ffmpeglib.AudioCodec;
import com.melsatra.configuration.DongConfiguration;
import com.melsatra.jnisdk.*;
import com.melsatra.push.DongPushMsgManager;
import com.melsatra.viewsdk.*;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.*;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class SdkTest extends Fixture {
    {
        // The phone's microphone hears a 440 Hz tone, 20 ms a read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter carries across reads so the sine stays continuous.
            int t;

            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Paces reads like a live microphone: a 320-byte read is 160 samples, which is 20
                // ms at 8000 Hz.
                LockSupport.parkNanos(20_000_000);
                ByteBuffer pcm = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.hasRemaining()) {
                    pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 8000)));
                }
                // Reports the full size so the recorder's short-read check never discards a frame.
                return size;
            }
        });
    }

    /** The frequency of 8000 Hz GSM audio, from its zero crossings. */
    private static int hertz(byte[] gsm) {
        AudioCodec codec = new AudioCodec();
        // Each 33-byte GSM frame decodes to 320 bytes; trailing bytes short of a whole frame are
        // ignored.
        byte[] pcm = new byte[gsm.length / 33 * 320];
        codec.gsmDecode(gsm, pcm, gsm.length / 33);
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        // Starts at 161, so the first decoded frame, samples 0 to 159, is left out.
        for (int i = 161; i < samples.limit(); i++) {
            crossings += samples.get(i - 1) < 0 != samples.get(i) < 0 ? 1 : 0;
        }
        // A tone of f Hz crosses zero 2f times a second, and there are 8000 samples a second, so f
        // = crossings × 4000 / samples; for 20 frames, 3040 samples of a 440 Hz tone give 334
        // crossings and a result of 439.
        return crossings * 4000 / (samples.limit() - 160);
    }

    private String devices() {
        account.getDeviceListFromPlatform();
        StringBuilder names = new StringBuilder();
        account.getDeviceListFromCache().forEach(d -> names.append(d.dwDeviceID).append(d.deviceName).append(' '));
        return names.toString();
    }

    private DongDeviceSetting setting() {
        view();
        DongDeviceSetting setting = new DongDeviceSetting(device, listener());
        assertEquals(ERR_STATE, setting.getQuality());
        // getQuality was checked before viewCamera, while the view is not yet playing, so it
        // returned ERR_STATE.
        view.viewCamera(100, 1);
        return setting;
    }

    @Test
    public void loginListsTheDevicesAndGroups() {
        assertEquals(ERR_PASSWORD, account.login("alice", "wrong", ""));
        assertEquals(ERR_ACCOUNT, account.login("", "secret", ""));
        // Port 7001 is refused, while port 7000, used below, logs in directly.
        assertEquals(ERR_DEVICE, account.directLogin("127.0.0.1", 7001));
        account.indoorLogin("carol", "indoor", "", 8000);
        // indoorLogin answers only through onAuthenticate, and carol's user ID is 3.
        assertEquals(3, ((InfoUser) await("onAuthenticate")[0]).dwUserID);
        account.directLogin("127.0.0.1", 7000);
        assertEquals("100Front door ", devices());
        DeviceInfo door = account.getDeviceListFromCache().get(0);
        assertEquals("(dwDeviceID:100,isOnline:true,deviceName:Front door,mRoomList:[Room 101, Room 102],dwStatus:1,dwParentID:10)SN100",
                door + door.deviceSerialNO);
        assertEquals(4, account.getInfoGroupFromCache().size());
        // Parent 10 has one direct child group, and two when deeper groups count.
        assertEquals(1, account.getInfoGroupFromCache(0, 10, true).size());
        assertEquals(2, account.getInfoGroupFromCache(0, 10, false).size());
    }

    @Test
    public void devicesAndTheirUsersChange() {
        // An unknown serial is refused, while SN102 adds device 102 as Shed.
        assertEquals(ERR_DEVICE, account.addDevice("Shed", "SN999"));
        account.addDevice("Shed", "SN102");
        account.setDeviceName(100, "Porch");
        account.deleteDevice(1, 101);
        // A bind count of 2 with a single serial is refused; a count of 1 binds 101 again.
        assertEquals(ERR_DEVICE, account.indoorBindDevice(2, "SN101"));
        account.indoorBindDevice(1, "SN101");
        assertEquals("100Porch 101Back gate 102Shed 103Cellar ", devices());
        account.authorize("dave", 101);
        account.authorizeMyself("erin", 101, "Room 7");
        account.getDeviceAuthorizeAccounts(101);
        // erin is the third user of device 101 and keeps the room given to authorizeMyself.
        assertEquals("Room 7", ((List<InfoUser>) await("onDeviceUserInfo")[1]).get(2).room);
    }

    @Test
    public void tunnelDownloadsPushAndLan() {
        account.unlock(100);
        // Each door command answers through onSdkTunnel with two bytes, its code and 0; a raw
        // tunnel of byte 3 gets 3 and 1.
        assertArrayEquals(new byte[]{1, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.unlockRandom(100, (short) 7);
        assertArrayEquals(new byte[]{2, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.reportNotifyStatus(100, (short) 7, 1);
        assertArrayEquals(new byte[]{3, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.sdkTunnel(100, new byte[]{3});
        assertArrayEquals(new byte[]{3, 1}, (byte[]) await("onSdkTunnel")[1]);
        account.getDownloadUrls(100);
        assertEquals(3, ((List<?>) await("onDownloadUrls")[1]).size());
        account.getDownloadUrlsWithParams(100, 1, 1);
        // Start index 1 with count 1 yields only the second of the three URLs.
        assertEquals("[http://127.0.0.1:8080/records/SN100/16-09-05.avi]", await("onDownloadUrls")[1].toString());
        DongPushMsgManager.getInstance().addPushInfo(new InfoPush(0, 13, 0, "registered"));
        account.setPushInfo(5);
        account.setPushInfo(6, "token");
        // The stub session records each push type that was set, 5 and 6 here.
        assertEquals("[5, 6]", account.mUser.mIMobUser.pushes.values().toString());
        account.lanStartScan();
        account.lanFlush();
        account.lanStopScan();
        // Three LAN devices arrive through onLanExploreDevice; a flush after the scan stops gives
        // ERR_STATE.
        assertEquals(3, ((List<?>) await("onLanExploreDevice")[0]).size());
        assertEquals(ERR_STATE, account.lanFlush());
        assertEquals(ERR_PASSWORD, account.lanExploreLogin(101, "admin", "1234"));
        assertEquals(0, account.lanExploreLogin(101, "admin", "5678"));
    }

    @Test
    public void accountSetSinkDestroyAndDeviceRules() {
        account.setSink(null);
        account.getDeviceAuthorizeAccounts(100);
        // The answer for device 100 runs here while the sink is null, so it is dropped; without
        // this idle it would run after the setSink below and reach the listener.
        ShadowLooper.idleMainLooper();
        account.setSink(listener());
        account.getDeviceAuthorizeAccounts(101);
        assertEquals(101, await("onDeviceUserInfo")[0]);
        assertTrue(last.isEmpty());
        account.destroy();
        // After destroy, account requests return ERR_STATE.
        assertEquals(ERR_STATE, account.getDeviceListFromPlatform());
        DeviceInfo device = new DeviceInfo(new InfoDevice());
        device.dwCapacity = 0x9;
        device.wDeviceMainType = 0x01ff;
        assertTrue(DeviceInfo.isAuthDeviceType(device, 3) && DeviceInfo.isAuthDeviceType(device, 32));
        assertFalse(DeviceInfo.isAuthDeviceType(device, 1) || !DeviceInfo.isSupportBluetooth(device));
        List<DeviceInfo> list = DongConfiguration.mDeviceInfoList = new ArrayList<>(List.of(device));
        // clearAllData empties the same list object in place, so the local reference sees the
        // change.
        DongConfiguration.clearAllData();
        assertTrue(list.isEmpty() && DongConfiguration.mPhoneNumber.isEmpty());
    }

    @Test
    public void liveViewShowsTheCameraToOneViewer() {
        live();
        // The device view's onAuthenticate carries an int status, 0 on success.
        assertEquals(0, await("onAuthenticate")[0]);
        assertEquals("96x64", view.getVideoWidth() + "x" + view.getVideoHight());
        int pixel = view.getBitmap(true).getPixel(0, 0);
        // The first pixel of the 96x64 picture is within 8 of red 30 and blue 200.
        assertEquals(30, Color.red(pixel), 8);
        assertEquals(200, Color.blue(pixel), 8);
        assertTrue((float) await("onTrafficStatistics")[1] > 0);
        // A second view is built with no listener and given one later by setSink.
        DongDeviceBase second = new DongDevice(account, null).mView;
        second.setSink(listener());
        // Device 100 already has a viewer, so this view is refused and onPlayError names alice.
        assertEquals(ERR_STATE, second.viewCamera(100, 1));
        assertEquals("alice", await("onPlayError")[1]);
        assertEquals(ERR_DEVICE, second.viewCamera(999, 1));
        // An unknown device fails at connect, and device 102 fails at authentication.
        assertEquals(ERR_DEVICE, await("onConnect")[0]);
        assertEquals(ERR_ACCOUNT, second.viewCamera(102, 1));
        assertEquals(ERR_ACCOUNT, await("onAuthenticate")[0]);
    }

    @Test
    public void recordingLeavesAPlayableAvi() throws Exception {
        // Before external storage is marked mounted, openRecord returns -1.
        assertEquals(-1, live().openRecord());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(0, view.openRecord());
        Thread.sleep(400);
        view.closeRecord();
        File avi = new File(Environment.getExternalStorageDirectory(), "DeviceList/Front door").listFiles()[0];
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 48 holds the frame count in the main header, and the movi LIST size at 216, added
        // to 220, gives where idx1 starts.
        int frames = data.getInt(48), idx1 = 220 + data.getInt(216);
        // Checks that the RIFF size covers the whole file and that idx1 holds 16 bytes per frame.
        assertTrue(frames > 5 && data.limit() == data.getInt(4) + 8 && data.getInt(idx1 + 4) == frames * 16);
        // The first index entry's offset counts from the movi fourcc at 220, and 8 more skips the
        // chunk head, hence 228; the entry's size bounds the frame.
        data.position(228 + data.getInt(idx1 + 16)).limit(data.position() + data.getInt(idx1 + 20));
        assertEquals(96, new H264Decoder().decodeFrame(data, Picture.create(96, 64, ColorSpace.YUV420J).getData()).getWidth());
    }

    @Test
    public void listenUntilClosedAndTalk() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        view().openPhoneSound();
        view.viewCamera(100, 1);
        waitFor(() -> played.size() > 2);
        byte[] first = new byte[320];
        new AudioCodec().gsmDecode(Files.readAllBytes(Paths.get("stubs/device/mic.gsm")), first, 1);
        // The first buffer played equals the device's first microphone frame, decoded.
        assertArrayEquals(first, played.get(0));
        view.closePhoneSound();
        // After a 50 ms pause, no new buffer may play during the next 200 ms.
        Thread.sleep(50);
        int count = played.size();
        Thread.sleep(200);
        assertEquals(count, played.size());
        view.openPhoneSound();
        waitFor(() -> played.size() > count);
        File speaker = File.createTempFile("speaker", ".gsm");
        // Tells the stub device where to write what its speaker receives.
        System.setProperty("dong.device.speaker", speaker.getPath());
        view.openPhoneMic();
        // Waits for 20 GSM frames, 660 bytes, about 400 ms of talk.
        waitFor(() -> speaker.length() >= 33 * 20);
        view.closePhoneMic();
        System.clearProperty("dong.device.speaker");
        // The tone heard by the phone's microphone arrives at 440 Hz, within 20.
        assertEquals(440, hertz(Files.readAllBytes(speaker.toPath())), 20);
    }

    @Test
    public void webRtcRunsOnThePhonesOfTheTableUntilStopDevice() throws Exception {
        assertEquals(-1, view().getStreamDelayOffset());
        // A brand and model listed in the table give that entry's offset, 126.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 6");
        assertEquals(126, view().getStreamDelayOffset());
        view.setStreamDelayOffset(90);
        assertEquals(90, view.getStreamDelayOffset());
        view.openPhoneSound();
        view.openPhoneMic();
        view.viewCamera(100, 1);
        File dir = Environment.getExternalStorageDirectory();
        waitFor(() -> new File(dir, "far.pcm").length() > 0 && new File(dir, "near.pcm").length() > 0);
        view.stopDevice();
        assertEquals(-1, view.getStreamDelayOffset());
        Object last = view.getBitmap(true);
        Thread.sleep(200);
        // stopDevice stops picture updates, so the bitmap object stays the same.
        assertSame(last, view.getBitmap(true));
        view.destroy();
        // After destroy, the view's native object refuses audio with ERR_STATE.
        assertEquals(ERR_STATE, view.mIMobView.sendAudioData(new byte[33], 33));
    }

    @Test
    public void webRtcApmAndTheSystemEchoCanceller() throws Exception {
        WebRtcApm_App apm = new WebRtcApm_App();
        apm.Init(8000, 1, 16, 8000, 1, 16);
        // Asking for both modules leaves only Ec set.
        apm.SetModuleConfig(WebRtcApm_App.Apm_ModuleEc | WebRtcApm_App.Apm_ModuleEcm);
        assertEquals(WebRtcApm_App.Apm_ModuleEc, apm.GetModuleConfig());
        assertEquals(0, apm.ProcessFarStream(new byte[320], 320) + apm.ProcessNearStream(new byte[320], 320));
        apm.release();
        assertEquals(-1, apm.ProcessNearStream(new byte[320], 320));
        // No AEC effect is registered yet, so none is available until the descriptor below is
        // added.
        assertFalse(DealWithAudio.isDeviceSupportAEC());
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "AEC", "test"));
        assertTrue(new DealWithAudio().initAEC(AudioRecorder.getInstance().getSessionID()));
        view().releaseTheEchoCancellation();
    }

    @Test
    public void settingsChangeTheDeviceAndAnswerWhatWasSet() {
        DongDeviceSetting setting = setting();
        // Three commands on channel 0 each return 0, while channel 1 is refused.
        assertEquals(0, setting.realtimePlayWithChannelId(0, 1) + setting.systemCommand((short) 1, 0) + setting.doControl(1));
        assertEquals(ERR_CHANNEL, setting.realtimePlayWithChannelId(1, 1));
        assertEquals(ERR_PASSWORD, setting.setPassword("4321", "2468"));
        setting.setPassword("1234", "2468");
        setting.setDeviceName("Porch");
        setting.setDeviceAP("door", "pw");
        DeviceInfo door = account.getDeviceListFromCache().get(0);
        // The name, AP and password changes show in the cached DeviceInfo.
        assertEquals("Porch door 2468", door.deviceName + " " + door.apSSID + " " + new String(door.pwd));
        setting.setQuality(3);
        assertEquals(3, setting.getQuality());
        setting.setBCHS(70);
        // Brightness 70 sits in the top byte, and the other three values stay at 50.
        assertEquals(70 << 24 | 50 << 16 | 50 << 8 | 50, setting.getBCHS());
        setting.setAudioQuality((short) 2);
        // 101 sits in the high 16 bits and the set level 2 in the low 16 bits.
        assertEquals(101 << 16 | 2, setting.getAudioQuality());
        setting.setRegisterInfo("token");
        setting.getRegisterInfo();
        assertEquals("token", await("onRegisterInfo")[0]);
        setting.setPlatformWifi("g", "home", "1", "pw");
        setting.setPlatformWifi("g", "office", "2", "pw");
        setting.forgetPlatformWifi("g", "home", "1");
        // Forgetting the same network twice fails, which leaves office as the only network.
        assertEquals(ERR_DEVICE, setting.forgetPlatformWifi("g", "home", "1"));
        setting.getWifiList();
        assertEquals("[office]", await("onWifiList")[0].toString());
    }

    @Test
    public void recordingsPlayBackAndSettingSinkAndDestroy() {
        DongDeviceSetting setting = setting();
        // Days 15 and 16 are set, hours 8 and 9 for day 16, and minute 30 for hour 8.
        assertEquals(1 << 15 | 1 << 16, setting.getDayInfo());
        assertEquals(1 << 8 | 1 << 9, setting.getHourInfo(16));
        setting.getMinuteInfo(16, 8);
        assertEquals(1L << 30, await("onMinuteInfo")[2]);
        // Converts day, hour and minute to seconds: ((16 × 24 + 8) × 60 + 30) × 60 = 1413000.
        int start = ((16 * 24 + 8) * 60 + 30) * 60;
        assertEquals(ERR_RECORD, setting.playbackPlay(start - 1));
        assertEquals(0, setting.playbackPlay(start));
        assertEquals(0, setting.pause() + setting.resume() + setting.playMotion(1) + setting.playSpeed((byte) 2));
        // start + 1 is accepted, but start + 2 is not.
        assertEquals(ERR_RECORD, setting.seek(start + 2));
        assertEquals(0, setting.seek(start + 1));
        await("onPlaybackFinished");
        assertEquals(ERR_RECORD, setting.stop(0));
        setting.setSink(null);
        // With the sink null this answer is dropped, and after destroy the sink is detached, so
        // neither call leaves an onMinuteInfo.
        setting.getMinuteInfo(16, 8);
        setting.destroy();
        setting.getMinuteInfo(16, 8);
        ShadowLooper.idleMainLooper();
        assertFalse(last.containsKey("onMinuteInfo"));
    }
}
