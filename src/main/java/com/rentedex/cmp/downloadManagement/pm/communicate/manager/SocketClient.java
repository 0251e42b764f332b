/*
 * Maintains one TCP link to a push server. connect opens a SocketChannel, registers this terminal
 * by sending its group and code as JSON, then runs a select loop on the calling thread that passes
 * readable data to the ChannelInOutHandler until the link is shut down or drops. Outgoing messages
 * go through send, which can park a reply callback in futureCache keyed by message id. receive
 * matches incoming messages against that cache and routes type 3 and 4 pushes to the handler in
 * clientParam. The state field moves CLOSED, CONNECTING, REGISTING, NORMAL and back to CLOSED, and
 * it gates both sending and which listener callback shutDown fires.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.constant.ServerEnum;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageDown;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.MessageUp;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.Terminal;
import com.rentedex.cmp.downloadManagement.pm.communicate.handler.ChannelInOutHandler;
import com.rentedex.cmp.downloadManagement.pm.utils.PMLogUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

/**
 * socket客户端
 */

public class SocketClient {
    private static final String TAG = "SocketClient";
    /**
     * Written by connect, connected and shutDown and read by send; volatile so a change made on
     * one thread is visible to the select loop and to senders on other threads.
     */
    private volatile int state = STATE_CLOSED;
    /**
     * Starts true; connect clears it and shutDown sets it. The select loop exits once it is true,
     * and the finally block in connect reads it to avoid a second shutDown.
     */
    private volatile boolean isShutDown = true;
    private SocketChannel socketChannel;
    private ClientParam clientParam;
    /**
     * Link states in the order connect passes through them. Only REGISTING and NORMAL allow send,
     * and shutDown reports onDisconnected only from NORMAL.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_REGISTING = 2;
    public static final int STATE_NORMAL = 3;

    /**
     * Bound to the Looper of the constructing thread, so a SocketClient must be built on a thread
     * that has one; it only runs the 30-second reply timeouts.
     */
    private Handler mHandler = new Handler();

    public void setClientParam(ClientParam clientParam){
        this.clientParam = clientParam;
    }

    public ClientParam getClientParam(){
        return clientParam;
    }

    /**
     * Started by connected once registration succeeds and stopped by shutDown.
     */
    private HeartManager mHeartManager = new HeartManager(this);

    /**
     * Destroyed and nulled by shutDown, then rebuilt at the start of connect, so the same client
     * can connect again after a shutdown.
     */
    private ChannelInOutHandler channelInOutHandler = new ChannelInOutHandler(this);

    /**
     * Reply callbacks keyed by message id. An entry leaves on its matching reply in receive or
     * after 30 seconds, whichever comes first, and a timed-out callback is never invoked.
     */
    private ConcurrentMap<Long, SyncFuture<byte[]>> futureCache = new ConcurrentHashMap<>();

