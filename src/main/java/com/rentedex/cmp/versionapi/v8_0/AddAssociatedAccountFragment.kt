/*
 * Lets the user add a new associated account or edit an existing one. An "assAcc" extra in the
 * host intent selects edit mode and pre-fills the form; without it the form starts empty, and a QR
 * scan can fill the host, port and note. Saving builds an AssociatedAccount from the fields and
 * may route through a VPN login first. It then checks the server address, logs in to that server
 * with encoded credentials, and stores the returned user info, the server record and the account.
 * Finally it saves or deletes the VPN settings for that server and closes. The asynchronous
 * callbacks read progress back from the fragment's fields (bean, addedServer, the change flags and
 * the shared progress dialog), so a save has to start from the OK button, which fills bean.
 */
package com.rentedex.cmp.versionapi.v8_0

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spanned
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
import com.rentedex.cmp.common.extentions.delayThenRunOnUiThread
import com.rentedex.cmp.common.extentions.replaceBlank
import com.rentedex.cmp.common.extentions.safetyDismiss
import com.rentedex.cmp.common.extentions.throttleFirstClick
import com.rentedex.cmp.common.extentions.toast
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles
import com.rentedex.cmp.common.utils.DeviceUtils
import com.rentedex.cmp.common.utils.FullScreenKeyBoardResizeHelper
import com.rentedex.cmp.common.utils.GsonUtil
import com.rentedex.cmp.common.utils.LogUtils
import com.rentedex.cmp.common.utils.ServerCheckUtil
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler
import com.rentedex.cmp.lib_http.utile.M3UrlUtile
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.ServerUserConfig
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.ServerUserEntity
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo
import com.rentedex.cmp.m3_base.db.`object`.ServerInfoRealmObject
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil
import com.rentedex.cmp.plugins.barcode.HmsScanActivity
import com.rentedex.cmp.ui.VPNAddActivity
import com.rentedex.cmp.ui.main.PadMainActivity
import com.rentedex.cmp.ui.serversite.AccountMsgManager
import com.rentedex.cmp.ui.serversite.ServerSiteCheckUtil
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile
import com.rentedex.cmp.view.ClearAbleEditText
import com.rentedex.cmp.vpn.GarsaDexVPNUtils
import com.rentedex.uc.AppContext

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is both the VPN auth listener and the logout listener, so SDK callbacks can resume
 * the save flow after a VPN login ends.
 */
