/*
 * Wraps a command decoded by the RenreriaCloud native library and holds it through a native
 * handle. The constructor tries to decode a command from the start of a byte array.
 * ClientWebSocket treats a zero handle as no complete command yet; otherwise it reads the type,
 * the number of bytes consumed and the typed command. Each getter passes the handle to a native
 * call.
 */
package cloud.renreria.com.wacomcloud.cloud;

class CloudCommand {

    static {
        // Loads the native library once, when the class is initialised, before any native method
        // here can run.
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    CloudCommand(byte[] data) {
        handle = nativeTryDecode(data);
    }

    int getReadCount() {
        return nativeGetReadCount(handle);
    }

    SyncCommand getSyncCommand() {
        long syncCommandHandle = nativeGetSyncCommand(handle);
        return new SyncCommand(syncCommandHandle);
    }

    SyncFailedCommand getSyncFailedCommand() {
        long syncFailedCommandHandle = nativeGetSyncFailedCommand(handle);
        return new SyncFailedCommand(syncFailedCommandHandle);
    }

    SequenceUpdatedCommand getSequenceUpdatedCommand() {
        long sequenceUpdatedCommandHandle = nativeGetSequenceUpdatedCommand(handle);
        return new SequenceUpdatedCommand(sequenceUpdatedCommandHandle);
    }

    public int getType() {
        return nativeGetType(handle);
    }

    /**
     * Frees the native data when the object is garbage collected, through the same path as
     * dispose().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    void dispose() {
        nativeFinalize(handle);
    }

    private native long nativeTryDecode(byte[] data);
    private native long nativeDecode(byte[] data);
    private native void nativeFinalize(long handle);

    private native int nativeGetReadCount(long handle);
    private native long nativeGetSyncCommand(long handle);
    private native long nativeGetSyncFailedCommand(long handle);
    private native long nativeGetSequenceUpdatedCommand(long handle);
    private native int nativeGetType(long handle);

}
