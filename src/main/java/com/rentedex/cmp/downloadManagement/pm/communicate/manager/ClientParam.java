/*
 * Settings for one SocketClient connection: server host and port, group and terminal code, the
 * connection-state listener and the pushed-data handler. The service builds a new one for every
 * connect. After construction, only clear changes it.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

/**
 * 连接参数：服务器地址、会议（组）、终端标识、连接监听和推送处理器
 */
public class ClientParam {

    private String host;
    private int port;
    private String group;
    private String terminalCode;
    private ConnectionListener connectionListener;
    /**
     * Raw type: each value goes from decode to handle of the same handler.
     */
    private DownDataHandler downDataHandler;

    public ClientParam(String host, int port, String group, String terminalCode,
                       ConnectionListener connectionListener, DownDataHandler downDataHandler) {
        this.host = host;
        this.port = port;
        this.group = group;
        this.terminalCode = terminalCode;
        this.connectionListener = connectionListener;
        this.downDataHandler = downDataHandler;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getGroup() {
        return group;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public DownDataHandler getDownDataHandler() {
        return downDataHandler;
    }

    /** Forgets the server and the meeting, so no reconnect goes back to them. */
    public void clear() {
        // Port becomes 0; terminal code, listener and handler stay set.
        host = null;
        port = 0;
        group = null;
    }

    @Override
    public String toString() {
        // For logging; it leaves out the two callbacks.
        return "ClientParam{" + host + ":" + port + ", group=" + group + ", terminal=" + terminalCode + "}";
    }

    /** The socket's connection state changes. */
    public interface ConnectionListener {
        void onConnecting();

        void onConnected();

        void onConnectFailed();

        void onDisconnected();
    }
}
