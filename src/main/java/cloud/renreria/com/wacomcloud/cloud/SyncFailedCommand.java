/*
 * Wraps a native handle for a failed sync command. It exposes the command's parent payload, a
 * failure reason mapped from a native integer code, and its encoded bytes. Finalization releases
 * the handle in native code.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.diffsync.Payload;

class SyncFailedCommand {
    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    SyncFailedCommand(long handle) {
        this.handle = handle;
    }

    Payload getParentPayload() {
        long handle = nativeGetParentPayload(this.handle);
        return new Payload(handle);
    }

    public Reason getReason() {
        int nativeReason = nativeGetReason(handle);
        // Returns null when native code reports a code that has no matching constant.
        return Reason.valueOf(nativeReason);
    }

    public byte[] encode() {
        return nativeEncode(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize(handle);
    }

    public native long nativeGetParentPayload(long handle);

    public native int nativeGetReason(long handle);

    public native byte[] nativeEncode(long handle);

    public native void nativeFinalize(long handle);

    enum Reason {
        PARENT_NOT_FOUND("PARENT_NOT_FOUND", 1),
        SHADOW_NOT_FOUND("SHADOW_NOT_FOUND", 2),
        SERVER_ERROR("SERVER_ERROR", 3),
        TIMEOUT("TIMEOUT", 4);

        private String reasonName;
        private int reasonValue;

        Reason(String name, int value) {
            reasonName = name;
            reasonValue = value;
        }

        public int getReasonValue() {
            return reasonValue;
        }

        public String getReasonName() {
            return reasonName;
        }

        /**
         * Does a linear search for a constant whose reasonValue equals the code, so native code 3
         * yields SERVER_ERROR. Any code outside 1 to 4 yields null rather than an exception.
         */
        public static Reason valueOf(int nativeReason) {
            for (Reason reason : Reason.values()) {
                if (reason.reasonValue == nativeReason)
                    return reason;
            }
            return null;
        }
    }
}
