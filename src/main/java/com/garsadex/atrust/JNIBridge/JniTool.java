/*
 * Gathers device, OS, network and installed-app facts and returns them as plain strings, ints or
 * lists. Semicolon-joined lists, JSON text or an empty string on failure are the usual result
 * shapes. Many of these getters read the process-wide sContext, so setContext must run before
 * them. DNS servers come from up to three sources tried in order: per-network LinkProperties, then
 * SystemProperties through reflection, then parsed getprop output. The singleton instance also
 * listens for network and Wi-Fi changes and turns each into a connected flag for
 * native_onNetworkChanged.
 */
package com.garsadex.atrust.JNIBridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.atrust.appStore.AppStore;
import com.garsadex.sdk.netmonitor.MobileSecurityCore;
import com.garsadex.sdk.netmonitor.NetworkMonitor;
import com.garsadex.sdk.utils.SFLogN;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the two change callbacks and isNetworkCapabilitiesValid are instance methods; everything
 * else is static and needs no instance.
 */
public class JniTool implements NetworkMonitor.NetworkChangeListener, NetworkMonitor.WifiChangeListener {
    private static final String TAG = "JniTool.java";
    private static final String OS_HARMONY = "HarmonyOS";
    private static final String OS_ANDROID = "Android";
    private static final String OPTION_SUCCESS = "success";
    private static final String OPTION_FAILED = "failed";
    /**
     * Manifest meta-data key read from the inspected app; its string value becomes appMark in
     * getAppInstalledInfo.
     */
    private static final String EASYAPP_META_MARK = "com.garsadex.easyapp.version";
    /**
     * A class that loads only where this capability class exists; isHarmonyOs treats being able to
     * load it as the sign of that OS.
     */
    private static final String HARMONY_OS_CLASS_NAME = "ohos.utils.system.SystemCapability";

    /**
     * Holder idiom: the instance is built when JniToolHolder is first touched, and JVM class
     * initialisation makes that creation happen once even under concurrent calls.
     */
    public static JniTool getInstance() {
        return JniToolHolder.instance;
    }

    private static class JniToolHolder {
        private static final JniTool instance = new JniTool();
    }

    private static String sVersionName = "";
    private static String sBuildShortTime;
    private static String sVcsShortHash;

    /**
     * Shared by many static getters below, nearly all of which dereference it without a null
     * check; only getAndroidExternalDirPath guards against it being unset.
     */
    private static Context sContext;

    /**
     * Declaration order is part of the output format, because getAppInstalledInfo writes ordinal()
     * as "code": SUCCESS gives 0 and FAILED gives 1.
     */
    private enum OperationResult {
        SUCCESS,
        FAILED,
    }

    /**
     * Receives 1 for connected and 0 for not connected, as computed by onNetworkChanged and
     * onWiFiChanged.
     */
    public static native void native_onNetworkChanged(int isConnected);
    public static native void native_onNameserverChanged();

    /**
     * Only the first call takes effect; later calls are logged and ignored. The application
     * context is preferred so the static field does not hold a shorter-lived context such as an
     * activity.
     */
    public static void setContext(Context context) {
        Log.i(TAG, "setContext " + context);
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setAppInfo(String version, String buildShortTime, String vcsHash) {
        sVersionName = version;
        sBuildShortTime = buildShortTime;
        sVcsShortHash = vcsHash;
    }

    /**
     * Joins the three values given to setAppInfo, e.g. "2.1", "b12", "abc" gives "2.1.b12-abc";
     * before setAppInfo runs, the last two parts print as "null".
     */
    public static String getATrustClientVersion() {
        // atrustbase_version.atrustbase_build_time.atrustbase_vcs_commit
        return String.format("%s.%s-%s", sVersionName, sBuildShortTime, sVcsShortHash);
    }

    public static String getAtrustBaseVersion() {
        return sVersionName;
    }

    /**
     * Reads the device id only when READ_PHONE_STATE is granted; any Throwable from the permission
     * check or telephony call is logged and leaves the empty default.
     */
    public static String getImei(){
        String imei = "";
        try {
            if (sContext.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                com.garsadex.atrust.SdpLog.Log.i(TAG, "getHardId, has READ_PHONE_STATE permission,get imei");
                TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    imei = tm.getDeviceId();
                }
            }
        } catch (Throwable e) {
            com.garsadex.atrust.SdpLog.Log.w(TAG, "getHardId failed!", e);
        }

        // getDeviceId may return null, and callers always get a non-null string.
        if (imei == null) {
            com.garsadex.atrust.SdpLog.Log.i(TAG, "get imei ret null,will return empty str");
            imei = "";
        }
        return  imei;
    }

