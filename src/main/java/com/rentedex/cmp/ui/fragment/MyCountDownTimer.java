/*
 * Runs the countdown on a send-code button. Each tick disables the button and shows the whole
 * seconds left; at the end it restores the text captured at construction and enables the button
 * again.
 */
package com.rentedex.cmp.ui.fragment;

import android.os.CountDownTimer;
import android.widget.Button;

/** 发送验证码按钮的倒计时：计时中按钮不可用并显示剩余秒数，结束后恢复。 */
public class MyCountDownTimer extends CountDownTimer {
    private final Button button;
    private final CharSequence label;
    /**
     * Becomes true at the first onTick, not at start().
     */
    private boolean running;

    public MyCountDownTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.label = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        running = true;
        button.setEnabled(false);
        // Integer division truncates, so 59999 ms shows "59s".
        button.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        cancel();
        running = false;
        button.setEnabled(true);
        button.setText(label);
    }

    /** 倒计时中发送按钮保持不可用 */
    public boolean isRunning() {
        return running;
    }
}
