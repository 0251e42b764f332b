package com.rentedex.cmp.downloadManagement.pm.communicate.common.constant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同屏通讯的常量
 */
public class Constants {

    /** Background work of the reader and the sync client (reconnects, font copies, cleanup). */
    public static final ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();
}
