/*
 * Lists attachments in a RecyclerView, highlighting the one that is currently open and reporting
 * clicks on the others. Rows are built from PMBaseRVAdapter's mDataList, and clicks go to its
 * mOnItemClickListener.
 */
package com.rentedex.cmp.downloadManagement.pm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentedex.cmp.downloadManagement.pm.model.PMAttach;
import com.rentedex.cmp.downloadManagement.pm.utils.PMViewUtils;
import com.rentedex.cmp.downloadmanagment.R;

/**
 * 附件列表的adapter
 */
public class PMAttachAdapter extends PMBaseRVAdapter<PMAttach> {

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_attach_item, parent, false);
		return new ItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
		PMAttach item = mDataList.get(position);
		itemViewHolder.tvName.setText(item.getFilename());
		// The open attachment gets the primary color and every other row gets the grey color, so
		// the highlight follows isCurOpen on each rebind.
		itemViewHolder.tvName.setTextColor(itemViewHolder.itemView.getContext().getResources().getColor(item.isCurOpen() ? R.color.pm_color_primary : R.color.pm_color_666));
	}


	public class ItemViewHolder extends RecyclerView.ViewHolder {

		TextView tvName;

		public ItemViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// NO_POSITION means the row is being removed or re-laid out, so there is no
					// item to fetch; isFastClick filters out repeated taps.
					if (getAdapterPosition() != RecyclerView.NO_POSITION && !PMViewUtils.isFastClick()) {
						PMAttach item = getItem(getAdapterPosition());
						// Tapping the attachment that is already open does nothing, and so does
						// any tap when no listener is set.
						if (!item.isCurOpen() && mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(PMAttachAdapter.this, getAdapterPosition());
						}
					}
				}
			});
		}
	}
}
