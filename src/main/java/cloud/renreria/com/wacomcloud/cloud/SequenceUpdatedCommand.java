/*
 * Wraps a native command object by its handle: the parent payload and the encoded bytes are read
 * through native calls, and the native object is freed when this wrapper is finalized.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.diffsync.Payload;

class SequenceUpdatedCommand {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    SequenceUpdatedCommand(final long handle) {
        this.handle = handle;
    }

    private native byte[] nativeEncode(final long handle);

    private native void nativeFinalize(final long handle);

    private native long nativeGetParentPayload(final long handle);

    public Payload getParentPayload() {
        // Builds a new Payload from a native handle on every call.
        return new Payload(nativeGetParentPayload(handle));
    }

    public byte[] encode() {
        return nativeEncode(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize(handle);
    }
}
