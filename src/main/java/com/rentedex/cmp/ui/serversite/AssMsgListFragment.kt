/*
 * Lists the user's associated accounts and part-time jobs, and lets the user switch the app to
 * another of them. In message mode it lists accounts of other companies and marks those with new
 * messages. Each time the fragment becomes visible, it rebuilds assAccList from
 * AssociatedAccountManager and requests part jobs from PartJobManager. The inner Adapter lays both
 * lists out as title rows and item rows. Tapping an account that is not current first settles the
 * VPN, then checkAndSwitchServer verifies the target server, and doAfter replaces the stored
 * server info once the hidden WebView is ready. toLoginActivity and toMainActivity restart the
 * task on the login or main screen.
 */
package com.rentedex.cmp.ui.serversite

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cmp.jsbridge.BridgeFragment

import com.rentedex.cmp.R
import com.rentedex.cmp.cmpex.CMPErrorCode
import com.rentedex.cmp.common.base.LifecycleFragment
import com.rentedex.cmp.common.extentions.dpToPx
import com.rentedex.cmp.common.extentions.safetyDismiss
import com.rentedex.cmp.common.extentions.safetyShow
import com.rentedex.cmp.common.extentions.throttleFirstClick
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.DisplayUtil
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout
import com.rentedex.cmp.lib_http.utile.HandlerCommonErrorUtile
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.cmp.m3_base.entity.SimpleCallBack
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl
import com.rentedex.cmp.m3_base.utils.LanguageUtil
import com.rentedex.cmp.m3_base.utils.LocalDataUtile
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate
import com.rentedex.cmp.manager.user.LoginUtile
import com.rentedex.cmp.plugins.uc.CMPChatPlugin
import com.rentedex.cmp.ui.LoginActivity
import com.rentedex.cmp.ui.PrivacyProtectionCheckUtil
import com.rentedex.cmp.ui.main.MainActivity
import com.rentedex.cmp.ui.main.PadMainActivity
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.cmp.utiles.intent.CMPIntentUtil
import com.rentedex.cmp.vpn.GarsaDexVPNUtils

import com.garsadex.sdk.SFUemSDK
import com.garsadex.sdk.base.SFAuthResultListener
import com.garsadex.sdk.base.SFAuthType
import com.garsadex.sdk.base.SFBaseMessage
import com.garsadex.sdk.base.SFLogoutListener

import java.lang.ref.WeakReference
import java.util.ArrayList

import org.apache.cordova.WebViewReady

/**
 * Hosts a WebView through BridgeFragment; createViews places that WebView in an invisible
 * container, so the bridge page runs without being shown.
 */
class AssMsgListFragment() : BridgeFragment() {
    /**
     * A single progress dialog is kept here and reused by every switch attempt, so it is created
     * only once and can be dismissed later by toMainActivity.
     */
    var dialog: Dialog? = null
    lateinit var recyclerView: RecyclerView
    private lateinit var titledLL: TitledLinearLayout
    /**
     * Account rows shown by the adapter. When fromMsg is false, the current account comes first.
     */
    val assAccList = ArrayList<AssociatedAccount>()
    /**
     * Part-job rows shown after the account rows. The adapter reads this list but does not fill
     * it.
     */
    val partJobList = ArrayList<PartJobManager.PartJob>()
    /**
     * Decides the mode of the screen: the title text, whether the top padding stays, whether the
     * current account and part jobs are loaded, and every view-type choice in the adapter.
     */
    private var fromMsg: Boolean = false
    var orgLogin = false

