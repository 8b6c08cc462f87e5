// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of Node.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.nativestub.Model.NodeData;
import cloud.renreria.com.wacomcloud.nativestub.Model.PayloadData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Map;
import java.util.Set;

@DoNotInstrument
@Implements(Node.class)
public class ShadowNode {

    @Implementation
    protected long nativeInitialize(long payloadHandle) {
        return Heap.put(new NodeData(Heap.<PayloadData>get(payloadHandle)));
    }

    @Implementation
    protected long nativeInitializeWithNode(long nodeHandle) {
        return Heap.put(Heap.<NodeData>get(nodeHandle).copy());
    }

    @Implementation
    protected long nativeGetPayload(long handle) {
        return Heap.put(Heap.<NodeData>get(handle).payload);
    }

    @Implementation
    protected void nativeGetTags(long handle, Set<String> tags) {
        for (String tag : Heap.<NodeData>get(handle).tags) {
            Callbacks.addTag(tags, tag);
        }
    }

    @Implementation
    protected void nativeSetTag(long handle, String tag) {
        Heap.<NodeData>get(handle).tags.add(tag);
    }

    @Implementation
    protected void nativeRemoveTag(long handle, String tag) {
        Heap.<NodeData>get(handle).tags.remove(tag);
    }

    @Implementation
    protected void nativeGetAttributes(long handle, Map<String, String> attrs) {
        for (Map.Entry<String, String> entry : Heap.<NodeData>get(handle).attributes.entrySet()) {
            Callbacks.addAttrs(attrs, entry.getKey(), entry.getValue());
        }
    }

    /**
     * A null value has no C string to hold: the attribute goes away.
     */
    @Implementation
    protected void nativeSetAttribute(long handle, String key, String value) {
        if (value == null) {
            Heap.<NodeData>get(handle).attributes.remove(key);
        } else {
            Heap.<NodeData>get(handle).attributes.put(key, value);
        }
    }

    @Implementation
    protected String nativeGetAttribute(long handle, String key) {
        return Heap.<NodeData>get(handle).attributes.get(key);
    }

    @Implementation
    protected void nativeRemoveAttribute(long handle, String key) {
        Heap.<NodeData>get(handle).attributes.remove(key);
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }
}
