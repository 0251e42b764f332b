/*
 * Shows a form for adding a server address or editing a saved one, with an optional VPN profile
 * and QR-code scanning. Arguments from newInstance pick the mode, and a scan can start as soon as
 * the fragment attaches. Saving checks the address and port, then may run a VPN login through
 * GarsaDexVPNUtils. The final URLs go to the host activity's ServerSiteOperatListener, either
 * right away or from the auth or logout callbacks. The VPN credentials are held both in this
 * fragment's fields and in the shared GarsaDexVPNUtils state, and lifecycle methods keep the two
 * in step.
 */
package com.rentedex.cmp.ui.serversite.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.rentedex.cmp.R;
import com.rentedex.cmp.common.extentions.AndroidUtil;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.common.utils.ServerCheckUtil;
import com.rentedex.cmp.common.utils.SharedPreferencesUtils;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.plugins.barcode.HmsScanActivity;
import com.rentedex.cmp.ui.LoginActivity;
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
 * 添加服务器
 * 修改服务器信息
 */
public class ServerSiteAddFragmentNew extends Fragment implements View.OnClickListener, SFAuthResultListener {
    public static final String C_sServerSite_OPR_TYPE = "operatType";//构造参数Key
    public static final String C_sServerSite_OPR_TYPE_ADD = "operatType_add";//构造参数Key，添加服务器
    public static final String C_sServerSite_OPR_TYPE_EDITE = "operatType_edite";//构造参数Key，编辑服务器
    public static final String C_sServerSite_ORG_ServerID = "serverID";//构造参数Key，服务器ID
    public static final String C_sServerSite_toScan = "toScan";//是否开启扫码

    /**
     * Stays the add mode only when no arguments exist; onCreate overwrites it with the argument
     * value, which may be null.
     */
    private String operatType = C_sServerSite_OPR_TYPE_ADD;//默认添加服务器
    private String serverID = "";
    /**
     * Holds "1" or "0" as written by newInstance. When "1", the form stays hidden until a scan
     * result arrives, and a cancelled or unreadable scan leaves the screen through
     * mListener.back().
     */
    private String toScan = "";
    /**
     * Set from the host context in onAttach(Context) and cleared in onDetach, so every use checks
     * it for null first or runs only while the fragment is attached.
     */
    ServerSiteOperatListener mListener;

    private ClearAbleEditText etUrl;
    private ClearAbleEditText etPort;
    private ClearAbleEditText etHint;
    private Button btnOK;
    private LinearLayout noSetVPNLL, setVPNLL;
    /**
     * Copied from the fields on a save click with spaces removed. The auth and logout callbacks
     * read them later to finish a save that waited on the VPN login.
     */
    private String url, port, hint;
    /**
     * Credentials for the VPN being edited. They are loaded from the saved record in edit mode or
     * filled from the VPNAddActivity result, and pushed to GarsaDexVPNUtils by the same code that
     * sets them.
     */
    private String urlVPN, userNameVPN, pwVPN;
    private SFLogoutListener logoutListener;

    /**
     * Packs the three settings into the argument bundle so they survive the fragment being
     * recreated. The boolean is stored as the string "1" or "0", which is what the later equality
     * checks compare against.
     */
    public static ServerSiteAddFragmentNew newInstance(String strOPRType, String strServerID, boolean isToScan) {
        ServerSiteAddFragmentNew fragment = new ServerSiteAddFragmentNew();
        Bundle args = new Bundle();
        args.putString(C_sServerSite_OPR_TYPE, strOPRType);
        args.putString(C_sServerSite_ORG_ServerID, strServerID);
        args.putString(C_sServerSite_toScan, isToScan ? "1" : "0");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            operatType = getArguments().getString(C_sServerSite_OPR_TYPE);
            serverID = getArguments().getString(C_sServerSite_ORG_ServerID);
            toScan = getArguments().getString(C_sServerSite_toScan);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The support Fragment's onAttach(Context) calls this overload, so the scanner opens
        // before the view exists. Request code 1000 sends its result to the scan branch of
        // onActivityResult.
        if ("1".equals(getArguments().getString(C_sServerSite_toScan))) {
            Intent intent = new Intent(activity, HmsScanActivity.class);
            startActivityForResult(intent, 1000);
        }
        super.onAttach(activity);
    }

