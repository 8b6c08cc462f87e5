package cloud.renreria.com.wacomcloud.diffsync;

public class NodeEdit {
    /**
     * The values must match the native type codes: 1 add, -1 delete, 0 metadata update.
     */
    public enum Type {
        ADD(1),
        DELETE(-1),
        METADATA_UPDATE(0);

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code other than 1, -1 and 0.
         */
        public static Type valueOf(int nativeType) {
            for (Type type : Type.values()) {
                if (type.value == nativeType)
                    return type;
            }
            return null;
        }
    }

    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    /**
     * Wraps an existing native handle.
     */
    NodeEdit(long handle) {
        this.handle = handle;
    }

    public NodeEdit() {
        this.handle = nativeInitialize();
    }

    /**
     * @return The payload for this node.
     */
    public Payload getPayload() {
        long payloadHandle = nativeGetPayload(this.handle);
        return new Payload(payloadHandle);
    }

    /**
     * @return The payload for this node that should be synchronized with the server.
     */
    public Payload getPayloadForSync() {
        long payloadHandle = nativeGetPayloadForSync(handle);
        // Native code reports a missing sync payload as -1, which becomes null here. Any other
        // handle, 0 included, is wrapped.
        return payloadHandle != -1 ? new Payload(payloadHandle) : null;
    }

    /**
     * @return The index prior to the change that happened to produce this node edit.
     */
    public long getBeforeIndex() {
        return nativeGetBeforeIndex(handle);
    }

    /**
     * @return The index that resulted from the change that happened that produced this node edit.
     */
    public long getAfterIndex() {
        return nativeGetAfterIndex(handle);
    }

    /**
     * @return The type of node edit. See {@link Type}.
     */
    public Type getType() {
        int nativeType = nativeGetType(handle);
        return Type.valueOf(nativeType);
    }

    /**
     * Frees the native edit. finalize also calls this.
     */
    void dispose() {
        nativeFinalize(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    private native long nativeInitialize();

    private native long nativeGetPayload(long handle);

    private native long nativeGetPayloadForSync(long handle);

    private native long nativeGetBeforeIndex(long handle);

    private native long nativeGetAfterIndex(long handle);

    private native int nativeGetType(long handle);

    private native void nativeFinalize(long handle);
}
