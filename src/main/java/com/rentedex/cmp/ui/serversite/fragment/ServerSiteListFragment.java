/*
 * Shows the saved server addresses as a single-choice list, and on save checks the chosen one
 * against its server before storing it and closing the host activity. onCreateView loads the list,
 * notes the entry already in use and wires the adapter, whose click handler changes the selection
 * in memory. The save click loads the server's VPN settings and either calls checkServer at once
 * or waits for the VPN auth and logout callbacks registered in onResume, which then call
 * checkServer. checkServer shows a progress dialog, verifies the address, stores the server info,
 * refreshes certificates and languages, then runs an update check that ends the activity.
 */
package com.rentedex.cmp.ui.serversite.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.rentedex.cmp.common.utils.DisplayUtil;
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.utils.LanguageUtil;
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate;
import com.rentedex.cmp.ui.serversite.ServerSiteCheckUtil;
import com.rentedex.cmp.ui.serversite.listener.ServerSiteOperatListener;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.utiles.http.utile.CertificatesHelper;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 描述：手动添加服务器的列表
 */
public class ServerSiteListFragment extends Fragment implements View.OnClickListener, SFLogoutListener, SFAuthResultListener {
    private TitledLinearLayout titledLL;
    private ServerSiteOperatListener mListener;
    private RecyclerView recyclerView;
    private SiteListAdapter mAdapter = null;
    /**
     * Holds the same list object the adapter keeps, so the adapter's in-place sort also reorders
     * this list and both see the same isUse flags.
     */
    private List<ServerInfo> lists = null;
    private ServerInfo currServerInfo = null;    //记录当前选中的地址，用于vpn登录后调用

    public ServerSiteListFragment() {
    }

