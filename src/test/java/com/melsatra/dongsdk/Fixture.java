/*
 * Field initializers run in order, so the record map and the proxy listener exist before the
 * account is built with that listener; the instance block then logs in and waits for
 * authentication. Answers reach the tests only while the Robolectric main looper runs, and await
 * is what runs it.
 */
package com.melsatra.dongsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The app's side of the SDK, logged in as alice. */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixture {
    /**
     * One slot per method name: a newer call overwrites an unread one, and onAuthenticate from the
     * account and from the device share a key.
     */
    final Map<String, Object[]> last = new ConcurrentHashMap<>();
    /** Every listener: keeps each call's arguments by method name. */
    final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DongCallback.DongAccountCallback.class,
            DongCallback.DongDeviceCallback.class, DongCallback.DongDeviceSettingCallback.class},
            (proxy, method, args) -> last.put(method.getName(), args == null ? new Object[0] : args));
    final DongAccount account = new DongAccount(listener());
    DongDevice device;
    DongDeviceBase view;

    {
        account.login("alice", "secret", "");
        account.getDeviceListFromPlatform();
        await("onAuthenticate");
    }

    /** A view of alice's front door, device 100. */
    DongDeviceBase view() {
        // Each call replaces both fields, so closeView destroys only the latest view.
        device = new DongDevice(account, listener());
        view = device.mView;
        Context context = RuntimeEnvironment.getApplication();
        view.initDeviceConfig(context, new SurfaceView(context), account.getDeviceListFromCache().get(0), true);
        return view;
    }

    DongDeviceBase live() {
        view().viewCamera(100, 1);
        await("onVideoSucc");
        return view;
    }

    @After
    public void closeView() {
        if (view != null) {
            view.destroy();
        }
    }

    <T> T listener() {
        // The unchecked cast lets one proxy serve wherever any of the callback types is expected.
        return (T) listener;
    }

    /** Runs the main looper until the call comes, then takes its arguments. */
    Object[] await(String name) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return last.containsKey(name);
        });
        // Removed so that the next await waits for a fresh call.
        return last.remove(name);
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // Allows 1000 tries of 10 ms each, about 10 seconds, before the assertion fails.
            assertTrue(i < 1000);
            LockSupport.parkNanos(10_000_000);
        }
    }
}
