package cloud.renreria.com.wacomcloud.cloud;

/**
 * Wraps a native iterator over the keys of a DataLocalPersistence store, in ascending byte order.
 */
class LevelDBIterator {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    private long handle;

    LevelDBIterator(long handle) {
        this.handle = handle;
    }

    /**
     * Moves to the first key that is equal to or greater than the given key.
     */
    void seek(byte[] key) {
        nativeSeek(handle, key);
    }

    void seekToFirst() {
        nativeSeekToFirst(handle);
    }

    boolean isValid() {
        return nativeIsValid(handle);
    }

    byte[] key() {
        return nativeKey(handle);
    }

    byte[] value() {
        return nativeValue(handle);
    }

    void next() {
        nativeNext(handle);
    }

    void close() {
        nativeClose(handle);
        handle = 0;
    }

    private native void nativeSeek(long handle, byte[] key);

    private native void nativeSeekToFirst(long handle);

    private native boolean nativeIsValid(long handle);

    private native byte[] nativeKey(long handle);

    private native byte[] nativeValue(long handle);

    private native void nativeNext(long handle);

    private native void nativeClose(long handle);
}
