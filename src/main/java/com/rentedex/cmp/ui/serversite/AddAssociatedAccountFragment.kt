/*
 * Lets a user add or edit an associated account on another server. The form takes an address,
 * port, login name, password and note, and can be filled from a QR scan or paired with VPN
 * settings. A save click builds a fresh AssociatedAccount from the fields and the identifiers of
 * assAcc, then checks the port. GarsaDexVPNUtils may switch the VPN first and resume through
 * onAuthSuccess or onLogout; otherwise the click calls verifyAccount directly. From there
 * saveServerInfo checks the server, verifyUserNamePassword posts the login, and VerifyLoginHandler
 * reads this fragment's flags, addedServer, dialog and VPN fields.
 */
package com.rentedex.cmp.ui.serversite

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

import com.garsadex.sdk.SFUemSDK
import com.garsadex.sdk.base.SFAuthResultListener
import com.garsadex.sdk.base.SFAuthType
import com.garsadex.sdk.base.SFBaseMessage
import com.garsadex.sdk.base.SFLogoutListener
import com.garsadex.sdk.base.SFLogoutType
import com.rentedex.cmp.R
import com.rentedex.cmp.common.base.LifecycleFragment
import com.rentedex.cmp.common.extentions.replaceBlank
import com.rentedex.cmp.common.extentions.safetyDismiss
import com.rentedex.cmp.common.extentions.throttleFirstClick
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles
import com.rentedex.cmp.common.utils.DeviceUtils
import com.rentedex.cmp.common.utils.FullScreenKeyBoardResizeHelper
import com.rentedex.cmp.common.utils.LogUtils
import com.rentedex.cmp.common.utils.ServerCheckUtil
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout
import com.rentedex.cmp.lib_http.utile.M3UrlUtile
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.`object`.ServerInfoRealmObject
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil
import com.rentedex.cmp.m3_base.view.DiffuseView
import com.rentedex.cmp.plugins.barcode.HmsScanActivity
import com.rentedex.cmp.ui.VPNAddActivity
import com.rentedex.cmp.ui.main.PadMainActivity
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.cmp.view.ClearAbleEditText
import com.rentedex.cmp.vpn.GarsaDexVPNUtils
import com.rentedex.uc.AppContext

import org.json.JSONException
import org.json.JSONObject

class AddAssociatedAccountFragment : LifecycleFragment(), SFAuthResultListener, SFLogoutListener {
    /**
     * Set by every save click; the VPN callbacks re-run verifyAccount on it, and
     * VerifyLoginHandler reads its serverId, so a save click must assign it before those callbacks
     * fire.
     */
    lateinit var bean: AssociatedAccount
    /**
     * Progress dialog created lazily and reused by verifyAccount and verifyUserNamePassword; the
     * error paths and VerifyLoginHandler dismiss it.
     */
    var dialog: Dialog? = null
    private lateinit var etUrl: ClearAbleEditText
    private lateinit var etPort: ClearAbleEditText
    private lateinit var etUserName: ClearAbleEditText
    private lateinit var etPwd: ClearAbleEditText
    private lateinit var etHint: ClearAbleEditText
    private lateinit var scroll: ScrollView
    private lateinit var scrollContainer: LinearLayout
    private lateinit var btnOK: Button
    private lateinit var titledLL: TitledLinearLayout
    private lateinit var rlConver: RelativeLayout
    private lateinit var noSetVPNLL: LinearLayout
    private lateinit var setVPNLL: LinearLayout

    /**
     * True only when the screen opened with an "assAcc" extra; VerifyLoginHandler uses it to
     * choose between modifying and adding the account.
     */
    private var isUpdate = false
    /**
     * Server record from the last successful server check; it supplies the version for the login
     * URL and is stored or merged by VerifyLoginHandler.
     */
    var addedServer: ServerInfoRealmObject? = null
    /**
     * The three change flags are reset on each save click and read by VerifyLoginHandler to decide
     * whether to rewrite server info and reset lastGetMessageTime.
     */
    var userChange = false
    var serverChange = false
    var serverIpChange = false

