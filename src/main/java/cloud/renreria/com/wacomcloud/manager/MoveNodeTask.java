/*
 * Swaps two positions in a parent's stored sequence, and in its in-memory children list when that
 * list is non-empty; a null parent means the sequence at getParentPayload. This is a swap, not a
 * shift: moving 0 to 2 in A,B,C gives C,B,A. There is no listener, and a missing stored sequence
 * ends the task silently.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.Collections;
import java.util.List;

class MoveNodeTask extends BasicCloudTask {

    private CloudNode parent;
    private int fromIndex;
    private int toIndex;

    MoveNodeTask(CloudManagerImpl cloudManager, CloudNode parent, int fromIndex, int toIndex) {
        super(cloudManager);
        this.parent = parent;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {

        Payload payload;
        if (parent != null) {
            payload = parent.getNode().getPayload();
            if (parent.getChildren() != null && !parent.getChildren().isEmpty()) {
                // Both indices must be in range for the children list as well as the stored
                // sequence.
                Collections.swap(parent.getChildren(), fromIndex, toIndex);
            }
        } else payload = getParentPayload(parent);

        List<Node> docSequence = getStorage().getSequence(payload);
        if (docSequence == null) return;
        Collections.swap(docSequence, fromIndex, toIndex);
        getStorage().setSequence(payload, docSequence);
    }
}
