/*
 * Shows the reader activity while a sync session is running, with the window ignoring touches and
 * every key press swallowed so the reader cannot be driven by hand.
 */
package com.rentedex.cmp.downloadManagement.pm.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * 同步状态下的阅读界面
 */
public class PMDianjuReaderSyncActivity extends PMDianJuReaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 同步时窗口不接收触摸事件
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Set before super.onCreate so the flag is already true while the parent's onCreate runs.
		mSyncScreenLocked = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 同步时锁定屏幕按键,禁用所有按键（true：已处理，系统不再处理）
		return true;
	}

}
