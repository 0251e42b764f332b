/*
 * Wraps the Garsadex VPN SDK for the app: it holds the current VPN URL, user name and password,
 * starts password logins and logouts through the SDK, and stores credential records per server key
 * in Realm. Before saving, saveVPN calls genSM4Key so that a key exists in the "vpn" preferences,
 * and getVPN reads the same key back to decrypt. The progress dialog in the dialog field is
 * shared: needChangeVPN and reconnectToCurrentVPN open it, and cancelDialog, needCheckEnv or a
 * login callback close it. The SDK is initialised lazily on the first loginVPN call.
 */
package com.rentedex.cmp.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garsadex.sdk.SFMobileSecuritySDK;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.SharedPreferencesUtils;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.lib_screendisplay.ScreenDisplayUtil;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.smtool.sm4.SM4Utils;
import com.rentedex.cmp.ui.LoginActivity;
import com.rentedex.cmp.ui.main.MainActivity;
import com.rentedex.cmp.utiles.StatUtil;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.utiles.intent.CMPIntentUtil;
import com.rentedex.push.CmpPushManager;
import com.rentedex.rongyun.RongyunManager;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.utils.UCJumpUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton around the Garsadex SDK. It keeps the current VPN URL, user and password in memory and
 * stores them per serverKey in Realm, encrypted with an SM4 key kept in the "vpn" preferences.
 */
public class GarsaDexVPNUtils implements VPNInterface<SFAuthResultListener> {

    /**
     * Preference key under which the encoded SM4 key is stored in the "vpn" preferences file.
     */
    private static final String SM4KEY = "sm4 key";
    private static final String VPN_SP_NAME = "vpn";
    /**
     * ISO-8859-1 maps each of the 256 byte values to exactly one char and back, so raw key bytes
     * survive the String round trip in genSM4Key and encodeString/decodeString.
     */
    private static Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * Current credentials in plain text; these are what saveVPN encrypts and what needChangeVPN
     * uses to log in.
     */
    private String urlVPN;
    private String userNameVPN;
    private String pwVPN;
    /**
     * Last progress dialog shown; each new one replaces the reference, so only the latest can be
     * dismissed from here.
     */
    private Dialog dialog;
    private boolean isVPNInit = false;
    private String dialogHint;

    private GarsaDexVPNUtils() {
    }

    public String getUrlVPN() {
        return urlVPN;
    }

    public void setUrlVPN(String urlVPN) {
        this.urlVPN = urlVPN;
    }

    public String getUserNameVPN() {
        return userNameVPN;
    }

    public void setUserNameVPN(String userNameVPN) {
        this.userNameVPN = userNameVPN;
    }

    public String getPwVPN() {
        return pwVPN;
    }

    public void setPwVPN(String pwVPN) {
        this.pwVPN = pwVPN;
    }

