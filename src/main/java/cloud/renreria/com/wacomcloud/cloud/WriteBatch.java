package cloud.renreria.com.wacomcloud.cloud;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides a way for accumulating multiple changes for one or multiple collections so that all or none will be persisted.
 */
@SuppressWarnings("unused")
public class WriteBatch {
    /**
     * Operations are kept here in call order. They reach native code only when getWriteBatchHandle
     * replays them.
     */
    private final List<Operation> operations = new LinkedList<>();
    private long handle = 0;

    static {
        System.loadLibrary("RenreriaCloud");
    }

    /**
     * Add a key-value pair to the batch.
     *
     * @param key   the key for the record.
     * @param value the value for the record.
     */
    public void put(byte[] key, byte[] value) {
        operations.add(new Operation(Operation.PUT, key, value));
    }

    /**
     * Add a deletion of a key to the batch.
     *
     * @param key the key for the record.
     */
    public void delete(byte[] key) {
        operations.add(new Operation(Operation.DELETE, key, null));
    }

    /**
     * Every call releases the batch from the previous call, creates a new native batch and replays
     * all buffered operations in order. A delete after a put of the same key therefore stays after it.
     */
    public long getWriteBatchHandle() {
        if (handle != 0)
            nativeRelease(handle);
        handle = nativeInitialize();
        for (Operation op : operations) {
            if (op.type == Operation.PUT)
                nativePut(handle, op.key, op.value);
            else
                nativeDelete(handle, op.key);
        }
        return handle;
    }

    /**
     * Drops the buffered operations and releases the batch from the last getWriteBatchHandle call.
     * If that method was never called, handle is still 0.
     */
    public void release() {
        operations.clear();
        nativeRelease(handle);
        handle = 0;
    }

    private native long nativeInitialize();

    private native void nativePut(long batchHandle, byte[] key, byte[] value);

    private native void nativeDelete(long batchHandle, byte[] key);

    private native void nativeRelease(long batchHandle);

    /**
     * type is PUT or DELETE. value is null for DELETE.
     */
    private static class Operation {
        private int type;
        private byte[] key;
        private byte[] value;

        public static final int PUT = 0;
        public static final int DELETE = 1;

        private Operation(int type, byte[] key, byte[] value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
