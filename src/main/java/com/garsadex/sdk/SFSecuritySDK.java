/*
 * Wraps a native security core. The static loadSDK runs once per process: it loads the native
 * library and hands the application context to SPUtil, JniTool, the network monitor, the security
 * core and lifecycle hooks. An instance then calls initSDK, which creates one native object and
 * builds the entries, most of which share its pointer; logout, auto ticket and the listener
 * setters pass that same pointer to native methods. loadSDK must come first because native methods
 * fail until the library is loaded. initSDK must precede the getters, cancel and
 * setAuthResultListener, which otherwise see null.
 */
package com.garsadex.sdk;

import android.content.Context;
import android.java.com.sangfor.sdk.utils.SPUtil;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.atrust.JNIBridge.SdpNativeRequest;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFLineResultListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFOnlineResultListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.SFSetSpaConfigListener;
import com.garsadex.sdk.entry.SFAuthEntry;
import com.garsadex.sdk.entry.SFDataSyncEntry;
import com.garsadex.sdk.entry.SFLaunchEntry;
import com.garsadex.sdk.entry.SFLineEntry;
import com.garsadex.sdk.entry.SFOnlineEntry;
import com.garsadex.sdk.entry.SFSandboxEntry;
import com.garsadex.sdk.entry.SFTunnelEntry;
import com.garsadex.sdk.internal.config.SdpConfigManager;
import com.garsadex.sdk.lifecyclemonitor.ActivityLifeManager;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.netmonitor.NetworkMonitor;
import com.garsadex.sdk.sandbox.masterslave.MasterSlaveModeManager;
import com.garsadex.sdk.sandbox.instrument.core.MobileSecurityCore;
import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 内部sdk：加载native库，创建native对象及各个entry，并把监听交给native侧
 */
public class SFSecuritySDK {
    private static final String TAG = "SFSecuritySDK";
    private static final String SDK_VERSION = "2.2.0";
    private static final String NATIVE_LIBRARY = "garsadexcore";
    private static final String LOG_DIR_NAME = "garsadex_log";
    /**
     * SPUtil key under which setSpaConfig keeps a validated SPA config string.
     */
    private static final String SP_SPA_CONFIG = "SP_SPA_CONFIG";

    /**
     * Set only by loadSDK; a non-null value also serves as the loaded flag that loadSDK and
     * getSDKLogDir check.
     */
    private static Context sAppContext = null;

    /**
     * Native object handle from nativeCreate; it is 0 before initSDK and after unInit.
     */
    private long mNativePtr = 0;
    private int mFlags = 0;
    private SFAuthEntry mAuthEntry;
    private SFLineEntry mLineEntry;
    private SFOnlineEntry mOnlineEntry;
    private SFSandboxEntry mSandboxEntry;
    private SFTunnelEntry mTunnelEntry;
    private SFLaunchEntry mLaunchEntry;
    private final Map<SFSDKOptions, String> mOptions = new HashMap<>();
    private String[] mWhiteAppList = null;
    private String[] mWhiteSignatureList = null;
    private String mNetworkWhitelist = null;

    private static native long nativeCreate(int sdkType, int flags);

    private native void logoutNative(long nativePtr);

    private native boolean startAutoTicketNative(long nativePtr);

    private native void setLineResultListenerNative(long nativePtr, Object listener);

    private native void setLogoutListenerNative(long nativePtr, Object listener);

    private native void setOnlineListenerNative(long nativePtr, Object listener);

    /**
     * 加载native库并准备native侧要用到的Java部分；每个进程只做一次
     */
    public static synchronized void loadSDK(Context context, SFSDKMode mode, int flags,
                                            Map<SFSDKExtras, String> extras) {
        // Later calls return here even with another mode or other flags, so the first call's setup
        // stands.
        if (sAppContext != null) {
            return;
        }
        // The library loads before sAppContext is set, so if loading throws, the guard stays open
        // and a later call can retry.
        System.loadLibrary(NATIVE_LIBRARY);
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // SPUtil must be initialised before setSpaConfig or SFServerSelector write through it;
        // until then their puts are dropped.
        SPUtil.init(sAppContext);
        JniTool.setContext(sAppContext);
        SdpNativeRequest.LoadLib();
        NetworkMonitor.getInstance().addNetworkChangeListener(JniTool.getInstance());
        NetworkMonitor.getInstance().addWifiChangeListener(JniTool.getInstance());
        NetworkMonitor.getInstance().start(sAppContext);
        MobileSecurityCore.init(sAppContext);
        ActivityLifeManager.setUp();
        Foreground.get().addProxyListener(MasterSlaveModeManager.getInstance());
        SFLogN.info(TAG, "loadSDK done, mode: " + mode + ", flags: " + flags);
    }

    public SFSecuritySDK() {
    }

