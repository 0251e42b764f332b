/*
 * Lets the user enter a new server, or edit a stored one, as address, port and note, with optional
 * VPN credentials. The result goes to the host activity through ServerSiteOperatListener.
 * Arguments from newInstance pick add or edit mode, and in edit mode onCreateView fills the fields
 * from the stored ServerInfo and its saved VPN entry. Saving checks the input and then either
 * calls checkAndSaveServer at once or, when GarsaDexVPNUtils.needChangeVPN returns true, waits for
 * onAuthSuccess or the logout listener to call it. VPN credentials are held both in this
 * fragment's fields and in the GarsaDexVPNUtils singleton, which is reset when the view is built.
 * A QR scan result can also fill the fields, or save a server directly.
 */
package com.rentedex.cmp.ui.serversite.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.rentedex.cmp.R;
import com.rentedex.cmp.common.extentions.AndroidUtil;
import com.rentedex.cmp.common.utils.KeyboardShowListener;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.common.utils.ServerCheckUtil;
import com.rentedex.cmp.common.utils.SharedPreferencesUtils;
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.m3_base.view.DiffuseView;
import com.rentedex.cmp.plugins.barcode.HmsScanActivity;
import com.rentedex.cmp.ui.VPNAddActivity;
import com.rentedex.cmp.ui.main.utile.PMLoginUtil;
import com.rentedex.cmp.ui.serversite.listener.ServerSiteOperatListener;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.view.ClearAbleEditText;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Must be attached to a context that implements ServerSiteOperatListener, or onAttach throws. It
 * also serves as the click handler for its buttons and as the VPN auth result callback.
 */
public class ServerSiteAddFragment extends Fragment implements View.OnClickListener, SFAuthResultListener {

    /**
     * Bundle keys and mode values read in onCreate. Only the EDITE value switches the view to edit
     * mode, while the ADD value turns on the unsaved-input check for new entries.
     */
    public static final String C_sServerSite_OPR_TYPE = "operatType";
    public static final String C_sServerSite_OPR_TYPE_ADD = "operatType_add";
    public static final String C_sServerSite_OPR_TYPE_EDITE = "operatType_edite";
    public static final String C_sServerSite_ORG_ServerID = "serverID";

    /**
     * Set in onAttach and cleared in onDetach, so the back, save, keyboard and delete paths check
     * it for null first.
     */
    private ServerSiteOperatListener mListener;
    /**
     * Stays in add mode when the fragment is created without arguments.
     */
    private String operatType = C_sServerSite_OPR_TYPE_ADD;//操作类型：添加或编辑
    private String serverID = "";//编辑时的服务器id

    private ClearAbleEditText etUrl;
    private ClearAbleEditText etPort;
    private ClearAbleEditText etHint;

    private Button btnOK;
    private Button btnDelete;
    /**
     * Two rows inside the advance_set include. toggleVPNSetButton and the VPN result handler
     * always show one and hide the other.
     */
    private LinearLayout noSetVPNLL, setVPNLL;

    private DiffuseView mDiffuseView;
    private RelativeLayout rlConver;

    /**
     * Last flag reported by KeyboardShowListener. When it is true the scan area rlConver is
     * hidden, and onAttach applies this again in portrait.
     */
    private boolean notShowDiff;

    //VPN
    private String urlVPN;
    /**
     * Filled from the stored VPN entry in edit mode or from the VPNAddActivity result. The logout
     * listener reuses them to log in again.
     */
    private String userNameVPN;
    private String pwVPN;

    /**
     * Captured with spaces removed at each save click. The auth callbacks read them later, so they
     * always hold the values from the latest click.
     */
    private String url;
    private String port;
    private String hint;

    /**
     * Stores mode and server id as arguments so onCreate can read them back.
     */
    public static ServerSiteAddFragment newInstance(String operatType, String serverID) {
        ServerSiteAddFragment fragment = new ServerSiteAddFragment();
        Bundle args = new Bundle();
        args.putString(C_sServerSite_OPR_TYPE, operatType);
        args.putString(C_sServerSite_ORG_ServerID, serverID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            operatType = getArguments().getString(C_sServerSite_OPR_TYPE);
            serverID = getArguments().getString(C_sServerSite_ORG_ServerID);
        }
    }


