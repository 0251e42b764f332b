/*
 * Shows the document outline in a panel inflated from a ViewStub on first use. Tapping a chapter
 * title moves the control to that page, refreshes it and hides the panel. showOutline both fills
 * the list and toggles the panel, so calling it while the panel is shown hides it. ChapterAdapter,
 * a text-only list adapter, also serves the page strip.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBaseRVAdapter;
import com.rentedex.cmp.downloadManagement.pm.model.PMChapter;
import com.rentedex.cmp.downloadManagement.pm.view.HorizontalItemDecoration;
import com.rentedex.cmp.downloadmanagment.R;

import java.util.List;

/**
 * 负责目录的显示：点击目录项跳到该页
 */
public class PMOutlineViewUtils {

    private View mLlOutline;
    private ChapterAdapter mAdapter;

    /** Toggles the outline panel, filled with the chapters given. */
    public void showOutline(Activity activity, final DJContentView djContentView, List<PMChapter> chapters) {
        // A stub can be inflated only once, so the views are found and the list is set up on the
        // first call and kept in fields after that.
        if (mLlOutline == null) {
            ((ViewStub) activity.findViewById(R.id.vs_outline)).inflate();
            mLlOutline = activity.findViewById(R.id.ll_outline);
            RecyclerView rvOutline = (RecyclerView) activity.findViewById(R.id.rv_outline);
            rvOutline.setLayoutManager(new LinearLayoutManager(activity));
            rvOutline.addItemDecoration(new HorizontalItemDecoration(activity));
            mAdapter = new ChapterAdapter();
            rvOutline.setAdapter(mAdapter);
            activity.findViewById(R.id.iv_outline_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
        // Set again on every call, so taps act on the control passed this time.
        mAdapter.setOnItemClickListener(new PMBaseRVAdapter.OnRVItemClickListener() {
            @Override
            public void onItemClick(PMBaseRVAdapter adapter, int position) {
                // Chapter pages count from 0 and are passed to gotoPage unchanged.
                djContentView.gotoPage(mAdapter.getItem(position).getPage());
                djContentView.freshClearPDF();
                hide();
            }
        });
        mAdapter.setData(chapters);
        mAdapter.notifyDataSetChanged();
        // Toggles: a panel that was visible is hidden, even though its data was just reloaded.
        mLlOutline.setVisibility(mLlOutline.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        if (mLlOutline != null) {
            mLlOutline.setVisibility(View.GONE);
        }
    }

    static class ChapterAdapter extends PMBaseRVAdapter<PMChapter> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = (TextView) android.view.LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pm_text_item, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, because a bound holder's position can
                    // change; NO_POSITION means the item is no longer in the adapter.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(ChapterAdapter.this, holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(getItem(position).getTitle());
        }
    }
}
