/*
 * Shows one meeting attachment (PDF, AIP or OFD) in a DJContentView and lets the user browse,
 * sign, annotate, erase, bookmark, search and jump between pages. It saves annotation data to the
 * server, and during screen sync it mirrors the reading position and sign data to other
 * participants. onCreate validates the attachment from the intent and builds the navigation. The
 * content view is only created and the file loaded on the container's first pre-draw. The view
 * reports the open result through mMyHandler (message 10001), which then logs in, extracts
 * chapters and loads annotations, bookmarks and share permission from the server. Sync messages
 * arrive on binder threads through MessageListener and ConnectionListener and are replayed on the
 * UI thread against the shared state in mCurAttach, mContentView, mDataChanged and
 * mSyncScreenLocked.
 */
package com.rentedex.cmp.downloadManagement.pm.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.adapter.PMBaseRVAdapter;
import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateClient;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.constant.Constants;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;
import com.rentedex.cmp.downloadManagement.pm.model.CommunicateData;
import com.rentedex.cmp.downloadManagement.pm.model.PMAttach;
import com.rentedex.cmp.downloadManagement.pm.model.PMBookMark;
import com.rentedex.cmp.downloadManagement.pm.model.PMChapter;
import com.rentedex.cmp.downloadManagement.pm.utils.PMAnnotationViewUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMAttachListViewUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMBookMarkViewUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMCommunicateUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMDataUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMDateUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMDownloadOpenListener;
import com.rentedex.cmp.downloadManagement.pm.utils.PMFileDownloadUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMFontUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMLogUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMOutlineViewUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMThumbViewUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMViewUtils;
import com.rentedex.cmp.downloadManagement.pm.view.PMBookMarkAddDialog;
import com.rentedex.cmp.downloadManagement.pm.view.PMChangePageDialog;
import com.rentedex.cmp.downloadManagement.pm.view.PMConfirmDialog;
import com.rentedex.cmp.downloadManagement.pm.view.PMDisconnectedTipDialog;
import com.rentedex.cmp.downloadManagement.pm.view.PMPenAttriDialog;
import com.rentedex.cmp.downloadManagement.pm.view.PMSearchView;
import com.rentedex.cmp.downloadmanagment.R;
import com.rentedex.cmp.lib_http.handler.CMPCheckSuccessStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.m3_base.utils.FilePathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every navigation button and its own listener for the
 * mode radio group, so onClick and onCheckedChanged dispatch on view ids rather than on separate
 * listener objects.
 */
