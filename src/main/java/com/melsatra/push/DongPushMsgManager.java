/*
 * Holds a process-wide list of push entries; CopyOnWriteArrayList lets one thread add entries
 * while another iterates.
 */
package com.melsatra.push;

import com.melsatra.jnisdk.InfoPush;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The push entries the app registers, for DongAccount.setPushInfo. */
public class DongPushMsgManager {
    private static final DongPushMsgManager sInstance = new DongPushMsgManager();
    private final List<InfoPush> mPushInfoList = new CopyOnWriteArrayList<>();

    public static DongPushMsgManager getInstance() {
        return sInstance;
    }

    public void addPushInfo(InfoPush push) {
        mPushInfoList.add(push);
    }

    public List<InfoPush> getPushInfoList() {
        // Hands out the live list, not a copy, so later additions show through it.
        return mPushInfoList;
    }
}
