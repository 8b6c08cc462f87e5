package cloud.renreria.com.wacomcloud.diffsync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a native node. Equality and hash go by payload, not by handle.
 */
public class Node {
    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    /**
     * Wraps an existing native handle without copying the node.
     */
    Node(long handle) {
        this.handle = handle;
    }

    /**
     * Initialize a new local node instance.
     *
     * @param payload the node payload instance.
     */
    public Node(Payload payload) {
        this.handle = nativeInitialize(payload.handle);
    }

    /**
     * Initialize a new node instance from an existing node.
     *
     * @param node the original node
     */
    public Node(Node node) {
        this.handle = nativeInitializeWithNode(node.handle);
    }

    /**
     * Gets the payload of the node.
     *
     * @return the node's payload.
     */
    public Payload getPayload() {
        long handle = nativeGetPayload(this.handle);
        return new Payload(handle);
    }

    /**
     * Get tags.
     *
     * @return the set of tags.
     */
    public Set<String> getTags() {
        Set<String> tags = new HashSet<>();
        nativeGetTags(handle, tags);
        return tags;
    }

    /**
     * Sets all the tags at once.
     *
     * @param tags the new tags.
     */
    public void setTags(Set<String> tags) {
        for (String old : getTags()) {
            if (!tags.contains(old)) {
                nativeRemoveTag(handle, old);
            }
        }
        Iterator<String> iterator = tags.iterator();
        while (iterator.hasNext()) {
            nativeSetTag(handle, iterator.next());
        }
    }

    /**
     * Sets a tag.
     *
     * @param key the tag name.
     */
    public void setTag(String key) {
        nativeSetTag(handle, key);
    }

    /**
     * Removes a tag.
     *
     * @param key the tag name.
     */
    public void removeTag(String key) {
        nativeRemoveTag(handle, key);
    }

    /**
     * @return a map of all attributes.
     */
    public Map<String, String> getAttributes() {
        Map<String, String> attrs = new HashMap<>();
        nativeGetAttributes(handle, attrs);
        return attrs;
    }

    /**
     * Sets all the attributes at once.
     *
     * @param attrs the new attributes.
     */
    public void setAttributes(Map<String, String> attrs) {
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            nativeSetAttribute(handle, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets a mutable attribute for this node.
     *
     * @param key   the key attribute name.
     * @param value the value attribute name.
     */
    public void setAttribute(String key, String value) {
        nativeSetAttribute(handle, key, value);
    }

    /**
     * Gets the mutable attribute corresponding to the key given as a parameter.
     *
     * @param key the key attribute name.
     */
    public String getAttribute(String key) {
        return nativeGetAttribute(handle, key);
    }

    /**
     * Removes an attribute.
     *
     * @param key the key attribute name.
     */
    public void removeAttribute(String key) {
        nativeRemoveAttribute(handle, key);
    }

    /**
     * Frees the native node. finalize also calls this.
     */
    void dispose() {
        nativeFinalize(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        Node other = (Node) o;
        // Two wrappers with different handles are equal when their payloads are equal.
        return getPayload().equals(other.getPayload());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the payload. Every call goes to native code and creates a new
        // Payload wrapper.
        return getPayload().hashCode();
    }

    private native long nativeInitialize(long payloadHandle);

    private native long nativeInitializeWithNode(long nodeHandle);

    private native long nativeGetPayload(long handle);

    private native void nativeGetTags(long handle, Set<String> tags);

    private native void nativeSetTag(long handle, String tag);

    private native void nativeRemoveTag(long handle, String tag);

    private native void nativeGetAttributes(long handle, Map<String, String> attrs);

    private native void nativeSetAttribute(long handle, String key, String value);

    private native String nativeGetAttribute(long handle, String key);

    private native void nativeRemoveAttribute(long handle, String key);

    private native void nativeFinalize(long handle);
}
