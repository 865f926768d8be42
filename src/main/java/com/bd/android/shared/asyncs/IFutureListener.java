/*
 * Callback that receives a computed result along with an integer code.
 */
package com.bd.android.shared.asyncs;

public interface IFutureListener<T> {

    void onResult(T result, int code);
}
