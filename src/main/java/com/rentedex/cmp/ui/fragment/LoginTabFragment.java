/*
 * Base class for the login tab fragments: it holds the shared completeness listener, captcha-state
 * cache and text color, and declares the methods the login screen calls on any tab. getTString
 * routes text lookups through LoginActivity when that activity hosts the tab.
 */
package com.rentedex.cmp.ui.fragment;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.rentedex.cmp.ui.LoginActivity;

import java.util.HashMap;

public abstract class LoginTabFragment extends Fragment {
    protected InputRightListener inputRightListener;
    /**
     * Captcha-visibility cache keyed by server ID plus account text; subclasses fill and read it.
     */
    protected HashMap<String, Boolean> verifyStatus = new HashMap<>();
    /**
     * Integer.MIN_VALUE means no color has been set, so subclasses keep their layout colors.
     */
    protected int textColor = Integer.MIN_VALUE;

    /**
     * Returns an empty string when detached, LoginActivity's own lookup when hosted there, and the
     * plain resource string otherwise.
     */
    protected String getTString(int resId) {
        if (getActivity() == null) {
            return "";
        }
        if (getActivity() instanceof LoginActivity) {
            return ((LoginActivity) getActivity()).getTString(resId);
        }
        return getActivity().getString(resId);
    }

    public abstract void setEnabled(boolean enable, boolean needChangeAlpha);

    public abstract boolean isInputRight();

    public abstract boolean getVerifyVisible();

    public abstract void setAccountPassword(String userName, String pwd);

    public abstract void setTextStyle(int color);

    public abstract void setVerifyVisible(boolean flag);

    public abstract void refreshLanguage();

    public abstract void setOnInputRightListener(InputRightListener inputRightListener);

    public abstract void dealguangbiao();

    public abstract void notifyTabChanged();

    public abstract ImageView getVerifyView();

    public abstract String getAccount();

    public abstract String getVerify2();

    public abstract String getPassword();

    /**
     * Defaults for tabs without these codes return null rather than an empty string.
     */
    public  String getTVerify(){return null;
    }
    public String getVerify(){
        return null;
    }

    /**
     * Receives true when every required input of the tab is filled.
     */
    public interface InputRightListener {
        void isInputRight(boolean isRight);
    }
}
