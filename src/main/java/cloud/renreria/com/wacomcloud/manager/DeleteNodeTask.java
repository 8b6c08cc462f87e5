/*
 * Removes nodes from a stored sequence and from the in-memory children list, then reports to the
 * listener. One constructor removes a list of sibling nodes; the other removes the entry at one
 * index under a parent, or under the payload getParentPayload returns for null when no parent is
 * given. A set elements list always takes precedence; the index mode runs only for a non-negative
 * index, otherwise nothing is removed and false is reported.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;

class DeleteNodeTask extends BasicCloudTask {

    private CloudNode parent;
    private int deleteIndex = -1;
    private List<CloudNode> elements;
    private CloudTransactionListener listener;

    DeleteNodeTask(CloudManagerImpl manager, CloudNode parent, int deleteIndex, CloudTransactionListener listener){
        super(manager);
        this.parent = parent;
        this.deleteIndex = deleteIndex;
        this.listener = listener;
    }

    DeleteNodeTask(CloudManagerImpl manager, List<CloudNode> elements, CloudTransactionListener listener){
        super(manager);
        this.elements = elements;
        this.listener = listener;
    }

    @Override
    public void run() {

        boolean success = false;
        if(elements != null) success = deleteItems();
        else if(deleteIndex >= 0) success = removeAtIndex();
        
        // The listener receives the elements list, which is null in index mode.
        if(listener != null) listener.onTransactionCompleted(elements, success);
    }

    private boolean deleteItems() {

        boolean success = false;
        if(elements.isEmpty()) return true;
        CloudNode elem = elements.get(0);
        // All elements are taken to share the first element's parent, and their nodes are removed
        // from that one sequence.
        Payload parentPayload = getParentPayload(elem);
        List<Node> sequence = getStorage().getSequence(parentPayload);
        if(sequence != null){
            List children = null;
            // documents are not kept in a parent's children list
            if(!elem.getNodeType().equals("document")){
                children = elem.getParent().getChildren();
            }
            for(CloudNode cn : elements){
                sequence.remove(cn.getNode());
                if(children != null) children.remove(cn);
            }
            getStorage().setSequence(parentPayload, sequence);
            success = true;
        }

        return success;
    }

    private boolean removeAtIndex(){

        boolean success = false;
        Payload parentPayload;
        List children = null;
        if(parent != null){
            parentPayload = parent.getNode().getPayload();
            children = parent.getChildren();

        }
        else parentPayload = getParentPayload(null);
        List<Node> sequence = getStorage().getSequence(parentPayload);
        if(sequence != null){
            if(children != null){
                // The children list and the stored sequence are both addressed by deleteIndex, so
                // the two must be in the same order.
                children.remove(deleteIndex);
                parent.setChildren(children);
            }
            getStorage().delete(parentPayload, deleteIndex);
            success = true;
        }

        return success;
    }
}
