/*
 * Drives annotation editing on a DJContentView. setupAnnotationEditView inflates the input panel
 * once and wires its text watcher and buttons; it must run before startEdit, showSoftKeyBoard or
 * closeSoftKeyBoard, which use the views it creates. startEdit inserts a new note node, highlights
 * it, opens the keyboard and locks the screen. While the watcher is attached, each text change is
 * written into that node and reported to OnEditListener. OK keeps the node, Cancel deletes it, and
 * both close the keyboard and unlock the screen. The shared state tying these steps together is
 * mCurrEditWordNode.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.view.PMSoftKeyBoard;
import com.rentedex.cmp.downloadmanagment.R;

/**
 * 负责批注编辑的显示
 */
public class PMAnnotationViewUtils implements View.OnClickListener {

    private DJContentView mContentView;
    private LinearLayout mLLAnnotationInput;
    private PMSoftKeyBoard mSoftKeyBoard;
    private EditText mEtAnnotation;
    private TextWatcher mTwAnnotation;
    /**
     * Called on every text change and on Cancel; Cancel calls it without a null check, so it must
     * be set before the user can press Cancel.
     */
    private OnEditListener mOnEditListener;

    //当前编辑的节点名
    private String mCurrEditWordNode = "";

    public void setOnEditListener(OnEditListener l) {
        this.mOnEditListener = l;
    }

    /**
     * 初始化批注编辑视图
     *
     * @param activity     上下文，绑定布局使用
     * @param djContentView 点聚基础对象
     */
    public void setupAnnotationEditView(AppCompatActivity activity, DJContentView djContentView) {
        // Reassigned on every call even when the views already exist, so the watcher always writes
        // into the most recently supplied content view.
        this.mContentView = djContentView;
        // Inflating replaces the ViewStub in the layout, so a second lookup of the stub would
        // fail; this guard makes inflation happen only once.
        if (this.mLLAnnotationInput == null) {
            ((ViewStub) activity.findViewById(R.id.vs_annotation_input)).inflate();
            this.mSoftKeyBoard = new PMSoftKeyBoard(activity);
            this.mLLAnnotationInput = (LinearLayout) activity.findViewById(R.id.ll_annotation_input);

            this.mEtAnnotation = (EditText) activity.findViewById(R.id.et_annotation);
            this.mTwAnnotation = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String newText = s.toString();
                    // Writes only when a node is being edited and still exists in the document;
                    // otherwise the text stays in the input box only.
                    if (mContentView != null &&
                            !TextUtils.isEmpty(mCurrEditWordNode) && PMDataUtils.isExistNode(mContentView, mCurrEditWordNode)) {
                        mContentView.setValue(mCurrEditWordNode, newText);
                        mContentView.freshPDF();
                    }

                    // Notified even when the write above was skipped, so the listener can receive
                    // an empty node name.
                    if(mOnEditListener != null){
                        mOnEditListener.onEdit(mCurrEditWordNode,newText);
                    }

                }
            };


            activity.findViewById(R.id.btn_annotation_ok).setOnClickListener(this);
            activity.findViewById(R.id.btn_annotation_cancel).setOnClickListener(this);
            activity.findViewById(R.id.iv_annotation_clear).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops taps that arrive too soon after the previous one, so OK or Cancel cannot run
        // twice.
        if (PMViewUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.btn_annotation_ok) {
            closeSoftKeyBoard();
            // Clears the highlight set by startEdit; the node name is kept after OK.
            mContentView.setDrawColorNode(null);
            mContentView.check(mCurrEditWordNode, 2);
            mContentView.freshClearReadyPDF();
            mContentView.unLockScreen();
            mContentView.setCurrAction(13);
        } else if (v.getId() == R.id.btn_annotation_cancel) {
            closeSoftKeyBoard();
            // The name is saved before it is cleared so the listener receives the node that was
            // just deleted.
            String canceledNode = mCurrEditWordNode;
            mContentView.delNode(mCurrEditWordNode);
            mCurrEditWordNode = "";
            mContentView.freshClearReadyPDF();
            mContentView.unLockScreen();
            mContentView.setCurrAction(13);

            mOnEditListener.onCanceled(canceledNode);
        } else if (v.getId() == R.id.iv_annotation_clear) {
            // Clearing the box fires the watcher if it is attached, which writes the empty text
            // into the current node.
            this.mEtAnnotation.setText("");
        }
    }

    /**
     * 隐藏批注（软键盘）
     */
    public void hide() {
        // Does nothing if setup never ran, because mContentView is only set there.
        if (mContentView != null) {
            closeSoftKeyBoard();
            mCurrEditWordNode = "";
            mContentView.freshClearReadyPDF();
            mContentView.unLockScreen();
        }
    }

    /**
     * 开启批注编辑状态
     *
     * @param left   左边距
     * @param top    上边距
     * @param width  宽度
     * @param height 高度
     * @param page   当前页码
     */
    public void startEdit(int left, int top, int width, int height, int page) {
        // The node name is the decimal digits of the current epoch milliseconds, so each edit
        // started in a different millisecond gets its own node.
        mCurrEditWordNode = String.valueOf(System.currentTimeMillis());
        mContentView.insertNoteByWH(mCurrEditWordNode, 14, left, top, width, height, page);
        mContentView.setDrawColorNode(mCurrEditWordNode);
        mContentView.freshClearReadyPDF();
        // Starts the input box empty for the fresh node.
        showSoftKeyBoard("");
        // The screen stays locked until OK, Cancel or hide unlocks it.
        mContentView.lockScreen();
    }

    /**
     * 显示键盘 使用同批注输入框
     */
    public void showSoftKeyBoard(String text) {
        this.mSoftKeyBoard.popUp(this.mEtAnnotation, text);
        // Removing before adding keeps the watcher registered once, even when this is called
        // repeatedly; it is attached only after popUp returns, so edits made during popUp do not
        // reach the watcher.
        this.mEtAnnotation.removeTextChangedListener(this.mTwAnnotation);
        this.mEtAnnotation.addTextChangedListener(this.mTwAnnotation);
        this.mLLAnnotationInput.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏键盘
     */
    public void closeSoftKeyBoard() {
        // Detached first so any text change made while closing is not written into the node.
        this.mEtAnnotation.removeTextChangedListener(this.mTwAnnotation);
        this.mSoftKeyBoard.close(this.mEtAnnotation);
        this.mLLAnnotationInput.setVisibility(View.INVISIBLE);
    }

    /**
     * onEdit receives the node name and the full current text after each change; onCanceled
     * receives the name of the node Cancel deleted.
     */
    public interface OnEditListener {
        void onEdit(String node, String content);

        void onCanceled(String node);
    }
}
