package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

interface PMIConnectionListener {
    void onConnecting(int status);
    void onConnected();
    void onConnectFailed(String reason);
    void onDisconnected(String reason);
}
