/*
 * Shows a bookmark panel over a DJContentView. The first showBookMark inflates it, sets up the
 * list and its click handling; each call then toggles the panel and reloads the given bookmarks
 * only when opening. Tapping a bookmark parses its location as "x,y", scrolls there, refreshes,
 * closes the panel and, while PMCommunicateUtils reports syncing, sends the position through it.
 * hide needs showBookMark to have run first.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBaseRVAdapter;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBookMarkAdapter;
import com.rentedex.cmp.downloadManagement.pm.model.CommunicateData;
import com.rentedex.cmp.downloadManagement.pm.model.PMBookMark;
import com.rentedex.cmp.downloadManagement.pm.view.PMSpaceItemDecoration;
import com.rentedex.cmp.downloadmanagment.R;

import java.util.List;

/**
 * 负责书签列表显示
 */
public class PMBookMarkViewUtils {

    private LinearLayout mLlBookMark;
    private RecyclerView mRvBookMark;
    private PMBookMarkAdapter mBookMarkAdapter;


    /**
     * 构建书签列表数据及适配器
     *
     * @param activity    上下文，绑定布局使用
     * @param djContentView 点聚基础对象
     * @param bookMarkList 书签列表
     */
    public void showBookMark(final Activity activity, final DJContentView djContentView, List<PMBookMark> bookMarkList) {
        // Built only once; a non-null RecyclerView marks that the panel exists.
        if (mRvBookMark == null) {
            ((ViewStub) activity.findViewById(R.id.vs_book_mark)).inflate();

            mRvBookMark = (RecyclerView) activity.findViewById(R.id.rv_book_mark);
            mRvBookMark.setLayoutManager(new LinearLayoutManager(activity));
            // Spacing of 10 dp between rows, converted to pixels for this display.
            mRvBookMark.addItemDecoration(new PMSpaceItemDecoration(PMViewUtils.dip2px(activity, 10.0F)));

            mBookMarkAdapter = new PMBookMarkAdapter();
            mRvBookMark.setAdapter(mBookMarkAdapter);
            mBookMarkAdapter.setOnItemClickListener(new PMBaseRVAdapter.OnRVItemClickListener() {
                @Override
                public void onItemClick(PMBaseRVAdapter baseAdapter, int position) {
                    PMBookMark bookMark = mBookMarkAdapter.getItem(position);
                    try {
                        // A null location throws here and lands in the catch, which shows the
                        // invalid-bookmark toast.
                        String location = bookMark.getLocation();
                        String[] split = location.split(",");
                        // For "120,340" the split gives two parts, so x is 120 and y is 340; a
                        // location with no comma or with extra commas is ignored silently.
                        if (split.length == 2) {
                            // Text that is not an integer, such as "12a,340", throws
                            // NumberFormatException and ends in the toast below.
                            int x = Integer.parseInt(split[0]);
                            int y = Integer.parseInt(split[1]);
                            djContentView.gotoPosition(x, y); //滚动到指定位置
                            djContentView.freshClearReadyPDF(); //刷新文件渲染到界面
                            mLlBookMark.setVisibility(View.GONE); //隐藏书签

                            //主讲人同步中时，发送当前阅读位置
                            if (PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                                // A new message with only the two setters below applied; every
                                // other field keeps its default.
                                CommunicateData communicateData = new CommunicateData();
                                communicateData.setP(x);
                                communicateData.setY(y);
                                PMCommunicateUtils.getInstance().sendReaderPosition(djContentView.getContext(), communicateData, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        PMViewUtils.showCenterToast(activity, R.string.pm_invalid_book_mark);
                    }
                }
            });
            // Looked up after the click handler is created; this works because the handler reads
            // the field only when an item is tapped, later.
            mLlBookMark = (LinearLayout) activity.findViewById(R.id.ll_book_mark);
            activity.findViewById(R.id.iv_book_mark_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the panel without reloading data.
                    mLlBookMark.setVisibility(mLlBookMark.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Every call flips the panel, so a second showBookMark closes it.
        mLlBookMark.setVisibility(mLlBookMark.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // Data is reloaded only when opening, so the list shown is the one passed to the call that
        // opened it.
        if (mLlBookMark.getVisibility() == View.VISIBLE) {
            mBookMarkAdapter.setData(bookMarkList);
            mBookMarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 隐藏书签栏
     */
    public void hide() {
        // mLlBookMark is assigned in showBookMark, so this must follow that call.
        this.mLlBookMark.setVisibility(View.GONE);
    }

    /**
     * 更新列表数据
     * @param bookMarkList 书签列表
     */
    public void updateData(List<PMBookMark> bookMarkList) {
        // Updates only when the panel exists and is visible. Otherwise the new data is applied
        // on the next showBookMark that opens the list.
        if (mLlBookMark != null && mLlBookMark.getVisibility() == View.VISIBLE) {
            // Guards against the adapter not yet existing.
            if (mBookMarkAdapter != null) {
                mBookMarkAdapter.setData(bookMarkList);
                mBookMarkAdapter.notifyDataSetChanged();
            }
        }
    }
}
