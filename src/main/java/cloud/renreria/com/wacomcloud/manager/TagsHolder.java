/*
 * Keeps a set of tag strings on a single reserved node, identified by the TAGS payload inside the
 * globals root sequence. Each change reads that node, alters its tags and writes it back, creating
 * it on first use. Reads use the same lookup, so on a store without the node, getTags returns the
 * tags of a new, unstored node.
 */
package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.Roots;
import cloud.renreria.com.wacomcloud.cloud.CloudStorage;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TagsHolder {

    /**
     * Stored nodes are matched against this payload with equals.
     */
    private static final Payload TAGS = Payload.createUniqueWithContent("__tags__");
    private final CloudStorage storage;

    TagsHolder(CloudStorage storage){

        this.storage = storage;
    }

    public Set<String> getTags() {
        return getTagsNode().getTags();
    }

    public void addTag(String tag) {

        Node tags = getTagsNode();
        tags.setTag(tag);
        setReservedNode(tags, Roots.GLOBALS_ROOT);
    }

    public void setTags(Set<String> tagSet){

        Node tags = getTagsNode();
        tags.setTags(tagSet);
        setReservedNode(tags, Roots.GLOBALS_ROOT);
    }

    public void removeTag(String tag) {

        Node tags = getTagsNode();
        tags.removeTag(tag);
        setReservedNode(tags, Roots.GLOBALS_ROOT);
    }

    public void updateTag(String oldTag, String newTag) {

        Node tags = getTagsNode();
        // The old tag is removed before the new one is added, so updating a tag to itself keeps
        // it.
        tags.removeTag(oldTag);
        tags.setTag(newTag);
        setReservedNode(tags, Roots.GLOBALS_ROOT);
    }

    private Node getReservedNode(Payload payload, Payload root) {

        Node reservedNode = null;
        List<Node> nodes = storage.getSequence(root);
        if(nodes != null && !nodes.isEmpty()){
            for(Node n : nodes){
                if(n.getPayload().equals(payload)) {
                    reservedNode = n;
                    break;
                }
            }
        }
        if(reservedNode == null) reservedNode = new Node(payload);

        return reservedNode;
    }

    private void setReservedNode(Node node, Payload root) {

        List<Node> nodes = storage.getSequence(root);
        if(nodes != null && !nodes.isEmpty()){
            int index = nodes.indexOf(node);
            // A node not yet stored is appended to the end of the globals sequence; a stored one
            // is replaced in place.
            if(index < 0) nodes.add(node);
            else nodes.set(index, node);
            storage.setSequence(root, nodes);
        }
        else {
            // A null or empty globals sequence is replaced by one holding only this node.
            storage.setSequence(root, Collections.singletonList(node));
        }
    }

    private Node getTagsNode(){

        return getReservedNode(TAGS, Roots.GLOBALS_ROOT);
    }
}