    public static String getAndroidId(){
        return "";
    }

    /**
     * Returns the current Wi-Fi SSID, or an empty string when the active network type is not Wi-Fi
     * or the name cannot be learned.
     */
    static String getNetworkDetail() {
        int networkType = MobileSecurityCore.getNetworkType(sContext);

        if (networkType != ConnectivityManager.TYPE_WIFI){
            return "";
        }

        WifiManager wifiMgr = (WifiManager) (sContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = (wifiInfo!=null ? wifiInfo.getSSID() : "");
        // When the system hides the name as "<unknown ssid>", the code looks up the configured
        // network with the same networkId; that lookup is skipped, and "" returned, without fine
        // location permission.
        if (ssid.equalsIgnoreCase("<unknown ssid>")) {
            int networkId = wifiInfo.getNetworkId();
            if (sContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
            for (WifiConfiguration cfg : configs) {
                if (cfg.networkId == networkId) {
                    ssid = cfg.SSID;
                    break;
                }
            }
        }

        // Still unknown after the lookup, for example when no configured network matched, so
        // report an empty name instead of the placeholder.
        if (ssid.equalsIgnoreCase("<unknown ssid>")) {
            ssid = "";
        }

        ssid = ssid.replace("\"", ""); // ssid有可能是 "ssidname", 需要把引号去掉.

        return ssid;
    }

    public static String getClientIps() {
        List<LinkAddress> list = getIps(sContext);
        StringBuilder sb = new StringBuilder();
        for (LinkAddress addr : list) {
            String ip = addr.getAddress().getHostAddress();
            if (!TextUtils.isEmpty(ip)) {
                sb.append(";");

                sb.append(ip);
            }
        }

        StringBuilder sb2 = new StringBuilder(sb.toString().replaceFirst(";", ""));
        com.garsadex.atrust.SdpLog.Log.i(TAG,"getClientIps From Java:" +  sb2);
        return sb2.toString();
    }

    public static String getDnsList() {
        List<InetAddress> list = getDnsServer(sContext);
        StringBuilder sb = new StringBuilder();
        for (InetAddress addr : list) {
            String dns = addr.getHostAddress();
            if (TextUtils.isEmpty(dns) || dns.startsWith("0.")) {
                continue;
            }

            sb.append(";");
            sb.append(dns);
        }

        StringBuilder sb2 = new StringBuilder(sb.toString().replaceFirst(";", ""));
        com.garsadex.atrust.SdpLog.Log.i(TAG,"getDnsServerFromJava getDnsServer=" + sb2);
        return sb2.toString();
    }

    static String getGateway() {
        return MobileSecurityCore.getGateway(sContext);
    }

    /**
     * Delegates to AppStore and returns an empty string whatever the outcome.
     */
    public static String installApp(String appPath) {
        AppStore.getInstance().installApp(sContext, appPath, false);
        return "";
    }

    public static String openApp(String pkg){
        return "";
    }

    /**
     * @param appPkgName
     * @return JSON format: {"code":0/1,"message":"success/failed", "data":{JSON}}
     * JSON:
     * {
     *  signInfo:<java.lang.String>[]
     *  ,isInstall:<boolean>
     *  ,versionCode: <int>
     *  ,versionName: <java.lang.String>
     *  ,appMark:<java.lang.String>}
     */
    public static String getAppInstalledInfo(String appPkgName) {
        // An empty or null name yields "" instead of a JSON object, so callers must handle both
        // shapes.
        if (TextUtils.isEmpty(appPkgName)) {
            com.garsadex.atrust.SdpLog.Log.w(TAG, "getAppInstalledInfo failed!The packageName can't be null!");
            return "";
        }
        PackageManager pm = sContext.getPackageManager();
        PackageInfo packageInfo;
        ApplicationInfo applicationInfo = null;
        boolean isInstall = false;
        String versionName = "";
        int versionCode = 0;

        List<String> signInfoList = new ArrayList<>();

        OperationResult result = OperationResult.SUCCESS;
        String msg = OPTION_SUCCESS;
        try {
            // GET_META_DATA makes applicationInfo.metaData available for the appMark lookup;
            // GET_UNINSTALLED_PACKAGES also lets the lookup find packages whose data remains after
            // uninstall.
            int getPkgInfoFlag = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA;

            // Throws NameNotFoundException for an unknown package; the catch below leaves
            // applicationInfo null and the defaults isInstall false, versionCode 0 and versionName
            // "".
            packageInfo = pm.getPackageInfo(appPkgName, getPkgInfoFlag);
            applicationInfo = packageInfo.applicationInfo;

            versionName = packageInfo.versionName;

            versionCode = packageInfo.versionCode;

            isInstall = true;

        } catch (Exception e) {
            com.garsadex.atrust.SdpLog.Log.w(TAG, "There is no sdk1 that packageName is " + appPkgName, e);
        }

        // A missing package is reported as code 1 and "failed", with empty signInfo, isInstall
        // false and appMark "".
        if (applicationInfo == null){
            result = OperationResult.FAILED;
            msg = OPTION_FAILED;
        } else {
            // Signatures are fetched only for a found package; an empty result is logged but still
            // reported as success.
            signInfoList = AppStore.getInstance().getSignInfo(sContext, appPkgName);
            if (signInfoList.isEmpty()){
                com.garsadex.atrust.SdpLog.Log.e(TAG, "isCurrentVpnAppInternal failed", "getPubKeyInfo return empty,pkg:"+appPkgName);
            }
        }
        String appMark = "";
        if (applicationInfo != null) {
            Bundle metaInfo = applicationInfo.metaData;
            if (metaInfo != null) {
                appMark = metaInfo.getString(EASYAPP_META_MARK);
            }

            // Normalises both a missing meta-data bundle and a missing key to "".
            appMark = appMark == null ? "" : appMark;
        }

        JSONObject ret = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray siginfo = new JSONArray(signInfoList);
        try {
            data.put("signInfo", siginfo);
            data.put("isInstall", isInstall);
            data.put("versionCode", versionCode);
            data.put("versionName", versionName);
            data.put("appMark", appMark);

            // Comes from the enum ordinal, so 0 means success and 1 means failure.
            ret.put("code", result.ordinal());
            ret.put("data", data);
            ret.put("message", msg);
        } catch (JSONException e) {
            com.garsadex.atrust.SdpLog.Log.w(TAG, "generate sdk1 info failed!", e);
        }

        return ret.toString();
    }

    public static String unInstallApp(String pkg) {
        return "";
    }

    /**
     * Class.forName either returns a class or throws, so the result is true exactly when the
     * marker class can be loaded.
     */
    public static boolean isHarmonyOs(){
        try{
            Class harmonyOsClass = Class.forName(HARMONY_OS_CLASS_NAME);
            if(harmonyOsClass != null){
                return true;
            }
        }catch (Throwable e) {
            com.garsadex.atrust.SdpLog.Log.w(TAG, "is Not Harmony OS");
        }
        return false;
    }

    /**
     * True only when the active network exists and reports itself connected; a missing
     * connectivity service also gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            com.garsadex.atrust.SdpLog.Log.e(TAG, "isNetworkAvailable called, getSystemService CONNECTIVITY_SERVICE ret null");
            return false;
        }

        NetworkInfo networkInfo =  connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()){
            return true;
        }
        return false;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the first line of the ro.product.cpu.abi property and maps it to one of four ABI
     * names.
     */
    public static String getOsArch() {
        try {
            Process process  = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String info = reader.readLine();
            reader.close();
            process.destroy();
            // The checks run in order and use contains, so "x86_64" also maps to "x86".
            if (info.contains("x86")) {
                return "x86";
            }
            if (info.contains("armeabi-v7a")){
                return "armeabi-v7a";
            }
            if (info.contains("arm64-v8a")) {
                return "arm64-v8a";
            }
        } catch (Exception e) {
            // fall back to the default abi below
        }
        // Reached for any unmatched ABI and for any exception, including a null first line from
        // the command.
        return "armeabi";
    }

    /**
     * Relies on isHarmonyOs, so it reports HarmonyOS exactly when the marker class loads.
     */
    public static String getSubOs() {
        // check and return
        if(isHarmonyOs()){
            return OS_HARMONY;
        }

        return OS_ANDROID;
    }

    /**
     * Resolves the app label through its resource id; a failed lookup, such as a label given as
     * plain text with no resource id, is logged and yields "".
     */
    public static String getAppName() {
        String appName = "";
        try {
            PackageManager packageManager = sContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(sContext.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = sContext.getResources().getString(labelRes);
        }catch (Throwable throwable){
            com.garsadex.atrust.SdpLog.Log.w(TAG, "getAppName fail because:"+throwable.getMessage());
        }
        return appName;
    }

    public static String getModel(){
        return Build.MODEL;
    }

    public static String getDeviceBrand(){
        return Build.BRAND;
    }

    public static String getSystemLang(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Maps the connectivity type to this file's codes: mobile 1, Wi-Fi 0, anything else 255; the
     * initial -1 is always overwritten.
     */
    public static int getNetworkType() {
        int appType = MobileSecurityCore.getNetworkType(sContext);
        int ret = -1;
        switch (appType) {
            case ConnectivityManager.TYPE_MOBILE:
                ret = 1;
                break;
            case ConnectivityManager.TYPE_WIFI:
                ret = 0;
                break;
            default:
                ret = 255;
        }
        return ret;
    }

    /**
     * Tries LinkProperties of every connected non-VPN network on API 21+, and uses reflection and
     * then getprop parsing only if that step adds nothing.
     */
    public static List<InetAddress> getDnsServer(Context context) {
        List<InetAddress> list = new ArrayList<InetAddress>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                SFLogN.info(TAG, "Build.VERSION.SDK_INT =" + Build.VERSION.SDK_INT+" getdnsserver from LinkProperties");
                ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getAllNetworks may supply no array; the empty list is then returned at once
                // without trying the fallbacks.
                Network networks[] = connectManager == null ? null : connectManager.getAllNetworks();
                if (networks == null) {
                    return list;
                }
                for (Network network : networks) {
                    NetworkCapabilities networkCapabilities = connectManager.getNetworkCapabilities(network);
                    NetworkInfo networkInfo = connectManager.getNetworkInfo(network);
                    String networkTypeName =networkInfo.getTypeName();

                    // 只要已连接的网络
                    if(!networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                        continue;
                    // vpn的不要
                    if ("VPN".equalsIgnoreCase(networkTypeName))
                        continue;

                    SFLogN.info(TAG, "networkInfo.getTypeName=" + networkTypeName);

                    LinkProperties linkProperties = connectManager.getLinkProperties(network);
                    if( linkProperties != null){
                        List<InetAddress> dnses = linkProperties.getDnsServers();
                        // Servers from every qualifying network are concatenated, so the same
                        // server can appear more than once here.
                        list.addAll(dnses);
                    }
                }
                // An empty result or an exception falls through to the reflection and command
                // fallbacks below.
                if (list.size() > 0) {
                    return list;
                }

            } catch (Exception e) {
                SFLogN.error(TAG, "Exception in getDnsServer", e);
            }
            SFLogN.warn(TAG, "getdnsserver from LinkProperties failed.will try another way.");
        }
        //反射
        List<InetAddress> listReflection = getByReflection();
        // getprop parsing runs only when reflection produced nothing, so at most one fallback
        // source is added.
        if (listReflection != null && listReflection.size() > 0) {
            SFLogN.info(TAG, "getByReflection");

            list.addAll(listReflection);
        }else {
            //命令
            List<InetAddress> listCommand = getByCommand();
            if (listCommand != null && listCommand.size() > 0) {
                SFLogN.info(TAG, "getByCommand");
                list.addAll(listCommand);
            }
        }
        return list;
    }
    /**
     * <code>getprop</code>命令获取<code>DNS</code>列表
     */
    public static List<InetAddress> getByCommand() {
        // Scans all properties and collects values whose keys end in .dns or .dns1 to .dns4,
        // returning null instead of an empty list when none are found.
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("getprop");
            InputStream istr = process.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(istr));
            String line = null;
            int index = -1;
            List<InetAddress> servers = new ArrayList<InetAddress>(5);

            while ((line = lnr.readLine()) != null) {
                index = line.indexOf("]: [");
                if (index == -1) {
                    continue;
                }
                String key = line.substring(1, index);
                String value = line.substring(index + 4, line.length() - 1);
                if ((key.endsWith(".dns")) || (key.endsWith(".dns1")) ||
                    (key.endsWith(".dns2")) || (key.endsWith(".dns3")) ||
                    (key.endsWith(".dns4"))) {
                    // A value that cannot be resolved throws UnknownHostException, an IOException,
                    // which ends the whole scan and returns null.
                    InetAddress addr = InetAddress.getByName(value);
                    if (addr == null || TextUtils.isEmpty(addr.getHostAddress())) {
                        continue;
                    }
                    // InetAddress equality compares addresses, so a server listed under several
                    // keys is kept once, in first-seen order.
                    if (!servers.contains(addr)) {
                        servers.add(addr);
                    }
                }
            }
            lnr.close();
            process.destroy();
            if (servers.size() > 0) {
                return servers;
            }
        } catch (IOException e) {
            SFLogN.error(TAG, "Exception in findDNSByExec", e);
        }
        return null;
    }

    /**
     * 反射方式获取<code>DNS</code>列表
     */
    public static List<InetAddress> getByReflection() {
        // Calls the hidden android.os.SystemProperties.get(String) through reflection for net.dns1
        // to net.dns4.
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            Object[] dns = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            if (method == null) {
                return null;
            }
            List<InetAddress> servers = new ArrayList<InetAddress>();
            for (int i = 0; i < dns.length; ++i) {
                // get is static, so invoke takes a null receiver; blank values mean the property
                // is unset and are skipped.
                String dnsIp = (String) method.invoke(null, dns[i]);
                if (TextUtils.isEmpty(dnsIp)) {
                    continue;
                }
                InetAddress addr = InetAddress.getByName(dnsIp);
                if (addr == null || TextUtils.isEmpty(addr.getHostAddress())) {
                    continue;
                }
                if (!servers.contains(addr)) {
                    servers.add(addr);
                }
            }
            // Returns null, not an empty list, when no property held a usable address or any step
            // threw.
            if (servers.size() > 0) {
                return servers;
            }
        } catch (Exception e) {
            SFLogN.error(TAG, "Exception in findDNSByReflection", e);
        }
        return null;
    }

