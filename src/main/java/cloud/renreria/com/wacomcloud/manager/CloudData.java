/*
 * Leaf of the node tree, held under a CloudLayer, whose only content is raw bytes in a DATA-type
 * payload. Every tag, attribute and date accessor is final and throws
 * UnsupportedOperationException, and getChildren returns null, so subtree walks stop here.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CloudData<P extends CloudLayer> extends CloudNode<CloudNode, P> {

    /**
     * super first installs a unique SEQUENCE placeholder payload and, because the type is
     * DATA_TYPE, skips adding the type attribute; that keeps the constructor away from the
     * throwing addAttribute. setCloudData later replaces the placeholder.
     */
    public CloudData(P parent) {
        super(parent, DATA_TYPE);
    }

    public byte[] getData() {
        return getPayload().getContent();
    }

    /**
     * Installs a fresh Node around the bytes; setNode reads that node's attributes, and the parent
     * link is unchanged.
     */
    public void setCloudData(byte[] data) {
        Validator.Validate.notNull(data);
        Node node = new Node(new Payload(data, Payload.Type.DATA));
        super.setNode(node);
    }

    @Override
    public final Set<String> getTags() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setTags(Set<String> tags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Map<String, String> getAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long getCreationDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setCreationDate(long date) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long getLastModifiedDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * Because this throws, the inherited updateLastModifiedDate also throws on a data node.
     */
    @Override
    public final void setLastModifiedDate(long date) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void addAttribute(String key, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void removeAttribute(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void addTag(String tag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeTag(String tag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsTag(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final List<CloudNode> getChildren() {
        return null;
    }
}
