package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;

interface PMIMessageListener {
    void onReceived(in PMMessage message);
}
