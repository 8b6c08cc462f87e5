// Stand-in for the missing native library libRenreriaCloud (JNI): the node model (payload, node
// with tags and attributes, node edit, edit sets, diff-sync document) and its byte encodings.
//
// Encodings (all integers big-endian; "bytes" = int length + the bytes; "string" = UTF-8 bytes):
//   payload   = type byte (1 SEQUENCE, 2 DATA) + content; a payload sequence = int count + bytes each
//   node      = bytes(payload) + int n + n string tags + int m + m (string key, string value)
//   node edit = int type (1 add, -1 delete, 0 metadata) + long before + long after + node
//   edits     = long docRemoteVersion + int sets + per set (long version + int n + n node edits)
//   document  = int format (1) + long local, remote, backupLocal, backupRemote versions
//               + main, shadow and backup (each int n + n nodes) + the pending edit sets
//   commands  = see Commands.
package cloud.renreria.com.wacomcloud.nativestub;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@DoNotInstrument
final class Model {
    static final int SEQUENCE = 1;
    static final int DATA = 2;
    static final int ADD = 1;
    static final int DELETE = -1;
    static final int METADATA_UPDATE = 0;

    private Model() {
    }

    /**
     * Immutable: one instance may stand behind many handles.
     */
    @DoNotInstrument
    static final class PayloadData {
        final byte[] encoded;

        PayloadData(int type, byte[] content) {
            encoded = new byte[content.length + 1];
            encoded[0] = (byte) type;
            System.arraycopy(content, 0, encoded, 1, content.length);
        }

        PayloadData(byte[] encoded) {
            if (encoded.length == 0) {
                throw new IllegalArgumentException("empty payload encoding");
            }
            this.encoded = encoded.clone();
        }

        int type() {
            return encoded[0];
        }

        byte[] content() {
            return Arrays.copyOfRange(encoded, 1, encoded.length);
        }

        boolean isUnique() {
            return type() != DATA;
        }

        ByteBuffer key() {
            return ByteBuffer.wrap(encoded);
        }
    }

    @DoNotInstrument
    static final class NodeData {
        final PayloadData payload;
        final TreeSet<String> tags = new TreeSet<>();
        final TreeMap<String, String> attributes = new TreeMap<>();

        NodeData(PayloadData payload) {
            this.payload = payload;
        }

        NodeData copy() {
            NodeData copy = new NodeData(payload);
            copy.tags.addAll(tags);
            copy.attributes.putAll(attributes);
            return copy;
        }

        ByteBuffer key() {
            return payload.key();
        }

        boolean sameAs(NodeData other) {
            return key().equals(other.key()) && tags.equals(other.tags) && attributes.equals(other.attributes);
        }
    }

    @DoNotInstrument
    static final class EditData {
        final int type;
        final NodeData node;
        final long before;
        final long after;

