/*
 * Inserts nodes into their parent's stored sequence and then, level by level, each node's children
 * into that node's own sequence; instances come only from Builder. The top level goes at
 * insertIndex, or is appended when the index is left at NO_INDEX, while deeper levels are always
 * appended. Nodes already present are skipped, so running the task again leaves the existing order
 * as it is. The listener gets the original elements, with true whenever the list was non-empty.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.List;

class InsertNodeTask extends BasicCloudTask {

    private static final int NO_INDEX = -1;
    private List<CloudNode> elements;
    private int insertIndex = NO_INDEX;
    private CloudTransactionListener listener;

    private InsertNodeTask(CloudManagerImpl cloudManager) {
        super(cloudManager);
    }

    private void setElements(List<CloudNode> elements){

        this.elements = elements;
    }

    private void setInsertIndex(int insertIndex){

        this.insertIndex = insertIndex;
    }

    private void setListener(CloudTransactionListener listener){

        this.listener = listener;
    }

    @Override
    public void run() {

        boolean success = insertRecursive(elements, insertIndex);
        if(listener != null) listener.onTransactionCompleted(elements, success);
    }

    private boolean insertRecursive(List<CloudNode> elements, int index) {

        boolean success = false;
        if(elements != null && !elements.isEmpty()) {
            insert(elements, index);
            for(CloudNode elem : elements){
                // Children are handled after their parent is stored, and a null or empty child
                // list ends the recursion.
                insertRecursive(elem.getChildren(), -1);
            }
            success = true;
        }
        return success;
    }

    /**
     * An index past the end is clamped to the size, e.g. index 7 into a sequence of 3 appends at
     * position 3.
     */
    private boolean insert(int index, CloudNode elem, List<Node> sequence) {

        Node node = elem.getNode();
        boolean res = false;
        if(!sequence.contains(node)) {
            sequence.add(index <= sequence.size() ? index : sequence.size(), node);
            res = true;
        }

        return res;
    }

    private void insert(List<CloudNode> cloudNodes, int index){

        // Every node in the list is stored under the first node's parent.
        CloudNode parent = cloudNodes.get(0).getParent();
        Payload parentPayload;
        if(parent != null) parentPayload = parent.getNode().getPayload();
        else parentPayload = getParentPayload(null);

        List<Node> sequence = getStorage().getSequence(parentPayload);
        if(sequence == null) sequence = new ArrayList<>();
        index = index == NO_INDEX ? sequence.size() : index;

        for(CloudNode item : cloudNodes){
            // The index advances only after a real insert, so skipped nodes leave no gap:
            // inserting A,B,C at 1 into X,B,Y gives X,A,C,B,Y.
            if(insert(index, item, sequence)) index++;
        }
        getStorage().setSequence(parentPayload, sequence);
    }

    /**
     * Collects the settings and copies them into a new task; setElement replaces any earlier list
     * with a one-element list.
     */
    static class Builder {

        CloudManagerImpl manager;
        private List<CloudNode> elements;
        private int insertIndex = NO_INDEX;
        private CloudTransactionListener listener;

        Builder(CloudManagerImpl manager){

            this.manager = manager;
        }

        Builder setElement(CloudNode element) {
            this.elements = new ArrayList<>();
            this.elements.add(element);
            return this;
        }

        Builder setElements(List<CloudNode> elements){

            this.elements = elements;
            return this;
        }

        Builder setInsertIndex(int insertIndex){

            this.insertIndex = insertIndex;
            return this;
        }

        Builder setListener(CloudTransactionListener listener){

            this.listener = listener;
            return this;
        }

        InsertNodeTask build(){

            InsertNodeTask task = new InsertNodeTask(manager);
            task.setElements(elements);
            task.setInsertIndex(insertIndex);
            task.setListener(listener);
            return task;
        }
    }
}
