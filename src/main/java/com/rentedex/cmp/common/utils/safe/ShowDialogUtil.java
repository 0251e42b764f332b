/*
 * Shows an alert with the common tip title and the given message through CMPDialogUtile. The click
 * handler ignores the button index and only dismisses, so every button just closes the dialog.
 */
package com.rentedex.cmp.common.utils.safe;

import android.app.Activity;
import android.app.Dialog;

import com.rentedex.cmp.R;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;

/** 设备绑定相关的提示。 */
public class ShowDialogUtil {

    /** 账号已绑定其他设备时的说明 */
    public static void showBindingDialog(Activity activity, String message) {
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(activity.getString(R.string.common_tip));
        entity.setMessage(message);
        CMPDialogUtile.showAlertView(activity, entity, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog dialog, int index) {
                dialog.dismiss();
            }
        });
    }
}
