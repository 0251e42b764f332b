package com.rentedex.cmp.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.m3_base.utils.UrlInterceptParserUtil;

import cmp.jsbridge.BridgeFragment;

/**
 * A card-bag page: the card-bag web app's page for its screen, in the web container, with the
 * screen's extras as its query. Back goes back in the page's history; at its first page the root
 * is removed and the host is told.
 */
public abstract class CardbagFragment extends BridgeFragment {

    /** The card-bag web app's pages (internal address, rewritten to the installed package). */
    static final String CARDBAG_APP = "http://cardbag.m3.cmp/v1.0.0/html/";

    /** This screen's page of the card-bag web app. */
    protected abstract String getPage();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri.Builder uri = Uri.parse(CARDBAG_APP + getPage()).buildUpon();
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                uri.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }
        }
        try {
            loadUrl(UrlInterceptParserUtil.ReplaceLoadUrl(uri.build().toString()));
        } catch (Exception e) {
            LogUtils.e("CardbagFragment", "card-bag page not loaded", e);
        }
    }

    @Override
    public boolean handlePhysicalBack() {
        WebView webView = appView == null ? null : (WebView) appView.getView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (getOnRootRemoveNotifier() != null) {
            getOnRootRemoveNotifier().onRemove(0, 0, true);
            return true;
        }
        return false;
    }
}
