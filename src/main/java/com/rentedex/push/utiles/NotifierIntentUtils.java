/*
 * One static, mutable raw Map shared across the app; CmpPushManager resets it to null.
 */
package com.rentedex.push.utiles;

import java.util.Map;

/** 点击推送启动应用时带来的参数，进入主页面后打开对应内容。 */
public class NotifierIntentUtils {
    public static Map mapOptions;
}
