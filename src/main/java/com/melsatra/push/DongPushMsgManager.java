package com.melsatra.push;

import com.melsatra.jnisdk.InfoPush;

import java.util.ArrayList;
import java.util.List;

/** The push entries the app registers, for DongAccount.setPushInfo. */
public class DongPushMsgManager {
    private static final DongPushMsgManager sInstance = new DongPushMsgManager();
    private final List<InfoPush> mPushInfoList = new ArrayList<>();

    public static DongPushMsgManager getInstance() {
        return sInstance;
    }

    public synchronized void addPushInfo(InfoPush push) {
        mPushInfoList.add(push);
    }

    public synchronized List<InfoPush> getPushInfoList() {
        return new ArrayList<>(mPushInfoList);
    }
}
