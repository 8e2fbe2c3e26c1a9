/*
 * Bridges one native view session to Android playback, capture and recording. Native callbacks
 * arrive through the IMobViewSink methods. Video frames go to H264Test for display and, while
 * recording, to an AVIContainer. GSM audio is decoded into an AudioTrack, passing through WebRTC
 * processing first when it is enabled. Status events become Messages dispatched on the main thread
 * to a listener held in a static field, so all instances share the newest one. initDeviceConfig
 * must run before video arrives and before openRecord, getBitmap or stopDevice, since they use the
 * H264Test it creates.
 */
package com.melsatra.dongsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.widget.Toast;

import com.app.WebRtcApm_App;
import com.code.ffmpeglib.AudioCodec;
import com.melsatra.configuration.DongConfiguration;
import com.melsatra.jnisdk.IMobUser;
import com.melsatra.jnisdk.IMobView;
import com.melsatra.jnisdk.InfoDevConnectSucc;
import com.melsatra.jnisdk.InfoDeviceConnect;
import com.melsatra.jnisdk.InfoMediaData;
import com.melsatra.jnisdk.MobClientSink;
import com.melsatra.viewsdk.AudioRecorder;
import com.melsatra.viewsdk.DealWithAudio;
import com.melsatra.viewsdk.H264Test;
import com.melsatra.viewsdk.SDOperation;
import com.gViewerX.util.AVIContainer;
import com.gViewerX.util.LogUtils;
import com.gViewerX.util.StatFPS;

import java.io.FileOutputStream;
import java.io.IOException;

class DongDeviceBase implements MobClientSink.IMobViewSink, AudioRecorder.GsmCoderCallback {
    /**
     * Static, so constructing an instance or calling setSink on any instance replaces the listener
     * for every instance and for the shared handler; every callback returns -1 while it is null.
     */
    private static DongCallback.DongDeviceCallback mSink = null;

    /**
     * Package-visible so DongDeviceSetting can issue settings commands over this same native view.
     */
    IMobView mIMobView = null;

    private DeviceInfo mDeviceInfo = null;
    private Context mContext = null;
    private SurfaceView mSurfaceView = null;
    private H264Test mH264Test = null;

    /**
     * Created only when platform echo cancellation is wanted and the device supports it; otherwise
     * it stays null, which releaseTheEchoCancellation checks.
     */
    private DealWithAudio mDWA;

    private AVIContainer mAviContainer = null;
    /**
     * Set only when openAVI returns 0 and cleared by closeRecord; onVideoData appends frames to
     * the AVI only while it is true.
     */
    private boolean isRecordOn = false;
    /**
     * Guards the one-time video-success event; initDeviceConfig resets it so each new session
     * reports it once.
     */
    private boolean isVideoSucc = false;

    WebRtcApm_App mWebRtc = null;

    private AudioRecorder mAudioRecorder = null;
    /**
     * Gates onAudioData, which drops frames unless this is true; the constructor and
     * openPhoneSound set it, closePhoneSound and releaseAudio clear it.
     */
    private boolean mIsWorking = false;

    private AudioCodec mAudioCodec = null;
    private int mPlayerBufferSize = 0;
    private AudioTrack mAudioTrack = null;
    /**
     * Decode target reused for every audio frame: 320 bytes of 16-bit mono PCM is 160 samples,
     * i.e. 20 ms at the 8000 Hz playback rate.
     */
    private byte[] mAudioData = new byte[320];
    private FileOutputStream mVideoFos;
    private StatFPS mStatFPS = null;

    //刷新上下行流量信息key
    private static final String UPLOAD_KEY = "upload";
    private static final String DOWNLOAD_KEY = "download";


    /**
     * Message codes for mHandler; each one maps to exactly one listener method.
     */
    private static final int CONNECT_WHAT = 0;
    private static final int AUTHENTICATE_WHAT = 1;
    private static final int VIDEO_SUCCESS_WHAT = 2;
    private static final int VIEW_ERROR_WHAT = 3;
    private static final int TRAFFIC_STATISTICS_WHAT = 4;
    private static final int PLAY_ERROR_WHAT = 5;

