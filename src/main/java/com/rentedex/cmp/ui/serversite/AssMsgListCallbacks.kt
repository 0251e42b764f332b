/*
 * Callbacks for the switch-organization list. Each holds the fragment only through a WeakReference
 * and returns quietly once the fragment is gone. CheckAndSwitchServerCallback verifies a URL found
 * for an organization code. VerifyInUseResultCallback turns a verified server's reply into a
 * server record and passes it to the adapter's doAfter. DoAfterCallBack logs an associated account
 * in once the web view is ready, and PartJobItemClick switches the current user's part-time
 * organization. Failures go through fail, which closes the progress dialog and shows a toast.
 */
package com.rentedex.cmp.ui.serversite

import android.net.Uri
import android.view.View
import com.rentedex.cmp.R
import com.rentedex.cmp.cmpex.CMPErrorCode
import com.rentedex.cmp.common.extentions.safetyDismiss
import com.rentedex.cmp.common.extentions.safetyShow
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.DeviceUtils
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.cmp.m3_base.entity.CMPResultCallback
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.uc.AppContext
import org.apache.cordova.WebViewReady
import org.json.JSONObject
import java.lang.ref.WeakReference

/* 切换单位页面（AssMsgListFragment）的回调，都只弱引用页面。 */

private fun AssMsgListFragment.adapter() = recyclerView.adapter as AssMsgListFragment.Adapter

/**
 * A null message falls back to the login_fail string, and the dialog is dismissed only if one
 * exists.
 */
private fun AssMsgListFragment.fail(message: String?) {
    dialog?.safetyDismiss()
    toast(message ?: getString(R.string.login_fail))
}

/** 点击兼职单位：切换任职后进入首页 */
class PartJobItemClick(
    private val ref: WeakReference<AssMsgListFragment>,
    private val partJob: PartJobManager.PartJob
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fragment = ref.get() ?: return
        // Clicking the organization already in use does nothing.
        if (fragment.isCur(partJob)) return
        // An existing dialog is reused, so repeated clicks do not stack progress dialogs.
        fragment.dialog = fragment.dialog ?: CMPDialogUtile.showProgressDialog(fragment.activity,
            fragment.getString(R.string.switching_company_hint), false)
        fragment.dialog?.safetyShow()
        PartJobManager.switchPartJob(partJob, object : CMPStringHttpResponseHandler() {
            override fun onSuccess(response: String?) {
                // The reference is read again because the fragment may have been destroyed while
                // the request was in flight.
                val f = ref.get() ?: return
                val json = JSONObject(response ?: "{}")
                val member = json.optJSONObject("data")
                // Success needs both a "200" code and a data object. optString with a null
                // fallback lets fail use login_fail when the reply has no message.
                if ("200" != json.optString("code") || member == null) {
                    f.fail(json.optString("message", null))
                    return
                }
                val userInfo = CMPUserInfoManager.getUserInfo()
                // The new membership's account, short name, department and post replace the
                // current user's, and the user is saved before the home screen opens.
                userInfo.accountID = member.optString("accountId")
                userInfo.accShortName = member.optString("accShortName")
                userInfo.departmentID = member.optString("departmentId")
                userInfo.postID = member.optString("postId")
                CMPUserInfoManager.setUserInfo(userInfo, true)
                f.toMainActivity(true)
            }

            override fun onError(error: JSONObject?) {
                ref.get()?.fail(error?.optString("message", null))
            }
        })
    }
}

/** 关联账号的服务器可用：记下服务器的最新信息，接着切换 */
class VerifyInUseResultCallback(
    private val ref: WeakReference<AssMsgListFragment>,
    private val item: AssociatedAccount,
    private val serverInfo: ServerInfo?
) : ServerSiteCheckUtil.VerifyInUseResult {
    override fun onUse(url: String, result: String) {
        val fragment = ref.get() ?: return
        val uri = Uri.parse(url)
        // The record is built from the URL's parts and the saved server's hint. A reply that
        // cannot be parsed yields null and a server_url_error toast.
        val resultServer = ServerSiteCheckUtil.getServerBeanFromResult(uri.scheme, uri.host, uri.port.toString(),
            serverInfo?.hint, result)
        if (resultServer == null) {
            fragment.fail(fragment.getString(R.string.server_url_error))
            return
        }
        // With no saved server, the fresh record fills both server arguments.
        fragment.adapter().doAfter(resultServer, serverInfo ?: resultServer, item)
    }

    override fun onError(code: Int, msg: String?) {
        ref.get()?.fail(msg)
    }
}

