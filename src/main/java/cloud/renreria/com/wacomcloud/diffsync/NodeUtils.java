/*
 * Converts between Java collections and native handles. getHandlesFromNodes and
 * getHandlesFromPayloads flatten lists into long arrays in iteration order. The private add
 * methods wrap native handles or data into Java objects and put them into a caller's collection.
 */
package cloud.renreria.com.wacomcloud.diffsync;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NodeUtils {

    private NodeUtils() {
    }

    private static void addTag(Set<String> tags, byte[] keyBytes) {
        String tag = convertCStringToJniSafeString(keyBytes);
        tags.add(tag);
    }

    private static void addAttrs(Map<String, String> attrs, String key, String value) {
        attrs.put(key, value);
    }

    private static void addNodeEdit(List<NodeEdit> changes, long handle) {
        changes.add(new NodeEdit(handle));
    }

    private static void addNode(List<Node> nodes, long handle) {
        nodes.add(new Node(handle));
    }

    private static void addPayload(List<Payload> payloads, long handle) {
        payloads.add(new Payload(handle));
    }

    private static String convertCStringToJniSafeString(byte[] cstring) {
        String value = "";
        try {
            // Decodes the bytes as UTF-8, which every Java platform must support, so the catch
            // branch is not expected to run.
            value = new String(cstring, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    static long[] getHandlesFromNodes(List<Node> sequence) {
        // The array length is taken from size() before iterating, so the list must not change
        // during the copy.
        long handles[] = new long[sequence.size()];
        int i = 0;
        for (Node node : sequence) {
            handles[i] = node.handle;
            i++;
        }
        return handles;

    }

    static long[] getHandlesFromPayloads(List<Payload> sequence) {
        long handles[] = new long[sequence.size()];
        int i = 0;
        for (Payload payload : sequence) {
            handles[i] = payload.handle;
            i++;
        }
        return handles;

    }
}