    private static String mDeviceBrand;
    private static String mSystemModel;
    /**
     * Brand/model pairs matched by index against mSystemModelArray and mAECValue, so the three
     * arrays must keep the same length and order.
     */
    private static String[] mDeviceBrandArray =
            {"vivo", "honor", "Xiaomi", "LeEco", "nubia", "SamSung", "HUAWEI", "PANOCEAN", "Lenovo", "Huawei", "Xiaomi",
                    "Xiaomi", "Xiaomi", "xiaomi", "Lenovo", "APPLE", "Meizu"};
    private static String[] mSystemModelArray =
            {"vivo X9", "FRD-AL00", "MIMAX 2", "LeX820", "NX529J", "SM-T530", "HUAWEI GRA-UL00", "MA467",
                    "Lenovo TB-7703F", "PE-TL20", "MI 6", "MI 5C", "MIX 2", "MI 5X",
                    "Lenovo A808t", "A6S", "MX6"};
    /**
     * Per-device delay offsets handed to SetStreamDelayOffset; entry i belongs to brand/model pair
     * i.
     */
    private static int[] mAECValue = {210, 110, 110, 80, 140, 270, 200, 150, 180, 156, 126, 100, 150, 150, 302, 200, 200};
    /**
     * True only when the running device matched a listed pair; it enables WebRTC processing in
     * onAudioData and its release in stopDevice.
     */
    private boolean mOpenWebRtc = false;


    /**
     * Bound to the main looper, so listener methods run on the UI thread whatever thread the
     * native callbacks use; it reads the static mSink at dispatch time, so a message queued before
     * the sink was cleared is dropped.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (null == mSink) {
                return;
            }

            switch (msg.what) {
                case CONNECT_WHAT:
                    mSink.onConnect(msg.arg1);
                    break;
                case AUTHENTICATE_WHAT:
                    mSink.onAuthenticate(msg.arg1);
                    break;
                case VIDEO_SUCCESS_WHAT:
                    mSink.onVideoSucc();
                    break;
                case VIEW_ERROR_WHAT:
                    mSink.onViewError(msg.arg1);
                    break;
                case TRAFFIC_STATISTICS_WHAT:

                    Bundle bundle = msg.getData();
                    float upload = bundle.getFloat(UPLOAD_KEY);
                    float download = bundle.getFloat(DOWNLOAD_KEY);
                    mSink.onTrafficStatistics(upload, download);
                    break;
                case PLAY_ERROR_WHAT:
                    mSink.onPlayError(msg.arg1, (String) msg.obj);
                    break;
            }

        }
    };

    DongDeviceBase(IMobUser imobuser, DongCallback.DongDeviceCallback listener) {
        mSink = listener;
        mIMobView = new IMobView(imobuser, this);
        mAudioCodec = new AudioCodec();

        mDeviceBrand = Build.BRAND;
        mSystemModel = Build.MODEL;

        int position = 0;
        // There is no break, so when several entries match, the last matching index wins; e.g.
        // matches at 2 and 10 give mAECValue[10].
        for (int i = 0; i < mDeviceBrandArray.length; i++) {
            if (TextUtils.equals(mDeviceBrandArray[i], mDeviceBrand) &&
                    TextUtils.equals(mSystemModelArray[i], mSystemModel)) {
                mOpenWebRtc = true;
                position = i;
            }
        }

        LogUtils.i("DongDeviceBase.clazz--->>>construct mDeviceBrand:" + mDeviceBrand +
                ",mSystemModel:" + mSystemModel + ",mOpenWebRtc:" + mOpenWebRtc + ",position:" + position);

        if (mOpenWebRtc) {
            // Failures are only logged; mWebRtc may then be null or half set up while mOpenWebRtc
            // stays true, which is why its users also check mWebRtc for null.
            try {
                mWebRtc = new WebRtcApm_App();
                mWebRtc.SetAdaptiveCtrlEnable(false);
                mWebRtc.Init(8000, 1, 16, 8000, 1, 16);
                mWebRtc.SetModuleConfig(WebRtcApm_App.Apm_ModuleEc);
                mWebRtc.SetStreamDelayOffset(mAECValue[position]);
                LogUtils.i("DongDeviceBase.clazz--->>>construct  mWebRtc.Init------");

                // Dumps go to the external storage root when it is available; otherwise no dump
                // path is set.
                if (null != Environment.getExternalStorageDirectory()) {
                    //DataDump数据存放在外部存储目录下
                    String external_data_path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    LogUtils.v("DDDDDDDDDDDDDDDD get external data dir: " + external_data_path);
                    mWebRtc.SetDataDumpPath(external_data_path);
                } else {
                    LogUtils.e("DDDDDDDDDDDDDDDD can not get external data dir!");
                }
            } catch (Exception ex) {
                LogUtils.e("DongDeviceBase.clazz--->>>construct WebRtcApm_App error!!!");
                ex.printStackTrace();
            }
        }

        mAudioRecorder = AudioRecorder.getInstance();

        // Passes null here when the device was not matched or WebRTC construction failed.
        mAudioRecorder.setWebRtc(mWebRtc);
        mAviContainer = new AVIContainer();
        mStatFPS = new StatFPS();

        /*--------------回声消除-------------*/
        boolean shouldOpenAcousticEchoCanceler = (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DongConfiguration.mStopAcousticEchoCanceler);
        if (shouldOpenAcousticEchoCanceler && DealWithAudio.isDeviceSupportAEC()) {
            mDWA = new DealWithAudio();
            mDWA.initAEC(mAudioRecorder.getSessionID());
            LogUtils.e("DongDeviceBase.clazz--->>>construct init AEC");
        }

