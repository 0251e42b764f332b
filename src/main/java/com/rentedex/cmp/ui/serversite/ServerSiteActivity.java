/*
 * Screen for managing server addresses. It swaps fragments in the content area as the list and
 * add/edit fragments call back through ServerSiteOperatListener. Add and view push onto the back
 * stack, so back returns to the list and finishes the activity only when nothing is stacked.
 * editKey records which server is being edited and is handed to the check as the record to update.
 * Saving verifies the addresses, stores the VPN setting and refreshes certificates before
 * returning result 1; deleting the server in use also sets result 1.
 */
package com.rentedex.cmp.ui.serversite;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.ServerInfoRealmObject;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.ui.serversite.fragment.ServerSiteAddFragment;
import com.rentedex.cmp.ui.serversite.fragment.ServerSiteAddFragmentNew;
import com.rentedex.cmp.ui.serversite.fragment.ServerSiteListFragment;
import com.rentedex.cmp.ui.serversite.fragment.ServerSiteListFragmentNew;
import com.rentedex.cmp.ui.serversite.listener.ServerSiteOperatListener;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.utiles.http.utile.CertificatesHelper;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;

/**
 * 服务器设置：先显示服务器列表（extra "toScan" 为 "1" 时直接扫码添加），新旧界面由
 * FeatureSupportControl.isLoginNew() 决定。切换或保存了服务器时以结果码 1 返回登录页。
 */
public class ServerSiteActivity extends CMPBaseActivity implements ServerSiteOperatListener {
    /** 正在编辑的服务器的 pKey，添加时为 null */
    private String editKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation adds a fragment; after recreation the fragment manager restores
        // the one that was showing.
        if (savedInstanceState == null) {
            if ("1".equals(getIntent().getStringExtra("toScan"))) {
                // Scan mode always opens the new-style add fragment whatever isLoginNew says. It
                // is not on the back stack, so back closes the activity.
                show(addFragment(ServerSiteAddFragmentNew.C_sServerSite_OPR_TYPE_ADD, "", true), false);
            } else if (FeatureSupportControl.isLoginNew()) {
                show(ServerSiteListFragmentNew.newInstance(), false);
            } else {
                show(ServerSiteListFragment.newInstance(), false);
            }
        }
    }

    private Fragment addFragment(String operatType, String key, boolean toScan) {
        // toScan forces the new fragment; otherwise the feature switch decides. For example,
        // toScan false with isLoginNew false gives ServerSiteAddFragment.
        if (toScan || FeatureSupportControl.isLoginNew()) {
            return ServerSiteAddFragmentNew.newInstance(operatType, key, toScan);
        }
        return ServerSiteAddFragment.newInstance(operatType, key);
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            // Stacked entries let back pop to the previous fragment instead of leaving the
            // activity.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void addServerSite(boolean toScan) {
        // Cleared so that a save after adding creates a record instead of updating the last one
        // viewed.
        editKey = null;
        show(addFragment(ServerSiteAddFragment.C_sServerSite_OPR_TYPE_ADD, "", toScan), true);
    }

    @Override
    public void back() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void viewServerInfo(String pKey) {
        // Remembered so that saveServerInfo updates this record rather than adding a new one.
        editKey = pKey;
        show(addFragment(ServerSiteAddFragment.C_sServerSite_OPR_TYPE_EDITE, pKey, false), true);
    }

    /** 校验地址，校验通过的服务器保存为当前服务器，连同页面上设置的 VPN */
    @Override
    public void saveServerInfo(String hint, String... urls) {
        Dialog progress = CMPDialogUtile.showProgressDialog(this);
        ServerSiteCheckUtil.Params params = new ServerSiteCheckUtil.Params();
        params.context = this;
        params.hint = hint;
        params.urls = urls;
        params.updateServerKey = editKey;
        params.verifyResult = new ServerSiteCheckUtil.VerifyResult() {
            @Override
            public void onSuccess(ServerInfoRealmObject serverInfo) {
                // The progress dialog is closed on both outcomes before anything else runs.
                progress.dismiss();
                // The VPN setting on the page is saved under the verified server's ID, and
                // certificates are refreshed, before result 1 tells the caller to reload.
                GarsaDexVPNUtils.getInstance().saveVPN(serverInfo.getServerInfo().getServerID(), ServerSiteActivity.this);
                CertificatesHelper.reFreshCertificates();
                setResult(1);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                progress.dismiss();
                // On error the activity stays open so the address can be corrected.
                Toast.makeText(ServerSiteActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        };
        ServerSiteCheckUtil.verifyServer(params);
    }

    /** 删除服务器及其 VPN 设置，回到列表 */
    @Override
    public void deleteServerInfo(String serverID) {
        ServerInfo info = ServerInfoManager.getServerInfo(serverID);
        if (info != null) {
            // The VPN setting is removed before the record, using the ID of the loaded record.
            GarsaDexVPNUtils.getInstance().deleteVPN(info.getServerID());
            ServerInfoManager.deleteServerInfo(serverID);
            performTask(info);
        }
        // back runs even when no record matched the ID.
        back();
    }

    /** 删除的是当前服务器时，登录页要刷新 */
    @Override
    public void performTask(ServerInfo deleted) {
        // Removing a server that is not in use leaves the result unchanged.
        if (deleted.isUse()) {
            setResult(1);
        }
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
