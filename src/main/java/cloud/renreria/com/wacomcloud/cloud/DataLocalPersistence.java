/*
 * Wraps a native key-value store reached through the handle nativeInitialize returns. Every read
 * and write first checks isOpen. isOpen is false when initialization returned 0 or after close,
 * and in that state get and iterator return null and the other operations return false.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.Logger;

class DataLocalPersistence {

    static {
        // Loads the native library when the class is initialized, before any native method can be
        // called.
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;
    private boolean isOpen;

    public DataLocalPersistence(final String path) {
        this.handle = nativeInitialize(path);
        isOpen = handle != 0;
    }

    private native long nativeInitialize(final String path);

    private native boolean nativeDestroy(final long handle, final String path);

    private native boolean nativePut(final long handle, final byte[] key, final byte[] db);

    private native byte[] nativeGet(final long handle, final byte[] key);

    private native boolean nativeDelete(final long handle, final byte[] key);

    private native boolean nativeUpdateBatch(final long handle, long write_batch);

    private native boolean nativeExist(final long handle, final byte[] key);

    private native long nativeIterate(final long handle);

    private native void nativeClose(final long handle);

    public byte[] get(final byte[] key) {
        if (isOpen) {
            return nativeGet(handle, key);
        }

        return null;
    }

    public boolean put(final byte[] key, final byte[] data) {
        return isOpen && nativePut(handle, key, data);
    }

    public boolean delete(final byte[] key) {
        return isOpen && nativeDelete(handle, key);
    }

    boolean updateBatch(long writeBatchHandle) {
        return isOpen && nativeUpdateBatch(handle, writeBatchHandle);
    }

    public boolean exist (byte[] key) {
        return isOpen && nativeExist(handle, key);
    }

    public LevelDBIterator iterator() {
        if (isOpen) {
            long iterateHandle = nativeIterate(handle);
            // A handle of -1 means no iterator; callers get null and must check for it.
            if (iterateHandle != -1) {
                return new LevelDBIterator(iterateHandle);
            }
        }

        return null;
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        Logger.logi(DataLocalPersistence.class, "finalize");

        // If close was never called, collection of this object closes the native store.
        if (isOpen) {
            close();
        }
    }

    public void close() {
        if (isOpen) {
            nativeClose(handle);
            // Clearing isOpen makes a second close a no-op and turns later reads and writes off.
            isOpen = false;
        }
    }

    /**
     * Unlike the other operations, this does not check isOpen and does not change it.
     */
    public void destroy (String dbName) {
        nativeDestroy(handle, dbName);
    }
}
