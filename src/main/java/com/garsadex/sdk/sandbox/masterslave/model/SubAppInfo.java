/*
 * Immutable pair of a package name and an intent, either of which may be null.
 */
package com.garsadex.sdk.sandbox.masterslave.model;

import android.content.Intent;
import android.text.TextUtils;

/**
 * 要拉起的子应用：包名和拉起它的Intent
 */
public class SubAppInfo {
    private final String mPackageName;
    private final Intent mIntent;

    public SubAppInfo(String packageName, Intent intent) {
        mPackageName = packageName;
        mIntent = intent;
    }

    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so both a name and an intent are needed.
        return !TextUtils.isEmpty(mPackageName) && mIntent != null;
    }

    public Intent getSubAppIntent() {
        return mIntent;
    }

    public String getSubAppPackageName() {
        return mPackageName;
    }
}