    private boolean isInfoChange() {
        if ((C_sServerSite_OPR_TYPE_ADD.equals(operatType) && ((etUrl.getText().toString() != null && !etUrl.getText().toString().isEmpty())
                || (etPort.getText().toString() != null && !etPort.getText().toString().isEmpty())
                || (etHint.getText().toString() != null && !etHint.getText().toString().isEmpty())))) {
            return true;//添加服务器 且 输入框不为空
        }
        if ((C_sServerSite_OPR_TYPE_ADD.equals(operatType)) && GarsaDexVPNUtils.getInstance().isSetVPN()) {
            return true;//添加服务器 且 配置了VPN
        }
        ServerInfo current_server = ServerInfoManager.getServerInfo(serverID);
        if (current_server != null) {
            if ((C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && (!current_server.getServerurl().equals(etUrl.getText().toString() + ":" + etPort.getText().toString())
                    || (current_server.getHint() != null && !current_server.getHint().equals(etHint.getText().toString()))))) {
                return true;//编辑服务器 且 修改了信息
            }
            // When a VPN record is saved for this server, a change is any difference in URL, user
            // name or password from the current shared VPN values. When no record is saved, the
            // result counts as changed if a VPN has since been configured.
            VPNInfoRealmObject vpnInfoRealmObject = GarsaDexVPNUtils.getInstance().getVPN(current_server.getServerID(), getActivity());
            if ((vpnInfoRealmObject != null ? (C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && (!vpnInfoRealmObject.getUrlVPN().equals(GarsaDexVPNUtils.getInstance().getUrlVPN())
                    || !vpnInfoRealmObject.getUserNameVPN().equals(GarsaDexVPNUtils.getInstance().getUserNameVPN())
                    || !vpnInfoRealmObject.getPwVPN().equals(GarsaDexVPNUtils.getInstance().getPwVPN()))) : (C_sServerSite_OPR_TYPE_EDITE.equals(operatType) && GarsaDexVPNUtils.getInstance().isSetVPN()))) {
                return true;//编辑服务器 且 修改了VPN
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_server_add_new, container, false);
        View scan = root.findViewById(R.id.img_scan_add);
        AndroidUtil.throttleFirstClick(scan, this);
        // In scan-only mode the whole form stays invisible so that only the scanner shows.
        // onActivityResult makes the view visible again when a result arrives.
        if ("1".equals(toScan)) {
            root.setVisibility(View.GONE);
        }
        ((ImageView) root.findViewById(R.id.cancel)).setColorFilter(getResources().getColor(R.color.cont_fc));
        root.findViewById(R.id.cancel).setOnClickListener(vw -> {
            if (mListener != null) {
                // With unsaved input, a two-button dialog asks for confirmation. Index 1 is the
                // second title, common_sure, and only that button leaves the screen.
                if (isInfoChange()) {
                    //如果填写了信息
                    CMPDialogUtil.DilagOnClickButton listener = new CMPDialogUtil.DilagOnClickButton() {
                        @Override
                        public void dismiss() {}

                        @Override
                        public void buttonOnClick(Dialog dialog, int which) {
                            if (which == 1) {
                                mListener.back();
                            }
                        }
                    };
                    List<String> titles = new ArrayList<>();
                    titles.add(getActivity().getString(R.string.common_cancel));
                    titles.add(getActivity().getString(R.string.common_sure));
                    CMPDialogEntity entity = new CMPDialogEntity();
                    entity.setMessage(getString(R.string.server_back_hint));
                    entity.setButtonTitles(titles);
                    CMPDialogUtile.showAlertView(getActivity(), entity, listener);
                    return;
                }
                mListener.back();
            }
        });
        etUrl = root.findViewById(R.id.et_server_set_url);
        etPort = root.findViewById(R.id.et_server_set_port);
        if (!LoginActivity.PRESET_SERVER_ADDR.isEmpty() && ServerInfoManager.getServerInfoList().size() == 0) {
            try {
                Uri presetServerAddr = Uri.parse(LoginActivity.PRESET_SERVER_ADDR);
                etUrl.setText(presetServerAddr.getHost());
                etPort.setText("" + presetServerAddr.getPort());
            } catch (Exception ignored) {
            }
        }
        etHint = root.findViewById(R.id.et_server_set_hint);
        btnOK = root.findViewById(R.id.btn_server_set_save);
        Drawable dr = getResources().getDrawable(R.drawable.btn_login);
        dr.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
        btnOK.setBackground(dr);
        ((ImageView) root.findViewById(R.id.scan_img)).setColorFilter(getResources().getColor(R.color.theme_bgc));
        AndroidUtil.throttleFirstClick(btnOK, this);
        noSetVPNLL = root.findViewById(R.id.advance_set).findViewById(R.id.btn_vpn_not_set);
        setVPNLL = root.findViewById(R.id.advance_set).findViewById(R.id.btn_vpn_is_set);
        // Clears any VPN left in the shared state by an earlier screen, so add mode starts with no
        // VPN. Edit mode then reloads the server's own record below.
        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
        toggleVPNSetButton(false);
        if (C_sServerSite_OPR_TYPE_EDITE.equals(operatType)) {
            // 设置标题
            ((TextView) root.findViewById(R.id.server_site_title)).setText(R.string.server_edit_title);

            // 设置按钮
            Button btnDel = root.findViewById(R.id.btn_server_set_delete);
            btnDel.setVisibility(View.VISIBLE);
            Drawable deldr = getResources().getDrawable(R.drawable.btn_login);
            deldr.setColorFilter(getResources().getColor(R.color.errormask_bgc), PorterDuff.Mode.SRC_ATOP);
            btnDel.setBackground(deldr);
            AndroidUtil.throttleFirstClick(btnDel, this);

            ServerInfo server = ServerInfoManager.getServerInfo(serverID);
            if (server != null) {
                String urlWithoutScheme = server.getHost();
                VPNInfoRealmObject vpnInfoRealmObject = GarsaDexVPNUtils.getInstance().getVPN(server.getServerID(), getActivity());
                if (vpnInfoRealmObject != null) {
                    urlVPN = vpnInfoRealmObject.getUrlVPN();
                    userNameVPN = vpnInfoRealmObject.getUserNameVPN();
                    pwVPN = vpnInfoRealmObject.getPwVPN();
                    GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN);
                    toggleVPNSetButton(true);
                } else {
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
                    toggleVPNSetButton(false);
                }
                // The URL field gets the scheme in edit mode. On save, checkAndSaveServer
                // therefore takes the branch that already has a scheme and sends one URL instead
                // of an http/https pair.
                etUrl.setText(server.getScheme() + "://" + urlWithoutScheme);
                etPort.setText("" + server.getPort());

                etHint.setText(server.getHint() != null ? server.getHint() : "");
            }
        }
        noSetVPNLL.setOnClickListener(this);
        setVPNLL.setOnClickListener(this);
        // Handles a VPN logout that the SDK reports. On a user-started logout with a VPN
        // configured, it logs in again with this fragment's credentials. Without a VPN, it closes
        // the progress dialog and finishes the pending save on the UI thread. Any other logout
        // type sends the user to the login page.
        logoutListener = (sfLogoutType, sfBaseMessage) -> {
            if (sfLogoutType == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
                if (GarsaDexVPNUtils.getInstance().isSetVPN())
                    GarsaDexVPNUtils.getInstance().loginVPN(urlVPN, userNameVPN, pwVPN);
                else {
                    GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
                    getActivity().runOnUiThread(() -> {
                        checkAndSaveServer(sfBaseMessage, url, port, hint);
                    });
                }
            } else {
                GarsaDexVPNUtils.getInstance().toLoginPage(getActivity());
            }
        };

        // Registers this fragment for the auth results from the VPN login started by
        // needChangeVPN. onDetach clears them so they do not reach a detached fragment.
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(logoutListener);
        return root;
    }

