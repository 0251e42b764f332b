/*
 * Builds a login tab with fields for the account, the password, an image captcha and an SMS code,
 * and reports through the inherited InputRightListener whether the required inputs are filled.
 * onCreateView inflates the layout, wires the click handlers and text watchers, and then applies
 * the values that setAccountPassword, setVerifyVisible and setTextStyle stored while no view
 * existed. The image captcha is fetched again from a stored URL each time its row is shown. The
 * SMS button posts the account to the current server's sendsms endpoint and starts a countdown.
 * Whether the captcha row is needed is remembered in the inherited verifyStatus map under the
 * server ID plus the account text, so editing the account back to a known value restores that
 * row's state.
 */
package com.rentedex.cmp.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.extentions.AndroidKt;
import com.rentedex.cmp.common.extentions.AndroidUtil;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.GlideUtils;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;
import com.rentedex.cmp.utiles.toast.ToastUtils;
import com.rentedex.cmp.view.ClearAbleEditText;
import com.rentedex.uc.common.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class IpPhoneNumFragment extends LoginTabFragment {
    private ClearAbleEditText etUserName;
    private ClearAbleEditText etPassWord;
    private ClearAbleEditText etVerify;
    private ImageView ivVerify;

    private ClearAbleEditText etVerify2;
    private Button ivVerify2;
    private View layoutVerify;
    private View layoutVerify2;

    /**
     * userName and password hold values given to setAccountPassword while the view is missing;
     * onCreateView copies them into the fields and then empties them, and the getters fall back to
     * them when a field is blank.
     */
    private String userName;
    private String password;

    private String verify2;
    /**
     * Captcha visibility requested by setVerifyVisible before layoutVerify is inflated;
     * onCreateView reads it once.
     */
    private boolean verifyVisiable;
    private View root;
    /**
     * Created on each SMS click with a non-empty account and cancelled in onDestroy; setEnabled
     * keeps the SMS button disabled while isRunning reports true.
     */
    private MyCountDownTimer myCountDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept root from an earlier call may still sit in its old parent, so it is detached
        // before a new layout replaces it.
        if (root != null) {
            AndroidKt.safetyRemoveFromParent(root);
        }
        root = inflater.inflate(R.layout.fragment_login_tab_ip_phone, null, false);
        etUserName = root.findViewById(R.id.et_login_username);
        etPassWord = root.findViewById(R.id.et_login_password);
        etVerify = root.findViewById(R.id.et_login_verify);
        layoutVerify = root.findViewById(R.id.layout_verify);
        ivVerify = root.findViewById(R.id.iv_login_verify);

        etVerify2 = root.findViewById(R.id.et_login_verify2);
        layoutVerify2 = root.findViewById(R.id.layout_verify2);
        ivVerify2 = root.findViewById(R.id.iv_login_verify2);

        // Reloads the captcha image, with the session, from the URL stored under verify_code_url;
        // nothing happens when no URL is stored. setVerifyVisible and notifyTabChanged trigger
        // this through performClick.
        ivVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = LocalDataUtile.getDataForKey("verify_code_url");
                if (!StringUtils.isEmpty(url)) {
                    GlideUtils.loadWithSession(root.getContext(), M3UrlUtile.getRequestM3Path(url), null, ivVerify, false, false, null);
                }
            }
        });

        ivVerify2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty account shows a hint and returns before any timer or request is
                // created.
                if (getAccount().isEmpty()) {
                    AndroidUtil.toastShort(getTString(R.string.server_hint_user_name));
                    return;
                } else {
                    // 60000 ms in 1000 ms ticks gives a 60-second countdown, and it is started
                    // before the request is sent.
                    myCountDownTimer = new MyCountDownTimer(ivVerify2, 60000, 1000);
                    myCountDownTimer.start();

                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginUserName", getAccount());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Default endpoint, replaced by the same path on the current server's URL whenever
                // ServerInfoManager returns a server.
                String loginUrl = "https://www.login-host.example:443/rentedex/rest/jssdk/sendsms";
                ServerInfo serverInfo = ServerInfoManager.getServerInfo();
                if (serverInfo != null) {
                    loginUrl = serverInfo.getServerurl() + "/rentedex/rest/jssdk/sendsms";
                }
                String par = jsonObject.toString();
                String finalLoginUrl = loginUrl;
                // The request is posted from a new thread; onError switches back to the UI thread
                // for its toast and for ending the countdown.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpRequestUtil.postAsync("", finalLoginUrl, par, new CMPStringHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // optInt returns 0 when code is missing, so a response without
                                    // a code field is treated as success.
                                    int code = json.optInt("code");
                                    if (code == 0) {
                                        ToastUtils.showTopToast(getActivity(), "发送短信验证码成功");
                                    } else {
                                        String msg = json.optString("message");
                                        // optString gives an empty string for a missing message,
                                        // so a fixed fallback text is shown instead.
                                        if (msg.isEmpty()) {
                                            msg = "未知错误";
                                        }
                                        ToastUtils.showTopToast(getActivity(), "发送短信验证码失败，接口错误:" + msg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }

                            @Override
                            public void onError(JSONObject errResp) {
                                String msg = errResp.optString("message");
                                if (msg.isEmpty()) {
                                    msg = "未知错误";
                                }
                                String finalMsg = msg;
                                // the screen was left meanwhile
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(() -> {
                                    ToastUtils.showTopToast(getActivity(), "发送短信验证码失败，接口错误:" + finalMsg);
                                    // no timer is started when the account is empty
                                    if (myCountDownTimer != null) {
                                        // On failure the timer's onFinish runs at once instead of
                                        // after the full 60 seconds.
                                        myCountDownTimer.onFinish();
                                    }
                                });

                            }
                        });
                    }
                }).start();
            }
        });

        etUserName.addTextChangedListener(new TextWatcher() {
            // Account text as it was before the current edit, so afterTextChanged can tell whether
            // the trimmed text really changed.
            String before = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s.toString();
                if (ServerInfoManager.getServerInfo() != null) {
                    // only the first entry is checked: drop cached states from another server
                    for (Map.Entry<String, Boolean> statusEntry : verifyStatus.entrySet()) {
                        if (!statusEntry.getKey().startsWith(ServerInfoManager.getServerInfo().getServerID())) {
                            verifyStatus.clear();
                        }
                        break;
                    }
                    // Stores the captcha state for the account as it was before the edit; for
                    // example, server ID s1 and account bob give the key s1bob.
                    verifyStatus.put(ServerInfoManager.getServerInfo().getServerID() + before, getVerifyVisible2());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputRightListener != null) {
                    inputRightListener.isInputRight(isInputRight());
                }
                // Edits that only add or remove surrounding spaces keep the current rows.
                // Otherwise the cached state for the new text decides, and an account with no
                // entry hides the captcha.
                if (!s.toString().trim().equals(before.trim())) {
                    if (ServerInfoManager.getServerInfo() != null) {
                        Boolean verifyStatu = verifyStatus.get(ServerInfoManager.getServerInfo().getServerID() + s.toString());
                        if (verifyStatu != null && verifyStatu) {
                            setVerifyVisible(true);
                        } else {
                            setVerifyVisible(false);
                        }
                    }
                }
            }
        });

        // The password, captcha and SMS-code watchers only report completeness again, so the
        // listener is updated after every edit.
        etPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputRightListener != null) inputRightListener.isInputRight(isInputRight());
            }
        });
        etVerify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputRightListener != null) inputRightListener.isInputRight(isInputRight());
            }
        });
        etVerify2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputRightListener != null) inputRightListener.isInputRight(isInputRight());
            }
        });

        // Applies the state requested before inflation: the captcha row follows verifyVisiable and
        // loads its image when shown, while layoutVerify2 is shown whichever value verifyVisiable
        // holds.
        layoutVerify.setVisibility(verifyVisiable ? View.VISIBLE : View.GONE);
        layoutVerify2.setVisibility(verifyVisiable ? View.VISIBLE : View.VISIBLE);
        if (verifyVisiable) ivVerify.performClick();
        if (userName != null) {
            etUserName.setText(userName);
        }
        if (password != null) {
            etPassWord.setText(password);
        }
        if (verify2 != null) {
            etVerify2.setText(verify2);
        }
        // Pending values are used once; they are emptied rather than set to null, so the getters'
        // fallback then returns an empty string.
        userName = "";
        password = "";
        verify2 = "";
        // Integer.MIN_VALUE means setTextStyle was never called, so the layout's own text colors
        // stay.
        if (textColor != Integer.MIN_VALUE) {
            etUserName.setTextColor(textColor);
            etPassWord.setTextColor(textColor);
            etVerify.setTextColor(textColor);
            etVerify2.setTextColor(textColor);
        }
        // Focus is placed after the texts are filled so that it lands on the first empty field.
        dealguangbiao();
        refreshLanguage();
        return root;
    }

    public void onDestroy() {
        super.onDestroy();
        // Cached captcha states end with the fragment, and a started countdown is cancelled.
        verifyStatus.clear();
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }

    /**
     * Moves focus to the first empty field in the order account, password, captcha, SMS code; the
     * two code fields count only while visible. When every field is filled, focus stays where it
     * is.
     */
    public void dealguangbiao() {
        if (etUserName != null && (etUserName.getText().toString().isEmpty())) {
            etUserName.requestFocus();
        } else if (etPassWord != null && (etPassWord.getText().toString().isEmpty())) {
            etPassWord.requestFocus();
        } else if (etVerify != null && (etVerify.getVisibility() == View.VISIBLE) && (etVerify.getText().toString().isEmpty())) {
            etVerify.requestFocus();
        } else if (etVerify2 != null && (etVerify2.getVisibility() == View.VISIBLE) && (etVerify2.getText().toString().isEmpty())) {
            etVerify2.requestFocus();
        }
    }

    @Override
    public boolean isInputRight() {
        boolean isVerify = true;
        // The SMS code is required while its row is visible, and also before the row is inflated;
        // for example, account a, password p and an empty SMS code give false.
        if ((layoutVerify2 == null || layoutVerify2.getVisibility() == View.VISIBLE) && getVerify2().length() <= 0) {
            isVerify = false;
        }
        return getPassword().length() > 0 && getAccount().length() > 0 && isVerify;
    }

    /**
     * Writes straight into the fields when the view exists, and otherwise keeps the values for
     * onCreateView. A null argument leaves that value untouched.
     */
    public void setAccountPassword(String userName, String pwd) {
        if (userName != null) {
            if (getActivity() != null && etUserName != null)
                etUserName.setText(userName);
            else this.userName = userName;
        }
        if (pwd != null) {
            if (getActivity() != null && etPassWord != null)
                etPassWord.setText(pwd);
            else this.password = pwd;
        }
        dealguangbiao();
    }

    /**
     * The field text is trimmed, and a blank field falls back to the pending name, so the account
     * can be read before the view exists.
     */
    public String getAccount() {
        String userName = etUserName == null ? "" : etUserName.getText().toString().trim();
        if (userName.equals("")) {
            userName = this.userName != null ? this.userName : userName;
        }
        return userName;
    }

    /**
     * Same fallback as getAccount, using the pending password.
     */
    public String getPassword() {
        String password = etPassWord == null ? "" : etPassWord.getText().toString().trim();
        if (password.equals("")) {
            password = this.password != null ? this.password : password;
        }
        return password;
    }

    public String getVerify2() {
        String verify2 = etVerify2 == null ? "" : etVerify2.getText().toString().trim();
        if (verify2.equals("")) {
            verify2 = this.verify2 != null ? this.verify2 : verify2;
        }
        return verify2;
    }

    /**
     * The color is kept in textColor for a later onCreateView and is applied now only when all
     * four fields exist.
     */
    public void setTextStyle(int color) {
        textColor = color;
        if (etUserName != null && etPassWord != null && etVerify != null && etVerify2 != null) {
            etUserName.setTextColor(textColor);
            etPassWord.setTextColor(textColor);
            etVerify.setTextColor(textColor);
            etVerify2.setTextColor(textColor);
        }
    }

    /**
     * Unlike getVerify2, there is no fallback: without a view the captcha text is empty.
     */
    public String getVerify() {
        return etVerify == null ? "" : etVerify.getText().toString().trim();
    }

    public ImageView getVerifyView() {
        return ivVerify;
    }

    public Button getVerifyView2() {
        return ivVerify2;
    }

    /**
     * ivVerify being set stands for the view having been created, because onCreateView binds every
     * view together. When needChangeAlpha is false, full opacity is kept even while disabled.
     */
    public void setEnabled(boolean enable, boolean needChangeAlpha) {
        if (ivVerify == null) return;
        root.setAlpha(enable || !needChangeAlpha ? 1f : 0.5f);
        etUserName.setEnabled(enable);
        etPassWord.setEnabled(enable);
        etVerify.setEnabled(enable);
        ivVerify.setEnabled(enable);
        etVerify2.setEnabled(enable);
        ivVerify2.setEnabled(enable && (myCountDownTimer == null || !myCountDownTimer.isRunning()));
    }

    /**
     * The account hint mentions phone login only when FeatureSupportControl allows it; the texts
     * come from getTString, so LoginActivity can supply its own strings.
     */
    public void refreshLanguage() {
        if (etUserName == null) return;
        if (FeatureSupportControl.isSupportPhoneLogin())
            etUserName.setHint(getTString(R.string.login_hint_account_phone));
        else
            etUserName.setHint(getTString(R.string.login_hint_account));
        etPassWord.setHint(getTString(R.string.login_hint_password));
        etVerify.setHint(getTString(R.string.login_hint_verify));
        etVerify2.setHint(getTString(R.string.login_hint_verify));
    }

    /**
     * Before inflation the flag is only stored. Afterwards toshow picks the state of layoutVerify2
     * that triggers a reset: with flag true a hidden SMS row is shown, and with flag false a
     * visible one is reset. Either way its text is emptied and completeness is reported again, and
     * for false focus goes back to the account. The captcha row then follows the flag and reloads
     * its image when shown.
     */
    public void setVerifyVisible(boolean flag) {
        if (layoutVerify == null) {
            verifyVisiable = flag;
            return;
        }
        int toshow = flag ? View.GONE : View.VISIBLE;
        int toshow2 = View.VISIBLE;
        if (layoutVerify2.getVisibility() == toshow) {
            layoutVerify2.setVisibility(toshow2);
            etVerify2.setText("");
            if (inputRightListener != null) {
                inputRightListener.isInputRight(getPassword().length() > 0 && getAccount().length() > 0 && (!flag || getVerify2().length() > 0));
            }
            if (!flag) {
                etUserName.requestFocus();
            }
        }
        layoutVerify.setVisibility(flag ? View.VISIBLE : View.GONE);
        if (flag) getVerifyView().performClick();
    }

    /**
     * True only once the view exists and the captcha row is shown.
     */
    @Override
    public boolean getVerifyVisible() {
        return layoutVerify != null && layoutVerify.getVisibility() == View.VISIBLE;
    }

    public boolean getVerifyVisible2() {
        return layoutVerify2 != null && layoutVerify.getVisibility() == View.VISIBLE;
    }

    public void setOnInputRightListener(InputRightListener inputRightListener) {
        this.inputRightListener = inputRightListener;
    }

    /**
     * Reports completeness again and then sets focus. When getVerifyVisible2 is true it also
     * clicks the SMS button, which for a non-empty account starts a new countdown and a new
     * request, and a visible captcha is reloaded.
     */
    @Override
    public void notifyTabChanged() {
        if (inputRightListener != null) {
            inputRightListener.isInputRight(isInputRight());
        }
        if (getVerifyVisible2())
            getVerifyView2().performClick();
        if (getVerifyVisible()) getVerifyView().performClick();
        dealguangbiao();
    }

    /**
     * Ignored until the view exists, and refreshLanguage in a later onCreateView puts the default
     * hint back.
     */
    public void setAccountHint(String hint) {
        if (etUserName == null) {
            return;
        }
        etUserName.setHint(hint);
    }
}
