package com.melsatra.dongsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Hands native answers to the app's listener on the main thread. The listener is read when the call
 * runs, not when it is queued; with none the call is dropped.
 */
abstract class MainThreadSink<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile T mSink;

    MainThreadSink(T sink) {
        mSink = sink;
    }

    public void setSink(T sink) {
        mSink = sink;
    }

    void post(Consumer<T> call) {
        mHandler.post(() -> {
            T sink = mSink;
            if (sink != null) {
                call.accept(sink);
            }
        });
    }
}