    /**
     * Collects link addresses of every connected network except VPNs, so a VPN's own tunnel
     * addresses are left out.
     */
    public static List<LinkAddress> getIps(Context context) {
        List<LinkAddress> list = new LinkedList<LinkAddress>();
        try {
            com.garsadex.atrust.SdpLog.Log.i(TAG, "Build.VERSION.SDK_INT =" + Build.VERSION.SDK_INT+" get LinkAddresses from LinkProperties");
            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network networks[] = connectManager == null ? null : connectManager.getAllNetworks();
            if (networks == null) {
                return list;
            }
            for (Network network : networks) {
                NetworkInfo networkInfo = connectManager.getNetworkInfo(network);
                String networkTypeName =networkInfo.getTypeName();
                if (networkInfo.isConnected()&& (networkInfo.getType() != ConnectivityManager.TYPE_VPN)){
                    com.garsadex.atrust.SdpLog.Log.i(TAG, "networkInfo.getTypeName=" + networkTypeName);
                    LinkProperties linkProperties = connectManager.getLinkProperties(network);
                    if(linkProperties != null){
                        List<LinkAddress> linkAddressList = linkProperties.getLinkAddresses();
                        list.addAll(linkAddressList);
                    }
                }
            }
            if (list.size() > 0) {
                com.garsadex.atrust.SdpLog.Log.i(TAG, "getIps:" + list);
                return list;
            }
        } catch (Throwable e) {
            com.garsadex.atrust.SdpLog.Log.e(TAG, "Exception in getIps", e);
        }
        // Always returns a list, possibly empty, never null, even after an exception.
        return list;
    }

