/*
 * The Gson target for the saved login-style JSON. Fields are filled by name and stay null or 0
 * when the JSON lacks them. Only getters are exposed.
 */
package com.rentedex.cmp.manager.bg;

/** 服务器设定的登录页样式。 */
public class LoginStyle {
    /** 背景图：{"pad":{"宽*高":路径},"phone":{...}} */
    private String loginBg;
    /** 遮罩透明度 0-100 */
    private float maskAlpha;
    private String maskColor;
    /** 状态栏文字："white" 为浅色 */
    private String statusType;

    public String getLoginBg() {
        return loginBg;
    }

    public float getMaskAlpha() {
        return maskAlpha;
    }

    public String getMaskColor() {
        return maskColor;
    }

    public String getStatusType() {
        return statusType;
    }
}
