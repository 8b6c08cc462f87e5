/*
 * Background job that writes a CloudNode and its whole subtree into storage. The node goes under
 * its parent's payload, or under the storage root when it has no parent. Its children are then
 * inserted depth-first, each under the payload of the node above it, and the optional listener is
 * told when all inserts are done.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.Logger;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;

class AddNodeTask extends BasicCloudTask {
    private CloudNode element;
    private CloudTransactionListener listener;

    AddNodeTask(CloudManagerImpl cloudManager, CloudNode element, CloudTransactionListener listener) {
        super(cloudManager);
        this.element = element;
        this.listener = listener;
    }

    @Override
    public void run() {
        Payload parentPayload = getParentPayload(element);
        long time = System.currentTimeMillis();
        getStorage().insert(parentPayload, element.getNode());
        insertChildren(element.getPayload(), element.getChildren());
        // Logs the elapsed milliseconds for the whole subtree insert.
        Logger.loge(AddNodeTask.class, "Save passed for: " + (System.currentTimeMillis() - time));
        // Always passes true; if an insert throws, the listener is not called at all.
        if (listener != null) listener.onTransactionCompleted(element, true);
    }


    private void insertChildren(Payload parentPayload, List<CloudNode> children) {
        // Recursion ends at null or empty children, e.g. a CloudData node, whose getChildren
        // returns null.
        if (children == null || children.isEmpty()) return;
        for (CloudNode node : children) {
            getStorage().insert(parentPayload, node.getNode());
            insertChildren(node.getPayload(), node.getChildren());
        }
    }
}
