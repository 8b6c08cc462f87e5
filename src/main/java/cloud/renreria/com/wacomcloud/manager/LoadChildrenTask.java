/*
 * Builds one wrapper per node in a parent's stored sequence, in stored order, using the factory,
 * and hands the list to the listener with success always true. With a null parent it reads the
 * sequence at getParentPayload(null) and attaches the result nowhere; otherwise the list replaces
 * the parent's children. A missing sequence gives an empty list rather than a failure.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.List;

class LoadChildrenTask<T extends CloudNode> extends BasicCloudTask {

    private CloudNode parent;
    private CloudNodeFactory<T> factory;
    private CloudTransactionListener<List<T>> listener;

    LoadChildrenTask(CloudManagerImpl manager, CloudNode parent, CloudNodeFactory<T> factory, CloudTransactionListener<List<T>> listener){

        super(manager);
        this.parent = parent;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void run() {

        List<T> documentSequence = new ArrayList<>();
        Payload key = null;
        if(parent != null) key = parent.getNode().getPayload();
        else key = getParentPayload(null);

        List<Node> docSequence = getStorage().getSequence(key);
        if(docSequence != null){
            for(Node node : docSequence){
                T cloudNode = factory.get();
                cloudNode.setNode(node);
                documentSequence.add(cloudNode);
            }
        }
        if(parent != null) parent.setChildren(documentSequence);

        if(listener != null) listener.onTransactionCompleted(documentSequence, true);
    }
}