    /**
     * Blocks the calling thread for the whole life of the link. clientParam must already be set.
     * The latch is counted down when registration is answered and again in finally, so a waiter is
     * released even if connecting throws. isIntentionDiconnect suppresses failure callbacks to the
     * listener.
     */
    public void connect(final CountDownLatch startCountDownLatch,boolean isIntentionDiconnect){
        if(channelInOutHandler==null){
            channelInOutHandler = new ChannelInOutHandler(this);
        }
        this.isShutDown = false;
        Selector selector = null;
        try{
            if(clientParam.getConnectionListener()!=null){
                clientParam.getConnectionListener().onConnecting();
            }
            PMLogUtils.saveLogToServer("start connect "+clientParam);
            state = STATE_CONNECTING;
            selector = Selector.open();
            // The channel stays blocking for connect, so connect returns only after the handshake.
            // finishConnect then just confirms it, before the switch to non-blocking mode that
            // Selector registration requires.
            socketChannel = SocketChannel.open();
            if(socketChannel.isOpen()){
                // 设置SO_KEEPALIVE属性, 作用 确认目标地址是否可用，
		        // e.g目标IP已失效，或者对方服务已经down
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // StandardSocketOptions exists only from API 24, so older releases connect
                    // without keep-alive.
                    socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
                }
                socketChannel.connect(new InetSocketAddress(InetAddress.getByName(clientParam.getHost()), clientParam.getPort()));
                socketChannel.finishConnect();
                socketChannel.configureBlocking(false);
                // 表示接收与其他端发来的数据（并且返回数据给其他端）
                socketChannel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
                //注册
                final List<String> to = new ArrayList<>();
                // Registration goes to the address "s:s" as message type 1, the same form
                // sendUpdateAttr uses.
                to.add("s:s");
                // Set before the send below, since send refuses any state other than REGISTING or
                // NORMAL.
                state = STATE_REGISTING;
                Terminal terminal = new Terminal(clientParam.getGroup(), clientParam.getTerminalCode());
                terminal.setEvent(new String[]{ServerEnum.Event.online.name(),ServerEnum.Event.offline.name()});
                byte[] bytes = GsonUtil.toJson(terminal).getBytes(Charset.forName("utf8"));
                // The callback runs from receive when the server answers with the same message id.
                // A reply of 1 means accepted. Any other value closes the link with
                // shutDown(true), which keeps shutDown from firing a second listener callback.
                this.send(new MessageUp(1, to, bytes), new IntegerDownDataHandler() {
                    @Override
                    public byte[] handle(Integer res) {
                        if(res==1){
                            PMLogUtils.saveLogToServer("connect success "+clientParam);
                            //注册成功
                            connected();
                            if(startCountDownLatch!=null){
                                LogUtils.d(TAG,"countDown0");
                                startCountDownLatch.countDown();
                            }
                        }else{
                            PMLogUtils.saveLogToServer("connect success, regist failed "+clientParam+", ");
                            //注册失败
                            if(clientParam.getConnectionListener()!=null&&!isIntentionDiconnect){
                                clientParam.getConnectionListener().onConnectFailed();
                            }
                            if(startCountDownLatch!=null){
                                LogUtils.d(TAG,"countDown1");
                                startCountDownLatch.countDown();
                            }
                            //关闭连接（监听者已在上面得知）
                            shutDown(true);
                        }
                        return null;
                    }
                });
                // OP_WRITE is registered and a connected socket is nearly always writable, so
                // select usually returns at once; the 10 ms sleep keeps the loop from spinning.
                // Only readable keys are acted on, and each key is removed from the selected set.
                while(true){
                    if ((selector.select()) > 0 ) {
                        Set<SelectionKey> selectionKeys = selector.selectedKeys();
                        Iterator<SelectionKey> iterator = selectionKeys.iterator();
                        while (iterator.hasNext()) {
                            SelectionKey key = iterator.next();
                            if (key.isReadable()) {
                                try {
                                    // Read errors are logged and the loop continues; it ends only
                                    // through the check below.
                                    channelInOutHandler.receive(socketChannel);
                                } catch (Exception e) {
                                    LogUtils.e(TAG, e.getMessage(), e);
                                }
                            }
                            iterator.remove();
                        }
                        Thread.sleep(10L);
                    }
                    // Ends the loop after a shutDown from another thread, or once the channel is
                    // closed or no longer connected.
                    if(this.isShutDown||!isConnected()){
                        break;
                    }
                }
            }else{
                PMLogUtils.saveLogToServer("open channel failed, " + clientParam);
                if(clientParam.getConnectionListener()!=null&&!isIntentionDiconnect){
                    clientParam.getConnectionListener().onConnectFailed();
                }
            }
        }catch (Throwable th){
            // Any failure, such as an unknown host or a refused connection, is only logged here.
            // The finally block then runs shutDown, which reports by state unless the disconnect
            // was intentional.
            PMLogUtils.saveLogToServer("connect interupted "+clientParam+", with exception: "+th.getMessage());
        }finally {
            // Releases a waiter even when registration was never answered; after a successful or
            // failed answer this is a second countdown on the same latch.
            if(startCountDownLatch!=null){
                LogUtils.d(TAG,"countDown2");
                startCountDownLatch.countDown();
            }
            // A link already shut down has told its listener; shutDown reports by state, once.
            if(!this.isShutDown){
                shutDown(isIntentionDiconnect);
            }
            try{
                if(selector!=null){
                    selector.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected(){
        return socketChannel!=null&&socketChannel.isOpen()&&socketChannel.isConnected();
    }

    /**
     * Called from the registration callback once the server answers 1.
     */
    private void connected(){
        LogUtils.d(TAG, "socket client start connect");
        state = STATE_NORMAL;
        mHeartManager.startHeartbeat();
        if(clientParam.getConnectionListener()!=null){
            clientParam.getConnectionListener().onConnected();
        }
    }

    public void shutDown(){
        shutDown(false);
    }

    public void shutDown(boolean isIntentionDiconnect){
        shutDown(isIntentionDiconnect,false);
    }

    /**
     * The listener is notified based on the state held before it is reset to CLOSED at the end. A
     * second call would therefore see CLOSED and report onConnectFailed unless
     * isIntentionDiconnect is true.
     */
    public void shutDown(boolean isIntentionDiconnect,boolean clear){
        PMLogUtils.saveLogToServer("socket client shutdown "+clientParam);
        this.isShutDown = true;
        try{
            if(this.socketChannel !=null){
                this.socketChannel.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(channelInOutHandler!=null){
            channelInOutHandler.destroy();
        }
        channelInOutHandler = null;
        mHeartManager.stopHeartbeat();
        if(clientParam!=null){
            if(clear){
                LogUtils.d(TAG, "clear connect info: "+clientParam);
                // clear wipes the stored connection details before the listener is told.
                clientParam.clear();
            }
            if(clientParam.getConnectionListener()!=null&&!isIntentionDiconnect){
                // A link that reached NORMAL reports onDisconnected; one still CONNECTING or
                // REGISTING reports onConnectFailed.
                if(state==STATE_NORMAL){
                    clientParam.getConnectionListener().onDisconnected();
                }else{
                    clientParam.getConnectionListener().onConnectFailed();
                }
            }
        }
        // Reset last so the check above sees the state from before the shutdown.
        state = STATE_CLOSED;
    }

    public boolean isShutDown(){
        return isShutDown;
    }

    /**
     * The future is stored before sending, so a fast reply finds it. If the plain send throws
     * because the state forbids sending, the future stays cached until its 30-second timeout.
     */
    public long send(final MessageUp message, DownDataHandler downDataHandler){
        if (downDataHandler != null) {
            SyncFuture<byte[]> future = new SyncFuture<>();
            future.setDataHandler(downDataHandler);
            futureCache.put(message.getMsgId(), future);
            //设置请求响应超时时间，30秒
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the reply already arrived, this removal finds nothing and has no effect.
                    futureCache.remove(message.getMsgId());
                }
            }, 30000);
        }
        return send(message);
    }

    public long send(final MessageUp message) {
        // REGISTING is accepted so the registration message itself can go out. In CLOSED or
        // CONNECTING this throws instead of queueing.
        if(state == STATE_NORMAL||state==STATE_REGISTING){
            Log.d(TAG, "send msg, type="+message.getMessageType());
            return channelInOutHandler.send(socketChannel, message);
        }else{
            throw new IllegalArgumentException("连接不可用");
        }
    }

    /**
     * Sends the same registration payload as connect with attributes added; the reply is read and
     * ignored. Like any send, it needs state REGISTING or NORMAL.
     */
    public long sendUpdateAttr(Map<String, Object> attrMaps){
        final List<String> to = new ArrayList<>();
        to.add("s:s");
        Terminal terminal = new Terminal(clientParam.getGroup(), clientParam.getTerminalCode());
        terminal.setAttr(attrMaps);
        terminal.setEvent(new String[]{ServerEnum.Event.online.name(),ServerEnum.Event.offline.name()});
        byte[] bytes = GsonUtil.toJson(terminal).getBytes(Charset.forName("utf8"));
        return this.send(new MessageUp(1, to, bytes), new IntegerDownDataHandler() {
            @Override
            public byte[] handle(Integer res) {
                return null;
            }
        });
    }

    /**
     * Three routes: a reply matched by msgId in futureCache, an unmatched type 3 push that may be
     * answered, and a type 4 push, which is checked whether or not the first branch ran.
     */
    public void receive(MessageDown message){
        SyncFuture<byte[]> syncFuture = futureCache.get(message.getMsgId());
        if(syncFuture!=null){
            // Removed on first match, so a later message with the same id is treated as unmatched.
            futureCache.remove(message.getMsgId());
            DownDataHandler downDataHandler = syncFuture.getDataHandler();
            syncFuture.setData(message.getData());
            if(downDataHandler!=null){
                try{
                    if(downDataHandler instanceof PMMessageDownDataHandler){
                        // Decoding and handling here use the handler from clientParam, not the one
                        // held by the future; the future's handler only selects this branch.
                        PMMessageDownDataHandler pmMessageDownDataHandler = (PMMessageDownDataHandler) clientParam.getDownDataHandler();
                        PMMessage pmMessage = pmMessageDownDataHandler.decode(message.getData());
                        pmMessage.setMsgId(message.getMsgId());
                        pmMessage.setMsgType(message.getMessageType());
                        // The sender is kept only when it splits into exactly two parts at ':',
                        // and the part after the colon is used: "g:42" gives "42", while "a:b:c"
                        // leaves it unset.
                        if(message.getSender()!=null&&(message.getSender().split(":").length==2)){
                            pmMessage.setSender(message.getSender().split(":")[1]);
                        }
                        pmMessageDownDataHandler.handle(pmMessage);
                    }else{
                        futureCache.remove(message.getMsgId());
                        if(downDataHandler!=null){
                            downDataHandler.handle(downDataHandler.decode(message.getData()));
                        }
                    }
                }catch (Throwable throwable){
                    // Decode or handler failures are logged here and not rethrown.
                    Log.e(TAG, throwable.getMessage(), throwable);
                }
            }
        }else if(message.getMessageType()==3){
            //处理来自服务器的主动推送
            if(clientParam.getDownDataHandler()!=null&&clientParam.getDownDataHandler() instanceof PMMessageDownDataHandler){
                PMMessageDownDataHandler pmMessageDownDataHandler = (PMMessageDownDataHandler) clientParam.getDownDataHandler();
                PMMessage pmMessage = pmMessageDownDataHandler.decode(message.getData());
                pmMessage.setMsgId(message.getMsgId());
                pmMessage.setMsgType(message.getMessageType());
                if(message.getSender()!=null&&(message.getSender().split(":").length==2)){
                    pmMessage.setSender(message.getSender().split(":")[1]);
                }
                // A non-null result is sent back as type 3 with the same msgId to the original
                // sender, so the server can match the answer to its push.
                byte[] response = pmMessageDownDataHandler.handle(pmMessage);
                if(response!=null){
                    try{
                        this.send(new MessageUp(3, message.getMsgId(), Arrays.asList(new String[]{message.getSender()}), response));
                    }catch (Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        if(message.getMessageType()==4){
            //处理来自服务器的主动推送
            if(clientParam.getDownDataHandler()!=null&&clientParam.getDownDataHandler() instanceof PMMessageDownDataHandler){
                PMMessageDownDataHandler pmMessageDownDataHandler = (PMMessageDownDataHandler) clientParam.getDownDataHandler();
                PMMessage pmMessage = pmMessageDownDataHandler.decode(message.getData());
                pmMessage.setMsgId(message.getMsgId());
                pmMessage.setMsgType(message.getMessageType());
                if(message.getSender()!=null&&(message.getSender().split(":").length==2)){
                    pmMessage.setSender(message.getSender().split(":")[1]);
                }
                // Type 4 is one-way: the handler's result is discarded and nothing is sent back.
                pmMessageDownDataHandler.handle(pmMessage);
            }
        }
    }
}
