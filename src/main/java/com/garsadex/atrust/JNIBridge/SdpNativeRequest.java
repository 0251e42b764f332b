/*
 * Starts a background handler thread and relays incoming events to NativeEventDispatcher,
 * recording that an event has arrived.
 */
package com.garsadex.atrust.JNIBridge;

import android.os.Handler;
import android.os.HandlerThread;

import com.garsadex.atrust.SdpLog.Log;

public class SdpNativeRequest {
    private static final String TAG = "SdpNativeRequest.java";
    private static HandlerThread mHandlerThread;
    private static Handler mWorkHandler;
    private static final Object mLock = new Object();

    public static void LoadLib() {
        Log.i(TAG, "LoadLib called");
        initWorkHandler();
    }

    /**
     * Each call creates and starts a new thread with its own looper-bound handler, replacing the
     * stored references.
     */
    private static void initWorkHandler () {
        Log.i(TAG, "initWorkHandler called");
        mHandlerThread = new HandlerThread("dispathThread");
        mHandlerThread.start();
        mWorkHandler = new Handler(mHandlerThread.getLooper());
    }

    public static boolean canSendEvent = false;

    /**
     * Sets canSendEvent on the first event and dispatches synchronously on the calling thread, not
     * through mWorkHandler.
     */
    public static void sdpNativeRequestEventHandler(String eventType, String eventData) {
        canSendEvent = true;
        NativeEventDispatcher.getInstance().dispatchEvent(eventType, eventData);
    }
}
