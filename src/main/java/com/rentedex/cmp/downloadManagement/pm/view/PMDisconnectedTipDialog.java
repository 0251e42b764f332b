/*
 * Non-cancelable countdown shown while the connection is down. show() starts mTick, which reruns
 * once a second on the main looper and updates the text. It stops when PMCommunicateClient reports
 * connected or the count runs out. The dialog then dismisses itself and tells the listener whether
 * the link is back. dismiss() removes any pending tick, so closing the dialog another way ends the
 * countdown without a callback.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateClient;
import com.rentedex.cmp.downloadmanagment.R;

/**
 * 同屏中断线的提示：倒计时等待重连，计时结束时告知是否已连上
 */
public class PMDisconnectedTipDialog extends Dialog {

    /** Seconds the dialog waits for the connection to come back. */
    public static final int WAIT_SECONDS = 30;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextView mTvContent;
    private OnConfirmDialogListener mListener;
    /**
     * Set to WAIT_SECONDS on show. The text shows 30, 29 … 1, and the tick after 1 ends the wait
     * about 30 seconds after show.
     */
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The connection is read again for the callback, so the result can be true even when
            // the countdown ran out.
            if (mSecondsLeft <= 0 || PMCommunicateClient.getInstance().isConnected()) {
                boolean connected = PMCommunicateClient.getInstance().isConnected();
                dismiss();
                if (mListener != null) {
                    mListener.onTimeCompleted(connected);
                }
                return;
            }
            mTvContent.setText(getContext().getString(R.string.pm_disconnected_tip, mSecondsLeft));
            mSecondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };

    public PMDisconnectedTipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pm_dialog_disconnected);
        setCancelable(false);
        mTvContent = (TextView) findViewById(R.id.tv_content);
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        mSecondsLeft = WAIT_SECONDS;
        // Removing first means a second show() restarts the count instead of running two tick
        // chains at once.
        mHandler.removeCallbacks(mTick);
        mTick.run();
    }

    @Override
    public void dismiss() {
        // Without this, a tick already posted could run after dismissal and call the listener.
        mHandler.removeCallbacks(mTick);
        super.dismiss();
    }

    public interface OnConfirmDialogListener {
        void onTimeCompleted(boolean connected);
    }
}
