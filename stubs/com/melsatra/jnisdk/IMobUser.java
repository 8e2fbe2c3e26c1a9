package com.melsatra.jnisdk;

import static java.lang.Integer.parseInt;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;

/**
 * Stand-in for the native client library's user session and the platform behind it, in memory,
 * seeded from stubs/platform.properties or the file -Ddong.platform names. Requests return 0 or a
 * negative error; answers with data go to the sink at once.
 */
public class IMobUser {
    public static final int ERR_ACCOUNT = -1, ERR_PASSWORD = -2, ERR_DEVICE = -3, ERR_STATE = -4;

    static class Device extends InfoDevice {
        final Map<String, String> users = new LinkedHashMap<>(); // name to room
        final List<Integer> records = new ArrayList<>(); // start, in seconds of the month
        final List<String> wifi = new ArrayList<>();
        int quality, bchs = 0x32323232, audio = 100 << 16;
        String token = "";
        IMobView viewer;
    }

    final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, String[]> accounts = new HashMap<>(); // name to ID and password
    private final Map<String, Integer> direct = new HashMap<>();
    private final ArrayList<InfoGroup> groups = new ArrayList<>();
    private final ArrayList<InfoDevice> cache = new ArrayList<>();
    public final Map<InfoPush, Integer> pushes = new LinkedHashMap<>();
    private final String download;
    private final MobClientSink.IMobUserSink mSink;
    InfoUser mUser;
    private int mDirectDevice;
    private boolean mScanning;

