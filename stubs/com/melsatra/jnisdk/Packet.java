package com.melsatra.jnisdk;

import java.nio.ByteBuffer;

/** Stand-in: the native client library's tunnel requests, a command byte and its fields. */
public class Packet {
    public static final byte UNLOCK = 1, UNLOCK_RANDOM = 2, NOTIFY_STATUS = 3;

    public byte[] packetUnlock() {
        return new byte[]{UNLOCK};
    }

    public byte[] packetUnlock(short key) {
        return ByteBuffer.allocate(3).put(UNLOCK_RANDOM).putShort(key).array();
    }

    public byte[] packetReportNotifyStatus(short key, int action) {
        return ByteBuffer.allocate(7).put(NOTIFY_STATUS).putShort(key).putInt(action).array();
    }
}