class AddAssociatedAccountFragment : LifecycleFragment(), SFAuthResultListener,
        SFLogoutListener {
    lateinit var btnOK: Button
    /**
     * Holds the account received through the "assAcc" extra in edit mode. In add mode it stays a
     * fresh AssociatedAccount, so the carried fields copied into bean on save, and the pKey used
     * by saveServerInfo, come from an empty object.
     */
    private var assAcc = AssociatedAccount()                //    从上个页面传过来的
    /**
     * True in edit mode; verifyUserNamePassword uses it to choose between modifying the stored
     * account and adding a new one.
     */
    private var isUpdate = false                // 是修改，还是添加
    /**
     * Set when the verified server's ID differs from the account's previous serverId. Together
     * with userChange it makes the save stamp lastGetMessageTime with the current time.
     */
    private var serverChange = false
    /**
     * Set on every successful server check; tells the login success handler to store or replace
     * the server record.
     */
    private var serverIpChange = false
    private var userChange = false
    /**
     * Built from the form on each OK click. It is the same object passed down through
     * verifyAccount, so its serverId already holds the verified server's ID when the VPN settings
     * are saved or deleted.
     */
    var bean: AssociatedAccount? = null
    /**
     * Server record returned by the server check; its serverInfo supplies the version used to
     * build the login URL and the data stored after login.
     */
    var addedServer: ServerInfoRealmObject? = null
    private lateinit var etUrl: ClearAbleEditText
    private lateinit var etPort: ClearAbleEditText
    private lateinit var etUserName: ClearAbleEditText
    private lateinit var etPwd: ClearAbleEditText
    private lateinit var etHint: ClearAbleEditText
    private lateinit var scrollContainer: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * Progress dialog created once and then reused by verifyAccount and verifyUserNamePassword;
     * the failure and success callbacks dismiss it.
     */
    var dialog: Dialog? = null
    private var noSetVPNLL: LinearLayout? = null
    private var setVPNLL: LinearLayout? = null
    /**
     * VPN settings chosen in the VPN screen or loaded for the edited server. After a successful
     * save they are stored only when all three are non-null; otherwise the server's stored VPN is
     * deleted.
     */
    var urlVPN: String? = null
    var userNameVPN: String? = null
    var pwVPN: String? = null
    private lateinit var rlConver: RelativeLayout
    private lateinit var titledLL: TitledLinearLayout
    /**
     * Returns null until the view exists, because titledLL is only assigned in onCreateView.
     */
    override fun getFakeStatus(): LifecycleFragment.FakeStatusHolder? {
        return if (view != null) titledLL.fakeStatusBar else null
    }

    /**
     * Inflates the form and wires its listeners. In edit mode it also fills the fields and loads
     * any stored VPN for the account's server.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        CMPStatusBarUtiles.setStatusBarBackgroundColor(activity, R.color.white_bg)
        val rootView = inflater.inflate(R.layout.activity_associated_account_add_v8_0, container, false)
        // Both VPN rows live inside the advance_set view; toggleVPNSetButton keeps exactly one of
        // them visible.
        noSetVPNLL = rootView.findViewById<View>(R.id.advance_set).findViewById(R.id.btn_vpn_not_set)
        setVPNLL = rootView.findViewById<View>(R.id.advance_set).findViewById(R.id.btn_vpn_is_set)
        // Either row opens the VPN screen with request code 1002. onActivityResult reads that
        // result only when the result code is also 1002.
        noSetVPNLL!!.setOnClickListener {
            val intent = Intent(activity, VPNAddActivity::class.java)
            startActivityForResult(intent, 1002)
        }
        setVPNLL!!.setOnClickListener {
            val intent = Intent(activity, VPNAddActivity::class.java)
            startActivityForResult(intent, 1002)
        }
        //软键盘监听，软键盘弹出位置不遮挡输入框
        if (parentFragment == null) {
            // The keyboard resize help is applied only when this fragment is not nested inside
            // another fragment.
            FullScreenKeyBoardResizeHelper.assistRoot(rootView, !CMPStatusBarUtiles.isFullScreen(activity))
        }
        // The layout's root must be a TitledLinearLayout, or this cast throws.
        titledLL = rootView as TitledLinearLayout
        titledLL.run {
            backLL.throttleFirstClick {
                handlePhysicalBack()
            }
        }
        etUrl = rootView.findViewById(R.id.et_server_set_url)
        etPort = rootView.findViewById(R.id.et_server_set_port)
        etUserName = rootView.findViewById(R.id.et_server_set_user_name)
        etPwd = rootView.findViewById(R.id.et_server_set_pwd)
        etHint = rootView.findViewById(R.id.et_server_set_hint)
        scroll = rootView.findViewById(R.id.ass_scroll)
        scrollContainer = rootView.findViewById(R.id.scroll_container)
        val blue = resources.getColor(R.color.theme_bgc)
        btnOK = rootView.findViewById(R.id.btn_server_set_save)
        val ok = resources.getDrawable(R.drawable.btn_login)
        // Tints the save button drawable with the theme colour; SRC_ATOP keeps the drawable's own
        // shape and alpha.
        ok.setColorFilter(blue, PorterDuff.Mode.SRC_ATOP)
        btnOK.background = ok
        val btnDelete = rootView.findViewById<Button>(R.id.btn_server_set_delete)
        rlConver = rootView.findViewById(R.id.rl_conver_right)
        rlConver.throttleFirstClick{
            // The scanner result comes back under request code 1000 and is parsed as JSON in
            // onActivityResult.
            val scanIntent = Intent(activity, HmsScanActivity::class.java)
            startActivityForResult(scanIntent, 1000)
        }
        //监听每个编辑框
        etUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                handleOk()
            }
        })
        etPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                handleOk()
            }
        })
        etUserName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                handleOk()
            }
        })
        etPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                handleOk()
            }
        })

        // Initial check so the button starts disabled while the required fields are empty; the
        // edit-mode setText calls below fire the watchers again.
        handleOk()
        // Save handler, throttled with a 500 argument. It resets the change flags, builds a new
        // bean from the form plus the carried fields of assAcc, then either verifies at once or
        // hands over to the VPN flow.
        btnOK.throttleFirstClick (500){
            serverChange = false
            serverIpChange = false
            userChange = false
            bean = AssociatedAccount()
            bean?.port = etPort.text.toString().replaceBlank()
            bean?.ip = etUrl.text.toString().replaceBlank()
            // Trims every leading and trailing character at or below a space, which removes
            // control characters as well as spaces.
            bean?.loginName = etUserName.text.toString().trim { it <= ' ' }
            bean?.password = etPwd.text.toString().trim { it <= ' ' }
            // Removes line breaks from the note; for example "main\r\nsite" becomes "mainsite".
            bean?.desc = etHint.text.toString().replace("\\n|\\r".toRegex(), "")
            bean?.fromAssAcc = assAcc.fromAssAcc
            bean?.serverId = assAcc.serverId
            bean?.companyShortName = assAcc.companyShortName
            bean?.originShortName = assAcc.originShortName
            bean?.userId = assAcc.userId
            bean?.schema = assAcc.schema
            bean?.groupId = assAcc.groupId
            bean?.id = assAcc.id
            bean?.lastGetMessageTime = assAcc.lastGetMessageTime
            // Registering the logout and login callbacks before needChangeVPN lets the VPN
            // callbacks further down resume with bean.
            GarsaDexVPNUtils.getInstance().registVPNLogout(this)
            GarsaDexVPNUtils.getInstance().setLoginCallBack(this)
            // The port must be one to five digits. "8080" passes, while "80a" or an empty field
            // shows the no-port toast and stops. "99999" still passes, because only the digit
            // count is checked.
            if (bean?.port?.matches(Regex("\\d{1,5}")) != true) {
                toast(R.string.server_no_port)
                return@throttleFirstClick
            }
            // Ports below 8000 only warn: for example, "443" shows the long toast and the save
            // continues.
            if (bean?.port != null && Integer.parseInt(bean?.port!!) < 8000) {
                Toast.makeText(activity,activity?.getString(R.string.dangerous_port), Toast.LENGTH_LONG).show()
            }
            // When needChangeVPN returns true, verifyAccount is not called here; onAuthSuccess and
            // onLogout are the places that call it with bean.
            if (!GarsaDexVPNUtils.getInstance().needChangeVPN(activity, this)) {
                verifyAccount(bean!!)
            }
        }
        etHint.setOnClickListener {
            // 输入备注后，显示到输入框上方
            scroll.smoothScrollTo(0, scrollContainer.height)
        }

        // Starts with no VPN info in the shared singleton; the edit-mode branch below reloads it
        // from the stored VPN of the account's server.
        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null)
        toggleVPNSetButton(false)
        val extras = intent?.extras
        // This local shadows the field and is copied into it only when the extra is present.
        val assAcc = extras?.getSerializable("assAcc") as? AssociatedAccount
        if (assAcc != null) { //修改
            isUpdate = true
            this.assAcc = assAcc
            etUrl.setText(this.assAcc.ip)
            etPort.setText(this.assAcc.port)
            etUserName.setText(this.assAcc.loginName)
            etPwd.setText(this.assAcc.password)
            etHint.setText(this.assAcc.desc)
            // The delete button is made visible and wired only in this edit-mode branch.
            btnDelete.visibility = View.VISIBLE
            titledLL.titleTv.text = getString(R.string.edit_ass_acc)
            btnDelete.throttleFirstClick(onClick = onDeleteAccountClick(this, btnDelete))
            // Stored VPN settings are looked up by the edited account's serverId and pushed into
            // the shared singleton, which isInfoChange later compares against.
            val vpn = GarsaDexVPNUtils.getInstance().getVPN(this.assAcc.serverId, activity)
            if (vpn != null) {
                urlVPN = vpn.urlVPN
                userNameVPN = vpn.userNameVPN
                pwVPN = vpn.pwVPN
                GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN)
                this.toggleVPNSetButton(true)
            } else {
                GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null)
                this.toggleVPNSetButton(false)
            }
        } else {
            isUpdate = false
            titledLL.titleTv.text = getString(R.string.add_ass_acc)
        }
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this)
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Detaches this fragment from the SDK's logout and auth-result callbacks once it is
        // paused.
        SFUemSDK.getInstance().unregisterLogoutListener(this)
        SFUemSDK.getInstance().setAuthResultListener(null)

    }

    /**
     * Shows the "set" row when isSet is true and the "not set" row otherwise, never both.
     */
    private fun toggleVPNSetButton(isSet: Boolean) {
        if (isSet) {
            noSetVPNLL!!.visibility = View.GONE
            setVPNLL!!.visibility = View.VISIBLE
        } else {
            noSetVPNLL!!.visibility = View.VISIBLE
            setVPNLL!!.visibility = View.GONE
        }
    }

    /**
     * Hides the scan button while the keyboard is up. When the keyboard hides, the button comes
     * back only in add mode, where the "assAcc" extra is absent.
     */
    override fun onKeyBoardChange(isShow: Boolean, keyboardHeight: Int) {
        super.onKeyBoardChange(isShow, keyboardHeight)
        if (isShow) {
            (activity as? CMPBaseActivity)?.hideRobortButton()
            rlConver.visibility = View.GONE
            // Keeps the note field in view if it has focus when the keyboard opens.
            if (etHint.isFocused) {
                // 输入备注后，显示到输入框上方
                scroll.smoothScrollTo(0, scrollContainer.height)
            }
        } else {
            (activity as? CMPBaseActivity)?.showRobortButton()
            val extras = intent?.extras
            val assAcc = extras?.getSerializable("assAcc") as? AssociatedAccount
            if (null == assAcc)
                rlConver.visibility=View.VISIBLE
        }
    }


    override fun getScreenShotPageTitle(): String? {
        return titledLL.titleTv.text.toString()
    }

    /**
     * The base class gets the first chance to handle back. Otherwise finish(false) may show the
     * discard prompt, and true is returned in every case.
     */
    override fun handlePhysicalBack(): Boolean {
        if (super.handlePhysicalBack())
            return true
        finish(false)
        return true
    }

    /**
     * Decides whether leaving would drop edits. In add mode any non-empty field counts. In edit
     * mode it compares address, note, password and login name, then the VPN settings.
     */
    private fun isInfoChange(): Boolean {
        val extras = intent?.extras
        val originAccount = extras?.getSerializable("assAcc") as? AssociatedAccount
        if (originAccount == null) {
            return etUrl.text.isNotEmpty() || etPort.text.isNotEmpty() || etHint.text.isNotEmpty() || etUserName.text.isNotEmpty() || etPwd.text.isNotEmpty()
        }
        val originAddress = originAccount.ip + ":" + originAccount.port
        val currentAddress = etUrl.text.toString() + ":" + etPort.text.toString()
        // A null original note matches any hint text, so typing a note for an account that had
        // none is not a change.
        val isSame = originAddress == currentAddress && (originAccount.desc == null || originAccount.desc == etHint.text.toString())
                && originAccount.password == etPwd.text.toString() && originAccount.loginName == etUserName.text.toString()
        if (!isSame)
            return true
        val vpn = GarsaDexVPNUtils.getInstance().getVPN(originAccount.serverId, activity)
        val vpnUtils = GarsaDexVPNUtils.getInstance()
        // With a stored VPN, any difference from the singleton's current values is a change. With
        // none stored, having a VPN set now is a change.
        return vpn?.let {
            it.urlVPN != vpnUtils.urlVPN
                    || it.userNameVPN != vpnUtils.userNameVPN
                    || it.pwVPN != vpnUtils.pwVPN
        } ?: vpnUtils.isSetVPN()
    }

    /**
     * Closes the page. The discard prompt appears only in edit mode, only when something changed,
     * and only when isFromButton is false; the post-save call passes true and skips it.
     */
    fun finish(isFromButton: Boolean) {
        val originAssacc = intent?.extras?.getSerializable("assAcc") as? AssociatedAccount
        if (isInfoChange() && (originAssacc != null) && !isFromButton) {
            val listener = object : CMPDialogUtil.DilagOnClickButton {
                override fun dismiss() {

                }

                override fun buttonOnClick(dialog: Dialog, index: Int) {
                    // Buttons are added as cancel then sure, so index 1 is the sure button that
                    // confirms leaving.
                    if (index == 1) {
                        // On the pad main activity the page is removed through
                        // onRootRemoveNotifier instead of finishing the activity.
                        if (activity is PadMainActivity) {
                            onRootRemoveNotifier?.onRemove(0, 0, null)
                        } else {
                            activity?.finish()
                        }
                    }
                }
            }
            val items = ArrayList<String>()
            items.add(activity!!.getString(R.string.common_cancel))
            items.add(activity!!.getString(R.string.common_sure))
            val dialogEntity = CMPDialogEntity()
            dialogEntity.message = getString(R.string.server_back_hint)
            dialogEntity.buttonTitles = items
            CMPDialogUtile.showAlertView(activity, dialogEntity, listener)
        } else {
            if (activity is PadMainActivity) {
                onRootRemoveNotifier?.onRemove(0, 0, null)
            } else {
                activity?.finish()
            }
        }
    }

    /**
     * Enables saving only when address, port, user name and password are all non-empty; the note
     * is optional.
     */
    private fun handleOk() {
        btnOK.isEnabled = etUrl.text.isNotEmpty() && etPort.text.isNotEmpty() && etUserName.text.isNotEmpty() && etPwd.text.isNotEmpty()
    }

    /**
     * Validates the fields in order, shows the shared progress dialog, then builds the candidate
     * URLs for the server check. Each failed check shows a toast and returns before the dialog
     * appears.
     */
    private fun verifyAccount(associatedAccount: AssociatedAccount) {
        if (associatedAccount.ip.isNullOrBlank()) {
            toast(R.string.server_no_address)
            return
        }

        if (associatedAccount.port.isNullOrBlank()) {
            toast(R.string.server_no_port)
            return
        }

        if (associatedAccount.loginName.isNullOrBlank()) {
            toast(R.string.server_hint_user_name)
            return
        }

        if (associatedAccount.password.isNullOrBlank()) {
            toast(R.string.server_hint_user_pwd)
            return
        }

        // ServerCheckUtil.isIp decides whether the address format is accepted; a false result
        // stops here.
        if (!ServerCheckUtil.isIp(associatedAccount.ip)) {
            toast(R.string.server_url_format_error)
            return
        }

        if (dialog == null) {
            dialog = CMPDialogUtile.showProgressDialog(activity, false)
        }
        if (dialog?.isShowing == false)
            dialog?.show()

        if (associatedAccount.ip?.startsWith("http://") == false && associatedAccount.ip?.startsWith("https://") == false) {
            if (ServerCheckUtil.isIpV6(associatedAccount.ip) && associatedAccount.ip?.startsWith("[") == false) {
                associatedAccount.ip = "[" + associatedAccount.ip + "]"
            }
            val httpUrl = "http://" + associatedAccount.ip + ":" + associatedAccount.port
            val httpsUrl = "https://" + associatedAccount.ip + ":" + associatedAccount.port
            saveServerInfo(associatedAccount, isUpdate, httpUrl, httpsUrl)
        } else {
            saveServerInfo(associatedAccount, isUpdate, associatedAccount.ip + ":" + associatedAccount.port)
        }
    }

    /**
     * Checks the server at the given URLs through ServerSiteCheckUtil; serverUrl is a vararg, so
     * one or two URLs can be passed.
     */
    private fun saveServerInfo(associatedAccount: AssociatedAccount, isUpdate: Boolean, vararg serverUrl: String) {
        val params = ServerSiteCheckUtil.Params()
        params.context = activity
        params.hint = associatedAccount.desc
        // The key comes from the fragment's assAcc, not from the argument. In add mode it is
        // whatever an empty AssociatedAccount holds.
        val pKey = assAcc.pKey
        params.updateServerKey = pKey
        params.addType = "fromAssAccount"
        params.urls = serverUrl
        // Reuses the stored context path of the server being updated, if it has one.
        val storedServerInfo = ServerInfoManager.getServerInfo(pKey)
        if (storedServerInfo != null && storedServerInfo.contextPath != null) {
            params.contextPath = storedServerInfo.contextPath
        }

        params.verifyResult = object : ServerSiteCheckUtil.VerifyResult {
            // On success the account takes the verified scheme, host and serverID. addedServer is
            // kept for the login URL and later storage, and the flow continues to the login.
            override fun onSuccess(serverInfoRealmObject: ServerInfoRealmObject) {
                val serverInfo: ServerInfo = serverInfoRealmObject.serverInfo
                associatedAccount.schema = serverInfo.scheme
                associatedAccount.ip = serverInfo.host
                if (associatedAccount.serverId != serverInfo.serverID) {
                    serverChange = true
                }
                // Set on every success, so a successful login always stores the server record.
                serverIpChange = true
                addedServer = serverInfoRealmObject
                associatedAccount.serverId = serverInfo.serverID
                associatedAccount.fromAssAcc = true
                verifyUserNamePassword(associatedAccount, isUpdate)
            }

            // A failed check shows the message and closes the progress dialog; no account is
            // saved.
            override fun onError(code: Int, msg: String?) {
                toast(msg)
                dialog?.safetyDismiss()
            }
        }

        ServerSiteCheckUtil.verifyServer(params)
    }

    /**
     * 传过来的 associatedAccount 已经包含 ip port serverId schema
     * 登录成功后补上结果里面的 userId companyShortName 并存入用户信息
     */
    private fun verifyUserNamePassword(associatedAccount: AssociatedAccount, isUpdate: Boolean) {
        if (associatedAccount.loginName.isNullOrBlank()) {
            toast(R.string.server_hint_user_name)
            return
        }
        if (associatedAccount.password.isNullOrBlank()) {
            toast(R.string.server_hint_user_pwd)
            return
        }
        if (dialog == null) {
            dialog = CMPDialogUtile.showProgressDialog(activity, false)
        }
        if (dialog?.isShowing == false)
            dialog?.show()
        // The login URL is the server base URL for the verified scheme, host, port and server
        // version, followed by the versioned path of the login API.
        val urlBuffer = StringBuilder()
                .append(ServerInfoManager.getServerUrl(associatedAccount.schema, associatedAccount.ip, associatedAccount.port, addedServer?.serverInfo?.serverVersion))
                .append(M3UrlUtile.getVersionedUrlPath(addedServer?.serverInfo, "/api/verification/login"))
        val url = urlBuffer.toString()
        val loginParams = JSONObject()
        try {
            // 密码加密机制
            associatedAccount.loginName = AndroidDesUtil.encode(associatedAccount.loginName)
            associatedAccount.password = AndroidDesUtil.encode(associatedAccount.password)

            loginParams.put("name", associatedAccount.loginName)
            loginParams.put("password", associatedAccount.password)
            loginParams.put("client", "androidphone")
            loginParams.put("deviceCode", DeviceUtils.getUuid(AppContext.getInstance()))
            loginParams.put("timezone", DeviceUtils.getTimeZoneID())
        } catch (e: JSONException) {
            e.printStackTrace()
            LogUtils.e("拼接登录参数错误")
        }

        // Posts the JSON body asynchronously with a timeout argument of 30000; both success and
        // error arrive in the handler below.
        OkHttpRequestUtil.postAsync(url, loginParams.toString(), 30 * 1000, object : CMPStringHttpResponseHandler() {
            override fun onSuccess(result: String) {
                val jsonObject = JSONObject(result)
                val statusCode = jsonObject.optString("code")
                val errorMsg = jsonObject.optString("message")
                // Only the string "200" in the code field counts as success. Anything else shows
                // the server's message, closes the dialog and stops.
                if ("200" != statusCode) {
                    activity?.let { Toast.makeText(it, errorMsg, Toast.LENGTH_LONG).show() }
                    dialog?.safetyDismiss()
                    return
                }

                // Nothing is stored if the fragment is detached or its activity is gone. The check
                // activity?.isDestroyed != false also catches a null activity.
                if (isDetached || activity?.isDestroyed != false) return

                val dataJson = JSONObject(result).getJSONObject("data")
                val userInfo = GsonUtil.fromJson<ServerUserEntity>(dataJson, ServerUserEntity::class.java)
                // A missing body or a missing current member goes through onError with "data
                // error", so it ends like any other failed login.
                if (userInfo == null) {
                    onError(JSONObject().put("message", "data error"))
                    return
                }
                val currentMember = userInfo.currentMember
                if (currentMember == null) {
                    onError(JSONObject().put("message", "data error"))
                    return
                }
                associatedAccount.companyShortName = currentMember.accShortName
                associatedAccount.userId = currentMember.id
                // 获取原先存储的用户信息，没有则新建，修改后保存
                val userInfoModel = CMPUserInfoManager.getUserInfoByServerIDAndUserId(associatedAccount.serverId, currentMember.id) ?: UserInfo()

                userInfoModel.statisticId = userInfo.statisticId
                userInfoModel.userID = currentMember.id
                userInfoModel.userName = currentMember.name
                userInfoModel.jessionId = userInfo.ticket
                userInfoModel.accountID = currentMember.accountId
                userInfoModel.departmentID = currentMember.departmentId
                userInfoModel.levelID = currentMember.levelId
                userInfoModel.postID = currentMember.postId
                val config: ServerUserConfig = userInfo.config

                userInfoModel.passwordStrong = config.passwordStrong
                userInfoModel.passwordOvertime = config.passwordOvertime
                userInfoModel.passwordChangeForce = config.isPasswordChangeForce
                userInfoModel.devBindingForce = config.isDevBindingForce
                userInfoModel.accShortName = currentMember.accShortName
                userInfoModel.loginResult = result
                userInfoModel.serverID = associatedAccount.serverId
                userInfoModel.loginUrl = url
                userInfoModel.loginName = associatedAccount.loginName
                userInfoModel.userPassword = associatedAccount.password
                CMPUserInfoManager.setUserInfo(userInfoModel, false)
                // If the edited account already had a server key, the old record is merged with
                // the new server info, deleted and stored again. Without a key, the checked server
                // is stored as it is.
                if (serverIpChange) {
                    if (assAcc.pKey != null) {
                        val serverInfo = ServerInfoManager.getServerInfo(assAcc.pKey)
                        serverInfo?.hint = assAcc.desc
                        val updateServer = ServerSiteCheckUtil.getUpdateServerInfo(serverInfo, addedServer?.serverInfo)
                        ServerInfoManager.deleteServerInfo(assAcc.pKey)
                        ServerInfoManager.setServerInfoByRealm(updateServer.realmObj, false)
                    } else {
                        ServerInfoManager.setServerInfoByRealm(addedServer, false)
                    }
                }
                // Records the current time as the last message fetch time when the server changed.
                if (serverChange || userChange) {
                    associatedAccount.lastGetMessageTime = System.currentTimeMillis()
                }
                // Edit mode modifies the stored account; add mode adds it to the current list.
                if (isUpdate) {
                    AssociatedAccountManager.modifyAssociatedAccount(associatedAccount)
                } else {
                    AssociatedAccountManager.addAssociatedAccountToCur(associatedAccount)
                }

                // 添加关联账号成功后，开启查看消息任务
                AccountMsgManager.startPollAssociatedMsg()
                // Disables saving so a second save cannot start during the delay before closing.
                btnOK.isEnabled = (false)
                dialog?.safetyDismiss()
                // After 200 ms on the UI thread, stores the VPN settings for the server only if
                // all three values are set, and otherwise deletes any stored VPN. It then closes
                // without the discard prompt.
                200L.delayThenRunOnUiThread(this@AddAssociatedAccountFragment) {
                    if (urlVPN != null && userNameVPN != null && pwVPN != null && bean != null) {
                        GarsaDexVPNUtils.getInstance().saveVPN(bean!!.serverId, activity)
                    } else {
                        GarsaDexVPNUtils.getInstance().deleteVPN(bean!!.serverId)
                    }
                    finish(true)
                }
            }

            // Treats -3010 the same whether it arrives as a top-level code or as a code inside a
            // JSON string held in message. Any other error shows its message, rendered as HTML.
            override fun onError(error: JSONObject?) {
                // 对异常进行捕获
                var errorCode = 0
                try {
                    // If the message cannot be parsed, errorCode stays 0, so only the top-level
                    // check can match.
                    val msg = JSONObject(error?.optString("message"))
                    errorCode = msg.getString("code").toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (error != null && error.has("code") && error.optInt("code") == -3010
                        || -3010 == errorCode) {
                    val dialogBean = CMPDialogEntity()
                    dialogBean.title = getString(R.string.common_tip)
                    dialogBean.message = getString(R.string.login_bindtip)

                    val sureText = getString(R.string.common_sure)
                    val cancelText = getString(R.string.common_cancel)
                    val list = ArrayList<String>()
                    list.add(sureText)
                    list.add(cancelText)
                    dialogBean.buttonTitles = list
                    // The tip alert cannot be closed with back or by touching outside it; its
                    // buttons are handled by onErrorAlertButton.
                    val alert =
                            CMPDialogUtile.showAlertView(activity, dialogBean, onErrorAlertButton(this))
                    alert.setCancelable(false)
                    alert.setCanceledOnTouchOutside(false)
                    dialog?.safetyDismiss()
                } else {
                    var errorMsg = ""
                    // Falls back to the generic login-failure text when the error carries no
                    // message.
                    if (error != null && error.has("message")) {
                        errorMsg += error.optString("message")
                    } else {
                        errorMsg = resources.getString(R.string.login_fail)
                    }

                    val spanned: Spanned?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(errorMsg, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        @Suppress("DEPRECATION")
                        spanned = Html.fromHtml(errorMsg)
                    }
                    toast(spanned)
                    dialog?.safetyDismiss()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            if (data != null && data.hasExtra("SCAN_RESULT")) {
                try {
                    val scan = data.getStringExtra("SCAN_RESULT")
                    val jsonObject = JSONObject(scan)
                    if (!jsonObject.has("host")) {
                        toast(R.string.server_scan_err)
                        return;
                    }
                    if (!jsonObject.has("port")) {
                        toast(R.string.server_scan_err)
                        return;
                    }
                    val host = jsonObject.getString("host")
                    val port = jsonObject.getString("port")
                    val note = jsonObject.optString("note")
                    etUrl.setText(host)
                    // Puts the cursor at the end of the filled host.
                    etUrl.setSelection(host.length)
                    etPort.setText(port)
                    if (TextUtils.isEmpty(note)) {
                        etHint.setText("")
                    } else {
                        etHint.setText(note)
                    }
                } catch (e: Exception) {
                    toast(R.string.server_scan_err)
                }
            }
        } else if (requestCode == 1002 && resultCode == 1002) {
            if (data != null) {
                urlVPN = data.getStringExtra("url")
                userNameVPN = data.getStringExtra("username")
                pwVPN = data.getStringExtra("pw")
                toggleVPNSetButton(true)
                GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN)
            } else {
                toggleVPNSetButton(false)
                GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null)
            }
        }
    }

    override fun onAuthFailed(message: SFBaseMessage?) {
        // Passes the failure text to the VPN helper's dialog; the save does not continue from
        // here.
        GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, message!!.mErrStr)
        LogUtils.v(message.toString())
    }

    override fun onAuthSuccess(message: SFBaseMessage?) {
        // After a successful VPN login, resumes the save with bean on the UI thread.
        GarsaDexVPNUtils.getInstance().cancelDialog(activity!!, null)
        activity!!.runOnUiThread { verifyAccount(bean!!) }
    }

    override fun onAuthProgress(nextAuthType: SFAuthType?, message: SFBaseMessage?) {
        // Passes the next auth step on to the VPN helper.
        LogUtils.v(message.toString())
        GarsaDexVPNUtils.getInstance().needCheckEnv(nextAuthType, message, activity)
    }

    /**
     * On a logout the user started, either logs in to the newly set VPN or, with no VPN set, goes
     * straight on to verifying bean. Any other logout type goes to the login page. The listener is
     * removed each time.
     */
    override fun onLogout(type: SFLogoutType?, message: SFBaseMessage?) {
        if (type == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
            if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
                GarsaDexVPNUtils.getInstance().loginVPN(urlVPN, userNameVPN, pwVPN)
            } else {
                GarsaDexVPNUtils.getInstance().cancelDialog(activity as Activity, null)
                activity!!.runOnUiThread { verifyAccount(bean!!) }
            }
        } else {
            GarsaDexVPNUtils.getInstance().toLoginPage(activity)
        }
        GarsaDexVPNUtils.getInstance().unregistVPNLogout(this)
    }

}