        // Minimum buffer for 8000 Hz mono 16-bit playback; the logged value is then used as the
        // track's buffer size.
        mPlayerBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        switch (mPlayerBufferSize) {
            case AudioTrack.ERROR_BAD_VALUE:
                LogUtils.e("DongDeviceBase.clazz--->>>construct 无效的音频参数");
                break;
            case AudioTrack.ERROR:
                LogUtils.e("DongDeviceBase.clazz--->>>construct 不能够查询音频输出的性能");
                break;
            default:
                LogUtils.i("DongDeviceBase.clazz--->>>construct AudioTrack的音频缓冲区的最小尺寸(与本机硬件有关)：" + mPlayerBufferSize);
                break;
        }

        // When echo cancellation is wanted, the voice-call track joins the recorder's audio
        // session so the canceler on that session sees the played audio; this follows
        // shouldOpenAcousticEchoCanceler alone, not whether mDWA was created.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mPlayerBufferSize, AudioTrack.MODE_STREAM, shouldOpenAcousticEchoCanceler ? mAudioRecorder.getSessionID() : 0);
        // openPhoneSound sets this again after closePhoneSound.
        mIsWorking = true;

        LogUtils.i("DongDeviceBase.clazz--->>>construct shouldOpenAcousticEchoCanceler:" + shouldOpenAcousticEchoCanceler +
                ",AudioTrack.state:" + mAudioTrack.getState() + ",mPlayerBufferSize:" + mPlayerBufferSize + ", mAudioRecorder.getSessionID():" + mAudioRecorder.getSessionID());
    }

    /**
     * Replaces the shared static listener and re-registers this object as the native view's sink.
     */
    public void setSink(DongCallback.DongDeviceCallback listener) {
        mSink = listener;
        mIMobView.setSink(this);
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        destroy();
    }

    public void destroy() {
        mIMobView.destroy();
    }

    /**
     * No-op when WebRTC was not set up.
     */
    void setStreamDelayOffset(int delayMs) {
        if (null == mWebRtc) {
            return;
        }
        mWebRtc.SetStreamDelayOffset(delayMs);
    }

    int getStreamDelayOffset() {
        // Returns -1 when WebRTC was not set up, so callers can tell it apart from a real offset.
        if (null == mWebRtc) {
            return -1;
        }
        return mWebRtc.GetStreamDelayOffset();
    }

    /**
     * Creates and starts the H264Test that onVideoData, stopDevice, getBitmap and openRecord use,
     * and resets isVideoSucc for the new session.
     */
    void initDeviceConfig(Context context, SurfaceView surfaceView, DeviceInfo deviceInfo, boolean isShowVideoParame) {
        isVideoSucc = false;
        mContext = context;
        mDeviceInfo = deviceInfo;
        mSurfaceView = surfaceView;
        mH264Test = new H264Test(surfaceView.getHolder(), isShowVideoParame);
        mH264Test.startRun();
    }

    /**
     * Stops decoding and releases the recorder, the playback track and, if enabled, WebRTC; the
     * released track stays in the field, so its state then reads uninitialized and onAudioData and
     * releaseAudio skip it.
     */
    void stopDevice() {
        LogUtils.e("DongDeviceBase.clazz--->>>stopDevice............mAudioTrack:" + mAudioTrack);
        mH264Test.stopRun();

        mAudioRecorder.releaseAudioRecord();
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }

        if (mOpenWebRtc && mWebRtc != null) {
            mWebRtc.release();
            LogUtils.i("DongDeviceBase.clazz--->>>stopDevice mWebRtc.release()");
        }
    }

    /**
     * Opens the GSM decoder and starts playback, setting mIsWorking only if both succeed; on an
     * exception it is only logged and mIsWorking keeps its previous value.
     */
    void openPhoneSound() {
        LogUtils.i("DongDeviceBase.clazz--->>>|||||openPhoneSound mAudioTrack.getState()=" + mAudioTrack.getState());

        try {
            mAudioCodec.open();

            mAudioTrack.play();
            mIsWorking = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("DongDeviceBase.clazz--->>>|||||openPhoneSound error!!!!!!!");
        }
    }

    void closePhoneSound() {
        LogUtils.i("DongDeviceBase.clazz--->>>closePhoneSound mAudioTrack:" + mAudioTrack + ",mAudioTrack.getState():" + mAudioTrack.getState());
        // The decoder closes before the early return, so it closes even when the track is already
        // stopped or unusable; in that case mIsWorking is left unchanged.
        mAudioCodec.close();

        if (mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED ||
                mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return;
        }

        try {
            LogUtils.i("DongDeviceBase.clazz--->>>|||||closePhoneSound mAudioTrack.getState()=" + mAudioTrack.getState());

            mAudioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("DongDeviceBase.clazz--->>>|||||closePhoneSound error!!!!!!!");
        } finally {
            // Cleared even if stop throws, so onAudioData stops writing.
            mIsWorking = false;
        }
    }

    /**
     * Releases the track for good; a later openPhoneSound then fails in play and only logs the
     * error.
     */
    void releaseAudio() {
        LogUtils.e("DongDeviceBase.clazz--->>>releaseAudio...mAudioTrack:" + mAudioTrack + ",mAudioTrack.getState():" + mAudioTrack.getState());

        if (mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return;
        }

        try {
            mAudioTrack.release();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("DongDeviceBase.clazz-->>releaseAudio error:" + e.toString());
        } finally {
            mIsWorking = false;
        }
    }


    /**
     * Registers this object with the shared recorder, whose encoded frames then reach audioRecord
     * and go to the device; closePhoneMic undoes it.
     */
    void openPhoneMic() {
        LogUtils.i("DongDeviceBase.clazz--->>> openPhoneMic " + mAudioRecorder);
        if (null != mAudioRecorder) {
            mAudioRecorder.addCallback(this);
        }
    }

    void closePhoneMic() {
        LogUtils.i("DongDeviceBase.clazz--->>> closePhoneMic " + mAudioRecorder);
        if (null != mAudioRecorder) {
            mAudioRecorder.deleteCallback(this);
        }
    }

    Bitmap getBitmap(boolean isUpright) {
        // Returns the decoder's current picture; the H264Test must exist, so initDeviceConfig has
        // to run first.
        return mH264Test.getPicture();
    }

    int getVideoWidth() {
        // Reports 0 before initDeviceConfig has created the decoder.
        if (mH264Test == null) {
            return 0;
        }
        return mH264Test.getAVIWidth();
    }

    int getVideoHight() {
        // Reports 0 before initDeviceConfig has created the decoder.
        if (mH264Test == null) {
            return 0;
        }
        return mH264Test.getAVIHeight();
    }

    /**
     * Returns -1 and shows a toast when no file name is available. An IOException also yields
     * -1. Otherwise it returns openAVI's result.
     */
    int openRecord() {
        int nRet = 0;

        try {
            // The file name is built by SDOperation from the device name that initDeviceConfig
            // stored.
            String fname = SDOperation.recordAccess(mDeviceInfo.deviceName);

            if (null == fname) {
                Toast.makeText(mContext, "fail openRecord!!!", Toast.LENGTH_SHORT).show();
                return -1;
            }

            // The AVI is opened with the decoder's dimensions as they are at this moment.
            nRet = mAviContainer.openAVI(fname, mH264Test.getAVIWidth(), mH264Test.getAVIHeight());
            if (0 == nRet) {
                isRecordOn = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            nRet = -1;
        }

        return nRet;
    }

    /**
     * Releases the platform echo canceler only when one was created; the API check repeats the
     * constructor's condition.
     */
    void releaseTheEchoCancellation() {
        /*---------------------退出语音关闭回声消除--------------*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && null != mDWA)
            mDWA.release();
    }

    void closeRecord() {
        // The flag is cleared before closing, so onVideoData stops writing before the container
        // closes.
        isRecordOn = false;
        mAviContainer.closeAVI();
    }

    /**
     * Returns the native view's own result unchanged.
     */
    int viewCamera(int connectId, int userId) {
        return mIMobView.viewCamera(connectId, userId);
    }

    @Override
    public void audioRecord(byte[] data) {
        LogUtils.i("DongDeviceBase.clazz--->>>audioRecord coderData"  + data.length);
        // Each encoded chunk from the recorder is sent whole to the device.
        mIMobView.sendAudioData(data, data.length);
    }

    @Override
    public int onConnectInfo(IMobView imobview, InfoDeviceConnect localInfo, InfoDeviceConnect remoteInfo) {
        // Only reports whether a listener exists; the connection details are not passed on.
        if (null == mSink) {
            return -1;
        }

        return 0;
    }

    @Override
    public int onConnect(IMobView imobview, int reason, InfoDevConnectSucc infoDevConnectSucc) {
        // Like the other event callbacks, this only queues a message and returns 0; the listener
        // runs later on the main thread.
        if (null == mSink) {
            return -1;
        }
        Message msg = Message.obtain(mHandler, CONNECT_WHAT);
        msg.arg1 = reason;
        mHandler.sendMessage(msg);
        return 0;
    }

    @Override
    public int onAuthenticate(IMobView imobview, int reason) {
        if (null == mSink) {
            return -1;
        }

        Message msg = Message.obtain(mHandler, AUTHENTICATE_WHAT);
        msg.arg1 = reason;
        mHandler.sendMessage(msg);
        return 0;
    }

    boolean flag = true;

    @Override
    public int onVideoData(IMobView imobview, InfoMediaData infoMediaData) {
        if (null == mSink) {
            return -1;
        }


        // Renders the frame at the surface's current size, then appends the raw data to the AVI
        // while recording.
        mH264Test.updateImageVideo(infoMediaData, mDeviceInfo.deviceName, mSurfaceView.getWidth(), mSurfaceView.getHeight());
        if (isRecordOn) {
            mAviContainer.writeAVI(infoMediaData.pRawData);
        }
        // Only the first frame after initDeviceConfig posts the success event.
        if (isVideoSucc == false) {
            isVideoSucc = true;
            Message msg = Message.obtain(mHandler, VIDEO_SUCCESS_WHAT);
            mHandler.sendMessage(msg);
        }

        return 0;
    }


    @Override
    public int onAudioData(IMobView imobview, InfoMediaData infoMediaData) {
        // Returns 1 both when a frame is played and when it is dropped because playback is off or
        // the track is not initialized; only a missing listener gives -1.
        if (null == mSink) {
            return -1;
        }

        LogUtils.i("DongDeviceBase.clazz--->>>onAudioData mIsWorking:" + mIsWorking + ",mAudioTrack.getState():" + mAudioTrack.getState());
        if (!mIsWorking || null == mAudioTrack || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return 1;
        }

        // Decodes one GSM frame into the 320-byte buffer, which is then written to the track in
        // full.
        mAudioCodec.gsmDecode(infoMediaData.pRawData, mAudioData, 1);
        try {
            // With WebRTC, the decoded frame goes through ProcessFarStream before playback, and
            // UpdateRenderedTick runs after it is written.
            if (mOpenWebRtc && null != mWebRtc) {
                mWebRtc.ProcessFarStream(mAudioData, 0);
                mAudioTrack.write(mAudioData, 0, mAudioData.length);
                mWebRtc.UpdateRenderedTick();
            } else {
                mAudioTrack.write(mAudioData, 0, mAudioData.length);
            }
        } catch (Exception e) {
            LogUtils.i("DongDeviceBase.clazz--->>>onAudioData error!!!!!!!!!:" + mAudioTrack.getState() + ",info:" + e.toString());
        }

        return 1;
    }

    @Override
    public int onViewError(IMobView imobview, int nErrNo) {
        if (null == mSink) {
            return -1;
        }

        Message msg = Message.obtain(mHandler, VIEW_ERROR_WHAT);
        msg.arg1 = nErrNo;
        mHandler.sendMessage(msg);
        return 0;
    }

    @Override
    public int onPlaybackFinished(IMobView imobview) {
        return 0;
    }

    @Override
    public int onTrafficStatistics(IMobView iMobView, float uploadSpeed, float downloadSpeed) {

        if (null == mSink) {
            return -1;
        }
        Message msg = Message.obtain(mHandler, TRAFFIC_STATISTICS_WHAT);
        // The two speeds travel in a Bundle because Message has no float fields.
        Bundle bundle = new Bundle();
        bundle.putFloat(UPLOAD_KEY, uploadSpeed);
        bundle.putFloat(DOWNLOAD_KEY, downloadSpeed);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        return 0;
    }

    @Override
    public int onPlayError(IMobView iMobView, int reason, String username) {
        if (null == mSink) {
            return -1;
        }
        Message msg = Message.obtain(mHandler, PLAY_ERROR_WHAT);
        msg.arg1 = reason;
        // The user name rides in msg.obj and is cast back to String in the handler.
        msg.obj = username;
        mHandler.sendMessage(msg);
        return 0;
    }
}
