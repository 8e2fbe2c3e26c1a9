package com.melsatra.dongsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** Hands native answers to the listener on the main thread, read when the call runs; none drops it. */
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
