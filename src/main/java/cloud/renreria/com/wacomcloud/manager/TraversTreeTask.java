/*
 * Runs storage.traverse and reports its boolean result to the listener as both the value and the
 * success flag; the listener must not be null.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.cloud.CloudStorage;

/**
 * Task for traversing the storage tree.
 */
public class TraversTreeTask implements Runnable {

    private final CloudStorage storage;
    private final CloudTransactionListener<Boolean> listener;

    public TraversTreeTask(CloudStorage storage, CloudTransactionListener<Boolean> listener){

        this.storage = storage;
        this.listener = listener;
    }

    @Override
    public void run() {

        boolean result = storage.traverse();
        listener.onTransactionCompleted(result, result);
    }
}
