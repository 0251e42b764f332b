/*
 * Shows the stored server sites in a list where the user picks one, deletes one by swiping, or
 * opens its details, and then saves the pick. The list comes from ServerInfoManager and is sorted
 * so manually added sites come before those from an associated account, and the pick is kept in
 * currServerInfo, which row clicks update. Saving first applies that site's stored VPN settings
 * and calls checkServer at once when needChangeVPN returns false; otherwise checkServer is reached
 * from the auth and logout callbacks handed to GarsaDexVPNUtils in onResume. checkServer verifies
 * the site over HTTP, writes the refreshed record, refreshes certificates and languages, runs the
 * update check and finishes the host activity.
 */
package com.rentedex.cmp.ui.serversite.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.rentedex.cmp.R;
import com.rentedex.cmp.common.extentions.AndroidUtil;
import com.rentedex.cmp.common.utils.DisplayUtil;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.LanguageUtil;
import com.rentedex.cmp.m3_base.view.RotateProgressBar;
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate;
import com.rentedex.cmp.ui.serversite.ServerSiteCheckUtil;
import com.rentedex.cmp.ui.serversite.listener.ServerSiteOperatListener;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.utiles.http.utile.CertificatesHelper;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerSiteListFragmentNew extends Fragment implements View.OnClickListener, SFLogoutListener, SFAuthResultListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach; each use checks for null because
     * clicks and async callbacks can arrive after detach.
     */
    ServerSiteOperatListener mListener;
    private RecyclerView recyclerView;
    private SiteListAdapter mAdapter = null;
    /**
     * The same List object is passed to the adapter, so the adapter's sort and removals change it
     * too, until a delete reassigns both to a freshly loaded list.
     */
    private List<ServerInfo> lists = null;
    /**
     * The site that Save will verify, or null when nothing is selected, in which case Save only
     * goes back.
     */
    private ServerInfo currServerInfo = null;

    public static ServerSiteListFragmentNew newInstance() {
        return new ServerSiteListFragmentNew();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_select_new, container, false);
        recyclerView = view.findViewById(R.id.rv_server_select);
        // The two add buttons differ only in the flag passed to addServerSite: false here, true
        // for scan_img.
        view.findViewById(R.id.img_scan_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.addServerSite(false);
                }
            }
        });
        view.findViewById(R.id.scan_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.addServerSite(true);
                }
            }
        });
        ((ImageView)view.findViewById(R.id.cancel)).setColorFilter(getResources().getColor(R.color.cont_fc));
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.back();
                }
            }
        });
        Button button = view.findViewById(R.id.btn_server_select_save);
        button.setOnClickListener(this);
        // SRC_ATOP keeps the drawable's shape and alpha and paints it with the theme color.
        Drawable background = getResources().getDrawable(R.drawable.btn_login);
        background.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
        button.setBackground(background);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        lists = ServerInfoManager.getServerInfoList();
        currServerInfo = null;
        // The loop has no break, so if several records are flagged in use the last one becomes
        // currServerInfo; if none is, it stays null.
        for(ServerInfo serverInfo : lists) {
            if(serverInfo.isUse()) {
                currServerInfo = serverInfo;
            }
        }
        // The adapter constructor sorts lists in place, so row order can differ from the order
        // storage returned.
        mAdapter = new SiteListAdapter(lists);
        mAdapter.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, ServerInfo info) {
                // Single selection: every flag is cleared before the tapped site is marked, so
                // only one row shows checked after the full rebind. The flags change only in
                // memory here.
                for (ServerInfo serverInfo : lists) {
                    serverInfo.setUse(false);
                }
                info.setUse(true);
                currServerInfo = info;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemEdit(View view, String pKey){
                // pKey comes from the arrow icon's tag and is handed to the host, which shows that
                // site's details.
                if (mListener != null) {
                    mListener.viewServerInfo(pKey);
                }
            }
        });
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment for login results and VPN logout each time it becomes visible;
        // onPause clears the logout listener and auth listener through SFUemSDK directly.
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ServerSiteOperatListener; anything else fails at attach time
        // rather than on the first click.
        if (context instanceof ServerSiteOperatListener) {
            mListener = (ServerSiteOperatListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement ServerSiteOperatListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SFUemSDK.getInstance().unregisterLogoutListener(this);
        SFUemSDK.getInstance().setAuthResultListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_server_select_save) {
            if (mListener != null) {
                if (currServerInfo == null) {
                    mListener.back();
                } else {
                    // Clears the optional-update flag before switching sites.
                    CMPCheckUpdate.clearOptionalUpdateFlag();
                    // Looks up the VPN settings saved for this server ID; with none, all three
                    // values are set to null so the utility holds no VPN for this site.
                    VPNInfoRealmObject currVPNInfo = GarsaDexVPNUtils.getInstance().getVPN(currServerInfo.getServerID(),getActivity());
                    if(currVPNInfo != null) {
                        GarsaDexVPNUtils.getInstance().setVPNInfo(currVPNInfo.getUrlVPN(),currVPNInfo.getUserNameVPN(),currVPNInfo.getPwVPN());
                    } else {
                        GarsaDexVPNUtils.getInstance().setVPNInfo(null,null,null);
                    }
                    // When needChangeVPN returns true, checkServer is not called here;
                    // onAuthSuccess and the user-active branch of onLogout are the other places
                    // that call it.
                    if(!GarsaDexVPNUtils.getInstance().needChangeVPN(getActivity(),this)) {
                        checkServer();
                    }
                }
            }
        }
    }

    private void checkServer(){
        //显示加载动画
        Dialog progressDialog = CMPDialogUtile.showProgressDialog(getActivity(), RotateProgressBar.TYPE.LITE);
        // Cancelling the dialog, for example with back, also cancels the pending HTTP request
        // through OkHttpRequestUtil.
        progressDialog.setOnCancelListener(dialog -> OkHttpRequestUtil.cancelRequest());

        //校验服务器连接
        ServerSiteCheckUtil.Params params = new ServerSiteCheckUtil.Params();
        params.context = getActivity();
        // Only the selected site's base URL is checked, as a one-element array.
        params.urls = new String[]{currServerInfo.getBaseUrl()};
        params.contextPath = currServerInfo.getContextPath();
        params.verifyInUseResult = new ServerSiteCheckUtil.VerifyInUseResult() {
            @Override
            public void onUse(String url, String response) {
                // The response is parsed into a server bean using the current site's scheme, host,
                // port and hint, then merged into currServerInfo; a null result is reported as a
                // bad server URL.
                ServerInfo serverInfo = ServerSiteCheckUtil.getUpdateServerInfo(currServerInfo, ServerSiteCheckUtil.getServerBeanFromResult(currServerInfo.getScheme(), currServerInfo.getHost(), currServerInfo.getPort(), currServerInfo.getHint(), response));
                //更新服务数据库
                if (serverInfo != null) {
                    ServerInfoManager.setServerInfo(serverInfo);

                    //刷新证书
                    CertificatesHelper.reFreshCertificates();

                    //刷新本地多语言
                    LanguageUtil.reFreshLocalServerIntersectionLanguages(LanguageUtil.getServerLanguageList());

                    //检查更新
                    CMPCheckUpdate.check(new CMPCheckUpdate.DownloadListener() {
                        @Override
                        public void isDownloadFinish(boolean isFinish) {
                            // The activity may be gone by the time the update check finishes, so
                            // the language is applied and RESULT_FIRST_USER is set only while it
                            // is still alive; finishing hands that result back to the activity
                            // that started it.
                            Activity activity = getActivity();
                            if (activity != null && !activity.isDestroyed()) {
                                //刷新app语言
                                LanguageUtil.attachBaseContext(activity);
                                activity.setResult(Activity.RESULT_FIRST_USER);
                                activity.finish();
                            }
                        }

                        @Override
                        public void isDownloadStart() {
                            // A starting download closes the progress dialog, checked first
                            // because it may already be dismissed.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void isDownloadError(int errorCode) {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isDestroyed()) {
                                // The toast is posted with runOnUiThread because the thread that
                                // delivers this callback is not assumed to be the main thread.
                                activity.runOnUiThread(() -> Toast.makeText(activity, getString(R.string.app_download_fail_tip), Toast.LENGTH_SHORT).show());
                                progressDialog.dismiss();
                            }
                        }
                    });
                } else {
                    AndroidUtil.toastShort(getString(R.string.server_url_error));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Activity activity = getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    // Shows the check's own error text; the dialog is dismissed only while the
                    // activity is alive.
                    activity.runOnUiThread(() -> Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show());
                    progressDialog.dismiss();
                }
            }
        };
        ServerSiteCheckUtil.verifyServerInUse(params);
    }

    @Override
    public void onAuthSuccess(SFBaseMessage sfBaseMessage) {
        // Closes the VPN dialog with no error text, then runs checkServer on the UI thread because
        // it shows a dialog.
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(),null);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkServer();
            }
        });
    }

    @Override
    public void onAuthFailed(SFBaseMessage sfBaseMessage) {
        // Passes the SDK's error string to the VPN dialog so the failure is shown there;
        // checkServer is not run.
        GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(),sfBaseMessage.mErrStr);
    }

    @Override
    public void onAuthProgress(SFAuthType sfAuthType, SFBaseMessage sfBaseMessage) {
        // Each auth step is forwarded with its type and message to GarsaDexVPNUtils along with the
        // current activity.
        GarsaDexVPNUtils.getInstance().needCheckEnv(sfAuthType,sfBaseMessage,getActivity());
    }

    @Override
    public void onLogout(final SFLogoutType sfLogoutType, final SFBaseMessage sfBaseMessage) {
        // A user-initiated logout either logs in to the VPN again when one is configured, or
        // closes the dialog and verifies the server directly; any other logout type sends the user
        // to the login page.
        if(sfLogoutType == SFLogoutType.LOGOUT_TYPE_USER_ACTIVE) {
            if(GarsaDexVPNUtils.getInstance().isSetVPN()) {
                GarsaDexVPNUtils.getInstance().loginVPN(null,null,null);
            } else {
                GarsaDexVPNUtils.getInstance().cancelDialog(getActivity(),null);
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

    /**
     * Row callbacks: onItemClick receives the ServerInfo tagged on a row body, onItemEdit the pKey
     * string tagged on its arrow icon.
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, ServerInfo info);
        void onItemEdit(View view, String pKey);
    }

    /**
     * Binds each site to a swipeable row, draws section headers and rounded group corners, and
     * handles the delete confirmation that updates both storage and the fragment's lists.
     */
    public class SiteListAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        public List<ServerInfo> serverInfoList = null;
        private OnRecyclerViewItemClickListener mOnItemClickListener = null;

        public SiteListAdapter(List<ServerInfo> serverInfoList) {
            this.serverInfoList = serverInfoList;
            // Associated-account sites sort after manual ones: compare(manual, ass) is -1,
            // compare(ass, manual) is 1, equal groups give 0. Collections.sort is stable, so [A1,
            // M1, A2, M2] becomes [M1, M2, A1, A2].
            Collections.sort(serverInfoList, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo lhs, ServerInfo rhs) {
                    if(rhs.isFromAssAccount())  {
                        return lhs.isFromAssAccount() ? 0 : -1;
                    } else if(lhs.isFromAssAccount()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_server_select_new, parent, false);
            ViewHolder holder = new ViewHolder(view);
            // One listener handles both the row body and the arrow; onClick tells them apart by
            // the type of the tag.
            holder.content.setOnClickListener(this);
            holder.imgSelect.setOnClickListener(this);
            // In right-to-left layouts the arrow is turned 180 degrees to point the other way.
            if(DisplayUtil.isRTL()) {
                holder.imgSelect.setRotation(180);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final ServerInfo info = serverInfoList.get(position);
            holder.tvUrl.setText(info.getBaseUrl());
            if (TextUtils.isEmpty(info.getHint())) {
                holder.tvHint.setVisibility(View.GONE);
            } else {
                holder.tvHint.setVisibility(View.VISIBLE);
                holder.tvHint.setText(String.format(getString(R.string.server_note), info.getHint()));
            }
            // The checkbox only reflects info.isUse(); it is disabled and not clickable, so
            // selection changes go through the row click and onItemClick.
            holder.cbSelect.setEnabled(false);
            holder.cbSelect.setClickable(false);
            if (info.isUse()) {
                holder.cbSelect.setChecked(true);
            } else {
                holder.cbSelect.setChecked(false);
            }
            // Associated-account rows hide the arrow and set no pKey tag on it, so they cannot be
            // opened for editing.
            if(info.isFromAssAccount()) {
                holder.imgSelect.setVisibility(View.GONE);
            } else {
                holder.imgSelect.setVisibility(View.VISIBLE);
                holder.imgSelect.setTag(info.getpKey());
            }
            holder.content.setTag(info);
            //是否是第一条记录
            boolean isFirst = (position == 0);
            // Both flags are false at the list ends; with rows [M1, M2, A1], row M2 has
            // prevIsNotAss true and nextIsNotAss false.
            boolean prevIsNotAss = (position > 0 && !serverInfoList.get(position - 1).isFromAssAccount());
            boolean nextIsNotAss = (position < (serverInfoList.size() - 1) && !serverInfoList.get(position + 1).isFromAssAccount());

            boolean isShowAdndServerTip = false;
            boolean hasAssAccount = false;
            // The "added manually" header shows above the first row only when that row is manual
            // and storage holds at least one associated-account site; the "added by account"
            // header shows on the first associated-account row after a manual one.
            if(isFirst && !info.isFromAssAccount()) {
                holder.tvFromType.setText(R.string.add_by_manual);
                if(ServerInfoManager.getServerInfoList() != null) {
                    for(ServerInfo serverInfo : ServerInfoManager.getServerInfoList()){
                        if(serverInfo.isFromAssAccount()) {
                            hasAssAccount = true;
                            break;
                        }
                    }
                }
                isShowAdndServerTip = hasAssAccount;
                holder.tvFromType.setVisibility(isShowAdndServerTip ? View.VISIBLE : View.GONE);
            } else if(prevIsNotAss && info.isFromAssAccount()) {
                holder.tvFromType.setText(R.string.add_by_ass);
                holder.tvFromType.setVisibility(View.VISIBLE);
            } else {
                holder.tvFromType.setVisibility(View.GONE);
            }
            // Background by group position: with three manual rows and no header, row 0 gets
            // round_top_input, row 1 a flat color, row 2 round_bottom_input; a single row gets
            // round6_grey_bg on all corners.
            if(isFirst && !isShowAdndServerTip) {
                Drawable drawable = holder.content.getResources().getDrawable(serverInfoList.size() == 1 ? R.drawable.round6_grey_bg : R.drawable.round_top_input);
                drawable.setColorFilter(holder.content.getResources().getColor(R.color.input_bg),PorterDuff.Mode.SRC_ATOP);
                holder.swipeMenu.setBackground(drawable);
            } else if(!nextIsNotAss){
                Drawable drawable = holder.content.getResources().getDrawable(R.drawable.round_bottom_input);
                drawable.setColorFilter(holder.content.getResources().getColor(R.color.input_bg),PorterDuff.Mode.SRC_ATOP);
                holder.swipeMenu.setBackground(drawable);
            } else {
                holder.swipeMenu.setBackgroundColor(holder.content.getResources().getColor(R.color.input_bg));
            }
            // The divider shows only when the next row is a manual site, so the last row of a
            // group has none.
            holder.divider.setVisibility(nextIsNotAss ? View.VISIBLE : View.GONE);
            // Swiping, and so the delete button, is allowed only on manual sites.
            holder.swipeMenu.setSwipeEnable(!info.isFromAssAccount());
            // throttleFirstClick is used so rapid taps on delete do not open several confirmation
            // dialogs.
            AndroidUtil.throttleFirstClick(holder.delete, v -> {
                List<String> buttonTitles = new ArrayList<>();
                buttonTitles.add(getActivity().getString(R.string.common_cancel));
                buttonTitles.add(getActivity().getString(R.string.common_sure));
                CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
                cmpDialogEntity.setTitle(getActivity().getString(R.string.common_confirm));
                cmpDialogEntity.setButtonTitles(buttonTitles);
                cmpDialogEntity.setMessage(getActivity().getString(R.string.server_delete_message));
                CMPDialogUtile.showAlertView(getActivity(), cmpDialogEntity, (cmpCustomBindingDialog, pId) -> {
                    // Only the right-hand button confirms: the site's VPN entry, its stored record
                    // and its list entry are removed in that order.
                    if (pId == R.id.tv_right) {
                        GarsaDexVPNUtils.getInstance().deleteVPN(info.getServerID());
                        ServerInfoManager.deleteServerInfo(info.getpKey());
                        serverInfoList.remove(info);
                        // If one site remains, every associated-account site is deleted from
                        // storage and from lists; the loop walks a copy so removing from lists
                        // does not disturb the iteration.
                        if(lists.size() == 1) {
                            List<ServerInfo> tempList = new ArrayList<>();
                            tempList.addAll(lists);
                            for(ServerInfo serverInfo : tempList) {
                                if(serverInfo.isFromAssAccount()) {
                                    ServerInfoManager.deleteServerInfo(serverInfo.getpKey());
                                    lists.remove(serverInfo);
                                }
                            }
                        } else if(position < serverInfoList.size() && !serverInfoList.get(position).isFromAssAccount()) {
                            List<ServerInfo> tempList = new ArrayList<>();
                            tempList.addAll(lists);
                            for(ServerInfo serverInfo : tempList) {
                                if(serverInfo.isFromAssAccount() && serverInfo.getpKey().equals(info.getpKey())) {
                                    ServerInfoManager.deleteServerInfo(serverInfo.getpKey());
                                    lists.remove(serverInfo);
                                }
                            }
                        }
                        // The list is reloaded from ServerInfoManager so the fragment and the adapter
                        // show what storage holds after the deletes.
                        lists = ServerInfoManager.getServerInfoList();
                        serverInfoList = lists;
                        // The selection is dropped when its record is no longer in storage, so
                        // Save then goes back instead of verifying a deleted site.
                        if (currServerInfo != null && ServerInfoManager.getServerInfo(currServerInfo.getpKey()) == null) {
                            currServerInfo = null;
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mListener != null) {
                            // The deleted ServerInfo is passed to the host after the list has been
                            // refreshed.
                            mListener.performTask(info);
                        }
                    }
                    // The dialog closes for either button.
                    cmpCustomBindingDialog.dismiss();
                });
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty rather than failing.
            return (serverInfoList == null) ? 0 : serverInfoList.size();
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                Object object = view.getTag();
                // Views with no tag are ignored.
                if(object == null) {
                    return;
                }
                // A ServerInfo tag means the row body was tapped; any other tag is the arrow's
                // pKey, passed on as a string.
                if(object instanceof ServerInfo){
                    mOnItemClickListener.onItemClick(view, (ServerInfo) view.getTag());
                }else{
                    mOnItemClickListener.onItemEdit(view, view.getTag().toString());
                }
            }
        }
    }

    /**
     * Looks up each row's views once and builds their tinted drawables, so onBindViewHolder only
     * sets text, visibility and per-position backgrounds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvFromType;
        TextView tvUrl;
        CheckBox cbSelect;
        View content;
        View delete;
        View divider;
        SwipeMenuLayout swipeMenu;
        TextView tvHint;
        ImageView imgSelect;

        public ViewHolder(View view) {
            super(view);
            tvFromType = view.findViewById(R.id.from_type);
            tvUrl = view.findViewById(R.id.tv_server_select_url);
            cbSelect = view.findViewById(R.id.cb_server_select);
            content = view.findViewById(R.id.content);
            delete = view.findViewById(R.id.delete);
            divider = view.findViewById(R.id.divider);
            swipeMenu = view.findViewById(R.id.swipeMenu);
            // The delete button is drawn as an oval filled with app_bgc4.
            int redColor = delete.getResources().getColor(R.color.app_bgc4);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(redColor);
            gradientDrawable.setShape(GradientDrawable.OVAL);
            delete.setBackground(gradientDrawable);
            // The header label reuses the top-rounded input shape so it joins the first row of its
            // group.
            Drawable drawable = tvFromType.getResources().getDrawable(R.drawable.round_top_input);
            drawable.setColorFilter(tvFromType.getResources().getColor(R.color.input_bg), PorterDuff.Mode.SRC_ATOP);
            tvFromType.setBackground(drawable);
            Drawable selectDrawable = itemView.getResources().getDrawable(R.drawable.login_icon_server_select);
            selectDrawable.setColorFilter(itemView.getContext().getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
            Drawable selectBgDrawable = itemView.getResources().getDrawable(R.drawable.login_icon_server_mask);
            selectBgDrawable.setColorFilter(itemView.getContext().getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
            // The checked icon stacks the tick and its mask, both tinted with the theme color.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{selectDrawable,selectBgDrawable});
            Drawable noSelectDrawable = itemView.getResources().getDrawable(R.drawable.login_icon_server_not_select);
            // A StateListDrawable uses the first matching state, so the checked state is added
            // before the empty set, which matches every state.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_checked},layerDrawable);
            selector.addState(new int[]{},noSelectDrawable);
            cbSelect.setButtonDrawable(selector);
            tvHint = view.findViewById(R.id.tv_server_select_hint);
            imgSelect = view.findViewById(R.id.iv_server_select_right);
            // The arrow is tinted sup_fc3.
            imgSelect.setColorFilter(cbSelect.getResources().getColor(R.color.sup_fc3));
        }
    }
}
