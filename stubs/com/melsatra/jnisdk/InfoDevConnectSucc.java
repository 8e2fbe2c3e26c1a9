package com.melsatra.jnisdk;

/** Stand-in: the native client library's connect result. */
public class InfoDevConnectSucc {
}
