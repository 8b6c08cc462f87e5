package com.renreria.mate.cloud.manager;

import android.os.Handler;
import android.os.Looper;

import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

/**
 * Hands a cloud transaction's result to onCompleted on the thread that created the listener (the
 * main thread when that thread has no looper).
 */
public abstract class CloudSameThreadListener<T> implements CloudTransactionListener<T> {

    private final Handler handler;

    public CloudSameThreadListener() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void onTransactionCompleted(final T result, final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCompleted(result, success);
            }
        });
    }

    public abstract void onCompleted(T result, boolean success);
}
