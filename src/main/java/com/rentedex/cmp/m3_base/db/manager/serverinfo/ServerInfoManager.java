package com.rentedex.cmp.m3_base.db.manager.serverinfo;

import android.text.TextUtils;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.ServerInfoRealmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmResults;

/** The saved server sites (Realm) and the one in use. */
public class ServerInfoManager {

    /** Server versions the app tells apart; the numbers are read from the names (V_8_1_SP2 = 8.1.2). */
    public enum VERSION {
        V_6_1_SP2, V_7_0_SP1, V_7_0_SP3, V_7_1, V_7_1_SP1, V_8_0, V_8_1_SP2
    }

    /** Whether the server in use is at least the given version; false without one. */
    public static boolean versionCompare(VERSION version) {
        ServerInfo info = getServerInfo();
        return info != null && compareVersion(info.getServerVersion(), version.name()) >= 0;
    }

    /** Compares the numbers in two version texts ("8.1SP2", "V_8_1_SP2", "8.1.2") in order. */
    static int compareVersion(String a, String b) {
        String[] x = numbers(a);
        String[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static String[] numbers(String version) {
        String digits = version == null ? "" : version.replaceAll("[^0-9]+", " ").trim();
        return digits.isEmpty() ? new String[0] : digits.split(" ");
    }

    public static List<ServerInfo> getServerInfoList() {
        List<ServerInfo> list = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (ServerInfoRealmObject object : realm.where(ServerInfoRealmObject.class).findAll()) {
                list.add(object.getServerInfo());
            }
        }
        return list;
    }

    /** The server in use, or null. */
    public static ServerInfo getServerInfo() {
        for (ServerInfo info : getServerInfoList()) {
            if (info.isUse()) {
                return info;
            }
        }
        return null;
    }

    public static ServerInfo getServerInfo(String pKey) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<ServerInfoRealmObject> found = realm.where(ServerInfoRealmObject.class).equalTo("pKey", pKey).findAll();
            return found.isEmpty() ? null : found.get(0).getServerInfo();
        }
    }

    /** Saves the server and makes it the one in use. */
    public static void setServerInfo(ServerInfo info) {
        info.setUse(true);
        save(info.getRealmObj(), true);
    }

    /** Saves a server checked by the server-site screens; current makes it the one in use. */
    public static void setServerInfoByRealm(ServerInfoRealmObject object, boolean current) {
        ServerInfo info = object.getServerInfo();
        info.setUse(current || info.isUse());
        save(info.getRealmObj(), info.isUse());
    }

    private static void save(ServerInfoRealmObject object, boolean current) {
        ServerInfo info = object.getServerInfo();
        if (TextUtils.isEmpty(info.getpKey())) {
            info.setpKey(UUID.randomUUID().toString());
        }
        List<ServerInfo> others = getServerInfoList();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            if (current) {
                for (ServerInfo other : others) {
                    if (other.isUse() && !other.getpKey().equals(info.getpKey())) {
                        other.setUse(false);
                        realm.insertOrUpdate(other.getRealmObj());
                    }
                }
            }
            realm.insertOrUpdate(info.getRealmObj());
            realm.commitTransaction();
        }
    }

    public static void deleteServerInfo(String pKey) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<ServerInfoRealmObject> found = realm.where(ServerInfoRealmObject.class).equalTo("pKey", pKey).findAll();
            realm.executeTransaction(r -> found.deleteAllFromRealm());
        }
    }

    /** scheme://ip[:port] of a server given by parts (the version does not change the address). */
    public static String getServerUrl(String schema, String ip, String port, String serverVersion) {
        return schema + "://" + ip + (TextUtils.isEmpty(port) ? "" : ":" + port);
    }
}
