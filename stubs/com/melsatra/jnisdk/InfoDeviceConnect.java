package com.melsatra.jnisdk;

/** Stand-in: the native client library's connection end. */
public class InfoDeviceConnect {
}
