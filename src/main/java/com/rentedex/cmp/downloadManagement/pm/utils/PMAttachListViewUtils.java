/*
 * Shows a collapsible attachment list backed by a RecyclerView. The first showAttachList inflates
 * the panel, builds the adapter with the given list and attaches the stored click listener. Each
 * call, and each tap on the close icon, toggles the panel and its header text. Later calls ignore
 * their list argument, so new content appears only through refreshData after the caller changes
 * the list it first passed in. setOnRVItemClickListener must be called before the first
 * showAttachList, and hide only after it.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.cmp.downloadManagement.pm.adapter.PMAttachAdapter;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBaseRVAdapter;
import com.rentedex.cmp.downloadManagement.pm.model.PMAttach;
import com.rentedex.cmp.downloadManagement.pm.view.HorizontalItemDecoration;
import com.rentedex.cmp.downloadmanagment.R;

import java.util.List;

/**
 * 负责附件列表的显示
 */
public class PMAttachListViewUtils {

    private LinearLayout mLlAttachList;
    private TextView mTvAttachList;
    private RecyclerView mRvAttach;
    private PMAttachAdapter mAttachAdapter;
    private PMBaseRVAdapter.OnRVItemClickListener mOnRVItemClickListener;

    /**
     * 创建显示附件列表
     *
     * @param activity  上下文，绑定布局使用
     * @param attachList 附件列表数据
     */
    public void showAttachList(Activity activity, List<PMAttach> attachList) {
        // The panel is built only once; a non-null RecyclerView marks that it exists.
        if (mRvAttach == null) {
            ((ViewStub) activity.findViewById(R.id.vs_attach_list)).inflate();
            mTvAttachList = (TextView) activity.findViewById(R.id.tv_attach_list);

            mRvAttach = (RecyclerView) activity.findViewById(R.id.rv_attach);
            mRvAttach.addItemDecoration(new HorizontalItemDecoration(activity));
            mRvAttach.setLayoutManager(new LinearLayoutManager(activity));

            mAttachAdapter = new PMAttachAdapter();
            // The list is bound only here; list arguments on later calls are not used.
            mAttachAdapter.setData(attachList);
            mRvAttach.setAdapter(mAttachAdapter);
            // Reads the listener stored at this moment; setting one afterwards does not reach the
            // adapter.
            mAttachAdapter.setOnItemClickListener(mOnRVItemClickListener);

            mLlAttachList = (LinearLayout) activity.findViewById(R.id.ll_attach_list);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PMViewUtils.isFastClick()) {
                        return;
                    }
                    changeVisibility();
                }
            };
            // The close icon toggles the panel through the same path as showAttachList.
            activity.findViewById(R.id.iv_attach_list_close).setOnClickListener(onClickListener);
        }
        // Runs on every call, so calling showAttachList twice opens and then closes the panel.
        changeVisibility();
    }

    /**
     * 更新列表刷新
     */
    public void refreshData() {
        // Safe to call before the panel exists; it does nothing then.
        if (this.mAttachAdapter != null) {
            this.mAttachAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 附件的点击事件
     *
     * @param l 附件点击监听
     */
    public void setOnRVItemClickListener(PMBaseRVAdapter.OnRVItemClickListener l) {
        // Only stored; it takes effect when showAttachList first creates the adapter.
        this.mOnRVItemClickListener = l;
    }

    /**
     * 隐藏该列表
     */
    public void hide() {
        // mLlAttachList is set in showAttachList, so this requires that call first.
        mLlAttachList.setVisibility(View.GONE);
    }

    /**
     * 切换显示附件列表按钮文字
     */
    private void changeVisibility() {
        // GONE and INVISIBLE both count as hidden, so either state opens the panel and switches
        // the text to the close label.
        if (mLlAttachList.getVisibility() != View.VISIBLE) {
            mTvAttachList.setText(R.string.pm_close_attach_list);
            mLlAttachList.setVisibility(View.VISIBLE);
        } else {
            mTvAttachList.setText(R.string.pm_btn_attlist);
            mLlAttachList.setVisibility(View.GONE);
        }
    }

}