    public IMobUser(MobClientSink.IMobUserSink sink) {
        mSink = sink;
        Properties p = new Properties();
        try (Reader r = new FileReader(System.getProperty("dong.platform", "stubs/platform.properties"))) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        download = p.getProperty("download");
        // Sorted, each device comes before its records; a key without an ID gets 0.
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String[] k = (key + ".0").split("\\."), v = p.getProperty(key).split(",");
            int id = parseInt(k[1]);
            switch (k[0]) {
                case "user":
                    accounts.put(v[0], new String[]{k[1], v[1]});
                    break;
                case "group":
                    InfoGroup g = new InfoGroup();
                    g.dwGroupID = id;
                    g.dwParentID = parseInt(v[0]);
                    g.nListType = parseInt(v[1]);
                    g.groupName = v[2];
                    groups.add(g);
                    break;
                case "device":
                    Device d = new Device();
                    d.dwDeviceID = id;
                    d.deviceSerialNO = v[0];
                    d.devicePwd = v[1].getBytes();
                    d.deviceName = v[2];
                    d.dwParentID = parseInt(v[3]);
                    d.dwStatus = parseInt(v[4]);
                    d.isOnline = d.dwStatus != 0;
                    for (int i = 5; i < v.length; i++) {
                        String[] user = (v[i] + ": ").split(":");
                        d.users.put(user[0], user[1].trim());
                    }
                    devices.put(id, d);
                    break;
                case "record":
                    for (String time : v) {
                        String[] t = time.split(":");
                        devices.get(id).records.add(((parseInt(t[0]) * 24 + parseInt(t[1])) * 60 + parseInt(t[2])) * 60);
                    }
                    break;
                case "direct":
                    direct.put(v[0], id);
            }
        }
    }

    public void destroy() {
        mUser = null;
        cache.clear();
    }

    /**
     * Only the account name and password are checked against the seeded accounts; host, port, type
     * and token are ignored in this stub, and a match calls onAuthenticate before 0 is returned.
     */
    public int login(String host, int port, String account, String pwd, int type, String token) {
        String[] a = accounts.get(account);
        if (a == null) {
            return ERR_ACCOUNT;
        }
        return a[1].equals(pwd) ? authenticate(new InfoUser(parseInt(a[0]), account, ""), -1) : ERR_PASSWORD;
    }

    public int directLogin(String ip, int port) {
        Integer id = direct.get(ip + ":" + port);
        return id == null ? ERR_DEVICE : authenticate(new InfoUser(0, ip, ""), id);
    }

    private int authenticate(InfoUser user, int directDevice) {
        mUser = user;
        mDirectDevice = directDevice;
        mSink.onAuthenticate(this, user);
        return 0;
    }

    Device mine(int devID) {
        Device d = devices.get(devID);
        return d != null && mUser != null && (d.users.containsKey(mUser.userName) || devID == mDirectDevice) ? d : null;
    }

    private int onMine(int devID, Consumer<Device> request) {
        Device d = mine(devID);
        if (d == null) {
            return ERR_DEVICE;
        }
        request.accept(d);
        return 0;
    }

    public int getDeviceListFromPlatform() {
        if (mUser == null) {
            return ERR_STATE;
        }
        cache.clear();
        for (Device d : devices.values()) {
            if (mine(d.dwDeviceID) != null) {
                d.mRoomList = new ArrayList<>(new LinkedHashSet<>(d.users.values()));
                d.mRoomList.remove("");
                cache.add(d);
            }
        }
        return 0;
    }

    public ArrayList<InfoDevice> getDeviceListFromCache() {
        return cache;
    }

    public ArrayList<InfoGroup> getInfoGroup() {
        return new ArrayList<>(groups);
    }

    /** The groups of that type under the parent: its children only, or all below it. */
    public ArrayList<InfoGroup> getInfoGroup(int nListType, int dwParentID, boolean bOnlyChild) {
        ArrayList<InfoGroup> list = new ArrayList<>();
        for (InfoGroup g : groups) {
            if (g.nListType == nListType && g.dwParentID == dwParentID) {
                list.add(g);
                if (!bOnlyChild) {
                    list.addAll(getInfoGroup(nListType, g.dwGroupID, false));
                }
            }
        }
        return list;
    }

    /**
     * The info argument is ignored in this stub.
     */
    public int addDevice(String deviceName, String deviceSN, String info) {
        int ret = indoorBindDevice(1, deviceSN);
        return ret == 0 ? setDeviceName(bySerial(deviceSN).dwDeviceID, deviceName) : ret;
    }

    private Device bySerial(String sn) {
        for (Device d : devices.values()) {
            if (d.deviceSerialNO.equals(sn)) {
                return d;
            }
        }
        return null;
    }

    /** bindInfo lists serial numbers. */
    public int indoorBindDevice(int bindCount, String bindInfo) {
        String[] serials = bindInfo.split(",");
        if (mUser == null) {
            return ERR_STATE;
        }
        for (String sn : serials) {
            if (bySerial(sn) == null || serials.length != bindCount) {
                return ERR_DEVICE;
            }
        }
        for (String sn : serials) {
            bySerial(sn).users.putIfAbsent(mUser.userName, "");
        }
        return 0;
    }

    public int setDeviceName(int devID, String deviceName) {
        return onMine(devID, d -> d.deviceName = deviceName);
    }

    public int delDevice(int userID, int devID) {
        Device d = mine(devID);
        if (d == null) {
            return ERR_DEVICE;
        }
        for (Map.Entry<String, String[]> a : accounts.entrySet()) {
            if (parseInt(a.getValue()[0]) == userID && d.users.remove(a.getKey()) != null) {
                return 0;
            }
        }
        return ERR_ACCOUNT;
    }

    public int getDeviceUserInfo(int devID) {
        return onMine(devID, d -> {
            ArrayList<InfoUser> users = new ArrayList<>();
            d.users.forEach((name, room) -> users.add(new InfoUser(accounts.containsKey(name) ? parseInt(accounts.get(name)[0]) : 0, name, room)));
            mSink.onDeviceUserInfo(this, devID, users);
        });
    }

    public int addDeviceUser2(String userEmail, int devID, String room) {
        return onMine(devID, d -> d.users.put(userEmail, room));
    }

    /** The device answers the command byte and 0, or 1 when the request has the wrong length. */
    public int sdkTunnel(int devID, byte[] data) {
        int length = data[0] == Packet.UNLOCK ? 1 : data[0] == Packet.UNLOCK_RANDOM ? 3 : data[0] == Packet.NOTIFY_STATUS ? 7 : -1;
        return onMine(devID, d -> mSink.onSdkTunnel(this, devID, new byte[]{data[0], (byte) (data.length == length ? 0 : 1)}));
    }

    public int getDownloadUrlsWithParams(int devID, int startIndex, int getCount) {
        return onMine(devID, d -> {
            ArrayList<String> urls = new ArrayList<>();
            for (int i = startIndex; i < d.records.size() && i - startIndex < getCount; i++) {
                int r = d.records.get(i);
                urls.add(String.format("%s%s/%02d-%02d-%02d.avi", download, d.deviceSerialNO, r / 86400, r / 3600 % 24, r / 60 % 60));
            }
            mSink.onDownloadUrls(this, devID, urls);
        });
    }

    /**
     * Nothing is delivered in this stub: the push and its type are only kept in the public map.
     */
    public int setPushInfo(int pushType, InfoPush push) {
        if (mUser == null) {
            return ERR_STATE;
        }
        pushes.put(push, pushType);
        return 0;
    }

    /** Finds the online devices, again at each flush until it stops. */
    public int lanExploreStart() {
        mScanning = true;
        return lanExploreFlush();
    }

    public int lanExploreStop() {
        mScanning = false;
        return 0;
    }

    public int lanExploreFlush() {
        if (!mScanning) {
            return ERR_STATE;
        }
        ArrayList<InfoDevice> found = new ArrayList<>();
        devices.values().stream().filter(d -> d.isOnline).forEach(found::add);
        mSink.onLanExploreDevice(this, found);
        return 0;
    }

    /**
     * In this stub, userName is ignored and only the device password is compared, and nothing
     * changes state.
     */
    public int lanExploreLogin(int devID, String userName, String pwd) {
        Device d = devices.get(devID);
        return d == null ? ERR_DEVICE : new String(d.devicePwd).equals(pwd) ? 0 : ERR_PASSWORD;
    }
}
