package com.melsatra.jnisdk;

/** Stand-in: the native client library's user record. */
public class InfoUser {
    public int dwUserID;
    public String userName, room;

    public InfoUser(int dwUserID, String userName, String room) {
        this.dwUserID = dwUserID;
        this.userName = userName;
        this.room = room;
    }
}
