/*
 * Base RecyclerView adapter holding the item list and one item-click listener; subclasses bind
 * rows from mDataList and call mOnItemClickListener themselves.
 */
package com.rentedex.cmp.downloadManagement.pm.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表adapter的基类：数据和条目点击
 */
public abstract class PMBaseRVAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> mDataList = new ArrayList<>();
    protected OnRVItemClickListener mOnItemClickListener;

    public void setData(List<T> dataList) {
        // Null becomes an empty list, so getItemCount and getItem never meet null; the given list
        // is kept as is and no change is notified here.
        this.mDataList = dataList == null ? new ArrayList<T>() : dataList;
    }

    public T getItem(int position) {
        return mDataList.get(position);
    }

    public void setOnItemClickListener(OnRVItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public interface OnRVItemClickListener {
        void onItemClick(PMBaseRVAdapter adapter, int position);
    }
}
