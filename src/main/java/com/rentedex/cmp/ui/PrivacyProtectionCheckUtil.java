/*
 * Asks the user to accept the privacy agreement in a two-button dialog and reports the choice
 * through SimpleCallBack. Acceptance is stored in the app's shared preferences under KEY, where
 * true, the default, means not yet accepted.
 */
package com.rentedex.cmp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.rentedex.cmp.R;
import com.rentedex.cmp.SpeechApp;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.entity.SimpleCallBack;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;

import java.util.Arrays;

/**
 * 隐私保护协议：用户同意后才能继续，不同意则回调 onFailed。
 * 同意与否记在 "IS_SHOW_PRIVACY_SYSTEM"（true 表示还需询问）。
 */
public class PrivacyProtectionCheckUtil {
    private static final String KEY = "IS_SHOW_PRIVACY_SYSTEM";

    /** 询问用户是否同意 */
    public static void showPrivacyProtectionCheck(Activity activity, SimpleCallBack callBack) {
        // This overload shows the dialog even if the user has already accepted.
        showPrivacyProtectionCheck(activity, false, null, callBack);
    }

    /**
     * @param onlyIfNotAgreed 已同意过时不再询问，直接成功
     */
    public static void showPrivacyProtectionCheck(Activity activity, boolean onlyIfNotAgreed, Object tag, SimpleCallBack callBack) {
        SharedPreferences sp = SpeechApp.getInstance().getSharedPreferences();
        // A missing key reads as true, so a fresh install never skips the dialog here.
        if (onlyIfNotAgreed && !sp.getBoolean(KEY, true)) {
            callBack.onSuccess();
            return;
        }
        // A null or finishing activity can't host the dialog, so the caller gets onFailed at once.
        if (activity == null || activity.isFinishing()) {
            callBack.onFailed();
            return;
        }
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(activity.getString(R.string.privacy_check_title));
        entity.setMessage(activity.getString(R.string.privacy_check_message));
        entity.setButtonTitles(Arrays.asList(activity.getString(R.string.privacy_check_disagree),
                activity.getString(R.string.privacy_check_agree)));
        Dialog dialog = CMPDialogUtile.showAlertView(activity, entity, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog d, int which) {
                // Index 1 is the second title in the list, agree; index 0, disagree, gives
                // onFailed.
                if (which == 1) {
                    // apply writes in the background, and the callback runs without waiting for
                    // the write.
                    sp.edit().putBoolean(KEY, false).apply();
                    callBack.onSuccess();
                } else {
                    callBack.onFailed();
                }
            }
        });
        // Back presses can't close the dialog, so only a button press ends it and calls the
        // callback.
        dialog.setCancelable(false);
    }
}