public class PMDianJuReaderActivity extends CMPBaseActivity implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Result code set after a successful save-as, with the extras isSuccess and savePath, so the
     * caller that started the reader can pick up the saved copy once the reader closes.
     */
    public static final int RESULT_CODE_SAVE = 200;

    /**
     * Message codes posted from the save-as worker thread to mMyHandler. They share one switch
     * with the content view's own codes (10001, 10011 and others), so the values must stay
     * distinct from every other case label there.
     */
    private static final int SAVE_FILE_SUCCESS = 55501;
    private static final int SAVE_FILE_FAILED = 55502;

    /**
     * Extensions are matched with endsWith, which is case-sensitive, so loadFile only recognises
     * these exact lower-case suffixes on the file path.
     */
    private static final String EXT_OFD = ".ofd";
    private static final String EXT_AIP = ".aip";
    private static final String EXT_PDF = ".pdf";

    private PMAttachListViewUtils mPMAttachListViewUtils;
    // 批注模式下点击后自动弹出文字批注编辑
    public static final int AUTO_WORD = 1;
    /**
     * Read in externalEvent: a tap released in annotation mode opens the text-annotation editor
     * only while this equals AUTO_WORD, and entering annotation mode resets it to AUTO_WORD.
     */
    private int mAutoType = AUTO_WORD;
    /**
     * Search state for searchText. 1 means the next search starts from the current page in the
     * chosen direction. 2 means the previous search found nothing, so the next one scans the whole
     * document once. 0 means a search is being continued over the whole document with the extra
     * continue flag.
     */
    private int mFirstSearch = 1;
    /**
     * The key of the previous search; typing a different key after a search has run resets
     * mFirstSearch to 1 so the new key starts again from the current page.
     */
    private String mSearchOldKey = "";
    /**
     * Checked against both the filename's extension and the attachment's fileType when the user
     * picks from the attachment list, so fileType values must include the leading dot to match.
     * Arrays.asList gives a fixed-size list, so it cannot be added to.
     */
    private List<String> mAllowFileTypeList = Arrays.asList(new String[]{EXT_AIP, EXT_PDF, EXT_OFD});

    // 当前用户名称
    private String mUserName;

    /**
     * The content view is inserted here at child index 0 by loadFile, so it is drawn beneath the
     * eraser image and any other overlay children.
     */
    private FrameLayout mLlDjContainer; // 点聚控件容器
    /**
     * Moved under the finger by externalEvent in rubber mode and hidden when the finger lifts or
     * the touch reaches the top edge.
     */
    private View mViewErase; // 橡皮擦图片
    private TextView mTvAddBookMark; // 添加书签
    private TextView mTvAllBookMark; // 全部书签
    private TextView mTvPenAttri; // 笔锋
    private TextView mTvWordSearch; // 文字搜索
    private TextView mTvPagination; // 分页浏览
    private TextView mTvThumb; // 缩略图
    private TextView mTvRevoke; // 撤销
    private TextView mTvContentTopTip; // 内容区上部提示文本
    private TextView mTvSave; // 保存

    /**
     * Its tag records sync state for the click handler: "1" after this user has started a sync,
     * anything else (null or "") means idle. Its visibility is decided by loadDataFromServer from
     * the share permission and connection state.
     */
    private TextView mTvSyncScreen; // 同步投屏
    private TextView mTvSyncTip; // 投屏提示

    /**
     * The second-level mode row and its divider are shown only for editable attachments; resetView
     * reapplies this rule after a switch.
     */
    private LinearLayout mLlTopNavSecond;
    private View mLineTopNavSecond;
    private RadioGroup mRgTopNavSecond;
    private FrameLayout mFlTopNavThirdV;
    /**
     * Two hosts for the same third-level tool row: setUpOrientationChangeView attaches
     * mllTopNavThird to the horizontal host in landscape and to the vertical host in portrait.
     */
    private FrameLayout mFlTopNavThirdH;
    private LinearLayout mllTopNavThird;
    private RadioButton rbBrowser;
    private RadioButton rbSign;
    private RadioButton rbAnnotation;
    private RadioButton rbRubber;

    /**
     * Created lazily by loadFile and then reused for every attachment opened in this activity;
     * finish disposes it and sets it to null, which is why the handler cases and search close
     * check for null.
     */
    private DJContentView mContentView;
    /**
     * Guards onDianjuContentPredraw so the view is created and the first file loaded only once,
     * even if the pre-draw callback were delivered again.
     */
    private boolean mDJContentViewAdded;
    /**
     * Set by undo, annotation edits and the content view's change messages, and cleared only after
     * saveModifyData succeeds. While it is true for an editable attachment, closing, going back or
     * switching attachments first asks whether to save.
     */
    private boolean mDataChanged; // 数据是否发生变化

    /**
     * Caches a successful login to the content view. The open handler resets it to false after
     * each file opens, so every newly opened document is logged into again.
     */
    private boolean mLogined;

    /**
     * All dialogs below are created on first use, reused afterwards and dismissed in onDestroy.
     */
    private PMConfirmDialog mSaveConfirmDialog;
    private PMConfirmDialog mStartSyncConfirmDialog;
    private PMConfirmDialog mStopSyncConfirmDialog;
    private PMBookMarkAddDialog mBookMarkAddDialog;
    private PMChangePageDialog mChangePageDialog;
    private PMDisconnectedTipDialog mDisconnectedTipDialog;
    private PMPenAttriDialog mPenAttriDialog;
    private Dialog mProgressDialog;
    /**
     * Filled from the server by loadDataFromServer and extended at the front by
     * addBookMarkToServer; showAddBookMarkDialog scans it to choose the next default bookmark
     * number.
     */
    private List<PMBookMark> mBookMarkList;
    /**
     * Chapters extracted after each successful open; null when the format has none or extraction
     * fails, and handed as-is to the outline panel.
     */
    private List<PMChapter> mChapterList;
    /**
     * The attachment whose file is shown. After a switch it is replaced only when the new file
     * reports a successful open, using the attachment loadFile stored in the container's tag.
     */
    private PMAttach mCurAttach;
    private List<PMAttach> mAttachList;

    private PMAnnotationViewUtils mPMAnnotationViewUtils;
    private PMBookMarkViewUtils mPMBookMarkViewUtils;
    private PMOutlineViewUtils mPMOutlineViewUtils;
    private PMThumbViewUtils mPMThumbViewUtils;

    /**
     * Inflated from a ViewStub the first time search is requested, so it stays null until then.
     */
    private PMSearchView mSearchView;

    // 同步投屏锁定，为true时当前端跟随主持人的投屏
    protected boolean mSyncScreenLocked;

    /**
     * The order matters: parseIntentData must succeed before initTopNavBtnView because that method
     * reads mCurAttach. On failure the method returns right after finish so no views or listeners
     * are set up for a missing attachment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_dianju_reader);

        CMPStatusBarUtiles.setStatusBarBackgroundColor(this, R.color.pm_color_primary);

        mUserName = CMPUserInfoManager.getUserInfo().getUserName();

        if (!parseIntentData()) {
            finish();
            return;
        }

        initTopNavBtnView();

        initFileContentView();

        initSyncScreenView();

        // Fonts are copied on the shared thread pool so onCreate is not blocked; loadFile points
        // the content view at the same font directory.
        Constants.CACHED_THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                PMFontUtils.copyFonts(getApplicationContext());
            }
        });

        // Both listeners are registered with the communicate client singleton here and removed
        // again in finish, which every exit path goes through.
        mConnectionListener = new ConnectionListener();
        PMCommunicateClient.getInstance().addConnectionListener(mConnectionListener);
        mMessageListener = new MessageListener();
        PMCommunicateClient.getInstance().addMessageListener(mMessageListener);
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }

    /**
     * Applies the orientation extra and picks the attachment to open. An orientation extra of 0 or
     * any other unknown value leaves the requested orientation unchanged. If several attachments
     * are flagged as currently open, the last one in the list wins. If none is, mCurAttach stays
     * null and validation fails.
     */
    private boolean parseIntentData() {

        int ori = getIntent().getIntExtra("orientation", 0);
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mAttachList = getIntent().getParcelableArrayListExtra("attachList");
        if (mAttachList != null && mAttachList.size() > 0) {
            for (PMAttach attach : mAttachList) {
                if (attach.isCurOpen()) {
                    mCurAttach = attach;
                }
            }
        }

        return parseCurrOpenAttachData(mCurAttach);
    }

    /**
     * Validates in a fixed order and shows a toast for the first problem: missing ids or origin
     * JSON first, then a missing local file path, then a missing auth code. It is reused by
     * changeAttach after a download, and it also reloads the user name.
     */
    private boolean parseCurrOpenAttachData(PMAttach attach) {
        mUserName = CMPUserInfoManager.getUserInfo().getUserName();

        if(attach == null
                || TextUtils.isEmpty(attach.getFileId())
                || TextUtils.isEmpty(attach.getMaterialId())
                || TextUtils.isEmpty(attach.getOriginJson())) {
            PMViewUtils.showCenterToast(this, R.string.pm_load_data_failed);
            return false;
        }

        if (TextUtils.isEmpty(attach.getFilePath())) {
            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_open_file_failed);
            return false;
        }

        if (TextUtils.isEmpty(attach.getDjAuthCode())) {
            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_auth_failed);
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the third-level tool row for the new orientation. When this user is the presenter
     * of a running sync, it also sends the current page, offsets and zoom so participants' layout
     * matches.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CMPStatusBarUtiles.cancelStatusBarAutoHide(this, false);

        setUpOrientationChangeView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // 投屏中主持人需要发送当前的contentView的配置信息给参会⼈，保证参会人的界面和主持人的界面展示一致
        if (PMCommunicateUtils.getInstance().isPersiderSyncing() && mContentView != null) {
            CommunicateData data = new CommunicateData();
            data.setP(mContentView.getCurrPage());
            data.setY(mContentView.getPositionY());

            float curZoom = mContentView.getCurrZoom();

            int[] position = mContentView.getPosition();
            // getPosition is expected to return page, x and y. With any other length the page and
            // y from getCurrPage and getPositionY remain and no x is sent.
            if (position.length == 3) {
                data.setP(position[0]);
                data.setX(position[1]);
                data.setY(position[2]);
            }
            data.setZm(curZoom);
            PMCommunicateUtils.getInstance().sendReaderPosition(getApplicationContext(), data, "");
        }
    }

    /**
     * Moves the single third-level row between the two hosts. It is removed from both first
     * because a view can have only one parent, and adding it while still attached to the other
     * host would throw.
     */
    private void setUpOrientationChangeView(boolean landscape) {

        if (mSearchView != null) {
            mSearchView.changeOrientation(landscape);
        }

        // Inflated once with no parent, so it carries no layout params until the addView calls
        // below supply them.
        if (mllTopNavThird == null) {
            mllTopNavThird = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pm_top_nav_third_content, null);
        }

        mFlTopNavThirdH.removeAllViews();
        mFlTopNavThirdV.removeAllViews();

        if (landscape) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mFlTopNavThirdH.addView(mllTopNavThird, params);
            mLineTopNavSecond.setVisibility(View.GONE);
        }
        else {
            // In portrait the row gets margins on all sides and the second-level divider is shown;
            // in landscape it is added without margins and the divider is hidden.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) getResources().getDimension(R.dimen.pm_btn_padding4);
            params.bottomMargin = (int) getResources().getDimension(R.dimen.pm_btn_padding4);
            params.leftMargin = (int) getResources().getDimension(R.dimen.pm_btn_padding);
            params.rightMargin = (int) getResources().getDimension(R.dimen.pm_btn_padding);
            mFlTopNavThirdV.addView(mllTopNavThird, params);
            mLineTopNavSecond.setVisibility(View.VISIBLE);
        }
    }

    // 初始化顶部导航按钮
    private void initTopNavBtnView() {

        // 导航按钮初始化
        findViewById(R.id.tv_attach_list).setOnClickListener(this); // 附件列表
        findViewById(R.id.tv_outline).setOnClickListener(this); // 大纲

        mTvRevoke = (TextView) findViewById(R.id.tv_revoke); // 撤销
        mTvRevoke.setOnClickListener(this);
        // Undo and save apply only to editable attachments, while save-as follows the separate
        // local-save permission.
        mTvRevoke.setVisibility(mCurAttach.isCanEdit() ? View.VISIBLE : View.GONE);

        mTvSave = (TextView) findViewById(R.id.tv_save); // 保存
        mTvSave.setOnClickListener(this);
        mTvSave.setVisibility(mCurAttach.isCanEdit() ? View.VISIBLE : View.GONE);
        TextView tvSaveAs = (TextView) findViewById(R.id.tv_save_as); // 另存文件
        tvSaveAs.setOnClickListener(this);
        tvSaveAs.setVisibility(mCurAttach.isCanSaveLocal() ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_close).setOnClickListener(this); // 关闭

        mLlTopNavSecond = (LinearLayout) findViewById(R.id.ll_top_nav_second); // 第二层菜单整体布局
        mLlTopNavSecond.setVisibility(mCurAttach.isCanEdit() ? View.VISIBLE : View.GONE);

        ColorStateList colorStateList = getResources().getColorStateList(R.color.pm_rb_color_selector);
        rbBrowser = (RadioButton) findViewById(R.id.rb_browser); // 浏览
        rbBrowser.setTextColor(colorStateList);
        rbSign = (RadioButton) findViewById(R.id.rb_sign); // 签字
        rbSign.setTextColor(colorStateList);
        rbAnnotation = (RadioButton) findViewById(R.id.rb_annotation); // 批注
        rbAnnotation.setTextColor(colorStateList);
        rbRubber = (RadioButton) findViewById(R.id.rb_rubber); // 橡皮
        rbRubber.setTextColor(colorStateList);
        mRgTopNavSecond = (RadioGroup) findViewById(R.id.rg_top_nav_second);
        mRgTopNavSecond.setOnCheckedChangeListener(this);

        mLineTopNavSecond = findViewById(R.id.view_top_nav_second_line);
        mLineTopNavSecond.setVisibility(mCurAttach.isCanEdit() ? View.VISIBLE : View.GONE);

        mFlTopNavThirdH = (FrameLayout) findViewById(R.id.fl_top_nav_third_h);
        mFlTopNavThirdV = (FrameLayout) findViewById(R.id.fl_top_nav_third_v);
        // 第三层(按钮可能根据需要，动态变化)
        Configuration configuration = getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setUpOrientationChangeView(landscape);

        mTvPenAttri = (TextView) findViewById(R.id.tv_pen_attri); // 笔锋属性
        mTvPenAttri.setOnClickListener(this);
        mTvAddBookMark = (TextView) findViewById(R.id.tv_add_book_mark); // 添加书签
        mTvAddBookMark.setOnClickListener(this);
        mTvAllBookMark = (TextView) findViewById(R.id.tv_all_book_mark); // 全部书签
        mTvAllBookMark.setOnClickListener(this);
        mTvWordSearch = (TextView) findViewById(R.id.tv_word_search); // 文字搜索
        mTvWordSearch.setOnClickListener(this);
        mTvPagination = (TextView) findViewById(R.id.tv_pagination); // 分页浏览
        mTvPagination.setOnClickListener(this);
        mTvThumb = (TextView) findViewById(R.id.tv_thumb); // 缩略图
        mTvThumb.setOnClickListener(this);

        mTvContentTopTip = (TextView) findViewById(R.id.tv_content_top_tip); // 内容区上部提示文本
    }

    /**
     * Restores the navigation after switching to another attachment. It hides side panels and
     * drops thumbnail data that belonged to the previous document, then re-applies the
     * permission-based visibility. Checking the browse button fires onCheckedChanged only when
     * another mode was selected; that switches the view back to action 0 and broadcasts sign data.
     */
    private void resetView() {

        if (mPMAnnotationViewUtils != null) {
            mPMAnnotationViewUtils.hide();
        }
        if (mPMBookMarkViewUtils != null) {
            mPMBookMarkViewUtils.hide();
        }
        if (mPMOutlineViewUtils != null) {
            mPMOutlineViewUtils.hide();
        }
        if (mPMThumbViewUtils != null) {
            mPMThumbViewUtils.hide();
            mPMThumbViewUtils.clearData();
        }

        mRgTopNavSecond.check(R.id.rb_browser);

        int visible = mCurAttach.isCanEdit() ? View.VISIBLE : View.GONE;
        mTvRevoke.setVisibility(visible);
        mTvSave.setVisibility(visible);
        findViewById(R.id.tv_save_as).setVisibility(mCurAttach.isCanSaveLocal() ? View.VISIBLE : View.GONE);

        mLlTopNavSecond.setVisibility(visible);
        mLineTopNavSecond.setVisibility(visible);
    }

    /**
     * isFastClick filters rapid repeated taps before any button is handled; each branch then
     * chooses the panel or action for the tapped view id.
     */
    @Override
    public void onClick(View v) {
        if (PMViewUtils.isFastClick()) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.tv_attach_list) { // 附件列表
            if (mPMOutlineViewUtils != null) {
                mPMOutlineViewUtils.hide();
            }
            if (mPMAttachListViewUtils == null) {
                mPMAttachListViewUtils = new PMAttachListViewUtils();
            }
            // The item listener is set again on each open so it sees the current mDataChanged and
            // mCurAttach.
            mPMAttachListViewUtils.setOnRVItemClickListener(new PMBaseRVAdapter.OnRVItemClickListener() {
                @Override
                public void onItemClick(PMBaseRVAdapter adapter, int position) {
                    final PMAttach item = (PMAttach) adapter.getItem(position);

                    // 根据文件名或文件类型，判断打开哪种格式文件
                    String ext = "";
                    String filename = item.getFilename();
                    if (filename != null && filename.contains(".") && !filename.endsWith(".")) {
                        ext = filename.substring(filename.lastIndexOf("."));
                    }
                    if (!(!TextUtils.isEmpty(filename) && mAllowFileTypeList.indexOf(ext) != -1
                            || !TextUtils.isEmpty(item.getFileType()) && mAllowFileTypeList.indexOf(item.getFileType()) != -1)) {
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_unknown_file_format);
                        return;
                    }

                    // With unsaved edits the save dialog is shown with the chosen item attached.
                    // OK saves and then switches once the save succeeds, while cancel only closes
                    // the dialog, so no switch happens.
                    if (mDataChanged && mCurAttach.isCanEdit()) {
                        showSaveConfirmDialog(getString(R.string.pm_modified_confirm),
                                false, false, item);
                    }
                    else {
                        changeAttach(item);
                    }
                }
            });
            mPMAttachListViewUtils.showAttachList(this, mAttachList);
        }
        else if (viewId == R.id.tv_outline) { // 大纲
            if (mPMOutlineViewUtils == null) {
                mPMOutlineViewUtils = new PMOutlineViewUtils();
            }

            mPMOutlineViewUtils.showOutline(this, mContentView, mChapterList);
        }
        else if (viewId == R.id.tv_revoke) { // 撤销
            // Undo removes the marks and is treated as a change, so the result is both flagged for
            // saving and sent to sync participants.
            mContentView.undoAll(false);
            mDataChanged = true;

            sendSignData();
        }
        else if (viewId == R.id.tv_save_as) { // 另存文件
            saveAs();
        }
        else if (viewId == R.id.tv_save) { // 保存
            // A plain save passes neither finish nor an attachment, so after success the reader
            // stays on the same document.
            String signData = getReaderSignData();
            saveModifyData(signData, false, null);
        }
        else if (viewId == R.id.btn_close) { // 关闭
            // While presenting a sync, close always asks first: OK saves and then stops the sync
            // and finishes, cancel keeps the reader open. Without sync, unsaved edits prompt with
            // both choices ending in finish, and otherwise the reader closes directly.
            if (PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                showSaveConfirmDialog(getString(R.string.pm_sync_close_confirm), true, false, null);
            }
            else if (mDataChanged && mCurAttach.isCanEdit()) {
                showSaveConfirmDialog(getString(R.string.pm_modified_confirm), true, true, null);
            }
            else {
                finish();
            }
        }
        else if (viewId == R.id.tv_pen_attri) { // 笔锋属性
            showPenSettingDialog();
        }
        else if (viewId == R.id.tv_add_book_mark) { // 添加书签

            showAddBookMarkDialog();
        }
        else if (viewId == R.id.tv_all_book_mark) { // 全部书签

            // The thumbnail panel is hidden before the bookmark list is shown.
            if (mPMThumbViewUtils != null) {
                mPMThumbViewUtils.hide();
            }

            showBookMarkList();
        }
        else if (viewId == R.id.tv_word_search) { // 文字搜索
            // The outline, bookmark and thumbnail panels are hidden first, so search does not open
            // on top of them.
            if (mPMOutlineViewUtils != null) {
                mPMOutlineViewUtils.hide();
            }
            if (mPMBookMarkViewUtils != null) {
                mPMBookMarkViewUtils.hide();
            }
            if (mPMThumbViewUtils != null) {
                mPMThumbViewUtils.hide();
            }

            showSearchView();

        }
        else if (viewId == R.id.tv_pagination) { // 分页浏览
            changePage();
        }
        else if (viewId == R.id.tv_thumb) { // 缩略图
            if (mPMBookMarkViewUtils != null) {
                mPMBookMarkViewUtils.hide();
            }

            if (mPMThumbViewUtils == null) {
                mPMThumbViewUtils = new PMThumbViewUtils();
            }
            mPMThumbViewUtils.showThumb(this, mContentView);
        }
        else if (viewId == R.id.tv_sync_screen) { // 同步投屏

            // A tag of "1" means this user started the sync, so the tap offers to stop it;
            // otherwise it offers to start.
            String tag = mTvSyncScreen.getTag() == null ? "" : mTvSyncScreen.getTag().toString();
            if ("1".equals(tag)) {
                if (mStopSyncConfirmDialog == null) {
                    mStopSyncConfirmDialog = new PMConfirmDialog(this,
                            getString(R.string.pm_stop_sync), getString(R.string.pm_stop_confirm_sync_tip));
                }
                // The listener is set on every tap because the dialog is reused. Stopping also
                // resets the tag and label, so the next tap takes the start branch.
                mStopSyncConfirmDialog.setOnConfirmDialogListener(new PMConfirmDialog.OnConfirmDialogListener() {
                    @Override
                    public void onOKClick(View view, Map<String, String> extData) {
                        PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
                        mTvSyncScreen.setTag("");
                        mTvSyncScreen.setText(R.string.pm_btn_start_sync);
                        mTvSyncScreen.setBackground(getResources().getDrawable(R.drawable.pm_shape_start_sync_btn));
                    }

                    @Override
                    public void onCancel(View view, Map<String, String> extData) {

                    }
                });
                mStopSyncConfirmDialog.show();
            }
            else {
                // When not connected, a reconnect runs on the pool and the user gets a toast; the
                // tap is not retried, so the user must tap again after the connection returns.
                if (!PMCommunicateClient.getInstance().isConnected()) {
                    Constants.CACHED_THREAD_POOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            PMCommunicateClient.getInstance().reConnect();
                        }
                    });
                    PMViewUtils.showCenterToast(this, R.string.pm_sync_disconnected_tip);
                    return;
                }
                if (mStartSyncConfirmDialog == null) {
                    mStartSyncConfirmDialog = new PMConfirmDialog(this,
                            getString(R.string.pm_start_sync),
                            getString(R.string.pm_confirm_sync_title_tip),
                            getString(R.string.pm_start_confirm_sync_tip));
                }
                mStartSyncConfirmDialog.setOnConfirmDialogListener(new PMConfirmDialog.OnConfirmDialogListener() {
                    @Override
                    public void onOKClick(View view, Map<String, String> extData) {
                        // The server decides whether sharing is allowed; the button only switches
                        // to its stop state in checkSyncAction when the server answers 0.
                        checkSyncAction();
                    }

                    @Override
                    public void onCancel(View view, Map<String, String> extData) {

                    }
                });
                mStartSyncConfirmDialog.show();
            }
        }
    }

    // 导航按钮状态改变
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mTvContentTopTip.setText("");
        mTvContentTopTip.setVisibility(View.GONE);

        if (checkedId == R.id.rb_browser) {
            mTvPenAttri.setVisibility(View.GONE);
            mTvAddBookMark.setVisibility(View.VISIBLE);
            mTvAllBookMark.setVisibility(View.VISIBLE);
            mTvWordSearch.setVisibility(View.VISIBLE);
            mTvPagination.setVisibility(View.VISIBLE);
            mTvThumb.setVisibility(View.VISIBLE);

            mContentView.setCurrAction(0);

            if (mPMAnnotationViewUtils != null) {
                mPMAnnotationViewUtils.hide();
            }

        }
        else if (checkedId == R.id.rb_sign) {
            mTvPenAttri.setVisibility(View.VISIBLE);
            mTvAddBookMark.setVisibility(View.VISIBLE);
            mTvAllBookMark.setVisibility(View.VISIBLE);
            mTvWordSearch.setVisibility(View.GONE);
            mTvPagination.setVisibility(View.GONE);
            mTvThumb.setVisibility(View.GONE);

            if (mPMAnnotationViewUtils != null) {
                mPMAnnotationViewUtils.hide();
            }

            mContentView.setCurrAction(4);
            // Login happens lazily on entering an editing mode; if it fails only a toast is shown
            // and the mode stays selected.
            if (!checkLogin()) {
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_login_failed);
            }

        }
        else if (checkedId == R.id.rb_annotation) {
            mTvPenAttri.setVisibility(View.GONE);
            mTvAddBookMark.setVisibility(View.VISIBLE);
            mTvAllBookMark.setVisibility(View.VISIBLE);
            mTvWordSearch.setVisibility(View.GONE);
            mTvPagination.setVisibility(View.GONE);
            mTvThumb.setVisibility(View.GONE);

            mContentView.setCurrAction(13);
            // Annotation mode resets mAutoType so the next released tap opens the text editor, and
            // clears both dynamic function types on the view.
            mAutoType = AUTO_WORD;
            mContentView.setDynamicFunctionType(0);
            mContentView.setDynamicFunctionType2(0);

            setupContentTopTip(R.id.rb_annotation, R.string.pm_annotation_tip);
            if (!checkLogin()) {
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_login_failed);
            }

        }
        else if (checkedId == R.id.rb_rubber) {
            mTvPenAttri.setVisibility(View.GONE);
            mTvAddBookMark.setVisibility(View.VISIBLE);
            mTvAllBookMark.setVisibility(View.VISIBLE);
            mTvWordSearch.setVisibility(View.GONE);
            mTvPagination.setVisibility(View.GONE);
            mTvThumb.setVisibility(View.GONE);

            if (mPMAnnotationViewUtils != null) {
                mPMAnnotationViewUtils.hide();
            }

            mContentView.setCurrAction(3);

            setupContentTopTip(R.id.rb_rubber, R.string.pm_rubber_tip);
            if (!checkLogin()) {
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_login_failed);
            }
        }

        // 如果处于投屏会议中，需要把模式同时同步给同屏的⼈
        sendSignData();
    }

    /**
     * Shows the tip and hides it after 2000 ms only if the same mode is still selected. Example:
     * switching from annotation to rubber within 2 s leaves the rubber tip alone when the
     * annotation timer fires, and the rubber timer hides it later.
     */
    private void setupContentTopTip(final int rbId, int textRes) {
        mTvContentTopTip.setText(textRes);
        mTvContentTopTip.setVisibility(View.VISIBLE);

        mMyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRgTopNavSecond.getCheckedRadioButtonId() == rbId) {
                    mTvContentTopTip.setVisibility(View.GONE);
                }
            }
        }, 2000);

    }

    // 显示搜索控件
    private void showSearchView() {
        // The first call inflates the stub, wires the listener and shows the view; later calls
        // toggle it between shown and hidden.
        if (mSearchView == null) {
            ((ViewStub) findViewById(R.id.vs_search_view)).inflate();
            mSearchView = (PMSearchView) findViewById(R.id.search_view);
            mSearchView.setOnSearchListener(new PMSearchView.OnSearchListener() {
                @Override
                public String onSearch(String value) {
                    return searchText(value, false);
                }

                @Override
                public String onSearchPre(String value) {
                    return searchText(value, true);
                }

                @Override
                public String onSearchNext(String value) {
                    return searchText(value, false);
                }

                // Chooses page range and flags from mFirstSearch. On page 5 of 20, a first forward
                // search covers pages 5 to 19 and a first backward search covers 0 to 5, both with
                // flag 0x04. Later searches cover 0 to 19 with 0x10 added. A miss toasts and sets
                // state 2, so the next search covers the whole document once with 0x04 only.
                private String searchText(String value, boolean backFind) {

                    // The empty-key check skips the reset on the very first search, when
                    // mFirstSearch is already 1.
                    if (!TextUtils.isEmpty(mSearchOldKey) && mFirstSearch != 1 && !mSearchOldKey.equals(value)) {
                        mFirstSearch = 1;
                    }

                    mSearchOldKey = value;

                    int startPageNum = 0;
                    int endPageNum = 0;
                    int searchFlags = 0;

                    if (mFirstSearch == 1) {
                        mFirstSearch = 0;
                        if (!backFind) { // 向后搜索
                            startPageNum = mContentView.getCurrPage();
                            endPageNum = mContentView.getPageCount() - 1;
                        }
                        else { // 向前搜索
                            endPageNum = mContentView.getCurrPage();
                        }
                        searchFlags = 0x04;
                    }
                    else if (mFirstSearch == 2) {
                        mFirstSearch = 0;
                        endPageNum = mContentView.getPageCount() - 1;
                        startPageNum = 0;
                        searchFlags = 0x04;
                    }
                    else {
                        endPageNum = mContentView.getPageCount() - 1;
                        startPageNum = 0;
                        searchFlags = 0x10 | 0x04;
                    }

                    // A hit is returned as comma-separated text whose first three fields are read
                    // as page, x and y; an empty result means nothing more was found.
                    String result = mContentView.findTextEx(value, 1, startPageNum, endPageNum, backFind ? 1 : 0, searchFlags);
                    if (!TextUtils.isEmpty(result)) {
                        final String[] infos = result.split(",");
                        // Jumping is delayed 200 ms, and the result string is returned to the
                        // search view immediately, before the jump happens.
                        mMyHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int page = Integer.parseInt(infos[0]);
                                int x = Integer.parseInt(infos[1]);
                                int y = Integer.parseInt(infos[2]);

                                // 适当调整y轴
                                int newY = y > 2000 ? y - 2000 : 0;
                                double scallHeight = 1f * mSearchView.getHeight() / mContentView.getHeight() * 50000 * 1.5;
                                newY = (int) (newY - scallHeight);

                                mContentView.gotoPosition(page, 0, 0, x, newY);
                                mContentView.freshClearReadyPDF();

                                // 搜索后，投屏控制
                                if (PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                                    CommunicateData data = new CommunicateData();
                                    data.setP(page);
                                    data.setX(x);
                                    data.setY(newY);
                                    PMCommunicateUtils.getInstance().sendReaderPosition(getApplicationContext(), data, "");
                                }
                            }
                        }, 200);
                    }
                    else {
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_search_completed);
                        mFirstSearch = 2;
                    }

                    return result;
                }

                @Override
                public void onClosed() {
                    mSearchView.hide();
                    // The view may already have been disposed by finish, so clearing the highlight
                    // runs only while it exists.
                    if (mContentView != null) {
                        mContentView.findTextEx("", 1, 0, mContentView.getPageCount() - 1, 0, 0x20);
                        mContentView.freshPDF();
                    }
                }
            });

            mSearchView.show();
        }
        else if (mSearchView.getVisibility() == View.GONE) {
            mSearchView.show();
        }
        else {
            mSearchView.hide();
        }

    }

    // 初始化文件内容视图
    private void initFileContentView() {
        mViewErase = findViewById(R.id.view_erase);
        mLlDjContainer = (FrameLayout) findViewById(R.id.ll_dj_container);

        mLlDjContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mLlDjContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                onDianjuContentPredraw();

                return true;
            }
        });

    }

    // 容器首次绘制前创建点聚控件并加载文件
    private synchronized void onDianjuContentPredraw() {
        if (!mDJContentViewAdded) {
            mDJContentViewAdded = true;
            showProgress(getString(R.string.pm_loading_data));
            if (!loadFile(mCurAttach)) {
                hideProgress();

                finish();
            }
        }
    }

    // 初始化同步投屏按钮
    private void initSyncScreenView() {
        mTvSyncScreen = (TextView) findViewById(R.id.tv_sync_screen);
        mTvSyncScreen.setOnClickListener(this);
        mTvSyncTip = (TextView) findViewById(R.id.tv_sync_tip);
    }

    /**
     * Opens an attachment in the shared content view and returns false after a toast on any
     * failure. The first call creates the view; later calls save the current file with an empty
     * path and dispose its resources before reopening. Settings are applied on every open. The
     * open result itself arrives asynchronously as handler message 10001.
     */
    private boolean loadFile(PMAttach attach) {
        if(mContentView == null) {
            mContentView = new DJContentView(PMDianJuReaderActivity.this);
            mLlDjContainer.addView(mContentView, 0);
            mContentView.setCanZoom(false);
            // Every touch goes to the view first and then to externalEvent; returning true
            // consumes it so the container gets no further touch events.
            mContentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mContentView.onTouchEvent(event);
                    externalEvent(event);
                    return true;
                }
            });
        }
        else {
            mContentView.saveFile("");
            mContentView.disposeResource();
        }

        mContentView.setMyhandler(mMyHandler);
        mContentView.setMaxZoom(12.0f);
        mContentView.setValue("SET_FONTFILES_PATH", PMFontUtils.getFontPath(getApplicationContext())
                + File.separator);
        mContentView.setValue("SET_TEMPFLAG_MODE2_ADD", "524288");
        mContentView.setCheckCanDragNode(true);
        mContentView.setSendMPDragMessage(true);
        mContentView.canMoveWriteArea = true;
        mContentView.canZoomWriteArea = true;
        mContentView.setFreshAfterOpen(true);

        // 校验授权码
        int ver = mContentView.verifyUc(attach.getDjAuthCode());
        if (ver != 1) {
            // Toasts are posted to the UI thread so they work from whichever thread calls
            // loadFile.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_auth_failed);
                }
            });
            return false;
        }

        int ret = -1;
        String file = attach.getFilePath();
        // AIP and OFD go through openTempFile and PDF through openFile; a result of 0 or below
        // counts as failure.
        if (file.endsWith(EXT_AIP) || file.endsWith(EXT_OFD)) {
            ret = mContentView.openTempFile(file);
        }
        else if (file.endsWith(EXT_PDF)) {
            ret = mContentView.openFile(file);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_unknown_file_format);
                }
            });
            return false;
        }

        if (ret <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_open_file_failed);
                }
            });
            return false;
        }

        // On a switch the new attachment is parked in the container's tag and becomes mCurAttach
        // only in the open handler. The first load passes mCurAttach itself, so no tag is set.
        if (mCurAttach != null && attach != mCurAttach) {
            mLlDjContainer.setTag(attach); // 记录下attach，当绘制完成后切换高亮的item
        }

        // 设置笔锋属性
        SharedPreferences preferences = getSharedPreferences("pm_pref", Context.MODE_PRIVATE);
        String penColor = preferences.getString("pm_pen_color", "#2B2B2B");
        int penWidth = preferences.getInt("pm_pen_width", 16);
        boolean handwriteEnable = preferences.getBoolean("pm_pen_handwrite_enable", true);
        mContentView.setPenAttr(penWidth, Color.parseColor(penColor));
        mContentView.setUseFingerWrite(handwriteEnable);

        return true;
    }

    /**
     * Reads every node owned by the current user. A null result or one starting with "errorcode"
     * becomes "", so callers send and save an empty string rather than an error text.
     */
    private String getReaderSignData() {

        String signData = mContentView.getNodesEx(-1, mUserName);
        if (signData == null) {
            signData = "";
        }
        if (signData.startsWith("errorcode")) {
            signData = "";
        }

        return signData;
    }

    // 以当前用户登录点聚控件
    private boolean checkLogin() {
        if (!mLogined) {
            mLogined = mContentView.login(mUserName, 2, "") == 1;
        }

        return mLogined;
    }

    /**
     * For request 201 with result 1 the view jumps to the returned page, which defaults to 0 when
     * the extra is missing; any other result only redraws.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 201) {
            if (resultCode == 1) {
                int currPage = data.getIntExtra("page", 0);
                mContentView.gotoPage(currPage);
                mContentView.freshClearPDF();
            }
            else {
                mContentView.freshClearPDF();
            }
        }
    }

    /**
     * Every exit passes through here: the close button, server stop messages, the back key through
     * the default handling and failed loads. It stops sync, detaches both listeners, then saves
     * and disposes the file view. Setting the view to null makes later handler messages skip it,
     * and a second call finds it null and skips the save.
     */
    @Override
    public void finish() {
        mSyncScreenLocked = false;

        PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
        PMCommunicateClient.getInstance().removeMessageListener(mMessageListener);
        PMCommunicateClient.getInstance().removeConnectionListener(mConnectionListener);

        // 关闭文件并且保存
        if (mContentView != null) {
            mContentView.saveFile("");
            mContentView.disposeResource();
            mContentView = null;
        }

        super.finish();
    }

    /**
     * Dialogs are dismissed so none outlives the activity window, then the downloaded files are
     * deleted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBookMarkAddDialog != null) {
            mBookMarkAddDialog.dismiss();
        }
        if (mChangePageDialog != null) {
            mChangePageDialog.dismiss();
        }
        if (mPenAttriDialog != null) {
            mPenAttriDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mSaveConfirmDialog != null) {
            mSaveConfirmDialog.dismiss();
        }
        if (mStartSyncConfirmDialog != null) {
            mStartSyncConfirmDialog.dismiss();
        }
        if (mStopSyncConfirmDialog != null) {
            mStopSyncConfirmDialog.dismiss();
        }
        if (mDisconnectedTipDialog != null) {
            mDisconnectedTipDialog.dismiss();
        }

        deleteLocalAttachFile();
    }

    /**
     * Deletion runs on the thread pool and covers each attachment from the intent list by file id;
     * attachments opened through a sync invite are not in that list.
     */
    private void deleteLocalAttachFile() {

        if (mAttachList != null && mAttachList.size() > 0) {
            Constants.CACHED_THREAD_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    for (PMAttach attach : mAttachList) {
                        PMFileDownloadUtils.deleteLocalFiles(attach.getFileId());
                    }
                }
            });
        }
    }

    // 外部事件处理(橡皮和批注的处理)
    private void externalEvent(MotionEvent event) {
        int action = mContentView.getCurrAction();
        if (action == 3) { // 橡皮
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A touch at or above the container's top edge hides the eraser instead of
                    // moving it.
                    if (event.getY() <= 0) { // 过滤调橡皮擦底部按钮的y坐标
                        mViewErase.setVisibility(View.GONE);
                        return;
                    }
                    mViewErase.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewErase
                            .getLayoutParams();
                    // Centers the image on the finger: a touch at (300, 400) with a 60 × 60 image
                    // gives margins 270 and 370.
                    params.leftMargin = (int) (event.getX() - mViewErase.getWidth() / 2);
                    params.topMargin = (int) (event.getY() - mViewErase.getHeight() / 2);
                    mViewErase.setLayoutParams(params);
                    mLlDjContainer.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mViewErase.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // A locked screen suppresses the editor even in annotation mode.
            if (!mContentView.isLockScreen() && action == 13) { // 批注

                int curPage = mContentView.getClickPage();
                int nodeX = mContentView.getClickNodeX();
                int nodeY = mContentView.getClickNodeY();
                int nodeWidth = mContentView.getClickNodeWidth();
                int nodeHeight = mContentView.getClickNodeHeight();

                // The node box is widened to at least 2000 in each direction: a tapped box of 1500
                // × 3000 becomes 2000 × 3000 before the editor starts.
                if (nodeWidth < 2000) nodeWidth = 2000;
                if (nodeHeight < 2000) nodeHeight = 2000;

                if (mAutoType == AUTO_WORD) {
                    getAnnotationViewUtils().startEdit(nodeX, nodeY, nodeWidth, nodeHeight, curPage);
                }
            }
        }
    }

    /**
     * Created on first use and bound to the current content view. Any edit marks the data as
     * changed and broadcasts, while a cancel only broadcasts so participants drop a half-made
     * annotation.
     */
    private PMAnnotationViewUtils getAnnotationViewUtils() {
        if (mPMAnnotationViewUtils == null) {
            mPMAnnotationViewUtils = new PMAnnotationViewUtils();
            mPMAnnotationViewUtils.setOnEditListener(new PMAnnotationViewUtils.OnEditListener() {
                @Override
                public void onEdit(String node, String content) {
                    mDataChanged = true; // 批注数据发生变化
                    sendSignData();
                }

                @Override
                public void onCanceled(String node) {
                    sendSignData();
                }
            });
            mPMAnnotationViewUtils.setupAnnotationEditView(this, mContentView);
        }
        return mPMAnnotationViewUtils;
    }

    // 设置笔锋
    public void showPenSettingDialog() {
        if (mPenAttriDialog == null) {
            mPenAttriDialog = new PMPenAttriDialog(this);
        }

        final SharedPreferences preferences = getSharedPreferences("pm_pref", Context.MODE_PRIVATE);
        mPenAttriDialog.setOnConfirmDialogListener(new PMPenAttriDialog.OnConfirmDialogListener() {
            @Override
            public void onOKClick(String penColor, int penWidth, boolean handwriteEnable) {
                mContentView.setPenAttr(penWidth, Color.parseColor(penColor));
                mContentView.setUseFingerWrite(handwriteEnable);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pm_pen_color", penColor);
                editor.putInt("pm_pen_width", penWidth);
                editor.putBoolean("pm_pen_handwrite_enable", handwriteEnable);
                editor.commit();
            }
        });

        String penColor = preferences.getString("pm_pen_color", "#2B2B2B");
        int penWidth = preferences.getInt("pm_pen_width", 16);
        boolean handwriteEnable = preferences.getBoolean("pm_pen_handwrite_enable", true);

        mPenAttriDialog.setData(penColor, penWidth, handwriteEnable);
        mPenAttriDialog.show();
    }

    // 保存数据到服务端
    private void saveModifyData(String data, final boolean finish, final PMAttach attach) {
        String url = M3UrlUtile.getRequestM3Path("/rentedex/rest/paperlessMaterialResource/saveAnnotation");

        Map<String, String> json = new HashMap<>();
        json.put(mCurAttach.getMaterialId(), data);

        JSONObject jsonObj = new JSONObject(json);

        showProgress(getString(R.string.pm_saving_data));
        OkHttpRequestUtil.postAsync(url, jsonObj.toString(), new CMPCheckSuccessStringHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                hideProgress();

                if (TextUtils.isEmpty(result)) {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_failed);
                    return;
                }

                try {
                    JSONObject results = new JSONObject(result);
                    // Success needs a data field that is present and true; a missing or false
                    // value is reported as a failed save and the changed flag stays set.
                    if (results.isNull("data") || !results.optBoolean("data")) {
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_failed);
                        return;
                    }

                    mDataChanged = false;
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_success);

                    if (attach != null) {
                        changeAttach(attach);
                    }
                    else if (finish) {
                        // 保存成功之后，如果是投屏主持⼈模式，结束会议前先发送结束会议信息
                        if (PMCommunicateUtils.getInstance().isPersiderSyncing() && PMCommunicateUtils.getInstance().isPersider()) {
                            PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
                        }
                        PMDianJuReaderActivity.this.finish();
                    }
                }
                catch (JSONException e) {
                    LogUtils.e("无纸化会议-会中保存资料修改数据，返回结果解析错误", e);
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_failed);
                }

            }

            @Override
            public void onError(JSONObject errorData) {
                hideProgress();
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_failed);

                PMLogUtils.saveLogToServer(String.format("request rest api saveAnnotation failed."));

            }
        });
    }

    // 显示保存对话框
    private void showSaveConfirmDialog(String content, final boolean finishAtivityWhenOK, boolean finishWhenCancel, final PMAttach attach) {
        if (mSaveConfirmDialog == null) {
            mSaveConfirmDialog = new PMConfirmDialog(this, content);
        }

        mSaveConfirmDialog.setOnConfirmDialogListener(new PMConfirmDialog.OnConfirmDialogListener() {
            @Override
            public void onOKClick(View view, Map<String, String> extData) {
                String signData = getReaderSignData();
                saveModifyData(signData, "1".equals(extData.get("finishAtivityWhenOK")), attach);
            }

            @Override
            public void onCancel(View view, Map<String, String> extData) {
                if ("1".equals(extData.get("finishAtivityWhenCancel"))) {
                    PMDianJuReaderActivity.this.finish();
                }
            }
        });

        Map<String, String> extData = new HashMap<>();
        extData.put("finishAtivityWhenOK", finishAtivityWhenOK ? "1" : "0");
        extData.put("finishAtivityWhenCancel", finishWhenCancel ? "1" : "0");
        mSaveConfirmDialog.setExtData(extData);
        mSaveConfirmDialog.setContent(content);

        mSaveConfirmDialog.show();
    }

    // 显示新增书签对话框
    private void showAddBookMarkDialog() {

        int endNum = 0;
        if (mBookMarkList != null) {
            for (PMBookMark bookmark : mBookMarkList) {
                try {
                    String prefix = getString(R.string.pm_book_mark_space);
                    if (bookmark.getName().contains(prefix) && bookmark.getName().length() > prefix.length()) {
                        String num = bookmark.getName().substring(prefix.length());
                        int curNum = Integer.parseInt(num);
                        if (curNum > endNum) {
                            endNum = curNum;
                        }
                    }
                }
                catch (Exception e) {

                }
            }
        }

        endNum += 1;

        if (mBookMarkAddDialog == null) {
            mBookMarkAddDialog = new PMBookMarkAddDialog(this);
        }
        mBookMarkAddDialog.setOnConfirmDialogListener(new PMBookMarkAddDialog.OnConfirmDialogListener() {
            @Override
            public void onOKClick(String name) {
                // The location is stored as "page,positionY" from the view at the moment OK is
                // pressed.
                String location = mContentView.getCurrPage() + "," + mContentView.getPositionY();

                addBookMarkToServer(name, location);
            }
        });

        mBookMarkAddDialog.setDefaultName(getString(R.string.pm_book_mark_space) + endNum);

        mBookMarkAddDialog.show();
    }

    // 显示跳页对话框
    private void changePage() {

        // The dialog is made again when the document's page count has changed (another attachment).
        if (mChangePageDialog == null || mChangePageDialog.getPageCount() != mContentView.getPageCount()) {
            mChangePageDialog = new PMChangePageDialog(this, mContentView.getPageCount());
        }
        // The listener is set on every call; participants are sent only the new page, with no
        // offsets or zoom.
        mChangePageDialog.setOnConfirmDialogListener(new PMChangePageDialog.OnConfirmDialogListener() {
            @Override
            public void onOKClick(int page) {
                mContentView.gotoPage(page);
                mContentView.freshClearPDF();

                // 跳页后，投屏控制
                if (PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                    CommunicateData data = new CommunicateData();
                    data.setP(page);
                    PMCommunicateUtils.getInstance().sendReaderPosition(getApplicationContext(), data, "");
                }
            }
        });
        mChangePageDialog.setCurrentPage(mContentView.getCurrPage());

        mChangePageDialog.show();
    }

    // 新增书签到服务端
    private void addBookMarkToServer(String name, String location) {
        String url = M3UrlUtile.getRequestM3Path("/rentedex/rest/paperlessMaterialResource/saveOrUpdateBookMarkInfo");
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("materialId", mCurAttach.getMaterialId());
            json.put("location", location);
        }
        catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }

        showProgress(getString(R.string.pm_saving_data));
        OkHttpRequestUtil.postAsync(url, json.toString(), new CMPCheckSuccessStringHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                hideProgress();

                try {
                    JSONObject results = new JSONObject(result);
                    if (results.optInt("code") != 0 || results.optJSONObject("data") == null) {
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_add_book_mark_failed);
                        return;
                    }

                    JSONObject data = results.optJSONObject("data");

                    PMBookMark bookMark = new PMBookMark();
                    bookMark.setMaterialId(data.optLong("materialId"));
                    bookMark.setName(data.optString("name"));
                    bookMark.setLocation(data.optString("location"));
                    // Dates of 10000 or less are left unset rather than formatted.
                    if (data.optLong("createDate") > 10000) {
                        bookMark.setCreateDate(PMDateUtils.longToStr(data.getLong("createDate"), PMDateUtils.sYMDHMFormat.get()));
                    }

                    if (mBookMarkList == null) {
                        mBookMarkList = new ArrayList<>();
                    }
                    mBookMarkList.add(0, bookMark);

                    // 如果显示中，刷新书签列表
                    if (mPMBookMarkViewUtils != null) {
                        mPMBookMarkViewUtils.updateData(mBookMarkList);
                    }

                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_add_book_mark_success);
                }
                catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_add_book_mark_failed);
                }

            }

            @Override
            public void onError(JSONObject errorData) {
                hideProgress();
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_add_book_mark_failed);

                PMLogUtils.saveLogToServer(String.format("request rest api saveOrUpdateBookMarkInfo failed."));
            }
        });
    }

    // 从服务端加载数据
    // 加载标注数据、书签数据和同屏权限
    private void loadDataFromServer() {
        String url = M3UrlUtile.getRequestM3Path("/rentedex/rest/paperlessMaterialResource/getMaterialAuthInfo")
                + "?meetingId=" + PMCommunicateClient.getInstance().getGroup()
                + "&materialId=" + mCurAttach.getMaterialId();

        OkHttpRequestUtil.getAsync(url, new CMPCheckSuccessStringHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                // Closes the progress dialog opened by the initial load or by changeAttach, which
                // stays up through the file open.
                hideProgress();

                if (mBookMarkList == null) {
                    mBookMarkList = new ArrayList<>();
                }
                mBookMarkList.clear();

                try {
                    JSONObject results = new JSONObject(result);
                    if (results.optInt("code") != 0 || results.optJSONObject("data") == null) {
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
                        PMDianJuReaderActivity.this.finish();
                        return;
                    }

                    JSONObject data = results.optJSONObject("data");
                    if (!TextUtils.isEmpty(data.optString("annotation"))) {
                        String annotation = data.optString("annotation");
                        mContentView.pasteNodes(annotation);
                        mContentView.freshClearPDF();
                    }
                    // A sync participant does not load bookmarks; the cleared list stays empty.
                    if (!mSyncScreenLocked && data.optJSONArray("bookMarkList") != null && data.optJSONArray("bookMarkList").length() > 0) {
                        JSONArray bookMarkArray = data.getJSONArray("bookMarkList");
                        // The formatter is fetched once per response and only when some bookmark
                        // has a date.
                        SimpleDateFormat format = null;
                        for (int i = 0; i < bookMarkArray.length(); i++) {
                            JSONObject bookMark = bookMarkArray.optJSONObject(i);
                            if (bookMark == null) {
                                continue;
                            }

                            PMBookMark pmBookMark = new PMBookMark();

                            if (bookMark.optLong("materialId") == 0
                                    || TextUtils.isEmpty(bookMark.optString("name"))
                                    || TextUtils.isEmpty(bookMark.optString("location"))) {
                                continue;
                            }

                            pmBookMark.setMaterialId(bookMark.optLong("materialId"));
                            pmBookMark.setName(bookMark.optString("name"));
                            pmBookMark.setLocation(bookMark.optString("location"));
                            if (bookMark.optLong("createDate") > 10000) {
                                if (format == null) {
                                    format = PMDateUtils.sYMDHMFormat.get();
                                }
                                pmBookMark.setCreateDate(PMDateUtils.longToStr(bookMark.getLong("createDate"), format));
                            }

                            mBookMarkList.add(pmBookMark);
                        }
                    }

                    boolean hasScreenShareAuthorization = data.optBoolean("hasScreenShareAuthorization", false);

                    int visible = hasScreenShareAuthorization && PMCommunicateClient.getInstance().isConnected()
                            ? View.VISIBLE : View.GONE;
                    mTvSyncScreen.setVisibility(visible);

                    PMLogUtils.saveLogToServer(String.format("rest api getMaterialAuthInfo(%s, %s) result: hasScreenShareAuthorization=%b, isConnected=%b",
                            PMCommunicateClient.getInstance().getGroup(),
                            mCurAttach.getMaterialId(),
                            hasScreenShareAuthorization,
                            PMCommunicateClient.getInstance().isConnected()));

                }
                catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
                    PMDianJuReaderActivity.this.finish();
                }

            }

            @Override
            public void onError(JSONObject errorData) {
                hideProgress();
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);

                PMLogUtils.saveLogToServer(String.format("request rest api getMaterialAuthInfo failed."));

                PMDianJuReaderActivity.this.finish();
            }
        });
    }

    // 另存当前文件
    private void saveAs() {
        final String savePath = FilePathUtils.getUserDir(getApplicationContext(), "pm").getAbsolutePath()
                + File.separator + "pm_" + mCurAttach.getFilePath().substring(mCurAttach.getFilePath().lastIndexOf(File.separator) + 1);
        showProgress(getString(R.string.pm_saving_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a return value of 1 counts as a written file; anything else falls
                    // through to the failure message.
                    if (mContentView.saveFileEx(savePath, 0) == 1) {
                        // A copy of the attachment's JSON: the attachment itself keeps its own.
                        JSONObject json = new JSONObject(mCurAttach.getOriginJson());
                        json.put("localFilePath", savePath);
                        // The copy gets its own file id and local path, so it is registered as a
                        // separate downloaded file.
                        json.put("fileId", "pm_" + mCurAttach.getFileId());

                        boolean saveSuccess = PMFileDownloadUtils.saveFileToDownloaded(json);
                        mMyHandler.obtainMessage(saveSuccess ? SAVE_FILE_SUCCESS : SAVE_FILE_FAILED, savePath).sendToTarget();
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                mMyHandler.sendEmptyMessage(SAVE_FILE_FAILED);

            }
        }).start();
    }

    /**
     * Created with the default constructor during activity construction, so it runs on the main
     * looper. It handles the content view's callbacks (passed in with setMyhandler), the delayed
     * runnables posted by search and tips, and the save-as results.
     */
    private Handler mMyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10012:
                case 10013:
                    // The view may have been disposed by finish before a queued message arrives,
                    // so each content view case checks it first.
                    if (mContentView != null) {
                        mContentView.check(mContentView.xukuangnode, 2);
                        mContentView.freshClearReadyPDF();
                    }
                    break;
                case 10021:
                    if (mContentView != null) {
                        // The message object is the name of the node that is deleted; the view's
                        // action is then set to 0.
                        String value = (String) msg.obj;
                        mContentView.delNode(value);
                        mContentView.freshClearReadyPDF();
                        mContentView.setCurrAction(0);
                    }
                    break;
                // File-open result; it is also how a switch completes, since mCurAttach is
                // replaced only here. Follow-up work waits 200 ms. A sync participant accepts the
                // sync, shows the tip and logs in again without loading server data. Otherwise the
                // navigation is reset, the presenter re-invites for a new file, chapters are
                // extracted, login is renewed and server data is loaded.
                case 10001:
                    if (mContentView == null) {
                        hideProgress();
                        return;
                    }

                    if (msg.arg1 == 1) { // 打开成功
                        mMyHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mContentView.freshClearPDF();

                                    if (mSyncScreenLocked) {
                                        PMCommunicateUtils.getInstance().acceptSync(getApplicationContext());
                                        // Meeting type 1 shows the tip without the presenter's
                                        // name; other types include it.
                                        if (mCurAttach.getMeetingType() == 1) {
                                            mTvSyncTip.setText(R.string.pm_sync_prepared_tip_no_p);
                                        }
                                        else {
                                            mTvSyncTip.setText(getString(R.string.pm_sync_prepared_tip, PMCommunicateUtils.getInstance().getPresiderName()));
                                        }
                                        mTvSyncTip.setVisibility(View.VISIBLE);

                                        // A tag that differs from mCurAttach means a different
                                        // file has just opened; the old attachment loses its open
                                        // flag so the list highlights the new one.
                                        if (mLlDjContainer.getTag() != null && mLlDjContainer.getTag() != mCurAttach) {
                                            PMAttach newAttach = (PMAttach) mLlDjContainer.getTag();

                                            mCurAttach.setCurOpen(false);
                                            mCurAttach = newAttach;
                                            mCurAttach.setCurOpen(true);
                                        }

                                        hideProgress();

                                        // 投屏中不需要加载书签数据和附件列表数据，直接校验后，等待参会数据
                                        mLogined = false;
                                        if (!checkLogin()) {
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_login_failed);
                                            return;
                                        }
                                    }
                                    else {
                                        if (mLlDjContainer.getTag() != null && mLlDjContainer.getTag() != mCurAttach) {
                                            PMAttach newAttach = (PMAttach) mLlDjContainer.getTag();

                                            mCurAttach.setCurOpen(false);
                                            mCurAttach = newAttach;
                                            mCurAttach.setCurOpen(true);

                                            resetView();
                                            if (mPMAttachListViewUtils != null) {
                                                mPMAttachListViewUtils.refreshData();
                                            }

                                            // 如果在投屏中，则自动把新的资料邀⼈同屏
                                            if (PMCommunicateUtils.getInstance().isSyncing() && PMCommunicateUtils.getInstance().isPersider()) {
                                                PMCommunicateUtils.getInstance().inviteSync(getApplicationContext(),
                                                        "", mCurAttach.getMaterialId(), mCurAttach.getOriginJson());
                                            }
                                        }

                                        // 提取目录
                                        if (mCurAttach.getFilePath().endsWith(EXT_PDF)) {
                                            mChapterList = PMDataUtils.getPDFChapters(mContentView);
                                        }
                                        else if (mCurAttach.getFilePath().endsWith(EXT_OFD)) {
                                            String chapterList = mContentView.getValueEx("SAVE_OUTLINELIST_TO_XML", 2, "", 0, "");
                                            if (TextUtils.isEmpty(chapterList)
                                                    || chapterList.startsWith("errorcode")) {
                                                mChapterList = null;
                                            }
                                            else {
                                                mChapterList = PMDataUtils.getOFDChapters(chapterList);
                                            }
                                        }
                                        else {
                                            mChapterList = null;
                                        }

                                        mLogined = false;
                                        if (!checkLogin()) {
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_login_failed);
                                        }

                                        // Server data is loaded last, and its callback hides the
                                        // progress dialog that has been showing since the load
                                        // started.
                                        loadDataFromServer();
                                    }

                                }
                                catch (Exception e) {
                                    LogUtils.e(e.getMessage(), e);
                                    // The pending switch is dropped on error so a later open does
                                    // not apply a stale attachment.
                                    mLlDjContainer.setTag(null);

                                    hideProgress();
                                }

                            }
                        }, 200);
                    }
                    else { // 打开失败
                        // On a failed open only the progress is hidden; mCurAttach and the tag are
                        // left as they were.
                        hideProgress();
                    }

                    break;
                case 10011:
                case 100111: // 签批数据发生变化
                    // Any change to sign data from the view is both flagged for saving and pushed
                    // to participants.
                    mDataChanged = true;
                    sendSignData();
                    break;

                case SAVE_FILE_SUCCESS:
                    // setResult does not close the reader; the result reaches the caller only when
                    // the activity later finishes.
                    hideProgress();
                    // the plugin that opened the reader reports the saved copy
                    setResult(RESULT_CODE_SAVE, new Intent().putExtra("isSuccess", true).putExtra("savePath", (String) msg.obj));
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_to_my_file);
                    break;
                case SAVE_FILE_FAILED:
                    hideProgress();
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_save_file_failed);
                    break;
                case 10014: // 拖动翻页结束
                    // At the end of a drag across pages the presenter sends the new page and y;
                    // errors are logged here instead of being thrown out of the handler.
                    try {
                        if (mContentView != null) {
                            int currPage = mContentView.getCurrPage();
                            int positionY = mContentView.getPositionY();

                            if (PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                                CommunicateData data = new CommunicateData();
                                data.setP(currPage);
                                data.setY(positionY);
                                PMCommunicateUtils.getInstance().sendReaderPosition(getApplicationContext(), data, "");
                            }
                        }
                    }
                    catch (Throwable e) {
                        LogUtils.e(TAG, "DRAG_MULTIPAGE: " + e.getMessage(), e);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 切换附件
    private void changeAttach(final PMAttach attach) {
        try {
            showProgress(getString(R.string.pm_loading_data));

            JSONObject json = new JSONObject(attach.getOriginJson());
            PMFileDownloadUtils.downloadDocument(json, getApplicationContext(), new PMDownloadOpenListener() {
                @Override
                public void onOpenFile(String fileId, String filePath, String fileName) {
                    attach.setFilename(fileName);
                    attach.setFilePath(filePath);

                    if (!parseCurrOpenAttachData(attach)) {
                        hideProgress();
                        PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
                        return;
                    }

                    if (!loadFile(attach)) {
                        hideProgress();
                    }
                }

                @Override
                public void onMessage(String message) {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
                    hideProgress();
                }

                @Override
                public void onMessage(JSONObject json) {
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
                    hideProgress();
                }
            });

        }
        catch (Exception e) {
            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_load_data_failed);
            LogUtils.e(e.getMessage(), e);
        }

    }

    // 显示书签列表
    private void showBookMarkList() {
        if (mPMBookMarkViewUtils == null) {
            mPMBookMarkViewUtils = new PMBookMarkViewUtils();
        }
        mPMBookMarkViewUtils.showBookMark(this, mContentView, mBookMarkList);

    }

    /**
     * Each call stores the new dialog, so hideProgress dismisses only the most recently shown one.
     */
    private void showProgress(String content) {
        mProgressDialog = CMPDialogUtil.showProgressDialog(this, content);
    }

    private void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * With unsaved edits on an editable attachment, back shows the save dialog and skips the
     * default handling, so the activity does not close. OK saves then finishes, and cancel
     * finishes without saving. In every other case the default back handling closes the activity
     * through finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 按返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDataChanged && mCurAttach.isCanEdit()) {
                showSaveConfirmDialog(getString(R.string.pm_modified_confirm), true, true, null);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created in onCreate and kept in fields so finish can pass the same instances to the remove
     * calls.
     */
    private MessageListener mMessageListener;

    private ConnectionListener mConnectionListener;

    // 发送当前签名数据给同屏的⼈
    private void sendSignData() {
        String signData = getReaderSignData();
        PMCommunicateUtils.getInstance().sendReaderSignData(getApplicationContext(), signData, mUserName, "");
    }

    // 检查是否可以发起同步投屏
    private void checkSyncAction() {
        if (mSyncScreenLocked) {
            return;
        }

        String url = M3UrlUtile.getRequestM3Path("/rentedex/rest/paperlessMeetingResource/canUseScreenShare")
                + "?meetingId=" + PMCommunicateClient.getInstance().getGroup()
                + "&shareItemId=" + mCurAttach.getMaterialId();

        OkHttpRequestUtil.getAsync(url, new CMPCheckSuccessStringHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                PMLogUtils.saveLogToServer(String.format("rest api canUseScreenShare(%s, %s) result: %s",
                        PMCommunicateClient.getInstance().getGroup(),
                        mCurAttach.getMaterialId(),
                        result));

                hideProgress();

                try {
                    JSONObject results = new JSONObject(result);
                    if (results.optInt("code") != 0) {
                        if (results.optJSONObject("data") == null
                                || TextUtils.isEmpty(results.optJSONObject("data").optString("message"))) {
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_start_sync_failed);
                        }
                        else {
                            PMViewUtils.showCenterToast(getApplicationContext(), results.optJSONObject("data").optString("message"));
                        }
                        return;
                    }

                    switch (results.optInt("data")) {
                        case 0:
                            // 文件支持同屏，向参与者发送同步指令
                            boolean success = PMCommunicateUtils.getInstance().inviteSync(getApplicationContext(), "",
                                    mCurAttach.getMaterialId(), mCurAttach.getOriginJson());
                            if (success) {
                                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_started_sync_tip);
                            }
                            else {
                                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_start_sync_failed);
                            }

                            // The button switches to its stop state even when inviteSync reports
                            // failure, so the next tap offers to stop.
                            mTvSyncScreen.setTag("1");
                            mTvSyncScreen.setText(R.string.pm_btn_stop_sync);
                            mTvSyncScreen.setBackground(getResources().getDrawable(R.drawable.pm_shape_stop_sync_btn));
                            break;
                        case 1:
                            // 会议已结束
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_meeting_ended);
                            PMDianJuReaderActivity.this.finish();
                            break;
                        case 2:
                            // 资料权限匹配已不存在
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_material_auth_none);
                            PMDianJuReaderActivity.this.finish();
                            break;
                        case 3:
                            // 本次会议剩余同屏人数不足
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_sync_auth_num_none);
                            break;
                        case 4:
                            // 没有同屏权限
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_sync_auth_none);
                            break;
                        case 5:
                            // 其他人正在同屏
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_other_sync_doing_tip);
                            break;
                        default:
                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_start_sync_failed);
                            break;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_request_data_failed);
                }

            }

            @Override
            public void onError(JSONObject errorData) {
                hideProgress();
                PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_request_data_failed);

                PMLogUtils.saveLogToServer(String.format("request rest api canUseScreenShare failed."));
            }
        });
    }

    /**
     * Receives communicate messages on a binder thread and replays each on the UI thread. Type 3
     * carries reader, global or server data parsed into CommunicateData, and type 4 carries client
     * events. Any parse or handling error is caught and logged, so one bad message does not affect
     * later ones.
     */
    class MessageListener extends PMIMessageListener.Stub {

        @Override
        public void onReceived(final PMMessage message) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (message.getMsgType() == 3) { // APP文本信息

                            JSONObject json = new JSONObject(message.getData());
                            final CommunicateData data = PMCommunicateUtils.parseData(json);
                            // Reader data is applied only while locked to a presenter; other
                            // readers ignore it.
                            if (PMCommunicateUtils.isReaderData(json) && mSyncScreenLocked) { // 阅读器数据

                                if (CommunicateData.CMD_CHANGE_SIGNED.equals(data.getCmd())) { // 阅读签名

                                    if (mContentView != null) {
                                        // The sender's nodes are removed before the new set is
                                        // pasted, so the sender's marks are replaced rather than
                                        // duplicated.
                                        mContentView.forceDelNodes(data.getDjUser());
                                        mContentView.pasteNodes(data.getSd());
                                        mContentView.freshClearReadyPDF();
                                    }

                                    // The participant follows the presenter's orientation; values
                                    // other than portrait or landscape leave it unchanged.
                                    if (data.getOrien() == Configuration.ORIENTATION_PORTRAIT) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    }
                                    else if (data.getOrien() == Configuration.ORIENTATION_LANDSCAPE) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    }
                                }
                                else if (CommunicateData.CMD_CHANGE_POSITION.equals(data.getCmd())) { // 阅读位置

                                    if (mContentView != null) {
                                        mContentView.gotoPosition(data.getP(), data.getW(), data.getH(), data.getX(), data.getY());
                                        mContentView.freshClearReadyPDF();
                                    }

                                    if (data.getOrien() == Configuration.ORIENTATION_PORTRAIT) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    }
                                    else if (data.getOrien() == Configuration.ORIENTATION_LANDSCAPE) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    }
                                }

                            }
                            else if (PMCommunicateUtils.isGlobalData(json)) {// 公共数据

                                // When a participant accepts, this presenter sends the current
                                // sign data and full position, zoom included, to that sender only,
                                // so the newcomer matches the screen.
                                if (CommunicateData.CMD_ACCEPT_SYNC.equals(data.getCmd())
                                        && PMCommunicateUtils.getInstance().isSyncing()
                                        && !mSyncScreenLocked
                                        && PMCommunicateUtils.getInstance().isPersider()) { // 参会⼈员同意同屏

                                    if (!PMCommunicateUtils.getInstance().isPersiderSyncing()) {
                                        return;
                                    }

                                    if (mContentView != null) {

                                        // 签字信息，发送给新加⼊的参会⼈员
                                        String signData = getReaderSignData();
                                        PMCommunicateUtils.getInstance().sendReaderSignData(getApplicationContext(),
                                                signData, mUserName, message.getSender());

                                        // 翻页信息，投屏控制，发送给新加⼊的参会⼈员
                                        CommunicateData positionData = new CommunicateData();
                                        positionData.setP(mContentView.getCurrPage());
                                        positionData.setY(mContentView.getPositionY());

                                        float curZoom = mContentView.getCurrZoom();

                                        int[] position = mContentView.getPosition();
                                        if (position.length == 3) {
                                            positionData.setP(position[0]);
                                            positionData.setX(position[1]);
                                            positionData.setY(position[2]);
                                        }

                                        positionData.setZm(curZoom);

                                        PMCommunicateUtils.getInstance().sendReaderPosition(getApplicationContext(), positionData, message.getSender());
                                    }
                                }
                                else if (CommunicateData.CMD_INVITE_SYNC.equals(data.getCmd()) && mSyncScreenLocked) { // 邀⼈同屏
                                    // A participant told to open a shared file builds the
                                    // attachment from the sent JSON, reuses this reader's auth
                                    // code and switches to it; the 10001 handler then completes
                                    // the switch on the participant path.
                                    if (!TextUtils.isEmpty(data.getOfp()) && data.getOfp().length() > 0) {
                                        PMCommunicateUtils.getInstance().setPresiderId(message.getSender());
                                        PMCommunicateUtils.getInstance().setPresiderName(data.getUser());

                                        PMAttach attach = GsonUtil.fromJson(data.getOfp(), PMAttach.class);
                                        attach.setDjAuthCode(mCurAttach.getDjAuthCode());
                                        attach.setOriginJson(data.getOfp());
                                        attach.setCurOpen(true);

                                        changeAttach(attach);
                                    }
                                }
                                else if (CommunicateData.CMD_STOP_SYNC.equals(data.getCmd()) && mSyncScreenLocked) { // 结束同屏

                                    PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_sync_ended);
                                    finish();
                                }
                            }
                            else if (PMCommunicateUtils.isServerData(json)) { // 服务器消息

                                // Server stop messages are decided by the ext code when a sync is
                                // running. Codes 1 and 3 close the reader. Code 2 resets the
                                // presenter's button but closes a participant's reader. Code 4
                                // hides the presenter's button but closes a participant's reader.
                                // Without a running sync the sync is stopped first and only codes
                                // 1, 3 and 4 are handled.
                                if (CommunicateData.CMD_STOP_SYNC.equals(data.getCmd())) { // 结束同屏
                                    if (PMCommunicateUtils.getInstance().isSyncing()) {
                                        String ext = data.getExt();
                                        if ("1".equals(ext)) {
                                            // 会议已经结束
                                            PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_secretary_close_sync_meeting);
                                            finish();
                                        }
                                        else if ("2".equals(ext)) {
                                            // 秘书临时中断投屏
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_secretary_stop_sync);
                                            if (PMCommunicateUtils.getInstance().isPersider()) {
                                                PMCommunicateUtils.getInstance().stopSync(getApplicationContext());

                                                mTvSyncScreen.setTag("");
                                                mTvSyncScreen.setText(R.string.pm_btn_start_sync);
                                                mTvSyncScreen.setBackground(getResources().getDrawable(R.drawable.pm_shape_start_sync_btn));
                                            }
                                            else {
                                                PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
                                                finish();
                                            }

                                        }
                                        else if ("3".equals(ext)) {
                                            // 当前会议资料权限已变更，结束投屏
                                            PMCommunicateUtils.getInstance().stopSync(getApplicationContext());
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_lose_material_auth);
                                            finish();
                                        }
                                        else if ("4".equals(ext)) {
                                            // 当前会议同屏权限已变更，结束投屏
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_lose_sync_auth);
                                            if (PMCommunicateUtils.getInstance().isPersider()) {
                                                PMCommunicateUtils.getInstance().stopSync(getApplicationContext());

                                                mTvSyncScreen.setVisibility(View.GONE);
                                            }
                                            else {
                                                PMCommunicateUtils.getInstance().stopSync(getApplicationContext());

                                                finish();
                                            }
                                        }
                                    }
                                    else {
                                        PMCommunicateUtils.getInstance().stopSync(getApplicationContext());

                                        String ext = data.getExt();
                                        if ("1".equals(ext)) {
                                            // 会议已经结束
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_secretary_close_meeting);
                                            finish();
                                        }
                                        else if ("3".equals(ext)) {
                                            // 当前会议资料权限已变更
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_lose_material_auth);
                                            finish();
                                        }
                                        else if ("4".equals(ext)) {
                                            // 当前会议同屏权限已变更
                                            PMViewUtils.showCenterToast(getApplicationContext(), R.string.pm_server_lose_sync_auth);
                                            mTvSyncScreen.setVisibility(View.GONE);
                                        }
                                    }

                                }
                                else if (CommunicateData.CMD_INVITE_SYNC.equals(data.getCmd())) {
                                    // The server can ask for the current material to be invited
                                    // again.
                                    PMCommunicateUtils.getInstance().inviteSync(getApplicationContext(), "",
                                            mCurAttach.getMaterialId(), mCurAttach.getOriginJson());
                                }

                            }

                        }
                        else if (message.getMsgType() == 4) { // 客户端消息

                            // When someone comes online, a presenter who is not a participant
                            // invites that user directly by sender id.
                            if (message.getData() != null && message.getData().length() > 0) {
                                JSONObject json = new JSONObject(message.getData());
                                if ("online".equals(json.optString("event"))
                                        && !mSyncScreenLocked
                                        && PMCommunicateUtils.getInstance().isPersider()) {
                                    // 有新用户加⼊会议，主持人向新用户发送邀⼈同屏指令
                                    PMCommunicateUtils.getInstance().inviteSync(getApplicationContext(), message.getSender(),
                                            mCurAttach.getMaterialId(), mCurAttach.getOriginJson());
                                }
                            }

                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Connection callbacks arrive on a binder thread. Reconnecting during a sync lets the
     * presenter re-invite and closes the disconnect dialog. A disconnect during a sync opens a
     * countdown dialog whose outcome decides whether to stop or close.
     */
    class ConnectionListener extends PMIConnectionListener.Stub {

        @Override
        public void onConnecting(int connectionStats) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PMCommunicateUtils.getInstance().isSyncing();
                }
            });
        }

        @Override
        public void onConnected() throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 投屏中主持人重新连接后再次发送邀⼈同屏指令
                    if (PMCommunicateUtils.getInstance().isSyncing()
                            && PMCommunicateUtils.getInstance().isPersider()
                            && !mSyncScreenLocked) {
                        PMCommunicateUtils.getInstance().inviteSync(getApplicationContext(), "",
                                mCurAttach.getMaterialId(), mCurAttach.getOriginJson());

                        PMViewUtils.showCenterToast(getApplicationContext(), "连接成功");
                    }

                    if (PMCommunicateUtils.getInstance().isSyncing() && mDisconnectedTipDialog != null && mDisconnectedTipDialog.isShowing()) {
                        LogUtils.d("PMDisconnectTipDialog", "dismiss-3");
                        mDisconnectedTipDialog.dismiss();
                    }

                }
            });
        }

        @Override
        public void onConnectFailed(String reason) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PMCommunicateUtils.getInstance().isSyncing();
                }
            });
        }

        @Override
        public void onDisconnected(String reason) throws RemoteException {

            // Checked on the binder thread before posting, so disconnects outside a sync show
            // nothing.
            if (!PMCommunicateUtils.getInstance().isSyncing()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDisconnectedTipDialog == null) {
                        mDisconnectedTipDialog = new PMDisconnectedTipDialog(PMDianJuReaderActivity.this);
                        // Tapping outside does not dismiss the dialog; only its countdown or a
                        // reconnect closes it.
                        mDisconnectedTipDialog.setCanceledOnTouchOutside(false);
                    }

                    // The listener is replaced on each disconnect. A participant still
                    // disconnected at the end closes the reader. A presenter still disconnected
                    // stops the sync and resets the button to start.
                    mDisconnectedTipDialog.setOnConfirmDialogListener(new PMDisconnectedTipDialog.OnConfirmDialogListener() {
                        @Override
                        public void onTimeCompleted(boolean connected) {
                            if (mSyncScreenLocked) {
                                if (!connected) {
                                    finish();
                                }
                            }
                            else {
                                if (!connected) {
                                    PMCommunicateUtils.getInstance().stopSync(getApplicationContext());

                                    mTvSyncScreen.setTag("");
                                    mTvSyncScreen.setText(R.string.pm_btn_start_sync);
                                    mTvSyncScreen.setBackground(getResources().getDrawable(R.drawable.pm_shape_start_sync_btn));
                                }
                                else {
                                    PMViewUtils.showCenterToast(getApplicationContext(), "已连接");
                                }
                            }
                        }
                    });

                    // One dialog instance is reused, and it is shown only if not already on
                    // screen.
                    if (!mDisconnectedTipDialog.isShowing()) {
                        mDisconnectedTipDialog.show();
                    }

                }
            });
        }

    }

}
