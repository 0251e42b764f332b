/*
 * Wraps one SocketClient as a stand-alone terminal for tests. It connects on its own worker
 * thread, queues every message its listener receives and every connection state it is told of, and
 * offers blocking reads on those queues. Tests assert on the queued states through nextState, or
 * drive the app through send, next and next(cmd); next lets the app's main looper run while it
 * waits.
 */
package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertTrue;

import android.os.RemoteCallbackList;

import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.ClientParam;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMMessageDownDataHandler;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.SocketClient;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another terminal of the meeting: the app's own SocketClient, with what it received. */
final class SyncPeer implements ClientParam.ConnectionListener {
    final SocketClient client = new SocketClient();
    final BlockingQueue<PMMessage> received = new LinkedBlockingQueue<>();
    /**
     * Holds the states in arrival order, as the strings connecting, connected, failed and
     * disconnected.
     */
    final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    final Thread worker;

    /** Connects on a worker thread; make it on the main thread. */
    SyncPeer(String host, int port, String group, String code) throws InterruptedException {
        // The down-data handler gets this list of listeners; the only listener registered here
        // adds each message to received.
        RemoteCallbackList<PMIMessageListener> listeners = new RemoteCallbackList<>();
        listeners.register(new PMIMessageListener.Stub() {
            @Override
            public void onReceived(PMMessage message) {
                received.add(message);
            }
        });
        client.setClientParam(new ClientParam(host, port, group, code, this, new PMMessageDownDataHandler(listeners)));
        // The latch is handed to connect. The constructor waits up to 30 s for the latch to reach
        // zero and fails the test if it does not.
        CountDownLatch latch = new CountDownLatch(1);
        worker = new Thread(() -> client.connect(latch, false));
        worker.start();
        assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    public void onConnecting() {
        states.add("connecting");
    }

    public void onConnected() {
        states.add("connected");
    }

    public void onConnectFailed() {
        states.add("failed");
    }

    public void onDisconnected() {
        states.add("disconnected");
    }

    /**
     * Skips every connecting entry and returns the next other state, or null when none comes
     * within 30 s.
     */
    String nextState() throws InterruptedException {
        String state;
        do {
            state = states.poll(30, TimeUnit.SECONDS);
        } while ("connecting".equals(state));
        return state;
    }

    /** The next message in 20 s; the app's main looper runs meanwhile. */
    PMMessage next() throws InterruptedException {
        // 400 rounds of a 50 ms poll give about 20 s of waiting, with idle(50) between polls; null
        // means nothing came.
        for (int i = 0; i < 400; i++) {
            PMMessage message = received.poll(50, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
            ReaderTestBase.idle(50);
        }
        return null;
    }

    /** The next app message whose cmd is cmd (others are skipped), as JSON. */
    JSONObject next(String cmd) throws Exception {
        // Messages that don't match are consumed, so a later call can't see them. Only type-3
        // messages whose data JSON has the wanted cmd count. The sender is added as _sender so
        // tests can check who sent it. When next times out and returns null, the loop ends and an
        // AssertionError is thrown.
        for (PMMessage m = next(); m != null; m = next()) {
            if (m.getMsgType() == 3 && cmd.equals(new JSONObject(m.getData()).optString("cmd"))) {
                JSONObject json = new JSONObject(m.getData());
                json.put("_sender", m.getSender());
                return json;
            }
        }
        throw new AssertionError("no " + cmd);
    }

    /**
     * Returns the id the client gave the type-3 message. The to argument is an address such as t:
     * plus a terminal code, or g: plus a group.
     */
    long send(String to, String json) {
        return client.send(new MessageUp(3, Collections.singletonList(to), json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Shuts the client down and interrupts the worker thread that ran connect.
     */
    void close() {
        client.shutDown(true);
        worker.interrupt();
    }
}
