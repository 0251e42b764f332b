/*
 * Gives the app one process-wide entry point to the background communication service. init
 * registers a hook that asks for a reconnect whenever any activity resumes. connect binds and
 * starts PMCommunicateService, and MyServiceConnection fills in the facade, the connection manager
 * and the message manager. Every other public method works through those managers and returns a
 * neutral value until they exist. MessageListener turns sync invitations into a server check and
 * then opens the shared file. destroy disconnects, unbinds, and after a short wait clears the
 * managers and stops the service.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.rentedex.cmp.common.base.BaseApplication;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.constant.Constants;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMICommunicateFacade;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIConnectionManager;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageListener;
import com.rentedex.cmp.downloadManagement.pm.communicate.manager.PMIMessageManager;
import com.rentedex.cmp.downloadManagement.pm.model.CommunicateData;
import com.rentedex.cmp.downloadManagement.pm.utils.PMCommunicateReConnectUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMCommunicateUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMLogUtils;
import com.rentedex.cmp.downloadManagement.pm.utils.PMOpenFileUtils;
import com.rentedex.cmp.lib_http.handler.CMPCheckSuccessStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;

import org.json.JSONObject;

public class PMCommunicateClient {

    private static final String TAG = "PMCommunicateClient";

    private PMCommunicateClient() {
    }

    /**
     * Lazy holder idiom: the instance is created the first time getInstance touches the holder
     * class, and the JVM's class initialisation makes that creation happen once.
     */
    public static final PMCommunicateClient getInstance() {
        return PMCommunicateClientHolder.sInstance;
    }

    private static class PMCommunicateClientHolder {
        private static PMCommunicateClient sInstance = new PMCommunicateClient();
    }

    /**
     * Created on the first bind and reused; it is set back to null when binding throws or after
     * unbinding, which lets destroy know whether there is anything to unbind.
     */
    private ServiceConnection mServiceConnection = null;

    /**
     * Volatile because the wait loops in connect and destroy poll this field from their own
     * threads while the binder callback writes it.
     */
    private volatile PMICommunicateFacade mCommunicateFacade;

    private volatile PMIConnectionManager mConnectionManager;

    private PMIMessageManager mMessageManager;

    /**
     * Must be set by init before connect or destroy, which use it to start, bind, unbind and stop
     * the service.
     */
    private Context mContext;

    private ConnectionListener mConnectionListener;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Before the service is bound mConnectionManager is null, and the resulting
     * NullPointerException is caught here, so callers get an empty string instead. getPort and
     * getGroup behave the same way with 0 and "".
     */
    public String getHost() {
        try {
            return mConnectionManager.getHost();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public int getPort() {
        try {
            return mConnectionManager.getPort();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    public String getGroup() {
        try {
            return mConnectionManager.getGroup();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * A repeated call only replaces mContext; the null check keeps the lifecycle callbacks from
     * being registered twice.
     */
    public void init(Context context) {
        mContext = context;
        if (mActivityLifecycleCallbacks == null) {
            mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Every resumed activity triggers a reconnect attempt, and the binder call
                    // runs on the cached pool rather than on the main thread.
                    Constants.CACHED_THREAD_POOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            PMCommunicateClient.getInstance().reConnect();
                        }
                    });
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            BaseApplication.getInstance().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    /**
     * startService makes the service a started one, so it keeps running after unbindService until
     * destroy calls stopService.
     */
    private void bindService() {
        Intent intent = new Intent(mContext, PMCommunicateService.class);
        mContext.startService(intent);
        if (mServiceConnection == null) {
            mServiceConnection = new MyServiceConnection();
        }
        try {
            // Binding completes asynchronously in MyServiceConnection.onServiceConnected; the
            // managers are still null when this call returns.
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            mServiceConnection = null;
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns false when the service is not yet bound or when the remote call throws.
     */
    public boolean reConnect() {
        if (mConnectionManager != null) {
            try {
                return mConnectionManager.reConnect();
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * When the service is not bound yet, a background thread polls for the binding before
     * connecting, so this method never blocks its caller.
     */
    public void connect(final String host, final int port, final String group) {
        if (mCommunicateFacade != null) {
            connectInner(host, port, group);
        } else {
            bindService();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // 等待服务绑定完成
                    int count = 0;
                    // Count runs from 0 to 4, so there are at most five 500 ms sleeps (about 2.5
                    // s) before giving up and connecting anyway.
                    while (count <= 4 && mCommunicateFacade == null) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        count++;
                    }
                    // If binding still has not finished, mConnectionManager is null and
                    // connectInner skips the connect call.
                    connectInner(host, port, group);
                }
            }.start();
        }
    }

    private void connectInner(final String host, final int port, final String group) {
        try {
            if (mConnectionManager != null) {
                // The terminal code identifies this device to the server alongside host, port and
                // group.
                final String myTerminalCode = PMCommunicateUtils.getMyTerminalCode(mContext);
                mConnectionManager.connect(host, port, group, myTerminalCode);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }

        // Runs after the connect attempt whatever its outcome, and only once the service has
        // attached mConnectionListener.
        try {
            if (mConnectionListener != null) {
                mConnectionListener.onConnectFailed("");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        try {
            if (mConnectionManager != null) {
                return mConnectionManager.isConnected();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the remote disconnect result, or false when unbound or when the call throws.
     */
    public boolean disconnected() {
        try {
            if (mConnectionManager != null) {
                return mConnectionManager.disconnect();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Steps run in order: disconnect while the managers still exist, unbind, then clear the
     * managers and stop the service on a background thread.
     */
    public void destroy() {
        try {
            disconnected();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        // Unbound once: before a bind, after a failed one or a second time there is nothing to unbind.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // 等待服务断开
                    int count = 0;
                    // Polls up to five times at 500 ms for the facade to be cleared, so the wait
                    // lasts at most about 2.5 s.
                    while (count <= 4 && mCommunicateFacade != null) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        count++;
                    }
                    // Clears the managers here even if onServiceDisconnected never ran during the
                    // wait.
                    destroyManager();
                    // Needed because bindService also started the service, and unbinding alone
                    // does not stop a started service.
                    mContext.stopService(new Intent(mContext, PMCommunicateService.class));
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            }
        }.start();
    }

    /**
     * The manager returns a message id; only a positive id counts as sent. Zero, a negative id, no
     * message manager or an exception all give false.
     */
    public boolean sendMessage(PMMessage message) {
        try {
            if (mMessageManager != null) {
                long id = mMessageManager.sendMessage(message);
                // For example, an id of 17 returns true and an id of 0 returns false.
                return id > 0;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    public void addConnectionListener(PMIConnectionListener listener) {
        try {
            if (mConnectionManager != null) {
                mConnectionManager.addConnectionListener(listener);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void removeConnectionListener(PMIConnectionListener listener) {
        try {
            if (mConnectionManager != null) {
                mConnectionManager.removeConnectionListener(listener);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void addMessageListener(PMIMessageListener listener) {
        try {
            if (mMessageManager != null) {
                mMessageManager.addMessageListener(listener);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    public void removeMessageListener(PMIMessageListener listener) {
        try {
            if (mMessageManager != null) {
                mMessageManager.removeMessageListener(listener);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Called both from destroy and when the service connection drops, so it must tolerate managers
     * that are already null.
     */
    private void destroyManager() {
        // Cleared first so the polling loop in destroy can end as early as possible.
        mCommunicateFacade = null;
        try {
            if (mConnectionManager != null) {
                mConnectionManager.removeConnectionListener(mConnectionListener);
            }
            if (mMessageManager != null) {
                mMessageManager.removeMessageListener(mMessageListener);
            }
            // These assignments sit after the listener removals in the same try, so the managers
            // stay non-null if a removal throws.
            mConnectionManager = null;
            mMessageManager = null;
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        stopReConnect();
    }

    /**
     * Keeps reconnection tied to link state: a completed connection stops the retry loop and a
     * lost connection starts it.
     */
    class ConnectionListener extends PMIConnectionListener.Stub {

        @Override
        public void onConnecting(int status) throws RemoteException {

        }

        @Override
        public void onConnected() throws RemoteException {
            stopReConnect();
        }

        @Override
        public void onConnectFailed(String params) throws RemoteException {

        }

        @Override
        public void onDisconnected(String params) throws RemoteException {
            tryReconnect();
        }
    }

    /**
     * Creates the retry helper on first use with a callback that ignores the result; each later
     * call restarts retrying on the same helper.
     */
    public void tryReconnect() {
        if (mCommunicateReConnectUtils == null) {
            mCommunicateReConnectUtils = new PMCommunicateReConnectUtils(new PMCommunicateReConnectUtils.OnRetryConnectListener() {
                @Override
                public void onRetryConnected(boolean isSuccess) {

                }
            });
        }
        mCommunicateReConnectUtils.retryConnect();
    }

    private PMCommunicateReConnectUtils mCommunicateReConnectUtils;

    public void stopReConnect() {
        if (mCommunicateReConnectUtils != null) {
            mCommunicateReConnectUtils.stopRectryConnect();
        }
    }

    /**
     * Handles only an incoming sync invitation, and only while no sync is running; every other
     * message is ignored here.
     */
    class MessageListener extends PMIMessageListener.Stub {

        @Override
        public void onReceived(PMMessage message) throws RemoteException {
            try {
                // Only messages of type 3 carry the JSON payload that is parsed below.
                if (message.getMsgType() == 3) {
                    JSONObject dataJSON = new JSONObject(message.getData());
                    CommunicateData data = PMCommunicateUtils.parseData(dataJSON);
                    if (PMCommunicateUtils.isGlobalData(dataJSON)) {
                        LogUtils.d("recv data: " + data);
                        // An invitation that arrives while a sync is already in progress is
                        // dropped.
                        if (!PMCommunicateUtils.getInstance().isSyncing()) {
                            if (CommunicateData.CMD_INVITE_SYNC.equals(data.getCmd())) {
                                // 收到同步的邀请信息
                                if (data.getOfp() != null && data.getOfp().length() > 0) {
                                    // An empty or missing file-parameter string means there is
                                    // nothing to open, so the server is not asked.
                                    checkFreeShareScreenNum(message.getSender(), data.getUser(), data.getOrien(), data.getOfp());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(e.getMessage(), e);
            }
        }
    }

    private MessageListener mMessageListener;

    /**
     * Asks the server for the number of free share-screen slots. A file is opened only when the
     * answer allows it; otherwise the raw response is logged to the server.
     */
    private void checkFreeShareScreenNum(final String presiderId, final String presiderName, final int orientation, final String fileParamsJson) {
        String url = "/rentedex/rest/paperlessMeetingResource/getFreeShareScreenNum";
        OkHttpRequestUtil.getAsync(M3UrlUtile.getRequestM3Path(url), new CMPCheckSuccessStringHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    int code = result.optInt("code");
                    if (code == 0) {
                        int data = result.optInt("data");
                        // For example, a response of {"code":0,"data":2} opens the file, while
                        // {"code":0,"data":0} or any non-zero code falls through to the log call.
                        if (data > 0) {
                            PMCommunicateUtils.getInstance().setPresiderId(presiderId);
                            PMCommunicateUtils.getInstance().setPresiderName(presiderName);
                            JSONObject fileParams = new JSONObject(fileParamsJson);
                            // The flag and orientation are added to the invitation's own file
                            // parameters before PMOpenFileUtils.open receives them.
                            fileParams.put("syncLocked", true);
                            fileParams.put("orientation", orientation);
                            PMOpenFileUtils.open(mContext, fileParams);
                            return;
                        }
                    }

                    // Reached for a non-zero code or a slot count of zero or less; a JSON parse
                    // error skips this line and goes to the catch.
                    PMLogUtils.saveLogToServer(String.format("rest api getFreeShareScreenNum, result: %s", response));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onError(JSONObject error) {
                PMLogUtils.saveLogToServer(String.format("request rest api getFreeShareScreenNum failed."));
                LogUtils.e(error.toString());
            }
        });
    }

    /**
     * Fills the volatile facade and manager fields that the wait loops in connect and destroy
     * poll.
     */
    class MyServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mCommunicateFacade = PMICommunicateFacade.Stub.asInterface(service);
                mConnectionManager = mCommunicateFacade.getConnectionManager();
                if (mConnectionManager != null) {
                    // The same listener objects are reused across rebinds, so destroyManager
                    // removes exactly the instances that were added.
                    if (mConnectionListener == null) {
                        mConnectionListener = new ConnectionListener();
                    }
                    mConnectionManager.addConnectionListener(mConnectionListener);
                }
                mMessageManager = mCommunicateFacade.getMessageManager();
                if (mMessageManager != null) {
                    if (mMessageListener == null) {
                        mMessageListener = new MessageListener();
                    }
                    mMessageManager.addMessageListener(mMessageListener);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The managers are dropped and retries stop when the service connection is lost.
            destroyManager();
        }
    }
}
