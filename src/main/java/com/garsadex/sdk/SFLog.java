package com.garsadex.sdk;

/**
 * 日志模块的入口对象，由 SFUemSDK.getSFLog() 返回
 */
public class SFLog {

    public SFLog() {
    }
}
