package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;

interface PMIMessageManager {
    long sendMessage(in PMMessage message);
    void addMessageListener(PMIMessageListener listener);
    void removeMessageListener(PMIMessageListener listener);
}
