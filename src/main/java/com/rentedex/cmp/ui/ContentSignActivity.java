/*
 * Hosts a document viewer (DJContentView) in which an authorized user writes handwritten
 * annotations on a file, then saves the file back to its own path. The "data" intent extra is
 * parsed from JSON into ContentSignParam. The viewer is created just before the content area first
 * draws, and it opens the file. Its handler then gets an open-result message, which triggers
 * filling form values from signDataStr and applying the stored pen settings. The sign button first
 * obtains a license on a background thread, then toggles handwriting mode. mAccredit, mChangedData
 * and mRedoAll gate the toolbar clicks, the back-confirm prompt and the redo behaviour.
 */
package com.rentedex.cmp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dianju.showpdf.DJContentView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.rentedex.cmp.R;
import com.rentedex.cmp.common.extentions.AndroidKt;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.common.utils.DeviceUtils;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.ZwOFDOfficeUtils;
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.utiles.ZwDeviceUtils;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.view.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import srvSeal.EncUtil;

/**
 * Registers itself as the click listener for the toolbar rows and as the checked-change listener
 * for the sign checkbox, so one onClick switch drives every toolbar action.
 */
public class ContentSignActivity extends CMPBaseActivity implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener
{
    /**
     * Folder name under the storage root from getSDCardPath; the viewer's font path and the asset
     * copy in copyfonts both use it.
     */
    private final static String DJFONTS_DIR = "dianjufonts";
    private final static int PEN_WIDTH_SMALL = 2;
    private final static int PEN_WIDTH_MID = 6;
    private final static int PEN_WIDTH_MAX = 10;
    /**
     * Equal to PEN_WIDTH_MID, so the middle radio button matches the default; setupPenProp raises
     * the default to PEN_WIDTH_MAX on screens with density of 3 or more.
     */
    private final static int DEFAULT_PEN_WIDTH = 6;
    private final static String SP_KEY_PEN_WIDTH = "penWidth";
    private final static String SP_KEY_PEN_COLOR = "penColor";
    /**
     * Stores whether finger writing is on; the switch in the options popup shows the inverse of
     * this value.
     */
    private final static String SP_KEY_USE_FINGER = "RADIOHANDWRITE";

    private LinearLayout mLlContent;
    private SharedPreferences mSharedPreference;