    public synchronized void initSDK(Context context, SFSDKType sdkType, SFSDKMode mode, int flags,
                                     Map<SFSDKExtras, String> extras) {
        mFlags = flags;
        // The type's ordinal is sent, e.g. SDK_TYPE_SDP as 1, so reordering SFSDKType changes what
        // native code receives.
        mNativePtr = nativeCreate(sdkType.ordinal(), flags);
        // The auth, line, online and tunnel entries keep this pointer; the sandbox and launch
        // entries do not use it.
        mAuthEntry = new SFAuthEntry(mNativePtr);
        mLineEntry = new SFLineEntry(mNativePtr);
        mOnlineEntry = new SFOnlineEntry(mNativePtr);
        mTunnelEntry = new SFTunnelEntry(mNativePtr);
        mSandboxEntry = new SFSandboxEntry();
        mLaunchEntry = new SFLaunchEntry(new SFDataSyncEntry());
        // Only the launch entry uses the context passed to initSDK.
        mLaunchEntry.init(context);
        SFLogN.info(TAG, "initSDK, type: " + sdkType + ", nativePtr: " + mNativePtr);
    }

    /**
     * 销毁native对象，之后各entry不可再用
     */
    public synchronized void unInit() {
        if (mAuthEntry != null) {
            // Destruction goes through the auth entry to its secondary entry, which shares the
            // native object.
            mAuthEntry.destroy();
        }
        // Only this class's copy is zeroed. The entries keep the pointer they were built with, and
        // logout and the listener setters here pass 0 afterwards.
        mNativePtr = 0;
    }

    public SFAuthEntry getAuthEntry() {
        return mAuthEntry;
    }

    public SFLineEntry getLineEntry() {
        return mLineEntry;
    }

    public SFOnlineEntry getOnlineEntry() {
        return mOnlineEntry;
    }

    public SFSandboxEntry getSandboxEntry() {
        return mSandboxEntry;
    }

    public SFTunnelEntry getTunnelEntry() {
        return mTunnelEntry;
    }

    public SFLaunchEntry getLaunchEntry() {
        return mLaunchEntry;
    }

    /**
     * 初始化标志位，0x8 表示主应用
     */
    public int getFlags() {
        return mFlags;
    }

    /**
     * 取消正在进行的认证
     */
    public void cancel() {
        // Needs initSDK first; before that mAuthEntry is null and this throws
        // NullPointerException.
        mAuthEntry.cancel();
    }

    public void logout() {
        logoutNative(mNativePtr);
    }

    public boolean startAutoTicket() {
        return startAutoTicketNative(mNativePtr);
    }

    public synchronized void setOption(SFSDKOptions option, String value) {
        mOptions.put(option, value);
    }

    public synchronized void setWhiteAppList(String[] whiteAppList, String[] whiteSignatureList) {
        mWhiteAppList = whiteAppList;
        mWhiteSignatureList = whiteSignatureList;
    }

    /**
     * 网络白名单是JSON格式，格式不对时返回false
     */
    public synchronized boolean setNetworkWhitelist(String networkWhitelist) {
        try {
            // Parsed only to validate, then discarded. The text must be a JSON object, so an array
            // such as [] is rejected and the previous whitelist stays.
            new JSONObject(networkWhitelist);
        } catch (JSONException e) {
            SFLogN.warn2(TAG, "setNetworkWhitelist failed", e.getMessage());
            return false;
        }
        mNetworkWhitelist = networkWhitelist;
        return true;
    }

    public void setLineResultListener(SFLineResultListener listener) {
        setLineResultListenerNative(mNativePtr, listener);
    }

    public void setAuthResultListener(SFAuthResultListener listener) {
        mAuthEntry.setAuthResultListener(listener);
    }

    public void setLogoutListener(SFLogoutListener listener) {
        setLogoutListenerNative(mNativePtr, listener);
    }

    public void setOnlineListener(SFOnlineResultListener listener) {
        setOnlineListenerNative(mNativePtr, listener);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * sdk日志目录，未加载sdk时为空串
     */
    public static String getSDKLogDir() {
        if (sAppContext == null) {
            return "";
        }
        // Lives under the app's internal files directory; the result of mkdirs is ignored, so the
        // path is returned even if creation failed.
        File dir = new File(sAppContext.getFilesDir(), LOG_DIR_NAME);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 把日志目录打包成zip文件，成功返回zip路径，失败返回空串
     */
    public static String packLog(String outPath) {
        String logDir = getSDKLogDir();
        if (logDir.isEmpty()) {
            return "";
        }
        // listFiles gives null if the path is not a readable directory; the loop then writes an
        // empty zip and still returns outPath.
        File[] files = new File(logDir).listFiles();
        byte[] buffer = new byte[8192];
        // Closing the stream through try-with-resources writes the zip's central directory; any
        // existing file at outPath is overwritten.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outPath))) {
            for (File file : files == null ? new File[0] : files) {
                // Entries are flat and named by file name only. An entry that cannot be opened as
                // a file raises IOException, and the whole call then returns an empty string.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            SFLogN.error(TAG, "packLog failed", e);
            return "";
        }
        return outPath;
    }

    public static void enableDebugLog(boolean enable) {
        SFLogN.setDebug(enable);
    }

    /**
     * 保存spa配置（JSON），结果通过listener返回
     */
    public static void setSpaConfig(String spaConfig, SFSetSpaConfigListener listener) {
        boolean success = SdpConfigManager.isJson(spaConfig);
        if (success) {
            SPUtil.put(SP_SPA_CONFIG, spaConfig);
        }
        // The listener runs synchronously on the caller's thread and gets the validation result,
        // even when SPUtil is not initialised and the put was dropped.
        if (listener != null) {
            listener.onSetSpaConfig(success);
        }
    }
}
