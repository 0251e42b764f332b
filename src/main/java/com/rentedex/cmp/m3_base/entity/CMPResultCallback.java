/*
 * A generic two-way callback: onSuccess carries a result of type T, and onError carries a
 * CMPErrorCode that describes the failure.
 */
package com.rentedex.cmp.m3_base.entity;

import com.rentedex.cmp.cmpex.CMPErrorCode;

/** 异步操作的结果回调。 */
public abstract class CMPResultCallback<T> {
    public abstract void onSuccess(T obj);

    public abstract void onError(CMPErrorCode errorCode);
}
