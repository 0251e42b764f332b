package com.rentedex.cmp.m3_base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.rentedex.cmp.common.utils.KeyboardShowListener;
import com.rentedex.cmp.m3_base.utils.LanguageUtil;
import com.rentedex.cmp.m3_base.utils.OrientationControl;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;

/**
 * A screen that hosts the web container: init() makes the Cordova web view (appView) and lets
 * createViews() place it (by default as the whole screen); loadUrl loads a page into it.
 * Activities the plugins start report back through onActivityResult.
 */
public abstract class CMPBaseWebActivity extends CMPBaseActivity {
    public CordovaWebView appView;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(getCmpLanguageContext(newBase));
    }

    /** The context in the app's language that the screen is built on. */
    protected Context getCmpLanguageContext(Context context) {
        return LanguageUtil.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientationByScreen();
        KeyboardShowListener.assistRoot(getWindow().getDecorView()).setListener(this::onKeyBoardChange);
    }

    /** Sets the screen's orientation for the device. */
    protected void setOrientationByScreen() {
        OrientationControl.setOrientationByScreen(this, false);
    }

    /** Makes the web view and places it (once). */
    public void init() {
        if (appView != null) {
            return;
        }
        cordovaInterface = new CordovaInterfaceImpl(this);
        appView = new CordovaWebView(this);
        appView.init(cordovaInterface);
        createViews();
    }

    /** Places appView's view; by default it is the whole screen. */
    protected void createViews() {
        setContentView(appView.getView());
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Whether the screen may be closed by swiping: these screens have no swipe-to-close. */
    public void setSwipeAble(boolean swipeAble) {
    }

    /** The soft keyboard was shown or hidden. */
    protected void onKeyBoardChange(boolean isKeyBoardShow, int softKeyboardHeight) {
    }

    /** The server answered that the session is no longer valid: by default nothing is shown. */
    public void showSessionInvalidAlert(com.rentedex.cmp.m3_base.entity.CMPDialogEntity entity) {
    }

    public String getTString(int stringId) {
        return getString(stringId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cordovaInterface != null) {
            cordovaInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
            appView = null;
        }
        super.onDestroy();
    }
}
