/*
 * Keeps device identifiers (IMEI, Android ID, Wi-Fi MAC, UUID) in an in-memory Hashtable backed by
 * encrypted SharedPreferences, behind a lazily created singleton. init must run first: it stores
 * the context, loads every persisted ID into the cache and makes sure a UUID exists.
 * getAndSaveCache returns a cached ID, or reads it from the system, encrypts and writes it, reads
 * it back to verify, and only on a match puts it in the cache. Calls made before a context is set
 * throw a RuntimeException.
 */
package com.garsadex.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.sdk.device.util.ConfigCipher;
import com.garsadex.sdk.utils.SFLogN;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * 设备ID缓存管理
 */
public class DeviceIdCacheManager {
    public static final String TAG = "DeviceIdCacheManager";

    public static final String DEVICE_INFO_PREFIX       = "global.deviceinfo.";

    /**
     * Each key is the prefix plus a name, for example global.deviceinfo.imei, and that same text
     * serves as both the cache key and the SharedPreferences key.
     */
    public static final String CONF_KEY_IMEI            = DEVICE_INFO_PREFIX + "imei";// CONF_KEY_IMEI 公共key
    public static final String CONF_KEY_ANDROID_ID      = DEVICE_INFO_PREFIX + "android_id";
    public static final String CONF_KEY_WIFI_MAC        = DEVICE_INFO_PREFIX + "wifi_mac";
    public static final String CONF_KEY_UUID            = DEVICE_INFO_PREFIX + "uuid";

    // 需要持久化保存的设备id KEY
    private static final List<String> DEVICE_ID_KEYS = Arrays.asList(CONF_KEY_IMEI,
            CONF_KEY_ANDROID_ID,
            CONF_KEY_WIFI_MAC,
            CONF_KEY_UUID);

    // Application context is used for accessing SharedPreferences to get and update configurations.
    private Context appContext = null;

    // Configurations cache.
    private Hashtable<String, String> cache = new Hashtable<>();

    // SDK Initialization state.
    private boolean initialized = false;

    private DeviceIdCacheManager() {

    }

