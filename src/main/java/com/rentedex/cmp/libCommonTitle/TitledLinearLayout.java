/*
 * Vertical LinearLayout that builds its own title area in the constructor. It adds a hidden,
 * zero-height status-bar spacer, then a 48 dp bar with a back area at the start, a centred 17 sp
 * black title and a right-hand text button at the end. These views are added before inflation adds
 * the layout's own children, so those children appear below the bar. Callers reach the parts
 * through the getters to set text, listeners and colours, because nothing here handles a click on
 * the back area.
 */
package com.rentedex.cmp.libCommonTitle;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.base.LifecycleFragment;

/**
 * 带标题栏的竖直布局：在布局的子视图之前加上状态栏占位、返回按钮、标题和右侧文字按钮。
 */
public class TitledLinearLayout extends LinearLayout {
    private final View fakeStatus;
    private final LinearLayout backLL;
    private final TextView titleTv;
    private final TextView rightDefaultTv;

    public TitledLinearLayout(Context context) {
        this(context, null);
    }

    public TitledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Pixel sizes are dp times density, truncated: at density 2.75, 48 dp gives 132 pixels and
        // 12 dp gives 33.
        float density = getResources().getDisplayMetrics().density;
        fakeStatus = new View(context);
        fakeStatus.setVisibility(GONE);
        // This class never resizes or shows the spacer; only the holder returned by
        // getFakeStatusBar reaches it.
        addView(fakeStatus, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        RelativeLayout bar = new RelativeLayout(context);
        // Fixed bar height, so the title and side areas are centred vertically within 48 dp.
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * density)));
        backLL = new LinearLayout(context);
        backLL.setGravity(Gravity.CENTER_VERTICAL);
        backLL.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.ic_title_back);
        backLL.addView(back);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Start and end follow layout direction, so the back area and the right button swap sides
        // in right-to-left locales.
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        bar.addView(backLL, lp);

        titleTv = new TextView(context);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleTv.setTextColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centred in the whole bar, not between the side views, so a long title can overlap them.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(titleTv, lp);

        rightDefaultTv = new TextView(context);
        rightDefaultTv.setGravity(Gravity.CENTER_VERTICAL);
        rightDefaultTv.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        // The colour comes from the static getTitleDefColorRes, so other code can use the same
        // default.
        rightDefaultTv.setTextColor(getResources().getColor(getTitleDefColorRes()));
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        bar.addView(rightDefaultTv, lp);
    }

    /** 标题栏图标、文字的默认颜色 */
    public static int getTitleDefColorRes() {
        return R.color.cont_fc;
    }

    public TextView getRightDefaultTv() {
        return rightDefaultTv;
    }

    public View getBackLL() {
        return backLL;
    }

    public TextView getTitleTv() {
        return titleTv;
    }

    public void setDefTextColor(int color) {
        rightDefaultTv.setTextColor(color);
    }

    /**
     * Each call wraps the same spacer view in a new holder.
     */
    public LifecycleFragment.FakeStatusHolder getFakeStatusBar() {
        return new LifecycleFragment.FakeStatusHolder(fakeStatus);
    }
}