    public static ServerSiteListFragment newInstance() {
        return new ServerSiteListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view of the layout is itself the TitledLinearLayout, so the cast a few lines
        // below relies on that layout keeping it as its root element.
        View mRootView = inflater.inflate(R.layout.fragment_server_select, container, false);
        recyclerView = mRootView.findViewById(R.id.rv_server_select);
        titledLL = (TitledLinearLayout) mRootView;

        titledLL.getRightDefaultTv().setText(R.string.server_tv_add);
        titledLL.getRightDefaultTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.addServerSite(false);
                }
            }
        });
        titledLL.getBackLL().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.back();
                }
            }
        });
        titledLL.getTitleTv().setText(R.string.server_select_title);

        Button btnSave = mRootView.findViewById(R.id.btn_server_select_save);
        btnSave.setOnClickListener(this);
        Drawable d = getResources().getDrawable(R.drawable.btn_login);
        titledLL.setDefTextColor(getResources().getColor(R.color.theme_bgc));
        d.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);//修改btn的背景色
        btnSave.setBackground(d);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        //设置RecycleView不会变化大小，提升恒定的性能。
        recyclerView.setHasFixedSize(true);
        // If more than one stored entry is flagged as in use, the loop leaves the last of them as
        // the current selection; if none is flagged, it stays null and save just goes back.
        lists = ServerInfoManager.getServerInfoList();
        currServerInfo = null;
        for (ServerInfo info : lists) {
            if (info.isUse()) currServerInfo = info;
        }
        mAdapter = new SiteListAdapter(lists);
        mAdapter.setOnItemClickListener(new ServerSiteListFragment.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, ServerInfo serverInfo) {
                // Clearing every flag before setting the clicked one keeps at most one entry
                // marked in use. notifyDataSetChanged then rebinds every row so the checkboxes
                // follow the flags. This handler does not write the change to ServerInfoManager;
                // storing happens only after checkServer verifies the address.
                for (ServerInfo info : lists) {
                    info.setUse(false);
                }
                serverInfo.setUse(true);
                currServerInfo = serverInfo;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemEdit(View view, String pkey) {
                if (mListener != null) {
                    mListener.viewServerInfo(pkey);
                }
            }
        });
        recyclerView.setAdapter(mAdapter);
        return mRootView;
    }

    @Override
    public void onResume() {
        // The VPN login and logout callbacks are set here through the VPN helper, and onPause
        // removes them directly on the SDK. As a result, this fragment gets them only while it is
        // resumed.
        super.onResume();
        // 设置VPN登录相关的callback
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ServerSiteOperatListener; any other host fails at
        // attach time with a RuntimeException instead of failing later on a click.
        if (context instanceof ServerSiteOperatListener) {
            mListener = (ServerSiteOperatListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ServerSiteOperatListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes this fragment from the SDK's logout and auth callbacks, so they don't reach it
        // while the form stands over it.
        SFUemSDK.getInstance().unregisterLogoutListener(this);
        SFUemSDK.getInstance().setAuthResultListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onClick(View v) {
        // With nothing selected, save acts like back and does not clear the update flag or touch
        // VPN state.
        int id = v.getId();
        if (id == R.id.btn_server_select_save) {
            if (mListener != null) {
                if (currServerInfo == null) {
                    mListener.back();
                    return;
                }
                CMPCheckUpdate.clearOptionalUpdateFlag();

                // 获取该服务器是否设置过VPN
                VPNInfoRealmObject vpn = GarsaDexVPNUtils.getInstance().getVPN(currServerInfo.getServerID(), getActivity());
                if (vpn != null) {
                    GarsaDexVPNUtils.getInstance().setVPNInfo(vpn.getUrlVPN(), vpn.getUserNameVPN(), vpn.getPwVPN());
                } else {
                    GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);  //保存起来用于调用vpn登录
                }
                // When needChangeVPN returns true, checkServer is not called here. It is reached
                // later through onAuthSuccess or a user-active onLogout, which is why
                // currServerInfo must still hold the selection at that point.
                if (!GarsaDexVPNUtils.getInstance().needChangeVPN(getActivity(), this)) {
                    checkServer();       //不需要切换vpn时直接校验地址
                }
            }
        }
    }

    private void checkServer() {
        // Cancelling the progress dialog also cancels the pending HTTP request through
        // OkHttpRequestUtil. Only a single URL, the chosen entry's base URL, is passed for
        // verification.
        final Dialog progress = CMPDialogUtile.showProgressDialog(getActivity());
        progress.setOnCancelListener(dialog -> OkHttpRequestUtil.cancelRequest());
        ServerSiteCheckUtil.Params params = new ServerSiteCheckUtil.Params();
        params.context = getActivity();
        params.urls = new String[]{currServerInfo.getBaseUrl()};
        params.contextPath = currServerInfo.getContextPath();
        params.verifyInUseResult = new ServerSiteCheckUtil.VerifyInUseResult() {
            @Override
            public void onUse(String url, String result) {
                // The verification result is merged into the selected entry using its own scheme,
                // host, port and hint. A null return means the response could not be turned into
                // server info, so the user sees an error and the dialog closes.
                ServerInfo info = ServerSiteCheckUtil.getUpdateServerInfo(currServerInfo,
                        ServerSiteCheckUtil.getServerBeanFromResult(
                                currServerInfo.getScheme(),
                                currServerInfo.getHost(),
                                currServerInfo.getPort(),
                                currServerInfo.getHint(),
                                result));
                if (info == null) {
                    AndroidUtil.toastShort(getString(R.string.server_url_error));
                    progress.dismiss();
                } else {

                    // Certificates and the language list are refreshed only after the new server
                    // info is stored, so both are built from the newly chosen server.
                    ServerInfoManager.setServerInfo(info);
                    //刷新服务器证书
                    CertificatesHelper.reFreshCertificates();
                    LanguageUtil.reFreshLocalServerIntersectionLanguages(LanguageUtil.getServerLanguageList());
                    CMPCheckUpdate.check(new CMPCheckUpdate.DownloadListener() {

                        @Override
                        public void isDownloadStart() {
                            // The progress dialog is closed once a download begins. If no download
                            // is needed, only the finish callback closes the activity, which
                            // removes the dialog with it.
                            if (progress.isShowing()) {
                                progress.cancel();
                            }
                        }

                        @Override
                        public void isDownloadFinish(boolean isDownloadSuccess) {
                            // The activity may already be gone when the update check ends, so the
                            // locale is applied and RESULT_FIRST_USER returned only while it still
                            // exists.
                            Activity activity = getActivity();
                            if (activity != null && !activity.isDestroyed()) {
                                LanguageUtil.attachBaseContext(activity);
                                activity.setResult(Activity.RESULT_FIRST_USER);
                                activity.finish();
                            }
                        }

                        @Override
                        public void isDownloadError(int msgId) {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isDestroyed()) {
                                // The toast is posted to the UI thread, so it is shown there
                                // whichever thread delivers the error.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, getString(R.string.app_download_fail_tip), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            if (progress.isShowing()) {
                                progress.cancel();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The error message is shown and the dialog dismissed only while the activity is
                // alive; otherwise the dialog is left alone.
                Activity activity = getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                    progress.dismiss();
                }
            }
        };
        ServerSiteCheckUtil.verifyServerInUse(params);
    }


    /**
     * Implemented in onCreateView. The adapter picks between the two methods by the type of the
     * clicked view's tag.
     */
    public interface OnRecyclerViewItemClickListener {
        public void onItemClick(View view, ServerInfo info);

        public void onItemEdit(View view, String pkey);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFromType, tvUrl, tvHint;
        public CheckBox cbSelect;
        public ImageView imgSelect;

        public ViewHolder(View itemView) {
            super(itemView);

            tvFromType = itemView.findViewById(R.id.from_type);
            tvUrl = itemView.findViewById(R.id.tv_server_select_url);
            cbSelect = itemView.findViewById(R.id.cb_server_select);

            //动态设置选中状态时，主视图的颜色

            Drawable drawable = itemView.getResources().getDrawable(R.drawable.login_icon_server_select);
            drawable.setColorFilter(itemView.getContext().getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);//修改选中图标的颜色

            Drawable highlight = itemView.getResources().getDrawable(R.drawable.login_icon_server_mask);
            highlight.setColorFilter(itemView.getContext().getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);//修改选中遮罩的颜色

            LayerDrawable checkDrawable = new LayerDrawable(new Drawable[]{drawable, highlight});

            Drawable unCheckDrawable = itemView.getResources().getDrawable(R.drawable.login_icon_server_not_select);
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the checked entry must
            // come before the empty set, which matches every state.
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkDrawable);
            stateListDrawable.addState(new int[]{}, unCheckDrawable);
            cbSelect.setButtonDrawable(stateListDrawable);

            tvHint = itemView.findViewById(R.id.tv_server_select_hint);
            imgSelect = itemView.findViewById(R.id.iv_server_select_right);
        }
    }

    public class SiteListAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
        public List<ServerInfo> serverInfoList = null;
        private OnRecyclerViewItemClickListener mOnItemClickListener = null;

        public SiteListAdapter(List<ServerInfo> list) {
            super();
            serverInfoList = list;
            // Orders manually added entries before entries that come from the associated account.
            // For example, [A1, M1, A2, M2] becomes [M1, M2, A1, A2]. Collections.sort is stable
            // and the comparator returns 0 within each group, so each group keeps its stored
            // order.
            Collections.sort(serverInfoList, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    if (o2.isFromAssAccount()) {
                        return o1.isFromAssAccount() ? 0 : -1;
                    }
                    if (o1.isFromAssAccount()) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_select, parent, false);
            ViewHolder vh = new ViewHolder(view);
            // Row and arrow clicks both go to this adapter's onClick, which tells them apart by
            // tag.
            view.setOnClickListener(this);
            vh.imgSelect.setOnClickListener(this);
            // The arrow icon is turned 180 degrees so it points the other way in right-to-left
            // layouts.
            if (DisplayUtil.isRTL()) {
                vh.imgSelect.setRotation(180.0F);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ServerInfo serverInfo = serverInfoList.get(position);
            holder.tvUrl.setText(serverInfo.getBaseUrl());
            if (TextUtils.isEmpty(serverInfo.getHint())) {
                holder.tvHint.setVisibility(View.GONE);
            } else {
                holder.tvHint.setVisibility(View.VISIBLE);
                // The note string is a format pattern that takes the hint as its single argument,
                // and the hint line is hidden when the hint is empty.
                holder.tvHint.setText(String.format(getString(R.string.server_note), serverInfo.getHint()));
            }
            // The checkbox only mirrors isUse and is not clickable, so taps reach the row's click
            // listener and go through the single-selection logic.
            holder.cbSelect.setEnabled(false);
            holder.cbSelect.setClickable(false);
            if (serverInfo.isUse()) {
                holder.cbSelect.setChecked(true);
            } else {
                holder.cbSelect.setChecked(false);
            }
            // Entries from the associated account cannot be edited, so their arrow is hidden. Only
            // manual entries get a pkey tag for onItemEdit.
            if (serverInfo.isFromAssAccount()) {
                holder.imgSelect.setVisibility(View.GONE);
            } else {
                holder.imgSelect.setVisibility(View.VISIBLE);
                holder.imgSelect.setTag(serverInfo.getpKey());
            }
            holder.itemView.setTag(serverInfo);//注意,这里把vh.itemView的tag设值成serverInfo对象；点击列表时，实际点击的是vh.itemView项
            // Group headers depend on the sorted order. For [M1, M2, A1, A2], position 0 shows the
            // manual header, and position 2 shows the account header because its predecessor M2 is
            // manual. Positions 1 and 3 show none. If the list has only account entries, no header
            // appears, because position 0 has no predecessor and the manual header needs a manual
            // entry.
            boolean isFirstItem = position == 0;
            boolean isCpEnd = false;
            if (position > 0 && !serverInfoList.get(position - 1).isFromAssAccount()) {
                isCpEnd = true;
            }
            if (isFirstItem && !serverInfo.isFromAssAccount()) {
                holder.tvFromType.setText(R.string.add_by_manual);
                holder.tvFromType.setVisibility(View.VISIBLE);
            } else if (isCpEnd && serverInfo.isFromAssAccount()) {
                holder.tvFromType.setText(R.string.add_by_ass);
                holder.tvFromType.setVisibility(View.VISIBLE);
            } else {
                holder.tvFromType.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            if (serverInfoList == null) {
                return 0;
            } else {
                return serverInfoList.size();
            }
        }


        public void setOnItemClickListener(ServerSiteListFragment.OnRecyclerViewItemClickListener itemClickListener) {
            mOnItemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Rows are tagged with their ServerInfo, and arrows with a pkey string. An
                // untagged view is ignored.
                Object tag = v.getTag();
                if (tag == null) {
                    return;
                }
                if (tag instanceof ServerInfo) {
                    mOnItemClickListener.onItemClick(v, (ServerInfo) tag);
                } else {
                    mOnItemClickListener.onItemEdit(v, tag.toString());
                }
            }
        }
    }

    @Override
    public void onAuthSuccess(SFBaseMessage sfBaseMessage) {
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkServer();
            }
        });
    }

    @Override
    public void onAuthFailed(SFBaseMessage sfBaseMessage) {
        // The SDK's error text is passed to the dialog helper so the failure can be shown to the
        // user.
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), sfBaseMessage.mErrStr);
    }

    @Override
    public void onAuthProgress(SFAuthType sfAuthType, SFBaseMessage sfBaseMessage) {
        // Intermediate auth steps are handed to the VPN helper together with the current activity.
        GarsaDexVPNUtils.getInstance().needCheckEnv(sfAuthType, sfBaseMessage, getActivity());
    }

    @Override
    public void onLogout(SFLogoutType logoutType, SFBaseMessage sfBaseMessage) {

        // A user-active logout is treated as part of switching servers. With VPN settings present,
        // the helper logs in again and the auth callbacks lead on to checkServer. Without them,
        // verification runs straight away on the UI thread. Any other logout type sends the user
        // to the login page.
        if (logoutType == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
            // 用户主动登出
            // 如果设置了VPN，则直接重登陆VPN
            if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
                GarsaDexVPNUtils.getInstance().loginVPN(null, null, null);
            } else {
                // 未设置VPN，直接校验地址
                GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(), null);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkServer();
                    }
                });
            }

        } else {
            GarsaDexVPNUtils.getInstance().toLoginPage(getActivity());
        }
    }
}
