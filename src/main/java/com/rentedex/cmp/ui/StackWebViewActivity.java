/*
 * Opens the address from the "url" extra in a WebView placed under a title layout built in code.
 * Because a plain WebViewClient is set, links open inside the same WebView.
 */
package com.rentedex.cmp.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;

/**
 * 打开一个网页：extra "url" 为地址，"useNativebanner" 为 true 时显示原生标题栏。
 */
public class StackWebViewActivity extends CMPBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitledLinearLayout root = new TitledLinearLayout(this);
        if (!getIntent().getBooleanExtra("useNativebanner", false)) {
            // Child 1 of the title layout stays hidden unless "useNativebanner" is true, so by
            // default no native bar shows.
            root.getChildAt(1).setVisibility(android.view.View.GONE);
        }
        root.getBackLL().setOnClickListener(v -> finish());
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 makes the WebView fill all the height left under the title.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        String url = getIntent().getStringExtra("url");
        // Without a url the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
