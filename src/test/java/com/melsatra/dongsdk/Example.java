package com.melsatra.dongsdk;

import android.graphics.Bitmap;

import com.melsatra.jnisdk.InfoUser;

import org.junit.Test;

/** The app's part, run under Robolectric by the README's example command. */
public class Example extends Fixture {
    @Test
    public void run() {
        System.out.println("login: " + account.login("alice", "secret", "") + ", user " + ((InfoUser) await("onAuthenticate")[0]).userName);
        System.out.println("device list: " + account.getDeviceListFromPlatform() + " " + account.getDeviceListFromCache());
        view();
        System.out.println("view Front door: " + view.viewCamera(100, 1) + ", connect " + await("onConnect")[0]
                + ", authenticate " + await("onAuthenticate")[0]);
        await("onVideoSucc");
        System.out.println("video: " + view.getVideoWidth() + "x" + view.getVideoHight());
        Bitmap snapshot = view.getBitmap(true);
        System.out.println("snapshot: " + snapshot.getWidth() + "x" + snapshot.getHeight());
        view.stopDevice();
    }
}
