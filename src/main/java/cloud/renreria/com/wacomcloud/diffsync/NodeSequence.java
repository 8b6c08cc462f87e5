/*
 * Wraps a native ordered sequence of nodes. It is built either from an existing handle or from a
 * list of Nodes whose handles are copied into an array for native code. Nodes can be appended,
 * cleared, counted and fetched by index. DiffPatchUtil takes these as diff and patch inputs and
 * returns them as patch results.
 */
package cloud.renreria.com.wacomcloud.diffsync;

import java.util.List;

class NodeSequence {

    public long handle;

    NodeSequence(long handle) {
        this.handle = handle;
    }

    public NodeSequence(List<Node> sequence) {
        // The array is filled in the list's iteration order, so that order becomes the sequence
        // order.
        long sequenceHandlers[] = NodeUtils.getHandlesFromNodes(sequence);
        this.handle = nativeInitialize(sequenceHandlers);
    }

    public void reserveCapacity(int capacity) {
        nativeReserveCapacity(handle, capacity);
    }

    public void removeAllNodes() {
        nativeRemoveAllNodes(handle);
    }

    public void appendNode(Node node) {
        nativeAppendNode(handle, node.handle);
    }

    public long getCount() {
        return nativeGetCount(handle);
    }

    public Node nodeAtIndex(int index) {
        long nodeHandle = nativeNodeAtIndex(handle, index);
        // Each call wraps the returned handle in a new Node object.
        return new Node(nodeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    void dispose() {
        nativeFinalize(handle);
    }

    private native long nativeInitialize(long[] sequenceHandles);

    private native void nativeReserveCapacity(long handle, int capacity);

    private native void nativeRemoveAllNodes(long handle);

    private native void nativeAppendNode(long handle, long nodeHandle);

    private native long nativeGetCount(long handle);

    private native long nativeNodeAtIndex(long handle, int index);

    private native void nativeFinalize(long handle);
}
