/*
 * Hosts one associated-account fragment full-screen. It shows the add or edit page when the intent
 * asks for it, and the switch list otherwise. The intent is passed to the fragment, and the
 * physical back key goes to the fragment first.
 */
package com.rentedex.cmp.ui.serversite;

import android.os.Bundle;

import com.rentedex.cmp.common.base.LifecycleFragment;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;

/**
 * 关联账号页面的宿主。extra "page" 为 "add"（或带 "assAcc" 编辑）时显示添加页面，服务器为
 * 8.0 及以上用 versionapi.v8_0 的页面；否则显示切换单位列表（extra "fromMsg" 为消息模式）。
 */
public class AssociatedAccountActivity extends CMPBaseActivity {
    public static final String PAGE = "page";
    public static final String PAGE_ADD = "add";

    private LifecycleFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PAGE_ADD.equals(getIntent().getStringExtra(PAGE)) || getIntent().hasExtra("assAcc")) {
            // Which add page class is used depends only on the current server's version check.
            if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_8_0)) {
                fragment = new com.rentedex.cmp.versionapi.v8_0.AddAssociatedAccountFragment();
            } else {
                fragment = new AddAssociatedAccountFragment();
            }
        } else {
            fragment = new AssMsgListFragment();
        }
        // The fragment reads its mode from the same intent the activity received.
        fragment.setIntent(getIntent());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment does not consume the back press.
        if (!fragment.handlePhysicalBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
