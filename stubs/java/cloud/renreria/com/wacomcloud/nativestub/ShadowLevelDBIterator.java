// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of LevelDBIterator.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.cloud.LevelDBIterator")
public class ShadowLevelDBIterator {

    private static LocalStore.Cursor cursor(long handle) {
        return Heap.get(handle);
    }

    @Implementation
    protected void nativeSeek(long handle, byte[] key) {
        cursor(handle).seek(key);
    }

    @Implementation
    protected void nativeSeekToFirst(long handle) {
        cursor(handle).seekToFirst();
    }

    @Implementation
    protected boolean nativeIsValid(long handle) {
        return cursor(handle).isValid();
    }

    @Implementation
    protected byte[] nativeKey(long handle) {
        return cursor(handle).key();
    }

    @Implementation
    protected byte[] nativeValue(long handle) {
        return cursor(handle).value();
    }

    @Implementation
    protected void nativeNext(long handle) {
        cursor(handle).next();
    }

    @Implementation
    protected void nativeClose(long handle) {
        Heap.free(handle);
    }
}
