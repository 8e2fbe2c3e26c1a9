package com.gViewerX.util;

/** DongDeviceBase creates one; nothing calls it yet. */
public class StatFPS {
}
