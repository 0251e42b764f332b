/*
 * Polls, once a minute on the main thread, the server of each associated account of the current
 * user for messages newer than that account's last fetch time. It keeps one flag per account,
 * which assHasNew reads. startPollAssociatedMsg runs the first round at once, and each round
 * schedules the next. stopPollAssociatedMsg removes the pending round and causes late replies to
 * be ignored. Flags stay in the map after stopping.
 */
package com.rentedex.cmp.ui.serversite

import android.os.Handler
import android.os.Looper
import com.rentedex.cmp.lib_http.utile.M3UrlUtile
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * 关联账号的新消息：定时向每个关联账号的服务器询问其上次收取之后是否有新消息。
 */
object AccountMsgManager {
    private const val INTERVAL = 60_000L
    private val handler = Handler(Looper.getMainLooper())
    private val hasNew = ConcurrentHashMap<String, Boolean>()
    private var polling = false

    private val poll = object : Runnable {
        override fun run() {
            AssociatedAccountManager.queryAssociatedAccountOfCur().forEach { ask(it) }
            // Rescheduling here keeps the chain going until stopPollAssociatedMsg removes it.
            handler.postDelayed(this, INTERVAL)
        }
    }

    @JvmStatic
    fun startPollAssociatedMsg() {
        // Stopping first removes any pending round, so calling start twice does not leave two
        // chains running.
        stopPollAssociatedMsg()
        polling = true
        handler.post(poll)
    }

    @JvmStatic
    fun stopPollAssociatedMsg() {
        polling = false
        handler.removeCallbacks(poll)
    }

    /** 该关联账号在其服务器上有未收取的新消息 */
    @JvmStatic
    fun assHasNew(acc: AssociatedAccount): Boolean {
        return hasNew[key(acc)] == true
    }

    /**
     * For example, serverId "s1" and userId "42" give the key "s1_42".
     */
    private fun key(acc: AssociatedAccount) = acc.serverId + "_" + acc.userId

    private fun ask(acc: AssociatedAccount) {
        // Accounts with no stored server record or no stored login ticket are skipped for this
        // round.
        val server = ServerInfoManager.getServerInfo(acc.pKey) ?: return
        val ticket = CMPUserInfoManager.getUserInfoByServerIDAndUserId(acc.serverId, acc.userId)?.jessionId ?: return
        val url = ServerInfoManager.getServerUrl(acc.schema, acc.ip, acc.port, server.serverVersion ?: "") +
                M3UrlUtile.getVersionedUrlPath(server, "/api/message/newCount")
        val body = JSONObject().put("ticket", ticket).put("since", acc.lastGetMessageTime)
        OkHttpRequestUtil.postAsync(url, body.toString(), 30000, object : CMPStringHttpResponseHandler() {
            override fun onSuccess(response: String?) {
                val data = JSONObject(response ?: "{}").optJSONObject("data") ?: return
                // A count of 0 resets the flag to false. Replies that arrive after stop are
                // dropped, and failed requests leave the previous flag in place.
                if (polling) hasNew[key(acc)] = data.optInt("count") > 0
            }

            override fun onError(error: JSONObject?) {
            }
        })
    }
}
