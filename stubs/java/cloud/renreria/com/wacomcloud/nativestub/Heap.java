// Stand-in for the missing native library libRenreriaCloud (JNI): its handle table. Each handle
// that a native method hands to Java names one object here until the Java side frees it.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@DoNotInstrument
public final class Heap {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private Heap() {
    }

    /**
     * Handles start at 1, so 0 and -1 never name an object.
     */
    public static long put(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        Object object = OBJECTS.get(handle);
        if (object == null) {
            throw new IllegalStateException("no native object for handle " + handle);
        }
        return (T) object;
    }

    public static void free(long handle) {
        OBJECTS.remove(handle);
    }
}
