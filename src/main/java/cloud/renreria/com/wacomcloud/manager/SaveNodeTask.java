/*
 * Writes a list of sibling nodes into their parent's sequence, then rewrites the sequence of every
 * lower level from the in-memory children. The first element's parent decides where the top level
 * goes, the root when it is null. At the top level, existing nodes are replaced in place and new
 * ones appended; below it, each child sequence is replaced entirely by the current children. The
 * listener gets the elements, with true whenever the list was non-empty.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SaveNodeTask extends BasicCloudTask {

    private List<CloudNode> elements;
    private CloudTransactionListener listener;

    SaveNodeTask(CloudManagerImpl manager, CloudNode element, CloudTransactionListener listener){

        this(manager, Arrays.asList(element), listener);
    }

    SaveNodeTask(CloudManagerImpl manager, List<CloudNode> elements, CloudTransactionListener listener){

        super(manager);
        this.elements = elements;
        this.listener = listener;
    }

    @Override
    public void run() {

        boolean success = false;
        // An empty list writes nothing and reports false.
        if(!elements.isEmpty()) {

            CloudNode parent = elements.get(0).getParent();
            insertItems(elements, parent);
            success = save(elements);
        }

        if(listener != null) listener.onTransactionCompleted(elements, success);
    }

    private boolean save(List<CloudNode> elements){

        for(CloudNode elem : elements){
            List<CloudNode> children = elem.getChildren();
            if(children != null){
                // A node with null children keeps its stored child sequence, while an empty list
                // clears it.
                setItem(children, elem);
                save(children);
            }
        }

        return true;
    }

    private void setItem(List<CloudNode> elements, CloudNode parent) {

        List<Node> sequence = new ArrayList<>(elements.size());
        Payload parentPayload = parent.getPayload();
        addNodes(elements, sequence);
        getStorage().setSequence(parentPayload, sequence);
    }

    private void insertItems(List<CloudNode> elements, CloudNode parent) {

        Payload parentPayload = getStorage().getRoot();
        if(parent != null) parentPayload = parent.getPayload();
        List<Node> sequence = getStorage().getSequence(parentPayload);
        if(sequence == null) {
            sequence = new ArrayList<>(elements.size());
            addNodes(elements, sequence);
        }
        else {
            replaceNodes(elements, sequence);
        }

        getStorage().setSequence(parentPayload, sequence);
    }

    private void replaceNodes(List<CloudNode> elements, List<Node> sequence) {

        for(CloudNode cn : elements) {
            // Node equality decides whether an entry is replaced in place or appended at the end.
            int index = sequence.indexOf(cn.getNode());
            if (index < 0) {
                sequence.add(cn.getNode());
            } else {
                sequence.set(index, cn.getNode());
            }
        }
    }

    private void addNodes(List<CloudNode> elements, List<Node> sequence) {

        for(CloudNode cn : elements){
            sequence.add(cn.getNode());
        }
    }
}
