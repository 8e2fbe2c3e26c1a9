package com.melsatra.dongsdk;

import static com.melsatra.jnisdk.IMobUser.*;
import static org.junit.Assert.*;

import com.melsatra.configuration.DongConfiguration;
import com.melsatra.jnisdk.*;
import com.melsatra.push.DongPushMsgManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

public class AccountTest extends Fixture {
    private String devices() {
        account.getDeviceListFromPlatform();
        StringBuilder names = new StringBuilder();
        account.getDeviceListFromCache().forEach(d -> names.append(d.dwDeviceID).append(d.deviceName).append(' '));
        return names.toString();
    }

    @Test
    public void loginChecksAccountPasswordAndAddress() {
        assertEquals(ERR_PASSWORD, account.login("alice", "wrong", ""));
        assertEquals(ERR_ACCOUNT, account.login("", "secret", ""));
        assertEquals(ERR_DEVICE, account.directLogin("127.0.0.1", 7001));
        assertEquals(0, account.indoorLogin("carol", "indoor", "", 8000));
        assertEquals(3, ((InfoUser) await("onAuthenticate")[0]).dwUserID);
        assertEquals(0, account.directLogin("127.0.0.1", 7000));
        assertEquals("100Front door ", devices());
    }

    @Test
    public void listsDevicesAndGroups() {
        DeviceInfo door = account.getDeviceListFromCache().get(0);
        assertEquals("(dwDeviceID:100,isOnline:true,deviceName:Front door,mRoomList:[Room 101, Room 102],dwStatus:1,dwParentID:10)SN100",
                door + door.deviceSerialNO);
        assertEquals("100Front door 101Back gate 103Cellar ", devices());
        assertEquals(4, account.getInfoGroupFromCache().size());
        assertEquals(1, account.getInfoGroupFromCache(0, 10, true).size());
        assertEquals(2, account.getInfoGroupFromCache(0, 10, false).size());
    }

    @Test
    public void addRenameDeleteAndBindChangeTheList() {
        assertEquals(ERR_DEVICE, account.addDevice("Shed", "SN999"));
        account.addDevice("Shed", "SN102");
        account.setDeviceName(100, "Porch");
        account.deleteDevice(1, 101);
        assertEquals(ERR_DEVICE, account.indoorBindDevice(2, "SN101"));
        account.indoorBindDevice(1, "SN101");
        assertEquals("100Porch 101Back gate 102Shed 103Cellar ", devices());
    }

    @Test
    public void usersTunnelAndDownloadsReachTheListener() {
        account.authorize("dave", 101);
        account.authorizeMyself("erin", 101, "Room 7");
        account.getDeviceAuthorizeAccounts(101);
        InfoUser erin = ((List<InfoUser>) await("onDeviceUserInfo")[1]).get(2);
        assertEquals("erin Room 7", erin.userName + " " + erin.room);
        account.unlock(100);
        assertArrayEquals(new byte[]{1, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.unlockRandom(100, (short) 7);
        assertArrayEquals(new byte[]{2, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.reportNotifyStatus(100, (short) 7, 1);
        assertArrayEquals(new byte[]{3, 0}, (byte[]) await("onSdkTunnel")[1]);
        account.sdkTunnel(100, new byte[]{3});
        assertArrayEquals(new byte[]{3, 1}, (byte[]) await("onSdkTunnel")[1]);
        account.getDownloadUrls(100);
        assertEquals(3, ((List<?>) await("onDownloadUrls")[1]).size());
        account.getDownloadUrlsWithParams(100, 1, 1);
        assertEquals("[http://127.0.0.1:8080/records/SN100/16-09-05.avi]", await("onDownloadUrls")[1].toString());
    }

    @Test
    public void pushAndLan() {
        DongPushMsgManager.getInstance().addPushInfo(new InfoPush(0, 13, 0, "registered"));
        account.setPushInfo(5);
        account.setPushInfo(6, "token");
        assertEquals("[5, 6]", account.mUser.mIMobUser.pushes.values().toString());
        account.lanStartScan();
        account.lanFlush();
        account.lanStopScan();
        assertEquals("Garage", ((List<DeviceInfo>) await("onLanExploreDevice")[0]).get(2).deviceName);
        assertEquals(ERR_STATE, account.lanFlush());
        assertEquals(ERR_PASSWORD, account.lanExploreLogin(101, "admin", "1234"));
        assertEquals(0, account.lanExploreLogin(101, "admin", "5678"));
    }

    @Test
    public void setSinkSwapsTheListenerAndDestroyLogsOut() {
        account.setSink(null);
        account.getDeviceAuthorizeAccounts(100);
        ShadowLooper.idleMainLooper();
        account.setSink((DongCallback.DongAccountCallback) listener);
        account.getDeviceAuthorizeAccounts(101);
        assertEquals(101, await("onDeviceUserInfo")[0]);
        assertTrue(last.isEmpty());
        account.destroy();
        assertEquals(ERR_STATE, account.getDeviceListFromPlatform());
    }

    @Test
    public void deviceInfoBitsAndClearAllData() {
        InfoDevice info = new InfoDevice();
        info.dwCapacity = 0x9;
        info.wDeviceMainType = 0x0100;
        DeviceInfo device = new DeviceInfo(info);
        assertTrue(DeviceInfo.isAuthDeviceType(device, 3) && DeviceInfo.isAuthDeviceType(device, 32));
        assertFalse(DeviceInfo.isAuthDeviceType(device, 1));
        assertTrue(DeviceInfo.isSupportBluetooth(device));
        device.wDeviceMainType = 0xff;
        assertFalse(DeviceInfo.isSupportBluetooth(device));
        List<DeviceInfo> list = DongConfiguration.mDeviceInfoList = new ArrayList<>(List.of(device));
        DongConfiguration.clearAllData();
        assertTrue(list.isEmpty() && DongConfiguration.mPhoneNumber.isEmpty());
    }
}
