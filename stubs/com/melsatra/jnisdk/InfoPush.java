package com.melsatra.jnisdk;

/** Stand-in: the native client library's push entry. */
public class InfoPush {
    public int nAppID, nChannel, nLanguage;
    public String pushToken;

    public InfoPush(int nAppID, int nChannel, int nLanguage, String pushToken) {
        this.nAppID = nAppID;
        this.nChannel = nChannel;
        this.nLanguage = nLanguage;
        this.pushToken = pushToken;
    }
}
