/*
 * Lazily created singleton with two package helpers: opening the system installer for an APK file,
 * and listing the SHA-256 fingerprints of an installed package's signing certificates as lowercase
 * hex. A missing file or a failed lookup is logged and reported through the return value.
 */
package com.garsadex.atrust.appStore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.garsadex.atrust.SdpLog.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用商店：安装应用、读取应用签名
 */
public class AppStore {
    private static final String TAG = "AppStore";

    /**
     * Holder idiom: class initialisation builds the instance on the first getInstance call, and
     * the JVM makes that thread-safe.
     */
    private static final class Holder {
        private static final AppStore INSTANCE = new AppStore();
    }

    public static AppStore getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 打开系统安装界面安装apk；文件不存在时返回false
     */
    public boolean installApp(Context context, String apkPath, boolean silent) {
        File apk = new File(apkPath);
        // isFile is false for a directory as well as for a missing path.
        if (!apk.isFile()) {
            Log.w(TAG, "installApp failed, no file: " + apkPath);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * 应用签名证书的SHA-256（十六进制），应用不存在时为空列表
     */
    public List<String> getSignInfo(Context context, String packageName) {
        List<String> result = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures == null ? new Signature[0] : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // Each certificate is digested on its own, giving 32 bytes and so 64 hex
                // characters.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // %02x prints a byte unsigned, e.g. -1 as ff.
                    hex.append(String.format("%02x", b));
                }
                result.add(hex.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "getSignInfo failed: " + packageName, e);
        }
        return result;
    }
}
