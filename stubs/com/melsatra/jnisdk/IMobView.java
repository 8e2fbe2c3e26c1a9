package com.melsatra.jnisdk;

import static com.melsatra.jnisdk.IMobUser.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;

/**
 * Stand-in for the native client library's device connection and the device. It streams its camera
 * (H.264, stubs/device/camera.h264 or -Ddong.device.video) and microphone (GSM, stubs/device/mic.gsm
 * or -Ddong.device.audio); its speaker appends to the file -Ddong.device.speaker names.
 */
public class IMobView implements Runnable {
    public static final int ERR_MEDIA = -5, ERR_CHANNEL = -6, ERR_RECORD = -7;
    static final int FPS = 25;

    private final IMobUser mUser;
    private MobClientSink.IMobViewSink mSink;
    private MobClientSink.IMobSettingSink mSettingSink;
    private IMobUser.Device mDevice;
    private List<byte[]> mVideo;
    private byte[] mAudio;
    private volatile Thread mThread;
    private volatile int mPos, mSpeed;
    private volatile boolean mPaused;
    private volatile long mUpload;
    private int mRecord = -1; // start of the recording playing back, -1 while live

    public IMobView(IMobUser user, MobClientSink.IMobViewSink sink) {
        mUser = user;
        mSink = sink;
    }

    public void setSink(MobClientSink.IMobViewSink sink) {
        mSink = sink;
    }

    public void setSettingSink(MobClientSink.IMobSettingSink sink) {
        mSettingSink = sink;
    }

    public void destroy() {
        stopStream();
        if (mDevice != null && mDevice.viewer == this) {
            mDevice.viewer = null;
        }
        mDevice = null;
    }

    public int viewCamera(int connectId, int userId) {
        IMobUser.Device d = mUser.devices.get(connectId);
        if (d == null || !d.isOnline) {
            mSink.onConnect(this, ERR_DEVICE, null);
            return ERR_DEVICE;
        }
        mSink.onConnect(this, 0, new InfoDevConnectSucc());
        if (mUser.mine(connectId) == null || mUser.mUser.dwUserID != userId) {
            mSink.onAuthenticate(this, ERR_ACCOUNT);
            return ERR_ACCOUNT;
        }
        mSink.onAuthenticate(this, 0);
        if (d.viewer != null && d.viewer != this) {
            mSink.onPlayError(this, ERR_STATE, d.viewer.mUser.mUser.userName);
            return ERR_STATE;
        }
        try {
            // In this stub, every device streams the same two files, and they loop while live.
            mVideo = frames(read("dong.device.video", "camera.h264"));
            mAudio = read("dong.device.audio", "mic.gsm");
        } catch (IOException e) {
            mSink.onViewError(this, ERR_MEDIA);
            return ERR_MEDIA;
        }
        mDevice = d;
        d.viewer = this;
        return play(-1, 0);
    }

