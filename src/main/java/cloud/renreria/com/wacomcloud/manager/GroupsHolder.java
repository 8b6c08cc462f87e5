package cloud.renreria.com.wacomcloud.manager;

import cloud.renreria.com.wacomcloud.Roots;
import cloud.renreria.com.wacomcloud.cloud.CloudStorage;
import cloud.renreria.com.wacomcloud.diffsync.Node;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The groups of notes of the store: each group is a reserved node of the globals root, as the tags
 * are, found by its id and holding its values as attributes.
 */
public class GroupsHolder {

    private static final String GROUP_PREFIX = "__group__";
    private final CloudStorage storage;

    GroupsHolder(CloudStorage storage) {
        this.storage = storage;
    }

    /**
     * The attributes of each group, in the order the groups were first stored.
     */
    public List<Map<String, String>> getGroups() {
        List<Map<String, String>> groups = new ArrayList<>();
        List<Node> nodes = storage.getSequence(Roots.GLOBALS_ROOT);
        if (nodes != null) {
            for (Node node : nodes) {
                if (new String(node.getPayload().getContent(), StandardCharsets.UTF_8).startsWith(GROUP_PREFIX)) {
                    groups.add(node.getAttributes());
                }
            }
        }
        return groups;
    }

    /**
     * Stores the group with the id, replacing the one stored before.
     */
    public void setGroup(String id, Map<String, String> attributes) {
        Node node = new Node(Payload.createUniqueWithContent(GROUP_PREFIX + id));
        node.setAttributes(attributes);
        List<Node> stored = storage.getSequence(Roots.GLOBALS_ROOT);
        List<Node> nodes = stored != null ? new ArrayList<>(stored) : new ArrayList<>();
        int index = nodes.indexOf(node);
        if (index < 0) nodes.add(node);
        else nodes.set(index, node);
        storage.setSequence(Roots.GLOBALS_ROOT, nodes);
    }
}
