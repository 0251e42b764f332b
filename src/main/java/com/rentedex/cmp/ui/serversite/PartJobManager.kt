/*
 * Lists and switches the current user's part-time organizations on the current server. Both calls
 * go through request, which adds the user's ticket to the body and posts to a versioned path on
 * the stored server. RefreshPartJobCallBack then copies a list result into the fragment.
 */
package com.rentedex.cmp.ui.serversite

import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.lib_http.utile.M3UrlUtile
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * 兼职单位：当前用户在当前服务器上的其他单位任职，可切换。
 */
object PartJobManager {

    /**
     * orgAccountId is the value sent when switching.
     */
    class PartJob(val orgAccountId: Long, val shortName: String)

    /** 查询当前用户的兼职单位，结果交给 [callBack] */
    @JvmStatic
    fun getPartJob(callBack: RefreshPartJobCallBack) {
        request("/api/partjob/list", JSONObject(), object : CMPStringHttpResponseHandler() {
            override fun onSuccess(response: String?) {
                // A reply without a data array calls nothing, and request errors are ignored, so
                // the list keeps its old contents.
                val array = JSONObject(response ?: "{}").optJSONArray("data") ?: return
                val list = ArrayList<PartJob>()
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // getLong and getString throw when an entry lacks either field.
                    list.add(PartJob(o.getLong("orgAccountId"), o.getString("shortName")))
                }
                callBack.onResult(list)
            }

            override fun onError(error: JSONObject?) {
            }
        })
    }

    /** 切换到兼职单位，成功时 data 为新的 currentMember */
    @JvmStatic
    fun switchPartJob(partJob: PartJob, handler: CMPStringHttpResponseHandler) {
        request("/api/partjob/switch", JSONObject().put("orgAccountId", partJob.orgAccountId), handler)
    }

    private fun request(path: String, body: JSONObject, handler: CMPStringHttpResponseHandler) {
        // With no stored server or user, nothing is sent and the handler is never called.
        val server = ServerInfoManager.getServerInfo() ?: return
        val user = CMPUserInfoManager.getUserInfo() ?: return
        // The ticket is added to the caller's body object, so that object gains the field too.
        body.put("ticket", user.jessionId)
        OkHttpRequestUtil.postAsync(server.serverurl + M3UrlUtile.getVersionedUrlPath(server, path),
            body.toString(), 30000, handler)
    }
}

/** 兼职单位查询结果：填入列表并刷新 */
class RefreshPartJobCallBack(private val ref: WeakReference<AssMsgListFragment>) {
    fun onResult(list: List<PartJobManager.PartJob>) {
        val fragment = ref.get() ?: return
        // The list is replaced rather than appended to, and the adapter redraws all rows.
        fragment.partJobList.clear()
        fragment.partJobList.addAll(list)
        fragment.recyclerView.adapter?.notifyDataSetChanged()
    }
}
