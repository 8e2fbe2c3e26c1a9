/*
 * Holds one system echo canceller; initAEC returns true only when a canceller was created for the
 * session and enabled, and release frees it and can safely be called again.
 */
package com.melsatra.viewsdk;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

/** The system's acoustic echo canceller on the recorder's audio session. */
public class DealWithAudio {
    private AcousticEchoCanceler mCanceler;

    public static boolean isDeviceSupportAEC() {
        return AcousticEchoCanceler.isAvailable();
    }

    public boolean initAEC(int audioSession) {
        mCanceler = AcousticEchoCanceler.create(audioSession);
        return mCanceler != null && mCanceler.setEnabled(true) == AudioEffect.SUCCESS;
    }

    public void release() {
        if (mCanceler != null) {
            mCanceler.release();
            mCanceler = null;
        }
    }
}
