package com.melsatra.dongsdk;

/** A device's view over an account's platform session. */
class DongDevice {
    DongDeviceBase mView;

    DongDevice(DongAccount account, DongCallback.DongDeviceCallback listener) {
        mView = new DongDeviceBase(account.mUser.mIMobUser, listener);
    }
}
