/*
 * Holds the Application in a once-created instance and runs hook proxies against it. Only a proxy
 * named callApplicationOnCreate has any effect, and it is called at once with the Application as
 * its only argument.
 */
package com.garsadex.sdk.sandbox.instrument.core;

import android.app.Application;
import android.content.Context;

import com.garsadex.sdk.sandbox.proxy.method.MethodProxy;

/**
 * 沙箱的hook管理。sdk在Application创建之后才加载，所以添加 callApplicationOnCreate 的代理时
 * 立即用当前Application调用它（原方法已经执行过，不再调用）
 */
public class MobileSecurityCore {
    private static final String CALL_APPLICATION_ON_CREATE = "callApplicationOnCreate";
    private static MobileSecurityCore sInstance = null;

    private final Application mApplication;

    private MobileSecurityCore(Application application) {
        mApplication = application;
    }

    public static synchronized void init(Context context) {
        // If the application context is not an Application, the instance stays null and
        // getInstance returns null.
        if (sInstance == null && context.getApplicationContext() instanceof Application) {
            sInstance = new MobileSecurityCore((Application) context.getApplicationContext());
        }
    }

    /**
     * @return 未初始化时为null
     */
    public static synchronized MobileSecurityCore getInstance() {
        return sInstance;
    }

    public void addMethodProxy(MethodProxy proxy) {
        if (CALL_APPLICATION_ON_CREATE.equals(proxy.getMethodName())) {
            // With a null Method, the base MethodProxy.call returns null at once, so only an
            // overriding proxy does anything.
            proxy.call(null, null, mApplication);
        }
    }
}
