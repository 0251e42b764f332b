/*
 * Dialog-driven actions for associated accounts. One deletes an account together with its VPN
 * setting and its server record. The other applies to bind this device after a -3010 login error.
 * Each action runs from a dialog button callback, and delete calls its done step only when the
 * second button is pressed.
 */
package com.rentedex.cmp.ui.serversite

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import com.rentedex.cmp.R
import com.rentedex.cmp.cmpex.CMPErrorCode
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity
import com.rentedex.cmp.m3_base.entity.CMPResultCallback
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil
import com.rentedex.cmp.manager.user.LoginUtile
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.cmp.vpn.GarsaDexVPNUtils

/**
 * 编辑页的删除按钮：确认后删除关联账号、它的服务器记录和 VPN 设置，并关闭页面。
 */
fun AddAssociatedAccountFragment.deleteClickAction(ass: AssociatedAccount, btnDelete: Button): (View) -> Unit = {
    deleteAssociatedAccount(activity, ass) {
        // Disabling the button before finish stops a second tap from starting another delete while
        // the page closes.
        btnDelete.isEnabled = false
        finish(true)
    }
}

/** 确认后删除关联账号，删除后执行 [done] */
fun deleteAssociatedAccount(activity: android.app.Activity?, ass: AssociatedAccount, done: () -> Unit) {
    val entity = CMPDialogEntity()
    // activity must not be null; the !! throws before any dialog is shown.
    entity.title = activity!!.getString(R.string.common_confirm)
    entity.message = activity.getString(R.string.ass_acc_delete_message)
    entity.buttonTitles = mutableListOf(activity.getString(R.string.common_cancel), activity.getString(R.string.common_sure))
    CMPDialogUtile.showAlertView(activity, entity, object : CMPDialogUtil.DilagOnClickButton {
        override fun buttonOnClick(dialog: Dialog, which: Int) {
            dialog.dismiss()
            // Button 1 is the second title, common_sure; index 0, cancel, only closes the dialog.
            if (which != 1) return
            // Deletion order is the account record, then the VPN setting keyed by serverId, then
            // the server record, and the last only when the account has a pKey.
            AssociatedAccountManager.deleteAssociatedAccount(ass)
            GarsaDexVPNUtils.getInstance().deleteVPN(ass.serverId)
            if (ass.pKey != null) ServerInfoManager.deleteServerInfo(ass.pKey)
            done()
        }
    })
}

/** 设备未绑定（-3010）提示框的按钮，见 [deviceBindButton] */
fun onErrorAlertButton(handler: VerifyLoginHandler): CMPDialogUtil.DilagOnClickButton =
    deviceBindButton(handler.fragment.activity, handler.fragment.addedServer?.serverInfo, handler.fragment.bean)

/**
 * 设备未绑定（-3010）提示框的按钮：确定为该账号（用户名已按登录请求编码）在它的服务器上申请绑定本设备，
 * 并提示结果；取消只关闭提示。账号都不保存。
 */
fun deviceBindButton(activity: Activity?, server: ServerInfo?, account: AssociatedAccount): CMPDialogUtil.DilagOnClickButton {
    return object : CMPDialogUtil.DilagOnClickButton {
        override fun buttonOnClick(dialog: Dialog, which: Int) {
            dialog.dismiss()
            // In this dialog index 0 is the confirm button, unlike the delete dialog, where
            // confirm is index 1.
            if (which != 0) return
            // loginName is stored encoded, so it is decoded before being handed to
            // requestDeviceBind.
            LoginUtile.requestDeviceBind(activity, server, false, AndroidDesUtil.decode(account.loginName),
                object : CMPResultCallback<Boolean>() {
                    override fun onSuccess(obj: Boolean?) {
                        toast(R.string.ass_acc_bind_applied)
                    }

                    override fun onError(errorCode: CMPErrorCode?) {
                        toast(errorCode?.message)
                    }
                })
        }
    }
}
