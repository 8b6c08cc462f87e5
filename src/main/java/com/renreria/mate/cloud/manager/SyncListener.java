package com.renreria.mate.cloud.manager;

import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener;

/**
 * Lets a caller block on a cloud transaction: it waits on the locker until isFinished. The result
 * is kept only on success, so after a failure getResult returns null.
 */
public class SyncListener<T> implements CloudTransactionListener<T> {
    private boolean finished = false;
    private final Object locker;
    private T result;

    public SyncListener(Object locker) {
        this.locker = locker;
    }

    @Override
    public void onTransactionCompleted(T operationResult, boolean success) {
        synchronized (locker) {
            finished = true;
            if (success) {
                this.result = operationResult;
            }
            locker.notify();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public T getResult() {
        return result;
    }
}
