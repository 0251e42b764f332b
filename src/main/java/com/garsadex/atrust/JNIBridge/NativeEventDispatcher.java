/*
 * Fans events out to registered listeners, each receiving an event type and its data as strings. A
 * single shared instance keeps a duplicate-free listener list guarded by its own monitor.
 */
package com.garsadex.atrust.JNIBridge;

import com.garsadex.atrust.SdpLog.Log;

import java.util.ArrayList;

/**
 * native侧传递过来的事件会传递这个类，然后转发给需要监听这个事件的类的回调中
 */
public class NativeEventDispatcher {
    private static class NativeEventDispatcherHolder {
        final static NativeEventDispatcher instance = new NativeEventDispatcher();
    }

    public static NativeEventDispatcher getInstance() {
        return NativeEventDispatcherHolder.instance;
    }

    /**
     * 事件接收者
     */
    public interface NativeEventListener {
        void onEvent(String eventType, String eventData);
    }

    /**
     * Guarded by this instance's monitor; addListener, removeListener and the snapshot in
     * dispatchEvent all synchronize on it.
     */
    private final ArrayList<NativeEventDispatcher.NativeEventListener> listeners = new ArrayList();;

    private NativeEventDispatcher() {

    }

    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public synchronized void addListener(NativeEventDispatcher.NativeEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NativeEventDispatcher.NativeEventListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(String eventType, String eventData) {
        NativeEventDispatcher.NativeEventListener[] listenerArray;
        // Copies the listeners under the lock and calls them after releasing it, so a callback may
        // add or remove listeners without changing the current delivery.
        synchronized(this) {
           if (listeners.isEmpty()) {
                Log.i("NativeEventDispatcher", "listeners is Empty");
                return;
           }

           int size = listeners.size();
           listenerArray = new NativeEventDispatcher.NativeEventListener[size];
           listeners.toArray(listenerArray);
        }

        // Runs on the caller's thread in registration order; an exception from one listener stops
        // delivery to those after it.
        for (int i = 0; i < listenerArray.length; ++i) {
            listenerArray[i].onEvent(eventType, eventData);
        }
    }
}