    private LinearLayout mLlSave;
    private CheckBox mCbSign;
    private CheckBox mCbUndo;
    private CheckBox mCbRedo;
    private CheckBox mCbUndoAll;
    private CheckBox mCbMoreOpt;
    /**
     * Null until the first pre-draw of mLlContent creates it, and null again once finish or
     * onDestroy has released it.
     */
    private DJContentView mDJContentView;
    private String mSDPath;
    private ContentSignParam mContentSignParam;   //Intent传入的签批参数
    /**
     * Built on the first call to showMoreOptView and reused after that.
     */
    private PopupWindow mPwMoreOpt;
    private RadioGroup mRgPenWidth;
    private SwitchButton mSbUseFinger;
    private ProgressDialog mProgressDialog;// 数字认证提示
    /**
     * Set under the synchronized onDianjuContentPredraw so the viewer is created at most once.
     */
    private boolean mDJContentViewAdded;
    private boolean mAccredit = false;      //是否已经签字授权
    private boolean mChangedData = false;    //签字数据是否已变动
    /**
     * Set by undo-all; the next redo passes it to redoAll and clears it, and a 10011 message in
     * handwriting mode also clears it.
     */
    private boolean mRedoAll = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_sign_zw);

        // Returning before any view setup means every later method can read mContentSignParam
        // without a null check.
        if (!checkIntentData()) {
            Toast.makeText(this, R.string.sign_data_load_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Shared by the pen width, pen colour, finger-writing and licStr settings read below.
        mSharedPreference = getSharedPreferences("djstandDemo", Context.MODE_PRIVATE);
        initView();
        // Assigned after initView registers the pre-draw listener, but that listener only runs on
        // the first draw, after onCreate returns, so initDJContentView already sees the path.
        mSDPath = getSDCardPath(this);
        // Runs on the handler's thread about 500 ms later, so the font install does not hold up
        // the first layout.
        mDianjuHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ZwOFDOfficeUtils.installDianjuFont(ContentSignActivity.this);
            }
        }, 500);
    }

    private boolean checkIntentData() {
        String dataStr = getIntent().getStringExtra("data");
        try {
            // A null or empty extra, or JSON that Gson rejects, yields null here and so false;
            // other exceptions are caught and logged.
            mContentSignParam = ContentSignActivity.jsonStringToPojo(dataStr, ContentSignParam.class);
            return mContentSignParam != null;
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    private void initView()
    {
        findViewById(R.id.ll_back).setOnClickListener(this);
        try {
            // Any failure while tinting the back icon is only printed, so the screen still opens.
            int iconColor = getResources().getColor(TitledLinearLayout.getTitleDefColorRes());
            ImageView ivBack = findViewById(R.id.iv_back);
            ivBack.setColorFilter(iconColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.ll_sign).setOnClickListener(this);
        findViewById(R.id.ll_undo).setOnClickListener(this);
        findViewById(R.id.ll_redo).setOnClickListener(this);
        findViewById(R.id.ll_undo_all).setOnClickListener(this);
        findViewById(R.id.ll_more_opt).setOnClickListener(this);

        mCbSign = (CheckBox) findViewById(R.id.cb_sign);
        mCbSign.setOnCheckedChangeListener(this);
        mCbUndo = (CheckBox) findViewById(R.id.cb_undo);
        mCbRedo = (CheckBox) findViewById(R.id.cb_redo);
        mCbUndoAll = (CheckBox) findViewById(R.id.cb_undo_all);
        mCbMoreOpt = (CheckBox) findViewById(R.id.cb_more_opt);
        mLlSave = (LinearLayout) findViewById(R.id.ll_save);

        LinearLayout llOpt = findViewById(R.id.ll_sign_opt);
        // canEdit must be exactly the string "true", and an affairState of "4" hides the toolbar
        // even when editing is allowed.
        if (!"true".equals(mContentSignParam.canEdit) || "4".equals(mContentSignParam.affairState)) {
            llOpt.setVisibility(View.GONE);
        }
        // Pads and the isEben devices get a fixed 58 dp toolbar height.
        if (DeviceUtils.isPad(this) || ZwDeviceUtils.isEben()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)llOpt.getLayoutParams();
            layoutParams.height = AndroidKt.dpToPx(58);
            llOpt.setLayoutParams(layoutParams);
        }

        mLlContent = (LinearLayout) findViewById(R.id.ll_content);
        //首次绘制前再创建DJContentView
        mLlContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The listener removes itself on its first call, so later frames never reach
                // onDianjuContentPredraw.
                mLlContent.getViewTreeObserver().removeOnPreDrawListener(this);
                onDianjuContentPredraw();
                // Returning true lets the current frame draw normally.
                return true;
            }
        });
        // Requests a draw so the pre-draw callback fires.
        mLlContent.invalidate();
        mLlSave.setOnClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.sign_auth_doing));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Backing out of the spinner closes the screen; the authorization thread checks
        // isFinishing and the UI runnable checks for a null viewer, so they stop quietly.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
    }

    /**
     * Synchronized together with the flag, so the viewer is created and added only once.
     */
    synchronized private void onDianjuContentPredraw() {
        if (!mDJContentViewAdded) {
            mDJContentViewAdded = true;
            initDJContentView();
        }
    }

    @Override
    public void onDestroy()
    {
        // Uses the same save-and-release sequence as finish, for destruction that did not go
        // through finish.
        if (mDJContentView != null) {
            mDJContentView.saveFile("");
            mDJContentView.disposeResource();
            mDJContentView = null;
        }
        if (mPwMoreOpt != null) {
            mPwMoreOpt.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        CMPStatusBarUtiles.cancelStatusBarAutoHide(this, false);
    }

    @Override
    protected String getScreenShotPageTitle()
    {
        return getString(R.string.full_sign);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only the sign checkbox is listened to; its checked state is copied to the undo, redo,
        // undo-all and more-options checkboxes so they all follow handwriting mode.
        if (buttonView.getId() == R.id.cb_sign) {
            mCbUndo.setChecked(isChecked);
            mCbRedo.setChecked(isChecked);
            mCbUndoAll.setChecked(isChecked);
            mCbMoreOpt.setChecked(isChecked);
        }
    }



    @Override
    public void finish()
    {
        // Releases the viewer and nulls it before the activity ends; the background authorization
        // code relies on that null to stop touching it.
        if (mDJContentView != null) {
            mDJContentView.saveFile("");
            mDJContentView.disposeResource();
            mDJContentView = null;
        }
        mLlContent = null;
        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        back();
    }

    private void back() {
        // Prompts only when authorized and holding unsaved strokes; signFile clears mChangedData,
        // so strokes saved by leaving handwriting mode do not prompt.
        if (mAccredit && mChangedData) {
            backConfirm();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Redo, undo, undo-all and more options need both authorization and handwriting mode
        // (cb_sign checked); otherwise the click returns with no effect.
        switch(v.getId()) {
            case R.id.ll_back:
                back();
                break;
            case R.id.ll_redo:
                if (mAccredit && mCbSign.isChecked()) {
                    mChangedData = true;
                    // After an undo-all the redo passes true once, then falls back to ordinary
                    // redo.
                    mDJContentView.redoAll(mRedoAll);
                    mRedoAll = false;
                } else {
                    return;
                }
                break;
            case R.id.ll_undo_all:
                if (mAccredit && mCbSign.isChecked()) {
                    // mChangedData and mRedoAll are set before the dialog answers, so they stay
                    // set even if the user cancels.
                    mChangedData = true;
                    CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
                    cmpDialogEntity.setTitle("");
                    cmpDialogEntity.setMessage(getString(R.string.sign_redo_all_tip));
                    List<String> buttonTitles = new ArrayList<>();
                    buttonTitles.add(getString(R.string.cancel));
                    buttonTitles.add(getString(R.string.ok));
                    cmpDialogEntity.setButtonTitles(buttonTitles);
                    CMPDialogUtile.showAlertView(this, cmpDialogEntity, new CMPDialogUtil.DilagOnClickButton()
                    {
                        @Override
                        public void buttonOnClick(Dialog dialog, int buttonIndex)
                        {
                            // Index 1 is the second title added above, the OK button.
                            if (buttonIndex == 1) {
                                mDJContentView.undoAll(true);
                            }
                        }
                    });
                    mRedoAll = true;
                } else {
                    return;
                }
                break;
            case R.id.ll_save:
                // Saving needs authorization only, not handwriting mode.
                if (mAccredit) {
                    save();
                } else {
                    return;
                }
                break;
            case R.id.ll_undo:
                if (mAccredit && mCbSign.isChecked()) {
                    mChangedData = true;
                    // undoAll(false) undoes a single step, while the undo-all dialog passes true.
                    mDJContentView.undoAll(false);
                } else {
                    return;
                }
                break;
            case R.id.ll_sign:
                // A checked sign box means handwriting mode is on: this switches the viewer to
                // action 0, unchecks the box and saves the strokes. When unchecked, an authorized
                // user enters mode 4 at once, and otherwise authorization starts and turns the
                // mode on if it succeeds.
                if (mCbSign.isChecked()) {
                    mDJContentView.setCurrAction(0);
                    mCbSign.setChecked(false);
                    signFile();
                } else {
                    if (mAccredit) {
                        // 4: 手写模式
                        mDJContentView.setCurrAction(4);
                        mCbSign.setChecked(true);
                    } else {
                        signAccredit();
                    }
                }
                break;
            case R.id.ll_more_opt:
                if (mAccredit && mCbSign.isChecked()) {
                    showMoreOptView();
                } else {
                    return;
                }
                break;
        }
    }

    //创建DJContentView并打开文件
    private void initDJContentView()
    {
        // The handler set here receives message 10001 with the open result, which is what starts
        // onLoadAipFileSuccess.
        mDJContentView = new DJContentView(this);
        mDJContentView.setBackgroundColor(Color.WHITE);
        mDJContentView.setMyhandler(mDianjuHandler);
        mDJContentView.setValue("SET_FONTFILES_PATH", mSDPath + File.separator + DJFONTS_DIR + File.separator); // 设置读取字库路径
        // The note name joins affairId and nodeName with a comma, e.g. "A1,Review".
        mDJContentView.setValue("PREDEF_NOTE_NAME", mContentSignParam.affairId + "," + mContentSignParam.nodeName);

        mDJContentView.setFreshAfterOpen(false);

        int res = -1;
        // The match is case-sensitive: "doc.aip" goes to openTempFile, while "doc.AIP" or
        // "doc.pdf" goes to openFile.
        boolean tempOpenFile = mContentSignParam.aipFilePath.endsWith(".aip");
        if (tempOpenFile) {
            res = mDJContentView.openTempFile(mContentSignParam.aipFilePath);
        } else {
            res = mDJContentView.openFile(mContentSignParam.aipFilePath);
        }
        // A result of zero or below only shows a toast; the view is still added to the layout.
        if (res <= 0) {
            Toast.makeText(this, R.string.open_aip_file_failed, Toast.LENGTH_SHORT).show();
        }
        mLlContent.addView(mDJContentView);
    }

    /**
     * Accepts two shapes of signDataStr. A JSON object sets each key to its string value. A JSON
     * array holds entries with name, value, type and align. Every entry needs all four keys,
     * because getString throws otherwise, and the outer catch then skips the remaining entries.
     * For example {"name":"c1","value":"1","type":"checkbox","align":"left"} becomes
     * setValueEx("c1", 3, 1, "").
     */
    private void onLoadAipFileSuccess() {
        if (mContentSignParam != null && !TextUtils.isEmpty(mContentSignParam.signDataStr)) {
            try {
                JSONTokener jsonTokener = new JSONTokener(mContentSignParam.signDataStr);
                Object object = jsonTokener.nextValue();
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = jsonObject.getString(key);
                        mDJContentView.setValue(key, value);
                    }
                } else if(object instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) object;
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String key = jsonObject.getString("name");
                        String value = jsonObject.getString("value");
                        String type = jsonObject.getString("type");
                        String align = jsonObject.getString("align");
                        if ("checkbox".equals(type)) {
                            handleCheckboxType(mDJContentView, key, value);
                        } else if ("radio".equals(type)) {
                            handleRadioType(mDJContentView, value);
                        } else if (value != null) {
                            mDJContentView.setValue(key, value.toString());
                        }

                        /*
                         * 控件文字居左居右。
                         */
                        if ("right".equals(align)) {
                            // Sent as a second setValue on the same control name after its value,
                            // so the value stays and the control is right-aligned.
                            mDJContentView.setValue(key, ":PROP:HALIGN:2");
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
        }

        // An empty or "x-"-prefixed stored license is skipped; otherwise verifyLic must return 1,
        // and any other code is shown in the failure toast.
        String licStr = mSharedPreference.getString("licStr", ""); // 获取配置数字签名所需参数
        if (!licStr.equals("")) {
            if (!licStr.startsWith("x-")) { // 设置授权信息
                int res = mDJContentView.verifyLic(licStr);
                if (res == 1) {
                    Toast.makeText(this, R.string.sign_auth_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.sign_auth_failed, res), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Runs even when signDataStr was empty or failed to parse, so the pen settings always
        // apply after a successful open.
        setupPenProp();
    }

    private void setupPenProp() {
        float density = getDeviceDensity();
        int defaultWidth = DEFAULT_PEN_WIDTH;
        // For example density 3.0 gives a default width of 10, while density 2.0 keeps 6; a stored
        // width always wins.
        if (density >= 3) {
            defaultWidth = PEN_WIDTH_MAX;
        }
        int penWidth = mSharedPreference.getInt(SP_KEY_PEN_WIDTH, defaultWidth);
        int penColor = mSharedPreference.getInt(SP_KEY_PEN_COLOR, 0);
        boolean useFinger = mSharedPreference.getBoolean(SP_KEY_USE_FINGER, true);
        // Pen colour defaults to 0 when none is stored and is passed to the viewer unchanged.
        mDJContentView.setPenProp(penWidth, penColor);
        mDJContentView.freshClearPDF();
        mDJContentView.setUseFingerWrite(useFinger);
    }

    private void handleCheckboxType(DJContentView djContentView, String key, Object value) {
        try {
            // A null value sets 0, and a non-numeric value throws NumberFormatException, which is
            // logged, so only that control is left unset.
            djContentView.setValueEx(key, 3, value == null ? 0 : Integer.parseInt(value.toString()), "");
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The value is a JSON array string of {text, value} items, and each item sets the control
     * named by text to its integer value. An unparsable array is ignored silently, while a bad
     * item is logged and the loop continues with the next one.
     */
    private void handleRadioType(DJContentView djContentView, Object value) {
        if (value == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(value.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String key = jsonObject.getString("text");
                String subValue = jsonObject.getString("value");
                try {
                    djContentView.setValueEx(key, 3, value == null ? 0 : Integer.parseInt(subValue), "");
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            }
        } catch (Exception e) {}
    }

    private void save() {
        // Writes back over the input path; only a result of 1 counts as success. The path is then
        // returned as the "result" extra with RESULT_OK, and finish releases the viewer.
        int res = mDJContentView.saveFile(mContentSignParam.aipFilePath);
        if (res != 1) {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("result", mContentSignParam.aipFilePath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    //保存手写批注
    private void signFile() {
        // Runs when leaving handwriting mode; success clears mChangedData so leaving the screen
        // does not prompt again.
        int tempSave = mDJContentView.saveFileEx(mContentSignParam.aipFilePath, 0);
        if (tempSave == 1) {
            mChangedData = false;
        } else {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private Handler mDianjuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Case 10001 has no break, so after either branch control also runs the 10011 check
            // below.
            switch (msg.what) {
                // 打开文件结果
                case 10001:
                    // arg1 of 1 means the file opened; any other value only shows a toast.
                    if (msg.arg1 == 1) {
                        onLoadAipFileSuccess();
                    } else {
                        Toast.makeText(ContentSignActivity.this, R.string.open_aip_file_failed, Toast.LENGTH_SHORT).show();
                    }
                case 10011:

                    // While in handwriting mode (action 4), this message marks the signature data
                    // changed and ends a pending redo-all.
                    if (mDJContentView.getCurrAction() == 4) {
                        mChangedData = true;
                        mRedoAll = false;
                    }
                    break;
            }
        }

    };

    /**
     * 签字授权
     */
    private void signAccredit() {
        // The spinner is shown on the UI thread before the network work starts.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                String authMsg = "";
                try {
                    // Nothing is attempted when already authorized or when canEdit is not "true";
                    // authMsg then stays empty and mAccredit keeps its value.
                    if (!mAccredit && "true".equals(mContentSignParam.canEdit)) {
                        // The online license is tried first, only when both the URL and the name
                        // are non-empty strings.
                        if (!"".equals(mContentSignParam.aipValidateUrl) && !"".equals(mContentSignParam.aipValidateName)) {
                            authMsg = mDJContentView.getLicOnline(mContentSignParam.aipValidateUrl, mContentSignParam.aipValidateName);
                        }
                        // Checked after each network call so a screen closed meanwhile does not go
                        // on to the next request.
                        if (isFinishing()) {
                            return;
                        }
                        if (!authMsg.equals("ok")) {
                            // When versionCompare reports true for V_8_0, getLicenceNew posts to
                            // the djAgent REST path under baseUrl; otherwise the viewer logs in
                            // through baseUrl + "/dj.jsp". Only the exact reply "ok" authorizes.
                            if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_8_0)) {
                              authMsg = getLicenceNew(mContentSignParam.baseUrl + "/rentedex/rest/edocResource/djAgent");
                            } else {
                              authMsg = mDJContentView.httpLoginCanForword(mContentSignParam.baseUrl + "/dj.jsp",  mContentSignParam.userName);
                            }
                            if (isFinishing()) {
                                return;
                            }

                            if (authMsg.equals("ok")) {

                                mAccredit = true;
                            } else {

                                mAccredit = false;
                            }
                        } else {

                            mAccredit = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI runnable can read it.
                final String msg = authMsg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                        // Left meanwhile (back on the spinner): finish() has released the viewer.
                        if (mDJContentView == null) {
                            return;
                        }
                        // Success enters mode 4, shows the save button and checks cb_sign, which
                        // also checks the four tool boxes through onCheckedChanged.
                        if (mAccredit) {
                            mDJContentView.setCurrAction(4);
                            mLlSave.setVisibility(View.VISIBLE);
                            mCbSign.setChecked(true);
                        } else {
                            mDJContentView.setCurrAction(0);
                            mLlSave.setVisibility(View.GONE);
                            mCbSign.setChecked(false);
                            // Two known server texts map to their own string resources, the fixed
                            // "x-" failure text from getLicenceNew maps to sign_not_auth, any
                            // other non-empty message is shown as-is, and an empty one falls back
                            // to sign_not_auth.
                            if (!TextUtils.isEmpty(msg) && msg.contains("用户切换设备时间低于2小时")) {
                                Toast.makeText(ContentSignActivity.this, R.string.sign_change_device_time, Toast.LENGTH_SHORT).show();
                            } else if (!TextUtils.isEmpty(msg) && msg.contains("服务器剩余用户数不足")) {
                                Toast.makeText(ContentSignActivity.this, R.string.sign_auth_num_exceed, Toast.LENGTH_SHORT).show();
                            } else if (!msg.isEmpty() && msg.length() > 0) {
                                if (msg.equals("x-未能生成授权")) {
                                    Toast.makeText(ContentSignActivity.this, R.string.sign_not_auth, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ContentSignActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ContentSignActivity.this, R.string.sign_not_auth, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Called on the authorization thread. It builds an encrypted request, posts it, and decodes
     * the reply into either "ok" or a message the caller shows. Each error result starts with
     * "x-", except a non-zero server code, which returns the server's message text.
     */
    private String getLicenceNew(String s) throws UnsupportedEncodingException {
        // 允许在当前线程进行网络请求
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Lifts StrictMode limits on this thread only, so the synchronous post below is allowed.
        StrictMode.setThreadPolicy(policy);
        // The public serial number is the fallback; the private getserialnoEx result replaces it
        // when reflection succeeds.
        String serialno = mDJContentView.getserialno();
        try {
            Method getserialnoExMethod = DJContentView.class.getDeclaredMethod("getserialnoEx");
            getserialnoExMethod.setAccessible(true);
            serialno = (String) getserialnoExMethod.invoke(mDJContentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(serialno)) {
            // An empty serial number is replaced by a fixed placeholder so the request always has
            // a first field.
            serialno = "99999999";
        }

        long curCurr = new Date().getTime();
        // The plaintext is "serial;user;millis;", for example "S1;u1;T;", encoded as GBK,
        // encrypted and Base64-encoded by EncUtil, then posted as {"encdata": ...}.
        String deptxt = serialno + ";" + mContentSignParam.userName + ";" + curCurr + ";";
        String tt = new EncUtil().encDataBase64(deptxt.getBytes("gbk"));
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("encdata", tt);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String result;
        try {
            String currecturl = s;
            result = OkHttpRequestUtil.postSyncString(currecturl,json_obj.toString());
            JSONObject jso = new JSONObject(result);
            // The reply is JSON with code, message and data; a non-zero code returns the message
            // directly to the caller.
            int code = jso.getInt("code");
            if (code != 0) {
                return new JSONObject(result).getString("message");
            }
            result = new JSONObject(result).getString("data");
        } catch (Exception e) {
            e.printStackTrace();
            // Network, parse or missing-key failures all give this fixed "x-" text, which the
            // caller maps to sign_not_auth.
            return "x-未能生成授权";
        }
        if (result.equals("")) {
            return "x-未能生成授权";
        }
        // The data field is decrypted and decoded as GBK; a reply without the "android:" prefix is
        // returned unchanged and the caller shows it.
        byte[] tt2 = new EncUtil().decData(result);
        String return_txt = new String(tt2, "gbk");
        LogUtils.d(TAG, "签批服务器返回信息长度：" + return_txt.length());
        if (return_txt.startsWith("android:")) {
            if (return_txt.startsWith("android:x-") || return_txt.startsWith("android:X-")) {
                // Strips "android:", so the caller receives the "x-"/"X-" error text itself.
                return return_txt.substring("android:".length());
            } else {
                // The body after "android:" is split on ';' and needs at least four fields: field
                // 3 must echo curCurr, field 2 is the license and field 1 is an integer. For
                // example "android:p;1;L;T", with T equal to curCurr, verifies L and sets
                // seal_handwriting to 1.
                String[] ss = return_txt.substring("android:".length()).split(";");
                if (ss.length < 4) {
                    return "x-服务器返回信息有误";
                }
                // A non-numeric field 3 throws NumberFormatException, which is not caught here and
                // reaches the catch in signAccredit.
                long serverTime = Long.parseLong(ss[3]);
                // A reply that does not carry the exact timestamp sent in this request is
                // rejected.
                if (serverTime != curCurr) {
                    return "x-授权过程出错,数据被篡改";
                }
                int verifyLic = -1;
                try {
                    Class class_verifyLic = DJContentView.class;
                    Method getVerifyLic = null;
                    getVerifyLic = class_verifyLic.getDeclaredMethod("verifyLic",
                            String.class, String.class);
                    getVerifyLic.setAccessible(true);
                    // Calls the viewer's declared two-string verifyLic with the serial number and
                    // license; if reflection fails, verifyLic stays -1.
                    verifyLic = (int) getVerifyLic.invoke(mDJContentView, serialno, ss[2]);
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
                if (verifyLic == 1) {
                    // After verification the user must also log in with mode 2; any code other
                    // than 1 is reported in the returned text.
                    int login = mDJContentView.login(mContentSignParam.userName, 2, "");
                    if (login != 1) {
                        return "x-login错误码：" + login;
                    } else {
                        try {
                            Class class_seal_handwriting = DJContentView.class;
                            Field fieldSeal = class_seal_handwriting.getDeclaredField("seal_handwriting");
                            fieldSeal.setAccessible(true);
                            // A non-numeric field 1 is only logged, and "ok" is still returned.
                            fieldSeal.set(mDJContentView, Integer.valueOf(ss[1]));

                        } catch (Exception e) {
                            LogUtils.e(TAG, e.getMessage(), e);
                        }
                        return "ok";
                    }
                } else {
                    try {
                        Class class_seal_handwriting = DJContentView.class;
                        Field fieldSeal = class_seal_handwriting.getDeclaredField("seal_handwriting");
                        fieldSeal.setAccessible(true);
                        // On verification failure seal_handwriting is reset to 0 before the error
                        // code is returned.
                        fieldSeal.set(mDJContentView, 0);
                    } catch (Exception e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    }
                    return "x-验证授权时错误码：" + verifyLic;
                }
            }
        }
        return return_txt;
    }

    /**
     * Copies every asset font when the target folder is newly created or any asset name is missing
     * from it; when all names are already present, nothing is copied, whatever their contents.
     */
    private void copyfonts() {
        // 将数字认证字体从Asset拷贝出去
        try {
            String[] fontFiles = getResources().getAssets().list(DJFONTS_DIR);
            if (fontFiles.length > 0) {
                boolean bCopyFontFiles = false;
                File fontDir = new File(mSDPath + File.separator + DJFONTS_DIR);
                if (!fontDir.exists()) {
                    fontDir.mkdirs();
                    bCopyFontFiles = true;
                }
                if (!bCopyFontFiles) {
                    List<String> lstExistFonts = Arrays.asList(fontDir.list());
                    for (String it : fontFiles) {
                        if (!lstExistFonts.contains(it)) {
                            bCopyFontFiles = true;
                            break;
                        }
                    }
                }
                if (bCopyFontFiles) {
                    for (String it : fontFiles) {
                        copyAssetsFont(DJFONTS_DIR, it, fontDir.toString());
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    private void copyAssetsFont(String assetsDir, String fileName,
                                 String targetPath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getAssets().open(assetsDir + File.separator + fileName);
            File file = new File(targetPath, fileName);
            if (!file.exists())
                file.createNewFile();
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        } finally {
            // Both streams are closed in finally; errors while closing are ignored so the second
            // close still runs.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * OK calls save, which finishes only when saving succeeds and otherwise leaves the screen open
     * with a toast; cancel finishes without calling save.
     */
    private void backConfirm() {
        CMPDialogEntity cmpDialogEntity = new CMPDialogEntity();
        cmpDialogEntity.setTitle("");
        cmpDialogEntity.setMessage(getString(R.string.sign_save_tip));
        List<String> buttonTitles = new ArrayList<>();
        buttonTitles.add(getString(R.string.cancel));
        buttonTitles.add(getString(R.string.ok));
        cmpDialogEntity.setButtonTitles(buttonTitles);
        CMPDialogUtile.showAlertView(this, cmpDialogEntity, new CMPDialogUtil.DilagOnClickButton()
        {
            @Override
            public void buttonOnClick(Dialog dialog, int buttonIndex)
            {
                if (buttonIndex == 1) {
                    save();
                } else {
                    finish();
                }
            }
        });
    }
    /**
     * Uses the external storage root when it is mounted and the app's internal files directory
     * otherwise; the font path is built from this.
     */
    private String getSDCardPath(Context context) {
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Reads the logical density of the default display, e.g. 3.0 on an xxhdpi screen.
     */
    private float getDeviceDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    /**
     * Filled by Gson from matching JSON names; every field is a String, so flags such as canEdit
     * are compared as text, and keys missing from the JSON stay null.
     */
    public class ContentSignParam {
        public String canEdit;
        public String affairState;
        public String nodeName;
        public String affairId;
        public String aipValidateUrl;
        public String aipValidateName;
        public String userName;
        public String aipFilePath;
        public String baseUrl;
        public String signDataStr;
    }

    /**
     * Null or empty input returns null without parsing; a JsonParseException is logged and also
     * gives null, while other exceptions reach the caller.
     */
    public static <T> T jsonStringToPojo(String jsonString, Class<T> clazz) {
        T t = null;
        if (jsonString != null && !"".equals(jsonString))
        {
            try {
                Gson gson = new GsonBuilder().create();
                t = gson.fromJson(jsonString, clazz);
            } catch (JsonParseException e) {
                LogUtils.e("ContentSignActivity", e.getMessage(), e);
            }
        }
        return t;
    }

    private void showMoreOptView()
    {
        // Built once; later calls reuse the same view and listeners and only refresh the controls.
        if (mPwMoreOpt == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_sign_more_opt_pop, null);
            mPwMoreOpt = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPwMoreOpt.setFocusable(true);
            // A background drawable together with outside-touchable lets a touch outside the popup
            // dismiss it.
            mPwMoreOpt.setBackgroundDrawable(new BitmapDrawable());
            mPwMoreOpt.setOutsideTouchable(true);
            mPwMoreOpt.setTouchable(true);
            mPwMoreOpt.setAnimationStyle(R.style.SignPopBottomSheet);
            mPwMoreOpt.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Restores full window alpha when the popup closes, undoing the 0.6 dim set on
                    // show.
                    darkBackgroud(1f);
                }
            });
            ColorStateList colorStateList = getResources().getColorStateList(R.color.sign_pen_width_rb_text_color);
            ((RadioButton)contentView.findViewById(R.id.rb_sign_pen_small)).setTextColor(colorStateList);
            ((RadioButton)contentView.findViewById(R.id.rb_sign_pen_mid)).setTextColor(colorStateList);
            ((RadioButton)contentView.findViewById(R.id.rb_sign_pen_max)).setTextColor(colorStateList);
            mRgPenWidth = (RadioGroup) contentView.findViewById(R.id.rg_pen_width);
            mSbUseFinger = (SwitchButton) contentView.findViewById(R.id.sb_use_finger);
            contentView.findViewById(R.id.tv_opt_ok).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SharedPreferences.Editor editor = mSharedPreference.edit();
                    int penWidth = DEFAULT_PEN_WIDTH;
                    // Small maps to 2 and max to 10; the middle button, or no selection, saves
                    // DEFAULT_PEN_WIDTH of 6.
                    switch (mRgPenWidth.getCheckedRadioButtonId()) {
                        case R.id.rb_sign_pen_small:
                            penWidth = PEN_WIDTH_SMALL;
                            break;
                        case R.id.rb_sign_pen_max:
                            penWidth = PEN_WIDTH_MAX;
                            break;
                    }
                    editor.putInt(SP_KEY_PEN_WIDTH, penWidth);
                    // Stored inverted: a checked switch means finger writing is off.
                    editor.putBoolean(SP_KEY_USE_FINGER, !mSbUseFinger.isChecked());
                    // commit writes synchronously, so setupPenProp reads the new values straight
                    // after.
                    editor.commit();
                    setupPenProp();
                    mPwMoreOpt.dismiss();
                }
            });
        }

        // Resyncs the radio group and switch from preferences on every show, so a popup closed
        // without OK shows the stored values again.
        setupOptView();
        // Anchored to the toolbar's window at the bottom, then the rest of the screen is dimmed to
        // alpha 0.6.
        mPwMoreOpt.showAtLocation((View) findViewById(R.id.ll_sign_opt), Gravity.BOTTOM, 0, 0);
        darkBackgroud(0.6f);
    }

    private void setupOptView()
    {
        boolean useFinger = mSharedPreference.getBoolean(SP_KEY_USE_FINGER, true);
        // the same default as setupPenProp: the pen draws max on a dense screen until one is stored
        int penWidth = mSharedPreference.getInt(SP_KEY_PEN_WIDTH, getDeviceDensity() >= 3 ? PEN_WIDTH_MAX : DEFAULT_PEN_WIDTH);
        switch (penWidth) {
            case PEN_WIDTH_SMALL:
                mRgPenWidth.check(R.id.rb_sign_pen_small);
                break;
            case PEN_WIDTH_MID:
                mRgPenWidth.check(R.id.rb_sign_pen_mid);
                break;
            case PEN_WIDTH_MAX:
                mRgPenWidth.check(R.id.rb_sign_pen_max);
                break;
            // A stored width other than 2, 6 or 10 shows as the middle option.
            default:
                mRgPenWidth.check(R.id.rb_sign_pen_mid);
                break;
        }
        // The inverse of the stored finger-writing value, matching how the OK handler saves it.
        mSbUseFinger.setChecked(!useFinger);
    }

    /**
     * Sets the window alpha and adds FLAG_DIM_BEHIND; a value of 1f restores full alpha, but the
     * flag stays added.
     */
    private void darkBackgroud(Float bright){
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = bright;
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(layoutParams);
    }
}
