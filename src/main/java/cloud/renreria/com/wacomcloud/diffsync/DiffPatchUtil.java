/*
 * Owns a native diff/patch engine created at construction. diff compares two NodeSequences into a
 * NodeSequenceDiff, and patch applies such a diff to a sequence to give a new NodeSequence; each
 * result wraps a returned native handle.
 */
package cloud.renreria.com.wacomcloud.diffsync;

class DiffPatchUtil {
    public long handle;

    public DiffPatchUtil() {
        handle = nativeInitialize();
    }

    public NodeSequenceDiff diff(NodeSequence oldSequence, NodeSequence newSequence) {
        long handle = nativeDiff(this.handle, oldSequence.handle, newSequence.handle);
        return new NodeSequenceDiff(handle);
    }

    public NodeSequence patch(NodeSequence sequence, NodeSequenceDiff diff) {
        long handle = nativePatch(this.handle, sequence.handle, diff.handle);
        return new NodeSequence(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    void dispose() {
        // Zeroing the handle after release makes a second dispose do nothing, for example an
        // explicit call followed by finalization.
        if (handle != 0) {
            nativeFinalize(handle);
            handle = 0;
        }
    }

    private native long nativeInitialize();

    private native long nativeDiff(long handle, long oldHandle, long newHandle);

    private native long nativePatch(long handle, long sequenceHandle, long diffHandle);

    private native void nativeFinalize(long handle);
}
