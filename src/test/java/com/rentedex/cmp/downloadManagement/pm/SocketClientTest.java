package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteCallbackList;

import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.ClientParam;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMMessageDownDataHandler;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.SocketClient;
import com.rentedex.stub.MeetingSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The socket link to the meeting sync server: registration, relay, terminal events, framing. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private MeetingSyncServer server;
    private final List<Thread> workers = new CopyOnWriteArrayList<>();

    /** One terminal: its client, what its listeners got. */
    private final class Terminal implements ClientParam.ConnectionListener {
        final SocketClient client = new SocketClient();
        final BlockingQueue<PMMessage> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> states = new LinkedBlockingQueue<>();

        Terminal(String host, int port, String group, String code) throws InterruptedException {
            RemoteCallbackList<PMIMessageListener> listeners = new RemoteCallbackList<>();
            listeners.register(new PMIMessageListener.Stub() {
                @Override
                public void onReceived(PMMessage message) {
                    received.add(message);
                }
            });
            client.setClientParam(new ClientParam(host, port, group, code, this, new PMMessageDownDataHandler(listeners)));
            CountDownLatch latch = new CountDownLatch(1);
            Thread worker = new Thread(() -> client.connect(latch, false));
            workers.add(worker);
            worker.start();
            assertTrue(latch.await(5, TimeUnit.SECONDS));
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

        String nextState() throws InterruptedException {
            String state;
            do {
                state = states.poll(5, TimeUnit.SECONDS);
            } while ("connecting".equals(state));
            return state;
        }

        PMMessage next() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = MeetingSyncServer.start();
    }

    @After
    public void stop() {
        server.stop();
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }

    @Test
    public void terminalsRegisterSeeEachOtherAndExchangeMessages() throws Exception {
        Terminal a = new Terminal(server.host(), server.port(), "m1", "A");
        assertEquals("connected", a.nextState());
        Terminal b = new Terminal(server.host(), server.port(), "m1", "B");
        assertEquals("connected", b.nextState());

        PMMessage online = a.next();
        assertEquals(4, online.getMsgType());
        assertEquals("B", online.getSender());
        assertEquals("{\"event\":\"online\"}", online.getData());

        long id = a.client.send(new MessageUp(3, Collections.singletonList("t:B"), "{\"cmd\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
        PMMessage got = b.next();
        assertEquals(3, got.getMsgType());
        assertEquals(id, got.getMsgId());
        assertEquals("A", got.getSender());
        assertEquals("{\"cmd\":\"x\"}", got.getData());

        server.drop("B");
        assertEquals("disconnected", b.nextState());
        PMMessage offline = a.next();
        assertEquals("{\"event\":\"offline\"}", offline.getData());
        assertEquals("B", offline.getSender());
    }

    @Test
    public void aRefusedRegistrationFailsAndClosesTheLink() throws Exception {
        Terminal t = new Terminal(server.host(), server.port(), "", "A");
        assertEquals("failed", t.nextState());
        for (int i = 0; i < 50 && !t.client.isShutDown(); i++) {
            Thread.sleep(100);
        }
        assertTrue(t.client.isShutDown());
        assertFalse(t.client.isConnected());
        try {
            t.client.send(new MessageUp(3, Collections.singletonList("g:m1"), new byte[0]));
            throw new AssertionError("sent on a closed link");
        } catch (IllegalArgumentException expected) {
            // 连接不可用
        }
    }

    @Test
    public void framesSplitOrJoinedOnTheWireArriveWholeAndInOrder() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread script = new Thread(() -> {
            try (Socket s = peer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readInt();
                assertEquals(1, in.readInt());
                long registration = in.readLong();
                in.readFully(new byte[in.readUnsignedShort()]);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                byte[] answer = frame(1, registration, "s:s", "1");
                byte[] first = frame(3, 7, "t:P", "{\"n\":1}");
                byte[] second = frame(3, 8, "t:P", "{\"n\":2}");
                byte[] joined = new byte[answer.length + first.length + 5];
                System.arraycopy(answer, 0, joined, 0, answer.length);
                System.arraycopy(first, 0, joined, answer.length, first.length);
                System.arraycopy(second, 0, joined, answer.length + first.length, 5);
                out.write(joined);
                out.flush();
                Thread.sleep(300);
                out.write(second, 5, second.length - 5);
                out.flush();
                Thread.sleep(3000);
            } catch (Exception e) {
                // the client went away
            }
        });
        script.start();
        Terminal t = new Terminal("127.0.0.1", peer.getLocalPort(), "m1", "A");
        assertEquals("connected", t.nextState());
        assertEquals("{\"n\":1}", t.next().getData());
        PMMessage second = t.next();
        assertEquals("{\"n\":2}", second.getData());
        assertEquals(8, second.getMsgId());
        assertEquals("P", second.getSender());
        t.client.shutDown(true);
        peer.close();
    }

    private static byte[] frame(int type, long msgId, String address, String data) {
        byte[] a = address.getBytes(StandardCharsets.UTF_8);
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(18 + a.length + d.length);
        b.putInt(14 + a.length + d.length).putInt(type).putLong(msgId).putShort((short) a.length).put(a).put(d);
        return b.array();
    }
}