    /**
     * Row layout shared by account rows and part-job rows.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val companyName: TextView = itemView.findViewById(R.id.company_name)
        val serverAddr: TextView = itemView.findViewById(R.id.server_addr)
        val msgNew: TextView = itemView.findViewById(R.id.new_msg)
        val check: ImageView = itemView.findViewById(R.id.ass_check)
        val line: View = itemView.findViewById(R.id.line)

        init {
            val context = itemView.context
            // Tints the check mark with the theme colour, so the current-account marker follows
            // the app theme.
            check.setColorFilter(context.resources.getColor(R.color.theme_bgc))
        }
    }

    /**
     * Header row built in code from a bare TextView, so it needs its size, padding and style set
     * here.
     */
    class TitleHolder(itemView: TextView) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The 15dp indent goes on the start side: the right edge in RTL layouts and the left
            // edge otherwise. The 5dp top and bottom padding is the same in both.
            if (DisplayUtil.isRTL()) {
                itemView.setPadding(0, 5.dpToPx(), 15.dpToPx(), 5.dpToPx())
            } else {
                itemView.setPadding(15.dpToPx(), 5.dpToPx(), 0, 5.dpToPx())
            }
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            itemView.setTextColor(itemView.resources.getColor(R.color.sup_fc1))
            itemView.textDirection = View.TEXT_DIRECTION_LOCALE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_associated_account_msg_list, container, false)
        titledLL = view as TitledLinearLayout
        // Falls back to false when the extra is missing or no intent is available.
        fromMsg = intent?.getBooleanExtra("fromMsg", false) ?: false
        if (fromMsg) {
            titledLL.titleTv.text = getString(R.string.msg_from_other_company)
        } else {
            titledLL.titleTv.text = getString(R.string.switch_company)
        }

        titledLL.backLL.throttleFirstClick {
            handlePhysicalBack()
        }

        // The top spacer is kept only in message mode.
        if (!fromMsg) {
            val paddingTop = view.findViewById<View>(R.id.padding_top)
            paddingTop.visibility = View.GONE
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = Adapter()

        // Waits until the bridge WebView is ready, then loads the local asset page with
        // auto=false.
        WebViewReady.listenOnUiThread(this, object : WebViewReady.CallBack {
            override fun onReady() {
                loadUrl("file:///android_asset/m3datauprage.html?auto=false")
            }
        })

        // Refreshes on every visibility change to true, so the list is rebuilt when the user
        // returns to the page and not only on creation.
        addOnVisibleListener {
            if (it) refreshDataAndView()
        }
        return view
    }

    /**
     * Rebuilds the account list synchronously and redraws it. Part jobs arrive later through a
     * callback that holds only a weak reference, so a closed fragment is not kept alive.
     */
    private fun refreshDataAndView() {
        assAccList.clear()
        // The current account goes at index 0, which the adapter treats as the first account row.
        if (!fromMsg) {
            val cur = AssociatedAccountManager.queryCur()
            cur?.let {
                assAccList.add(it.assAcc)
            }
        }
        assAccList.addAll(AssociatedAccountManager.queryAssociatedAccountOfCur())
        val adapter = recyclerView.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
        if (!fromMsg) {
            //刷新兼职列表
            PartJobManager.getPartJob(RefreshPartJobCallBack(WeakReference(this)))
        }
    }

    /**
     * Returns null until onCreateView has run. Before then titledLL is uninitialised, and reading
     * it would throw.
     */
    override fun getFakeStatus(): LifecycleFragment.FakeStatusHolder? {
        if (view != null) {
            return titledLL.fakeStatusBar
        }
        return null
    }

    /**
     * Always reports the back press as handled. On the pad layout the fragment asks its root to
     * remove it; otherwise the whole activity finishes.
     */
    override fun handlePhysicalBack(): Boolean {
        if (super.handlePhysicalBack()) return true
        if (activity is PadMainActivity) {
            onRootRemoveNotifier?.onRemove(0, 0, null)
        } else {
            activity?.finish()
        }
        return true
    }

    override fun getScreenShotPageTitle(): String {
        return titledLL.titleTv.text.toString()
    }

    /**
     * Type constants: 0 is the account title, 1 an account, 2 the part-job title, 3 a part job.
     */
    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var TYPE_ASS_ACC_TITLE = 0
        private val TYPE_ASS_ACC = 1
        private val TYPE_PART_JOB_TITLE = 2
        private val TYPE_PART_JOB = 3

        /**
         * Shows the error message, parsed as HTML, in a toast, or the generic login-failure string
         * when there is no message. API 24 and above use the legacy HTML mode.
         */
        fun showTipErrorMessage(errorCode: CMPErrorCode?) {
            var message = errorCode?.message
            toast(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(
                                message ?: resources.getString(R.string.login_fail),
                                Html.FROM_HTML_MODE_LEGACY
                        )
                    else {
                        Html.fromHtml(
                                message ?: resources.getString(R.string.login_fail)
                        )
                    })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_ASS_ACC_TITLE) {
                val textView = TextView(activity)
                TitleHolder(textView)
            } else if (viewType == TYPE_ASS_ACC) {
                val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_associated_account_msg, parent, false)
                Holder(inflate)
            } else
                if (viewType == TYPE_PART_JOB_TITLE) {
                    val textView = TextView(activity)
                    TitleHolder(textView)
                } else {
                    val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_associated_account_msg, parent, false)
                    Holder(inflate)
                }


        }

        /**
         * Adds one header for accounts (only outside message mode, when accounts exist) and one
         * for part jobs when any exist. Example: 2 accounts and 3 part jobs give 2+3+1+1 = 7 rows.
         */
        override fun getItemCount(): Int {
            return assAccList.size + partJobList.size + (if (!fromMsg && assAccList.size > 0) 1 else 0) + (if (partJobList.size <= 0) 0 else 1)
        }

        /**
         * With 2 accounts and 3 part jobs: position 0 is the account title, 1–2 are accounts, 3 is
         * the part-job title, and 4–6 are part jobs. With no accounts: 0 is the part-job title and
         * 1 onward are part jobs.
         */
        override fun getItemViewType(position: Int): Int {
            if (fromMsg) {
                return TYPE_ASS_ACC
            } else {
                if (assAccList.size == 0) {//本身只有兼职
                    return if (position == 0) {
                        TYPE_PART_JOB_TITLE
                    } else TYPE_PART_JOB
                }
                if (position == 0) {
                    return TYPE_ASS_ACC_TITLE
                }
                val assListCount = assAccList.size
                if (1 <= position && assListCount >= position) {
                    return TYPE_ASS_ACC
                }
                if (position == assAccList.size + 1) {
                    return TYPE_PART_JOB_TITLE
                }
                return TYPE_PART_JOB
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == TYPE_ASS_ACC_TITLE) {
                (holder as? TitleHolder)?.itemView?.let {
                    (it as? TextView)?.run {
                        text = getString(R.string.list_ass_acc_title)
                    }
                }
            } else if (viewType == TYPE_ASS_ACC) {
                // Skips the title row at position 0 outside message mode, so position 1 reads
                // assAccList[0].
                val pos = if (!fromMsg) position - 1 else position
                val item = assAccList[pos]
                (holder as? Holder)?.run {
                    // Only the first account row is affected. Outside message mode that row holds
                    // the current account.
                    companyName.text = if (partJobList.size > 0 && position == if (!fromMsg) 1 else 0) {
                        //如果有兼职存在 把原单位名称做替换
                        item.companyShortName
                    } else {
                        item.originShortName
                    }
                    serverAddr.visibility = if (fromMsg) View.GONE else View.VISIBLE
                    serverAddr.text = "${item.schema}://${item.ip}:${item.port}"
                    msgNew.visibility = if (fromMsg && AccountMsgManager.assHasNew(item)) View.VISIBLE else View.GONE
                    check.visibility = if (isCur(item)) View.VISIBLE else View.GONE
                    // Hides the divider under the last account, so the final row has no separator.
                    line.setVisibility(if (pos >= assAccList.size - 1) View.GONE else View.VISIBLE)
                }

                // Switching is a chain: register VPN listeners, set the target VPN, then switch
                // either at once or after the VPN logout and login finish.
                holder.itemView.throttleFirstClick {
                    if (isCur(item)) return@throttleFirstClick
                    //切换单位
                    val serverInfo = ServerInfoManager.getServerInfo(item.pKey)
                    val serverVPN = GarsaDexVPNUtils.getInstance().getVPN(serverInfo.serverID, activity)
                    // Runs when the old VPN session logs out. If the target server has VPN
                    // settings, it starts the new VPN login, which ends in loginlistener;
                    // otherwise it switches on the UI thread.
                    var logoutListener: SFLogoutListener? = SFLogoutListener { type, msg ->
                        val isSetVPN = GarsaDexVPNUtils.getInstance().isSetVPN
                        if (isSetVPN) GarsaDexVPNUtils.getInstance().loginVPN(null, null, null)
                        else {
                            activity!!.runOnUiThread {
                                checkAndSwitchServer(item)
                            }
                        }
                    }
                    var loginlistener: SFAuthResultListener? = object : SFAuthResultListener {
                        // On failure, clears the listeners and VPN info, then reconnects to the
                        // VPN of the server that is still current, so the user stays where they
                        // were.
                        override fun onAuthFailed(msg: SFBaseMessage?) {
                            GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, activity!!.resources.getString(R.string.vpn_change_count_fail) + msg!!.mErrStr)
                            SFUemSDK.getInstance().unregisterLogoutListener(logoutListener)
                            GarsaDexVPNUtils.getInstance().setLoginCallBack(null)
                            activity!!.runOnUiThread {
                                //登陆失败，使用原VPN账号重新连接
                                GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null)
                                GarsaDexVPNUtils.getInstance().reconnectToCurrentVPN(ServerInfoManager.getServerInfo().serverID, activity)
                            }
                        }

                        override fun onAuthSuccess(message: SFBaseMessage?) {
                            SFUemSDK.getInstance().unregisterLogoutListener(logoutListener)
                            GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, null)
                            GarsaDexVPNUtils.getInstance().setLoginCallBack(null)
                            activity!!.runOnUiThread {
                                checkAndSwitchServer(item)
                            }
                        }

                        // More authentication steps are needed. Only the logout listener is
                        // dropped; the login callback stays set for the final result.
                        override fun onAuthProgress(nextAuthType: SFAuthType?, message: SFBaseMessage?) {
                            SFUemSDK.getInstance().unregisterLogoutListener(logoutListener)
                            GarsaDexVPNUtils.getInstance().needCheckEnv(nextAuthType, message, activity)
                        }
                    }
                    GarsaDexVPNUtils.getInstance().registVPNLogout(logoutListener)
                    GarsaDexVPNUtils.getInstance().setLoginCallBack(loginlistener)
                    // Loads the target server's VPN address and credentials, or clears them when
                    // it has none. needChangeVPN then compares this state with the current one.
                    if (serverVPN != null) {
                        GarsaDexVPNUtils.getInstance()
                                .setVPNInfo(serverVPN.urlVPN, serverVPN.userNameVPN, serverVPN.pwVPN)
                    } else {
                        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null)
                    }
                    // When no VPN change is needed, the listeners are left registered and the
                    // switch starts directly.
                    if (!GarsaDexVPNUtils.getInstance().needChangeVPN(activity, loginlistener)) {
                        checkAndSwitchServer(item)
                    }
                }
            } else if (viewType == TYPE_PART_JOB_TITLE) {
                (holder as? TitleHolder)?.itemView?.let {
                    (it as? TextView)?.run {
                        text = getString(R.string.list_part_job_title)
                    }
                }
            } else {
                // Subtracts the account rows and both headers, or one header when there are no
                // accounts. With 2 accounts, position 4 maps to partJobList[0]; with none,
                // position 1 does.
                val item = partJobList[position - assAccList.size - (if (assAccList.size > 0) 2 else 1)]
                (holder as? Holder)?.run {
                    companyName.text = item.shortName
                    msgNew.visibility = View.GONE
                    check.visibility = if (isCur(item)) View.VISIBLE else View.GONE
                    // Uses the same index as the item lookup, so the divider is hidden on the last
                    // part job.
                    line.setVisibility(if (position - assAccList.size - (if (assAccList.size > 0) 2 else 1) >= partJobList.size - 1) View.GONE else View.VISIBLE)
                }

                holder.itemView.throttleFirstClick(listener = PartJobItemClick(WeakReference(this@AssMsgListFragment), item))
            }
        }

        /**
         * Checks that the target address answers before switching. The result arrives in
         * VerifyInUseResultCallback.
         */
        fun checkAndSwitchServer(item: AssociatedAccount) {
            if (dialog == null) {
                dialog = CMPDialogUtile.showProgressDialog(activity, getString(R.string.switching_company_hint), false)
            }
            dialog?.safetyShow()
            val serverInfo = ServerInfoManager.getServerInfo(item.pKey)
            ServerSiteCheckUtil.Params().apply {
                context = activity
                // A single candidate URL, built the same way as the address shown in the row.
                urls = arrayOf("${item.schema}://${item.ip}:${item.port}")
                serverInfo?.contextPath?.let {
                    contextPath = it
                }

                verifyInUseResult = VerifyInUseResultCallback(WeakReference(this@AssMsgListFragment), item, serverInfo)
            }.let {
                // When the server has an org code, the address is first resolved through that
                // code, and the prepared params are passed on to the callback. Otherwise the
                // stored address is verified directly.
                if (!serverInfo.orgCode.isNullOrEmpty()) {
                    LoginUtile(activity).getServerByOrgCode(serverInfo.orgCode,
                            CheckAndSwitchServerCallback(WeakReference(this@AssMsgListFragment), it))
                } else {
                    ServerSiteCheckUtil.verifyServerInUse(it)
                }
            }
        }

        /**
         * Tears down the session of the old server (chat logout, pending HTTP requests) and stores
         * the merged server info. Page-level work is left to DoAfterCallBack once the WebView is
         * ready.
         */
        fun doAfter(resultServer: ServerInfo, cur: ServerInfo, item: AssociatedAccount) {
            CMPCheckUpdate.clearOptionalUpdateFlag()
            CMPChatPlugin.doLogoutThings(activity, true)
            AssociatedAccountManager.upDateCurReceiveTime()
            ServerInfoManager.setServerInfo(ServerSiteCheckUtil.getUpdateServerInfo(cur, resultServer))
            LanguageUtil.reFreshLocalServerIntersectionLanguages(LanguageUtil.getServerLanguageList())
            OkHttpRequestUtil.cancelRequest()

            // Tells the callback whether the account has a non-blank phone number.
            var hasPhone = !item.phoneNumber.isNullOrBlank()
            WebViewReady.listenOnUiThread(this@AssMsgListFragment,
                    DoAfterCallBack(
                            WeakReference(this@AssMsgListFragment)
                            , cur, hasPhone, item, resultServer))
        }
    }

    /**
     * Fills the invisible container with the bridge WebView at full size. If the fragment has no
     * view yet, the WebView is not attached.
     */
    override fun createViews() {
        appView.view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        val invisibleWebView: FrameLayout? = view?.findViewById<View>(R.id.invisible_webview) as? FrameLayout
        invisibleWebView?.addView(appView.view)
    }

    /**
     * Clears the task and opens the login screen without animation, with auto-login off. If the
     * activity is gone, only the session flag is reset.
     */
    fun toLoginActivity(showVerify: Boolean, requestDeviceBind: Boolean = false) {
        val intent = Intent()
        activity?.also { a ->
            CMPChatPlugin.doLogoutThings(a, true)
            intent.setClass(a, LoginActivity::class.java)
            intent.putExtra("requestDeviceBind", requestDeviceBind)
            intent.putExtra("autoLogin", false)
            intent.putExtra("showVerify", showVerify)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            a.overridePendingTransition(0, 0)
        }
        HandlerCommonErrorUtile.ignoreSessionValid = false
    }

    /**
     * Saves the part-job flag as the strings "true" or "false" under show_rp, then runs the
     * privacy check before opening the main screen.
     */
    fun toMainActivity(partJob: Boolean) {
        dialog?.safetyDismiss()
        LocalDataUtile.saveDataForKey("show_rp", if (partJob) "true" else "false", true, false)
        PrivacyProtectionCheckUtil.showPrivacyProtectionCheck(activity, true, null, object : SimpleCallBack() {
            override fun onSuccess() {
                val intent = Intent()
                intent.putExtra("fromPartJobSwitch", partJob)
                AssociatedAccountManager.reset()
                // Chooses the pad or phone main activity from the layout, and clears the task so
                // the old server's screens are not left in the back stack.
                if (FeatureSupportControl.isPadLayout(context)) {
                    intent.setClass(activity!!, PadMainActivity::class.java)
                } else {
                    intent.setClass(activity!!, MainActivity::class.java)
                }
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                activity?.overridePendingTransition(0, 0)
            }

            override fun onFailed() {
                CMPIntentUtil.toLoginActivity(activity)
            }
        })
        // Reset as soon as the privacy check is started; this does not wait for its callbacks.
        HandlerCommonErrorUtile.ignoreSessionValid = false
    }

    /**
     * An account is current only when both the server id and the user id match the stored ones.
     */
    fun isCur(assAcc: AssociatedAccount): Boolean {
        //是否为当前账号
        return (assAcc.serverId == ServerInfoManager.getServerInfo().serverID && assAcc.userId == CMPUserInfoManager.getUserInfo().userID)
    }

    fun isCur(partJob: PartJobManager.PartJob): Boolean {
        // Compares as strings, because orgAccountId is converted with toString() before it is
        // matched against accountID.
        return partJob.orgAccountId.toString() == CMPUserInfoManager.getUserInfo().accountID
    }
}