    private static byte[] read(String property, String name) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty(property, "stubs/device/" + name)));
    }

    private static List<byte[]> frames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        int begin = 0, type = 0;
        for (int p = 0; p + 3 < data.length; p++) {
            if (data[p] == 0 && data[p + 1] == 0 && data[p + 2] == 1) {
                int cut = p > 0 && data[p - 1] == 0 ? p - 1 : p;
                if (type == 1 || type == 5) {
                    frames.add(Arrays.copyOfRange(data, begin, cut));
                    begin = cut;
                }
                type = data[p + 3] & 0x1f;
            }
        }
        frames.add(Arrays.copyOfRange(data, begin, data.length));
        return frames;
    }

    /** Live when record is -1, else that recording to its end. */
    private int play(int record, int frame) {
        stopStream();
        mRecord = record;
        mPos = frame;
        mSpeed = 1;
        mPaused = false;
        mThread = new Thread(this, "device");
        mThread.start();
        return 0;
    }

    private void stopStream() {
        Thread t = mThread;
        mThread = null;
        try {
            if (t != null && t != Thread.currentThread()) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        long second = System.currentTimeMillis(), download = 0;
        while (mThread == Thread.currentThread()) {
            if (mPos >= mVideo.size() && mRecord >= 0) {
                mThread = null;
                mRecord = -1;
                mSink.onPlaybackFinished(this);
                if (mSettingSink != null) {
                    mSettingSink.onPlaybackFinished(this);
                }
                return;
            }
            if (!mPaused) {
                mPos %= mVideo.size();
                byte[] video = mVideo.get(mPos);
                mSink.onVideoData(this, new InfoMediaData(video));
                for (int i = mPos * 2; i < mPos * 2 + 2; i++) {
                    int at = i % (mAudio.length / 33) * 33;
                    mSink.onAudioData(this, new InfoMediaData(Arrays.copyOfRange(mAudio, at, at + 33)));
                }
                download += video.length + 66;
                mPos++;
            }
            long now = System.currentTimeMillis();
            if (now - second >= 1000) {
                mSink.onTrafficStatistics(this, mUpload / 1024f, download / 1024f);
                second = now;
                download = mUpload = 0;
            }
            try {
                Thread.sleep(1000 / FPS / mSpeed);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int sendAudioData(byte[] data, int len) {
        if (mDevice == null) {
            return ERR_STATE;
        }
        mUpload += len;
        String speaker = System.getProperty("dong.device.speaker");
        if (speaker != null) {
            try (FileOutputStream out = new FileOutputStream(speaker, true)) {
                out.write(data, 0, len);
            } catch (IOException e) {
                return ERR_MEDIA;
            }
        }
        return 0;
    }

    private int act(Runnable setting) {
        if (mDevice == null) {
            return ERR_STATE;
        }
        setting.run();
        return 0;
    }

    private int answer(Consumer<MobClientSink.IMobSettingSink> answer) {
        MobClientSink.IMobSettingSink sink = mSettingSink;
        return act(() -> {
            if (sink != null) {
                answer.accept(sink);
            }
        });
    }

    /**
     * In this stub, nViewType is ignored, and live play always restarts from the first frame.
     */
    public int realtimePlayWithChannelId(int nChannel, int nViewType) {
        return nChannel != 0 ? ERR_CHANNEL : act(() -> play(-1, 0));
    }

    /**
     * Both bodies are empty in this stub: syscmd, para and dwControl are ignored, and once a
     * device is open these calls return 0 and change nothing.
     */
    public int systemCommand(short syscmd, int para) {
        return act(() -> { });
    }

    public int doControl(int dwControl) {
        return act(() -> { });
    }

    public int setPassword(String oldPassword, String newPassword) {
        boolean known = mDevice == null || new String(mDevice.devicePwd).equals(oldPassword);
        return known ? act(() -> mDevice.devicePwd = newPassword.getBytes()) : ERR_PASSWORD;
    }

    public int setDeviceName(String deviceName) {
        return act(() -> mDevice.deviceName = deviceName);
    }

    public int getQuality(int nChannel) {
        return mDevice == null ? ERR_STATE : nChannel != 0 ? ERR_CHANNEL : mDevice.quality;
    }

    public int setQuality(int nChannel, int level) {
        return nChannel != 0 ? ERR_CHANNEL : act(() -> mDevice.quality = level);
    }

    /** Brightness, contrast, colour and saturation, a byte each from the top. */
    public int getBCHS() {
        return mDevice == null ? ERR_STATE : mDevice.bchs;
    }

    public int setBCHS(int nBrightness, int nContrast, int nColor, int nSaturation) {
        return act(() -> mDevice.bchs = nBrightness << 24 | nContrast << 16 | nColor << 8 | nSaturation);
    }

    /** Volume in the high half, compression level in the low. */
    public int getAudioQuality() {
        return mDevice == null ? ERR_STATE : mDevice.audio;
    }

    public int setAudioQuality(short volume, short compressLevel) {
        return act(() -> mDevice.audio = volume << 16 | compressLevel);
    }

    /** Bit d - 1 is set for each day d of the month on which a recording starts. */
    public int getDayInfo() {
        return mDevice == null ? ERR_STATE : (int) (records(86400, 32, 0) >> 1);
    }

    /** Bit h is set for each hour h of that day in which a recording starts. */
    public int getHourInfo(int day) {
        return mDevice == null ? ERR_STATE : (int) records(3600, 24, day);
    }

    public int getMinuteInfo(int day, int hour) {
        return answer(sink -> sink.onMinuteInfo(this, day, hour, records(60, 60, day * 24 + hour)));
    }

    private long records(int unit, int units, int span) {
        long mask = 0;
        for (int r : mDevice.records) {
            if (r / unit / units == span) {
                mask |= 1L << (r / unit % units);
            }
        }
        return mask;
    }

    /** In seconds from the month's day 0, as the records. */
    public int playbackPlay(int playSec) {
        if (mDevice == null) {
            return ERR_STATE;
        }
        for (int r : mDevice.records) {
            if (playSec >= r && playSec < r + mVideo.size() / FPS) {
                return play(r, (playSec - r) * FPS);
            }
        }
        return ERR_RECORD;
    }

    public int seek(int playSec) {
        int frame = (playSec - mRecord) * FPS;
        return frame < 0 || frame >= mVideo.size() ? ERR_RECORD : playback(() -> mPos = frame);
    }

    public int pause() {
        return playback(() -> mPaused = true);
    }

    public int resume() {
        return playback(() -> mPaused = false);
    }

    public int playSpeed(byte speed) {
        return speed < 1 ? ERR_RECORD : playback(() -> mSpeed = speed);
    }

    /** The recordings are all motion. */
    public int playMotion(int on) {
        return playback(() -> { });
    }

    /**
     * The type argument is ignored in this stub.
     */
    public int stop(int type) {
        return playback(() -> {
            stopStream();
            mRecord = -1;
        });
    }

    private int playback(Runnable action) {
        return mRecord < 0 ? ERR_RECORD : act(action);
    }

    public int getRegisterInfo() {
        return answer(sink -> sink.onRegisterInfo(this, mDevice.token));
    }

    public int setRegisterInfo(String token) {
        return act(() -> mDevice.token = token);
    }

    public int GetWifiList() {
        return answer(sink -> sink.onWifiList(this, new ArrayList<>(mDevice.wifi)));
    }

    /**
     * In this stub, gid, netId and password are ignored: only the SSID is kept, moved to the end
     * of the list.
     */
    public int SetPlatformWifi(String gid, String ssid, String netId, String password) {
        return act(() -> {
            mDevice.wifi.remove(ssid);
            mDevice.wifi.add(ssid);
        });
    }

    public int ForgetPlatformWifi(String gid, String ssid, String netId) {
        return mDevice != null && !mDevice.wifi.contains(ssid) ? ERR_DEVICE : act(() -> mDevice.wifi.remove(ssid));
    }

    /**
     * The password argument is ignored in this stub.
     */
    public int SetDeviceAP(String ssid, String password) {
        return act(() -> mDevice.apSSID = ssid);
    }
}
