package cmp.jsbridge;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentedex.cmp.common.base.LifecycleFragment;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;

/**
 * A page that hosts the web container: once its view exists it makes the Cordova web view
 * (appView) and lets createViews() place it; loadUrl loads a page into it. By default the page's
 * view is a frame that shows the web view. Activities the plugins start report back here.
 */
public class BridgeFragment extends LifecycleFragment {
    public CordovaWebView appView;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /** Makes the web view and places it (once while the view lives). */
    public void init() {
        if (appView != null) {
            return;
        }
        cordovaInterface = new CordovaInterfaceImpl(getActivity()) {
            @Override
            protected void launch(Intent intent, int requestCode) {
                if (requestCode < 0) {
                    BridgeFragment.this.startActivity(intent);
                } else {
                    BridgeFragment.this.startActivityForResult(intent, requestCode);
                }
            }
        };
        appView = new CordovaWebView(getActivity());
        appView.init(cordovaInterface);
        createViews();
    }

    /** Places appView's view in the page; by default it fills the page's frame. */
    protected void createViews() {
        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).addView(appView.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cordovaInterface != null) {
            cordovaInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if (appView != null) {
            appView.handleDestroy();
            appView = null;
        }
        super.onDestroyView();
    }
}
