/*
 * A form for entering a VPN server address, user name and password, prefilled from
 * GarsaDexVPNUtils when a VPN is already set. Saving hands the values back to the caller as the
 * extras url, username and pw with result code 1002. If all three fields are empty, it returns
 * 1002 with no intent. A partly filled form stays open and shows a toast naming the first empty
 * field. onClick also handles a cancel id, which closes the screen, and a privacy id, which opens
 * a page in StackWebViewActivity.
 */
package com.rentedex.cmp.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.skinlibrary.skins.SkinResource;
import com.rentedex.cmp.utiles.toast.ToastUtils;
import com.rentedex.cmp.view.ClearAbleEditText;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;

public class VPNAddActivity extends CMPBaseActivity implements View.OnClickListener {
    ClearAbleEditText server;
    ClearAbleEditText userName;
    ClearAbleEditText pw;
    ImageView back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_add_vpn);
        Button btn_save = findViewById(R.id.btn_vpn_set_save);
        btn_save.setOnClickListener(this);
        server = findViewById(R.id.et_server_set_url);
        userName = findViewById(R.id.et_vpn_set_name);
        pw = findViewById(R.id.et_vpn_set_pw);
        back = findViewById(R.id.cancel);
        // The save button background is the login button drawable tinted with the theme colour.
        // SRC_ATOP keeps the drawable's shape and replaces its colour.
        Drawable loginBtn = getResources().getDrawable(R.drawable.btn_login);
        // 设置图片着色的颜色
        loginBtn.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
        btn_save.setBackground(loginBtn);
        // The fields are prefilled only when a VPN is configured; otherwise they keep their layout
        // defaults.
        if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
            server.setText(GarsaDexVPNUtils.getInstance().getUrlVPN());
            userName.setText(GarsaDexVPNUtils.getInstance().getUserNameVPN());
            pw.setText(GarsaDexVPNUtils.getInstance().getPwVPN());
        }
        // In dark mode the back icon is swapped for the default return image.
        if (SkinResource.isDarkMode()) {
            back.setImageResource(R.drawable.ic_banner_return_def);
        }
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.btn_vpn_set_save:
                // When all three fields are empty, the caller gets 1002 with a null intent. The
                // saved case uses the same code, so the two differ only in whether an intent is
                // attached.
                if (server.getText().toString().isEmpty() && userName.getText().toString().isEmpty() && pw.getText().toString().isEmpty()) {
                    setResult(1002, null);
                    finish();
                } else {
                    // The checks run in the order server, user name, password, so only the first
                    // empty field is reported and the screen stays open.
                    if (server.getText().toString().isEmpty()) {
                        ToastUtils.showTopToast(this, getResources().getString(R.string.vpn_server_empty));
                        return;
                    } else if (userName.getText().toString().isEmpty()) {
                        ToastUtils.showTopToast(this, getResources().getString(R.string.vpn_name_empty));
                        return;
                    } else if (pw.getText().toString().isEmpty()) {
                        ToastUtils.showTopToast(this, getResources().getString(R.string.vpn_pw_empty));
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("url", server.getText().toString());
                    intent.putExtra("username", userName.getText().toString());
                    intent.putExtra("pw", pw.getText().toString());
                    setResult(1002, intent);
                    finish();
                }
                break;
            case R.id.tv_vpn_privacy:
                Intent intent=new Intent();
                // The privacy page opens in StackWebViewActivity with the native banner flag set.
                intent.putExtra("url","https://bbs.sangfor.com.cn/atrustdeveloper/%E6%B7%B1%E4%BF%A1%E6%9C%8D%E9%9B%B6%E4%BF%A1%E4%BB%BBSDK%E9%9A%90%E7%A7%81%E5%8D%8F%E8%AE%AE.html");
                intent.putExtra("useNativebanner", true);
                intent.setClass(this,StackWebViewActivity.class);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
