/*
 * Walks the SDK as an app would: it logs in again, lists devices, opens a live view, prints the
 * view's size and a snapshot's size, then stops the device.
 */
package com.melsatra.dongsdk;

import android.graphics.Bitmap;

import org.junit.Test;

/** The app's part, run under Robolectric by the README's example command. */
public class Example extends Fixture {
    @Test
    public void run() {
        // The fixture has already taken the first onAuthenticate, so this waits for the new
        // login's.
        System.out.println("login: " + account.login("alice", "secret", "") + " " + ((com.melsatra.jnisdk.InfoUser) await("onAuthenticate")[0]).userName);
        System.out.println("device list: " + account.getDeviceListFromPlatform() + " " + account.getDeviceListFromCache());
        System.out.println("view: " + live().getVideoWidth() + "x" + view.getVideoHight());
        Bitmap snapshot = view.getBitmap(true);
        System.out.println("snapshot: " + snapshot.getWidth() + "x" + snapshot.getHeight());
        view.stopDevice();
    }
}
