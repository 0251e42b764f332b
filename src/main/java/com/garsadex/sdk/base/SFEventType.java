/*
 * Holds only one event type, for launching an app.
 */
package com.garsadex.sdk.base;

/**
 * 主从模式事件类型
 */
public enum SFEventType {
    SFEventTypeLaunchApp
}
