package com.melsatra.jnisdk;

/** Stand-in: the native client library's media frame. */
public class InfoMediaData {
    public byte[] pRawData;

    public InfoMediaData(byte[] pRawData) {
        this.pRawData = pRawData;
    }
}