    /**
     * Milliseconds since boot, including time spent in deep sleep, so it is unaffected by
     * wall-clock changes.
     */
    public static long getElapsedRealtime(){
        return SystemClock.elapsedRealtime();
    }

    public static String getPackageName(){
        return sContext.getPackageName();
    }

    public static String getAndroidDirPath(){
        Log.i(TAG,"getAndroidDirPath called: "+sContext.getFilesDir().getAbsolutePath());
        return sContext.getFilesDir().getAbsolutePath();
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; both that case and an
     * unset context give "".
     */
    public static String getAndroidExternalDirPath() {
        if (sContext == null) {
            com.garsadex.atrust.SdpLog.Log.e(TAG, "getAndroidExternalDirPath context is null");
            return "";
        }

        File dir = sContext.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * True when the network uses any of cellular, Bluetooth, Wi-Fi or Ethernet transport; other
     * transports such as VPN give false.
     */
    boolean isNetworkCapabilitiesValid(NetworkCapabilities networkCapabilities) {
        final boolean isMobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        final boolean isBluetooth = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        final boolean isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        final boolean isETH = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        if (isMobile || isWifi || isBluetooth || isETH) {
            return true;
        }
        return false;
    }


    @Override
    public void onNetworkChanged(NetworkInfo network, boolean noConnectivity) {

        SFLogN.info(TAG, "onNetworkChanged() called with: network = [" + network + "], noConnectivity = [" + noConnectivity + "]");
        // noConnectivity is inverted into the native flag: true becomes 0 and false becomes 1.
        native_onNetworkChanged(noConnectivity? 0:1);
    }

    @Override
    public void onWiFiChanged(int currentState, int previousState, NetworkInfo networkInfo) {
        SFLogN.info(TAG, "onWiFiChanged() called with: network = [" + networkInfo + "], currentState = [" + currentState + "]");
        // Only WIFI_STATE_ENABLED counts as connected; enabling, disabling, disabled and unknown
        // all send 0.
        native_onNetworkChanged((currentState == WifiManager.WIFI_STATE_ENABLED) ? 1 : 0);
    }
}
