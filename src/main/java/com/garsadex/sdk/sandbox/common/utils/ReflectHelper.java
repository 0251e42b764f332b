/*
 * Calls a static method through reflection, found by class name and method name.
 */
package com.garsadex.sdk.sandbox.common.utils;

import java.lang.reflect.Method;

/**
 * 反射工具
 */
public final class ReflectHelper {
    public static final Class<?>[] PARAM_TYPE_VOID = new Class<?>[0];

    private ReflectHelper() {
    }

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes,
                                            Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on that class itself, at any access level,
        // and setAccessible then opens them. Pass PARAM_TYPE_VOID for a method with no parameters.
        Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
