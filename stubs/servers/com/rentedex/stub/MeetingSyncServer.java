/*
 * Stand-in for the meeting sync server: a TCP relay between the terminals of a meeting, on a free
 * 127.0.0.1 port. It speaks the app's framing (ChannelInOutHandler: int body length, int type,
 * long message id, short address length + UTF-8 address, data). A terminal registers with a
 * type-1 message (JSON {group, terminalCode, event[]}; answered "1", or "0" without group or
 * code); heartbeats (type 2) are answered; type-3 messages go to their "to" list ("g:<group>"
 * everyone else in the meeting, "t:<code>" one terminal) with the sender "t:<code>"; the
 * terminals that subscribed get type-4 {"event":"online"|"offline"} when another one comes or
 * goes. pushServerData sends a message from the server ("s:s") to a meeting.
 */
package com.rentedex.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeetingSyncServer {

    /** A registered terminal. */
    public static final class Terminal {
        public final String group;
        public final String code;
        final List<String> events = new CopyOnWriteArrayList<>();
        final Socket socket;
        final DataOutputStream out;

        Terminal(String group, String code, Socket socket, DataOutputStream out) {
            this.group = group;
            this.code = code;
            this.socket = socket;
            this.out = out;
        }
    }

    /** Every type-3 message relayed: "sender -> to: data". */
    public final List<String> relayed = new CopyOnWriteArrayList<>();

    private final ServerSocket serverSocket;
    private final Map<String, Terminal> terminals = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);

    private MeetingSyncServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static MeetingSyncServer start() throws IOException {
        final MeetingSyncServer server = new MeetingSyncServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread accept = new Thread(() -> {
            while (!server.serverSocket.isClosed()) {
                try {
                    Socket socket = server.serverSocket.accept();
                    Thread reader = new Thread(() -> server.serve(socket), "sync-terminal");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "sync-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed
        }
        for (Terminal t : terminals.values()) {
            close(t.socket);
        }
    }

    /** The terminal registered under code, or null. */
    public Terminal terminal(String code) {
        return terminals.get(code);
    }

    /** Cuts a terminal's connection, as a network failure would. */
    public void drop(String code) {
        Terminal t = terminals.get(code);
        if (t != null) {
            close(t.socket);
        }
    }

    /** Sends a message from the server to every terminal of a meeting. */
    public void pushServerData(String group, String json) {
        for (Terminal t : terminals.values()) {
            if (t.group.equals(group)) {
                write(t, 3, ids.incrementAndGet(), "s:s", json.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void serve(Socket socket) {
        Terminal self = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                int type = in.readInt();
                long msgId = in.readLong();
                byte[] address = new byte[in.readUnsignedShort()];
                in.readFully(address);
                byte[] data = new byte[length - 14 - address.length];
                in.readFully(data);
                if (type == 1) {
                    JSONObject terminal = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    String group = terminal.optString("group");
                    String code = terminal.optString("terminalCode");
                    boolean ok = !group.isEmpty() && !code.isEmpty();
                    boolean fresh = ok && self == null;
                    if (fresh) {
                        self = new Terminal(group, code, socket, out);
                        JSONArray events = terminal.optJSONArray("event");
                        for (int i = 0; events != null && i < events.length(); i++) {
                            self.events.add(events.getString(i));
                        }
                        Terminal old = terminals.put(code, self);
                        if (old != null) {
                            close(old.socket);
                        }
                    }
                    synchronized (out) {
                        frame(out, 1, msgId, "s:s", (ok ? "1" : "0").getBytes(StandardCharsets.UTF_8));
                    }
                    if (fresh) {
                        event(self, "online");
                    }
                } else if (type == 2) {
                    synchronized (out) {
                        frame(out, 2, msgId, "s:s", new byte[0]);
                    }
                } else if (type == 3 && self != null) {
                    relay(self, msgId, new String(address, StandardCharsets.UTF_8), data);
                }
            }
        } catch (Exception e) {
            // the terminal went away
        } finally {
            close(socket);
            if (self != null && terminals.remove(self.code, self)) {
                event(self, "offline");
            }
        }
    }

    private void relay(Terminal from, long msgId, String to, byte[] data) {
        relayed.add("t:" + from.code + " -> " + to + ": " + new String(data, StandardCharsets.UTF_8));
        for (String address : to.split(",")) {
            for (Terminal t : terminals.values()) {
                boolean meeting = t.group.equals(from.group) && t != from;
                if (meeting && (address.equals("g:" + from.group) || address.equals("t:" + t.code))) {
                    write(t, 3, msgId, "t:" + from.code, data);
                }
            }
        }
    }

    private void event(Terminal about, String event) {
        byte[] data = ("{\"event\":\"" + event + "\"}").getBytes(StandardCharsets.UTF_8);
        for (Terminal t : terminals.values()) {
            if (t != about && t.group.equals(about.group) && t.events.contains(event)) {
                write(t, 4, ids.incrementAndGet(), "t:" + about.code, data);
            }
        }
    }

    private void write(Terminal t, int type, long msgId, String sender, byte[] data) {
        try {
            synchronized (t.out) {
                frame(t.out, type, msgId, sender, data);
            }
        } catch (IOException e) {
            close(t.socket);
        }
    }

    private static void frame(DataOutputStream out, int type, long msgId, String address, byte[] data) throws IOException {
        byte[] a = address.getBytes(StandardCharsets.UTF_8);
        out.writeInt(14 + a.length + data.length);
        out.writeInt(type);
        out.writeLong(msgId);
        out.writeShort(a.length);
        out.write(a);
        out.write(data);
        out.flush();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed
        }
    }
}
