/*
 * Base hook proxy whose call invokes the given Method on the receiver with the arguments. The base
 * name is empty, so it matches no hook name.
 */
package com.garsadex.sdk.sandbox.proxy.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 被hook方法的代理，getMethodName 是被hook的方法名；call 默认调用原方法（method为null时没有原方法可调）
 */
public class MethodProxy {

    public Object call(Object obj, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A throw inside the target reaches callers as a RuntimeException whose cause is an
            // InvocationTargetException.
            throw new RuntimeException(e);
        }
    }

    public String getMethodName() {
        return "";
    }
}