    /**
     * 读取IMEI，需要READ_PHONE_STATE权限
     */
    private static String readImei(Context ctx) {
        // Yields "" when the permission is missing, the TelephonyManager is null or anything is
        // thrown; getDeviceId itself can return null, which cacheImei treats as empty.
        try {
            if (ctx.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                SFLogN.info(TAG, "getHardId, has READ_PHONE_STATE permission,get imei");
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    return tm.getDeviceId();
                }
            }
        } catch (Throwable e) {
            SFLogN.info(TAG, "getHardId failed!", e);
        }
        return "";
    }

    private void cacheAndroidId(Context appContext) {
        // A non-empty cached value means the ID was already verified and stored, so no system read
        // is needed.
        String androidID = getCachedValue(CONF_KEY_ANDROID_ID, "");
        if (!TextUtils.isEmpty(androidID)) {
            return;
        }
        androidID = readAndroidId(appContext);
        // 无法获取设备ID，不能进行存储更新
        if (TextUtils.isEmpty(androidID)) {
            SFLogN.info(TAG, "getAndroidId failed! android id is empty!");
            return;
        }

        // 更新配置
        if (!saveConfig(CONF_KEY_ANDROID_ID, androidID)) {
            SFLogN.warn2(TAG, "update config failed!" + CONF_KEY_ANDROID_ID, "write data failed!");
            return;
        }
        SFLogN.info(TAG, "update config success! key:" + CONF_KEY_ANDROID_ID + " value:" + androidID);
    }

    private synchronized String getConfigValue(String key, String defaultValue) {
        ensureInitialized();
        return getCachedValue(key, defaultValue);
    }

    /**
     * Settings.Secure.getString may return null; the caller treats that the same as an empty
     * string.
     */
    private static String readAndroidId(Context appContext){
        return  Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The initialization-on-demand holder idiom creates the single instance on the first
     * getInstance call, relying on the JVM's thread-safe class initialization.
     */
    private static final class Holder {
        private static final DeviceIdCacheManager INSTANCE = new DeviceIdCacheManager();
    }

    public static final DeviceIdCacheManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 按需获取设备ID，缓存中没有时读取并保存
     *
     * @param key 设备ID的配置key
     * @return 设备ID，获取失败时为空字符串
     */
    public synchronized String getAndSaveCache(String key) {
        ensureInitialized();
        // A cache hit returns at once; only absent keys reach the switch.
        String hardId = getCachedConf(key);
        if (!TextUtils.isEmpty(hardId)) {
            return hardId;
        }

        switch (key) {
            case CONF_KEY_IMEI:
                cacheImei(appContext);
                break;
            case CONF_KEY_ANDROID_ID:
                cacheAndroidId(appContext);
                break;
            case CONF_KEY_WIFI_MAC:
                cacheWifiMac(appContext);
                break;
            case CONF_KEY_UUID:
                cacheUuid();
                break;
            // An unrecognized key returns the "" that getCachedConf gave, e.g.
            // getAndSaveCache("foo") yields "" and stores nothing.
            default:
                return hardId;
        }

        // 无论写入成功与否，获取持久化的设备ID
        hardId = getCachedConf(key);
        // On any failure (no permission, empty read, failed verification) the cache still lacks
        // the key, so "" is returned and the next call tries again.
        return hardId;
    }

    /**
     * 获取HardId根据传入的key
     */
    public synchronized String getCachedConf(String key) {
        ensureInitialized();
        return getConfigValue(key, "");
    }

    /**
     * 初始化配置缓存
     * 如果缓存已经初始化，将不重复缓存
     *
     * @param appContext 上下文的Application实例
     */
    public synchronized void init(Context appContext) {
        // A null context leaves the manager uninitialized, so every later public call throws
        // through ensureInitialized.
        if (appContext == null) {
            SFLogN.error(TAG, "appContext is null!");
            return;
        }

        // A second init is ignored even with a different context; the first context stays in use.
        if (initialized) {
            return;
        }

        // The context has to be set before loading, because reading preferences and
        // ensureInitialized both depend on it.
        this.appContext = appContext;

        loadCachedIds();

        // Loading runs first so that a persisted UUID is already cached and cacheUuid keeps it
        // instead of generating a new one.
        initDeviceIds();

        initialized = true;
    }

    private synchronized void initDeviceIds() {
        // This passes because appContext was assigned during init, even though initialized is
        // still false at this point.
        ensureInitialized();
        cacheUuid();
    }

    /**
     * 获取WifiMac地址
     */
    private void cacheWifiMac(Context appContext) {
        // 如果缓存中已经存在该字段，就直接返回
        String oldMac = getCachedValue(CONF_KEY_WIFI_MAC, "");
        if (!TextUtils.isEmpty(oldMac)) {
            return;
        }

        String mac = com.garsadex.sdk.device.util.WifiMacReader.getWifiMac(appContext);
        if (TextUtils.isEmpty(mac)) {
            SFLogN.error2(TAG, "getWifiMac failed! ", "WifiMac address is empty!");
            return;
        }

        // 更新配置
        if (!saveConfig(CONF_KEY_WIFI_MAC, mac)) {
            SFLogN.warn2(TAG, "update config failed!" + CONF_KEY_WIFI_MAC, "write data failed!");
            return;
        }
        SFLogN.info(TAG, "update config success! key:" + CONF_KEY_WIFI_MAC + " value:" + mac);
    }

    /**
     * The check is on appContext, not on the initialized flag.
     */
    private void ensureInitialized() {
        if (appContext == null) {
            String msg = "you have to call GarsadexCore init func";
            SFLogN.error(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    private String readPersistedValue(String key) {
        // The preferences file name has to match the one in writePersistedValue, or reads and
        // writes would go to different files.
        SharedPreferences prefs = appContext.getSharedPreferences("com.garsadex.prefs.device", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Hashtable rejects null, so a null key throws NullPointerException here.
     */
    private String getCachedValue(String key, String defaultValue) {
        if (!cache.containsKey(key)) {
            return defaultValue;
        }
        return cache.get(key);
    }

    /**
     * Only the four listed keys are loaded; any key whose decoded value is empty or null stays out
     * of the cache and is fetched again on demand.
     */
    private void loadCachedIds() {
        for (String key : DEVICE_ID_KEYS) {
            String value = readDecodedConf(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            putCachedValue(key, value);
        }
    }

    private void cacheUuid() {
        // 如果缓存中已经存在该字段，就直接返回
        String oldUuid = getCachedValue(CONF_KEY_UUID, "");
        if (!TextUtils.isEmpty(oldUuid)) {
            return;
        }

        String uuid = generateUuid();// uuid不可能生产失败。一定非空就算。
        if (TextUtils.isEmpty(uuid)) {
            SFLogN.info(TAG, "generateUuid failed! generate uuid failed!");
            return;
        }

        // When the write fails the UUID is not cached, so the next call generates a different
        // random UUID.
        if (!saveConfig(CONF_KEY_UUID, uuid)) {
            SFLogN.warn2(TAG, "update config failed!" + CONF_KEY_UUID, "write data failed!");
            return;
        }
        SFLogN.info(TAG, "update config success! key:" + CONF_KEY_UUID + " value:" + uuid);
    }

    private boolean saveConfig(String key, String value) {
        // The cache is updated only after the stored copy decodes back to the same value, which
        // keeps the cache and storage agreeing.
        boolean res = writeAndVerify(key, value);
        if (res) {
            putCachedValue(key, value);
        }
        return res;
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    private String encodeForStorage(String value) {
        return ConfigCipher.encrypt(value);
    }

    private String decodeFromStorage(String value) {
        return ConfigCipher.decrypt(value);
    }

    /**
     * 按需获取，判断缓存中是否有当前的值。如果没有，就读取出来
     *
     * @param ctx 上下文
     */
    private void cacheImei(Context ctx) {
        // 判断是否当前key是否有值。如果有，就直接返回
        String oldImei = getCachedValue(CONF_KEY_IMEI, "");
        if (!TextUtils.isEmpty(oldImei)) {
            return;
        }

        String imei = readImei(ctx);
        // 无法获取设备ID，不能进行存储更新
        if (TextUtils.isEmpty(imei)) {
            SFLogN.info(TAG, "getIMEI failed! IMEI is empty!");
            return;
        }

        // 更新配置
        if (!saveConfig(CONF_KEY_IMEI, imei)) {
            SFLogN.warn2(TAG, "update config failed!" + CONF_KEY_IMEI, "write data failed!");
            return;
        }
        SFLogN.info(TAG, "update config success! key:" + CONF_KEY_IMEI + " value:" + imei);
    }

    private String readDecodedConf(String key) {
        return decodeFromStorage(readPersistedValue(key));
    }

    private void writePersistedValue(String key, String value) {
        SharedPreferences prefs = appContext.getSharedPreferences("com.garsadex.prefs.device", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // the read-back in writeAndVerify sees the new value before it reaches disk.
        editor.apply();
    }

    /**
     * Encrypts, writes, reads back, decrypts and compares, so it returns true only if the
     * ConfigCipher round trip reproduces the value exactly; for a value "abc" it succeeds only
     * when decrypt(encrypt("abc")) equals "abc".
     */
    private boolean writeAndVerify(String key, String value) {
        String encodedValue = encodeForStorage(value);
        writePersistedValue(key, encodedValue);
        String out = readDecodedConf(key);
        return TextUtils.equals(value, out);
    }

    private synchronized void putCachedValue(String key, String value) {
        cache.put(key, value);
    }
}
