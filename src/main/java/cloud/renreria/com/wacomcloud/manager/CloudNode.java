/*
 * Base class for each level of the note tree (document, page, layer, data). It wraps a diffsync
 * Node whose payload identifies the entry and whose string attributes hold the creation date,
 * last-modified date, node type and app stream. The dates and app stream are mirrored in fields
 * that fillAttributes refreshes whenever setNode installs a node, and setters write both the field
 * and the attribute. Setting either date also pushes a last-modified date up through every parent
 * to the root. Tags are kept in a field next to the node's own tag set.
 */
package cloud.renreria.com.wacomcloud.manager;

import androidx.annotation.Nullable;

import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A CloudNode is an entry in cloud,
 * it separates data from meta data and provides the logic for an element in cloud storage.
 */
public abstract class CloudNode<C extends CloudNode, P extends CloudNode> {
    private static final String CREATION_DATE_KEY = "creationDate";
    private static final String LAST_MODIFIED_DATE_KEY = "lastModifiedDate";
    private static final String TYPE_KEY = "nodeType";
    private static final String APP_STREAM_KEY = "appStream";

    private Node node;

    private final String nodeType;

    private P parent;

    private Set<String> tags;

    /**
     * Null until setChildren is called; AddNodeTask walks this list when inserting a subtree.
     */
    private List<C> children;

    private long creationDate;

    private long lastModifiedDate;

    /**
     * Default "" so getAppStream never returns null, even before any attributes are read.
     */
    private String appStream = "";

    static final String DATA_TYPE = "data";
    static final String LAYER_TYPE = "layer";
    static final String PAGE_TYPE = "page";
    static final String DOCUMENT_TYPE = "document";

    CloudNode(P parent, String type) {
        setParent(parent);

        // A random 16-byte SEQUENCE payload gives each new node its own identity.
        setNode(new Node(Payload.createUnique()));
        tags = node.getTags();
        this.nodeType = type;

        // data nodes carry no type attribute
        if (!containsAttributeKey(TYPE_KEY) && !type.equals(DATA_TYPE)) {
            addAttribute(TYPE_KEY, type);
        }

    }

    /**
     * The given bytes become a DATA payload directly, and no type attribute is written.
     */
    CloudNode(P parent, String type, byte[] data) {
        setParent(parent);

        setNode(new Node(new Payload(data, Payload.Type.DATA)));
        tags = node.getTags();
        this.nodeType = type;
    }

    public Node getNode() {
        return node;
    }

    public Payload getPayload() {
        return node.getPayload();
    }

    public void setNode(Node node) {
        Validator.Validate.notNull(node);

        // fillAttributes runs before this.node is assigned, and inside the constructors node is
        // still null, so an override may use only the map it receives.
        fillAttributes(node.getAttributes());
        this.tags = node.getTags();
        this.node = node;
    }

    /**
     * Absent keys leave the current field values unchanged; a non-numeric date string makes
     * Long.parseLong throw NumberFormatException.
     */
    protected void fillAttributes(Map<String, String> attributes) {
        if (attributes.containsKey(CREATION_DATE_KEY)) {
            String dateAsStr = attributes.get(CREATION_DATE_KEY);
            this.creationDate = Long.parseLong(dateAsStr);
        }

        if (attributes.containsKey(LAST_MODIFIED_DATE_KEY)) {
            String dateAsStr = attributes.get(LAST_MODIFIED_DATE_KEY);
            this.lastModifiedDate = Long.parseLong(dateAsStr);
        }

        if (attributes.containsKey(APP_STREAM_KEY)) {
            this.appStream = attributes.get(APP_STREAM_KEY);
        }
    }

    /**
     * Never null: "" until a stream is set or read from the attributes.
     */
    public String getAppStream() {
        return appStream;
    }

    /**
     * Null is stored as "" in both the field and the attribute.
     */
    public void setAppStream(String appStream) {
        this.appStream = appStream != null ? appStream : "";
        addAttribute(APP_STREAM_KEY, this.appStream);
    }

    /**
     * Sets the last-modified date to now, which propagates up like setLastModifiedDate.
     */
    public void updateLastModifiedDate() {
        setLastModifiedDate(System.currentTimeMillis());
    }

    public Payload getParentPayload() {
        return parent == null ? null : parent.getPayload();
    }

    public P getParent() {
        return parent;
    }

    private void setParent(@Nullable P parent) {
        this.parent = parent;
    }

    /**
     * Always returns the node's set; the field is only filled in when it was null.
     */
    public Set<String> getTags() {
        if (this.tags == null) {
            this.tags = node.getTags();
        }
        return node.getTags();
    }

    public void setTags(Set<String> tags) {
        Validator.Validate.notNull(tags, "Tags can not be null");
        this.node.setTags(tags);
        this.tags = tags;
    }

    protected Map<String, String> getAttributes() {
        return node.getAttributes();
    }

    String getNodeType() {
        return nodeType;
    }

    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Only this node's creation date is written; the parent gets the value as its last-modified
     * date, e.g. a page created at 1000 gives its document lastModifiedDate 1000.
     */
    public void setCreationDate(long date) {
        Validator.Validate.nonNegative(date);
        addAttribute(CREATION_DATE_KEY, String.valueOf(date));
        creationDate = date;

        if (parent != null) {
            parent.setLastModifiedDate(date);
        }
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Recurses up the parent chain: a layer's date is written to its page and then to the
     * document, and stops where parent is null.
     */
    public void setLastModifiedDate(long date) {
        Validator.Validate.nonNegative(date);
        addAttribute(LAST_MODIFIED_DATE_KEY, String.valueOf(date));
        lastModifiedDate = date;

        if (parent != null) {
            parent.setLastModifiedDate(date);
        }
    }

    protected void addAttribute(String key, String value) {
        Validator.Validate.notNullNorEmpty(key);
        this.node.setAttribute(key, value);
    }

    protected void removeAttribute(String key) {
        Validator.Validate.notNullNorEmpty(key);
        this.node.removeAttribute(key);
    }

    /**
     * An attribute whose value is "" counts as missing.
     */
    protected boolean containsAttributeKey(String key) {
        Validator.Validate.notNullNorEmpty(key);
        String value = node.getAttribute(key);
        return value != null && !value.equals("");
    }

    /**
     * Updates both the field set and the node so that containsTag and the stored tags agree.
     */
    public void addTag(String tag) {
        Validator.Validate.notNullNorEmpty(tag);
        this.tags.add(tag);
        this.node.setTag(tag);
    }

    /**
     * The return value comes from the field set, not from the node.
     */
    public boolean removeTag(String tag) {
        Validator.Validate.notNullNorEmpty(tag);
        this.node.removeTag(tag);
        return this.tags.remove(tag);
    }

    public boolean containsTag(String key) {
        Validator.Validate.notNullNorEmpty(key);
        return this.tags.contains(key);
    }

    public List<C> getChildren() {
        return children;
    }

    public void setChildren(List<C> children) {
        this.children = children;
    }

    /**
     * Equality depends only on the wrapped Node; parents, children and mirrored fields are not
     * compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof CloudNode)) {
            return false;
        } else {
            CloudNode other = (CloudNode) obj;
            return other.getNode().equals(getNode());
        }
    }
}
