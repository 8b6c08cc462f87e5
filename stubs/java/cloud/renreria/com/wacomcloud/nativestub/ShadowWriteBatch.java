// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of WriteBatch.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.cloud.WriteBatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(WriteBatch.class)
public class ShadowWriteBatch {

    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new LocalStore.Batch());
    }

    @Implementation
    protected void nativePut(long batchHandle, byte[] key, byte[] value) {
        Heap.<LocalStore.Batch>get(batchHandle).put(key, value);
    }

    @Implementation
    protected void nativeDelete(long batchHandle, byte[] key) {
        Heap.<LocalStore.Batch>get(batchHandle).delete(key);
    }

    @Implementation
    protected void nativeRelease(long batchHandle) {
        Heap.free(batchHandle);
    }
}
