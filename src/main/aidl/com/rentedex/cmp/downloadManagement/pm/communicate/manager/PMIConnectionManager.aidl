package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionListener;

interface PMIConnectionManager {
    boolean connect(String host, int port, String group, String terminalCode);
    boolean reConnect();
    boolean disconnect();
    boolean isConnected();
    String getHost();
    int getPort();
    String getGroup();
    void addConnectionListener(PMIConnectionListener listener);
    void removeConnectionListener(PMIConnectionListener listener);
}
