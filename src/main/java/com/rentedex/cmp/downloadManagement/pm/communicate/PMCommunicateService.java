/*
 * Bound service that keeps one socket link to the shared-screen server and exposes it through a
 * binder facade handing out a connection manager and a message manager. connect stores host, port,
 * group and terminal code. connectSocket then shuts the old link, starts a worker thread running
 * SocketClient.connect and waits up to ten seconds on a latch for the registration answer. State
 * changes reach PMIConnectionListener callbacks through ConnectionCallback, and pushed messages
 * reach PMIMessageListener callbacks through PMMessageDownDataHandler. reConnect reuses the stored
 * parameters; disconnectSocket clears them.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.ClientParam;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMICommunicateFacade;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionManager;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageManager;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMMessageDownDataHandler;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.SocketClient;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 同屏通讯服务：持有到同屏服务器的socket连接，通过Binder提供连接管理和消息收发
 */
public class PMCommunicateService extends Service {

    private static final String TAG = "PMCommunicateService";
    /** How long connect waits for the registration answer. */
    private static final long REGISTER_TIMEOUT_SECONDS = 10;

    /**
     * RemoteCallbackList drops callbacks whose client process dies. The message list is shared
     * with every PMMessageDownDataHandler built in connectSocket.
     */
    private final RemoteCallbackList<PMIConnectionListener> mConnectionListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<PMIMessageListener> mMessageListeners = new RemoteCallbackList<>();
    private SocketClient mSocketClient;
    private Thread mWorker;
    private String mHost;
    private int mPort;
    private String mGroup;
    private String mTerminalCode;

    /**
     * Binder calls arrive on binder threads. connect, reConnect and the synchronized
     * disconnectSocket all lock the service object, so they never overlap.
     */
    private final PMIConnectionManager.Stub mConnectionManager = new PMIConnectionManager.Stub() {
        @Override
        public boolean connect(String host, int port, String group, String terminalCode) {
            // The lock is held for the whole connect, which can last the join wait plus the latch
            // timeout, so a parallel disconnect waits for it.
            synchronized (PMCommunicateService.this) {
                mHost = host;
                mPort = port;
                mGroup = group;
                mTerminalCode = terminalCode;
                return connectSocket();
            }
        }

        @Override
        public boolean reConnect() {
            synchronized (PMCommunicateService.this) {
                // An empty host means connect was never called or disconnect has cleared it.
                if (TextUtils.isEmpty(mHost)) {
                    return false;
                }
                // A live link is kept as it is; otherwise a fresh connect is made with the stored
                // parameters.
                return isSocketConnected() || connectSocket();
            }
        }

        @Override
        public boolean disconnect() {
            disconnectSocket();
            return true;
        }

        @Override
        public boolean isConnected() {
            return isSocketConnected();
        }

        @Override
        public String getHost() {
            return mHost;
        }

        @Override
        public int getPort() {
            return mPort;
        }

        @Override
        public String getGroup() {
            return mGroup;
        }

        @Override
        public void addConnectionListener(PMIConnectionListener listener) {
            mConnectionListeners.register(listener);
        }

        @Override
        public void removeConnectionListener(PMIConnectionListener listener) {
            mConnectionListeners.unregister(listener);
        }
    };

    private final PMIMessageManager.Stub mMessageManager = new PMIMessageManager.Stub() {
        /** To the terminal named by the message's sender field, or to the whole meeting when empty. */
        @Override
        public long sendMessage(PMMessage message) {
            // Routing address: an empty sender gives "g:" plus the group, e.g. group "m1" becomes
            // "g:m1"; a sender "a" gives "t:a".
            String to = TextUtils.isEmpty(message.getSender()) ? "g:" + mGroup : "t:" + message.getSender();
            // A null data string goes out as an empty body.
            byte[] data = message.getData() == null ? new byte[0] : message.getData().getBytes(Charset.forName("utf8"));
            try {
                // Answers the id SocketClient.send returns, or -1 when it throws.
                return mSocketClient.send(new MessageUp(message.getMsgType(), Collections.singletonList(to), data));
            } catch (Exception e) {
                LogUtils.e(TAG, "send failed: " + e.getMessage(), e);
                return -1;
            }
        }

        @Override
        public void addMessageListener(PMIMessageListener listener) {
            mMessageListeners.register(listener);
        }

        @Override
        public void removeMessageListener(PMIMessageListener listener) {
            mMessageListeners.unregister(listener);
        }
    };

