/*
 * Kotlin handlers for the associated-account edit page. onDeleteAccountClick builds a click lambda
 * that reads the account from the fragment's "assAcc" intent extra and passes it to
 * deleteAssociatedAccount together with a completion block. onErrorAlertButton hands the page's
 * activity, server and bean to deviceBindButton; its handler parameter is not read.
 */
package com.rentedex.cmp.versionapi.v8_0

import android.view.View
import android.widget.Button
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil
import com.rentedex.cmp.ui.serversite.deleteAssociatedAccount
import com.rentedex.cmp.ui.serversite.deviceBindButton

/**
 * 编辑页的删除按钮：确认后删除关联账号、它的服务器记录和 VPN 设置，并关闭页面。
 */
fun onDeleteAccountClick(fragment: AddAssociatedAccountFragment, btnDelete: Button): (View) -> Unit = {
    val ass = fragment.intent?.extras?.getSerializable("assAcc") as? com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
    if (ass != null) {
        // If the extra is missing or of another type, ass is null and the click does nothing.
        deleteAssociatedAccount(fragment.activity, ass) {
            // Disabling the button blocks further clicks while the page closes.
            btnDelete.isEnabled = false
            // Passes true to the fragment's finish, after the button is disabled.
            fragment.finish(true)
        }
    }
}

/** 设备未绑定（-3010）提示框的按钮，见 [deviceBindButton]；账号取自页面（handler 是页面的登录请求） */
fun AddAssociatedAccountFragment.onErrorAlertButton(handler: CMPStringHttpResponseHandler): CMPDialogUtil.DilagOnClickButton =
    deviceBindButton(activity, addedServer?.serverInfo, bean!!)
