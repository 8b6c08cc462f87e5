// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of DataLocalPersistence.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.cloud.DataLocalPersistence")
public class ShadowDataLocalPersistence {

    /**
     * 0 when the store can't be opened.
     */
    @Implementation
    protected long nativeInitialize(String path) {
        try {
            return Heap.put(new LocalStore(path));
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected boolean nativeDestroy(long handle, String path) {
        return Heap.<LocalStore>get(handle).destroy(path);
    }

    @Implementation
    protected boolean nativePut(long handle, byte[] key, byte[] db) {
        return Heap.<LocalStore>get(handle).put(key, db);
    }

    @Implementation
    protected byte[] nativeGet(long handle, byte[] key) {
        return Heap.<LocalStore>get(handle).get(key);
    }

    @Implementation
    protected boolean nativeDelete(long handle, byte[] key) {
        return Heap.<LocalStore>get(handle).delete(key);
    }

    @Implementation
    protected boolean nativeUpdateBatch(long handle, long writeBatch) {
        return Heap.<LocalStore>get(handle).write(Heap.<LocalStore.Batch>get(writeBatch));
    }

    @Implementation
    protected boolean nativeExist(long handle, byte[] key) {
        return Heap.<LocalStore>get(handle).exists(key);
    }

    @Implementation
    protected long nativeIterate(long handle) {
        LocalStore store = Heap.get(handle);
        return Heap.put(store.cursor());
    }

    @Implementation
    protected void nativeClose(long handle) {
        Heap.<LocalStore>get(handle).close();
        Heap.free(handle);
    }
}
