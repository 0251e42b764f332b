/*
 * Holds, for one request that awaits a reply, the handler to run when the reply comes and the
 * reply data; both are set and read through plain accessors with no locking.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

/**
 * 等待回复的请求：回复到达时的处理器和数据
 */
public class SyncFuture<T> {

    private DownDataHandler mDataHandler;
    private T mData;

    public void setDataHandler(DownDataHandler dataHandler) {
        this.mDataHandler = dataHandler;
    }

    public DownDataHandler getDataHandler() {
        return mDataHandler;
    }

    public void setData(T data) {
        this.mData = data;
    }

    public T getData() {
        return mData;
    }
}