    private void checkAndSaveServer(SFBaseMessage sfBaseMessage, String url, String port, String hint) {
        String[] hostInfo = new String[]{url};
        if (mListener != null) {
            if (!hostInfo[0].startsWith("http://") && !hostInfo[0].startsWith("https://")) {//如果服务器前边未设置http
                if (ServerCheckUtil.isIpV6(hostInfo[0]) && !hostInfo[0].startsWith("[")) {
                    hostInfo[0] = new StringBuilder("[").append(hostInfo[0]).append("]").toString();
                }
                String url_http = new StringBuilder("http://").append(hostInfo[0]).append(":").append(port).toString();
                String url_https = new StringBuilder("https://").append(hostInfo[0]).append(":").append(port).toString();
                mListener.saveServerInfo(hint, url_http, url_https);
            } else {
                mListener.saveServerInfo(hint, new StringBuilder(hostInfo[0]).append(":").append(port).toString());
            }
        }
        if (sfBaseMessage!=null){LogUtils.v(sfBaseMessage.toString());}
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host activity does not implement the listener, because every save,
        // delete and back action goes through it.
        if (!(context instanceof ServerSiteOperatListener))
            throw new RuntimeException(context.toString() + " must implement ServerSiteOperatListener");
        mListener = (ServerSiteOperatListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the VPN buttons from the shared state, which may have changed while another
        // screen was in front. When no VPN is set, the state is cleared to nulls so that isSetVPN
        // and the stored values agree.
        if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
            toggleVPNSetButton(true);
        } else {
            GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
            toggleVPNSetButton(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the SDK from calling back into this fragment after it detaches. mListener is then
        // dropped, so pending dialog callbacks that check it do nothing.
        SFUemSDK.getInstance().unregisterLogoutListener(logoutListener);
        SFUemSDK.getInstance().setAuthResultListener(null);
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_scan_add://扫描二维码
                Intent intent = new Intent(getActivity(), HmsScanActivity.class);
                startActivityForResult(intent, 1000);
                break;

            case R.id.btn_server_set_save://保存
                // Spaces are removed from all three inputs, including the hint, before validation.
                // The same cleaned values are kept in the fields for the asynchronous save path.
                url = etUrl.getText().toString().replace(" ", "");
                port = etPort.getText().toString().replace(" ", "");
                hint = etHint.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(getActivity(), getString(R.string.server_no_address), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepts one to five digits, so "0" and "99999" both pass this check. The number
                // itself is checked only against 8000 below.
                if (!port.matches("\\d{1,5}")) {
                    Toast.makeText(getActivity(), getString(R.string.server_no_port), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ServerCheckUtil.isIp(url)) {
                    Toast.makeText(getActivity(), getString(R.string.server_url_format_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                int portInt = Integer.parseInt(port);
                // The flag is reset to false on every save, then set to true when the port is
                // below 8000. For example, 443 sets it true and 8080 leaves it false.
                SharedPreferencesUtils sp = new SharedPreferencesUtils(getActivity(), "dangerous_port");
                sp.putBooleanValue("dangerous_port", false);
                if (portInt < 8000) {//设置危险端口
                    sp.putBooleanValue("dangerous_port", true);
                }
                // When needChangeVPN returns true, the save is not done here. It is finished later
                // by onAuthSuccess or by the logout listener, which call checkAndSaveServer with
                // the stored url, port and hint.
                if (!GarsaDexVPNUtils.getInstance().needChangeVPN(getActivity(), this)) {
                    checkAndSaveServer(null, url, port, hint);
                }
                break;

            case R.id.btn_server_set_delete://删除
                List<String> titles = new ArrayList<>();
                titles.add(getActivity().getString(R.string.common_cancel));
                titles.add(getActivity().getString(R.string.common_sure));
                CMPDialogEntity entity = new CMPDialogEntity();
                entity.setTitle(getActivity().getString(R.string.common_confirm));
                entity.setButtonTitles(titles);
                entity.setMessage(getActivity().getString(R.string.server_delete_message));
                CMPDialogUtil.DilagOnClickButton onClickButton = new CMPDialogUtil.DilagOnClickButton() {
                    @Override
                    public void dismiss() {

                    }

                    @Override
                    public void buttonOnClick(Dialog dialog, int i) {
                        // Button index 0 is cancel and 1 is confirm. Only confirm deletes, and
                        // only while a listener is still attached.
                        if (i == 1) {//取消0 确定1
                            if (mListener != null)
                                mListener.deleteServerInfo(serverID);
                        }
                    }
                };
                CMPDialogUtile.showAlertView(getActivity(), entity, onClickButton);
                break;
            case R.id.btn_vpn_is_set:
            case R.id.btn_vpn_not_set:
                // Both VPN rows open the same editor. Request code 1002 sends its result to the
                // VPN branch of onActivityResult.
                Intent addVpn = new Intent(getActivity(), VPNAddActivity.class);
                startActivityForResult(addVpn, 1002);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // The scan result must be JSON with "host" and "port" keys and may have a "note". A
            // missing key shows the scan error toast and leaves the form as it is.
            if (data != null && data.hasExtra("SCAN_RESULT")) {
                if (getView() != null)
                    getView().setVisibility(View.VISIBLE);
                try {
                    //解析扫描出来的二维码
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    JSONObject json = new JSONObject(scanResult);
                    if (!json.has("host")) {
                        Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!json.has("port")) {
                        Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String domain_name = json.getString("host");
                    String port = json.getString("port");
                    String note = json.optString("note");
                    // A code that PMLoginUtil accepts is saved at once as "host:port" with the
                    // note as its hint. The form is skipped in that case.
                    if (PMLoginUtil.getInstance().isPMQrCode(domain_name + ":" + port, json)) {
                        mListener.saveServerInfo(note, domain_name + ":" + port);
                        return;
                    }
                    etUrl.setText(domain_name);
                    etPort.setText("" + port);
                    if (!TextUtils.isEmpty(note)) {
                        etHint.setText(note);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.server_scan_err), Toast.LENGTH_SHORT).show();
                    if ("1".equals(toScan)) {
                        mListener.back();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if ("1".equals(toScan)) {
                    mListener.back();
                }
            }
        } else if (requestCode == 1002) { //add vpn
            // Only result code 1002 from the VPN editor is handled. Data carries the new
            // credentials, which update both the fields and the shared state. No data clears the
            // VPN in both places.
            if (resultCode == 1002) {
                if (data != null) {
                    urlVPN = data.getStringExtra("url");
                    userNameVPN = data.getStringExtra("username");
                    pwVPN = data.getStringExtra("pw");
                    toggleVPNSetButton(true);
                    GarsaDexVPNUtils.getInstance().setVPNInfo(urlVPN, userNameVPN, pwVPN);
                } else {
                    toggleVPNSetButton(false);
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
                }
            }
        }
    }

    /**
     * Shows exactly one of the two VPN rows: the "set" row when a VPN is configured, otherwise the
     * "not set" row.
     */
    private void toggleVPNSetButton(boolean isSet) {
        if (isSet) {
            noSetVPNLL.setVisibility(View.GONE);
            setVPNLL.setVisibility(View.VISIBLE);
        } else {
            noSetVPNLL.setVisibility(View.VISIBLE);
            setVPNLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAuthSuccess(SFBaseMessage sfBaseMessage) {
        // Auth callbacks may arrive off the UI thread, so the dialog is closed and the save is
        // posted to the UI thread with the values stored at the save click.
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
        getActivity().runOnUiThread(() -> {
            checkAndSaveServer(sfBaseMessage, url, port, hint);
        });
    }

    @Override
    public void onAuthFailed(SFBaseMessage sfBaseMessage) {
        // For these two error codes, the SDK's error text is shown in a dialog. Its single button
        // reopens the VPN editor with request code 1002 so the credentials can be corrected. Any
        // other code closes the progress dialog and passes the error text to cancelDialog.
        if (sfBaseMessage.mErrCode == 75500000 || sfBaseMessage.mErrCode == 2001) {
            GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
            CMPDialogEntity dialogEntity = new CMPDialogEntity();
            dialogEntity.setTitle(getActivity().getResources().getString(R.string.vpn_login_failed_title));
            dialogEntity.setMessage(sfBaseMessage.mErrStr);
            dialogEntity.setButtonTitles(Collections.singletonList(getActivity().getResources().getString(R.string.vpn_dialog_set)));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CMPDialogUtile.showAlertView(getActivity(), dialogEntity, new CMPDialogUtil.DilagOnClickButton() {
                        @Override
                        public void buttonOnClick(Dialog dialog, int i) {
                            startActivityForResult(new Intent(getActivity(), VPNAddActivity.class), 1002);
                        }

                        @Override
                        public void dismiss() {

                        }
                    });
                }
            });
        } else {
            GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), sfBaseMessage.mErrStr);
        }
        LogUtils.v(sfBaseMessage.toString());
    }

    @Override
    public void onAuthProgress(SFAuthType sfAuthType, SFBaseMessage sfBaseMessage) {
        LogUtils.v(sfBaseMessage.toString());
        GarsaDexVPNUtils.getInstance().needCheckEnv(sfAuthType, sfBaseMessage, getActivity());
    }
}
