/*
 * Looks up the stored node for one payload and wraps it in a factory-made object. Success needs
 * both the node and a stored parent for that payload.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

class LoadNodeTask<T extends CloudNode> extends BasicCloudTask {

    private Payload payload;
    private CloudNodeFactory<T> factory;
    private CloudTransactionListener<T> listener;

    LoadNodeTask(CloudManagerImpl manager, Payload payload, CloudNodeFactory<T> factory, CloudTransactionListener<T> listener) {

        super(manager);
        this.payload = payload;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void run() {

        boolean res = false;
        T item = null;
        Node node = getStorage().getNode(payload);
        Payload parent = getStorage().getParent(payload);
        // If either lookup fails, the listener gets a null item and false.
        if(node != null && parent != null){
            item = factory.get();
            item.setNode(node);
            res = true;
        }
        if(listener != null) listener.onTransactionCompleted(item, res);
    }
}
