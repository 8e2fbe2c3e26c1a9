/*
 * Shares one 8000 Hz mono 16-bit AudioRecord among callbacks. Adding the first callback starts
 * recording and a worker thread. That thread reads 320-byte frames (160 samples, 20 ms), hands
 * each to the WebRTC object's near-stream call when one is set, encodes it into a 33-byte GSM
 * frame and gives that frame to every callback. Removing the last callback stops the thread.
 */
package com.melsatra.viewsdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.app.WebRtcApm_App;
import com.code.ffmpeglib.AudioCodec;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The phone's microphone: 20 ms frames, through WebRTC when set, GSM-encoded to each callback. */
public class AudioRecorder implements Runnable {
    public interface GsmCoderCallback {
        void audioRecord(byte[] data);
    }

    private static AudioRecorder sInstance;

    private final AudioRecord mAudioRecord;
    private final AudioCodec mAudioCodec = new AudioCodec();
    private final Set<GsmCoderCallback> mCallbacks = new CopyOnWriteArraySet<>();
    private volatile WebRtcApm_App mWebRtc;
    private volatile Thread mThread;

    public static synchronized AudioRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecorder();
        }
        return sInstance;
    }

    private AudioRecorder() {
        int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 320));
        mAudioCodec.open();
    }

    public int getSessionID() {
        return mAudioRecord.getAudioSessionId();
    }

    public void setWebRtc(WebRtcApm_App webRtc) {
        mWebRtc = webRtc;
    }

    public synchronized void addCallback(GsmCoderCallback callback) {
        mCallbacks.add(callback);
        // A null thread means nothing is recording; the method lock keeps two callers from
        // starting two threads.
        if (mThread == null) {
            mAudioRecord.startRecording();
            mThread = new Thread(this, "AudioRecorder");
            mThread.start();
        }
    }

    public synchronized void deleteCallback(GsmCoderCallback callback) {
        mCallbacks.remove(callback);
        if (mCallbacks.isEmpty()) {
            stopRecording();
        }
    }

    public synchronized void releaseAudioRecord() {
        // getInstance locks the class, so the singleton is cleared under that same lock, and only
        // if it still refers to this object.
        synchronized (AudioRecorder.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        mCallbacks.clear();
        stopRecording();
        mAudioRecord.release();
    }

    private void stopRecording() {
        Thread thread = mThread;
        // Clearing the field is the stop signal, because run loops only while the field names the
        // current thread; join then lets the last frame finish before stop().
        mThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAudioRecord.stop();
        }
    }

    @Override
    public void run() {
        byte[] pcm = new byte[320];
        while (mThread == Thread.currentThread()) {
            if (mAudioRecord.read(pcm, 0, pcm.length) < pcm.length) {
                // A short read is discarded whole and the buffer is reused.
                continue;
            }
            WebRtcApm_App webRtc = mWebRtc;
            if (webRtc != null) {
                webRtc.ProcessNearStream(pcm, pcm.length);
                webRtc.UpdateCapturedTick();
            }
            // A new array is made for each frame because callbacks may keep it; all callbacks of
            // one frame share that array.
            byte[] gsm = new byte[33];
            mAudioCodec.gsmEncode(pcm, gsm, 1);
            for (GsmCoderCallback callback : mCallbacks) {
                callback.audioRecord(gsm);
            }
        }
    }
}