    /**
     * Shows the environment-check toast and closes the progress dialog only for renew-password and
     * random-code auth steps; other progress types are ignored.
     */
    public void needCheckEnv(SFAuthType authType, SFBaseMessage message, Activity activity) {
        if (authType.equals(SFAuthType.AUTH_TYPE_RENEW_PASSWORD) || authType.equals(SFAuthType.AUTH_TYPE_RAND)) {
            activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.vpn_check_env), Toast.LENGTH_LONG).show());
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Holder class is initialised on the first getInstance call, which gives lazy,
     * JVM-synchronised creation of the single instance.
     */
    private static class SingleTonHoler {
        private static GarsaDexVPNUtils INSTANCE = new GarsaDexVPNUtils();
    }

    public static GarsaDexVPNUtils getInstance() {
        return SingleTonHoler.INSTANCE;
    }

    /**
     * Only checks for null, so empty strings still count as configured and lead saveVPN to store a
     * record.
     */
    public boolean isSetVPN() {
        boolean isSetVPN = false;
        if (urlVPN != null && userNameVPN != null && pwVPN != null) {
            isSetVPN = true;
        }
        return isSetVPN;
    }

    /**
     * Clears the old listener before setting the new one, so callbacks from an earlier login no
     * longer go to the previous listener.
     */
    public void setLoginCallBack(SFAuthResultListener authResultListener) {
        SFUemSDK.getInstance().setAuthResultListener(null);
        SFUemSDK.getInstance().setAuthResultListener(authResultListener);
    }

    @Override
    public void loginVPN(String vpnUrl, String vpnName, String vpnPw) {
        // Must run before any auth call; later calls are no-ops because of isVPNInit.
        initVPNSDK();

        // The arguments are used only when all three are non-null; otherwise the stored fields are
        // used, and if those are incomplete too, nothing is started.
        if (vpnUrl != null && vpnName != null && vpnPw != null) {
            SFMobileSecuritySDK.getInstance().startPasswordAuth(vpnUrl, vpnName, vpnPw);
        } else if (urlVPN != null && userNameVPN != null && pwVPN != null) {
            SFMobileSecuritySDK.getInstance().startPasswordAuth(urlVPN, userNameVPN, pwVPN);
        }
    }

    @Override
    public void logoutVPN() {
        SFUemSDK.getInstance().logout();
    }

    @Override
    public void autoLoginVPN(String serverKey, SFAuthResultListener listener) {
    }

    /**
     * Everything runs on the UI thread because it starts activities and shows a toast.
     */
    public void toLoginPage(Activity activity) {
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) {
                // Teardown failures are swallowed so that navigation to the login screen still
                // happens.
                try {
                    CmpPushManager.stopPushWork(activity);
                    RongyunManager.getInstance().logout(activity);
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    AppContext context = (AppContext) activity.getApplicationContext();
                    UCJumpUtils.getInstance().closeUCConnection(activity, context);
                } catch (Exception e) {
                }
                CMPIntentUtil.toLoginActivity(activity, true, false);
                ScreenDisplayUtil.stopDisplay(activity);
                StatUtil.removeMultiAccount();
            } else {
                // NEW_TASK|CLEAR_TASK drops the whole back stack, and autoLogin=false stops the
                // login screen from signing in again straight away.
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("autoLogin", false);
                activity.startActivity(intent);
            }
            Toast.makeText(activity, activity.getResources().getString(R.string.vpn_disconnect_hint), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Returns true when it has started a change: a logout if the SDK is authenticated, otherwise a
     * login with the stored fields if urlVPN is non-empty. It returns false when neither applies,
     * and then no dialog is shown.
     */
    public boolean needChangeVPN(Activity activity, SFAuthResultListener authResultListener) {

        dialogHint = activity.getResources().getString(R.string.vpn_login_hint);
        // The logout hint is used only when connected with no URL configured; while connected with
        // a URL, the login hint stays.
        if (SFUemSDK.getInstance().getAuthStatus() == SFAuthStatus.AuthStatusAuthOk && (urlVPN == null || urlVPN.isEmpty())) {
            dialogHint = activity.getResources().getString(R.string.vpn_logout_hint);
        } else if (SFUemSDK.getInstance().getAuthStatus() != SFAuthStatus.AuthStatusAuthOk && urlVPN != null && !urlVPN.isEmpty()) {
            dialogHint = activity.getResources().getString(R.string.vpn_login_hint);
        }

        if (SFUemSDK.getInstance().getAuthStatus() == SFAuthStatus.AuthStatusAuthOk) {
            // The dialog is posted to the UI thread, so the logout or login below may start before
            // the dialog reference is assigned.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = CMPDialogUtile.showProgressDialog(activity, dialogHint, true);
                }
            });
            getInstance().logoutVPN();
            return true;
        } else if (urlVPN != null && !urlVPN.isEmpty()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = CMPDialogUtile.showProgressDialog(activity, dialogHint, true);
                }
            });
            getInstance().loginVPN(urlVPN, userNameVPN, pwVPN);
            return true;
        }
        return false;
    }

    public void setVPNInfo(String urlVPN, String userNameVPN, String pwVPN) {
        this.urlVPN = urlVPN;
        this.userNameVPN = userNameVPN;
        this.pwVPN = pwVPN;
    }

    /**
     * Generates a key only when none is stored, so every record is encrypted with the same key for
     * as long as the preference exists.
     */
    public void genSM4Key(Activity activity) {
        SharedPreferencesUtils utils = new SharedPreferencesUtils(activity, VPN_SP_NAME);
        String sm4Key = utils.getStringValue(SM4KEY, "");
        try {
            if (sm4Key.equals("")) {
                byte[] key = SM4Utils.createSM4Key();
                utils.putStringValue(SM4KEY, AndroidDesUtil.encode(new String(key, DEFAULT_CHARSET)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when encryption fails, so a stored field can silently be empty.
     */
    public String encodeString(String sm4key, String value) {
        String encodedStr = "";
        try {
            encodedStr = SM4Utils.encryptECB(value, AndroidDesUtil.decode(sm4key).getBytes(DEFAULT_CHARSET));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedStr;
    }

    /**
     * Like encodeString, returns "" on failure, for example when the stored key is empty or
     * differs from the one used to encrypt.
     */
    public String decodeString(String sm4key, String value) {
        String decodeStr = "";
        try {
            decodeStr = SM4Utils.decryptECB(value, AndroidDesUtil.decode(sm4key).getBytes(DEFAULT_CHARSET));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodeStr;
    }

    public void registVPNLogout(SFLogoutListener listener) {
        SFUemSDK.getInstance().registerLogoutListener(listener);
    }

    public void unregistVPNLogout(SFLogoutListener listener) {
        SFUemSDK.getInstance().unregisterLogoutListener(listener);
    }

    /**
     * The button order is cancel then confirm; the click callback tells them apart by that order.
     */
    public void showVPNSaveDialog(Activity activity, CMPDialogUtil.DilagOnClickButton dilagOnClickButton) {

        List<String> buttons = new ArrayList<>();
        buttons.add(activity.getString(R.string.common_cancel));
        buttons.add(activity.getString(R.string.common_sure));

        CMPDialogEntity dialogEntity = new CMPDialogEntity();
        dialogEntity.setTitle(activity.getString(R.string.common_confirm));
        dialogEntity.setMessage(activity.getString(R.string.vpn_set_back_hint));
        dialogEntity.setButtonTitles(buttons);

        CMPDialogUtile.showAlertView(activity, dialogEntity, dilagOnClickButton);
    }

    /**
     * Saves the current fields encrypted under serverKey, or removes the record when any field is
     * null, so a store never keeps partial credentials.
     */
    @Override
    public void saveVPN(String serverKey, Activity activity) {
        if (isSetVPN()) {
            genSM4Key(activity);
            SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(activity, VPN_SP_NAME);
            String sm4Key = sharedPreferencesUtils.getStringValue(SM4KEY, "");
            // The Realm instance is closed only when commit returns; an exception thrown inside
            // the transaction leaves it open.
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            VPNInfoRealmObject object = new VPNInfoRealmObject();
            object.setUrlVPN(encodeString(sm4Key, urlVPN));
            object.setUserNameVPN(encodeString(sm4Key, userNameVPN));
            object.setPwVPN(encodeString(sm4Key, pwVPN));
            object.setServerKey(serverKey);
            realm.insertOrUpdate(object);
            realm.commitTransaction();
            if (!realm.isClosed()) {
                realm.close();
            }
        } else {
            deleteVPN(serverKey);
        }
    }

    /**
     * Returns a plain, unmanaged copy with decrypted fields, so the result stays readable after
     * the Realm is closed below; if several records match, only the first is used.
     */
    @Override
    public VPNInfoRealmObject getVPN(String serverKey, Activity activity) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<VPNInfoRealmObject> vpnInfoRealmObjects = realm.where(VPNInfoRealmObject.class).equalTo("serverKey", serverKey).findAll();
        if (vpnInfoRealmObjects.size() > 0) {
            SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(activity, VPN_SP_NAME);
            String sm4Key = sharedPreferencesUtils.getStringValue(SM4KEY, "");
            VPNInfoRealmObject decodeVPNObj = new VPNInfoRealmObject();
            VPNInfoRealmObject obj = vpnInfoRealmObjects.get(0);
            decodeVPNObj.setUrlVPN(decodeString(sm4Key, obj.getUrlVPN()));
            decodeVPNObj.setUserNameVPN(decodeString(sm4Key, obj.getUserNameVPN()));
            decodeVPNObj.setPwVPN(decodeString(sm4Key, obj.getPwVPN()));
            decodeVPNObj.setServerKey(obj.getServerKey());
            if (!realm.isClosed()) {
                realm.close();
            }
            return decodeVPNObj;
        } else {
            if (!realm.isClosed()) {
                realm.close();
            }
            return null;
        }
    }

    /**
     * Deletes every record matching serverKey; errors are printed and swallowed, so callers cannot
     * tell whether the delete worked.
     */
    @Override
    public void deleteVPN(String serverKey) {
        try {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<VPNInfoRealmObject> vpnInfoRealmObjects = realm.where(VPNInfoRealmObject.class).equalTo("serverKey", serverKey).findAll();
            realm.executeTransaction(realm1 -> vpnInfoRealmObjects.deleteAllFromRealm());
            if (!realm.isClosed()) {
                realm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connected means the SDK auth status is AuthStatusAuthOk; the stored credential fields are
     * not consulted.
     */
    public boolean isConnectVPN() {
        return SFUemSDK.getInstance().getAuthStatus() == SFAuthStatus.AuthStatusAuthOk;
    }

    private void initVPNSDK() {
        if (!isVPNInit) {
            HashMap<SFSDKExtras, String> sfSDKExtras = new HashMap<>();
            // The extras map is passed empty; the numeric argument 10 is passed through unchanged.
            SFUemSDK.getInstance().initSDK(AppContext.getInstance().getApplicationContext(), SFSDKMode.MODE_VPN, 10, sfSDKExtras);
            isVPNInit = true;
        }
    }

    /**
     * Runs on the UI thread; the toast appears only for a non-empty error, prefixed with "VPN:".
     */
    public void cancelDialog(Activity activity, String errorInfo) {
        activity.runOnUiThread(() -> {
            if (dialog != null) dialog.dismiss();
            if (errorInfo != null && !errorInfo.isEmpty())
                Toast.makeText(activity, "VPN:" + errorInfo, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * True only when data.productEdition.canUseVPN reads as "1" (a numeric 1 also passes, since
     * getString converts numbers); a missing path or invalid JSON gives false.
     */
    public boolean canUseVPN(String res) {
        try {
            JSONObject jsonObject = new JSONObject(res);
            String canUseVPN = jsonObject.getJSONObject("data")
                    .getJSONObject("productEdition")
                    .getString("canUseVPN");
            if ("1".equals(canUseVPN)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Always logs out of the current VPN, then reconnects when a record exists for serverKey. On
     * success the saved credentials become current.
     */
    public void reconnectToCurrentVPN(String serverKey, Activity activity) {
        // Loaded before the logout so the saved credentials are already decrypted when the
        // reconnect starts.
        VPNInfoRealmObject object = getInstance().getVPN(serverKey, activity);
        getInstance().logoutVPN();
        if (object != null) {
            // two retries on failure before falling back to the login page
            int[] count = new int[] {0, 0};
            SFAuthResultListener listener = new SFAuthResultListener() {
                @Override
                public void onAuthSuccess(SFBaseMessage sfBaseMessage) {
                    getInstance().setVPNInfo(object.getUrlVPN(), object.getUserNameVPN(), object.getPwVPN());
                    dialog.dismiss();
                }

                @Override
                public void onAuthFailed(SFBaseMessage sfBaseMessage) {
                    if (count[0] == 0) {
                        count[0] = 1;
                        getInstance().loginVPN(object.getUrlVPN(), object.getUserNameVPN(), object.getPwVPN());
                    } else if (count[1] == 0) {
                        count[1] = 1;
                        getInstance().loginVPN(object.getUrlVPN(), object.getUserNameVPN(), object.getPwVPN());
                    } else {
                        toLoginPage(activity);
                    }
                }

                @Override
                public void onAuthProgress(SFAuthType sfAuthType, SFBaseMessage sfBaseMessage) {
                    getInstance().needCheckEnv(sfAuthType, sfBaseMessage, activity);
                }
            };
            // Shown directly rather than through runOnUiThread, so this method is expected to be
            // called on the UI thread.
            dialog = CMPDialogUtile.showProgressDialog(activity, activity.getResources().getString(R.string.vpn_change_vpn), true);
            // The listener is registered before loginVPN so that the first auth callback already
            // reaches it.
            getInstance().setLoginCallBack(listener);
            getInstance().loginVPN(object.getUrlVPN(), object.getUserNameVPN(), object.getPwVPN());
        }
    }

}
