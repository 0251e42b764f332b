/*
 * Handles the login response posted by verifyUserNamePassword. When the code is "200", it parses
 * "data" into a ServerUserEntity, writes a UserInfo for the server and member, stores or merges
 * the server record if the server check ran, adds or modifies the associated account and restarts
 * message polling. After a 200 ms delay it then saves or deletes the VPN and closes the fragment.
 * Other outcomes go through onError, which shows the bind prompt for -3010 or otherwise a toast.
 */
package com.rentedex.cmp.ui.serversite

import android.os.Build
import android.text.Html
import android.widget.Toast

import com.rentedex.cmp.R
import com.rentedex.cmp.common.extentions.delayThenRunOnUiThread
import com.rentedex.cmp.common.extentions.safetyDismiss
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.GsonUtil
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.ServerUserEntity
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.cmp.vpn.GarsaDexVPNUtils

import java.util.ArrayList

import org.json.JSONObject

/**
 * Keeps the fragment to read its change flags, addedServer, assAcc, dialog and VPN fields after
 * the asynchronous request returns.
 */
class VerifyLoginHandler(
    val fragment: AddAssociatedAccountFragment,
    private val associatedAccount: AssociatedAccount,
    private val loginUrl: String,
    private val isUpdate: Boolean):CMPStringHttpResponseHandler() {
    /**
     * A non-"200" code shows the server message and dismisses the dialog before any lifecycle
     * checks.
     */
    override fun onSuccess(response: String?) {
        val jsonObject = JSONObject(response!!)
        val code = jsonObject.optString("code")
        val message = jsonObject.optString("message")
        if ("200" != code) { // 登录失败
            fragment.activity?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
            fragment.dialog?.let { safetyDismiss(it) }
            return
        }
        // If the fragment is detached or its activity is missing or destroyed, nothing is
        // persisted.
        if(fragment.isDetached){
            return
        }
        val activity = fragment.activity?:return
        if (activity.isDestroyed) {
            return
        }
        var serverUserEntity = GsonUtil.fromJson(
            JSONObject(response).getJSONObject("data"),
            ServerUserEntity::class.java
        )
        // Missing or unparsable data is reported through onError as "data error".
        if (serverUserEntity == null) {
            onError(JSONObject().put("message", "data error"))
            return
        }
         serverUserEntity.run {
            // Only a response with currentMember completes the save; without it control falls
            // through to the onError at the end.
            currentMember?.run {
                associatedAccount.companyShortName = accShortName
                associatedAccount.userId = id
                // Reuses the stored row for this serverId and member id, or starts a new UserInfo.
                var userInfo = CMPUserInfoManager.getUserInfoByServerIDAndUserId(
                    associatedAccount.serverId,
                    id
                )

                if (userInfo == null) {
                    userInfo = UserInfo()
                }

                userInfo.statisticId = serverUserEntity.statisticId
                userInfo.userID = id
                userInfo.userName = name
                userInfo.jessionId = serverUserEntity.ticket
                userInfo.accountID = accountId
                userInfo.departmentID = departmentId
                userInfo.levelID = levelId
                userInfo.postID = postId
                userInfo.passwordStrong = serverUserEntity.config.passwordStrong
                userInfo.passwordOvertime = serverUserEntity.config.passwordOvertime
                userInfo.passwordChangeForce = serverUserEntity.config.isPasswordChangeForce
                userInfo.devBindingForce = serverUserEntity.config.isDevBindingForce
                userInfo.accShortName = accShortName
                userInfo.loginResult = response
                userInfo.serverID = associatedAccount.serverId
                userInfo.loginUrl = loginUrl
                // These are the encoded login name and password set in verifyUserNamePassword.
                userInfo.loginName = associatedAccount.loginName
                userInfo.userPassword = associatedAccount.password
                CMPUserInfoManager.setUserInfo(userInfo, false)//添加或修改userinfo

                // 更新ServerInfo表中信息
                if (fragment.serverIpChange) {
                    // 修改表
                    if (fragment.assAcc.pKey != null) {
                        // When editing, the old record gets assAcc's note as its hint and is
                        // merged with the newly verified info. The old row is then deleted and the
                        // merged one stored. When adding, addedServer is stored as is.
                        val oldServerInfo =
                            ServerInfoManager.getServerInfo(fragment.assAcc.pKey)
                        oldServerInfo?.hint = fragment.assAcc.desc
                        val updateServerInfo = ServerSiteCheckUtil.getUpdateServerInfo(oldServerInfo,fragment.addedServer?.serverInfo)
                        ServerInfoManager.deleteServerInfo(fragment.assAcc.pKey)
                        ServerInfoManager.setServerInfoByRealm(updateServerInfo.realmObj, false)
                    } else {
                        ServerInfoManager.setServerInfoByRealm(fragment.addedServer, false)
                    }
                }

                // Resets the message timestamp to now when a flag is set; otherwise the value
                // copied from assAcc is kept.
                if ((fragment.serverChange || fragment.userChange)) {//新增或者修改都需要重置
                    associatedAccount.lastGetMessageTime = System.currentTimeMillis()
                }

                // 添加关联账号到表中
                if (isUpdate) {
                    AssociatedAccountManager.modifyAssociatedAccount(associatedAccount)
                } else {
                    AssociatedAccountManager.addAssociatedAccountToCur(associatedAccount)
                }
                // Polling restarts after the account row is written, so it sees the new or changed
                // account.
                AccountMsgManager.startPollAssociatedMsg()


                if (fragment.dialog != null) {
                    safetyDismiss(fragment.dialog!!)
                }
                // After 200 ms the VPN is saved under bean's serverId only when all three VPN
                // strings are set, and deleted otherwise. finish(true) then skips the discard
                // prompt.
                delayThenRunOnUiThread(200, fragment) {
                    if(fragment.urlVPN!=null && fragment.userNameVPN!=null && fragment.pwVPN!=null){
                        GarsaDexVPNUtils.getInstance().saveVPN(fragment.bean.serverId,fragment.activity)
                    }else{
                        GarsaDexVPNUtils.getInstance().deleteVPN(fragment.bean.serverId)
                    }
                    fragment.finish(true)
                }
                return
            }
        }
        // Reached when the response has no currentMember.
        onError(JSONObject().put("message", "data error"))
    }

    /**
     * The code is taken either from a top-level "code" or from a JSON object carried as a string
     * in "message". If parsing fails, code stays 0. For example, {"message":"{\"code\":-3010}"}
     * yields -3010.
     */
    override fun onError(error: JSONObject?) {
        var code = 0
        try {
            val jsonObject = JSONObject(
                error?.optString("message")
            )
            val codeObj = jsonObject["code"]
            code = codeObj.toString().toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (
            (error != null && error.has("code") && error.optInt("code") == -3010)
            ||
            -3010 == code
        ) {
            // For -3010, a non-cancelable alert with login_bindtip is shown, and its buttons are
            // handled by onErrorAlertButton(this).
            val cmpDialog = CMPDialogEntity()
            cmpDialog.title = fragment.getString(R.string.common_tip)
            cmpDialog.message = fragment.getString(R.string.login_bindtip)
            val buttons: MutableList<String> = ArrayList()
            buttons.add(fragment.getString(R.string.common_sure))
            buttons.add(fragment.getString(R.string.common_cancel))
            cmpDialog.buttonTitles = buttons
            val buttonDialog = CMPDialogUtile.showAlertView(fragment.activity, cmpDialog, onErrorAlertButton(this))
            buttonDialog.setCancelable(false)
            buttonDialog.setCanceledOnTouchOutside(false)
            if (fragment.dialog != null) {
                safetyDismiss(fragment.dialog!!)
            }
        } else {
            // The message is rendered as HTML, using the legacy mode flag on N and later; with no
            // message, login_fail is shown.
            var tips = ""
            if (error != null && error.has("message")) {
                tips += error.optString("message")
            } else {
                tips =
                    fragment.getResources().getString(R.string.login_fail)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                toast(Html.fromHtml(tips, Html.FROM_HTML_MODE_LEGACY))
            } else {
                toast(Html.fromHtml(tips))
            }
            if (fragment.dialog != null) {
                safetyDismiss(fragment.dialog!!)
            }
        }
    }
}
