// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of NodeSequence.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.diffsync.NodeSequence")
public class ShadowNodeSequence {

    @Implementation
    protected long nativeInitialize(long[] sequenceHandles) {
        return Heap.put(Model.nodesOf(sequenceHandles));
    }

    @Implementation
    protected void nativeReserveCapacity(long handle, int capacity) {
        // a Java list grows as needed
    }

    @Implementation
    protected void nativeRemoveAllNodes(long handle) {
        Heap.<List<NodeData>>get(handle).clear();
    }

    @Implementation
    protected void nativeAppendNode(long handle, long nodeHandle) {
        Heap.<List<NodeData>>get(handle).add(Heap.<NodeData>get(nodeHandle).copy());
    }

    @Implementation
    protected long nativeGetCount(long handle) {
        return Heap.<List<NodeData>>get(handle).size();
    }

    @Implementation
    protected long nativeNodeAtIndex(long handle, int index) {
        return Heap.put(Heap.<List<NodeData>>get(handle).get(index).copy());
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
