/*
 * Wraps a native diff between two node sequences, as produced by DiffPatchUtil.diff. getSequence
 * asks native code to fill a fresh list with NodeEdit entries.
 */
package cloud.renreria.com.wacomcloud.diffsync;

import java.util.ArrayList;
import java.util.List;

class NodeSequenceDiff {

    public long handle;

    NodeSequenceDiff(long handle) {
        this.handle = handle;
    }

    public NodeSequenceDiff() {
        this.handle = nativeInitialize();
    }

    public List<NodeEdit> getSequence() {
        List<NodeEdit> seq = new ArrayList<>();
        // A new list is filled on each call, so changing the result does not touch later calls.
        nativeGetSequence(handle, seq);
        return seq;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    void dispose() {
        nativeFinalize(handle);
    }

    private native long nativeInitialize();

    private native void nativeGetSequence(long handle, List<NodeEdit> seq);

    private native void nativeFinalize(long handle);
}