        EditData(int type, NodeData node, long before, long after) {
            this.type = type;
            this.node = node;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * The edits one diff produced, stamped with the sender's local version at that diff.
     */
    @DoNotInstrument
    static final class EditSet {
        final long version;
        final List<EditData> edits;

        EditSet(long version, List<EditData> edits) {
            this.version = version;
            this.edits = edits;
        }
    }

    /**
     * docRemoteVersion is the sender's remote version: how many of the receiver's versions the
     * sender has applied, which acknowledges them.
     */
    @DoNotInstrument
    static final class EditsData {
        long docRemoteVersion;
        final List<EditSet> sets = new ArrayList<>();

        long count() {
            long count = 0;
            for (EditSet set : sets) {
                count += set.edits.size();
            }
            return count;
        }
    }

    @DoNotInstrument
    static final class DocData {
        List<NodeData> main = new ArrayList<>();
        List<NodeData> shadow = new ArrayList<>();
        List<NodeData> backup = new ArrayList<>();
        long localVersion;
        long remoteVersion;
        long backupLocalVersion;
        long backupRemoteVersion;
        List<EditSet> pending = new ArrayList<>();
    }

    static List<NodeData> copyOf(List<NodeData> nodes) {
        List<NodeData> copy = new ArrayList<>(nodes.size());
        for (NodeData node : nodes) {
            copy.add(node.copy());
        }
        return copy;
    }

    static List<NodeData> nodesOf(long[] handles) {
        List<NodeData> nodes = new ArrayList<>(handles.length);
        for (long handle : handles) {
            nodes.add(Heap.<NodeData>get(handle).copy());
        }
        return nodes;
    }

    // ---- encoding ----

    @DoNotInstrument
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        byte[] toByteArray() {
            return bytes.toByteArray();
        }

        void bytes(byte[] data) {
            try {
                out.writeInt(data.length);
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void string(String value) {
            bytes(value.getBytes(StandardCharsets.UTF_8));
        }

        void integer(int value) {
            try {
                out.writeInt(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void number(long value) {
            try {
                out.writeLong(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void node(NodeData node) {
            bytes(node.payload.encoded);
            integer(node.tags.size());
            for (String tag : node.tags) {
                string(tag);
            }
            integer(node.attributes.size());
            for (Map.Entry<String, String> entry : node.attributes.entrySet()) {
                string(entry.getKey());
                string(entry.getValue());
            }
        }

        void nodes(List<NodeData> nodes) {
            integer(nodes.size());
            for (NodeData node : nodes) {
                node(node);
            }
        }

        void edit(EditData edit) {
            integer(edit.type);
            number(edit.before);
            number(edit.after);
            node(edit.node);
        }

        void sets(List<EditSet> sets) {
            integer(sets.size());
            for (EditSet set : sets) {
                number(set.version);
                integer(set.edits.size());
                for (EditData edit : set.edits) {
                    edit(edit);
                }
            }
        }

        void edits(EditsData edits) {
            number(edits.docRemoteVersion);
            sets(edits.sets);
        }
    }

    @DoNotInstrument
    static final class In {
        final DataInputStream in;

        In(byte[] data) {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }

        byte[] bytes() throws IOException {
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                throw new IOException("bad length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }

        String string() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        NodeData node() throws IOException {
            NodeData node = new NodeData(new PayloadData(bytes()));
            for (int i = in.readInt(); i > 0; i--) {
                node.tags.add(string());
            }
            for (int i = in.readInt(); i > 0; i--) {
                node.attributes.put(string(), string());
            }
            return node;
        }

        List<NodeData> nodes() throws IOException {
            int count = in.readInt();
            List<NodeData> nodes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                nodes.add(node());
            }
            return nodes;
        }

        EditData edit() throws IOException {
            int type = in.readInt();
            long before = in.readLong();
            long after = in.readLong();
            return new EditData(type, node(), before, after);
        }

        List<EditSet> sets() throws IOException {
            List<EditSet> sets = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                long version = in.readLong();
                List<EditData> edits = new ArrayList<>();
                for (int j = in.readInt(); j > 0; j--) {
                    edits.add(edit());
                }
                sets.add(new EditSet(version, edits));
            }
            return sets;
        }

        EditsData edits() throws IOException {
            EditsData edits = new EditsData();
            edits.docRemoteVersion = in.readLong();
            edits.sets.addAll(sets());
            return edits;
        }
    }

    static byte[] encodeEdits(EditsData edits) {
        Out out = new Out();
        out.edits(edits);
        return out.toByteArray();
    }

    static EditsData decodeEdits(byte[] data) {
        try {
            return new In(data).edits();
        } catch (IOException e) {
            throw new IllegalArgumentException("bad edits encoding", e);
        }
    }

    static byte[] encodeDoc(DocData doc) {
        Out out = new Out();
        out.integer(1);
        out.number(doc.localVersion);
        out.number(doc.remoteVersion);
        out.number(doc.backupLocalVersion);
        out.number(doc.backupRemoteVersion);
        out.nodes(doc.main);
        out.nodes(doc.shadow);
        out.nodes(doc.backup);
        out.sets(doc.pending);
        return out.toByteArray();
    }

    static DocData decodeDoc(byte[] data) {
        try {
            In in = new In(data);
            if (in.in.readInt() != 1) {
                throw new IOException("unknown document format");
            }
            DocData doc = new DocData();
            doc.localVersion = in.in.readLong();
            doc.remoteVersion = in.in.readLong();
            doc.backupLocalVersion = in.in.readLong();
            doc.backupRemoteVersion = in.in.readLong();
            doc.main = in.nodes();
            doc.shadow = in.nodes();
            doc.backup = in.nodes();
            doc.pending = in.sets();
            return doc;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad document encoding", e);
        }
    }

    static List<PayloadData> decodePayloads(byte[] data) {
        try {
            In in = new In(data);
            List<PayloadData> payloads = new ArrayList<>();
            for (int i = in.in.readInt(); i > 0; i--) {
                payloads.add(new PayloadData(in.bytes()));
            }
            return payloads;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad payload sequence encoding", e);
        }
    }
}
