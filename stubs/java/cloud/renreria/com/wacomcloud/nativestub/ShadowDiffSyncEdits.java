// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of DiffSyncEdits.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.DiffSyncEdits;
import cloud.renreria.com.wacomcloud.nativestub.Model.DocData;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditsData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DiffSyncEdits.class)
public class ShadowDiffSyncEdits {

    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new EditsData());
    }

    @Implementation
    protected long nativeInitializeWithData(byte[] data) {
        return Heap.put(Model.decodeEdits(data));
    }

    @Implementation
    protected long nativeGetPendingEdits(long docHandle) {
        return Heap.put(DiffSync.pendingEdits(Heap.<DocData>get(docHandle)));
    }

    @Implementation
    protected long nativeGetCount(long handle) {
        return Heap.<EditsData>get(handle).count();
    }

    @Implementation
    protected long nativeGetDocRemoteVersion(long handle) {
        return Heap.<EditsData>get(handle).docRemoteVersion;
    }

    @Implementation
    protected byte[] nativeEncode(long handle) {
        return Model.encodeEdits(Heap.<EditsData>get(handle));
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