    private final PMICommunicateFacade.Stub mFacade = new PMICommunicateFacade.Stub() {
        @Override
        public PMIConnectionManager getConnectionManager() {
            return mConnectionManager;
        }

        @Override
        public PMIMessageManager getMessageManager() {
            return mMessageManager;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // SocketClient makes its Handler when constructed: on this (main) thread
        mSocketClient = new SocketClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same facade, so all clients share one link and one set of listener
        // lists.
        return mFacade;
    }

    @Override
    public void onDestroy() {
        // Leaves the meeting and stops the worker before the service goes away.
        disconnectSocket();
        super.onDestroy();
    }

    private boolean isSocketConnected() {
        // Both checks must hold: connected, and not shut down.
        return mSocketClient.isConnected() && !mSocketClient.isShutDown();
    }

    /** Closes the link on purpose: no reconnect goes back to it, and its meeting is left. */
    private synchronized void disconnectSocket() {
        mHost = null;
        mGroup = null;
        mSocketClient.shutDown(true, true);
        // The worker is interrupted but not joined here; connectSocket joins any old worker before
        // starting a new one.
        if (mWorker != null) {
            mWorker.interrupt();
        }
    }

    /** Drops the old link, connects on a worker and waits for the registration answer. */
    private boolean connectSocket() {
        mSocketClient.shutDown(true);
        if (mWorker != null) {
            // the old loop must be over before the client takes a new channel
            mWorker.interrupt();
            try {
                // Waits at most two seconds; if the old loop is still running then, the new
                // connection starts anyway.
                mWorker.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the binder caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // Each connect builds a new ClientParam with a new ConnectionCallback and a new message
        // handler over the shared listener list.
        mSocketClient.setClientParam(new ClientParam(mHost, mPort, mGroup, mTerminalCode,
                new ConnectionCallback(), new PMMessageDownDataHandler(mMessageListeners)));
        // The worker passes the latch to SocketClient.connect; if it is never counted down, await
        // returns after REGISTER_TIMEOUT_SECONDS.
        final CountDownLatch latch = new CountDownLatch(1);
        mWorker = new Thread("pm-socket") {
            @Override
            public void run() {
                mSocketClient.connect(latch, false);
            }
        };
        mWorker.start();
        try {
            latch.await(REGISTER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The result is the state after the wait, so a timeout while still connecting reports
        // false.
        return isSocketConnected();
    }

    /** Hands the socket's state changes to the registered listeners. */
    private class ConnectionCallback implements ClientParam.ConnectionListener {

        @Override
        public void onConnecting() {
            broadcast(0);
        }

        @Override
        public void onConnected() {
            broadcast(1);
        }

        @Override
        public void onConnectFailed() {
            broadcast(2);
        }

        @Override
        public void onDisconnected() {
            broadcast(3);
        }

        /**
         * Event 0 means connecting, 1 connected, 2 failed; any other value means disconnected.
         */
        private void broadcast(int event) {
            // One RemoteCallbackList cannot run two broadcasts at once, so they are serialized by
            // locking the list.
            synchronized (mConnectionListeners) {
                int n = mConnectionListeners.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    PMIConnectionListener listener = mConnectionListeners.getBroadcastItem(i);
                    try {
                        if (event == 0) {
                            listener.onConnecting(SocketClient.STATE_CONNECTING);
                        } else if (event == 1) {
                            listener.onConnected();
                        } else if (event == 2) {
                            listener.onConnectFailed("");
                        } else {
                            listener.onDisconnected("");
                        }
                    } catch (Exception e) {
                        // A failing listener is logged and the remaining listeners still get the
                        // event.
                        LogUtils.e(TAG, e.getMessage(), e);
                    }
                }
                // finishBroadcast must follow every beginBroadcast, or the next broadcast cannot
                // start.
                mConnectionListeners.finishBroadcast();
            }
        }
    }
}