    /**
     * titledLL is assigned in onCreateView, so the status bar holder is only available once the
     * view exists.
     */
    override fun getFakeStatus(): FakeStatusHolder? {
        if (view != null) {
            return titledLL.fakeStatusBar
        }
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        CMPStatusBarUtiles.setStatusBarBackgroundColor(activity, R.color.white_bg)
        val view = inflater.inflate(
            R.layout.activity_associated_account_add, container, false)
        view.apply {
            // Both VPN rows open the same VPN screen with request code 1002, and onActivityResult
            // only accepts it when the result code is also 1002.
            noSetVPNLL = findViewById<View>(R.id.advance_set).findViewById<LinearLayout>(R.id.btn_vpn_not_set)
            noSetVPNLL.setOnClickListener {
                startActivityForResult(Intent(activity, VPNAddActivity::class.java), 1002)
            }

            setVPNLL = findViewById<View>(R.id.advance_set).findViewById<LinearLayout>(R.id.btn_vpn_is_set)
            setVPNLL.setOnClickListener {
                startActivityForResult(Intent(activity, VPNAddActivity::class.java), 1002)
            }

            // The keyboard resize helper is attached only when this fragment is not nested inside
            // a parent fragment.
            if (parentFragment == null) {
                FullScreenKeyBoardResizeHelper.assistRoot(view, !CMPStatusBarUtiles.isFullScreen(activity))
            }
            // The inflated root must be a TitledLinearLayout, or this cast throws.
            titledLL = this as TitledLinearLayout
            titledLL.backLL.throttleFirstClick {
                handlePhysicalBack()
            }
            etUrl = findViewById<ClearAbleEditText>(R.id.et_server_set_url)
            etPort = findViewById<ClearAbleEditText>(R.id.et_server_set_port)
            etUserName = findViewById<ClearAbleEditText>(R.id.et_server_set_user_name)
            etPwd = findViewById<ClearAbleEditText>(R.id.et_server_set_pwd)
            etHint = findViewById<ClearAbleEditText>(R.id.et_server_set_hint)
            scroll = findViewById(R.id.ass_scroll)
            scrollContainer = findViewById<LinearLayout>(R.id.scroll_container)
            btnOK = findViewById(R.id.btn_server_set_save)
            val bm: Drawable? = resources.getDrawable(R.drawable.btn_login)
            bm?.setColorFilter(resources.getColor(R.color.theme_bgc), android.graphics.PorterDuff.Mode.SRC_ATOP)
            btnOK.background = bm
            val btnDelete = findViewById<Button>(R.id.btn_server_set_delete)
            rlConver = findViewById(R.id.rl_conver_right)
            // Each required field re-runs handleOk after every edit; the note field is optional,
            // so it is not watched.
            etUrl.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    handleOk()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            etPort.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    handleOk()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            etUserName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    handleOk()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            etPwd.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    handleOk()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Sets the initial button state before any text is typed.
            handleOk()

            // The 2000 ms throttle drops repeated taps while a verification is still running.
            btnOK.throttleFirstClick(interval = 2000) {
                serverChange = false
                serverIpChange = false
                userChange = false
                // A new object is built on every click. Typed values come from the inputs, and
                // identity fields come from assAcc, which is empty in add mode and the passed
                // account in edit mode.
                bean = AssociatedAccount()
                val associatedAccount = bean
                // replaceBlank is applied to port and address, login name and password are only
                // trimmed at the ends, and the note loses its line breaks.
                associatedAccount.port = replaceBlank(etPort.text.toString())
                associatedAccount.ip = replaceBlank(etUrl.text.toString())
                associatedAccount.loginName = etUserName.text.toString().trim()
                associatedAccount.password = etPwd.text.toString().trim()
                associatedAccount.desc = etHint.text.toString().replace("\\n|\\r".toRegex(), "")
                associatedAccount.fromAssAcc = assAcc.fromAssAcc
                associatedAccount.serverId = assAcc.serverId
                associatedAccount.companyShortName=assAcc.companyShortName
                associatedAccount.originShortName=assAcc.originShortName
                associatedAccount.userId=assAcc.userId
                associatedAccount.schema=assAcc.schema
                associatedAccount.groupId=assAcc.groupId
                associatedAccount.id=assAcc.id
                associatedAccount.lastGetMessageTime=assAcc.lastGetMessageTime
                // The port must be 1 to 5 digits: "8080" passes, while "", "80a" and "123456" show
                // server_no_port and stop the save.
                if (associatedAccount.port?.matches(Regex("\\d{1,5}")) != true) {
                    toast(R.string.server_no_port)
                    return@throttleFirstClick
                }
                // A low port only warns: "443" shows dangerous_port, but saving continues.
                if (associatedAccount.port != null) {
                    if (associatedAccount.port.toInt() < 8000) {
                        Toast.makeText(activity, activity?.getString(R.string.dangerous_port), Toast.LENGTH_LONG).show()
                    }
                }
                // The callbacks are registered before needChangeVPN. When it returns true, the
                // flow resumes later from onAuthSuccess or onLogout, which both call
                // verifyAccount(bean).
                GarsaDexVPNUtils.getInstance().registVPNLogout(this@AddAssociatedAccountFragment)
                GarsaDexVPNUtils.getInstance().setLoginCallBack(this@AddAssociatedAccountFragment)
                if (!GarsaDexVPNUtils.getInstance().needChangeVPN(activity, this@AddAssociatedAccountFragment)) {
                    verifyAccount(associatedAccount)
                }
            }
            // Tapping the animated view starts the scanner with request code 1000.
            val diffuseView = findViewById<DiffuseView>(R.id.diffuseView)
            diffuseView.start()
            diffuseView.throttleFirstClick {
                startActivityForResult(
                    Intent(activity, HmsScanActivity::class.java),
                    1000
                )
            }
            // Scrolls to the bottom so the note field stays visible above the keyboard.
            etHint.setOnClickListener {
                scroll.smoothScrollTo(0, scrollContainer.height)
            }

            // Clears the VPN info held by the singleton so earlier settings are not carried over;
            // the edit branch below reloads the stored entry.
            GarsaDexVPNUtils.getInstance().setVPNInfo(null,null,null)
            toggleVPNSetButton(false)

            // The presence of the "assAcc" extra is what switches the screen into edit mode.
            val ass = intent?.extras?.getSerializable("assAcc") as? AssociatedAccount
            if (ass != null) {
                isUpdate = true
                assAcc = ass
                etUrl.setText(assAcc.ip)
                etPort.setText(assAcc.port)
                etUserName.setText(assAcc.loginName)
                etPwd.setText(assAcc.password)
                etHint.setText(assAcc.desc)
                btnDelete.visibility = View.VISIBLE
                titledLL.titleTv.text=getString(R.string.edit_ass_acc)
                // The delete button is shown and wired only in edit mode.
                btnDelete.throttleFirstClick(action = deleteClickAction(ass, btnDelete))

                // The VPN stored under this account's serverId, if any, fills the VPN fields and
                // the singleton and marks the VPN row as set.
                val vpn = GarsaDexVPNUtils.getInstance().getVPN(assAcc.serverId,activity)
                if(vpn!=null) {
                    urlVPN = vpn.urlVPN
                    userNameVPN = vpn.userNameVPN
                    pwVPN = vpn.pwVPN
                    GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN)
                    toggleVPNSetButton(true)
                }else{
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null,null,null)
                    toggleVPNSetButton(false)
                }

            } else {
                isUpdate = false
                titledLL.titleTv.text=getString(R.string.add_ass_acc)
            }
            GarsaDexVPNUtils.getInstance().setLoginCallBack(this@AddAssociatedAccountFragment)
            GarsaDexVPNUtils.getInstance().registVPNLogout(this@AddAssociatedAccountFragment)
        }
        return view
    }

    /**
     * Exactly one of the two VPN rows is visible at any time.
     */
    private fun toggleVPNSetButton(isSet:Boolean){
        if(isSet){
            noSetVPNLL.visibility=View.GONE
            setVPNLL.visibility=View.VISIBLE
        }else{
            noSetVPNLL.visibility=View.VISIBLE
            setVPNLL.visibility=View.GONE
        }
    }

    /**
     * The cover view is hidden while the keyboard shows. It is restored only when there is no
     * "assAcc" extra, so in edit mode it stays hidden.
     */
    override fun onKeyBoardChange(isShow: Boolean, keyboardHeight: Int) {
        super.onKeyBoardChange(isShow, keyboardHeight)
        if (isShow) {
            (activity as? CMPBaseActivity)?.hideRobortButton()
            rlConver.visibility = View.GONE
            if (etHint.isFocused) {
                scroll.smoothScrollTo(0, scrollContainer.height)
            }
        } else {
            (activity as? CMPBaseActivity)?.showRobortButton()
            // The run block executes only when the extra is missing or is not an
            // AssociatedAccount.
            intent?.extras?.getSerializable("assAcc") as? AssociatedAccount ?: kotlin.run {
                rlConver.visibility = View.VISIBLE
            }
        }
    }

    override fun getScreenShotPageTitle(): String {
        return titledLL.titleTv.text.toString()
    }

    /**
     * The base class gets the first chance to consume back; otherwise finish runs and back is
     * always reported as handled.
     */
    override fun handlePhysicalBack(): Boolean {
        if (super.handlePhysicalBack()) {
            return true
        }
        finish()
        return true
    }

    /**
     * Holds the account being edited, or an empty one in add mode; save clicks copy its
     * identifiers and saveServerInfo uses its pKey as the server key to update.
     */
    var assAcc = AssociatedAccount()
    /**
     * Filled from the stored VPN or from the VPN screen result; VerifyLoginHandler saves the VPN
     * only when all three are non-null and deletes it otherwise.
     */
    var urlVPN:String?=null
    var userNameVPN:String?=null
    var pwVPN:String?=null

    private fun isInfoChange(): Boolean {
        var isParamsNull = false
        if (intent?.extras?.getSerializable("assAcc") as? AssociatedAccount == null
            && (etUrl.text.toString() != null
                    || etPort.text.toString() != null
                    || etHint.text.toString() != null)
        ) {
            isParamsNull = true
        }

        if (isParamsNull) {
            return true
        }
        val serverInfoRealmObject = ServerInfoManager.getServerInfo()
        serverInfoRealmObject?.run {
            if (serverurl != etUrl.text.toString() + ":" + etPort.text.toString() || (hint != null && hint != etHint.text.toString())) {
                return true
            }
            val vpn = GarsaDexVPNUtils.getInstance().getVPN(this.serverID,activity)
            if (vpn != null) {
                return vpn.urlVPN != GarsaDexVPNUtils.getInstance().urlVPN
                        || vpn.userNameVPN != GarsaDexVPNUtils.getInstance().userNameVPN
                        || vpn.pwVPN != GarsaDexVPNUtils.getInstance().pwVPN
            }
            return GarsaDexVPNUtils.getInstance().isSetVPN
        }
        return false
    }

    /**
     * The discard prompt appears only in edit mode, when isInfoChange reports a change, and when
     * the call does not come from a successful save (fromButton true). Index 1 is the second
     * button, common_sure. On PadMainActivity the page is removed through onRootRemoveNotifier
     * instead of finishing the activity.
     */
    fun finish(fromButton: Boolean = false) {
        val ass = intent?.extras?.getSerializable("assAcc") as? AssociatedAccount
        if (isInfoChange() && ass != null && !fromButton) {
            CMPDialogUtile.showAlertView(activity, CMPDialogEntity().apply {
                message = getString(R.string.server_back_hint)
                buttonTitles = mutableListOf(
                    activity!!.getString(R.string.common_cancel),
                    activity!!.getString(R.string.common_sure)
                )
            }, object : CMPDialogUtil.DilagOnClickButton {
                override fun dismiss() {
                }

                override fun buttonOnClick(dialog: Dialog?, index: Int) {
                    if (index == 1) {
                        if (activity is PadMainActivity) {
                            (onRootRemoveNotifier)?.onRemove(0, 0, null)
                        } else {
                            activity?.finish()
                        }
                    }
                }
            })
        } else {
            if (activity is PadMainActivity) {
                (onRootRemoveNotifier)?.onRemove(0, 0, null)
            } else {
                activity?.finish()
            }
        }

    }

    /**
     * Detaches the SDK logout and auth listeners while paused; the next save click registers them
     * again through GarsaDexVPNUtils.
     */
    override fun onPause() {
        super.onPause()
        SFUemSDK.getInstance().unregisterLogoutListener(this@AddAssociatedAccountFragment)
        SFUemSDK.getInstance().setAuthResultListener(null)
    }

    /**
     * The button is enabled only when address, port, login name and password are all non-empty.
     * Whitespace-only input still enables it, and verifyAccount then rejects blanks.
     */
    private fun handleOk() {
        btnOK.isEnabled = !(etUrl.text.isEmpty()
                || etPort.text.isEmpty()
                || etUserName.text.isEmpty()
                || etPwd.text.isEmpty())
    }

    /**
     * The checks run in a fixed order (address, port, login name, password, IP format), and the
     * first one that fails decides the toast. If all pass, the dialog is shown and the address is
     * turned into candidate URLs.
     */
    private fun verifyAccount(associatedAccount: AssociatedAccount) {
        when {
            associatedAccount.ip.isNullOrBlank() -> {
                toast(R.string.server_no_address)
                return
            }
            associatedAccount.port.isNullOrBlank() -> {
                toast(R.string.server_no_port)
                return
            }
            associatedAccount.loginName.isNullOrBlank() -> {
                toast(R.string.server_hint_user_name)
                return
            }
            associatedAccount.password.isNullOrBlank() -> {
                toast(R.string.server_hint_user_pwd)
                return
            }
        }
        if (!ServerCheckUtil.isIp(associatedAccount.ip)) {
            toast(R.string.server_url_format_error)
            return
        }
        if (dialog == null) {
            dialog = CMPDialogUtile.showProgressDialog(activity)
        }
        if (dialog?.isShowing != true) {
            dialog?.show()
        }
        var https = ""
        var http = ""
        if (associatedAccount.ip != null && !associatedAccount.ip.startsWith("http://") && associatedAccount.ip != null && !associatedAccount.ip.startsWith(
                "https://"
            )
        ) {
            if (ServerCheckUtil.isIpV6(associatedAccount.ip) && associatedAccount.ip != null && !associatedAccount.ip.startsWith(
                    "["
                )
            ) {
                // The bracketed form is written back into the account, and the startsWith("[")
                // check keeps a later pass from wrapping it again.
                associatedAccount.ip = "[" + associatedAccount.ip + "]"
            }
            http = "http://" + associatedAccount.ip + ":" + associatedAccount.port
            https = "https://" + associatedAccount.ip + ":" + associatedAccount.port
            saveServerInfo(associatedAccount, isUpdate, http, https)
        } else {
            saveServerInfo(associatedAccount, isUpdate, associatedAccount.ip + ":" + associatedAccount.port)
        }
    }
    /**
     * Delegates to ServerSiteCheckUtil.verifyServer with assAcc's pKey as the update key, addType
     * "fromAssAccount", and the stored contextPath of that server when there is one.
     */
    private fun saveServerInfo(
        associatedAccount: AssociatedAccount,
        isUpdate: Boolean,
        vararg urls: String
    ) {
        val pKey = assAcc.pKey
        val params = ServerSiteCheckUtil.Params()
        params.context = activity
        params.hint = associatedAccount.desc
        params.updateServerKey = pKey
        params.addType = "fromAssAccount"
        params.urls = urls
        val serverInfo = ServerInfoManager.getServerInfo(params.updateServerKey)
        if (serverInfo?.contextPath != null) {
            params.contextPath = serverInfo.contextPath
        }
        params.verifyResult = object : ServerSiteCheckUtil.VerifyResult {
            // On success the verified scheme, host and serverID are copied into the account, the
            // change flags and addedServer are set, and the login step follows.
            override fun onSuccess(realmObject: ServerInfoRealmObject) {
                realmObject.also {
                    val verfiedServerInfo = realmObject.serverInfo
                    associatedAccount.schema = verfiedServerInfo.scheme
                    associatedAccount.ip = verfiedServerInfo.host
                    // serverChange is raised only when the verified serverID differs from the one
                    // copied from assAcc.
                    if (associatedAccount.serverId != verfiedServerInfo.serverID) {
                        serverChange = true
                    }
                    serverIpChange = true
                    addedServer = realmObject
                    associatedAccount.serverId = verfiedServerInfo.serverID
                    associatedAccount.fromAssAcc = true
                    verifyUserNamePassword(associatedAccount, isUpdate)
                }
            }

            // On failure the server's message is toasted and the progress dialog is dismissed,
            // which ends this save attempt.
            override fun onError(errorCode: Int, errorMsg: String) {
                toast(errorMsg)
                if (dialog != null) {
                    safetyDismiss(dialog!!)
                }
            }
        }
        ServerSiteCheckUtil.verifyServer(params)
    }

    /**
     * Builds the login URL from the account's scheme, host and port, plus addedServer's version,
     * plus the versioned "/api/verification/login" path.
     */
    private fun verifyUserNamePassword(associatedAccount: AssociatedAccount, isUpdate: Boolean) {
        when {
            associatedAccount.loginName.isNullOrBlank() -> {
                toast(R.string.server_hint_user_name)
                return
            }
            associatedAccount.password.isNullOrBlank() -> {
                toast(R.string.server_hint_user_pwd)
                return
            }
        }
        if (dialog == null) {
            dialog = CMPDialogUtile.showProgressDialog(activity)
        }
        if (dialog?.isShowing != true) {
            dialog?.show()
        }

        val newUrl = ServerInfoManager.getServerUrl(associatedAccount.schema, associatedAccount.ip,
            associatedAccount.port,addedServer?.serverInfo?.serverVersion?:"") + M3UrlUtile.getVersionedUrlPath(
            addedServer?.serverInfo, "/api/verification/login")

        val jsonData = JSONObject()
        try {
            // The encoded login name and password replace the plain values inside the account
            // object itself, so VerifyLoginHandler stores the encoded values.
            associatedAccount.loginName = AndroidDesUtil.encode(associatedAccount.loginName)
            associatedAccount.password =
                AndroidDesUtil.encode(associatedAccount.password)
            jsonData.put("name", associatedAccount.loginName)
            jsonData.put("password", associatedAccount.password)
            jsonData.put("client", "androidphone")
            jsonData.put("deviceCode", DeviceUtils.getUuid(AppContext.getInstance()))
            jsonData.put("timezone", DeviceUtils.getTimeZoneID())
        } catch (e: JSONException) {
            e.printStackTrace()
            LogUtils.e("拼接登录参数错误")
        }
        // Posted with a 30000 ms timeout; VerifyLoginHandler receives the account, the URL and the
        // edit flag.
        val content = jsonData.toString()
        //登录动作
        OkHttpRequestUtil.postAsync(newUrl, content, 30000, VerifyLoginHandler(this, associatedAccount, newUrl, isUpdate))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1000: 扫码返回；1002: VPN 设置返回
        if (requestCode == 1000) {
            if (data != null && data.hasExtra("SCAN_RESULT")) {
                try {
                    val result = data.getStringExtra("SCAN_RESULT")
                    val obj = JSONObject(result)
                    if (!obj.has("host")) {
                        toast(R.string.server_scan_err)
                        return
                    }
                    if (!obj.has("port")) {
                        toast(R.string.server_scan_err)
                        return
                    }
                    val address = obj.getString("host")
                    val port = obj.getString("port")
                    val desc = obj.optString("note")
                    etUrl.setText(address)
                    // Moves the cursor to the end of the scanned address.
                    etUrl.setSelection(address!!.length)
                    etPort.setText(port)
                    if (TextUtils.isEmpty(desc)) {
                        etHint.setText("")
                    } else {
                        etHint.setText(desc)
                    }
                } catch (e: Exception) {
                    toast(R.string.server_scan_err)
                }
            }
        }else if (requestCode == 1002&&resultCode==1002) {
            // A VPN result with data stores the three credentials and marks the VPN as set; a
            // result without data clears them.
            if(data!=null){
                urlVPN=data.getStringExtra("url")
                userNameVPN=data.getStringExtra("username")
                pwVPN=data.getStringExtra("pw")
                toggleVPNSetButton(true)
                GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN,userNameVPN,pwVPN)
            }else{
                toggleVPNSetButton(false)
                GarsaDexVPNUtils.getInstance().setVPNInfo(null,null,null)
            }
        }
    }

    /**
     * Closes the VPN progress dialog and shows the SDK's error string.
     */
    override fun onAuthFailed(message: SFBaseMessage?) {
        GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, message!!.mErrStr)
        LogUtils.v(message.toString())
    }

    /**
     * After VPN authentication the pending save resumes with bean, posted to the UI thread because
     * it touches views and dialogs.
     */
    override fun onAuthSuccess(message: SFBaseMessage?) {
        GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, null)
        activity!!.runOnUiThread(Runnable {
            verifyAccount(bean)
        })
    }

    /**
     * Forwards the next required auth step to the VPN helper.
     */
    override fun onAuthProgress(nextAuthType: SFAuthType?, message: SFBaseMessage?) {
        LogUtils.v(message.toString())
        GarsaDexVPNUtils.getInstance().needCheckEnv(nextAuthType, message, activity)
    }

    /**
     * On a user-initiated logout, a configured VPN logs in with the new credentials and the result
     * returns through the auth callbacks; without one, the save continues at once. Any other
     * logout type goes to the login page. The listener is removed after each logout.
     */
    override fun onLogout(type: SFLogoutType?, message: SFBaseMessage?) {
        if (type == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
            if (GarsaDexVPNUtils.getInstance().isSetVPN) {
                GarsaDexVPNUtils.getInstance().loginVPN(urlVPN,userNameVPN,pwVPN)
            } else {
                GarsaDexVPNUtils.getInstance().cancelDialog(activity as Activity, null)
                activity!!.runOnUiThread(Runnable {
                    verifyAccount(bean)
                })
            }
        } else {
            GarsaDexVPNUtils.getInstance().toLoginPage(activity)
        }
        GarsaDexVPNUtils.getInstance().unregistVPNLogout(this)
    }
}
