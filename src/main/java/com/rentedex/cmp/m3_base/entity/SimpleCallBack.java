/*
 * A result callback with no data, for cases where only success or failure matters.
 */
package com.rentedex.cmp.m3_base.entity;

/** 只有成功与失败两种结果的回调。 */
public abstract class SimpleCallBack {
    public abstract void onSuccess();

    public abstract void onFailed();
}
