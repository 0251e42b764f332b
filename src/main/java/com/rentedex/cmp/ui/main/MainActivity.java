/*
 * Home screen shown after login. It shows the current user's name in a single TextView and keeps a
 * static flag, set on create and cleared on destroy, that other code can read to see whether the
 * screen is open.
 */
package com.rentedex.cmp.ui.main;

import android.os.Bundle;
import android.widget.TextView;

import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;

/** 登录后的主页面：显示当前用户；hasMain 表示主页面已打开。 */
public class MainActivity extends CMPBaseActivity {
    public static boolean hasMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and cleared in onDestroy, so the flag tracks whether an instance has been
        // created and not yet destroyed.
        hasMain = true;
        TextView text = new TextView(this);
        UserInfo user = CMPUserInfoManager.getUserInfo();
        // With no stored user the screen shows empty text rather than failing.
        text.setText(user == null ? "" : user.getUserName());
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasMain = false;
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
