// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of NodeSequenceDiff.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.diffsync.NodeSequenceDiff")
public class ShadowNodeSequenceDiff {

    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new ArrayList<EditData>());
    }

    @Implementation
    protected void nativeGetSequence(long handle, List<NodeEdit> seq) {
        for (EditData edit : Heap.<List<EditData>>get(handle)) {
            Callbacks.addNodeEdit(seq, edit);
        }
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
