/*
 * Shows bookmarks as rows of name and creation date and reports a tapped row to the listener held
 * by the base adapter. Each view holder sets its own click handler when it is created, so binding
 * only fills the two text views.
 */
package com.rentedex.cmp.downloadManagement.pm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentedex.cmp.downloadManagement.pm.model.PMBookMark;
import com.rentedex.cmp.downloadManagement.pm.utils.PMViewUtils;
import com.rentedex.cmp.downloadmanagment.R;

/**
 * 书签列表的adapter
 */
public class PMBookMarkAdapter extends PMBaseRVAdapter<PMBookMark> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_book_mark_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        PMBookMark item = mDataList.get(position);
        itemViewHolder.tvName.setText(item.getName());
        itemViewHolder.tvDate.setText(item.getCreateDate());
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvDate;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION appears for a row that is being removed or is not yet laid out,
                    // so such taps are ignored. Taps flagged by PMViewUtils.isFastClick are
                    // dropped, and nothing happens while no listener is set. The position is read
                    // again for the callback so it matches the adapter's current data.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && !PMViewUtils.isFastClick()
                            && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(PMBookMarkAdapter.this, getAdapterPosition());
                    }
                }
            });
        }
    }
}