/** 按单位码查到服务器地址后校验该服务器 */
class CheckAndSwitchServerCallback(
    private val ref: WeakReference<AssMsgListFragment>,
    private val params: ServerSiteCheckUtil.Params
) : CMPResultCallback<String>() {
    override fun onSuccess(url: String) {
        // Only the one URL from the lookup is checked, and the same params carry the callback that
        // receives the result.
        params.urls = arrayOf(url)
        ServerSiteCheckUtil.verifyServerInUse(params)
    }

    override fun onError(error: CMPErrorCode?) {
        val fragment = ref.get() ?: return
        fragment.dialog?.safetyDismiss()
        // The dialog is closed and the adapter shows the error instead of a toast.
        fragment.adapter().showTipErrorMessage(error)
    }
}

/**
 * 服务器已切换：关联账号的用户成为当前用户，用它保存的用户名、密码登录新服务器，成功进入首页；
 * 登录不了时回到登录页（设备未绑定时请求绑定，有手机号时显示验证）。
 */
class DoAfterCallBack(
    private val ref: WeakReference<AssMsgListFragment>,
    private val cur: ServerInfo,
    private val hasPhone: Boolean,
    private val item: AssociatedAccount,
    private val resultServer: ServerInfo
) : WebViewReady.CallBack {
    override fun onReady() {
        val userInfo = CMPUserInfoManager.getUserInfoByServerIDAndUserId(item.serverId, item.userId)
        val url = userInfo?.loginUrl
        // Without a stored user record that has a login URL, the user is sent to the login page
        // and no request is made.
        if (userInfo == null || url == null) {
            ref.get()?.toLoginActivity(hasPhone)
            return
        }
        // The account's user becomes current before the request, so it stays current even when the
        // login fails and the login page opens.
        CMPUserInfoManager.setUserInfo(userInfo, true)
        // Credentials are sent encoded, together with the device UUID and the time zone ID.
        val body = JSONObject()
            .put("name", AndroidDesUtil.encode(item.loginName))
            .put("password", AndroidDesUtil.encode(item.password))
            .put("client", "androidphone")
            .put("deviceCode", DeviceUtils.getUuid(AppContext.getInstance()))
            .put("timezone", DeviceUtils.getTimeZoneID())
        OkHttpRequestUtil.postAsync(url, body.toString(), 30000, object : CMPStringHttpResponseHandler() {
            override fun onSuccess(response: String?) {
                val fragment = ref.get() ?: return
                val json = JSONObject(response ?: "{}")
                val data = json.optJSONObject("data")
                if ("200" != json.optString("code") || data == null) {
                    fragment.toLoginActivity(hasPhone)
                    return
                }
                // The ticket from the reply becomes jessionId, and the full response is kept as
                // loginResult before the user is saved again.
                userInfo.jessionId = data.optString("ticket")
                userInfo.loginResult = response
                CMPUserInfoManager.setUserInfo(userInfo, true)
                fragment.toMainActivity(false)
            }

            override fun onError(error: JSONObject?) {
                val fragment = ref.get() ?: return
                // The error message may itself be JSON carrying the code; for example, a message
                // of {"code":-3010} gives -3010. If it does not parse, the error's own code is
                // used, or 0 when there is no error object.
                val code = try {
                    JSONObject(error?.optString("message")).optInt("code")
                } catch (e: Exception) {
                    error?.optInt("code") ?: 0
                }
                // Only -3010 asks the login page to request device binding.
                fragment.toLoginActivity(hasPhone, code == -3010)
            }
        })
    }
}