    private boolean isInfoChange() {
        boolean hasChange = false;
        if (C_sServerSite_OPR_TYPE_ADD.equals(operatType)) {
            hasChange = (etUrl.getText().toString() != null && !etUrl.getText().toString().isEmpty() ||
                            (etPort.getText().toString() != null && !etPort.getText().toString().isEmpty()) ||
                            (etHint.getText().toString() != null && !etHint.getText().toString().isEmpty()));
            if (hasChange) {
                return hasChange;
            }
        }

        if (C_sServerSite_OPR_TYPE_ADD.equals(operatType) && GarsaDexVPNUtils.getInstance().isSetVPN()) {
            hasChange = true;
            return hasChange;
        }
        // Looked up in both modes. In add mode each expression below is false because it starts
        // with the EDITE check.
        ServerInfo info = ServerInfoManager.getServerInfo(serverID);
        if (info != null) {
            // A stored null hint counts as unchanged whatever the hint field holds.
            hasChange = (C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && (!info.getServerurl().equals(etUrl.getText().toString() + ":" + etPort.getText().toString()) ||
                    (info.getHint() != null ? !info.getHint().equals(etHint.getText().toString()) : false)));
            if (hasChange) {
                return hasChange;
            }
            // Compares the saved VPN entry with the singleton, which holds what the user set on
            // this screen. When no entry is saved, merely having set a VPN counts as a change.
            VPNInfoRealmObject vpnInfo = GarsaDexVPNUtils.getInstance().getVPN(info.getServerID(), getActivity());
            if (vpnInfo != null) {
                hasChange = (C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && (
                        (!vpnInfo.getUrlVPN().equals(GarsaDexVPNUtils.getInstance().getUrlVPN())) ||
                                !vpnInfo.getUserNameVPN().equals(GarsaDexVPNUtils.getInstance().getUserNameVPN()) ||
                                !vpnInfo.getPwVPN().equals(GarsaDexVPNUtils.getInstance().getPwVPN())));
                if (hasChange) {
                    return hasChange;
                }
            } else {
                hasChange = (C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && GarsaDexVPNUtils.getInstance().isSetVPN());
                if (hasChange) {
                    return hasChange;
                }
            }
        }
        return hasChange;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a TitledLinearLayout, because it is cast to one straight away.
        View root = inflater.inflate(R.layout.fragment_server_add, container, false);

        TitledLinearLayout mTTL = ((TitledLinearLayout) root);
        // Does nothing while detached. With unsaved changes it asks first, and only the second
        // button (index 1) leaves through mListener.back.
        mTTL.getBackLL().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (isInfoChange()) {
                        CMPDialogUtil.DilagOnClickButton buttonOnClick = new CMPDialogUtil.DilagOnClickButton() {
                            @Override
                            public void buttonOnClick(Dialog dialog, int which) {
                                if (which == 1) {
                                    mListener.back();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        };

                        List<String> buttons = new ArrayList<>();
                        buttons.add(getActivity().getString(R.string.common_cancel));
                        buttons.add(getActivity().getString(R.string.common_sure));

                        CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
                        cmpDialogEntity.setMessage(getString(R.string.server_back_hint));
                        cmpDialogEntity.setButtonTitles(buttons);
                        CMPDialogUtile.showAlertView(getActivity(), cmpDialogEntity, buttonOnClick);
                    } else {
                        mListener.back();
                    }
                }
            }
        });

        mTTL.getTitleTv().setText(R.string.server_add_title);
        etUrl = root.findViewById(R.id.et_server_set_url);
        etPort = root.findViewById(R.id.et_server_set_port);
        etHint = root.findViewById(R.id.et_server_set_hint);

        btnOK = root.findViewById(R.id.btn_server_set_save);
        Drawable drawable = getResources().getDrawable(R.drawable.btn_login);
        mTTL.setDefTextColor(getResources().getColor(R.color.theme_bgc));
        // SRC_ATOP paints the theme color only where the drawable is already drawn, so the button
        // keeps its shape.
        drawable.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
        btnOK.setBackground(drawable);
        btnDelete = root.findViewById(R.id.btn_server_set_delete);
        rlConver = root.findViewById(R.id.rl_conver_right);
        // Both watchers apply the same rule: OK is enabled only when url and port are both
        // non-blank after trimming.
        etUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!etUrl.getText().toString().trim().isEmpty() && !etPort.getText().toString().trim().isEmpty()) {
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(false);
                }
            }
        });
        etPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!etUrl.getText().toString().trim().isEmpty() && !etPort.getText().toString().trim().isEmpty()) {
                    btnOK.setEnabled(true);
                } else {
                    btnOK.setEnabled(false);
                }
            }
        });


        // Clicks on save, delete and the scan area all go to onClick below.
        AndroidUtil.throttleFirstClick(btnOK, this);
        AndroidUtil.throttleFirstClick(btnDelete, this);
        AndroidUtil.throttleFirstClick(rlConver, this);

        noSetVPNLL = root.findViewById(R.id.advance_set).findViewById(R.id.btn_vpn_not_set);
        setVPNLL = root.findViewById(R.id.advance_set).findViewById(R.id.btn_vpn_is_set);
        // Clears any VPN info left in the singleton before the mode is known. isInfoChange and the
        // save path read the singleton, and edit mode fills it again below.
        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
        toggleVPNSetButton(false);

        if (C_sServerSite_OPR_TYPE_EDITE.equals(operatType)) {
            mTTL.getTitleTv().setText(R.string.server_edit_title);
            rlConver.setVisibility(View.GONE);
            // If no stored server matches serverID, the fields stay empty, although the title and
            // hidden scan area still show edit mode.
            ServerInfo info = ServerInfoManager.getServerInfo(serverID);
            if (info != null) {
                VPNInfoRealmObject vpnInfo = GarsaDexVPNUtils.getInstance().getVPN(info.getServerID(), getActivity());
                if (vpnInfo != null) {
                    urlVPN = vpnInfo.getUrlVPN();
                    userNameVPN = vpnInfo.getUserNameVPN();
                    pwVPN = vpnInfo.getPwVPN();
                    GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN);
                    toggleVPNSetButton(true);
                } else {
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
                    toggleVPNSetButton(false);
                }
                btnDelete.setVisibility(View.VISIBLE);
                String host = info.getHost();
                // The address field is rebuilt from scheme and host, and the port goes into its
                // own field.
                etUrl.setText(info.getScheme() + "://" +
                        host);
                etPort.setText(info.getPort() + "");

                etHint.setText(info.getHint() != null ? info.getHint() : "");
            }
        }

        mDiffuseView = root.findViewById(R.id.diffuseView);
        mDiffuseView.setColor(getResources().getColor(R.color.theme_bgc));
        mDiffuseView.setCoreColor(getResources().getColor(R.color.theme_bgc));
        mDiffuseView.start();

        // Hides the scan area while the flag is true and shows it again otherwise, but never in
        // edit mode. It does nothing once detached.
        KeyboardShowListener
                .assistRoot(root)
                .setListener((notshow, softHeight) -> {
                    notShowDiff = notshow;
                    if (mListener == null) {
                        return;
                    }
                    if (notshow) {
                        rlConver.setVisibility(View.GONE);
                    } else {
                        if (!C_sServerSite_OPR_TYPE_EDITE.equals(operatType)) {
                            rlConver.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Sets the first enabled state for the add-mode case, where no text is ever set and so no
        // watcher fires.
        if (!etUrl.getText().toString().trim().isEmpty() && !etPort.getText().toString().trim().isEmpty()) {
            btnOK.setEnabled(true);
        } else {
            btnOK.setEnabled(false);
        }
        noSetVPNLL.setOnClickListener(this);
        setVPNLL.setOnClickListener(this);
        // VPN 退出监听
        logoutListener = new SFLogoutListener() {

            @Override
            public void onLogout(SFLogoutType type, SFBaseMessage message) {
                if (type == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
                    if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
                        GarsaDexVPNUtils.getInstance().loginVPN(urlVPN, userNameVPN, pwVPN);
                    } else {
                        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
                        getActivity().runOnUiThread(()-> checkAndSaveServer(message, url, port, hint));
                    }
                } else {
                    GarsaDexVPNUtils.getInstance().toLoginPage(getActivity());
                }
            }
        };

        // Both registrations go through the singleton. onDetach undoes them on SFUemSDK directly.
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(logoutListener);

        return root;
    }

    private void checkAndSaveServer(SFBaseMessage message, String url, String port, String hint) {
        //根据回调接口保存服务器信息
        String[] urls = {url};
        if (mListener != null) {
            if (!urls[0].startsWith("http://") && !urls[0].startsWith("https://")) {
                if(ServerCheckUtil.isIpV6(urls[0])) {
                    if(!urls[0].startsWith("[")){
                        urls[0] = "[" + urls[0] + "]";
                    }
                }
                mListener.saveServerInfo(hint, "http://" + urls[0] + ":" + port, "https://" + urls[0] + ":" + port);
            } else {
                mListener.saveServerInfo(hint,urls[0] + ":" + port);
            }
        }
        // The message is null when the save runs straight from the click without VPN auth.
        if (message != null) {
            LogUtils.v(message.toString());
        }
    }

    /**
     * Throws at once if the host activity is not a ServerSiteOperatListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ServerSiteOperatListener) {
            mListener = (ServerSiteOperatListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ServerSiteOperatListener");
        }
        // rlConver is null on the first attach because the view is not built yet. On a later
        // attach the scan area's visibility is applied again.
        if (rlConver == null) {
            return;
        }
        if (notShowDiff) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                rlConver.setVisibility(View.GONE);
                return;
            }
        }
        if (!C_sServerSite_OPR_TYPE_EDITE.equals(operatType)) {
            rlConver.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the logout listener and clears the auth callback so the SDK no longer calls
        // back into this fragment.
        SFUemSDK.getInstance().unregisterLogoutListener(logoutListener);
        SFUemSDK.getInstance().setAuthResultListener(null);
        mListener = null;
    }

    /**
     * Created in onCreateView and unregistered in onDetach.
     */
    private SFLogoutListener logoutListener;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_server_set_save) {
            //将输入信息保存到本地

            url = etUrl.getText().toString().replace(" ", "");//资源地址
            port = etPort.getText().toString().replace(" ", "");//端口号
            hint = etHint.getText().toString().replace(" ", "");//服务器名称

            if (TextUtils.isEmpty(url)) {
                Toast.makeText(getActivity(), getString(R.string.server_no_address), Toast.LENGTH_SHORT).show();
                return;
            }
            // Accepts one to five digits only: "80" passes, while "", "8o" and "123456" show the
            // port error.
            if (!port.matches("\\d{1,5}")) {
                Toast.makeText(getActivity(), getString(R.string.server_no_port), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!ServerCheckUtil.isIp(url)) {
                Toast.makeText(getActivity(), getString(R.string.server_url_format_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // parseInt cannot fail here, because the check above limits the port to at most 99999.
            int myport = Integer.parseInt(port);
            // The flag is written false first and then true for ports below 8000. For example, 443
            // stores true and 8080 stores false.
            SharedPreferencesUtils sp = new SharedPreferencesUtils(getActivity(), "dangerous_port");
            sp.putBooleanValue("dangerous_port", false);
            if (myport < 8000) {
                sp.putBooleanValue("dangerous_port", true);
            }

            // Passes this fragment as the auth callback. When a VPN change is needed, the save
            // happens later in onAuthSuccess or the logout listener.
            if (!GarsaDexVPNUtils.getInstance().needChangeVPN(getActivity(), this)) {
                checkAndSaveServer(null, url, port, hint);
            }
        } else if (id == R.id.btn_server_set_delete) {
            showConfDailog();
        } else if (id == R.id.rl_conver_right) {
            // Request code 1000 is the QR scan and 1002 is VPN setup. Both are handled in
            // onActivityResult.
            startActivityForResult(new Intent(getActivity(), HmsScanActivity.class),
                    1000);

        } else if (id == R.id.btn_vpn_not_set ||
                id == R.id.btn_vpn_is_set) {
            startActivityForResult(new Intent(getActivity(), VPNAddActivity.class), 1002);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data or a SCAN_RESULT extra, nothing happens. The content must be a JSON object
        // with host and port, while note is optional.
        if (requestCode == 1000) {
            String content;//二维码内容
            if (data != null && data.hasExtra("SCAN_RESULT")) {
                try {
                    content = data.getStringExtra("SCAN_RESULT");
                    JSONObject obj = new JSONObject(content);
                    if (!obj.has("host")) {
                        Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!obj.has("port")) {
                        Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String host = obj.getString("host");
                    String port = obj.getString("port");
                    // optString returns an empty string when note is missing, so the hint field is
                    // left untouched below.
                    String note = obj.optString("note");

                    // A code that PMLoginUtil recognizes is saved at once as host:port, skipping
                    // the field checks.
                    boolean isPM = PMLoginUtil.getInstance().isPMQrCode(host+":"+port, obj);
                    if(isPM) {
                        mListener.saveServerInfo(note, host+":"+port);
                        return;
                    }

                    etUrl.setText(host);
                    etPort.setText(port + "");
                    if (!TextUtils.isEmpty(note)) {
                        etHint.setText(note);
                    }

                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1002) {
            // Only resultCode 1002 changes anything. With data the credentials are stored and the
            // "set" row is shown, and without data both are cleared.
            if (resultCode == 1002) {
                if (data != null) {
                    urlVPN = data.getStringExtra("url");
                    userNameVPN = data.getStringExtra("username");
                    pwVPN = data.getStringExtra("pw");
                    noSetVPNLL.setVisibility(View.GONE);
                    setVPNLL.setVisibility(View.VISIBLE);
                    GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN);
                } else {
                    noSetVPNLL.setVisibility(View.VISIBLE);
                    setVPNLL.setVisibility(View.GONE);
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
                }
            }
        }

    }




    /**
     * 切换VPN设置按钮的显示状态
     */
    private void toggleVPNSetButton(boolean open) {
        // Called with true in edit mode when a stored VPN entry exists, and with false otherwise.
        if (open) {
            noSetVPNLL.setVisibility(View.GONE);
            setVPNLL.setVisibility(View.VISIBLE);
        } else {
            noSetVPNLL.setVisibility(View.VISIBLE);
            setVPNLL.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAuthSuccess(SFBaseMessage message) {
        // Closes the progress dialog, then saves on the UI thread using the url, port and hint
        // captured at the last save click.
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
        getActivity().runOnUiThread(()-> checkAndSaveServer(message, url, port, hint));
    }

    @Override
    public void onAuthFailed(SFBaseMessage message) {
        // 账号相关错误时引导用户重新设置VPN
        if (message.mErrCode == 75500000L || message.mErrCode == 2001L) {
            GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
            CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
            cmpDialogEntity.setTitle(getActivity().getResources().getString(R.string.vpn_login_failed_title));
            cmpDialogEntity.setMessage(message.mErrStr);
            cmpDialogEntity.setButtonTitles(Collections.singletonList(getActivity().getResources().getString(R.string.vpn_dialog_set)));
            getActivity().runOnUiThread(() -> CMPDialogUtile.showAlertView(getActivity(), cmpDialogEntity, new CMPDialogUtil.DilagOnClickButton() {
                @Override
                public void buttonOnClick(Dialog dialog, int which) {
                    startActivityForResult(new Intent(getActivity(), VPNAddActivity.class), 1002);
                }

                @Override
                public void dismiss() {
                }
            }));
        } else {
            GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), message.mErrStr);
        }
        LogUtils.v(message.toString());
    }

    @Override
    public void onAuthProgress(SFAuthType type, SFBaseMessage message) {

        // Each progress step is logged before it is passed on.
        LogUtils.v(message.toString());

        // Auth progress steps are handed to GarsaDexVPNUtils.needCheckEnv together with the current
        // activity.
        GarsaDexVPNUtils.getInstance().needCheckEnv(type, message, getActivity());

    }

    /**
     * The buttons are Cancel at index 0 and Sure at index 1. Only Sure deletes, passing the
     * serverID from the arguments, and only while still attached.
     */
    private void showConfDailog() {
        List<String> buttons = new ArrayList<>();
        buttons.add(getActivity().getString(R.string.common_cancel));
        buttons.add(getActivity().getString(R.string.common_sure));

        CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
        cmpDialogEntity.setTitle(getActivity().getString(R.string.common_confirm));
        cmpDialogEntity.setButtonTitles(buttons);
        cmpDialogEntity.setMessage(getActivity().getString(R.string.server_delete_message));
        CMPDialogUtile.showAlertView(getActivity(), cmpDialogEntity, new CMPDialogUtil.DilagOnClickButton() {

            @Override
            public void buttonOnClick(Dialog dialog, int which) {
                if (which == 1) {
                    if (mListener != null) {
                        mListener.deleteServerInfo(serverID);
                    }
                }
            }

            @Override
            public void dismiss() {

            }
        });
    }

}
