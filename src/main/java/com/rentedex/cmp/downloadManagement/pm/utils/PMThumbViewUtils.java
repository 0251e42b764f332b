/*
 * Shows a horizontal strip of page numbers for the open document, inflated from a ViewStub on
 * first use. Tapping a number moves the control to that page and refreshes it, leaving the strip
 * open. Each page is a PMChapter labelled from 1 that holds a 0-based page, shown by the outline's
 * ChapterAdapter.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBaseRVAdapter;
import com.rentedex.cmp.downloadManagement.pm.model.PMChapter;
import com.rentedex.cmp.downloadManagement.pm.view.PMSpaceItemDecoration;
import com.rentedex.cmp.downloadmanagment.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责页面缩略（页码条）的显示：点击页跳到该页
 */
public class PMThumbViewUtils {

    private View mLlThumb;
    private PMOutlineViewUtils.ChapterAdapter mAdapter;

    /** Toggles the page strip of the open document. */
    public void showThumb(Activity activity, final DJContentView djContentView) {
        // The stub inflates only once, so the views are set up on the first call and kept in
        // fields after that.
        if (mLlThumb == null) {
            ((ViewStub) activity.findViewById(R.id.vs_thumb)).inflate();
            mLlThumb = activity.findViewById(R.id.ll_thumb);
            RecyclerView rvThumb = (RecyclerView) activity.findViewById(R.id.rv_thumb);
            rvThumb.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            rvThumb.addItemDecoration(new PMSpaceItemDecoration(PMViewUtils.dip2px(activity, 8)));
            mAdapter = new PMOutlineViewUtils.ChapterAdapter();
            rvThumb.setAdapter(mAdapter);
        }
        mAdapter.setOnItemClickListener(new PMBaseRVAdapter.OnRVItemClickListener() {
            @Override
            public void onItemClick(PMBaseRVAdapter adapter, int position) {
                djContentView.gotoPage(mAdapter.getItem(position).getPage());
                djContentView.freshClearPDF();
            }
        });
        // Pages are rebuilt only when the count differs, so a document with the same page count
        // keeps the current list; 12 pages give labels "1" to "12" for pages 0 to 11.
        if (mAdapter.getItemCount() != djContentView.getPageCount()) {
            List<PMChapter> pages = new ArrayList<>();
            for (int i = 0; i < djContentView.getPageCount(); i++) {
                pages.add(new PMChapter(String.valueOf(i + 1), i));
            }
            mAdapter.setData(pages);
            mAdapter.notifyDataSetChanged();
        }
        // Toggles, as the outline panel does.
        mLlThumb.setVisibility(mLlThumb.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        if (mLlThumb != null) {
            mLlThumb.setVisibility(View.GONE);
        }
    }

    /** Forgets the pages of the previous document. */
    public void clearData() {
        if (mAdapter != null) {
            mAdapter.setData(null);
            mAdapter.notifyDataSetChanged();
        }
    }
}
