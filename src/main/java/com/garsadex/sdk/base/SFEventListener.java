/*
 * A single callback that receives an event type and its message.
 */
package com.garsadex.sdk.base;

/**
 * 主从模式事件回调
 */
public interface SFEventListener {

    void onEvent(SFEventType eventType, SFBaseMessage message);
}
