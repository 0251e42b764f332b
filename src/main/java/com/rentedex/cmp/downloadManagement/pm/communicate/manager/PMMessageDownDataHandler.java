/*
 * Turns a pushed body into a PMMessage holding its text and broadcasts it to the service's message
 * listeners. The returned bytes are the reply to send back, or null for none.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import android.os.RemoteCallbackList;

import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;

import java.nio.charset.Charset;

/**
 * 服务器推送的消息（类型3的应用消息、类型4的终端事件）：解成 PMMessage 并交给各消息监听；
 * 服务器（"s:s"）发来的应用消息回复"1"表示已收到
 */
public class PMMessageDownDataHandler implements DownDataHandler<PMMessage> {

    private static final byte[] RECEIVED = "1".getBytes(Charset.forName("utf8"));

    private final RemoteCallbackList<PMIMessageListener> mListeners;

    public PMMessageDownDataHandler(RemoteCallbackList<PMIMessageListener> listeners) {
        this.mListeners = listeners;
    }

    @Override
    public PMMessage decode(byte[] data) {
        PMMessage message = new PMMessage();
        // decode sets only data; msgType, msgId and sender keep their defaults of 0, 0 and null on
        // the returned object.
        message.setData(new String(data, Charset.forName("utf8")));
        return message;
    }

    @Override
    public byte[] handle(PMMessage message) {
        // The list belongs to the service, and locking it keeps two broadcasts from overlapping.
        synchronized (mListeners) {
            int n = mListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mListeners.getBroadcastItem(i).onReceived(message);
                } catch (Exception e) {
                    LogUtils.e("PMMessageDownDataHandler", e.getMessage(), e);
                }
            }
            mListeners.finishBroadcast();
        }
        // Replies "1" only when the type is 3 and the sender is "s"; any other type or sender gets
        // no reply.
        return message.getMsgType() == 3 && "s".equals(message.getSender()) ? RECEIVED : null;
    }
}
