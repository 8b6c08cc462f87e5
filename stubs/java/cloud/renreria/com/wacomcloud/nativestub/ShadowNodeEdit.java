// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of NodeEdit.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.NodeEdit;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditData;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;
import cloud.renreria.com.wacomcloud.nativestub.Model.PayloadData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(NodeEdit.class)
public class ShadowNodeEdit {

    @Implementation
    protected long nativeInitialize() {
        return Heap.put(new EditData(Model.METADATA_UPDATE, new NodeData(new PayloadData(Model.SEQUENCE, new byte[0])), -1, -1));
    }

    @Implementation
    protected long nativeGetPayload(long handle) {
        return Heap.put(Heap.<EditData>get(handle).node.payload);
    }

    /**
     * An added node with a sequence of its own is what the client has to sync next; anything
     * else gives -1.
     */
    @Implementation
    protected long nativeGetPayloadForSync(long handle) {
        EditData edit = Heap.get(handle);
        return edit.type == Model.ADD && edit.node.payload.isUnique() ? Heap.put(edit.node.payload) : -1;
    }

    @Implementation
    protected long nativeGetBeforeIndex(long handle) {
        return Heap.<EditData>get(handle).before;
    }

    @Implementation
    protected long nativeGetAfterIndex(long handle) {
        return Heap.<EditData>get(handle).after;
    }

    @Implementation
    protected int nativeGetType(long handle) {
        return Heap.<EditData>get(handle).type;
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
