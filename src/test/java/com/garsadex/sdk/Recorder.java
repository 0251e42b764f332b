package com.garsadex.sdk;

import static org.junit.Assert.assertNotNull;

import com.garsadex.atrust.JNIBridge.NativeEventDispatcher;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.stub.GatewayServer;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the app's auth listener and a native-event listener, recording each callback as a
 * line ("success", "failed 1101", "progress AUTH_TYPE_SMS", "event onlineStateChanged offline").
 */
final class Recorder implements SFAuthResultListener, NativeEventDispatcher.NativeEventListener {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    volatile SFBaseMessage last;

    /** Initialises the SDK as the app does and makes this the app's auth listener. */
    static Recorder start() {
        SFUemSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), SFSDKMode.MODE_VPN, 10,
                new HashMap<>());
        Recorder recorder = new Recorder();
        SFUemSDK.getInstance().setAuthResultListener(recorder);
        return recorder;
    }

    /** A password login that must succeed. */
    void login(GatewayServer gateway, String user, String password) throws InterruptedException {
        SFMobileSecuritySDK.getInstance().startPasswordAuth(gateway.url(), user, password);
        expect("success");
    }

    @Override
    public void onAuthSuccess(SFBaseMessage message) {
        add("success", message);
    }

    @Override
    public void onAuthFailed(SFBaseMessage message) {
        add("failed " + message.mErrCode, message);
    }

    @Override
    public void onAuthProgress(SFAuthType nextAuthType, SFBaseMessage message) {
        add("progress " + nextAuthType, message);
    }

    @Override
    public void onEvent(String eventType, String eventData) {
        add("event " + eventType + " " + eventData, null);
    }

    void add(String event, SFBaseMessage message) {
        if (message != null) {
            last = message;
        }
        events.add(event);
    }

    /** Waits for the given event, skipping others. */
    void expect(String event) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (String e; !event.equals(e = events.poll(10, TimeUnit.SECONDS)); seen.append(e).append("; ")) {
            assertNotNull("no \"" + event + "\" within 10 s, saw: " + seen, e);
        }
    }
}
