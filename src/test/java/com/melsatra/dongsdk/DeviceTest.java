package com.melsatra.dongsdk;

import static com.melsatra.jnisdk.IMobUser.*;
import static com.melsatra.jnisdk.IMobView.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.os.Environment;

import com.app.WebRtcApm_App;
import com.code.ffmpeglib.AudioCodec;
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

public class DeviceTest extends Fixture {
    {
        // The phone's microphone hears a 440 Hz tone, 20 ms a read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                LockSupport.parkNanos(20_000_000);
                ByteBuffer pcm = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.hasRemaining()) {
                    pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 8000)));
                }
                return size;
            }
        });
    }

    private static short[] pcm(byte[] data) {
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private DongDeviceSetting setting() {
        view();
        DongDeviceSetting setting = new DongDeviceSetting(device, (DongCallback.DongDeviceSettingCallback) listener);
        assertEquals(ERR_STATE, setting.getQuality());
        view.viewCamera(100, 1);
        return setting;
    }

    @Test
    public void liveViewShowsTheCamera() {
        assertEquals(0, view().viewCamera(100, 1));
        assertEquals(0, await("onAuthenticate")[0]);
        await("onVideoSucc");
        assertEquals("96x64", view.getVideoWidth() + "x" + view.getVideoHight());
        int pixel = view.getBitmap(true).getPixel(0, 0);
        assertEquals(30, Color.red(pixel), 8);
        assertEquals(200, Color.blue(pixel), 8);
        assertTrue((float) await("onTrafficStatistics")[1] > 0);
    }

    @Test
    public void unknownDeviceWrongUserBusyDeviceAndMissingMediaAreRefused() {
        assertEquals(ERR_DEVICE, view().viewCamera(999, 1));
        assertEquals(ERR_DEVICE, await("onConnect")[0]);
        assertEquals(ERR_ACCOUNT, view.viewCamera(102, 1));
        assertEquals(ERR_ACCOUNT, await("onAuthenticate")[0]);
        view.viewCamera(100, 1);
        DongDeviceBase second = new DongDevice(account, null).mView;
        second.setSink((DongCallback.DongDeviceCallback) listener);
        assertEquals(ERR_STATE, second.viewCamera(100, 1));
        assertEquals("alice", await("onPlayError")[1]);
        System.setProperty("dong.device.video", "none");
        assertEquals(ERR_MEDIA, second.viewCamera(101, 1));
        System.clearProperty("dong.device.video");
        assertEquals(ERR_MEDIA, await("onViewError")[0]);
    }

    @Test
    public void stopDeviceStopsTheDecoderAndDestroyTheStream() throws Exception {
        view().viewCamera(100, 1);
        await("onVideoSucc");
        view.stopDevice();
        Object last = view.getBitmap(true);
        Thread.sleep(200);
        assertSame(last, view.getBitmap(true));
        view.destroy();
        assertEquals(ERR_STATE, view.mIMobView.sendAudioData(new byte[33], 33));
    }

    @Test
    public void recordingLeavesAPlayableAvi() throws Exception {
        view().viewCamera(100, 1);
        await("onVideoSucc");
        assertEquals(-1, view.openRecord());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(0, view.openRecord());
        Thread.sleep(400);
        view.closeRecord();
        File avi = new File(Environment.getExternalStorageDirectory(), "DeviceList/Front door").listFiles()[0];
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int frames = data.getInt(48), idx1 = 220 + data.getInt(216);
        assertTrue(frames > 5 && data.limit() == data.getInt(4) + 8 && data.getInt(idx1 + 4) == frames * 16);
        data.position(228 + data.getInt(idx1 + 16)).limit(data.position() + data.getInt(idx1 + 20));
        assertEquals(96, new H264Decoder().decodeFrame(data, Picture.create(96, 64, ColorSpace.YUV420J).getData()).getWidth());
    }

    @Test
    public void listenPlaysTheDeviceMicrophoneUntilClosed() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        view().openPhoneSound();
        view.viewCamera(100, 1);
        waitFor(() -> played.size() > 2);
        AudioCodec codec = new AudioCodec();
        codec.open();
        byte[] first = new byte[320];
        codec.gsmDecode(Files.readAllBytes(Paths.get("stubs/device/mic.gsm")), first, 1);
        assertArrayEquals(first, played.get(0));
        view.closePhoneSound();
        int count = played.size();
        Thread.sleep(200);
        assertEquals(count, played.size());
    }

    @Test
    public void talkSendsWhatTheMicrophoneHearsToTheDeviceSpeaker() throws Exception {
        File speaker = File.createTempFile("speaker", ".gsm");
        System.setProperty("dong.device.speaker", speaker.getPath());
        view().viewCamera(100, 1);
        view.openPhoneMic();
        waitFor(() -> speaker.length() >= 33 * 20);
        view.closePhoneMic();
        System.clearProperty("dong.device.speaker");
        byte[] gsm = Files.readAllBytes(speaker.toPath()), decoded = new byte[gsm.length / 33 * 320];
        AudioCodec codec = new AudioCodec();
        codec.open();
        codec.gsmDecode(gsm, decoded, gsm.length / 33);
        short[] heard = pcm(decoded);
        int crossings = 0;
        for (int i = 320; i < heard.length; i++) {
            crossings += heard[i - 1] < 0 != heard[i] < 0 ? 1 : 0;
        }
        assertEquals(880, crossings * 8000 / (heard.length - 320), 40);
    }

    @Test
    public void webRtcRunsOnThePhonesOfTheTable() {
        assertEquals(-1, view().getStreamDelayOffset());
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
        view.destroy();
        view.stopDevice();
        assertEquals(-1, view.getStreamDelayOffset());
    }

    @Test
    public void webRtcCancelsTheEchoOfTheFarStream() throws Exception {
        WebRtcApm_App apm = new WebRtcApm_App();
        apm.Init(8000, 1, 16, 8000, 1, 16);
        apm.SetModuleConfig(WebRtcApm_App.Apm_ModuleEc | WebRtcApm_App.Apm_ModuleEcm);
        assertEquals(WebRtcApm_App.Apm_ModuleEc, apm.GetModuleConfig());
        apm.SetModuleConfig(WebRtcApm_App.Apm_ModuleEc | WebRtcApm_App.Apm_ModuleNs);
        assertEquals(0x9, apm.GetModuleConfig());
        apm.SetStreamDelayOffset(20);
        File dump = Files.createTempDirectory("dump").toFile();
        apm.SetDataDumpPath(dump.getPath());
        // The near end hears the far end 20 ms later, an eighth as loud.
        Random random = new Random(1);
        byte[] far = new byte[320], near = new byte[320];
        double in = 0, out = 0;
        for (int frame = 0; frame < 400; frame++) {
            ByteBuffer echo = ByteBuffer.wrap(near).order(ByteOrder.LITTLE_ENDIAN);
            for (short s : pcm(far)) {
                echo.putShort((short) (s / 8));
            }
            random.nextBytes(far);
            apm.ProcessFarStream(far, far.length);
            short[] before = pcm(near);
            apm.ProcessNearStream(near, near.length);
            short[] after = pcm(near);
            for (int i = 0; frame >= 300 && i < 160; i++) {
                in += before[i] * before[i];
                out += after[i] * after[i];
            }
        }
        assertTrue(out < in / 10);
        apm.release();
        assertEquals(-1, apm.GetStreamDelayOffset());
        assertEquals(2 * 400 * 320, new File(dump, "near.pcm").length() + new File(dump, "far.pcm").length());
    }

    @Test
    public void systemEchoCancellerIsUsedWhereAvailable() {
        assertFalse(DealWithAudio.isDeviceSupportAEC());
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "AEC", "test"));
        DealWithAudio canceller = new DealWithAudio();
        assertTrue(canceller.initAEC(AudioRecorder.getInstance().getSessionID()));
        canceller.release();
        view().releaseTheEchoCancellation();
    }

    @Test
    public void settingCommandsPasswordAndName() {
        DongDeviceSetting setting = setting();
        assertEquals(0, setting.realtimePlayWithChannelId(0, 1));
        assertEquals(ERR_CHANNEL, setting.realtimePlayWithChannelId(1, 1));
        assertEquals(0, setting.systemCommand((short) 1, 0) + setting.doControl(1));
        assertEquals(ERR_PASSWORD, setting.setPassword("4321", "2468"));
        setting.setPassword("1234", "2468");
        assertEquals(0, account.lanExploreLogin(100, "admin", "2468"));
        setting.setDeviceName("Porch");
        assertEquals("Porch", account.getDeviceListFromCache().get(0).deviceName);
    }

    @Test
    public void settingsAnswerWhatWasSet() {
        DongDeviceSetting setting = setting();
        setting.setQuality(3);
        assertEquals(3, setting.getQuality());
        setting.setBCHS(70);
        setting.getBCHS();
        assertArrayEquals(new Object[]{70, 50, 50, 50}, await("onBCHS"));
        setting.setAudioQuality((short) 2);
        setting.getAudioQuality();
        assertArrayEquals(new Object[]{101, 2}, await("onAudioQuality"));
        setting.setRegisterInfo("token");
        setting.getRegisterInfo();
        assertEquals("token", await("onRegisterInfo")[0]);
        setting.setPlatformWifi("g", "home", "1", "pw");
        setting.setPlatformWifi("g", "office", "2", "pw");
        setting.forgetPlatformWifi("g", "home", "1");
        assertEquals(ERR_DEVICE, setting.forgetPlatformWifi("g", "home", "1"));
        setting.getWifiList();
        assertEquals("[office]", await("onWifiList")[0].toString());
        setting.setDeviceAP("door", "pw");
        assertEquals("door", account.getDeviceListFromCache().get(0).apSSID);
    }

    @Test
    public void recordingsPlayBackToTheView() {
        DongDeviceSetting setting = setting();
        assertEquals(1 << 15 | 1 << 16, setting.getDayInfo());
        assertEquals(1 << 8 | 1 << 9, setting.getHourInfo(16));
        setting.getMinuteInfo(16, 8);
        assertEquals(1L << 30, await("onMinuteInfo")[2]);
        int start = ((16 * 24 + 8) * 60 + 30) * 60;
        assertEquals(ERR_RECORD, setting.playbackPlay(start - 1));
        assertEquals(0, setting.playbackPlay(start));
        assertEquals(0, setting.pause() + setting.resume() + setting.playMotion(1) + setting.playSpeed((byte) 2));
        assertEquals(ERR_RECORD, setting.seek(start + 2));
        assertEquals(0, setting.seek(start + 1));
        await("onPlaybackFinished");
        assertEquals(ERR_RECORD, setting.stop(0));
    }

    @Test
    public void settingSinkAndDestroy() {
        DongDeviceSetting setting = setting();
        setting.setSink(null);
        setting.getRegisterInfo();
        ShadowLooper.idleMainLooper();
        setting.setSink((DongCallback.DongDeviceSettingCallback) listener);
        setting.destroy();
        assertEquals(0, setting.getRegisterInfo());
        ShadowLooper.idleMainLooper();
        assertFalse(last.containsKey("onRegisterInfo"));
    }
}
