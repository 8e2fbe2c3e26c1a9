package com.melsatra.jnisdk;

/** Stand-in: the native client library's device group. */
public class InfoGroup {
    public int dwGroupID, dwParentID, nListType;
    public String groupName;
}
