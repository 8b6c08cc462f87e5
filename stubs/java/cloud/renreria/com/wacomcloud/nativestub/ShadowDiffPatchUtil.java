// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of DiffPatchUtil.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Model.EditData;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.diffsync.DiffPatchUtil")
public class ShadowDiffPatchUtil {

    /**
     * The engine keeps no state: its handle names a marker object.
     */
    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new Object());
    }

    @Implementation
    protected long nativeDiff(long handle, long oldHandle, long newHandle) {
        return Heap.put(DiffSync.diff(Heap.<List<NodeData>>get(oldHandle), Heap.<List<NodeData>>get(newHandle)));
    }

    /**
     * The given sequence stays as it is; the patched one is new.
     */
    @Implementation
    protected long nativePatch(long handle, long sequenceHandle, long diffHandle) {
        List<NodeData> patched = Model.copyOf(Heap.<List<NodeData>>get(sequenceHandle));
        DiffSync.apply(patched, Heap.<List<EditData>>get(diffHandle));
        return Heap.put(patched);
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
