/*
 * Exercises the app's SocketClient against a local meeting sync server stub and against
 * hand-scripted loopback sockets. Each test builds its clients through SyncPeer, which records
 * connection states and received messages in queues, and then asserts the order in which they
 * arrived. The cases are: two terminals registering in one group and relaying a message, a refused
 * registration, and a refused TCP connection that must not leave file descriptors behind. A last
 * case sends a byte stream whose frames are split and joined across writes. A fresh server is
 * started before every test and stopped after it, so no link carries over from one test to the
 * next.
 */
package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.stub.MeetingSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The socket link to the meeting sync server: registration, relay, terminal events, framing. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private MeetingSyncServer server;

    @Before
    public void startServer() throws IOException {
        server = MeetingSyncServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void terminalsRegisterSeeEachOtherAndExchangeMessages() throws Exception {
        SyncPeer a = new SyncPeer(server.host(), server.port(), "m1", "A");
        assertEquals("connected", a.nextState());
        SyncPeer b = new SyncPeer(server.host(), server.port(), "m1", "B");
        assertEquals("connected", b.nextState());

        // B registered after A, so the first thing A receives is the server's type-4 presence
        // event, with B as the sender and an online event as its data.
        PMMessage online = a.next();
        assertEquals(4, online.getMsgType());
        assertEquals("B", online.getSender());
        assertEquals("{\"event\":\"online\"}", online.getData());

        // send returns the message id it put into the frame, and the copy relayed to B must carry
        // that same id with A as the sender. The address is t: followed by a terminal code.
        long id = a.client.send(new MessageUp(3, Collections.singletonList("t:B"), "{\"cmd\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
        PMMessage got = b.next();
        assertEquals(3, got.getMsgType());
        assertEquals(id, got.getMsgId());
        assertEquals("A", got.getSender());
        assertEquals("{\"cmd\":\"x\"}", got.getData());

        // After the server drops B, B must report disconnected once. Joining its worker and then
        // finding the state queue empty shows that nothing followed, neither a retry nor a failed
        // state. Meanwhile A is told that B went offline.
        server.drop("B");
        assertEquals("disconnected", b.nextState());
        b.worker.join(30000);
        assertNull(b.states.poll());
        PMMessage offline = a.next();
        assertEquals("{\"event\":\"offline\"}", offline.getData());
        assertEquals("B", offline.getSender());
    }

    @Test
    public void aRefusedRegistrationFailsAndClosesTheLink() throws Exception {
        // An empty group makes the server refuse the registration, so the client must report
        // failed, end its worker and be left shut down and unconnected.
        SyncPeer t = new SyncPeer(server.host(), server.port(), "", "A");
        assertEquals("failed", t.nextState());
        t.worker.join(30000);
        assertNull(t.states.poll());
        assertTrue(t.client.isShutDown());
        assertFalse(t.client.isConnected());
        try {
            // Sending after that shutdown must throw IllegalArgumentException instead of writing.
            t.client.send(new MessageUp(3, Collections.singletonList("g:m1"), new byte[0]));
            throw new AssertionError("sent on a closed link");
        } catch (IllegalArgumentException expected) {
            // 连接不可用
        }
    }

    @Test
    public void aRefusedConnectionFailsOnceAndKeepsNoDescriptor() throws Exception {
        // Binding port 0 and closing the socket at once gives a loopback port with nothing
        // listening, so every connect to it is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // Counts this process's open descriptors through Linux /proc before ten refused attempts,
        // each of which must report failed once and then stop. The count may grow by fewer than
        // five, so keeping one socket per attempt, ten in all, would fail the check.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            SyncPeer t = new SyncPeer("127.0.0.1", port, "m1", "A");
            assertEquals("failed", t.nextState());
            t.worker.join(30000);
            assertNull(t.states.poll());
        }
        assertTrue(new File("/proc/self/fd").list().length < before + 5);
    }

    @Test
    public void framesSplitOrJoinedOnTheWireArriveWholeAndInOrder() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread script = new Thread(() -> {
            try (Socket s = peer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Reads the client's registration header: the length, a type that must be 1, the
                // registration id, and the address bytes that follow their unsigned short length.
                in.readInt();
                assertEquals(1, in.readInt());
                long registration = in.readLong();
                in.readFully(new byte[in.readUnsignedShort()]);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // The answer is a type-1 frame carrying the same registration id; the test then
                // expects the client to report connected.
                byte[] answer = frame(1, registration, "s:s", "1");
                byte[] first = frame(3, 7, "t:P", "{\"n\":1}");
                byte[] second = frame(3, 8, "t:P", "{\"n\":2}");
                // One write holds the whole answer, the whole first frame and the first 5 bytes of
                // the second frame, which are its 4-byte length and one byte of its type. The rest
                // of the second frame follows 300 ms later. The client must buffer the partial
                // header and still deliver both messages whole and in order.
                byte[] joined = new byte[answer.length + first.length + 5];
                System.arraycopy(answer, 0, joined, 0, answer.length);
                System.arraycopy(first, 0, joined, answer.length, first.length);
                System.arraycopy(second, 0, joined, answer.length + first.length, 5);
                out.write(joined);
                out.flush();
                Thread.sleep(300);
                out.write(second, 5, second.length - 5);
                out.flush();
                // Keeps the socket open long enough for the client to read both messages before
                // this side closes it.
                Thread.sleep(3000);
            } catch (Exception e) {
                // the client went away
            }
        });
        script.start();
        SyncPeer t = new SyncPeer("127.0.0.1", peer.getLocalPort(), "m1", "A");
        assertEquals("connected", t.nextState());
        assertEquals("{\"n\":1}", t.next().getData());
        PMMessage second = t.next();
        assertEquals("{\"n\":2}", second.getData());
        assertEquals(8, second.getMsgId());
        assertEquals("P", second.getSender());
        // Shuts the client down before closing the listening socket. The script thread ends on its
        // own once its sleep runs out or the client goes away.
        t.client.shutDown(true);
        peer.close();
    }

    /**
     * Builds a frame in the layout the tests write to the client, big-endian as ByteBuffer is by
     * default. It starts with a 4-byte length that counts everything after itself. Then come an
     * int type, a long message id, a short address length, the address and the data. For type 3,
     * id 7, address t:P (3 bytes) and 7 bytes of data, the length field is 14 + 3 + 7 = 24 and the
     * array is 28 bytes.
     */
    private static byte[] frame(int type, long msgId, String address, String data) {
        byte[] a = address.getBytes(StandardCharsets.UTF_8);
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(18 + a.length + d.length);
        b.putInt(14 + a.length + d.length).putInt(type).putLong(msgId).putShort((short) a.length).put(a).put(d);
        return b.array();
    }
}
