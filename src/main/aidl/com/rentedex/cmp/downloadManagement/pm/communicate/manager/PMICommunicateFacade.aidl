package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionManager;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageManager;

interface PMICommunicateFacade {
    PMIConnectionManager getConnectionManager();
    PMIMessageManager getMessageManager();
}
