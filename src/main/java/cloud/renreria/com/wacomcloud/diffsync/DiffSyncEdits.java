package cloud.renreria.com.wacomcloud.diffsync;

/**
 * Wraps a native set of diff-sync edits by its handle.
 */
public class DiffSyncEdits {
    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    /**
     * Create diff-sync uploads object.
     */
    public DiffSyncEdits() {
        this.handle = nativeInitialize();
    }

    /**
     * Create diff-sync uploads object.
     *
     * @param doc the document.
     */
    public DiffSyncEdits(DiffSyncDoc doc) {
        this.handle = nativeGetPendingEdits(doc.handle);
    }

    /**
     * Create diff-sync uploads object.
     *
     * @param handle the existing object reference.
     */
    public DiffSyncEdits(long handle) {
        this.handle = handle;
    }

    /**
     * Create diff-sync uploads object with encoded data.
     *
     * @param data the encoded representation of diff-sync uploads data.
     */
    public DiffSyncEdits(byte[] data) {
        this.handle = nativeInitializeWithData(data);
    }

    /**
     * Gets the total number of edits.
     *
     * @return the total number of edits
     */
    public long getCount() {
        return nativeGetCount(handle);
    }

    /**
     * Get the document's remote version.
     *
     * @return the document's remote version.
     */
    public long getDocRemoteVersion() {
        return nativeGetDocRemoteVersion(handle);
    }

    /**
     * Encodes the uploads to a byte array.
     *
     * @return the encoded object.
     */
    public byte[] encode() {
        return nativeEncode(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Frees the native edits. finalize also calls this.
     */
    void dispose() {
        nativeFinalize(handle);
    }

    private native long nativeInitialize();

    private native long nativeInitializeWithData(byte[] data);

    private native long nativeGetPendingEdits(long docHandle);

    private native long nativeGetCount(long handle);

    private native long nativeGetDocRemoteVersion(long handle);

    private native byte[] nativeEncode(long handle);

    private native void nativeFinalize(long handle);
}
