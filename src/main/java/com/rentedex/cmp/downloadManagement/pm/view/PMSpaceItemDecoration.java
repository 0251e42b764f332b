/*
 * Adds a fixed gap of mSpace pixels below every RecyclerView item and draws nothing in it.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表条目之间的间距
 */
public class PMSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public PMSpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last item gets the gap too, which leaves the same space at the end of the list.
        outRect.set(0, 0, 0, mSpace);
    }
}
