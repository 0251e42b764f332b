/*
 * While started, sends an empty type-2 message to "s:s" every ten seconds, with the first one ten
 * seconds after start. A failed send shuts the client down.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 心跳：注册成功后每隔一段时间向服务器发送类型2的消息；发送失败则断开连接
 */
public class HeartManager {

    public static final int TYPE_HEART = 2;
    public static final long INTERVAL_SECONDS = 10;

    /**
     * One static thread serves every instance, so the tasks run one after another and a slow send
     * delays the others.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    private final SocketClient mSocketClient;
    private ScheduledFuture<?> mTask;

    public HeartManager(SocketClient socketClient) {
        this.mSocketClient = socketClient;
    }

    public synchronized void startHeartbeat() {
        // Cancels any earlier task first, so a restart never leaves two heartbeats running.
        stopHeartbeat();
        // With a fixed delay, each wait counts from the end of the previous run.
        mTask = TIMER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                long id;
                try {
                    id = mSocketClient.send(new MessageUp(TYPE_HEART, Collections.singletonList("s:s"), new byte[0]));
                } catch (Exception e) {
                    id = -1;
                }
                // A failure is either a -1 from send or an exception, both mapped to -1 above.
                if (id < 0) {
                    mSocketClient.shutDown();
                }
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stopHeartbeat() {
        if (mTask != null) {
            // false lets a send already running finish.
            mTask.cancel(false);
            mTask = null;
        }
    }
}
