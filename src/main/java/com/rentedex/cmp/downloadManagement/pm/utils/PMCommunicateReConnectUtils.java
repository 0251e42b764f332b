/*
 * Retries the shared client's reConnect every 2 seconds until it succeeds or 15 attempts fail,
 * then reports the result once to the listener. retryConnect schedules a fixed-delay task, and
 * each run counts its attempt under the instance lock. When retrying is over, the run cancels
 * itself through stopRectryConnect and then calls back outside the lock. Calling stopRectryConnect
 * from outside ends retrying with no callback.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 断线重连：每隔一段时间重连一次，连上或次数用完后回调结果
 */
public class PMCommunicateReConnectUtils {

    public static final long RETRY_INTERVAL_MILLIS = 2000;
    public static final int MAX_RETRY_TIMES = 15;

    /**
     * Static, so the attempts of every instance share one thread and run one after another.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    private final OnRetryConnectListener mListener;
    private ScheduledFuture<?> mTask;
    private int mTimes;

    public PMCommunicateReConnectUtils(OnRetryConnectListener listener) {
        this.mListener = listener;
    }

    /** Starts retrying unless a retry is already running. */
    public synchronized void retryConnect() {
        if (mTask != null) {
            return;
        }
        mTimes = 0;
        mTask = TIMER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                boolean connected = PMCommunicateClient.getInstance().reConnect();
                synchronized (PMCommunicateReConnectUtils.this) {
                    mTimes++;
                    // Failed attempts 1 to 14 return and wait for the next run; the 15th failure,
                    // or any success, falls through to stop and report.
                    if (!connected && mTimes < MAX_RETRY_TIMES) {
                        return;
                    }
                    stopRectryConnect();
                }
                if (mListener != null) {
                    mListener.onRetryConnected(connected);
                }
            }
        }, RETRY_INTERVAL_MILLIS, RETRY_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopRectryConnect() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
    }

    public interface OnRetryConnectListener {
        void onRetryConnected(boolean isSuccess);
    }
}
